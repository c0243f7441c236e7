/*
 * Console form that inherits all of its behaviour from the bridge console implementation.
 */
package com.soldetix.muse.install.ismp.beans;

public class MandarinConfigurationPanelConsoleImpl extends BridgeConfigurationPanelConsoleImpl{
    	
}
