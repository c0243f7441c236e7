package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * Console implementation of the delete panel; lets the user toggle
 * whether all Muse Proxy related files are deleted.
 */
public class ProxyDeleteDirPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {
  
  protected ProxyDeleteDirPanel getProxyDeleteDirPanel() {
    return (ProxyDeleteDirPanel) getPanel();
  }
  
  protected void consoleInteraction(TTYDisplay tty) {
	  // Indent reset so the message starts at column zero.
	  tty.setBaseIndent(0);
	  super.consoleInteraction(tty);	  
	  String notAdminMsg = getProxyDeleteDirPanel().getNotAdminMessage();
	 
	  // each entry of 1 toggles the delete flag; 0 finishes
	  while (true) {
	  
	   tty.printLine(notAdminMsg);
	   tty.printLine("");
	   tty.printLine("");
	   
	   tty.setBaseIndent(2);

	  if (getProxyDeleteDirPanel().isDeleteFlag()) tty.print("[X]   - 1. ");
      else tty.print("[ ]   - 1. ");

	  tty.setBaseIndent(0);
	  tty.printLine(getProxyDeleteDirPanel().deleteAllMessage);

	  tty.printLine("");

	  tty.setBaseIndent(4);
	  // Only 0 or 1 is accepted; 0 is the default when the user just presses Enter.
	  int index = tty.promptInt("To select an item enter its number, or 0 when you are finished:", 0, 0, 1);
	  
	  if (index == 0) break;

	  // Each choice of 1 flips the flag, so entering 1 twice restores the original state before
	  // the list is redrawn.
	  getProxyDeleteDirPanel().setDeleteFlag(!getProxyDeleteDirPanel().isDeleteFlag());
	  }
	  
	  tty.printLine("");
	  // Leave the indent at zero for the panels that follow.
	  tty.setBaseIndent(0);

  }
}
