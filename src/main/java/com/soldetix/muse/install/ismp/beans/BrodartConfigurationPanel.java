/*
 * Bridge configuration panel bound to the product constant
 * BrodartConfigurator.MUSE_PRODUCT_TO_CONFIGURE, which is passed to the superclass.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.BrodartConfigurator;

public class BrodartConfigurationPanel extends BridgeConfigurationPanel
{
	public BrodartConfigurationPanel()
	{
        super(BrodartConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
	}
}
