package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.Z3950Configurator;

/**
 * This class ensures that the {@link Z3950Configurator} goes through the
 * {@link BridgeConfigurationPanel} process<br/>
 * <code>
 * <pre>
 * &lt;bean name="z3950-configuration-panel" class="com.soldetix.muse.install.ismp.beans.Z3950ConfigurationPanel" &gt;
 * </pre>
 * </code>
 */
public class Z3950ConfigurationPanel extends BridgeConfigurationPanel {

	/**
	 * Constructor
	 */
	public Z3950ConfigurationPanel() {
		// The panel differs from other bridge panels only by the product identifier it hands to
		// the shared configuration process.
		super(Z3950Configurator.MUSE_PRODUCT_TO_CONFIGURE);
	}

}
