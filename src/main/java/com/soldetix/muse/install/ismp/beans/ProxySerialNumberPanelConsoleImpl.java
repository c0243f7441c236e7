package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * <code>ProxySerialNumberPanel</code> console implementation class.  Implement class
 * to use the console-based UI component for this wizard panel.
 */

public class ProxySerialNumberPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {
	
	/**
	 * Returns a static <code>ProxySerialNumberPanel</code> typed reference to the
	 * <code>ProxySerialNumberPanel</code> instance.  The
	 * <code>com.installshield.wizard.console.ConsoleWizardPanelImpl.getPanel()</code>
	 * method returns the wizard bean instance.
	 *
	 * @return reference to the ProxySerialNumberPanel instance
	 * @see com.installshield.wizard.console.ConsoleWizardPanelImpl.getPanel()
	 */
	
	protected ProxySerialNumberPanel getSerialNumberPanel() {
		return ( ProxySerialNumberPanel ) getPanel();
	}

    /**
     * Initializes the console UI component.
     *
     * @param event com.installshield.wizard.WizardBeanEvent
     */
    
    public void initialize(WizardBeanEvent event) {
    	super.initialize( event );
        // The reflected classes have to be loaded before consoleInteraction calls
        // getSNFromSerialProperties.
        getSerialNumberPanel().initializeCustomClassLoader();
    }
    
    /**
     * Displays the console UI component.
     *
     * @param tty com.installshield.util.TTYDisplay
     */
    
    protected void consoleInteraction(TTYDisplay tty) {
		
		// initialize for later
		String value = null;

		String serial = "";

		// set the indent to 0 for the heading
		tty.setBaseIndent(0);
		
		// display the panel title and description
		super.consoleInteraction(tty);
		
		tty.printLine("");

        tty.setBaseIndent(0);
        tty.printLine(ProxySerialNumberPanel.SERIAL_PROPERTIES);
        tty.setBaseIndent(2);
        tty.printLine("");

		value = tty.prompt("[]");
		
		// Empty input leaves the path and serial unchanged, so queryExit checks whatever was set
		// before.
		if(!value.equals("")) {
			tty.printLine(ProxySerialNumberPanel.SERIAL_NUMBER_LABEL);

            serial = getSerialNumberPanel().getSNFromSerialProperties(value);

		    // print a multi-line message on a single line
		    int index = serial.indexOf("\n");
		    // Only the first newline is replaced; for example "a\nb\nc" becomes "a b\nc".
		    if (index != -1) {
			serial = serial.substring(0, index) + " " + serial.substring(index + 1);
		    }

		    tty.printLine(serial);

            // This may store the error message rather than a real serial, since
            // getSNFromSerialProperties returns it as a normal value.
            getSerialNumberPanel().setSerialNumber(serial);

            getSerialNumberPanel().setSerialPropertiesPath(value);
		}
	}
    
}
