/*
 * Console form for a bridge's settings. initialize fetches the panel's configurator, builds one
 * console property editor per setting, each bound to that configurator under a property key, and
 * collects the editors into the inherited properties array. commitChanges reads each editor's
 * string, parses the port, and writes all seven values back through the configurator setters.
 * initialize must run first, because the configurator and every editor stay null until it does.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.LexsConfigurator;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

public class LexsConfigurationPanelConsoleImpl extends ConfigurationPanelConsoleImpl {

    /**
     * Both fields stay null until initialize assigns them; commitChanges writes through
     * bridgeConfigurator.
     */
    LexsConfigurationPanel bridgeCfgPanel = null;
    LexsConfigurator bridgeConfigurator = null;

    public void initialize(WizardBeanEvent evt) {
        super.initialize(evt);

        bridgeCfgPanel = this.getLexsConfigurationPanel();
        bridgeConfigurator = bridgeCfgPanel.getLexsConfigurator();

        ICEConfigurationPanel iceCfgPanel = (ICEConfigurationPanel) Util.getWizardBeanInstance(getWizard(), ICEConfigurationPanel.class);

        TTYDisplay tty = this.getTTY();

        ICEPortEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "icePort", "ICE Port", bridgeCfgPanel.getICEPortDescr(), tty);
        ICEHostEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "iceHost", "ICE Host", bridgeCfgPanel.getICEHostDescr(), tty);
        usernameEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "username", "Username", bridgeCfgPanel.getUsernameDescr(), tty);
        passwordEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "password", "Password", bridgeCfgPanel.getPasswordDescr(), tty);
        defaultTargetsEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "defaultTargets", "Default Targets", bridgeCfgPanel.getDefaultTargetsDescr(), tty);
        museOrgNameEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "museOrgName", "Muse Org Name", bridgeCfgPanel.getMuseOrgNameDescr(), tty);
        museOrgIdEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "museOrgId", "Muse Org Id", bridgeCfgPanel.getMuseOrgIdDescr(), tty);

        ICEPortEditor.setRestriction(1);

        // The array lists host ahead of port, which is not the order the editors were built in.
        properties = new PropertyEditorConsoleImpl[] {ICEHostEditor, ICEPortEditor, usernameEditor,passwordEditor, defaultTargetsEditor, museOrgNameEditor,museOrgIdEditor};

        ICEPortEditor.setRestriction(2);
    }

    /**
     * Each editor is created in initialize and is read back by commitChanges through getString.
     */
    private PropertyEditorConsoleImpl ICEPortEditor = null;
    private PropertyEditorConsoleImpl ICEHostEditor = null;
    private PropertyEditorConsoleImpl usernameEditor = null;
    private PropertyEditorConsoleImpl passwordEditor = null;
    private PropertyEditorConsoleImpl defaultTargetsEditor = null;
    private PropertyEditorConsoleImpl museOrgNameEditor = null;
    private PropertyEditorConsoleImpl museOrgIdEditor = null;

    /**
     * The cast throws ClassCastException if the wizard panel behind this view is of another type.
     */
    protected LexsConfigurationPanel getLexsConfigurationPanel() {
        return (LexsConfigurationPanel) this.getPanel();
    }

    /**
     * The port text is parsed before any setter runs: empty or non-numeric input throws a
     * ConfigurationException and nothing is written. The result is otherwise always true.
     */
    protected boolean commitChanges() throws ConfigurationException {

        boolean commited = true;

        String bridgeICEHost = ICEHostEditor.getString();
        String bridgeICEPort = ICEPortEditor.getString();
        String bridgeUsername = usernameEditor.getString();
        String bridgePassword = passwordEditor.getString();
        String bridgeDefaultTargets = defaultTargetsEditor.getString();
        String bridgeMuseOrgName = museOrgNameEditor.getString();
        String bridgeMuseOrgId = museOrgIdEditor.getString();
        int icePort;
        // Integer.parseInt does not trim. "8080" gives 8080, but " 8080", "" and "80a" all throw,
        // and the original exception is kept as the cause.
        try {
            icePort = Integer.parseInt(bridgeICEPort);
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Please complete all necessary fields", e);
        }

        // The setters run one at a time. If a later one throws ConfigurationException, the values
        // already set stay in the configurator.
        bridgeConfigurator.setIceHost(bridgeICEHost);
        bridgeConfigurator.setIcePort(icePort);
        bridgeConfigurator.setUsername(bridgeUsername);
        bridgeConfigurator.setPassword(bridgePassword);
        bridgeConfigurator.setDefaultTargets(bridgeDefaultTargets);
        bridgeConfigurator.setMuseOrgName(bridgeMuseOrgName);
        bridgeConfigurator.setMuseOrgId(bridgeMuseOrgId);

        return commited;
    }

}
