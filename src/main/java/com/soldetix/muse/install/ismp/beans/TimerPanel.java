package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;

/**
 * Panel that shows a wait message for a while and then moves the wizard on by itself. When it is
 * reached by going back from the RegistrationStatusPanel, it goes back once more.
 */
public class TimerPanel extends WizardPanel {

	/**
	 * The message shown while waiting.
	 */
	public String waitMessage = "Please wait...";

	/**
	 * How long the panel is shown, in milliseconds.
	 */
	private int waitTime = 2000;

	public boolean entered(WizardBeanEvent event) {
		propertyChanged("custom_entered");
		RegistrationStatusPanel statusPanel = (RegistrationStatusPanel) Util.getWizardBeanInstance(getWizard(), RegistrationStatusPanel.class);
		// When the status panel's back flag is set, this panel sends the user straight back
		// instead of starting the timer, which would otherwise push them forward again.
		if (statusPanel != null && statusPanel.back) {
			propertyChanged("doPrevious");
			return true;
		}
		Thread timer = new Thread(new Runnable() {
			public void run() {
				try {
					// waitTime is read when the thread runs, after entered has returned. An
					// interrupt cuts the wait short, and the wizard still moves on.
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
				}
				propertyChanged("gotoPanel");
			}
		});
		// Daemon, so a pending timer does not keep the JVM alive if the installer exits during the
		// wait.
		timer.setDaemon(true);
		timer.start();
		return true;
	}

	public String getWaitMessage() {
		return waitMessage;
	}

	public void setWaitMessage(String waitMessage) {
		this.waitMessage = waitMessage;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
}
