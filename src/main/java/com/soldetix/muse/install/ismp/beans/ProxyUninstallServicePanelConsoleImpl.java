/*
 * The text-console view of the service uninstall panel. When the panel fires "custom_entered",
 * customEntered copies the names of the services that are active for uninstall into
 * mxVectorLabels. consoleInteraction then either prints the not-admin message and instructions, or
 * prints the default panel text, the uninstall label and one "  -  name" line per collected
 * service.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.util.Vector;

public class ProxyUninstallServicePanelConsoleImpl extends DefaultConsoleWizardPanelImpl { 
		/**
		 * Holds the service names shown in the list, rebuilt by customEntered.
		 */
		Vector mxVectorLabels = new Vector();

    protected ProxyUninstallServicePanel getProxyUninstallServicePanel() {
        return( ( ProxyUninstallServicePanel ) getPanel() );
    }

				public void customEntered() {
                // The list is cleared first so that entering the panel again does not repeat
                // names.
                mxVectorLabels.clear();

                for(int i = 0; i < getProxyUninstallServicePanel().museServices.length; ++i) {
                    if(getProxyUninstallServicePanel().museServices[i].isActiveForUninstallSetup()) {
                        String currentConsoleLabel = new String(getProxyUninstallServicePanel().museServices[i].name);
                        mxVectorLabels.add(currentConsoleLabel);
                    }				
                }				
				}

    protected void consoleInteraction( TTYDisplay tty ) {
								ProxyUninstallServicePanel proxyUninstallServicePanel  = getProxyUninstallServicePanel();
    // The not-admin branch is taken only when the user is not an administrator and an installed
    // service was found. The service list is not printed in that case.
    if(!proxyUninstallServicePanel.getIsAdmin() && proxyUninstallServicePanel.isFoundInstalledMuseService()) {
         tty.print(proxyUninstallServicePanel.getNotAdminMessage());
         tty.printLine();
         tty.printLine();
         tty.print(proxyUninstallServicePanel.getNotAdminServicesInstructions());
    } else {
   				tty.setBaseIndent(0);
				tty.printLine("");
   				super.consoleInteraction(tty);

				tty.printLine(proxyUninstallServicePanel.getUninstallServicesLabel());
				tty.printLine("");
				tty.printLine("");
				tty.setBaseIndent(1);

            for(int i=0; i < mxVectorLabels.size(); ++i) {
                String currentConsoleLabel = (String) mxVectorLabels.elementAt(i);
                tty.printLine("  -  " + currentConsoleLabel);
            }
      }
    }
						
		    public void propertyChanged(String propertyName) { 
							 // Only "custom_entered" is acted on; every other property name is
							 // ignored.
							 if (  propertyName.equals( "custom_entered" ) ) {
							 			customEntered();
								} 
		   } 

		
	}
