/*
 * Prints the finish text in console mode. After the default panel output, it writes the welcome
 * page and administrator console URLs, with the port read from the configuration, followed by
 * three blank lines.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.console.DefaultConsoleWizardPanelImpl;

/**
 * Console implementation of the finish panel; prints the Muse Proxy
 * welcome page and administrator console addresses.
 */
public class ProxyCustomisedFinishPanelConsoleImpl extends
		DefaultConsoleWizardPanelImpl {

	protected ProxyCustomisedFinishPanel getProxyCustomisedFinishPanel() {
		return (ProxyCustomisedFinishPanel) getPanel();
	}

	protected void consoleInteraction(TTYDisplay tty) {

		// The indent is zeroed before the default output and again at the end, so this text and
		// whatever follows start flush left.
		tty.setBaseIndent(0);
		super.consoleInteraction(tty);

		// The port is looked up separately in each of the two URLs, and each lookup reads the
		// configuration file twice, once for PORT and once for SSL_PORT.
		String textDescription = "Access Muse Proxy Welcome page:"
				+ "\n"
				+ "\nURL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
				+		"\n"
				+ "\nOr administer Muse Proxy by accessing Muse Proxy Administrator Console:"
				+ "\n"
				+ "\nURL: http://localhost:" + getProxyCustomisedFinishPanel().getProxyPort()
				+	 "/admin/ \n"
				+ "User: administrator\n"
				+ "Password: the password, as you set before"
				+ "\n"
				+ "\n Access is allowed only from the set of IPs corresponding to Administrator usage, as you set before.";

		tty.printLine(textDescription);

		tty.printLine("");
		tty.printLine("");
		tty.printLine("");
		tty.setBaseIndent(0);
	}
}
