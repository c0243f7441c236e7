// Stand-in for the installer host's wizard event (com.installshield.wizard.WizardEvent), passed to
// WizardListener implementations such as the installer's MuseWizardListener.
package com.installshield.wizard;

import java.util.EventObject;

public class WizardEvent extends EventObject {

    public WizardEvent(Wizard wizard) {
        super(wizard);
    }

    public Wizard getWizard() {
        return (Wizard) getSource();
    }
}
