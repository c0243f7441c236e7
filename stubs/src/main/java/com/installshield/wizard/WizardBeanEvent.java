// Stand-in for the installer host's wizard bean event (com.installshield.wizard.WizardBeanEvent),
// passed to the installer's beans, panels and panel views.
package com.installshield.wizard;

public class WizardBeanEvent {

    private final Wizard wizard;
    private final WizardBean source;

    public WizardBeanEvent(Wizard wizard, WizardBean source) {
        this.wizard = wizard;
        this.source = source;
    }

    public Wizard getWizard() {
        return wizard;
    }

    public WizardBean getSource() {
        return source;
    }

    public WizardUI getUserInterface() {
        return wizard == null ? null : wizard.getUI();
    }
}
