// Stand-in for the installer host's product action support (com.installshield.product.ProductActionSupport),
// passed to the installer's product actions at install, uninstall and replace time.
package com.installshield.product;

import com.installshield.wizard.service.WizardServices;

public class ProductActionSupport {

    private final WizardServices services;

    public ProductActionSupport(WizardServices services) {
        this.services = services;
    }

    public WizardServices getServices() {
        return services;
    }

    public void logEvent(Object source, String type, Object message) {
        WizardServices.logEvent(services, source, type, message);
    }
}
