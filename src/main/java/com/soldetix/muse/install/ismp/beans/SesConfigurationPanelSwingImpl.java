/*
 * Swing view of the Ses bridge panel: six labelled fields for ICE host and port, username,
 * password, targets and query, each tied to a description from SesConfigurationPanel. initialize
 * fetches the panel and its SesConfigurator before building the layout, because the layout reads
 * the descriptions. Each time the panel is entered the fields are loaded from the configurator;
 * commitChanges parses them, writes them back, then reloads them so the screen shows what the
 * configurator holds.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.SesConfigurator;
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

public class SesConfigurationPanelSwingImpl extends ConfigurationPanelSwingImpl
{

    public SesConfigurationPanelSwingImpl()
    {
        super();
    }

    public void initialize(WizardBeanEvent event)
    {
        super.initialize(event);

        // Must come before initializeLayout, which reads descriptions from cfgPanel, and before
        // any method that uses bridgeConfigurator.
        cfgPanel = getSesConfigurationPanel();
        bridgeConfigurator = cfgPanel.getSesConfigurator();
        initializeLayout();
    }

    private JTextField bridgeICEPortBox = null;
    private JTextField bridgeICEHostBox = null;
    private JTextField bridgeUsernameBox = null;
    private JPasswordField bridgePasswordBox = null;
    private JTextField bridgeTargetsBox = null;
    private JTextField bridgeQueryBox = null;

    protected SesConfigurationPanel getSesConfigurationPanel()
    {
        return (SesConfigurationPanel) getPanel();
    }
    //--------------------------------------------------------------------------------------------------

    SesConfigurationPanel cfgPanel = null;
    SesConfigurator bridgeConfigurator = null;

    protected void initializeLayout()
    {
        super.initializeLayout();

        configsPanel.setLayout(new GridBagLayout());

        // counter starts at -1 and is incremented before each use, so the six fields fill slots 0
        // to 5 in on-screen order.
        int counter = -1;
        Component[] labels = new Component[9];
        Component[] editors = new Component[9];

        counter++;
        labels[counter] = new JLabel("ICE Host:");
        editors[counter] = bridgeICEHostBox = new JTextField();
        // The same description is mapped to both the label and the editor, so either component
        // yields the text.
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
        labels[counter] = new JLabel("Targets:");
        editors[counter] = bridgeTargetsBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getTargetsDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getTargetsDescr());

        counter++;
        labels[counter] = new JLabel("Query:");
        editors[counter] = bridgeQueryBox = new JTextField();
        componentDescriptions.put(labels[counter], cfgPanel.getQueryDescr());
        componentDescriptions.put(editors[counter], cfgPanel.getQueryDescr());

        // The port box is given a NumberDocument built with 1 and 65535, the range of TCP port
        // numbers.
        bridgeICEPortBox.setDocument(new NumberDocument(1, 65535, true));

        // Lays out the label and editor pairs from the two arrays inside configsPanel.
        deployLayout(configsPanel, labels, editors);
    }

    protected void commitChanges()
    {
        String bridgeICEPorts = null;
        String bridgeICEHost = null;
        String bridgeUsername = null;
        String bridgePassword = null;
        String bridgeTargets = null;
        String bridgeQuery = null;
        int bridgeICEPort = 0;

        // Decides whether the success message is shown; it turns false only when the configurator
        // rejects a value.
        boolean commited;

        try
        {
            bridgeICEHost = bridgeICEHostBox.getText();
            bridgeICEPorts = bridgeICEPortBox.getText();
            // parsed here so an empty or invalid port is reported as an incomplete field
            bridgeICEPort = Integer.parseInt(bridgeICEPorts);
            bridgeUsername = bridgeUsernameBox.getText();
            // The password comes back as a char array and is copied into a String for the
            // configurator.
            bridgePassword = new String(bridgePasswordBox.getPassword());
            bridgeTargets = bridgeTargetsBox.getText();
            bridgeQuery = bridgeQueryBox.getText();
            commited = true;
        } catch (NumberFormatException e)
        {
            JOptionPane.showMessageDialog(this,
                    "Please complete all necessary fields", "Error", JOptionPane.ERROR_MESSAGE);
            // Returning here leaves the configurator untouched, since every field is read before
            // any setter runs.
            return;
        }

        try
        {
            // Setters run in this order; if one throws, those before it have already been applied
            // and those after it are skipped.
            bridgeConfigurator.setIceHost(bridgeICEHost);
            bridgeConfigurator.setIcePort(bridgeICEPort);
            bridgeConfigurator.setUsername(bridgeUsername);
            bridgeConfigurator.setPassword(bridgePassword);
            bridgeConfigurator.setTargets(bridgeTargets);
            bridgeConfigurator.setQuery(bridgeQuery);

        } catch (ConfigurationException e)
        {
            // The exception is passed to the wizard services and also shown to the user.
            Util.processException(getWizard().getServices(), this, e, "err");
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            commited = false;
        }

        // Runs on success and failure alike, so the fields are overwritten with the configurator's
        // current values, dropping any edit it did not accept.
        initializeValues();

        if (commited)
            JOptionPane.showMessageDialog(this, "Your changes were commited.",
                    "Changes commited.", JOptionPane.INFORMATION_MESSAGE);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Only delegates to the superclass.
        super.actionPerformed(e);
    }

    public void initializeValues()
    {
        bridgeICEPortBox.setText(String.valueOf(bridgeConfigurator.getIcePort()));
        bridgeICEHostBox.setText(bridgeConfigurator.getIceHost());
        bridgeUsernameBox.setText(bridgeConfigurator.getUsername());
        bridgePasswordBox.setText(bridgeConfigurator.getPassword());
        bridgeTargetsBox.setText(bridgeConfigurator.getTargets());
        bridgeQueryBox.setText(bridgeConfigurator.getQuery());
    }


    public void entering(WizardBeanEvent event)
    {
        super.entering(event);
        // Refreshes the fields every time the panel is entered, after the superclass has handled
        // entry.
        initializeValues();
    }
}
