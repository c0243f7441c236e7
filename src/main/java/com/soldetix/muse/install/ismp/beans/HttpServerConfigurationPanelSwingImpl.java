/*
 * Builds a Swing wizard page that edits the HTTP server name, HTTP port, HTTPS on/off switch,
 * HTTPS port and keystore certificates, and writes them into an HTTPConfigurator and, when
 * present, a TomcatConfigurator. initialize must run first: it fetches the panel bean and
 * configurators, then builds the layout, which reads both. entering refills the fields from the
 * configurator each time the page is shown. commitChanges parses the fields, pushes them to the
 * configurators, asks about change objections when HTTPS is switched off, commits the keystore and
 * reloads the fields. The checkbox handler keeps the HTTPS port box and certificates panel enabled
 * only while HTTPS is selected.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ChangeObjection;
import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.HTTPConfigurator;
import com.soldetix.muse.install.configurations.TomcatConfigurator;
import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.Util;
import com.soldetix.muse.install.utils.CertificatesPanelSwingImpl;
import com.soldetix.muse.install.utils.KeyStoreWraper;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.service.WizardServices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HttpServerConfigurationPanelSwingImpl extends com.soldetix.muse.install.ismp.beans.ConfigurationPanelSwingImpl implements ChangeListener {


  @Override
public void initialize(WizardBeanEvent event) {
    super.initialize(event);
    // cfgPanel and both configurators must be set before initializeLayout, which reads description
    // texts from cfgPanel and the keystore from httpConfigurator.
    cfgPanel = getThisConfigurationPanel();
    httpConfigurator = cfgPanel.getHttpConfigurator();
    tomcatConfigurator = cfgPanel.getTomcatConfigurator();
    initializeLayout();
  }


  private JTextField httpServerNameBox = null;
  private JTextField httpPortBox = null;
  private JTextField httpsPortBox = null;
  private JCheckBox httpsEnabledCheckBox = null;
  private CertificatesPanelSwingImpl certPanel = null;


  protected HttpServerConfigurationPanel getThisConfigurationPanel() {
    return (HttpServerConfigurationPanel) getPanel();
  }


  HttpServerConfigurationPanel cfgPanel = null;
  HTTPConfigurator httpConfigurator = null;
  TomcatConfigurator tomcatConfigurator = null;


  protected void initializeLayout() {
    super.initializeLayout();
    configsPanel.setLayout(new GridBagLayout());
    // The counter starts at -1 so each pre-increment fills the next slot from index 0. The four
    // editor rows take slots 0 to 3, and the certificates panel takes labels[4], leaving
    // editors[4] null.
    int counter = -1;
    final Component[] labels = new Component[5];
    final Component[] editors = new Component[5];

    labels[++counter] = new JLabel("Server Name:");
    editors[counter] = httpServerNameBox = new JTextField();
    // The label and its editor map to the same description, so either component yields the same
    // help text.
    componentDescriptions.put(labels[counter], cfgPanel.getServerNameDescr());
    componentDescriptions.put(editors[counter], cfgPanel.getServerNameDescr());

    labels[++counter] = new JLabel("HTTP Port:");
    editors[counter] = httpPortBox = new JTextField();
    componentDescriptions.put(labels[counter], cfgPanel.getHttpPortDescr());
    componentDescriptions.put(editors[counter], cfgPanel.getHttpPortDescr());

    labels[++counter] = new JLabel("HTTPS Enabled:");
    editors[counter] = httpsEnabledCheckBox = new JCheckBox();
    componentDescriptions.put(labels[counter], cfgPanel.getHttpsDisableDescr());
    componentDescriptions.put(editors[counter], cfgPanel.getHttpsDisableDescr());

    labels[++counter] = new JLabel("HTTPS Port:");
    editors[counter] = httpsPortBox = new JTextField();
    componentDescriptions.put(labels[counter], cfgPanel.getHttpsPortDescr());
    componentDescriptions.put(editors[counter], cfgPanel.getHttpsPortDescr());

    // Both port boxes get a NumberDocument bounded by 1 and 65535, so they accept only numeric
    // port values in that range.
    httpsPortBox.setDocument(new NumberDocument(1, 65535));
    httpPortBox.setDocument(new NumberDocument(1, 65535));
    httpsEnabledCheckBox.addActionListener(this);

    WizardServices services = null;
    // services stays null when there is no wizard, as in main, and is passed to the certificates
    // panel that way.
    if (getWizard() != null)
      services = getWizard().getServices();
    // The ICE panel bean implements the certificates-panel container interface and holds the
    // certificate description texts, so it is handed to the certificates panel as its container.
    ICEConfigurationPanel iceCfgPanel = (ICEConfigurationPanel) Util.getWizardBeanInstance(getWizard(), ICEConfigurationPanel.class);
    certPanel = new CertificatesPanelSwingImpl(
      httpConfigurator.getKeystore(),
      services,
      iceCfgPanel,
      componentDescriptions
    );
    // The certificates panel fills the last label slot and has no editor beside it.
    labels[++counter] = certPanel;

    deployLayout(configsPanel, labels, editors);
    // The keystore is loaded only after the panel has been placed in the layout.
    certPanel.loadKeyStore();
  }


  /**
   * On an HTTPS checkbox toggle, this enables the HTTPS port box and fills it with the stored
   * HTTPS port (for example 8443 becomes "8443") or clears it. The certificates panel is enabled
   * only if HTTPS is selected and a keystore exists. Every event, whatever its source, is still
   * passed to the superclass.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source instanceof Component) {
      Component sourceComponent = (Component) source;
      if (sourceComponent == httpsEnabledCheckBox) {
        boolean state = httpsEnabledCheckBox.isSelected();
        httpsPortBox.setEnabled(state);
        if (state) {
          httpsPortBox.setText(httpConfigurator.getHttpsPort() + "");
        } else {
          // An empty box is harmless here because commitChanges parses the HTTPS port only while
          // the checkbox is selected.
          httpsPortBox.setText("");
        }
        certPanel.setEnabled(state && httpConfigurator.getKeystore() != null);
      }
    }
    super.actionPerformed(e);
  }


  /**
   * HTTPS counts as enabled when the stored HTTPS port is above zero, so 0 or -1 leaves the box
   * unchecked. The port box still receives that number, and its enabled state is not changed here.
   */
  public void initializeValues() {
    httpPortBox.setText("" + httpConfigurator.getHTTPPort());
    httpsPortBox.setText("" + httpConfigurator.getHttpsPort());
    httpServerNameBox.setText(httpConfigurator.getServerName());
    httpsEnabledCheckBox.setSelected(httpConfigurator.getHttpsPort() > 0);
    certPanel.setEnabled(httpsEnabledCheckBox.isSelected());
    certPanel.setPass(httpConfigurator.getKeystorePass());
  }


  /**
   * Shows the panel in a plain frame with a null wizard event, so it can be run outside the
   * wizard.
   */
  public static void main(String args[]) {
    JFrame myFrame = new JFrame();
    HttpServerConfigurationPanelSwingImpl panel = new HttpServerConfigurationPanelSwingImpl();
    myFrame.setContentPane(panel);
    panel.initialize(null);
    myFrame.setBounds(100, 100, 600, 400);
    myFrame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
    myFrame.setVisible(true);
  }


  /**
   * Commits changes from the GUI to the model.
   */
  protected void commitChanges() {
    // httpsServerPort stays -1 when HTTPS is unchecked. httpServerPort is assigned only inside the
    // try block, and the early return on a parse failure is what lets later code use it.
    int httpServerPort, httpsServerPort = -1;
    try {
      httpServerPort = Integer.parseInt(httpPortBox.getText());
      if (httpsEnabledCheckBox.isSelected())
        httpsServerPort = Integer.parseInt(httpsPortBox.getText());
    } catch (NumberFormatException e) {
      // An empty or non-numeric port box ends the commit here, before any configurator is touched.
      JOptionPane.showMessageDialog(this, "Please complete all necessary fields", "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }

    String httpServerName = httpServerNameBox.getText();
    boolean httpsEnabled = httpsEnabledCheckBox.isSelected();
    // commited and error together pick the closing dialog: success, refused objections, or nothing
    // beyond the error dialog already shown.
    boolean commited = true;
    boolean error = false;

    try {
      httpConfigurator.setServerName(httpServerName);
      httpConfigurator.setHTTPPort(httpServerPort);
      // Tomcat takes the same server name, and its port is set to the HTTP port.
      if (tomcatConfigurator != null) {
        tomcatConfigurator.setServerName(httpServerName);
        tomcatConfigurator.setTomcatPort(httpServerPort);
      }

      String typedPass = certPanel.getPass();
      String storedPass = httpConfigurator.getKeystorePass();
      // initializeValues shows a missing password as an empty field.
      boolean passTyped = !typedPass.equals(storedPass == null ? "" : storedPass);
      if (httpsEnabled) {
        // HTTPS is switched on before the certificates panel reloads its password and keystore
        // from the configurator; a typed password is put back after the reload, which needs the
        // stored one.
        httpConfigurator.setHTTPSState();
        certPanel.setPass(httpConfigurator.getKeystorePass());
        certPanel.setKeyStoreWrapper(httpConfigurator.getKeystore());
        if (passTyped)
          certPanel.setPass(typedPass);
      }

      if (httpsEnabledCheckBox.isSelected())
        httpConfigurator.setHttpsPort(httpsServerPort);

      if (!httpsEnabled) {
        // The call with true returns change objections. The real disable, with false, runs only
        // when none are returned or questionChangeObjections accepts them.
        ChangeObjection[] cos = httpConfigurator.disableHTTPS(true);
        if (cos.length > 0) {
          if (questionChangeObjections(cos)) {
            httpConfigurator.disableHTTPS(false);
          } else {
            commited = false; // don't commit if user selected not to commit even after warnings
          }
        } else {
          httpConfigurator.disableHTTPS(false);
        }
      }

      // With no keystore, the password and keystore steps are skipped. Otherwise the password is
      // written only when it differs from the stored one, and the keystore is then committed.
      KeyStoreWraper keystore = httpConfigurator.getKeystore();
      if (keystore != null) {
        String keystorePass = certPanel.getPass();
        if (!keystorePass.equals(httpConfigurator.getKeystorePass()))
          httpConfigurator.setKeystorePass(keystorePass);
        keystore.commitChanges();
      }
    } catch (ConfigurationException e) {
      // The exception is logged and shown. Setting error suppresses the later objection message.
      Util.processException(getWizard().getServices(), this, e, "err");
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      error = true;
      commited = false;
    }
    // After successful parsing, the fields are reloaded from the configurator in every outcome, so
    // they show the stored values even after a failure.
    initializeValues();

    if (commited)
      JOptionPane.showMessageDialog(this, "Your changes were commited.", "Changes commited.", JOptionPane.INFORMATION_MESSAGE);

    // Reached only when the user refused the change objections.
    if (!commited && !error)
      JOptionPane.showMessageDialog(this, "Your changes were NOT commited because there were unsolved change objections.", "Changes NOT commited.", JOptionPane.INFORMATION_MESSAGE);

  }


  /**
   * Repeats the HTTPS port-box handling of actionPerformed but leaves the certificates panel
   * unchanged.
   */
  public void stateChanged(ChangeEvent e) {
    Object source = e.getSource();
    if (source == httpsEnabledCheckBox) {
      boolean state = httpsEnabledCheckBox.isSelected();
      httpsPortBox.setEnabled(state);
      if (state) {
        httpsPortBox.setText(httpConfigurator.getHttpsPort() + "");
      } else {
        httpsPortBox.setText("");
      }
    }
  }

  public HttpServerConfigurationPanelSwingImpl() {
  }

  /**
   * Refills the fields from the configurator on every entry to the page.
   */
  public void entering(WizardBeanEvent arg0) {
    super.entering(arg0);
    initializeValues();
  }

}
