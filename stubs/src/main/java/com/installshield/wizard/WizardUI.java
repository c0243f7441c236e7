// Stand-in for the installer host's wizard user interface (com.installshield.wizard.WizardUI),
// implemented by SwingWizardUI, AWTWizardUI and ConsoleWizardUI; the installer casts it to those.
package com.installshield.wizard;

public interface WizardUI {

    int NEXT = 1;
    int BACK = 2;
    int CANCEL = 3;

    void setStopped(boolean stopped);

    boolean isStopped();

    /** Shows the panel until the user leaves it; returns NEXT, BACK or CANCEL. */
    int showPanel(WizardPanel panel, WizardBeanEvent event);

    /** Asks the user to choose one of options; returns the chosen option, or null. */
    Object getUserInput(String title, String message, String[] options, String defaultOption);

    /** Closes the interface when the wizard ends. */
    void dispose();
}
