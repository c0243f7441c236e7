/*
 * Console counterpart of the ICE page. initialize builds property editors for the port, the
 * secure-connection flag and the certificates, all bound to the ICEConfigurator, and commitChanges
 * writes their values back and commits the keystore.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.ICEConfigurator;
import com.soldetix.muse.install.utils.CertificatesPanelConsoleImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

public class ICEConfigurationPanelConsoleImpl extends ConfigurationPanelConsoleImpl {

  ICEConfigurationPanel iceCfgPanel = null;
  ICEConfigurator iceConfigurator = null;


  public void initialize(WizardBeanEvent event) {
    super.initialize(event);
    iceCfgPanel = getThisConfigurationPanel();
    iceConfigurator = iceCfgPanel.getICEConfigurator();
    TTYDisplay tty = getTTY();
    // The editors are bound by property name ("port", "useSecureConnection") to the configurator,
    // using descriptions from the panel bean.
    port = new PropertyEditorConsoleImpl(iceConfigurator, "port", "Port", iceCfgPanel.getIcePortDescr(), tty);
    useSSL = new PropertyEditorConsoleImpl(iceConfigurator, "useSecureConnection", "Use secure connection", iceCfgPanel.getIceUseSecureConnectionDescr(), tty);
    certPanel = new CertificatesPanelConsoleImpl(
      iceConfigurator, "", "Security Certificates",
      iceCfgPanel.getSecurityCertificatesDescr(),
      tty,
      iceConfigurator.getKeystore(),
      iceConfigurator.getKeystorePass()
    );

    port.setRestriction(1);
    properties = new PropertyEditorConsoleImpl[]{
      port,
      useSSL,
      certPanel
    };
  }


  private PropertyEditorConsoleImpl port = null;
  private PropertyEditorConsoleImpl useSSL = null;
  private CertificatesPanelConsoleImpl certPanel = null;


  protected ICEConfigurationPanel getThisConfigurationPanel() {
    return (ICEConfigurationPanel) getPanel();
  }


  /**
   * Always returns true. A ConfigurationException from any setter or from the keystore commit
   * propagates to the caller.
   */
  protected boolean commitChanges() throws ConfigurationException {
    boolean commited = true;
    int icePort = port.getInt();
    boolean useSSLVal = useSSL.getBoolean();

    iceConfigurator.setPort(icePort);
    iceConfigurator.setUseSecureConnection(useSSLVal);

    KeyStoreWraper keystore = iceConfigurator.getKeystore();
    if (keystore != null) {
      String keystorePass = certPanel.getPass();
      // The password is written only when it differs from the stored one, but the keystore is
      // committed whenever it exists.
      if (!keystorePass.equals(iceConfigurator.getKeystorePass()))
        iceConfigurator.setKeystorePass(keystorePass);
      keystore.commitChanges();
    }

    return commited;
  }

}
