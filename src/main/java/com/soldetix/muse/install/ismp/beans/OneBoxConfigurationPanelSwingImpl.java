/*
 * A Swing form for an installer wizard panel that edits ICE host and port, provider, user,
 * password, a credentials flag, a secure-connection flag and certificates, moving values between
 * its fields and a OneBoxConfigurator. initialize must run first: it fetches the owning
 * OneBoxConfigurationPanel and its configurator, then builds the layout, which reads descriptions
 * from that panel and the keystore from that configurator. initializeValues copies configurator
 * values into the fields; it runs on entering and after every commit attempt. commitChanges parses
 * the fields, writes them back through the configurator's setters, commits the keystore and
 * reports the outcome in dialogs. actionPerformed enables the certificates sub-panel exactly when
 * the secure-connection box is checked.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.OneBoxConfigurator;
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
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Panel GUI implementation for the OneBox configuration.<br>
 * This is the GUI portion of the OneBox configuration panel.
 */
public class OneBoxConfigurationPanelSwingImpl extends ConfigurationPanelSwingImpl {
    //hosts
    private JTextField iceServerHostBox = null;

    //ports
    private JTextField icePortBox = null;

    private JTextField providerBox = null;
    private JTextField userBox = null;
    private JPasswordField passwordBox = null;


    private JCheckBox useSecureConnectionCheckBox = null;
    private JCheckBox useCredentialsCheckBox = null;

    /**
     * Owning wizard panel, set in initialize; supplies the configurator and every field
     * description.
     */
    OneBoxConfigurationPanel cfgPanel = null;

    /**
     * Single source for initializeValues and single target for commitChanges.
     */
    OneBoxConfigurator oneBoxConfigurator = null;

    /**
     * Built in initializeLayout over the configurator's keystore; its enabled state follows
     * useSecureConnectionCheckBox.
     */
    private CertificatesPanelSwingImpl certPanel = null;

    /**
     * initializes this bean.
     *
     * @param event a <CODE>WizardBeanEvent</CODE> object representing the
     *              current environment of the bean.
     */
    public void initialize(WizardBeanEvent event) {
        super.initialize(event);

        // Both fields must be set before initializeLayout, which dereferences cfgPanel and
        // oneBoxConfigurator.
        cfgPanel = getThisConfigurationPanel();

        oneBoxConfigurator = cfgPanel.getOneBoxConfigurator();

        initializeLayout();
    }

    protected OneBoxConfigurationPanel getThisConfigurationPanel() {
        // Throws ClassCastException if the bean's panel is of any other type.
        return (OneBoxConfigurationPanel)getPanel();
    }

    /**
     * The method that initializes the layout of the components in this panel.
     */
    protected void initializeLayout() {
        super.initializeLayout();

        configsPanel.setLayout(new GridBagLayout());

        // Starts at -1 so the first increment yields index 0; each row puts its label and editor
        // at the same index.
        int counter = -1;

        java.awt.Component[] labels = new java.awt.Component[9];
        java.awt.Component[] editors = new java.awt.Component[9];

        //hosts and ports panel
        counter++;
        labels[counter] = new JLabel("ICE Host:");
        editors[counter] = iceServerHostBox = new JTextField();
        // Label and editor map to the same description text, so either component finds it in
        // componentDescriptions.
        componentDescriptions.put(labels[counter], cfgPanel.getIceServerHostDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getIceServerHostDescr());

        counter++;
        labels[counter] = new JLabel("ICE Port:");
        editors[counter] = icePortBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getIcePortDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getIcePortDescr());

