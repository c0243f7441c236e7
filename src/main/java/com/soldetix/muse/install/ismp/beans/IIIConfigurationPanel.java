/*
 * Panel bean for the III product, giving its product constant to the bridge panel.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.IIIConfigurator;

public class IIIConfigurationPanel extends BridgeConfigurationPanel {

  public IIIConfigurationPanel() {
    super(IIIConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
  }
}
