/*
 * Console view of ConfigurationsPanel. Once the panel's custom_entered notice arrives, it sizes a
 * choice array to the panel's config pages. It then keeps printing the list, marking the selected
 * page with [X] and showing that page's description, and reads a number each time. A number from 1
 * to n makes that page the only selection, and 0 ends the loop, after which any selected page is
 * shown through showConfigPage.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.ConsoleWizardPanelImpl;

import java.util.Vector;

public class ConfigurationsPanelConsoleImpl extends ConsoleWizardPanelImpl {

	private boolean[] choices = null;
    private Vector cfgPages = null;

	@Override
	protected void consoleInteraction(TTYDisplay tty) {

		// choices are only set once the panel has been entered
        if (choices == null)
        	return;

		// Example with three pages: entering 2 sets choices to false, true, false and redraws the
		// list; entering 0 then shows the second page.
		for (;;) {
			tty.setBaseIndent(0);
			tty.printLine("");
			super.consoleInteraction(tty);

			tty.printLine(getConfigurationsPanel().getPanelCaption());
			tty.printLine("");
			tty.printLine("");

			tty.setBaseIndent(1);
			tty.printLine(getConfigurationsPanel().getListCaption());

            String selectedConfigurationDescr = null;
			for (int i = 0; i < choices.length; i++) {
				if (choices[i]) {
					tty.print("[X]  " + (i+1) + "  -  ");
                    selectedConfigurationDescr = ((ConfigurationPanelItem)cfgPages.get(i)).getConfigurationPanel().getDescription();
                } else
					tty.print("[ ]  " + (i+1) + "  -  ");
					
				tty.printLine(((ConfigurationPanelItem)cfgPages.get(i)).getConfigurationPanel().getConfigurationName());
			}
            if(selectedConfigurationDescr != null){
                tty.printLine("");
                tty.printLine(selectedConfigurationDescr);
            }

			tty.setBaseIndent(3);
			tty.printLine("");

			// 0 ends the loop; any other number is a 1-based page index.
			int index = tty.promptInt("To select a choice enter its number, or 0 when you are done", 0, 0, choices.length);
			if (index == 0)
				break;

			// clear all selections
			for (int i = choices.length-1; i >= 0; --i)
				choices[i] = false;

			choices[index - 1] = true;
		}

		customExited();
	}

	protected ConfigurationsPanel getConfigurationsPanel() {
		return (ConfigurationsPanel)getPanel();
	}


	public void customEntered() {
		cfgPages = getConfigurationsPanel().getConfigPages();
		choices = new boolean[cfgPages.size()];
	}

	public void customExited() {
		// Scans from the end and stops at the first set entry. With no selection nothing is shown
		// and the wizard tree is unchanged.
		for (int i = choices.length-1; i >= 0; --i)
			if (choices[i]){
                getConfigurationsPanel().showConfigPage((ConfigurationPanelItem)getConfigurationsPanel().getConfigPages().get(i));
                break;
            }
	}

	public void propertyChanged(String propertyName) {
		// Other property names are ignored.
		if (propertyName.equals("custom_entered"))
			customEntered();
	}
}
