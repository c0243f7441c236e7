/*
 * Configures the Mandarin bridge by giving the shared bridge configurator its properties file path
 * under the Muse home, no client file, and its port and host key names.
 */
package com.soldetix.muse.install.configurations;

/**
 * This class represents the configurations linked to the non-webapp muse product Mandarin bridge.
 * 
 */

public class MandarinConfigurator extends BridgeConfigurator {

	/**
	 * Product id that ProductConfigurator reads by reflection through getField, so it has to stay
	 * public and static.
	 */
	public static int  MUSE_PRODUCT_TO_CONFIGURE = 19;
	
	public static final String MUSE_MUSEZBRIDGE_PATH = "/mandarin/MuseMandarinBridge.properties";
	
	public static final String MUSE_MUSEZBRIDGE_CLIENT_PATH = null;
	
	public MandarinConfigurator(String muse_home) throws ConfigurationException {
		super(	muse_home,
				MandarinConfigurator.MUSE_MUSEZBRIDGE_PATH,
				MandarinConfigurator.MUSE_MUSEZBRIDGE_CLIENT_PATH,
				null,
				"navigationManagerPort",
				"navigationManagerHost",
				"");
	}

}
