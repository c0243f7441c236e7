package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * Implementation for the RegistrationPreviewPanel bean for use with the
 * com.installshield.wizard.console user interface.
 */
public class RegistrationPreviewPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    protected RegistrationPreviewPanel getRegistrationPreviewPanel() {
        return (RegistrationPreviewPanel) getPanel();
    }
    
    /**
     * Called by the framework to initialize the wizard panel.
     */
    @Override
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);
        getRegistrationPreviewPanel().initializeParameters();
    }

    /**
     * Runs the interactive console dialog: lets the user toggle the send e-mail option,
     * then prints the registration message.
     */
    @Override
    protected void consoleInteraction(TTYDisplay tty) {
        // Indent is reset to 0 before the superclass prints its default content, so that content
        // starts at the left margin.
        tty.setBaseIndent(0);
        super.consoleInteraction(tty);

        // The loop repeats until the user enters 0; every other valid input (only 1) toggles the
        // option and redraws the list.
        while (true) {
	    tty.printLine("");
                
            tty.setBaseIndent(2);
            if (getRegistrationPreviewPanel().isSendEmail()) {
                tty.print("[X]  1  -  ");
            }
            else {
                tty.print("[ ]  1  -  ");
            }
            tty.setBaseIndent(0);
            tty.printLine(getRegistrationPreviewPanel().getSendEmailNotice());
            tty.printLine("");
            tty.setBaseIndent(4);
    
            // promptInt limits input to the range 0..1 with a default of 0, so pressing Enter
            // alone finishes the panel.
            int index = tty.promptInt("To select an item enter its number, or 0 when you are finished:", 0, 0, 1);
            if (index == 0) {
                tty.printLine("");
                tty.setBaseIndent(0);
                // The registration message is printed only on exit, so it reflects the final send
                // e-mail choice.
                tty.printPage(getRegistrationPreviewPanel().getRegistrationMessage());
                return;
            }
            else {
                getRegistrationPreviewPanel().setSendEmail(!getRegistrationPreviewPanel().isSendEmail());
            }
        }
    }
}
