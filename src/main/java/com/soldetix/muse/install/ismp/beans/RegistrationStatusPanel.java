package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardPanel;

/**
 * Panel shown after the registration. back stays true while it is shown and is cleared when the
 * user goes on with Next, so a TimerPanel entered afterwards knows the user went back and skips
 * itself.
 */
public class RegistrationStatusPanel extends WizardPanel {

	/**
	 * Public and read directly by other panels. It starts false until the panel is first entered.
	 */
	public boolean back = false;

	public boolean entered(WizardBeanEvent event) {
		back = true;
		return true;
	}

	/**
	 * Leaving forward is never refused. Clearing back here is what tells a later TimerPanel not to
	 * skip itself.
	 */
	public boolean queryExit(WizardBeanEvent event) {
		back = false;
		return true;
	}
}
