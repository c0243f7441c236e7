/*
 * Swing page for the Brodart panel; it reuses the bridge page behaviour unchanged.
 */
package com.soldetix.muse.install.ismp.beans;

public class BrodartConfigurationPanelSwingImpl extends BridgeConfigurationPanelSwingImpl
{

}
