/*
 * Builds the Swing page shown when the uninstall finds Muse Proxy still running. It is a
 * scrollable panel with three parts: a message naming the ports read from the
 * ProxyStopAtUninstallPanel bean, steps for stopping the proxy, and a note about forcing the
 * uninstall with Next. Next starts disabled. Other wizard components switch it on or off, and set
 * or clear the busy state and wait cursor, by sending the property names handled in
 * propertyChanged.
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
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProxyStopAtUninstallPanelSwingImpl extends DefaultSwingWizardPanelImpl
{
	/**
	 * Retrieves the bean component being presented by this implementation class.
	 */
	protected ProxyStopAtUninstallPanel getProxyStopAtUninstall() {
		// Every call reads from the bean this implementation presents; the cast holds only while
		// that bean is a ProxyStopAtUninstallPanel.
		return (ProxyStopAtUninstallPanel) getPanel();
	}

	private JFlowLabel mxDescription = null;
	private JFlowLabel mxForceUninstallDescription = null;

	private JScrollPane mxScrollPane = null;
	private JPanel mxpanel = null;
	
	private JButton mxaButton = null;

	/**
	 * Initializes this panel to display the contents of the bean.
	 */
	public void initialize(WizardBeanEvent evt) {
		super.initialize(evt);
		
		// Next is disabled before the content is built, so the user cannot force the uninstall
		// until some component sends enable_next_button.
		propertyChanged("disable_next_button");

		jbInit();
	}

	private void jbInit() {

		String textDescription = "Muse Proxy is running on: ";
		// The install location is resolved when the panel is built; with /opt/muse and '/' as
		// separator, step 2 points to /opt/muse/proxy/doc/Muse Proxy Install.pdf.
		String textStopMP = "You cannot continue the uninstall process. Follow the instructions below to uninstall Muse Proxy: \n\n" +
		                    "1. Click Cancel button to exit Muse Proxy Uninstaller.\n\n" +
				            "2. Stop Muse Proxy as instructed in " + resolveString("$P(absoluteInstallLocation)") + File.separator + "proxy" + File.separator + "doc" + File.separator +  "Muse Proxy Install.pdf document.\n\n" +
				            "3. Start again Muse Proxy Uninstaller to continue the uninstall process.";
		
		String textPorts = "";
		
		int portsNo = getProxyStopAtUninstall().getPortsOnWhichProxyRuns().length;
		
		int [] ports = new int[2];
		
		ports = getProxyStopAtUninstall().getPortsOnWhichProxyRuns();
		
		// Only one or two ports are worded. Any other count leaves textPorts empty, so the first
		// line ends right after "running on: ". With ports {8080, 8443} it reads "Muse Proxy is
		// running on: 8080 and 8443 ports."
		if (portsNo == 2)
		{
			textPorts = ports[0] + " and " + ports[1] + " ports.";
		}
		else if (portsNo == 1)
		{
			textPorts = ports[0] + " port.";
		}

		textDescription = textDescription + textPorts + "\n\n" + textStopMP;
		
		String forceUninstall = "If you want to force the uninstallation of Muse Proxy click Next button.";
		
		mxForceUninstallDescription = new JFlowLabel(forceUninstall);

		mxDescription = new JFlowLabel(textDescription);
		
		mxaButton = new JButton("Check Again");
		
		mxpanel = new JPanel(new GridBagLayout());
		
		mxScrollPane = new JScrollPane();

		// Row 0: the description takes all extra width (weightx 1.0) and fills its cell, so the
		// flow label wraps to the width of the view.
		mxpanel.add(mxDescription, new GridBagConstraints(0, 
			0, 
			1, 
			1, 
			1.0, 
			0.0, 
			23, 
			1, 
			new Insets(0, 0, 0, 0), 
			0, 
			0));

		
		// Row 1 keeps a 20-pixel gap above the force-uninstall note.
		mxpanel.add(mxForceUninstallDescription, new GridBagConstraints(0, 
			1, 
			1, 
			1, 
			0.0, 
			0.0, 
			23, 
			0, 
			new Insets(20, 0, 0, 0), 
			0, 
			0));
		
		// An empty panel in row 2 takes all extra height (weighty 1.0), which pushes both labels
		// to the top of the page.
		mxpanel.add(new JPanel(), new GridBagConstraints(0, 
			2, 
			1, 
			1, 
			0.0, 
			1.0, 
			18, 
			3, 
			new Insets(0, 
			0, 
			0, 
			0), 
			0, 
			0));
		
		// These are Swing constants: 31 turns the horizontal scroll bar off so long text wraps
		// instead of widening, and 20 shows a vertical bar only when the text is taller than the
		// view.
		mxScrollPane.setHorizontalScrollBarPolicy(31);
		
		mxScrollPane.setVerticalScrollBarPolicy(20);
		
		mxScrollPane.getViewport().add(mxpanel);

		Container mxRootContainer = getContentPane();
		
		mxRootContainer.setLayout(new GridBagLayout());

		// The scroll pane alone fills the content pane in both directions.
		mxRootContainer.add(mxScrollPane, new GridBagConstraints(0, 
			0, 
			1, 
			1, 
			1.0, 
			1.0, 
			18, 
			1, 
			new Insets(0, 0, 0, 0), 
			0, 
			0));
	}

	/**
	 * This method is called just before the wizard is advanced to the next panel.
	 */
	public void exiting(WizardBeanEvent evt) {
		super.exiting(evt);
	}

	/**
	 * Called when the wizard selects a property on this panel to receive focus.
	 */
	public void selectField(String property) {
		super.selectField(property);
	}

	/**
	 * Called from other components on this wizard to indicate that a property has changed.
	 */
	public void propertyChanged(String property) {
		// The cast assumes the wizard runs with a Swing UI. A property name not listed below only
		// reaches the superclass.
		SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
		super.propertyChanged( property );
		
		if( property.equals( "start_waiting" ) ) {
			wizardUI.setBusy();
		}
		else if( property.equals( "finish_waiting" ) ) {
			wizardUI.clearBusy();
		}
		else if( property.equals( "start_busy_cursor" ) ) {
			// This sets the cursor on the whole wizard frame, and it stays until
			// finish_busy_cursor arrives.
			wizardUI.getFrame().setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		}
		else if( property.equals( "finish_busy_cursor" ) ) {
			wizardUI.getFrame().setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
		}
		else if( property.equals( "enable_next_button" ) ) {
			setNextButtonEnabled( true );
		}
		else if( property.equals( "disable_next_button" ) ) {
			setNextButtonEnabled( false );
		}
	}

	private void setNextButtonEnabled( boolean enabled ) {
		SwingWizardUI wizardUI = (SwingWizardUI) getWizard().getUI();
		// The Next button is reached through the navigation controller of the wizard UI, not
		// through this panel's own components.
		wizardUI.getNavigationController().next().setEnabled( enabled );
	}

}
