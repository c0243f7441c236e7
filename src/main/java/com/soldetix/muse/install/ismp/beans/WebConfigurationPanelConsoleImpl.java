/*
 * Console implementation that adds nothing to BridgeConfigurationPanelConsoleImpl; all behavior is
 * inherited.
 */
package com.soldetix.muse.install.ismp.beans;

public class WebConfigurationPanelConsoleImpl extends BridgeConfigurationPanelConsoleImpl {
	
}
