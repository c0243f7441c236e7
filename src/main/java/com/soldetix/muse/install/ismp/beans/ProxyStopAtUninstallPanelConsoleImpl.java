/*
 * Console version of the panel that blocks uninstall while the proxy runs. It prints the ports in
 * use and the steps to cancel, stop the proxy as the install guide describes, and run the
 * uninstaller again. It then adds a note that Next forces the uninstall. The default console
 * handling runs first, and the panel takes no input of its own.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

import java.io.File;

public class ProxyStopAtUninstallPanelConsoleImpl extends DefaultConsoleWizardPanelImpl
{

    protected ProxyStopAtUninstallPanel getProxyStopAtUninstallPanel()
    {
        return (ProxyStopAtUninstallPanel) getPanel();
    }


    protected void consoleInteraction(TTYDisplay ttyI)
    {
        ttyI.setBaseIndent(0);
        super.consoleInteraction(ttyI);

        String textDescription = "Muse Proxy is running on: ";

        // The guide path is the resolved absoluteInstallLocation property plus proxy and doc,
        // joined with the platform file separator.
        String textStopMP = "You cannot continue the uninstall process. " +
                "Follow the instructions below to uninstall Muse Proxy: \n\n" +
                "1. Selecte Cancel to exit Muse Proxy Uninstaller.\n\n" +
                "2. Stop Muse Proxy " +
                resolveString("$P(absoluteInstallLocation)") + File.separator + "proxy" + File.separator +
                "doc" + File.separator + "Muse Proxy Install.pdf document.\n\n" +
                "3. Start again Muse Proxy Uninstaller to continue the uninstall process.";

        String textPorts = "";
        // The array length picks the wording: 2 gives "A and B ports." and 1 gives "A port."; any
        // other length adds no port numbers.
        int portsNo = getProxyStopAtUninstallPanel().getPortsOnWhichProxyRuns().length;
        int [] ports = new int[2];
        ports = getProxyStopAtUninstallPanel().getPortsOnWhichProxyRuns();

        if (portsNo == 2)
        {
           textPorts = ports[0] + " and " + ports[1] + " ports.";
        }
        else if (portsNo == 1)
        {
           textPorts = ports[0] + " port.";
        }


        textDescription = textDescription + textPorts + "\n\n" + textStopMP;

        // Unlike the AWT text, the console version lets the user go on with Next. The panel bean's
        // queryExit always returns true, so Next is not blocked.
        String forceUninstall = "If you want to force the uninstallation of Muse Proxy click Next button.";
        ttyI.printLine(textDescription);
        ttyI.printLine("");
        ttyI.printLine("");
        ttyI.printLine(forceUninstall);
        ttyI.setBaseIndent(0);
    }
}
