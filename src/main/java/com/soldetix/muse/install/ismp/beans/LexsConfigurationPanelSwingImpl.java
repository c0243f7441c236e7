/*
 * Swing form for the same seven bridge settings. initialize takes the panel and its configurator,
 * then builds the layout. initializeLayout creates one label and field pair per setting, maps both
 * components to the setting's description, gives the port field a NumberDocument, and passes the
 * arrays to deployLayout. entering and commitChanges both reload the fields from the configurator
 * through initializeValues. commitChanges also parses the port, writes every value back and
 * reports the outcome in a dialog.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.LexsConfigurator;
import com.soldetix.muse.install.ismp.NumberDocument;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.wizard.WizardBeanEvent;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LexsConfigurationPanelSwingImpl extends ConfigurationPanelSwingImpl {

    public void initialize(WizardBeanEvent evt){
        super.initialize(evt);

        // cfgPanel must be assigned before initializeLayout runs, because the layout reads every
        // description from it.
        cfgPanel = this.getLexsConfigurationPanel();
        bridgeConfigurator = cfgPanel.getLexsConfigurator();

        initializeLayout();
    }

    /**
     * These fields are created in initializeLayout and stay null before that, so initializeValues
     * and commitChanges depend on initialize having run.
     */
    private JTextField bridgeICEPortBox = null;
    private JTextField bridgeICEHostBox = null;
    private JTextField bridgeUsernameBox = null;
    private JPasswordField bridgePasswordBox = null;
    private JTextField bridgeDefaultTargetsBox = null;
    private JTextField bridgeMuseOrgNameBox = null;
    private JTextField bridgeMuseOrgIdBox = null;

    protected LexsConfigurationPanel getLexsConfigurationPanel() {
        return (LexsConfigurationPanel) this.getPanel();
    }


    LexsConfigurationPanel cfgPanel = null;
    LexsConfigurator bridgeConfigurator = null;

    protected void initializeLayout() {
        super.initializeLayout();

        configsPanel.setLayout(new GridBagLayout());
        // The counter starts at -1 so that the first increment gives index 0. Seven pairs fill
        // indexes 0 to 6, and the last two slots are passed to deployLayout as null.
        int counter = -1;

        Component[] labels = new Component[9];
        Component[] editors = new Component[9];

        counter++;
        labels[counter] = new JLabel("ICE Host:");
        editors[counter] = bridgeICEHostBox = new JTextField();
        // The label and the editor map to the same description, so a lookup on either component
        // yields the same text.
        componentDescriptions.put(labels[counter], cfgPanel.getICEHostDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getICEHostDescr());

        counter++;
        labels[counter] = new JLabel("ICE Port:");
        editors[counter] = bridgeICEPortBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getICEPortDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getICEPortDescr());

        counter++;
        labels[counter] = new JLabel("Username:");
        editors[counter] = bridgeUsernameBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getUsernameDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getUsernameDescr());

        counter++;
        labels[counter] = new JLabel("Password:");
        editors[counter] = bridgePasswordBox = new JPasswordField();
        componentDescriptions.put(labels[counter], cfgPanel.getPasswordDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getPasswordDescr());

        counter++;
        labels[counter] = new JLabel("Default Targets:");
        editors[counter] = bridgeDefaultTargetsBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getDefaultTargetsDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getDefaultTargetsDescr());

        counter++;
        labels[counter] = new JLabel("Muse Org Name:");
        editors[counter] = bridgeMuseOrgNameBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getMuseOrgNameDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getMuseOrgNameDescr());

        counter++;
        labels[counter] = new JLabel("Muse Org Id:");
        editors[counter] = bridgeMuseOrgIdBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getMuseOrgIdDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getMuseOrgIdDescr());

        bridgeICEPortBox.setDocument(new NumberDocument(1, 65535, true));

        deployLayout(configsPanel, labels, editors);
    }

    protected void commitChanges() {
        String bridgeICEPorts = null;
        String bridgeICEHost = null;
        String bridgeUsername = null;
        String bridgePassword = null;
        String bridgeDefaultTargets = null;
        String bridgeMuseOrgName = null;
        String bridgeMuseOrgId = null;
        int bridgeICEPort = 0;

        boolean commited;

        // The port is parsed before the remaining fields are read. An empty port box throws
        // NumberFormatException, so the dialog shows and the method returns without touching the
        // configurator or reloading the fields, which leaves the user's input on screen.
        try {
            bridgeICEHost = bridgeICEHostBox.getText();
            bridgeICEPorts = bridgeICEPortBox.getText();
            bridgeICEPort = Integer.parseInt(bridgeICEPorts);
            bridgeUsername = bridgeUsernameBox.getText();
            // JPasswordField returns a char array, which is turned into a String for the setter.
            bridgePassword = new String(bridgePasswordBox.getPassword());
            bridgeDefaultTargets = bridgeDefaultTargetsBox.getText();
            bridgeMuseOrgName = bridgeMuseOrgNameBox.getText();
            bridgeMuseOrgId = bridgeMuseOrgIdBox.getText();
            commited = true;
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Please complete all necessary fields", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A ConfigurationException partway through leaves the earlier setters applied. It is then
        // logged through Util.processException, shown in a dialog, and the success message is
        // suppressed.
        try {
            bridgeConfigurator.setIceHost(bridgeICEHost);
            bridgeConfigurator.setIcePort(bridgeICEPort);
            bridgeConfigurator.setUsername(bridgeUsername);
            bridgeConfigurator.setPassword(bridgePassword);
            bridgeConfigurator.setDefaultTargets(bridgeDefaultTargets);
            bridgeConfigurator.setMuseOrgName(bridgeMuseOrgName);
            bridgeConfigurator.setMuseOrgId(bridgeMuseOrgId);
        } catch (ConfigurationException e) {
            Util.processException(this.getWizard().getServices(), this, e, "err");

            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            commited = false;
        }

        // The fields are reloaded whether or not a setter failed, so the form shows what the
        // configurator actually holds.
        initializeValues();

        if (commited) {
            JOptionPane.showMessageDialog(this, "Your changes were commited.", "Changes commited.", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
    }

    /**
     * The int port is shown as decimal text, so a stored 0 appears as "0".
     */
    public void initializeValues() {
        bridgeICEPortBox.setText(String.valueOf(bridgeConfigurator.getIcePort()));
        bridgeICEHostBox.setText(bridgeConfigurator.getIceHost());
        bridgeUsernameBox.setText(bridgeConfigurator.getUsername());
        bridgePasswordBox.setText(bridgeConfigurator.getPassword());
        bridgeDefaultTargetsBox.setText(bridgeConfigurator.getDefaultTargets());
        bridgeMuseOrgNameBox.setText(bridgeConfigurator.getMuseOrgName());
        bridgeMuseOrgIdBox.setText(bridgeConfigurator.getMuseOrgId());
    }


    /**
     * Each time the panel is entered, the fields refresh so they match the configurator's current
     * state.
     */
    public void entering(WizardBeanEvent evt) {
        super.entering(evt);

        initializeValues();
    }
}
