/*
 * Configuration panel that reuses BridgeConfigurationPanel, passing
 * GrokkerConfigurator.MUSE_PRODUCT_TO_CONFIGURE to its constructor.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.GrokkerConfigurator;

public class GrokkerConfigurationPanel extends BridgeConfigurationPanel {
    public GrokkerConfigurationPanel() {
        super(GrokkerConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
    }
}
