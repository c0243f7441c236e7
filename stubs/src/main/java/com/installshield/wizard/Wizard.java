// Stand-in for the installer host's wizard (com.installshield.wizard.Wizard): holds the wizard tree,
// services, UI and log, and runs the startup beans, then the beans and panels of the tree in order.
// Used by all the installer's beans and panel views through getWizard().
package com.installshield.wizard;

import com.installshield.product.ProductTree;
import com.installshield.util.BeanProperties;
import com.installshield.wizard.service.WizardServices;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class Wizard {

    private final String name;
    private String[] commandLineArgs = new String[0];
    private final WizardTree wizardTree;
    private final WizardServices services;
    private final WizardLog wizardLog = new WizardLog();
    private final List<WizardListener> listeners = new ArrayList<>();
    private final List<StartupBean> startupBeans = new ArrayList<>();
    private WizardUI ui;
    private ProductTree productTree;
    private WizardBean currentBean;
    private WizardTreeIterator iterator;
    private volatile boolean exited;
    private int exitCode;

    public Wizard(String name) {
        this.name = name;
        this.wizardTree = new WizardTree(this);
        this.services = new WizardServices(this);
    }

    public String getName() {
        return name;
    }

    public String[] getCommandLineArgs() {
        return commandLineArgs.clone();
    }

    public void setCommandLineArgs(String[] args) {
        this.commandLineArgs = args == null ? new String[0] : args.clone();
    }

    public WizardServices getServices() {
        return services;
    }

    public WizardTree getWizardTree() {
        return wizardTree;
    }

    public WizardLog getWizardLog() {
        return wizardLog;
    }

    public WizardUI getUI() {
        return ui;
    }

    /** Sets the user interface; null runs the wizard silently. */
    public void setUI(WizardUI ui) {
        this.ui = ui;
    }

    public ProductTree getProductTree() {
        return productTree;
    }

    public void setProductTree(ProductTree productTree) {
        this.productTree = productTree;
        if (productTree != null) {
            productTree.setServices(services);
        }
    }

    public void addWizardListener(WizardListener listener) {
        listeners.add(listener);
    }

    public void removeWizardListener(WizardListener listener) {
        listeners.remove(listener);
    }

    public void addStartupBean(StartupBean bean) {
        startupBeans.add(bean);
    }

    public List<StartupBean> getStartupBeans() {
        return new ArrayList<>(startupBeans);
    }

    public Object getCurrentBean() {
        return currentBean;
    }

    /** The iterator of a running wizard, null when the wizard is not running. */
    public WizardTreeIterator getIterator() {
        return iterator;
    }

    /** Ends the wizard after the current step. */
    public void exit(int exitCode) {
        this.exitCode = exitCode;
        this.exited = true;
        if (ui != null) {
            ui.setStopped(true);
        }
    }

    public boolean isExited() {
        return exited;
    }

    public int getExitCode() {
        return exitCode;
    }

    /**
     * Applies options as given on the command line: "-W bean.property=value" for wizard beans,
     * "-P bean.property=value" for product beans, and "-options file" for a file of such lines.
     */
    public void applyOptions(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            if (("-W".equals(args[i]) || "-P".equals(args[i])) && i + 1 < args.length) {
                applyOption(args[i], args[++i]);
            } else if ("-options".equals(args[i]) && i + 1 < args.length) {
                try (BufferedReader in = new BufferedReader(new FileReader(args[++i]))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        line = line.trim();
                        if (line.startsWith("-W ") || line.startsWith("-P ")) {
                            applyOption(line.substring(0, 2), line.substring(3).trim());
                        }
                    }
                }
            }
        }
    }

    private void applyOption(String kind, String assignment) {
        int eq = assignment.indexOf('=');
        int dot = assignment.indexOf('.');
        if (eq < 0 || dot < 0 || dot > eq) {
            throw new IllegalArgumentException("bad option " + kind + " " + assignment);
        }
        String beanId = assignment.substring(0, dot);
        String property = assignment.substring(dot + 1, eq).trim();
        String value = assignment.substring(eq + 1).trim();
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        Object bean;
        if ("-W".equals(kind)) {
            bean = wizardTree.getBean(beanId);
        } else {
            bean = productTree == null ? null : productTree.getBean(beanId);
        }
        if (bean == null) {
            throw new IllegalArgumentException("no bean " + beanId + " for option " + assignment);
        }
        BeanProperties.setProperty(bean, property, value);
    }

    /**
     * Runs the startup beans, then every active bean of the tree whose conditions are met:
     * panels are shown by the UI (or only queried when there is none), other beans are executed.
     * Must not be called on the AWT event thread.
     */
    public void run() {
        exited = false;
        fire(0);
        for (StartupBean bean : startupBeans) {
            bean.execute(this);
        }
        fire(1);
        iterator = new WizardTreeIterator(wizardTree);
        Deque<WizardPanel> shown = new ArrayDeque<>();
        WizardBean bean = exited ? null : iterator.first();
        try {
            while (bean != null && !exited) {
                currentBean = bean;
                WizardBean parent = wizardTree.getParent(bean);
                int index = wizardTree.getChildIndex(bean);
                fire(2);
                WizardBeanEvent event = new WizardBeanEvent(this, bean);
                if (bean instanceof WizardPanel) {
                    WizardPanel panel = (WizardPanel) bean;
                    if (panel.queryEnter(event) && !exited) {
                        int choice = showPanel(panel, event);
                        if (exited) {
                            break;
                        }
                        if (choice == WizardUI.CANCEL) {
                            exit(1);
                            break;
                        }
                        if (choice == WizardUI.BACK) {
                            if (!shown.isEmpty()) {
                                bean = shown.pop();
                            }
                            continue;
                        }
                        panel.exited(event);
                        shown.push(panel);
                    }
                } else {
                    bean.execute(event);
                }
                if (!wizardTree.contains(bean)) {
                    // the bean took itself out of the tree: go on with what now stands in its place
                    List<WizardBean> rest = wizardTree.getChildren(parent);
                    bean = index < rest.size() ? iterator.from(rest.get(index)) : iterator.after(parent);
                    continue;
                }
                bean = iterator.next(bean);
            }
        } finally {
            iterator = null;
            currentBean = null;
            fire(3);
            if (ui != null) {
                ui.dispose();
            }
        }
    }

    private int showPanel(WizardPanel panel, WizardBeanEvent event) {
        if (ui != null) {
            return ui.showPanel(panel, event);
        }
        panel.entered(event);
        return panel.queryExit(event) ? WizardUI.NEXT : WizardUI.CANCEL;
    }

    private void fire(int kind) {
        WizardEvent event = new WizardEvent(this);
        for (WizardListener l : new ArrayList<>(listeners)) {
            switch (kind) {
                case 0: l.wizardInitializing(event); break;
                case 1: l.wizardStarted(event); break;
                case 2: l.currentBeanChanged(event); break;
                default: l.wizardFinished(event); break;
            }
        }
    }
}
