/*
 * Provides the text-console form of the same service-selection wizard panel, backed by the same
 * ProxyInstallServicePanel bean. For admin users, customEntered builds a list of console
 * checkboxes from the active services, consoleInteraction prints messages and loops on a numbered
 * menu that toggles them, and customExited writes the selected positions back to the bean.
 * Non-admin users and warnings get printed messages only. propertyChanged prints busy messages and
 * a closing "Done." on standard output.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.ConsoleCheckBox;
import com.soldetix.muse.install.ismp.MusePlatform;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.util.ArrayList;
import java.util.Vector;

public class ProxyInstallServicePanelConsoleImpl extends DefaultConsoleWizardPanelImpl
{
	/**
	 * One ConsoleCheckBox per active service, in menu order; menu number n refers to element n-1.
	 */
	Vector mxVectorConsoleCheckBoxChoices = new Vector();

	protected ProxyInstallServicePanel getProxyInstallServicePanel()
	{
		return (ProxyInstallServicePanel) getPanel();
	}

	/**
	 * Runs only for admin users. It clears and refills both the checkbox vector and the bean's
	 * position-to-index mapping, so entering the page again does not duplicate entries.
	 */
	public void customEntered()
	{
		if (getProxyInstallServicePanel().getIsAdmin())
		{
			mxVectorConsoleCheckBoxChoices.clear();

			getProxyInstallServicePanel().installServerServicesMappings.clear();
			int currentIndex = 0;
			for (int i=0; i<getProxyInstallServicePanel().museServices.length; i++)
			{
				if ( getProxyInstallServicePanel().museServices[i].isActiveForInstallSetup())
				{
					getProxyInstallServicePanel().installServerServicesMappings.put(new Integer(currentIndex++), new Integer(i));
					ConsoleCheckBox currentConsoleCheckBox = new ConsoleCheckBox(getProxyInstallServicePanel().museServices[i].name, getProxyInstallServicePanel().museServices[i].installing);
					mxVectorConsoleCheckBoxChoices.add(currentConsoleCheckBox);
				}
			}
		}
	}

	/**
	 * Stores the positions of selected boxes in selectedIndexes and their total in
	 * numberOfOptions. With setup type 3 no position is recorded, even though every box is shown
	 * as selected.
	 */
	public void customExited()
	{
	    if (getProxyInstallServicePanel().getIsAdmin())
	    {
			Vector selectedIndexesVector = new Vector();

			for (int i=0; i<mxVectorConsoleCheckBoxChoices.size(); i++)
			{
				ConsoleCheckBox currentConsoleCheckBox = (ConsoleCheckBox)mxVectorConsoleCheckBoxChoices.elementAt(i);
				if ( currentConsoleCheckBox.isSelected() && (getProxyInstallServicePanel().getSetupType() != 3))
					selectedIndexesVector.add(new Integer(i));
			}

			getProxyInstallServicePanel().selectedIndexes = new int[selectedIndexesVector.size()];
			for (int i=0; i<getProxyInstallServicePanel().selectedIndexes.length; i++)
				getProxyInstallServicePanel().selectedIndexes[i] = ((Integer)selectedIndexesVector.elementAt(i)).intValue();

			getProxyInstallServicePanel().numberOfOptions = mxVectorConsoleCheckBoxChoices.size();
	    }
	}

	protected void consoleInteraction(TTYDisplay tty)
	{
		ProxyInstallServicePanel proxyInstallServicePanel = getProxyInstallServicePanel();
		ArrayList warnings = proxyInstallServicePanel.getWarnings();

		// Same conditions as the Swing page's non-admin branch. Literal backslash-n markers are
		// removed here rather than turned into line breaks.
		if (!proxyInstallServicePanel.getIsAdmin() && (proxyInstallServicePanel.isFoundInstalledMuseService() || proxyInstallServicePanel.getSetupType() != 3))
		{
			String notAdminMessage = proxyInstallServicePanel.getNotAdminMessage();
			notAdminMessage = notAdminMessage.replaceAll("\\\\n", "");
			tty.print(notAdminMessage);
			tty.printLine();tty.printLine();
			String isp = proxyInstallServicePanel.getNotAdminServicesInstructions();
			isp = isp.replaceAll("\\\\n", "");
			tty.printLine(isp);
		}

		// The incorrect-installation message is always printed above the warnings here; null
		// entries in the list are skipped.
		if (warnings != null)
		{
			tty.printLine();
			tty.printLine(proxyInstallServicePanel.getIncorrectServicesInstallationMessage());
			tty.printLine();
			for (int i=0; i<warnings.size(); i++)
			{
				Object warning = warnings.get(i);
				if (warning != null)
					tty.printLine(warning.toString());
			}
			tty.printLine();
		}

		if ( proxyInstallServicePanel.getIsAdmin() && (proxyInstallServicePanel.isFoundInstalledMuseService() || proxyInstallServicePanel.getSetupType() != 3))
		{
			 // Redraws the whole page after each toggle, until the user enters 0.
			 do
			{
				tty.setBaseIndent(0);
				tty.printLine("");

				String description = Util.clearTags( getProxyInstallServicePanel().getDescription() );

				// Splits the description at literal backslash-n markers.
				String[] lines = description.split( "\\\\n" );

				// Only the first line is stored as the description before the superclass
				// interaction runs; the remaining lines are printed right after it.
				if( lines[ 0 ] != null )
					getProxyInstallServicePanel().setDescription( lines[ 0 ] );

				super.consoleInteraction( tty );

				for( int i = 1; i < lines.length; i++ )
					tty.printLine( lines[i] );

				String servicesLabel = Util.clearTags( getProxyInstallServicePanel().getInstallServicesLabel() );
				servicesLabel = servicesLabel.replace("\\n", "");
				tty.printLine(servicesLabel);

				tty.printLine("");tty.printLine("");

				tty.setBaseIndent(1);
				for (int i=0; i<mxVectorConsoleCheckBoxChoices.size(); i++)
				{
					ConsoleCheckBox currentConsoleCheckBox = (ConsoleCheckBox)mxVectorConsoleCheckBoxChoices.elementAt(i);

					// With setup type 3, every box is forced on and printed without a checkbox
					// marker, so the list only informs.
					if (proxyInstallServicePanel.getSetupType() == 3)
						currentConsoleCheckBox.setSelected(true);
					if (currentConsoleCheckBox.isSelected())
					{
						if (proxyInstallServicePanel.getSetupType() != 3)
							tty.print("[X]  " + (i+1) + "  -  ");
						else
							tty.print("     " + (i+1) + "  -  ");
					}
					else
					{
						if (proxyInstallServicePanel.getSetupType() != 3)
							tty.print("[ ]  " + (i+1) + "  -  ");
						else
							tty.print("     " + (i+1) + "  -  ");
					}
					tty.printLine(currentConsoleCheckBox.getName());
				}
				tty.setBaseIndent(0);
				if (proxyInstallServicePanel.getSetupType() == 3)
				{
					tty.printLine("");
					tty.printLine(proxyInstallServicePanel.getInstallServicesBottomLabel().replaceAll("\n", ""));
				}

				// Outside non-Windows platforms, the JVM DLL path is always printed; the start-up
				// note is added only for setup types other than 3.
				MusePlatform musePlatform = MusePlatform.detectPlatform();
				if( musePlatform == MusePlatform.NON_WINDOWS_PLATFORM )
				{
					tty.printLine("");
					if (proxyInstallServicePanel.getSetupType() != 3)
					{
						tty.printLine( "After the install completes, you can manually start the service " +
								"without rebooting the machine by opening a new console using the root user " +
								"then launching the provided /etc/init.d/museproxy script. Launch the script " +
				                "and the installed service will be launched in the background using the " +
				                "credentials (user id) of the user that installed Muse Proxy Server." );
					}
				}
				else
				{
					String path = resolveString("$W(findJvmDllWizardBean.jvmDllFilePath)");
					tty.printLine("");tty.printLine("Java Virtual Machine DLL file path: " + path);tty.printLine("");

					if (proxyInstallServicePanel.getSetupType() != 3)
					{
						tty.printLine( "After the install completes, you can manually start the service " +
								"without rebooting the machine by using the Services Panel in your system, " +
								"which can be found by going to Settings -> Control Panel -> Administrative " +
								"Tools -> \nServices from the Start menu. In the Services Panel you will " +
								"get the list of\n all services installed on the machine including Muse " +
								"Proxy Service. (You can select it from the list and start it using the start " +
								"button from the toolbar or right clicking on it and choosing Start.)" );
					}
				}

				tty.setBaseIndent(3);
				tty.printLine("");

				int index = 0;
				// Accepts 0 to finish or a number up to the count of choices; setup type 3 accepts
				// only 0.
				if (proxyInstallServicePanel.getSetupType() != 3)
					index = tty.promptInt("To select a choice enter its number, or 0 when you are finished",0,0,mxVectorConsoleCheckBoxChoices.size());
				else
					index = tty.promptInt("Choose 0 to continue",0,0,0);

				// Finishing records the choices through customExited before the loop ends.
				if (index == 0)
				{
					customExited();
					break;
				}
				// Example: entering 2 flips the second box, then the loop prints the list again.
				ConsoleCheckBox selectedConsoleCheckBox = (ConsoleCheckBox)mxVectorConsoleCheckBoxChoices.elementAt(index-1);
				selectedConsoleCheckBox.setSelected(!selectedConsoleCheckBox.isSelected());
			}
			while (true);
		}
	}

	//Messages
	boolean waiting = false;

	/**
	 * Console counterpart of the Swing event handler. Cursor and Next-button events have no effect
	 * here, and any unlisted name is ignored.
	 */
	public void propertyChanged(String propertyName)
	{
		if (propertyName.equals("custom_entered"))
			customEntered();
		else if (propertyName.equals("start_waiting"))
		{
			waiting = true;
			System.out.println(getProxyInstallServicePanel().busyMessage);
		}
		else if (propertyName.equals("start_uninstall_services_waiting"))
		{
			waiting = true;
			System.out.println(getProxyInstallServicePanel().getCurrentServiceUninstallBusyMessage());
		}
		else if (propertyName.equals("start_uninstall_services_waiting"))
		{
			waiting = true;
			System.out.println(getProxyInstallServicePanel().getCurrentServiceUninstallBusyMessage());
		}
		else if (propertyName.equals("finish_waiting") && waiting)
		{
			System.out.println("Done.");
			waiting = false;
		}
	}
}
