/*
 * Configures the Grokker bridge by passing its server and client XML paths, root element path,
 * port and host element names and servlet path to BridgeConfigurator.
 */
package com.soldetix.muse.install.configurations;

public class GrokkerConfigurator extends BridgeConfigurator {

	public static int MUSE_PRODUCT_TO_CONFIGURE = 27;
	public static final String MUSE_GROKKER_PATH = "/grokker/MuseGrokker.xml";
	public static final String MUSE_GROKKER_CLIENT_PATH = "/grokker/client/MuseGrokkerClient.xml";

	public GrokkerConfigurator(String muse_home) throws ConfigurationException {
		super(muse_home, MUSE_GROKKER_PATH, MUSE_GROKKER_CLIENT_PATH,
			  "/MUSE-GROKKER-CONFIG", "NAVIGATION_MANAGER_PORT",
			  "NAVIGATION_MANAGER_HOST", "/grokker/servlet/MuseGrokker");
	}

}
