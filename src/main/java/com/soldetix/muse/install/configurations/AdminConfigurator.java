package com.soldetix.muse.install.configurations;

/**
 * This class is responsible with some Muse ADMIN internal configuration.
 * 
 */
public class AdminConfigurator extends ProductConfigurator
{
	/**
	 * the muse product to configure's assigned id
	 */
	public static int MUSE_PRODUCT_TO_CONFIGURE  = 4;	   		   
	
   	/**
	 * MUSE_ADMIN config file
	 */
	public static final String MUSE_ADMIN_PATH = "/admin/MuseAdmin.xml";
	
	/**
	 * JAAS config file
	 */
	public static final String JAAS_CONFIG_PATH = "/aas/jaas.config";

	   
    /**
     * Registers for HTTP, XMLDB and Tomcat events; the manager must already exist, since the
     * no-argument getConfigurationManager returns null before the first call with a home path.
     */
    public AdminConfigurator(String muse_home)
    {
        super(muse_home);
        
        ConfigurationManager manager = ConfigurationManager.getConfigurationManager();
        
        manager.registerConfigurationChangeListener(this, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[]{"HTTP Port change", "HTTPS Port change", "HTTPS Disable"});
        
        manager.registerConfigurationChangeListener(this, XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[]{"XMLDB Protocol Changed", "XMLDB Host Changed"});
        
        manager.registerConfigurationChangeListener(this, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE, new String[]{"Tomcat Port change", "Tomcat HTTPS Port change", "Tomcat HTTPS Disable"});
    }
    
    /**
     * The generator picks the branch; property names outside the listed ones are ignored, and an
     * unknown generator does nothing.
     */
    public void configurationChanged(int generator, String propertyName) throws ConfigurationException
    {
        if( generator==HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE )
        {
            if(propertyName.equals("HTTP Port change") || propertyName.equals("HTTPS Port change"))
            {
            	// The XMLDB configurator is fetched by id, so it must already be created through
            	// the class lookup or this cast target is null.
            	XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            	// Both the admin config and the JAAS config carry XMLDB URLs, so each port change
            	// rewrites both files with the port flag and this generator as the source.
            	xmldbCfg.changeXmldbUrls(this.muse_home+MUSE_ADMIN_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            	xmldbCfg.changeXmldbUrls(this.muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, HTTPConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            }
        }
        else if( generator==TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE )
        {
            // The Tomcat branch mirrors the HTTP one, passing the Tomcat id as the source so the
            // rewrite follows the Tomcat ports.
            if(propertyName.equals("Tomcat Port change") || propertyName.equals("Tomcat HTTPS Port change"))
            {
              	XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);           	
            	xmldbCfg.changeXmldbUrls(this.muse_home+MUSE_ADMIN_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            	xmldbCfg.changeXmldbUrls(this.muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_PORT_CHANGED_FLAG, TomcatConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            }
        }
        else if( generator==XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE )
        {
        	XmldbConfigurator xmldbCfg = (XmldbConfigurator)ConfigurationManager.getConfigurationManager().getProductConfigurator(XmldbConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
            // Protocol and host changes use their own flags, and the source is whatever
            // XmldbConfigurator reports as the trigger rather than this generator.
            if( propertyName.equals("XMLDB Protocol Changed"))
            {
                xmldbCfg.changeXmldbUrls(this.muse_home+MUSE_ADMIN_PATH, XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());            	
                xmldbCfg.changeXmldbUrls(this.muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_PROTOCOL_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
            }
            
            if( propertyName.equals("XMLDB Host Changed"))
            {
                xmldbCfg.changeXmldbUrls(this.muse_home+MUSE_ADMIN_PATH, XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
                xmldbCfg.changeXmldbUrls(this.muse_home+JAAS_CONFIG_PATH, XmldbConfigurator.XMLDB_HOST_CHANGED_FLAG, XmldbConfigurator.getTriggerSource());
            }
        }
    }
    
     
    /**
     * Raises no objections, so it never has one to resolve.
     */
    public boolean resolveChangeObjection(ChangeObjection co)
    {
        return false;
    }

    /**
     * Returning null is accepted; the manager skips null objection arrays.
     */
    public ChangeObjection[] getChangeObjections(int generator, String propertyName)
    {
        return null;
    }
}
