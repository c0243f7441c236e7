/*
 * Builds the AWT form of the finish panel once, during initialize. The port is read through the
 * panel bean and fixed into a flowing label of static text. Later, property-change names sent by
 * the bean drive the wizard's busy state, the cursor and the Next button.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.DefaultAWTWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.awt.AWTWizardUI;

import java.awt.Container;
import java.awt.Cursor;

/**
 * AWT implementation of the finish panel; shows the Muse Proxy
 * welcome page and administrator console addresses.
 */
public class ProxyCustomisedFinishPanelAWTImpl extends DefaultAWTWizardPanelImpl {

	private JFlowLabel mxDescription = null;

	/**
	 * The cast holds only when this implementation is paired with a ProxyCustomisedFinishPanel
	 * bean.
	 */
	protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel() {
		return (ProxyCustomisedFinishPanel) getPanel();
	}

	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		// The text is built only here, so a port changed in the configuration after initialization
		// is not shown.
		jbInit();
	}

	private void jbInit() {

		// Each getProxyPort call parses the configuration twice, first for PORT and then for
		// SSL_PORT. When neither is enabled, it yields the bean's stored proxyPort, which is -1
		// unless it was set.
		String textDesciption = "Access Muse Proxy Welcome page:\n"
				+ "\n"
				+ "URL: http://localhost:"
				+ getProxyCustomisedFinishPanel().getProxyPort()
				+ "\n"
				+ "\n Or you can administer it by accessing Muse Proxy Administrator Console section:"
				+ "\n"
				+ "\nURL: http://localhost:"
				+ getProxyCustomisedFinishPanel().getProxyPort()
				+ "/admin/ \n"
				+ "User: administrator\n"
				+ "Password: the password, as you set before"
				+ "\n"
				+ "\n Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";

		mxDescription = new JFlowLabel(textDesciption);

		Container mxRootContainer = this.getContentPane();
		mxRootContainer.setLayout(new ColumnLayout(1));

		mxRootContainer.add(mxDescription);
	}

	public void exiting(WizardBeanEvent event) {
		super.exiting(event);
	}

	public void selectField(String propertyName) {
		super.selectField(propertyName);
	}

	public void propertyChanged(String propertyName) {

		// Names not matched below are ignored. The cast assumes the wizard runs with the AWT user
		// interface.
		AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();

		if (propertyName.equals("start_waiting")) {
			wizardUI.setBusy();
		} else if (propertyName.equals("finish_waiting")) {
			wizardUI.clearBusy();
		} else if (propertyName.equals("start_busy_cursor")) {
			wizardUI.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		} else if (propertyName.equals("finish_busy_cursor")) {
			wizardUI.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} else if (propertyName.equals("enable_next_button")) {
			setNextButtonEnabled(true);
		} else if (propertyName.equals("disable_next_button")) {
			setNextButtonEnabled(false);
		}

	}

	/**
	 * next() returns the navigation's Next control. Only the enable_next_button and
	 * disable_next_button names reach this method.
	 */
	private void setNextButtonEnabled(boolean enabled) {
		AWTWizardUI wizardUI = (AWTWizardUI) getWizard().getUI();
		wizardUI.getNavigationController().next().setEnabled(enabled);
	}
}
