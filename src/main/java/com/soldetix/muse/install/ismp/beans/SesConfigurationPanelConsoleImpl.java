package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ConfigurationException;
import com.soldetix.muse.install.configurations.SesConfigurator;
import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardBeanEvent;

public class SesConfigurationPanelConsoleImpl
    extends ConfigurationPanelConsoleImpl
{
    //------------------------------------ WizarBean Interface ------------------------------
    public SesConfigurationPanelConsoleImpl()
    {
    }

    SesConfigurationPanel bridgeCfgPanel = null;
    SesConfigurator bridgeConfigurator = null;

    /**
     * The super call must come first, because getPanel and getTTY are used right after it.
     */
    public void initialize(WizardBeanEvent event)
    {
        super.initialize(event);

        bridgeCfgPanel = getSesConfigurationPanel();
        bridgeConfigurator = bridgeCfgPanel.getSesConfigurator();

        TTYDisplay tty = getTTY();
        ICEPortEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "icePort", "ICE Port", bridgeCfgPanel.getICEPortDescr() , tty);
        ICEHostEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "iceHost", "ICE Host",  bridgeCfgPanel.getICEHostDescr() , tty);
        usernameEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "username", "Username",  bridgeCfgPanel.getUsernameDescr() , tty);
        passwordEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "password", "Password",  bridgeCfgPanel.getPasswordDescr() , tty);
        targetsEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "targets", "Targets",  bridgeCfgPanel.getTargetsDescr() , tty);
        queryEditor = new PropertyEditorConsoleImpl(bridgeConfigurator, "query", "Query",  bridgeCfgPanel.getQueryDescr(), tty);

        // Restriction 1 is applied only to the port editor, the one field later parsed as an int.
        ICEPortEditor.setRestriction(1);

        // This order sets the console prompt order, with the host asked before the port, as in the
        // Swing layout.
        properties = new PropertyEditorConsoleImpl[] {ICEHostEditor, ICEPortEditor, usernameEditor, passwordEditor, targetsEditor, queryEditor};
    }

    private PropertyEditorConsoleImpl ICEPortEditor = null;
    private PropertyEditorConsoleImpl ICEHostEditor = null;
    private PropertyEditorConsoleImpl usernameEditor = null;
    private PropertyEditorConsoleImpl passwordEditor = null;
    private PropertyEditorConsoleImpl targetsEditor = null;
    private PropertyEditorConsoleImpl queryEditor = null;

    //-------------------------------------------------Application.------------------------------
    protected SesConfigurationPanel getSesConfigurationPanel()
    {
        return (SesConfigurationPanel) getPanel();
    }
    //--------------------------------------------------------------------------------------------------

    protected boolean commitChanges() throws ConfigurationException
    {
        boolean commited = true;

        String bridgeICEHost = ICEHostEditor.getString();
        String bridgeICEPort = ICEPortEditor.getString();
        String bridgeUsername = usernameEditor.getString();
        String bridgePassword = passwordEditor.getString();
        String bridgeTargets = targetsEditor.getString();
        String bridgeQuery = queryEditor.getString();
        int icePort;
        try {
            icePort = Integer.parseInt(bridgeICEPort);
        } catch (NumberFormatException e) {
            throw new ConfigurationException("Please complete all necessary fields", e);
        }

        bridgeConfigurator.setIceHost(bridgeICEHost);
        bridgeConfigurator.setIcePort(icePort);
        bridgeConfigurator.setUsername(bridgeUsername);
        bridgeConfigurator.setPassword(bridgePassword);
        bridgeConfigurator.setTargets(bridgeTargets);
        bridgeConfigurator.setQuery(bridgeQuery);

        return commited;
    }

}
