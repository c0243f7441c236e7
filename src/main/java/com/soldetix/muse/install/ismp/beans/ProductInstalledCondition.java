/*
 * A wizard condition that is true when the product with the UID property is registered at the
 * current install location. It checks the current registry first and then falls back to the legacy
 * registry. Registry and product services are fetched on the first evaluation and kept in static
 * fields, which every instance then shares. isInstalled lets other code set the UID and evaluate
 * the condition directly.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;

/**
 * Condition checking if the product with the given UID is installed.
 */

public class ProductInstalledCondition extends com.installshield.wizard.WizardBeanCondition {
	public String defaultName() {
		return "Is Product Installed Condition";
	}

	public String describe() {
		return "Determines if the product with the specified UID is installed";
	}

	private static com.installshield.product.service.registry.RegistryService reg = null;
	private static com.installshield.product.service.product.ProductService prodService = null;

	/**
	 * Services are looked up only while reg is null. If the lookup fails, the error is reported
	 * and the fields stay null, so the next evaluation tries again.
	 */
	protected boolean evaluateTrueCondition() {
		if(reg == null) {
			try {
				reg=(com.installshield.product.service.registry.RegistryService)getWizardBean().getService("registryService");
				prodService=(com.installshield.product.service.product.ProductService)getWizardBean().getService("productService");
			}
			catch(com.installshield.wizard.service.ServiceException ex) {
				Util.processException(getWizardBean().getServices(),this,ex,"err");
			}
		}
		
		try {
			com.installshield.product.SoftwareObjectKey sok=new com.installshield.product.SoftwareObjectKey();
			sok.setUID(UID);
			String installedLocation = Util.getInstallLocation(prodService, reg); 
			// A non-negative instance number means the product is registered at that location.
			int installInstance = reg.getInstalledInstance(sok,installedLocation);
			if (installInstance >= 0) {
				return true;
			} else {
				// fall back to the legacy registry
				try {
					// Any exception in this fallback is ignored and the condition evaluates to
					// false.
					com.installshield.product.service.legacyregistry.LegacyRegistryService legacyRegistryService =
								(com.installshield.product.service.legacyregistry.LegacyRegistryService)
									getWizardBean().getService("legacyregistryService");
					legacyRegistryService.initializeRegistry();
					// I will use the newest VPD instance
					com.installshield.product.LegacySoftwareObject legacySoftwareObject =
							legacyRegistryService.getNewestSoftwareObject(Util.getUID(prodService, reg));
					String locationFromVPD = legacySoftwareObject.getInstallLocation();
					int legacyInstallInstance = legacyRegistryService.getInstalledInstance(sok, locationFromVPD);
					return (legacyInstallInstance >= 0);
				} catch (Exception ex) {
				}
			}
		} catch(com.installshield.wizard.service.ServiceException ex) {
			Util.processException(getWizardBean().getServices(),this,ex,"err");
		}
		return false;
	}

	/**
	 * method which can be called by other actions to check if a product is installed
	 *
	 */
	public boolean isInstalled(String uid) {
		// Overwrites the UID property, so later evaluations of this condition also check this UID.
		this.UID = uid;
		return evaluateTrueCondition();
	}

	public void build(com.installshield.wizard.WizardBuilderSupport support) {
		super.build(support);
		// Declares the registry service as required in the built installer.
		support.putRequiredService("registryService");
	}

	private String UID = null;
	public String getUID() {
		return this.UID;
	}

	public void setUID(String uid) {
		this.UID = uid;
	}

}
