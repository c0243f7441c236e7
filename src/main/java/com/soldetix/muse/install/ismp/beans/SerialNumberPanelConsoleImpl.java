/*
 * Shows the serial-number panel in console mode. On initialize it calls the panel's
 * initializeCustomClassLoader; the interaction prints a heading and prompts with the current
 * serial in brackets, and a blank answer keeps that serial.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

public class SerialNumberPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

    protected SerialNumberPanel getSerialNumberPanel() {
        return (SerialNumberPanel) getPanel();
    }

    public void initialize(WizardBeanEvent evt) {
        super.initialize(evt);

        getSerialNumberPanel().initializeCustomClassLoader();
    }

    protected void consoleInteraction(TTYDisplay ui) {
        String input = null;
        ui.setBaseIndent(0);
        super.consoleInteraction(ui);

        ui.printLine("");
        ui.setBaseIndent(0);
        ui.printLine("Serial Number:");
        ui.setBaseIndent(2);
        ui.printLine("");
        input = ui.prompt("[" + getSerialNumberPanel().getSerialNumber() + "]");
        // An empty answer leaves the stored serial unchanged, so pressing Enter accepts the
        // bracketed value.
        if  (!input.equals("")) getSerialNumberPanel().setSerialNumber(input);

    }


}
