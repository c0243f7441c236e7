/*
 * Configures the web2 bridge by passing BridgeConfigurator the web2 server and client XML paths,
 * the config root element, the navigation manager port and host element names, and the servlet
 * path.
 */
package com.soldetix.muse.install.configurations;

public class Web2Configurator extends BridgeConfigurator {
    public static int MUSE_PRODUCT_TO_CONFIGURE = 11;
    public static final String MUSE_WEB2_PATH = "/web2/MuseWeb2.xml";
    public static final String MUSE_WEB2_CLIENT_PATH = "/web2/client/MuseWeb2Client.xml";
    
    
    public Web2Configurator(String muse_home) throws ConfigurationException {
        super(muse_home, MUSE_WEB2_PATH, MUSE_WEB2_CLIENT_PATH, "/MUSE-WEB2-CONFIG", "NAVIGATION_MANAGER_PORT", "NAVIGATION_MANAGER_HOST", "/web2/servlet/MuseWeb2");
    }
}
