/*
 * Implements each WizardListener callback shown with an empty body, so registering it reacts to no
 * wizard event.
 */
package com.soldetix.muse.install.ismp;

import com.installshield.wizard.WizardEvent;
import com.installshield.wizard.WizardListener;

public class MuseWizardListener implements WizardListener {

    public void currentBeanChanged(WizardEvent arg0) {
    }

    public void wizardFinished(WizardEvent arg0) {

    }

    public void wizardInitializing(WizardEvent arg0) {
    }

    public void wizardStarted(WizardEvent arg0) {
    }
}
