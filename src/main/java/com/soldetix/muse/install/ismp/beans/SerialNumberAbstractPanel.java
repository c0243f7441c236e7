package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardPanel;

/**
 * Common base of the panels that take the product serial number (typed, or read from a License
 * Key File); the install conditions read the serial number through it.
 */
public abstract class SerialNumberAbstractPanel extends WizardPanel {

	/**
	 * The serial number entered or read by the panel.
	 */
	public abstract String getSerialNumber();
}
