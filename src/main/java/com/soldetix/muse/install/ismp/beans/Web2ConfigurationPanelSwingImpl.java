/*
 * Swing implementation that adds nothing to BridgeConfigurationPanelSwingImpl; all behavior is
 * inherited.
 */
package com.soldetix.muse.install.ismp.beans;

public class Web2ConfigurationPanelSwingImpl extends BridgeConfigurationPanelSwingImpl {
}
