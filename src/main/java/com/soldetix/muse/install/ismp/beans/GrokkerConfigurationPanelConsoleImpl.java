/*
 * Adds nothing to BridgeConfigurationPanelConsoleImpl, so all behavior is inherited.
 */
package com.soldetix.muse.install.ismp.beans;

public class GrokkerConfigurationPanelConsoleImpl extends BridgeConfigurationPanelConsoleImpl {}
