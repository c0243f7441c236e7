/*
 * Builds and drives the Swing page of an installer wizard panel that lets the user pick which
 * services to install, reading its texts, flags and service list from the ProxyInstallServicePanel
 * bean it wraps. initialize lays out a scrollable grid whose rows depend on admin rights, whether
 * an installed service was found, the setup type and any warnings. customEntered then fills the
 * service list, and exiting writes the chosen positions back into the bean. propertyChanged turns
 * named events into busy messages, cursor changes and Next-button state on the wizard UI.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.MusePlatform;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.swing.SwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProxyInstallServicePanelSwingImpl extends SwingWizardPanelImpl
{
	private JLabel mxLabelHeader = null;
	/**
	 * Created only in the admin branch of initializeLayout; customEntered builds the service list
	 * only when this is non-null.
	 */
	private JPanel mxPanelInstallServerServices = null;

	/**
	 * Holds one Checkbox per active service in display order. It is filled even for setup type 3,
	 * where labels are shown instead, so its size always matches the listed services.
	 */
	private java.util.Vector  mxVectorCheckBoxChoices = new Vector();
	private javax.swing.JScrollPane installServicesUserInstructionsPanel = null;
	/**
	 * Row 2 label for instruction and warning text; stays null when there is neither a non-admin
	 * message nor warning text.
	 */
	private javax.swing.JLabel installServicesUserInstructionsText = null;

    /**
     * Holds every row and is shown through pane, so long texts scroll instead of stretching the
     * wizard page.
     */
    JPanel contentPanel = null;
    JScrollPane pane = null;

	protected ProxyInstallServicePanel getProxyInstallServicePanel()
	{
		return (ProxyInstallServicePanel) getPanel();
	}

	public void initialize(WizardBeanEvent event)
	{
		super.initialize(event);
		initializeLayout();
	}

	/**
	 * Rows: 0 is the admin description, 1 the header, 2 the services panel or instruction text,
	 * and 3 and 4 the setup-specific notes. The header text is chosen along the way in labelText
	 * and applied only at the end.
	 */
	private void initializeLayout()
	{

		contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());

		pane = new JScrollPane();

		pane.getViewport().add( contentPanel );

		ProxyInstallServicePanel proxyInstallServicePanel = getProxyInstallServicePanel();

		StringBuffer text = new StringBuffer();

		boolean foundInstalledMuseService = proxyInstallServicePanel.isFoundInstalledMuseService();

		ArrayList warnings = proxyInstallServicePanel.getWarnings();

		java.lang.String labelText = null;

		mxLabelHeader = new javax.swing.JLabel();
		// Added empty because its text depends on every branch below and is set once they have
		// run.
		contentPanel.add(mxLabelHeader,
						new GridBagConstraints(0, 1, 1, 1, 0.2, 0.2,
									   GridBagConstraints.NORTHWEST,
									   GridBagConstraints.BOTH,
									   new Insets(0, 5, 0, 5), 0, 0));

		// Admin users see the description and an empty services panel, which customEntered fills
		// later.
		if( proxyInstallServicePanel.getIsAdmin() && ( proxyInstallServicePanel.isFoundInstalledMuseService() || proxyInstallServicePanel.getSetupType() != 3 ) )
		{
		    // The regex matches a literal backslash followed by n in the bean text, not a real
		    // newline, and turns each one into an HTML line break.
		    String result = proxyInstallServicePanel.getDescription().replaceAll( "\\\\n", "<br>" );
		    JLabel resultLabel = new JLabel( "<html>" + result );
		    contentPanel.add( resultLabel,
			        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							   GridBagConstraints.NORTHWEST,
							   GridBagConstraints.NONE,
							   new Insets(0, 5, 0, 5), 0, 0));

			labelText = "<html>" + proxyInstallServicePanel.getInstallServicesLabel().replaceAll("\\\\n", "<br>");

	    	mxPanelInstallServerServices = new JPanel();
			contentPanel.add(mxPanelInstallServerServices,
							new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
								   		           GridBagConstraints.NORTHWEST,
								   		           GridBagConstraints.BOTH,
								   		           new Insets(0, 5, 5, 5), 0, 0));
		}

		// Non-admin users get their instructions in text, so warnings can be appended below them,
		// and get the not-admin message as the header.
		if (!proxyInstallServicePanel.getIsAdmin() && (foundInstalledMuseService || proxyInstallServicePanel.getSetupType() != 3))
		{
			String isp = "<html>" + proxyInstallServicePanel.getNotAdminServicesInstructions();
			isp = isp.replaceAll("\\\\n", "<br>");
			text.append(isp);
			labelText = proxyInstallServicePanel.getNotAdminMessage();
			labelText = "<html>" + labelText.replaceAll("\\\\n", "<br>");

		    installServicesUserInstructionsText = new javax.swing.JLabel();
			contentPanel.add(installServicesUserInstructionsText,
							new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
								   		           GridBagConstraints.NORTHWEST,
								   		           GridBagConstraints.BOTH,
								   		           new Insets(5, 5, 5, 5), 0, 0));
		}

		if ((labelText == null) && !proxyInstallServicePanel.getIsAdmin() && foundInstalledMuseService && (proxyInstallServicePanel.getSetupType() == 3))
		{
			labelText = proxyInstallServicePanel.getIncorrectServicesInstallationMessage();
		}

		// Unlike the other texts, this replaces real newline characters with line breaks.
		if (proxyInstallServicePanel.getSetupType() == 3)
		{
			contentPanel.add(	new JLabel("<html>" + proxyInstallServicePanel.getInstallServicesBottomLabel().replaceAll("\n", "<br>")),
							new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
								   		           GridBagConstraints.NORTHWEST,
								   		           GridBagConstraints.BOTH,
								   		           new Insets(0, 5, 25, 5), 0, 0));
		}

		// Setup type 1 adds start-up instructions. Outside the non-Windows case the JVM DLL path
		// takes row 3 and the note moves to row 4; otherwise the note takes row 3.
		if (proxyInstallServicePanel.getSetupType()==1)
		{
			// resolveString evaluates the wizard expression and returns the path stored in the
			// findJvmDllWizardBean property.
			String path = resolveString("$W(findJvmDllWizardBean.jvmDllFilePath)");

			MusePlatform musePlatform = MusePlatform.detectPlatform();
			if( musePlatform != MusePlatform.NON_WINDOWS_PLATFORM )
			{
				JLabel jvmPath = new JLabel("<html>Java Virtual Machine DLL file path: <br>" + path);
				contentPanel.add(jvmPath,
				                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
								                       GridBagConstraints.NORTHWEST,
								                       GridBagConstraints.BOTH,
								                       new Insets(0, 5, 25, 5), 0, 0));

				String alertText = "";

				alertText = "<html>After the install completes, you can manually start the service without \nrebooting the machine by using the Services Panel in your system, which can\n be found by going to Settings -> Control Panel -> Administrative Tools -> \nServices from the Start menu. In the Services Panel you will get the list of\n all services installed on the machine including Muse Proxy service. \n(You can select it from the list and start it using the start button from the \ntoolbar or right clicking on it and choosing Start.)".replaceAll("\n", "<br>");

			    contentPanel.add(	new JLabel(alertText),
						    		new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
									   		               GridBagConstraints.NORTHWEST,
									   		               GridBagConstraints.BOTH,
									   		               new Insets(0, 5, 25, 5), 0, 0));
			}
			else
			{
				String alertText = "";

				alertText = "<html>After the install completes, you can manually start the service without \nrebooting the machine by opening a new console using the root user then \nlaunching the provided /etc/init.d/museproxy script. Launch the script\n and the installed service will be launched in the background using the \ncredentials (user id) of the user that installed Muse Proxy Server.".replaceAll("\n", "<br>");

			    contentPanel.add(	new JLabel(alertText),
	                    		    new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
	                    						       GridBagConstraints.NORTHWEST,
	                    						       GridBagConstraints.BOTH,
	                    						       new Insets(0, 5, 25, 5), 0, 0));
			}
		}
		// Warnings are appended to text, after a blank line if instructions are already there,
		// with a newline after each warning.
		if (warnings != null)
		{
			if (text.length() > 0)
				text.append("\n\n");

			// The incorrect-installation message is added to text only when it differs from the
			// header, so it is not shown twice. For an admin with warnings, the header is the
			// services label, so text becomes that message followed by each warning.
			if ((labelText != null) && (proxyInstallServicePanel.getIncorrectServicesInstallationMessage() != null) && !labelText.equals(proxyInstallServicePanel.getIncorrectServicesInstallationMessage()))
			{
				text.append(proxyInstallServicePanel.getIncorrectServicesInstallationMessage());
				text.append("\n");
			}

			for (int i=0; i<warnings.size(); i++)
			{
				text.append((String)warnings.get(i));
				text.append("\n");
			}
		}

		// Example: a non-admin user with setup type 3 and no installed service found leaves
		// labelText null in every branch above. With warnings present, the header becomes the
		// incorrect-installation message instead of staying empty.
		if ((labelText == null) && warnings != null)
			labelText = proxyInstallServicePanel.getIncorrectServicesInstallationMessage();

		if (labelText == null)
			labelText = "";

		mxLabelHeader.setText(labelText);

		// In the admin branch no instruction label exists yet, so one is created here when warning
		// text was collected.
		if ((text.length() > 0) && (installServicesUserInstructionsText == null))
		{
			installServicesUserInstructionsText = new javax.swing.JLabel();
			contentPanel.add(installServicesUserInstructionsText,
 							 new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
		   		             GridBagConstraints.NORTHWEST,
		   		             GridBagConstraints.BOTH,
		   		             new Insets(5, 5, 5, 5), 0, 0));
		}

		if (installServicesUserInstructionsText != null)
			installServicesUserInstructionsText.setText(text.toString());

		// The page holds only the scroll pane, which fills all available space.
		this.setBackground(Color.BLUE);
	    this.setLayout(new GridBagLayout());
	    this.add(pane,
	    		 new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
		   		             GridBagConstraints.NORTHWEST,
		   		             GridBagConstraints.BOTH,
		   		             new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Runs the bean's verification while the wizard shows the busy message, then clears it and
	 * enables Next. The order makes sure Next stays available only after verification finishes.
	 */
	public void entering(WizardBeanEvent event)
	{
		super.entering(event);
		propertyChanged("start_waiting");
		getProxyInstallServicePanel().enteringVerification();
		propertyChanged("finish_waiting");
		propertyChanged("enable_next_button");
	}

	/**
	 * Rebuilds the services panel from the bean each time the page is entered. The old components,
	 * the position-to-index mapping and the checkbox vector are all cleared first, so repeated
	 * entries never duplicate entries.
	 */
	public void customEntered()
	{
		if (mxPanelInstallServerServices != null)
		{
			mxPanelInstallServerServices.removeAll();
			mxPanelInstallServerServices.setLayout(new ColumnLayout());

			getProxyInstallServicePanel().installServerServicesMappings.clear();
			mxVectorCheckBoxChoices.clear();
			int currentIndex = 0;
			for (int i=0; i<getProxyInstallServicePanel().museServices.length; i++)
			{
				if ( getProxyInstallServicePanel().museServices[i].isActiveForInstallSetup())
				{
					// Maps display position to museServices index. Example: if only services 1 and
					// 2 are active, the map becomes 0→1 and 1→2.
					getProxyInstallServicePanel().installServerServicesMappings.put(new Integer(currentIndex++), new Integer(i));
					Checkbox currentCheckbox = new Checkbox(getProxyInstallServicePanel().museServices[i].name, getProxyInstallServicePanel().museServices[i].installing);
					// Setup type 3 shows plain labels, so the user cannot change the choice.
					if (getProxyInstallServicePanel().getSetupType() == 3)
					{
						JLabel currentLabel = new JLabel(getProxyInstallServicePanel().museServices[i].name);
						mxPanelInstallServerServices.add( currentLabel, ColumnConstraints.createLeftAlign());
					}
					else
					{
						mxPanelInstallServerServices.add( currentCheckbox, ColumnConstraints.createLeftAlign());
					}
					// The checkbox is kept even when a label is shown, so positions in this vector
					// match the mapping keys.
					mxVectorCheckBoxChoices.add(currentCheckbox);
				}
			}
			mxPanelInstallServerServices.validate();
			contentPanel.validate();
			this.validate();
		}
	}

	/**
	 * Copies the positions of checked boxes into the bean's selectedIndexes, in display order;
	 * installServerServicesMappings turns them into museServices indexes. Example: with three
	 * boxes and the first and third checked, selectedIndexes is {0, 2}.
	 */
	public void exiting(WizardBeanEvent event)
	{
		super.exiting(event);
		Vector selectedIndexesVector = new Vector();

		for (int i=0; i<mxVectorCheckBoxChoices.size(); i++)
		{
			Checkbox currentCheckbox = (Checkbox)mxVectorCheckBoxChoices.elementAt(i);
			// With setup type 3, no position is ever recorded, so selectedIndexes ends up empty.
			if ( currentCheckbox.getState() && (getProxyInstallServicePanel().getSetupType() != 3))
			{
				selectedIndexesVector.add(new Integer(i));
			}
		}

		getProxyInstallServicePanel().selectedIndexes = new int[selectedIndexesVector.size()];
		for (int i=0; i<getProxyInstallServicePanel().selectedIndexes.length; i++)
			getProxyInstallServicePanel().selectedIndexes[i] = ((Integer)selectedIndexesVector.elementAt(i)).intValue();

		// Counts all listed services, checked or not.
		getProxyInstallServicePanel().numberOfOptions = mxVectorCheckBoxChoices.size();

	}

	/**
	 * Maps event names from the bean to wizard UI actions; any name not listed is ignored.
	 */
	public void propertyChanged(String propertyName)
	{
		SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();

		if (propertyName.equals("start_waiting"))
			wizardUI.setBusy(getProxyInstallServicePanel().busyMessage);
		else if (propertyName.equals("start_uninstall_services_waiting"))
			wizardUI.setBusy(getProxyInstallServicePanel().getCurrentServiceUninstallBusyMessage());
		else if (propertyName.equals("finish_waiting"))
			wizardUI.clearBusy();
		else if (propertyName.equals("start_busy_cursor"))
			wizardUI.getFrame().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
		else if (propertyName.equals("finish_busy_cursor"))
			wizardUI.getFrame().setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		else if (propertyName.equals("enable_next_button"))
			setNextButtonEnabled(true);
		else if (propertyName.equals("disable_next_button"))
			setNextButtonEnabled(false);
		else if (propertyName.equals("custom_entered"))
			customEntered();
		else if (propertyName.equals ("do_next"))
			wizardUI.doNext();
	}

	/**
	 * Switches the wizard's Next button through the navigation controller of the Swing UI.
	 */
	private void setNextButtonEnabled(boolean enabled)
	{
		SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
		wizardUI.getNavigationController().next().setEnabled(enabled);
	}
}