        counter++;
        labels[counter] = new JLabel("Provider:");
        editors[counter] = providerBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getProviderDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getProviderDescr());

        counter++;
        labels[counter] = new JLabel("User:");
        editors[counter] = userBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getUserDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getUserDescr());

        counter++;
        labels[counter] = new JLabel("Password:");
        // A JPasswordField rather than a JTextField, so the typed password is masked.
        editors[counter] = passwordBox = new JPasswordField();
        componentDescriptions.put(labels[counter], cfgPanel.getPasswordDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getPasswordDescr());

        counter++;
        labels[counter] = new JLabel("Use credentials:");
        editors[counter] = useCredentialsCheckBox = new JCheckBox();
        componentDescriptions.put(labels[counter], cfgPanel.getUseCredentialsDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getUseCredentialsDescr());

        counter++;
        labels[counter] = new JLabel("Use secure connection:");
        editors[counter] = useSecureConnectionCheckBox = new JCheckBox();
        componentDescriptions.put(labels[counter], cfgPanel.getUseSecureConnectionDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getUseSecureConnectionDescr());
        // Only this checkbox is wired to actionPerformed, which toggles the certificates panel.
        useSecureConnectionCheckBox.addActionListener(this);

        // Stays null when there is no wizard, and the null is passed on to the certificates panel.
        WizardServices services = null;
        if (this.getWizard() != null) {
            services = this.getWizard().getServices();
        }

        // The ICE configuration bean from the same wizard is handed to the certificates panel
        // together with the shared description map.
        ICEConfigurationPanel iceCfgPanel = (ICEConfigurationPanel)Util.getWizardBeanInstance(this.getWizard(), ICEConfigurationPanel.class);
        certPanel = new CertificatesPanelSwingImpl(oneBoxConfigurator.getKeystore(), services, iceCfgPanel, componentDescriptions);

        counter++;
        // The certificates panel takes label slot 7 with no editor beside it.
        labels[counter] = certPanel;

        deployLayout(configsPanel, labels, editors);

        // Loads the keystore only after the panel has been laid out.
        certPanel.loadKeyStore();
    }

    /**
     * Initializes the GUI interface values
     */
    public void initializeValues() {
        //init fields
        icePortBox.setText("" + oneBoxConfigurator.getIcePort());
        iceServerHostBox.setText(oneBoxConfigurator.getIceHost());


        //init provider-related fields
        providerBox.setText(oneBoxConfigurator.getProvider());
        // Provider, user and password are copied as the configurator returns them.
        userBox.setText(oneBoxConfigurator.getUser());
        passwordBox.setText(oneBoxConfigurator.getPassword());

        useCredentialsCheckBox.setSelected(oneBoxConfigurator.getUseCredentials());
        useSecureConnectionCheckBox.setSelected(oneBoxConfigurator.getUseSecureConnection());
        // Sets the certificates panel's enabled state from the freshly loaded flag, since
        // setSelected here does not go through actionPerformed.
        certPanel.setEnabled(useSecureConnectionCheckBox.isSelected());
        certPanel.setPass(oneBoxConfigurator.getKeystorePass());
    }


    /**
     * Shows the panel in a plain 600x400 frame outside any wizard, calling initialize with a null
     * event.
     */
    public static void main(String[] args) {
        JFrame myFrame = new JFrame();

        OneBoxConfigurationPanelSwingImpl panel = new OneBoxConfigurationPanelSwingImpl();
        myFrame.setContentPane(panel);

        panel.initialize(null);

        myFrame.setBounds(100, 100, 600, 400);
        myFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        myFrame.setVisible(true);
    }

    /**
     * The overriden commitChanges() method (from the superclass)
     * which writes the values from the fields into the configurator.
     */
    protected void commitChanges() {
        int icePort;
        try {
            // An empty or non-numeric port, such as "80a", shows the error dialog and returns
            // before any setter runs, so the configurator keeps its values and the fields are not
            // refreshed.
            icePort = Integer.parseInt(icePortBox.getText());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,
                    "Please complete all necessary fields",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        String iceHost = iceServerHostBox.getText();

        String provider = providerBox.getText();
        String user = userBox.getText();
        String password = passwordBox.getText();


        boolean useSSL = useSecureConnectionCheckBox.isSelected();
        boolean useCredentials = useCredentialsCheckBox.isSelected();

        // commited stays true unless a ConfigurationException is caught, and that catch also sets
        // error.
        boolean commited = true;
        boolean error = false;

        // Setters run in this order; if one throws, the later ones are skipped while the earlier
        // ones remain applied.
        try {
            oneBoxConfigurator.setHost(iceHost);
            oneBoxConfigurator.setPort(icePort);
            oneBoxConfigurator.setProvider(provider);
            oneBoxConfigurator.setUser(user);
            oneBoxConfigurator.setPassword(password);
            oneBoxConfigurator.setUseSecureConnection(useSSL);
            oneBoxConfigurator.setUseCredentials(useCredentials);

            KeyStoreWraper keystore = oneBoxConfigurator.getKeystore();
            // With no keystore, the certificate password is neither read nor saved.
            if (keystore != null) {
                String keystorePass = certPanel.getPass();
                // The keystore password is written only when it differs from the configurator's
                // current value; the keystore commit runs either way.
                if (!keystorePass.equals(oneBoxConfigurator.getKeystorePass()))
                    oneBoxConfigurator.setKeystorePass(keystorePass);
                keystore.commitChanges();
            }
        } catch (ConfigurationException e) {
            // Hands the exception to the wizard's services before showing its message to the user.
            Util.processException(this.getWizard().getServices(),
                    this,
                    e,
                    "err");

            JOptionPane.showMessageDialog(this,
                    e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            error = true;

            commited = false;
        }

        //re-fill the front field values
        this.initializeValues();

        // The fields were just reloaded from the configurator on both success and failure, so they
        // show the values it now holds.
        if (commited)
            JOptionPane.showMessageDialog(this,
                    "Your changes were commited.",
                    "Changes commited.",
                    JOptionPane.INFORMATION_MESSAGE);

        if (!commited && !error)
            JOptionPane.showMessageDialog(this,
                    "Your changes were NOT commited because there were unsolved change objections.",
                    "Changes NOT commited.",
                    JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * When this panel is called, initialize values for that panel
     *
     * @param event the wizard bean event
     */
    public void entering(WizardBeanEvent event) {
        // Reloads the fields each time the wizard shows this panel, so they reflect configurator
        // changes made elsewhere.
        super.entering(event);
        //re-fill the field values
        this.initializeValues();
    }

    /**
     * The action listener which handles when an action event from the GUI components is commited to the panel.
     *
     * @param e the action event performed on the panel.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // First be sure that the event is from a component
        if (source instanceof java.awt.Component) {
            java.awt.Component sourceComponent = (java.awt.Component) source;

            // Events from any other component only go to the superclass handler.
            if (sourceComponent == useSecureConnectionCheckBox) {
                certPanel.setEnabled(useSecureConnectionCheckBox.isSelected());
            }
        }

        // Runs for every event, including the secure-connection toggle, so the superclass handling
        // is kept.
        super.actionPerformed(e);
    }
}
