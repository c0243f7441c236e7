/*
 * Runs the administrator panel in text mode. It prints the header and password description, then
 * asks for a password and a confirmation for each entry in the bean's stringTools list. Each entry
 * is asked again until a non-blank password matches its confirmation. The accepted values are then
 * handed to the bean together with the entry's index and user name.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * This is a console wizard page panel custom bean.
 */
public class AdministratorPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    protected AdministratorPanel getAdministratorPanel() {
        return (AdministratorPanel) getPanel();
    }

    /**
     * This method is used to get feedback from the user in console mode.
     */
    protected void consoleInteraction(TTYDisplay tty) {

        // Called before the header is printed and before the stringTools lists are read.
        getAdministratorPanel().enteredCondition();

        //disable the indent level:
        tty.setBaseIndent(0);

        //call parent class method (for title, header, etc):
        super.consoleInteraction(tty);

        //show the description:
        tty.printLine(getAdministratorPanel().getPasswordPanelDescription());
        tty.printLine("");

		// stringTools, stringToolsLabels and stringToolsUserName are read at the same index i, so
		// they must be at least as long as stringTools, which sets the entry count.
		int nrOfConsoles = getAdministratorPanel().stringTools.size();
		for (int i=0;i<nrOfConsoles;i++) {
			// ask again until a non-empty, confirmed password is entered
			do {		
				String consoleDescription = (String)getAdministratorPanel().stringToolsLabels.get(i) + " is used to administer Muse.";
				String username = (String)getAdministratorPanel().stringToolsUserName.get(i);
				String consoleName = "Please specify a password for this account (Admin user name is " + username + ").";
	            String consolePassword_ID = (String)getAdministratorPanel().stringTools.get(i);
							
				    tty.printLine("");
	                tty.printLine(consoleDescription);
	                tty.printLine("");
	                tty.printLine(consoleName);
	                tty.printLine("Muse administrator password:");
	                String password = tty.promptPassword("");
	               
	                tty.printLine("");
	                tty.printLine("Confirm password:");
	                String confirmPassword = tty.promptPassword("");
	               
	                // The blank check trims the input, so "   " is rejected. A non-blank password
	                // is still stored exactly as typed, including any surrounding spaces. continue
	                // jumps to the while(true) test and prompts again.
	                if (password.trim().equals("")) {
	                    tty.printLine("Empty passwords are not allowed. Please enter a password.");
	                    continue;
	                }
	                if (password.equals(confirmPassword)) {
	                	
	                	// The index is passed as text, e.g. "0" for the first entry. The
	                	// confirmation passed here always equals the password.
	                	getAdministratorPanel().setPasswordConfirmPasswordAndHost(i+"", password, confirmPassword, username);

	                	break;
	                } else {
	                    tty.printLine(
	                            "The administrator password and confirmation you have typed does not match." +
	                            " Please type a new password and confirm it.");
	                }
	            } while (true);

	
		}
        


        tty.printLine("");
        tty.printLine("");
    }

}
