/*
 * Builds a Swing wizard page for the ICE server port, the secure-connection flag and a titled
 * certificates panel. initialize fetches the ICEConfigurator and then builds the layout. The
 * checkbox handler enables the certificates panel to match the flag. commitChanges parses the
 * port, writes the port, flag and keystore password to the configurator, commits the keystore and
 * reloads the fields.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.ICEConfigurator;
import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelSwingImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.WizardServices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class ICEConfigurationPanelSwingImpl extends ConfigurationPanelSwingImpl {

  @Override
public void initialize(WizardBeanEvent evt) {
    super.initialize(evt);
    cfgPanel = getThisConfigurationPanel();
    iceConfigurator = cfgPanel.getICEConfigurator();
    // The layout reads cfgPanel descriptions and the configurator's keystore, so both must be set
    // first.
    initializeLayout();
  }


  protected ICEConfigurationPanel getThisConfigurationPanel() {
    return (ICEConfigurationPanel) getPanel();
  }


  ICEConfigurationPanel cfgPanel = null;
  ICEConfigurator iceConfigurator = null;


  private JTextField icePortBox = null;
  private JCheckBox useSecureConnectionCheckBox = null;
  CertificatesPanelSwingImpl certPanel = null;


  protected void initializeLayout() {
    super.initializeLayout();
    configsPanel.setLayout(new GridBagLayout());
    // There are two editor rows plus the certificates panel in labels[2], so editors[2] stays
    // null.
    Component labels[] = new Component[3];
    Component editors[] = new Component[3];

    int counter = -1;

    labels[++counter] = new JLabel("Port:");
    editors[counter] = icePortBox = new JTextField();
    componentDescriptions.put(labels[counter], cfgPanel.getIcePortDescr());
    componentDescriptions.put(editors[counter], cfgPanel.getIcePortDescr());

    labels[++counter] = new JLabel("Use secure connection:");
    editors[counter] = useSecureConnectionCheckBox = new JCheckBox();
    componentDescriptions.put(labels[counter], cfgPanel.getIceUseSecureConnectionDescr());
    componentDescriptions.put(editors[counter], cfgPanel.getIceUseSecureConnectionDescr());

    useSecureConnectionCheckBox.addActionListener(this);

    WizardServices services = null;
    if (getWizard() != null)
      services = getWizard().getServices();
    certPanel = new CertificatesPanelSwingImpl(
      iceConfigurator.getKeystore(),
      services,
      cfgPanel,
      componentDescriptions
    );

    labels[++counter] = certPanel;
    // The title border is built on the current look-and-feel's text field border.
    UIDefaults uidefs = UIManager.getLookAndFeel().getDefaults();
    Border b = (Border) uidefs.get("TextField.border");
    TitledBorder tb = BorderFactory.createTitledBorder(b, "Security certificates");
    certPanel.setBorder(tb);
    // Initially enabled to match the stored secure-connection flag, before any user toggle.
    certPanel.setEnabled(iceConfigurator.getUseSecureConnection());

    icePortBox.setDocument(new NumberDocument(1, 65535));

    deployLayout(configsPanel, labels, editors);
    // The keystore is loaded after the panel has been placed in the layout.
    certPanel.loadKeyStore();
  }


  /**
   * Commits changes from the GUI to the model.
   */
  protected void commitChanges() {
    int icePort;
    // The flag and password are read before parsing and writing, because initializeValues later
    // overwrites the fields.
    boolean commited, useSSL = useSecureConnectionCheckBox.isSelected();
    String keystorePass = certPanel.getPass();
    try {
      // An empty or non-numeric port shows an error and returns before the configurator is
      // changed.
      icePort = Integer.parseInt(icePortBox.getText());
      commited = true;
    } catch (NumberFormatException e) {
      JOptionPane.showMessageDialog(this, "Please complete all necessary fields", "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    try {
      iceConfigurator.setPort(icePort);
      iceConfigurator.setUseSecureConnection(useSSL);
      KeyStoreWraper keystore = iceConfigurator.getKeystore();
      if (keystore != null) {
        // The password is written only when it differs from the stored one. The keystore is
        // committed whenever it exists.
        if (!keystorePass.equals(iceConfigurator.getKeystorePass())) {
          iceConfigurator.setKeystorePass(keystorePass);
        }
        keystore.commitChanges();
      }
    } catch (ConfigurationException e) {
      Util.processException(getWizard().getServices(), this, e, "err");
      // Both the wrapped exception and its source exception are logged before the message is
      // shown.
      Util.processException(getWizard().getServices(), this, e.getSourceException(), "err");
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      commited = false;
    }
    // Fields are reloaded from the configurator in every outcome after successful parsing.
    initializeValues();
    if (commited)
      JOptionPane.showMessageDialog(this, "Your changes were commited.", "Changes commited.", JOptionPane.INFORMATION_MESSAGE);
  }


  /**
   * Does not change the certificates panel's enabled state; only the layout and the checkbox
   * handler set it.
   */
  public void initializeValues() {
    icePortBox.setText("" + iceConfigurator.getPort());
    useSecureConnectionCheckBox.setSelected(iceConfigurator.getUseSecureConnection());
    certPanel.setPass(iceConfigurator.getKeystorePass());
  }


  /**
   * Only the secure-connection checkbox changes the certificates panel state, and every event
   * still reaches the superclass.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source instanceof Component) {
      Component sourceComponent = (Component) source;
      if (sourceComponent == useSecureConnectionCheckBox) {
        certPanel.setEnabled(useSecureConnectionCheckBox.isSelected());
      }
    }
    super.actionPerformed(e);
  }


}
