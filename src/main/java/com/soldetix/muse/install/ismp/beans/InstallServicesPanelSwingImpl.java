/*
 * Shows the services-selection step of an install wizard as a Swing panel for an
 * InstallServicesPanel. initializeLayout runs once from initialize and lays out a scrolling grid
 * whose rows depend on admin rights, setup type, platform and warnings. customEntered is reached
 * through propertyChanged("custom_entered") and fills the services area with one entry per active
 * service; exiting reads those entries back into the panel. entering wraps the panel's
 * verification in a busy indicator and then enables Next. propertyChanged maps named events onto
 * the Swing UI's busy indicator, cursor, Next button and navigation.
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
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class InstallServicesPanelSwingImpl extends SwingWizardPanelImpl {
	private JLabel mxLabelHeader = null;
	private JPanel mxPanelInstallServerServices = null;
	/**
	 * Checkboxes for active services in display order, kept even when only labels are shown, so
	 * exiting can still read their states.
	 */
	private Vector mxVectorCheckBoxChoices = new Vector();
	private JScrollPane installServicesUserInstructionsPanel = null;
	private JLabel installServicesUserInstructionsText = null;

	/**
	 * Holds every row; it sits inside pane, so long content scrolls.
	 */
	JPanel contentPanel = null;
	JScrollPane pane = null;

	protected InstallServicesPanel getInstallServicesPanel() {
		return (InstallServicesPanel)getPanel();
	}


	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		initializeLayout();
	}


	/**
	 * Grid rows, top down: 0 holds the description (admin), 1 the header label, 2 the services
	 * area for admins or the instruction text for non-admins, 3 the bottom label, JVM path or
	 * platform hint, 4 the Windows hint, and 5 body text placed below the services area. Each row
	 * is added only when its condition holds, so some rows stay empty.
	 */
	private void initializeLayout() {

		contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		pane = new JScrollPane();
		pane.getViewport().add(contentPanel);

		InstallServicesPanel installServicesPanel = getInstallServicesPanel();

		// Collects the body text, first the non-admin instructions and then the warnings, for the
		// lower text label.
		StringBuffer text = new StringBuffer();

		boolean foundInstalledMuseService = installServicesPanel.isFoundInstalledMuseService();

		ArrayList warnings = installServicesPanel.getWarnings();

		String labelText = null;

		mxLabelHeader = new JLabel();
		contentPanel.add(mxLabelHeader, new GridBagConstraints(0, 1, 1, 1, 0.2, 0.2, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));


		// Admin path, taken when a service is already installed or the setup type is not 3; the
		// header then carries the services label.
		if (installServicesPanel.getIsAdmin() && (installServicesPanel.isFoundInstalledMuseService() || installServicesPanel.getSetupType() != 3)) {
			// The backslash-n marker becomes an HTML break, which is why the label text is
			// prefixed with <html>.
			String result = installServicesPanel.getDescription().replaceAll("\\\\n", "<br>");
			JLabel resultLabel = new JLabel("<html>" + result);
			contentPanel.add(resultLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
			labelText = "<html>" + installServicesPanel.getInstallServicesLabel().replaceAll("\\\\n", "<br>");
			mxPanelInstallServerServices = new JPanel();
			contentPanel.add(mxPanelInstallServerServices, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		}

		// Non-admin counterpart under the same condition: the header shows the not-admin message
		// and the body starts with the instructions.
		if (!installServicesPanel.getIsAdmin() && (foundInstalledMuseService || installServicesPanel.getSetupType() != 3)) {
			String isp = "<html>" + installServicesPanel.getNotAdminServicesInstructions();
			isp = isp.replaceAll("\\\\n", "<br>");
			text.append(isp);

			labelText = installServicesPanel.getNotAdminMessage();
			labelText = "<html>" + labelText.replaceAll("\\\\n", "<br>");

			installServicesUserInstructionsText = new JLabel();
			contentPanel.add(installServicesUserInstructionsText, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		}

		if (labelText == null && !installServicesPanel.getIsAdmin() && foundInstalledMuseService && installServicesPanel.getSetupType() == 3) {
			labelText = installServicesPanel.getIncorrectServicesInstallationMessage();
		}

		if (installServicesPanel.getSetupType() == 3) {
			contentPanel.add(new JLabel("<html>" + installServicesPanel.getInstallServicesBottomLabel().replaceAll("\n", "<br>")), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));
		}

		// Platform hints appear only for setup type 1. On Windows, the JVM DLL path taken from
		// another wizard bean's property sits in row 3 and the hint in row 4; on other platforms
		// the hint takes row 3.
		if (installServicesPanel.getSetupType() == 1) {

			String path = resolveString("$W(findJvmDllWizardBean.jvmDllFilePath)");
			String alertText = "";

			MusePlatform musePlatform = MusePlatform.detectPlatform();
			if (musePlatform != MusePlatform.NON_WINDOWS_PLATFORM) {

				JLabel jvmPath = new JLabel("<html>Java Virtual Machine DLL file path: <br>" + path);
				contentPanel.add(jvmPath, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));

				// Line breaks in the literal become <br>, so the HTML label wraps where written.
				alertText = ("<html>After the install completes, you can manually start the services without " +
				"\nrebooting the machine by using the Services Panel in your system, which can\n be found by going to Settings -> Control Panel -> Administrative Tools -> " +
				"\nServices from the Start menu. In the Services Panel you will get the list of\n all services installed on the machine including Muse ones (these are " +
				"\nprefixed with Muse). (You can select them from the list and start them using " +
				"\nthe start button from the toolbar or right clicking on them and choosing " +
				"\nStart.)").replaceAll("\n","<br>");

				JLabel alertLabel = new JLabel(alertText);
				contentPanel.add(alertLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));
			} else { //musePlatform == MusePlatform.NON_WINDOWS_PLATFORM

				alertText = ("<html>After the install completes, you can manually start the services without " +
				"\nrebooting the machine by opening a new console using the root user then " +
				"\nlaunching the provided /etc/init.d/muse script. Launch the script" +
				"\n and the installed services will be launched in the background using the " +
				"\ncredentials (user id) of the user that installed Muse.").replaceAll("\n","<br>");
				contentPanel.add(new JLabel(alertText), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 25, 5), 0, 0));
			}
		}

		if (warnings != null) {
			if (text.length() > 0) {
				text.append("\n\n");
			}

			// Adds the incorrect-installation message to the body only when the header is not
			// already showing it, so the message appears once.
			if ((labelText != null) && (installServicesPanel.getIncorrectServicesInstallationMessage() != null) && (!labelText.equals(installServicesPanel.getIncorrectServicesInstallationMessage()))) {
				text.append(installServicesPanel.getIncorrectServicesInstallationMessage());
				text.append("\n");
			}

			for (int i = 0; i < warnings.size(); i++) {
				text.append((String)warnings.get(i));
				text.append("\n");
			}
		}

		// Warnings with no header chosen use the incorrect-installation message as the header.
		// Every other case falls back to an empty string, because the header label always exists
		// and gets set.
		if (labelText == null && warnings != null) {
			labelText = installServicesPanel.getIncorrectServicesInstallationMessage();
		}

		if (labelText == null) {
			labelText = "";
		}

		mxLabelHeader.setText(labelText);

		// Creates the text label lazily when only warnings produced text and the non-admin
		// branch did not create it: in row 2, or in row 5 below the service list.
		if (text.length() > 0 && installServicesUserInstructionsText == null) {
			installServicesUserInstructionsText = new JLabel();
			contentPanel.add(installServicesUserInstructionsText, new GridBagConstraints(0, mxPanelInstallServerServices != null ? 5 : 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		}
		if (installServicesUserInstructionsText != null) {
			installServicesUserInstructionsText.setText(text.toString());
		}

		this.setBackground(Color.BLUE);
		this.setLayout(new GridBagLayout());
		// The scroll pane takes full weight on both axes, so it fills the whole panel.
		this.add(pane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
	}



	/**
	 * Shows the busy message while enteringVerification runs, clears it, then enables Next
	 * whatever the verification found.
	 */
	public void entering(WizardBeanEvent event) {
		super.entering(event);
		propertyChanged("start_waiting");
		getInstallServicesPanel().enteringVerification();
		propertyChanged("finish_waiting");
		propertyChanged("enable_next_button");
	}

	/**
	 * Skips when the services area was never created, that is for non-admins or for setup type 3
	 * with no installed service. removeAll and the two clears make repeated calls rebuild rather
	 * than append. Mapping keys are display positions and values are museServices indexes, for
	 * example {0→0, 1→2} when the second of three services is inactive.
	 */
	public void customEntered() {
		if (mxPanelInstallServerServices != null) {
			mxPanelInstallServerServices.removeAll();

			mxPanelInstallServerServices.setLayout(new ColumnLayout());

			getInstallServicesPanel().installServerServicesMappings.clear();

			mxVectorCheckBoxChoices.clear();
			int currentIndex = 0;
			for (int i = 0 ; i < getInstallServicesPanel().museServices.length ; i++) {
				if (getInstallServicesPanel().museServices[i].isActiveForInstallSetup()) {
					getInstallServicesPanel().installServerServicesMappings.put(new Integer(currentIndex++), new Integer(i));
					Checkbox currentCheckbox = new Checkbox(getInstallServicesPanel().museServices[i].name, getInstallServicesPanel().museServices[i].installing);
					// For setup type 3 a plain label is shown, but the checkbox is still stored
					// with its installing state, and exiting reads that state alone.
					if (getInstallServicesPanel().getSetupType() == 3) {
						JLabel currentLabel = new JLabel(getInstallServicesPanel().museServices[i].name);
						mxPanelInstallServerServices.add(currentLabel, ColumnConstraints.createLeftAlign());
					} else {
						mxPanelInstallServerServices.add(currentCheckbox, ColumnConstraints.createLeftAlign());
					}
					mxVectorCheckBoxChoices.add(currentCheckbox);
				}
			}
			// Revalidation after removeAll and add is needed for the new entries to be laid out.
			mxPanelInstallServerServices.validate();
			contentPanel.validate();
			validate();
		}
	}

	/**
	 * Runs whatever the user's rights; when customEntered never filled the list, selectedIndexes
	 * ends empty and numberOfOptions is 0.
	 */
	public void exiting( WizardBeanEvent wizardbeanevent ) {
		super.exiting(wizardbeanevent);

		Vector selectedIndexesVector = new Vector();
		// Selection is reset before the Tomcat and HTTP flags are set again from the checked
		// entries.
		getInstallServicesPanel().resetServicesSelection();
		for (int i = 0 ; i < mxVectorCheckBoxChoices.size() ; i++) {
			Checkbox currentCheckbox = (Checkbox)mxVectorCheckBoxChoices.elementAt(i);
			if (currentCheckbox.getState()) {
				// Setup type 3 records no indexes but still sets the Tomcat and HTTP flags.
				if (getInstallServicesPanel().getSetupType() != 3) {
					selectedIndexesVector.add(new Integer(i));
				}
				if (currentCheckbox.getLabel().equalsIgnoreCase("Embedded Apache Tomcat")) {
					getInstallServicesPanel().tomcatServiceSelected = true;
				} else if (currentCheckbox.getLabel().equalsIgnoreCase("HTTP Server")) {
					getInstallServicesPanel().httpServiceSelected = true;
				}
			}
		}
		// Indexes are display positions, which installServerServicesMappings translates to
		// museServices entries.
		getInstallServicesPanel().selectedIndexes = new int[selectedIndexesVector.size()];
		for (int i = 0; i < getInstallServicesPanel().selectedIndexes.length; i++ ) {
			getInstallServicesPanel().selectedIndexes[i] = ((Integer)selectedIndexesVector.elementAt(i)).intValue();
		}
		getInstallServicesPanel().numberOfOptions = mxVectorCheckBoxChoices.size();
	}

	/**
	 * Names not listed here are ignored; busy messages go to the wizard UI's busy indicator rather
	 * than to the console.
	 */
	public void propertyChanged( String property ) {
		SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
		if ( property.equals("start_waiting") ) {
			wizardUI.setBusy(getInstallServicesPanel().busyMessage);
		} else if (property.equals("start_uninstall_services_waiting")) {
			wizardUI.setBusy(getInstallServicesPanel().getCurrentServiceUninstallBusyMessage());
		} else if ( property.equals("finish_waiting") ) {
			wizardUI.clearBusy();
		} else if ( property.equals("start_busy_cursor") ) {
			wizardUI.getFrame().setCursor( new Cursor(Cursor.WAIT_CURSOR) );
		} else if ( property.equals("finish_busy_cursor") ) {
			wizardUI.getFrame().setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
		} else if ( property.equals("enable_next_button") ) {
			setNextButtonEnabled(true);
		} else if ( property.equals("disable_next_button") ) {
			setNextButtonEnabled(false);
		} else if ( property.equals("custom_entered") ) {
			customEntered();
		} else if ( property.equals("do_next") ) {
			wizardUI.doNext();
		}
	}

	/**
	 * Works through the wizard UI's navigation controller, which owns the Next button.
	 */
	private void setNextButtonEnabled(boolean enabled) {
		SwingWizardUI wizardUI = (SwingWizardUI)getWizard().getUI();
		wizardUI.getNavigationController().next().setEnabled(enabled);
	}
}
