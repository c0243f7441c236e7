// Stand-in for the installer host's install step (com.installshield.product.wizardbeans.InstallAction):
// a wizard bean that runs install (or uninstall) on every selected product action of the product tree
// and records the product in the install registry; the installer's InstallPanelRan reads its state.
package com.installshield.product.wizardbeans;

import com.installshield.product.GenericSoftwareObject;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductException;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.VpdRegistryServiceImpl;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.ServiceException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class InstallAction extends WizardBean {

    /** Progress of the step. */
    public static class State {

        private boolean started;
        private boolean finished;

        public boolean isStarted() {
            return started;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    private final State state = new State();
    private boolean uninstall;

    public State getState() {
        return state;
    }

    public boolean isUninstall() {
        return uninstall;
    }

    public void setUninstall(boolean uninstall) {
        this.uninstall = uninstall;
    }

    public void execute(WizardBeanEvent event) {
        state.started = true;
        try {
            ProductTree tree = ((ProductService) getService("productService")).getSoftwareObjectTree("/product.xml");
            ProductActionSupport support = new ProductActionSupport(getServices());
            for (ProductBean bean : tree.preOrder()) {
                if (bean instanceof ProductAction && selected(tree, bean)) {
                    try {
                        if (uninstall) {
                            ((ProductAction) bean).uninstall(support);
                        } else {
                            ((ProductAction) bean).install(support);
                        }
                        productLog(tree, (uninstall ? "uninstalled " : "installed ") + bean.getBeanId());
                    } catch (ProductException e) {
                        logEvent(this, "err", bean.getBeanId() + ": " + e);
                    }
                }
            }
            Object registry = getService("registryService");
            if (tree.getRoot() instanceof GenericSoftwareObject && registry instanceof VpdRegistryServiceImpl) {
                GenericSoftwareObject product = (GenericSoftwareObject) tree.getRoot();
                if (product.getKey().getUID() != null) {
                    if (uninstall) {
                        ((VpdRegistryServiceImpl) registry).unregister(product.getKey());
                    } else {
                        ((VpdRegistryServiceImpl) registry).register(product.getKey(), product.getAbsoluteInstallLocation());
                    }
                }
            }
        } catch (ServiceException e) {
            logEvent(this, "err", e);
        }
        state.finished = true;
    }

    private static boolean selected(ProductTree tree, ProductBean bean) {
        for (ProductBean b = bean; b != null; b = tree.getParent(b)) {
            if (!b.isActive() || !b.conditionsMet()) {
                return false;
            }
        }
        return true;
    }

    private static void productLog(ProductTree tree, String line) {
        try (PrintWriter out = new PrintWriter(new FileWriter(tree.getLogFile(), true))) {
            out.println(line);
        } catch (IOException e) {
            System.err.println(line);
        }
    }
}
