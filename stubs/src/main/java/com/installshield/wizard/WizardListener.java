// Stand-in for the installer host's wizard listener (com.installshield.wizard.WizardListener),
// implemented by the installer's MuseWizardListener.
package com.installshield.wizard;

public interface WizardListener {

    void wizardInitializing(WizardEvent event);

    void wizardStarted(WizardEvent event);

    void currentBeanChanged(WizardEvent event);

    void wizardFinished(WizardEvent event);
}
