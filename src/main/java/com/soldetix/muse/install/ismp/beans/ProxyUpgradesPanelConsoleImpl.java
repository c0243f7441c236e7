/*
 * The text-console view of the upgrades panel: it prints the default panel text, then the panel's
 * upgradesInfo and two blank lines, then pages through upgradeText.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class ProxyUpgradesPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {
    protected ProxyUpgradesPanel getUpgradesPanel() {
        return( ( ProxyUpgradesPanel ) getPanel() );
    }

    protected void consoleInteraction( TTYDisplay tty ) {
        tty.setBaseIndent(0);
        tty.printLine("");
        super.consoleInteraction(tty);
        tty.printLine(getUpgradesPanel().getUpgradesInfo());
        
        tty.getPageLineCount();
        
        tty.printLine("");
        tty.printLine("");
        
        // printPage is used for the upgrade text, whereas the shorter info above is printed with
        // printLine.
        tty.printPage(getUpgradesPanel().getUpgradeText());
    }

}
