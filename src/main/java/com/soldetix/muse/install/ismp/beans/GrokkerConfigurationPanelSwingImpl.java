/*
 * Adds nothing to BridgeConfigurationPanelSwingImpl, so all behavior is inherited.
 */
package com.soldetix.muse.install.ismp.beans;

public class GrokkerConfigurationPanelSwingImpl extends BridgeConfigurationPanelSwingImpl {}
