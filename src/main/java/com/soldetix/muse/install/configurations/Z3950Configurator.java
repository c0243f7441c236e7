/*
 * Configures the z3950 bridge by giving BridgeConfigurator the MuseZBridge.properties path under
 * muse_home and the navigationManagerPort and navigationManagerHost property names.
 */
package com.soldetix.muse.install.configurations;

public class Z3950Configurator extends BridgeConfigurator
{
	public static int MUSE_PRODUCT_TO_CONFIGURE = 5;

	public static final String MUSE_MUSEZBRIDGE_PATH = "/z3950/MuseZBridge.properties";
	public static final String MUSE_MUSEZBRIDGE_CLIENT_PATH = null;

	public Z3950Configurator(String muse_home) throws ConfigurationException
	{
		super(muse_home, MUSE_MUSEZBRIDGE_PATH, MUSE_MUSEZBRIDGE_CLIENT_PATH, null, "navigationManagerPort", "navigationManagerHost", "");
	}
}
