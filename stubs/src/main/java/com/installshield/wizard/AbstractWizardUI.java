// Part of the installer-host stand-in: what SwingWizardUI, AWTWizardUI and ConsoleWizardUI share.
// It finds a panel's view the way the host does, by class name: the panel's class name (or that of
// a superclass) followed by "SwingImpl", "AWTImpl" or "ConsoleImpl".
package com.installshield.wizard;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWizardUI implements WizardUI {

    private volatile boolean stopped;
    private final Map<WizardPanel, WizardPanelImpl> views = new HashMap<>();

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** "SwingImpl", "AWTImpl" or "ConsoleImpl". */
    protected abstract String getViewSuffix();

    /** The class a view of this UI must extend. */
    protected abstract Class<?> getViewBase();

    /** The view used for a panel that has none of its own. */
    protected abstract WizardPanelImpl createDefaultView(WizardPanel panel);

    /** The panel's view, created and initialized on first use. */
    protected WizardPanelImpl viewFor(WizardPanel panel, WizardBeanEvent event) {
        WizardPanelImpl view = views.get(panel);
        if (view == null) {
            view = createView(panel);
            view.setPanel(panel);
            panel.setWizardPanelImpl(view);
            views.put(panel, view);
            view.initialize(event);
        }
        panel.setWizardPanelImpl(view);
        return view;
    }

    private WizardPanelImpl createView(WizardPanel panel) {
        ClassLoader loader = panel.getClass().getClassLoader();
        for (Class<?> c = panel.getClass(); c != null && c != WizardPanel.class; c = c.getSuperclass()) {
            Class<?> viewClass;
            try {
                viewClass = Class.forName(c.getName() + getViewSuffix(), true, loader);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (getViewBase().isAssignableFrom(viewClass)) {
                try {
                    return (WizardPanelImpl) viewClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create view " + viewClass.getName(), e);
                }
            }
        }
        return createDefaultView(panel);
    }
}
