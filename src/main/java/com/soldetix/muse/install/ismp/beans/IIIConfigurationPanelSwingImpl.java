/*
 * Swing view for the III panel, using the bridge Swing panel unchanged.
 */
package com.soldetix.muse.install.ismp.beans;

public class IIIConfigurationPanelSwingImpl extends BridgeConfigurationPanelSwingImpl {

  public IIIConfigurationPanelSwingImpl() {
    super();
  }


}
