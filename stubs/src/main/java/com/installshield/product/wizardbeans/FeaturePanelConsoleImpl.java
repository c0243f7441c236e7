// Stand-in for the installer host's console view of the feature panel
// (com.installshield.product.wizardbeans.FeaturePanelConsoleImpl): it lists the product tree's features
// the panel's isBeanVisible accepts and switches the one whose number is entered on or off (setActive).
package com.installshield.product.wizardbeans;

import com.installshield.product.ProductBean;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;
import com.installshield.wizard.service.ServiceException;

import java.util.ArrayList;
import java.util.List;

public class FeaturePanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    protected void consoleInteraction(TTYDisplay tty) {
        FeaturePanel panel = (FeaturePanel) getPanel();
        List<ProductBean> features = new ArrayList<>();
        try {
            for (ProductBean bean : panel.getProductTree().preOrder()) {
                if (panel.isBeanVisible(bean.getBeanId())) {
                    features.add(bean);
                }
            }
        } catch (ServiceException e) {
            panel.logEvent(this, "err", e);
            return;
        }
        while (true) {
            for (int i = 0; i < features.size(); i++) {
                ProductBean feature = features.get(i);
                tty.printLine((feature.isActive() ? "[X]  " : "[ ]  ") + (i + 1) + "  -  " + resolveString(feature.getDisplayName()));
            }
            tty.printLine();
            int index = tty.promptInt("To select a choice enter its number, or 0 when you are finished", 0, 0, features.size());
            if (index == 0) {
                return;
            }
            features.get(index - 1).setActive(!features.get(index - 1).isActive());
        }
    }
}
