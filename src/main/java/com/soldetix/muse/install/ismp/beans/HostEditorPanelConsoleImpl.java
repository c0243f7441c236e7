/*
 * Console form of the host editor wizard panel. initialize loads the panel's user rule entries.
 * consoleInteraction then runs a text loop that lets the user add or delete entries and, when the
 * panel shows the proxy port, choose a port checked with isPortFree. The list and port stay in
 * fields that the getters expose, and they are written back to HostEditorPanel only when the loop
 * ends.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.util.Vector;

public class HostEditorPanelConsoleImpl extends DefaultConsoleWizardPanelImpl implements HostEditorPanelCommonImpl {
	
	protected HostEditorPanel getHostEditorPanel() {
		return (HostEditorPanel)getPanel();
	}
	
	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		allowedList = getHostEditorPanel().getUserRuleEntries();
	}
	

	/**
	 * -1 means no port has been chosen yet; consoleInteraction replaces it with the panel's proxy
	 * port the first time the port question runs.
	 */
	int portBoxValue = -1;
	Vector allowedList = null;

	@Override
	public int getPortBoxValue() {
		return portBoxValue;
	}

	@Override
	public Vector getHostEntries() {
		return allowedList;
	}
	
	@Override
	protected void consoleInteraction(TTYDisplay tty) {
		tty.setBaseIndent(0);
		HostEditorPanel hep = getHostEditorPanel();
		// Question 0 edits the list and question 1 picks the port; questionNo moves on by one each
		// time the user finishes a question with 0.
		int questions = 2;
		int questionAllowdIP = 0;
		int questionProxyIP = 1;
		int questionNo = 0;
		
		while (true) {
			tty.printLine("");
			tty.printLine(hep.getTitle());
			tty.printLine("");
			tty.setBaseIndent(1);
			tty.printLine("");
			tty.printLine(hep.getDescription());
			tty.printLine("");

			tty.printLine("");
			
			tty.setBaseIndent(2);
			for (int i=0;i<allowedList.size();i++) {

				tty.print("("+(i+1)+")");
				tty.printLine((String) allowedList.get(i));
			}
			
			
			tty.printLine("");
			
			if (questionAllowdIP==questionNo) {
				String resp = tty.prompt("Enter a new IP template to add, it's number to delete it or 0 when you are done: ");
				
				// Any reply that contains a dot, such as 10.0.*, is added as a new entry. Any
				// other reply is read as a 1-based row number; numbers out of range and
				// non-numbers are ignored, and the list is shown again.
				if (resp.indexOf('.')!=-1) {
					allowedList.add(resp);
				} else {
					try {
						int index = Integer.parseInt(resp);
						if (index==0) {
							questionNo++;
						} else if (index>0 && index<=allowedList.size()) {
							allowedList.remove(index-1);
						}
					} catch(NumberFormatException nfe) {}
				}
			}
			
			// keep asking for IPs until the user is done with them
			if (questionAllowdIP==questionNo) continue;
			
			if (hep.isDisplayProxyPort()) {
				if (portBoxValue == -1) portBoxValue = hep.getProxyPort();
				
				portIP: do {
					tty.setBaseIndent(0);
					tty.printLine("");
					tty.print("Muse Proxy Server port "+portBoxValue+" is ");
					if (hep.isPortFree(portBoxValue)) {
						tty.printLine("available.");
						// A default of 0 within 0..65535 lets the user keep the free port by
						// entering 0, which also ends the port question.
						int ret = tty.promptInt("Enter a new value for Muse Proxy Server port, or 0 to finish", 0, 0, 65535);
						if (ret!=0) {
							portBoxValue = ret;
						} else {
							questionNo++;
						}
						break portIP;
						
					} else {
						tty.printLine("occupied.");
						// The minimum is 1 here, so a busy port cannot be kept. After a new value
						// is entered the outer loop runs again, skips the list prompt and checks
						// the new port.
						int ret = tty.promptInt("Please enter a new value for Muse Proxy Server port", 0, 1, 65535);
						if (ret!=0) {
							portBoxValue = ret;
							break portIP;
						}
					}
				} while (questionProxyIP==questionNo);
			}
			
			
			// Stops once every question shown has been answered: two questions when the port is
			// displayed, one when it is hidden, so questionNo 1 is enough without the port.
			if (hep.isDisplayProxyPort() && questionNo>=questions || (!hep.isDisplayProxyPort() && questionNo>=questions-1)) {
				break;
			}
		}
		
		
		// The list and port reach the panel only here, after the user leaves the loop.
		hep.setUserRuleEntries(allowedList);
		if (hep.isDisplayProxyPort()) hep.setProxyPort(portBoxValue);
	}

}
