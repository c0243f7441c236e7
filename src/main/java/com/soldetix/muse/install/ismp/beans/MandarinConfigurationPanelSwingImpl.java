/*
 * Swing form that inherits all of its behaviour from the bridge Swing implementation.
 */
package com.soldetix.muse.install.ismp.beans;

public class MandarinConfigurationPanelSwingImpl extends BridgeConfigurationPanelSwingImpl {
      	
}
