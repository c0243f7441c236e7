/*
 * Configures the MuseBrodart product by handing BridgeConfigurator a fixed set of file paths and
 * names. The class adds nothing of its own beyond those values and the product id 26.
 */
package com.soldetix.muse.install.configurations;

/**
 * This class is responsible for MuseBrodart configuration.
 *
 */
public class BrodartConfigurator extends BridgeConfigurator
{
    /**
     * muse product to configure's id
     */
    public static int MUSE_PRODUCT_TO_CONFIGURE  = 26;

    /**
     * MUSE_BRODART config file 
     */
    public static final String MUSE_BRODART_PATH = "/brodart/MuseBrodart.xml";

    /**
     * MUSE_BRODART_CLIENT config file
     */
    public static final String MUSE_BRODART_CLIENT_PATH = "/brodart/client/MuseBrodartClient.xml";
    
    public BrodartConfigurator(String muse_home) throws ConfigurationException
    {
        // Every argument after muse_home is a constant, so every instance is set up the same way;
        // any ConfigurationException comes from the parent constructor.
        super( muse_home, 
               MUSE_BRODART_PATH,                
               MUSE_BRODART_CLIENT_PATH, 
               "/MUSE-BRODART-CONFIG", 
               "NAVIGATION_MANAGER_PORT", 
               "NAVIGATION_MANAGER_HOST", 
               "/brodart/servlet/MuseBrodart" );                                     
    }
    
}
