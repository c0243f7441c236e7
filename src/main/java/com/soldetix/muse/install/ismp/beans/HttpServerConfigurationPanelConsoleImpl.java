/*
 * Console form of the HTTP server configuration panel. initialize fetches both configurators,
 * builds console editors for server name, HTTP port, HTTPS state, HTTPS port and keystore
 * certificates, and stores them in the inherited properties array. commitChanges reads the edited
 * values and pushes them into the HTTP configurator, copies the name and port to Tomcat when one
 * exists, and turns HTTPS on or off. The editors are created in initialize, which therefore has to
 * run before commitChanges.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.HTTPConfigurator;
import com.soldetix.muse.install.configurations.TomcatConfigurator;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelConsoleImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

public class HttpServerConfigurationPanelConsoleImpl extends ConfigurationPanelConsoleImpl {
	HttpServerConfigurationPanel httpCfgPanel = null;
	HTTPConfigurator httpConfigurator = null;
	TomcatConfigurator tomcatConfigurator = null;

	public HttpServerConfigurationPanelConsoleImpl() {
	}

	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		httpCfgPanel = getThisConfigurationPanel();
		httpConfigurator = httpCfgPanel.getHttpConfigurator();
		tomcatConfigurator = httpCfgPanel.getTomcatConfigurator();

		// The certificates editor takes its description from the ICEConfigurationPanel instance
		// that Util finds in this wizard.
		ICEConfigurationPanel iceCfgPanel = (ICEConfigurationPanel)Util.getWizardBeanInstance(getWizard(), ICEConfigurationPanel.class);


		TTYDisplay tty = getTTY();
		name = new PropertyEditorConsoleImpl(httpConfigurator, "serverName", "Server Name", httpCfgPanel.getServerNameDescr(), tty);
		httpPort = new PropertyEditorConsoleImpl(httpConfigurator, "HTTPPort", "HTTP Port", httpCfgPanel.getHttpPortDescr(), tty);
		useSSL = new PropertyEditorConsoleImpl(httpConfigurator, "HTTPSState", "HTTPS Enabled", httpCfgPanel.getHttpsDisableDescr(), tty);
		httpsPort = new PropertyEditorConsoleImpl(httpConfigurator, "httpsPort", "HTTPS Port", httpCfgPanel.getHttpsPortDescr(), tty);
		certPanel = new CertificatesPanelConsoleImpl(httpConfigurator, "", "Security Certificates", iceCfgPanel.getSecurityCertificatesDescr(), tty, httpConfigurator.getKeystore(), httpConfigurator.getKeystorePass());

		// The certificates editor and the HTTPS port editor are both linked to the HTTPS toggle
		// through addDependant.
		certPanel.addDependant(useSSL);
		httpsPort.addDependant(useSSL);

		httpPort.setRestriction(1);
		httpsPort.setRestriction(1);

		properties = new PropertyEditorConsoleImpl[] {
			name, httpPort, useSSL, httpsPort, certPanel
		};
	}
 	private PropertyEditorConsoleImpl name = null;
 	private PropertyEditorConsoleImpl httpPort = null;
 	private PropertyEditorConsoleImpl useSSL = null;
 	private PropertyEditorConsoleImpl httpsPort = null;
	private CertificatesPanelConsoleImpl certPanel = null;

	protected HttpServerConfigurationPanel getThisConfigurationPanel() {
		return (HttpServerConfigurationPanel)getPanel();
	}

	protected boolean commitChanges() throws ConfigurationException {
		// Becomes false only when the user rejects the objections to disabling HTTPS.
		boolean commited = true;
		int httpServerPort = httpPort.getInt();
		// The HTTPS port is read even when HTTPS is off, but it is applied only in the enabled
		// branch.
		int httpsServerPort = httpsPort.getInt();
		String httpServerName = name.getString();
		boolean httpsEnabled = useSSL.getBoolean();

		httpConfigurator.setServerName(httpServerName);
		httpConfigurator.setHTTPPort(httpServerPort);

		if (tomcatConfigurator!=null) {
			tomcatConfigurator.setServerName(httpServerName);
			// Tomcat gets the same server name and uses the HTTP port as its Tomcat port.
			tomcatConfigurator.setTomcatPort(httpServerPort);
		}

		if (httpsEnabled) {
			httpConfigurator.setHTTPSState();
			httpConfigurator.setHttpsPort(httpsServerPort);
		}

		if (!httpsEnabled) {
			// The call with true returns the objections. The call with false is made only when
			// there are none or when questionChangeObjections reports that the user agreed to go
			// on.
			ChangeObjection[] cos = httpConfigurator.disableHTTPS(true);
			if (cos.length>0) {
				boolean proceed = questionChangeObjections(cos);
				if (proceed) httpConfigurator.disableHTTPS(false);
				else commited = false;
			} else {
				httpConfigurator.disableHTTPS(false);
			}

		}
		KeyStoreWraper keystore = httpConfigurator.getKeystore();

		// The keystore is handled whether HTTPS is on or off; the password is set only when it
		// differs from the stored one, and then the keystore commits its changes.
		if (keystore!=null) {
			String keystorePass = certPanel.getPass();
			if (!keystorePass.equals(httpConfigurator.getKeystorePass())) {
				httpConfigurator.setKeystorePass(keystorePass);
			}
			keystore.commitChanges();
		}

		return commited;
	}
}
