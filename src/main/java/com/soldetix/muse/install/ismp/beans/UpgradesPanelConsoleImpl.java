/*
 * Console view of the upgrade panel: after the default console interaction it prints the bean's
 * upgradesInfo, two blank lines, and then upgradeText through printPage.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/** Used for displaying in console the upgrade procedure.
 */
public class UpgradesPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    protected UpgradesPanel getUpgradesPanel (){

        return (UpgradesPanel)getPanel ();
    }

    protected void consoleInteraction (TTYDisplay tty) {

        // The indent is reset to zero so the notes print from the left margin.
        tty.setBaseIndent (0);
        tty.printLine ("");

        super.consoleInteraction (tty);
        tty.printLine (getUpgradesPanel ().getUpgradesInfo ());
        tty.getPageLineCount ();
        tty.printLine ("");
        tty.printLine ("");

        tty.printPage (getUpgradesPanel ().getUpgradeText ());
    }

}
