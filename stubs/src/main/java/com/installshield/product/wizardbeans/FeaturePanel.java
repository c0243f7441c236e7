// Stand-in for the installer host's feature selection panel (com.installshield.product.wizardbeans.FeaturePanel),
// extended by the installer's CustomFeaturePanel.
package com.installshield.product.wizardbeans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;

public class FeaturePanel extends WizardPanel {

    /** Hook: drop what was read from the product tree, so it is read again. */
    protected void resetCachedValues() {
    }

    public boolean queryEnter(WizardBeanEvent event) {
        resetCachedValues();
        return super.queryEnter(event);
    }
}
