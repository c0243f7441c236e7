package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.BridgeConfigurator;
import com.soldetix.muse.install.configurations.ProductConfigurator;

/**
 *  Wizard bean to edit bridge configuration parameters.<br>
 *  Must be included in a wizard.<br>
 *  Depends on the following classes that handle the actual configuration :<br>
 *   - @see com.soldetix.muse.install.configurations.BridgeConfigurator<br> 
 */
public class BridgeConfigurationPanel extends ConfigurationPanel {
    
    
    private String portDescr = null;  // description of the port edited by this panel
    private String hostDescr = null;  // description of the host  edited by this panel   
    
    private String ICEPortDescr = null;  // description of the ICE port edited by this panel
    private String ICEHostDescr = null;  // description of the ICE host edited by this panel   
    /**
     * Descriptions of the navigation manager fields; like the others they stay null until a wizard
     * property sets them, and the console editors take them as shown.
     */
    private String navigationManagerHostDescr = null;
    private String navigationManagerPortDescr = null;
    private String navigationManagerModeDescr = null;
    /**
     * Description shown for the secure-connection switch; null until set through the bean
     * property.
     */
    private String useSecureConnectionDescription = null;
    
    /** MUSE product which is configured by this panel */
    private int MUSE_PRODUCT_TO_CONFIGURE;
    
    
    
    /**
     * The product id is kept as given and used later only to look up the configurator, so an id
     * unknown to the configuration manager only shows up on the first getBridgeConfigurator call.
     */
    public BridgeConfigurationPanel(int MUSE_PRODUCT_TO_CONFIGURE) {
        super();
        this.MUSE_PRODUCT_TO_CONFIGURE = MUSE_PRODUCT_TO_CONFIGURE;
    }
    
    
    
    private BridgeConfigurator bridgeConfigurator = null;
    /**
     * Lazily fetched and cached: the first call asks the configuration manager, later calls return
     * that same object, so every editor built from this panel works on one configurator.
     */
    public BridgeConfigurator getBridgeConfigurator() {
        if (bridgeConfigurator == null) {
            // The cast assumes the configurator registered for this product is a
            // BridgeConfigurator; any other type fails here with a ClassCastException.
            bridgeConfigurator  = (BridgeConfigurator)getCfgMng().getProductConfigurator(MUSE_PRODUCT_TO_CONFIGURE);        
        }        
        return bridgeConfigurator;
    }
    
    
    
    
    /**
     * Returns description of the host to be edited
     */    
    public String getHostDescr() {
        return hostDescr;
    }


    
    /**
     * Set description of the host to be edited
     * @param hostDescr description of the edited parameter
     */
    public void setHostDescr(String hostDescr) {
        this.hostDescr = hostDescr;
    }



    /**
     * Returns description of the port to be edited
     */ 
    public String getPortDescr() {
        return portDescr;
    }



    /**
     * Set description of the port to be edited
     * @param portDescr description of the edited parameter
     */
    public void setPortDescr(String portDescr) {
        this.portDescr = portDescr;
    }	



    /**
     * Returns the product configurator handled by this panel
     */
    public ProductConfigurator getProductConfigurator() {
        // Delegates to the cached bridge configurator so the base panel and this class share the
        // same instance.
        return getBridgeConfigurator();
    }
    
    
    public String getICEHostDescr() {
        return ICEHostDescr;
    }



    public void setICEHostDescr(String hostDescr) {
        this.ICEHostDescr = hostDescr;
    }

    public String getICEPortDescr() {
        return ICEPortDescr;
    }



    public void setICEPortDescr(String portDescr) {
        this.ICEPortDescr = portDescr;
    }


    public String getUseSecureConnectionDescription() {
        return useSecureConnectionDescription;
    }



    public void setUseSecureConnectionDescription(String useSecureConnectionDescription) {
        this.useSecureConnectionDescription = useSecureConnectionDescription;
    }
    
    /**
     * Decides whether the host and port editors exist at all; the console panel asks this both
     * when building editors and when committing, so the answer must not change between the two.
     */
    public boolean getImplementsClient(){
        return getBridgeConfigurator().getImplementsClient();
    }

    public String getNavigationManagerHostDescr() {
        return navigationManagerHostDescr;
    }

    public void setNavigationManagerHostDescr(String navigationManagerHostDescr) {
        this.navigationManagerHostDescr = navigationManagerHostDescr;
    }

    public String getNavigationManagerModeDescr() {
        return navigationManagerModeDescr;
    }

    public void setNavigationManagerModeDescr(String navigationManagerModeDescr) {
        this.navigationManagerModeDescr = navigationManagerModeDescr;
    }

    public String getNavigationManagerPortDescr() {
        return navigationManagerPortDescr;
    }

    public void setNavigationManagerPortDescr(String navigationManagerPortDescr) {
        this.navigationManagerPortDescr = navigationManagerPortDescr;
    }
    
    
} // end BridgeConfigurationPanel
