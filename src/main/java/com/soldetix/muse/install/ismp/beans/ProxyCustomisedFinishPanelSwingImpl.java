/*
 * Builds the Swing form of the finish panel once, during initialize. The access text, with the
 * port read through the panel bean, goes in a flowing label. That label sits in a panel inside a
 * scroll pane that fills the content pane. Property-change names from the bean then toggle the
 * busy state, the wait cursor and the Next button.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.JFlowLabel;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Swing implementation of the finish panel; shows the Muse Proxy
 * welcome page and administrator console addresses in a scroll pane.
 */
public class ProxyCustomisedFinishPanelSwingImpl extends
		DefaultSwingWizardPanelImpl {

	private JFlowLabel mxDescription = null;
	private JScrollPane mxScrollPane = null;
	private JPanel mxpanel = null;
	
	boolean startMuseProxyFlag = true;
	
	protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel() {
		return (ProxyCustomisedFinishPanel) getPanel();
	}

	public void initialize(WizardBeanEvent event) {	
		super.initialize(event);
		jbInit();
	}

	private void jbInit() {		
		
		// getProxyPort is evaluated twice, and each call parses the configuration for PORT and
		// then SSL_PORT. If neither is enabled, the bean's stored value, -1 by default, is what
		// appears in both URLs.
		String textDesciption = "Access Muse Proxy Welcome page:\n"
				+ "\n"
				+ "URL: http://localhost:"
				+ getProxyCustomisedFinishPanel().getProxyPort()
				+ "\n"
				+ "\n Or administer Muse Proxy by accessing Muse Proxy Administrator Console:"
				+ "\n"
				+ "\nURL: http://localhost:"
				+ getProxyCustomisedFinishPanel().getProxyPort()
				+ "/admin/ \n"
				+ "User: administrator\n"
				+ "Password: the password, as you set before"
				+ "\n"
				+ "\n Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";
		
		mxDescription = new JFlowLabel(textDesciption);		
				
		mxpanel = new JPanel(new GridBagLayout());		
		mxScrollPane = new JScrollPane();
		
		// Weights of 1.0 with BOTH fill let the label take all of the panel's space, anchored at
		// the top-left.
		mxpanel.add(mxDescription, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		// Horizontal overflow can never be scrolled. A vertical bar appears only when the content
		// is taller than the view.
		mxScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mxScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		mxScrollPane.getViewport().add(mxpanel);
        
		Container mxRootContainer = this.getContentPane();
		mxRootContainer.setLayout(new GridBagLayout());
		
		// The scroll pane gets the same full weights, so it grows with the wizard's content area.
		mxRootContainer.add(mxScrollPane, new GridBagConstraints(0, 0, 1, 1,
				1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));		
	}	
	
	public void exiting(WizardBeanEvent event) {
		super.exiting(event);
	}

	public void selectField(String propertyName) {
		super.selectField(propertyName);
	}

	public void propertyChanged(String propertyName) {

		// Unmatched names fall through with no effect. The cast requires the wizard to run with
		// the Swing user interface.
		SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();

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
	 * Fetches the UI again rather than reusing propertyChanged's local. next() is the navigation's
	 * Next control.
	 */
	private void setNextButtonEnabled(boolean enabled) {
		SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
		wizardUI.getNavigationController().next().setEnabled(enabled);
	}
}
