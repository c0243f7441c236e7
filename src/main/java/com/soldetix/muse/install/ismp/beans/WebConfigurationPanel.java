/*
 * Bridge configuration panel bound to WebConfigurator.MUSE_PRODUCT_TO_CONFIGURE; everything else
 * is inherited.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.WebConfigurator;

public class WebConfigurationPanel extends BridgeConfigurationPanel {
	public WebConfigurationPanel() {
		super(WebConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
	}
}
