/*
 * Wizard panel for configuring the Lexs bridge. It holds description texts for the ICE host and
 * port, user name, password, default targets and organisation name and id as bean properties.
 * getProductConfigurator returns a LexsConfigurator that is looked up lazily from the
 * configuration manager and then cached.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.LexsConfigurator;
import com.soldetix.muse.install.configurations.ProductConfigurator;

public class LexsConfigurationPanel  extends ConfigurationPanel
{
 
    /**
     * Field description texts, each null until its setter is called.
     */
    private String ICEPortDescr = null;
    private String ICEHostDescr = null;
    private String usernameDescr = null;
    private String passwordDescr = null;
    private String defaultTargetsDescr = null;
    
    private String museOrgNameDescr = null;
    private String museOrgIdDescr = null;

    /**
     * Creates the Lexs bridge configuration panel.
     */
    public LexsConfigurationPanel() {
        // Name for this configuration, stored in the configurationName field inherited from
        // ConfigurationPanel.
        configurationName = "Configure Lexs Bridge";
    }
    
    private LexsConfigurator bridgeConfigurator = null;
     
    /**
     * On the first call, looks up the configurator under
     * LexsConfigurator.MUSE_PRODUCT_TO_CONFIGURE and casts it to LexsConfigurator; later calls
     * return the cached instance.
     */
    public LexsConfigurator getLexsConfigurator()
    {
        if(bridgeConfigurator==null)
        {
            bridgeConfigurator = (LexsConfigurator)getCfgMng().getProductConfigurator(LexsConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
        }
        
        return bridgeConfigurator;
    }
    
    /**
     * Returns the same cached configurator as getLexsConfigurator.
     */
    public ProductConfigurator getProductConfigurator()
    {
        return getLexsConfigurator();
    }

    public String getICEHostDescr()
    {
        return ICEHostDescr;
    }
    public void setICEHostDescr(String hostDescr)
    {
        ICEHostDescr = hostDescr;
    }

    public String getICEPortDescr()
    {
        return ICEPortDescr;
    }
    public void setICEPortDescr(String portDescr)
    {
        ICEPortDescr = portDescr;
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

    public String getDefaultTargetsDescr()
    {
        return defaultTargetsDescr;
    }

    public void setDefaultTargetsDescr(String defaultTargetsDescr)
    {
        this.defaultTargetsDescr = defaultTargetsDescr;
    }

   
    public String getMuseOrgNameDescr()
    {
        return museOrgNameDescr;
    }

    
    public void setMuseOrgNameDescr(String museOrgNameDescr)
    {
        this.museOrgNameDescr = museOrgNameDescr;
    }

    
    public String getMuseOrgIdDescr()
    {
        return museOrgIdDescr;
    }

    
    public void setMuseOrgIdDescr(String museOrgIdDescr)
    {
        this.museOrgIdDescr = museOrgIdDescr;
    }
    


}
