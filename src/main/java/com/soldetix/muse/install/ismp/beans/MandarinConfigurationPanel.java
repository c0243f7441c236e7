/*
 * Configuration panel that passes the Mandarin configurator's product constant to the bridge panel
 * constructor and adds nothing else.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.MandarinConfigurator;

public class MandarinConfigurationPanel extends BridgeConfigurationPanel {

	public MandarinConfigurationPanel(){
    	super(MandarinConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
    }
	

}
