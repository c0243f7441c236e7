/*
 * Configures a bridge product with id 36 by handing BridgeConfigurator its server and client file
 * paths, its root path, its port and host element names and a servlet path.
 */
package com.soldetix.muse.install.configurations;

public class IIIConfigurator extends BridgeConfigurator
{
    public static int MUSE_PRODUCT_TO_CONFIGURE = 36;
    public static final String MUSE_BRODART_PATH = "/iii/MuseIII.xml";
    public static final String MUSE_BRODART_CLIENT_PATH = "/iii/client/MuseIIIClient.xml";
    public IIIConfigurator(String muse_home) throws ConfigurationException
    {
        super(muse_home,MUSE_BRODART_PATH,MUSE_BRODART_CLIENT_PATH,"/MUSE-III-CONFIG","NAVIGATION_MANAGER_PORT","NAVIGATION_MANAGER_HOST","/iii/servlet/MuseIII");
    }
}
