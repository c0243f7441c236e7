/*
 * Text-mode view of the serial-number panel: it loads the checker classes on initialize and then
 * prompts for the serial number.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class ProxySerialNumberPanelConsoleImpl extends DefaultConsoleWizardPanelImpl{
  protected ProxySerialNumberPanel getSerialNumberPanel() {
    return (ProxySerialNumberPanel)getPanel();
  }

  public void initialize(WizardBeanEvent event) {
    super.initialize(event);
    
    // Fills the class and method fields that the panel's exit check uses without loading them
    // itself.
    getSerialNumberPanel().initializeCustomClassLoader();
  }
  
  protected void consoleInteraction(TTYDisplay tty) {
    String value = null;
    tty.setBaseIndent(0);
    super.consoleInteraction(tty);
    tty.printLine("");
    tty.setBaseIndent(0);
    tty.printLine("Serial Number:");
    tty.setBaseIndent(2);
    tty.printLine("");
    // The current value appears in brackets, and an empty reply keeps it, so with ABC stored,
    // pressing Enter leaves ABC unchanged.
    value = tty.prompt("[" + getSerialNumberPanel().getSerialNumber() + "]");
    if (!value.equals("")) {
      getSerialNumberPanel().setSerialNumber(value);
    }
  }  
}
