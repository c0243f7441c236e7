/*
 * Configures one bridge product by passing BridgeConfigurator its server and client XML paths
 * under the install directory, a root element path, port and host element names and a servlet
 * path. It adds no behavior of its own.
 */
package com.soldetix.muse.install.configurations;

public class EncompassConfigurator  extends BridgeConfigurator {

	public static int MUSE_PRODUCT_TO_CONFIGURE = 13;
	
	public static final String MUSE_ENCOMPASS_PATH = "/encompass/MuseENCompass.xml";
	public static final String MUSE_ENCOMPASS_CLIENT_PATH = "/encompass/client/MuseENCompassClient.xml";
	
	public EncompassConfigurator(String muse_home) throws ConfigurationException {
		super(muse_home, MUSE_ENCOMPASS_PATH, MUSE_ENCOMPASS_CLIENT_PATH,
				"/MUSE-ENCOMPASS-CONFIG",
				"NAVIGATION_MANAGER_PORT",
				"NAVIGATION_MANAGER_HOST",
				"/encompass/servlet/MuseENCompass"
		);
	}
}
