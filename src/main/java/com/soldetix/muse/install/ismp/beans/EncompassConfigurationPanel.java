package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.EncompassConfigurator;

/**
 * wizard panel
 *
 *
 * @see com.installshield.wizard.WizardBeanEvent
 */
public class EncompassConfigurationPanel extends BridgeConfigurationPanel {

    /** Default constructor. */
    public EncompassConfigurationPanel()
    {
        // Configures the same bridge panel for the product named by this constant.
        super( EncompassConfigurator.MUSE_PRODUCT_TO_CONFIGURE );
    }


} // end class
