/*
 * Adds nothing to BridgeConfigurationPanelConsoleImpl and inherits all its behaviour unchanged.
 */
package com.soldetix.muse.install.ismp.beans;

public class BrodartConfigurationPanelConsoleImpl extends BridgeConfigurationPanelConsoleImpl
{
} // class BrodartConfigurationPanelConsoleImpl
