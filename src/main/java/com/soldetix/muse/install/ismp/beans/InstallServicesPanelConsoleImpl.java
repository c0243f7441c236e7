/*
 * Runs the services-selection step of an install wizard in text mode for an InstallServicesPanel.
 * customEntered is reached through propertyChanged("custom_entered"); it builds one
 * ConsoleCheckBox per service active for the install setup and records which museServices entry
 * each row stands for. consoleInteraction prints notices and warnings, then loops on numeric input
 * that toggles rows until 0 is entered. At that point customExited writes the chosen rows back
 * into the panel. The checkbox list is shared by these three methods, so customEntered must run
 * before the prompt for any rows to appear.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.ConsoleCheckBox;
import com.soldetix.muse.install.ismp.MusePlatform;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.util.ArrayList;
import java.util.Vector;

public class InstallServicesPanelConsoleImpl extends DefaultConsoleWizardPanelImpl {

	/**
	 * Rows shown in the prompt, in display order; position i here is key i in
	 * installServerServicesMappings.
	 */
	Vector mxVectorConsoleCheckBoxChoices = new Vector();

	protected InstallServicesPanel getInstallServicesPanel() {
		return (InstallServicesPanel)getPanel();
	}

	/**
	 * Does nothing for non-admin users, leaving any earlier list in place. It clears and rebuilds
	 * both the rows and the mapping, so entering again does not append duplicates. Example: with
	 * three services of which only the second is inactive, the rows are 0 and 1 and the mapping is
	 * {0→0, 1→2}.
	 */
	public void customEntered() {
		if (getInstallServicesPanel().getIsAdmin()) {
			mxVectorConsoleCheckBoxChoices.clear();
			getInstallServicesPanel().installServerServicesMappings.clear();
			int currentIndex = 0;
			for (int i = 0 ; i < getInstallServicesPanel().museServices.length ; i++) {
				if (getInstallServicesPanel().museServices[i].isActiveForInstallSetup()) {
					getInstallServicesPanel().installServerServicesMappings.put(new Integer(currentIndex++), new Integer(i));
					// Each row starts checked when its service is already marked as installing.
					ConsoleCheckBox currentConsoleCheckBox = new ConsoleCheckBox(getInstallServicesPanel().museServices[i].name, getInstallServicesPanel().museServices[i].installing);
					mxVectorConsoleCheckBoxChoices.add(currentConsoleCheckBox);
				}
			}
		}
	}


	/**
	 * Selection is reset first, so the Tomcat and HTTP flags reflect only the rows that are
	 * checked now.
	 */
	public void customExited() {
		if (getInstallServicesPanel().getIsAdmin()) {
			Vector selectedIndexesVector = new Vector();
			getInstallServicesPanel().resetServicesSelection();
			for (int i = 0 ; i < mxVectorConsoleCheckBoxChoices.size() ; i++) {
				ConsoleCheckBox currentConsoleCheckBox = (ConsoleCheckBox)mxVectorConsoleCheckBoxChoices.elementAt(i);
				if (currentConsoleCheckBox.isSelected()) {
					// With setup type 3 no indexes are recorded, yet the Tomcat and HTTP flags are
					// still set from the checked rows.
					if (getInstallServicesPanel().getSetupType() != 3) {
						selectedIndexesVector.add(new Integer(i));
					}
					if (currentConsoleCheckBox.getName().equalsIgnoreCase("Embedded Apache Tomcat")) {
						getInstallServicesPanel().tomcatServiceSelected = true;
					} else if (currentConsoleCheckBox.getName().equalsIgnoreCase("HTTP Server")) {
						getInstallServicesPanel().httpServiceSelected = true;
					}
				}
			}
			// selectedIndexes holds row positions, not museServices indexes;
			// installServerServicesMappings translates between them. Example: rows 0 and 1 checked
			// give {0, 1}.
			getInstallServicesPanel().selectedIndexes = new int[selectedIndexesVector.size()];
			for (int i = 0; i < getInstallServicesPanel().selectedIndexes.length; i++ ) {
				getInstallServicesPanel().selectedIndexes[i] = ((Integer)selectedIndexesVector.elementAt(i)).intValue();
			}
			getInstallServicesPanel().numberOfOptions = mxVectorConsoleCheckBoxChoices.size();
		}
	}


	/**
	 * Admins get the prompt loop only when a service is already installed or the setup type is not
	 * 3; non-admins see the notices and return.
	 */
	protected void consoleInteraction(TTYDisplay tty) {

		InstallServicesPanel installServicesPanel = getInstallServicesPanel();

		ArrayList warnings = installServicesPanel.getWarnings();

		if (!installServicesPanel.getIsAdmin() && (installServicesPanel.isFoundInstalledMuseService() || installServicesPanel.getSetupType() != 3)) {
			String notAdminMessage = installServicesPanel.getNotAdminMessage();
			// Strips the two-character sequence backslash-n, which the Swing view turns into line
			// breaks, since the console prints plain text.
			notAdminMessage = notAdminMessage.replaceAll("\\\\n", "");
			tty.print(notAdminMessage);
			tty.printLine();
			tty.printLine();
			String isp = installServicesPanel.getNotAdminServicesInstructions();
			isp = isp.replaceAll("\\\\n", "");
			tty.printLine(isp);
		}

		if (warnings != null) {
			tty.printLine();
			tty.printLine(installServicesPanel.getIncorrectServicesInstallationMessage());
			tty.printLine();

			for (int i = 0; i < warnings.size(); i++) {
				Object warning = warnings.get(i);

				if (warning != null) {
					tty.printLine(warning.toString());
				}
			}
			tty.printLine();
		}

		if (installServicesPanel.getIsAdmin() && (installServicesPanel.isFoundInstalledMuseService() || installServicesPanel.getSetupType() != 3)) {
			// Each pass redraws the whole list, so a toggled row shows its new mark.
			for(;;) {

				tty.setBaseIndent(0);
				tty.printLine("");
				// only the first description line goes through the default panel output
				String description = Util.clearTags(getInstallServicesPanel().getDescription());
				// Splits on the same backslash-n marker: the first piece goes out through the
				// default panel output and the remaining pieces are printed after it.
				String[] lines = description.split("\\\\n");
				if (lines[0] != null) {
					getInstallServicesPanel().setDescription(lines[0]);
				}
				super.consoleInteraction(tty);
				for (int i = 1; i < lines.length; i++) {
					tty.printLine(lines[i]);
				}


				String servicesLabel = Util.clearTags(getInstallServicesPanel().getInstallServicesLabel());
				// replace takes a literal, so this removes the same backslash-n sequence that the
				// regex form matches elsewhere.
				servicesLabel = servicesLabel.replace("\\n", "");
				tty.printLine(servicesLabel);
				tty.printLine("");
				tty.printLine("");

				tty.setBaseIndent(1);
				for (int i = 0 ; i < mxVectorConsoleCheckBoxChoices.size(); i++) {
					ConsoleCheckBox currentConsoleCheckBox = (ConsoleCheckBox)mxVectorConsoleCheckBoxChoices.elementAt(i);
					// With setup type 3 every row is forced checked and shown without a box, so
					// all rows count as selected.
					if (installServicesPanel.getSetupType() == 3) {
						currentConsoleCheckBox.setSelected(true);
					}
					if (currentConsoleCheckBox.isSelected()) {
						if (installServicesPanel.getSetupType() != 3) {
						tty.print("[X]  " + (i + 1) + "  -  ");
						} else {
							tty.print("     " + (i + 1) + "  -  ");
						}
					} else {
						if (installServicesPanel.getSetupType() != 3) {
							tty.print("[ ]  " + (i + 1) + "  -  ");
						} else {
							tty.print("     " + (i + 1) + "  -  ");
						}
					}
					tty.printLine(currentConsoleCheckBox.getName());
				}


				tty.setBaseIndent(0);
				if (installServicesPanel.getSetupType() == 3) {
					tty.printLine("");
					// This removes real newline characters, unlike the backslash-n marker stripped
					// above.
					tty.printLine(installServicesPanel.getInstallServicesBottomLabel().replaceAll("\n", ""));
				}

				MusePlatform musePlatform = MusePlatform.detectPlatform();
				if (musePlatform == MusePlatform.NON_WINDOWS_PLATFORM) {
					tty.printLine("");
					if (installServicesPanel.getSetupType() != 3) {
						tty.printLine("After the install completes, you can manually start the services without rebooting the machine by opening a new console using the root user then launching the provided /etc/init.d/muse script. Launch the script and the installed services will be launched in the background using the credentials (user id) of the user that installed Muse.");
					}
				} else {
					// The JVM DLL path is read from a property of another wizard bean.
					String path = resolveString("$W(findJvmDllWizardBean.jvmDllFilePath)");
					tty.printLine("");
					tty.printLine("Java Virtual Machine DLL file path: " + path);
					tty.printLine("");

					if (installServicesPanel.getSetupType() != 3) {
						tty.printLine("After the install completes, you can manually start the services without rebooting the machine by using the Services Panel in your system, which can be found by going to Settings -> Control Panel -> Administrative Tools -> " +
								  "\nServices from the Start menu. In the Services Panel you will get the list of" +
								  "\n all services installed on the machine including Muse ones (these are prefixed with Muse). (You can select them from the list and start them using the start button from the toolbar or right clicking on them and choosing Start.)");
					}
				}

				tty.setBaseIndent(3);

				tty.printLine("");
				int index = 0;
				if (installServicesPanel.getSetupType() != 3) {
					// The promptInt arguments are prompt, default, minimum and maximum, so valid
					// input runs from 0 to the row count. Example: with 3 rows, entering 2 toggles
					// the second row and the loop redraws.
					index = tty.promptInt("To select a choice enter its number, or 0 when you are finished", 0, 0, mxVectorConsoleCheckBoxChoices.size());
				} else {
					// With setup type 3 the only accepted value is 0, so the loop ends on the
					// first answer.
					index = tty.promptInt("Choose 0 to continue", 0, 0, 0);
				}
				if (index == 0) {
					customExited();
					return;
				}
				// Input n maps to row n-1 because the displayed numbering starts at 1.
				ConsoleCheckBox selectedConsoleCheckBox = (ConsoleCheckBox)mxVectorConsoleCheckBoxChoices.elementAt(index - 1);
				selectedConsoleCheckBox.setSelected(!selectedConsoleCheckBox.isSelected());
			}
		}

	}

	/**
	 * Set by the start messages, so "Done." is printed only after a busy message, never for a lone
	 * finish_waiting.
	 */
	boolean waiting = false;
	/**
	 * Busy messages go to standard output; names not listed here are ignored.
	 */
	public void propertyChanged(String propertyName) {
		if (propertyName.equals("custom_entered")) {
			customEntered();
		} else if (propertyName.equals("start_waiting")) {
			waiting = true;
			System.out.println(getInstallServicesPanel().busyMessage);
		} else if (propertyName.equals("start_uninstall_services_waiting")) {
			waiting = true;
			System.out.println(getInstallServicesPanel().getCurrentServiceUninstallBusyMessage());
		} else if (propertyName.equals("start_uninstall_services_waiting")) {
			waiting = true;
			System.out.println(getInstallServicesPanel().getCurrentServiceUninstallBusyMessage());
		} else if (propertyName.equals("finish_waiting")) {
			if (waiting) {
				System.out.println("Done.");
				waiting = false;
			}
		}
	}
}
