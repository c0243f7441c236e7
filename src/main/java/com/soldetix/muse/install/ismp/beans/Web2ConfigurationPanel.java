/*
 * Bridge configuration panel bound to Web2Configurator.MUSE_PRODUCT_TO_CONFIGURE; everything else
 * comes from BridgeConfigurationPanel.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.Web2Configurator;

public class Web2ConfigurationPanel extends BridgeConfigurationPanel {
	public Web2ConfigurationPanel() {
		super(Web2Configurator.MUSE_PRODUCT_TO_CONFIGURE);
	}
}
