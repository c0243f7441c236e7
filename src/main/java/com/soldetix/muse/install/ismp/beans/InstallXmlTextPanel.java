/*
 * Wizard panel that, on entry, writes the installation-information file through
 * InstalledFilesManager, reports success in its text, and then advances the wizard by itself after
 * a short pause. queryEnter does the file work, entered starts the WaitTimer thread that triggers
 * Next, and build passes this panel's classes and those of InstalledFilesManager to the builder.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.awt.AWTWizardUI;
import com.installshield.wizard.console.ConsoleWizardUI;
import com.installshield.wizard.swing.SwingWizardUI;
import com.installshield.wizardx.panels.TextDisplayPanel;

public class InstallXmlTextPanel extends TextDisplayPanel {

    private String message = new String();

    public InstallXmlTextPanel() {
        message = "";
    }

    /**
     * Returns true even when the manager throws, so a failure is only logged and the panel still
     * opens with whatever text it had.
     */
    public boolean queryEnter(WizardBeanEvent wizardbeanevent) {
    	super.queryEnter(wizardbeanevent);
        try {
        	InstalledFilesManager installedFilesManager = new InstalledFilesManager();
            installedFilesManager.setWizardServices(wizardbeanevent.getWizard().getServices());
            installedFilesManager.execute();
            setText("The file with the Installation Information was created successfully. Proceed to the next panel.");
        } catch(Exception serviceexception) {
            logEvent(this, "err", serviceexception);
        }
        return true;
    }

	/**
	 * Clears the UI's stopped flag and starts WaitTimer, so the method returns at once and Next
	 * follows about 100 ms later with no user input.
	 */
	public boolean entered(WizardBeanEvent wizardbeanevent) {
	  	wizardbeanevent.getUserInterface().setStopped(false);
	  	WizardUI wizardUI = wizardbeanevent.getUserInterface();
	  	Thread th = new WaitTimer(wizardUI);
	  	th.start();
	  	return true;
	}

	public boolean queryExit(WizardBeanEvent wizardbeanevent) {
      return true;
	}

    public void execute(WizardBeanEvent wizardbeanevent) {
    }

    /**
     * InstalledFilesManager receives the same support object, so it can add what it needs as well.
     */
    public void build(WizardBuilderSupport support) {
    	Util.addRequiredClass(this, support, InstallXmlTextPanel.class.getName());
        Util.addRequiredClass(this, support, InstallXmlTextPanelBeanInfo.class.getName());
        Util.addRequiredClass(this, support, WaitTimer.class.getName());

        InstalledFilesManager installedFilesManager = new InstalledFilesManager();
        installedFilesManager.build(support);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sleeps 100 ms, then calls doNext on the UI if it is an AWT, console or Swing UI. An
     * interrupt only shortens the wait, and any other UI type is left alone.
     */
    class WaitTimer extends Thread {
  		WizardUI ui = null;
  		WaitTimer(WizardUI wizard) {
  			ui = wizard;
  		}
  		public void run() {
  			try {
  				sleep(100);
  			} catch (InterruptedException ex) {
  				//nothing
  			}
  			if (ui instanceof AWTWizardUI)
  				((AWTWizardUI)ui).doNext();
  			else if (ui instanceof ConsoleWizardUI)
  				((ConsoleWizardUI)ui).doNext();
  			else if (ui instanceof SwingWizardUI)
  				((SwingWizardUI)ui).doNext();
  		}
  	}

}
