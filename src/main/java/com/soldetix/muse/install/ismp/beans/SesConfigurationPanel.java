/*
 * Wizard panel model for configuring the Ses bridge. It sets the configuration title, hands out
 * the SesConfigurator that the Swing implementation reads and writes, and keeps one description
 * string per editable field (ICE host and port, username, password, targets, query). The Swing
 * side attaches each description to the label and the editor of its field; all descriptions start
 * null and are filled through their setters.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ProductConfigurator;
import com.soldetix.muse.install.configurations.SesConfigurator;

public class SesConfigurationPanel extends ConfigurationPanel
{
    private String ICEPortDescr = null;
    private String ICEHostDescr = null;
    private String usernameDescr = null;
    private String passwordDescr = null;
    private String targetsDescr = null;
    private String queryDescr = null;


    public SesConfigurationPanel()
    {
        // Title for this configuration, stored in the field inherited from ConfigurationPanel.
        configurationName = "Configure Ses Bridge";
    }

    /**
     * Cached configurator, fetched lazily by getSesConfigurator.
     */
    private SesConfigurator bridgeConfigurator = null;

    /* --------------------------------------------- Configurator Interface ---------------------------*/
    public SesConfigurator getSesConfigurator()
    {
        // Looked up from the configuration manager by product key and cast; a null result is not
        // cached, so the lookup repeats on the next call.
        if (bridgeConfigurator == null)
            bridgeConfigurator = (SesConfigurator) getCfgMng().getProductConfigurator(SesConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
        return bridgeConfigurator;
    }

    public ProductConfigurator getProductConfigurator()
    {
        // Answers the generic configurator accessor with the Ses-specific instance.
        return getSesConfigurator();
    }
    /* ---------------------------------------------------------------------------------------------- */


    /* ------------------------------------------ Descriptions ---------------------------------------------- */
	public String getICEHostDescr()
    {
		return ICEHostDescr;
	}
	public void setICEHostDescr(String hostDescr)
	{
        this.ICEHostDescr = hostDescr;
	}

   	public String getICEPortDescr()
	{
		return ICEPortDescr;
	}
	public void setICEPortDescr(String portDescr)
	{
        this.ICEPortDescr = portDescr;
	}

    public String getUsernameDescr()
    {
        return usernameDescr;
    }

    public void setUsernameDescr(String usernameDescr)
    {
        this.usernameDescr = usernameDescr;
    }

    public String getPasswordDescr()
    {
        return passwordDescr;
    }

    public void setPasswordDescr(String passwordDescr)
    {
        this.passwordDescr = passwordDescr;
    }

    public String getTargetsDescr()
    {
        return targetsDescr;
    }

    public void setTargetsDescr(String targetsDescr)
    {
        this.targetsDescr = targetsDescr;
    }

    public String getQueryDescr()
    {
        return queryDescr;
    }

    public void setQueryDescr(String queryDescr)
    {
        this.queryDescr = queryDescr;
    }
}
