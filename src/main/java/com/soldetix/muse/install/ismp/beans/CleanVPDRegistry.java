/*
 * A wizard bean that finds the location of a previous installation and, when that location has no
 * "uninstall" subdirectory, deletes the registry's VPD .script and .properties files and
 * reinitializes the registry. The location comes first from Util.getInstallLocation and falls back
 * to the newest legacy registry entry. execute does this work at most once per bean instance, and
 * any exception is logged rather than rethrown. build declares the registry and product services
 * plus any configured class names as requirements.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.service.legacyregistry.LegacyRegistryService;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.File;

public class CleanVPDRegistry extends WizardBean {

    private String[] requiredClassNames = new String[0];
    /**
     * After the first execute call sets this, every later call on the same instance returns
     * immediately.
     */
    boolean executedExecuteFunction = false;

    public void execute(WizardBeanEvent event) {
        if (executedExecuteFunction) {
            return;
        }
        executedExecuteFunction = true;

        String installLocation = "";

        try {
            ProductService productService = (ProductService) getService("productService");
            RegistryService registryService = (RegistryService) getService("registryService");

            String locationFromVPD = "";
            try {
                ProductService productservice = (ProductService) getServices().getService("productService");
                LegacyRegistryService legacyregistryservice = (LegacyRegistryService) getService("legacyregistryService");
                legacyregistryservice.initializeRegistry();
                LegacySoftwareObject legacysoftwareobject = legacyregistryservice.getNewestSoftwareObject(Util.getUID(productService, registryService));
                locationFromVPD = legacysoftwareobject.getInstallLocation();
            } catch (Exception e) {
            }

            installLocation = Util.getInstallLocation(productService, registryService);

            // The legacy location is used only when the primary lookup returns an empty string; if
            // both are empty, nothing is deleted.
            if ("".equals(installLocation)) {
                installLocation = locationFromVPD;
            }

            if (!"".equals(installLocation)) {
                File f = new File(installLocation + File.separator + "uninstall");

                if (!f.exists()) {
                    // finalizeRegistry runs before the files are deleted and initializeRegistry
                    // after, so the deletion happens between the two calls.
                    registryService.finalizeRegistry();
                    String vpdFileName = registryService.getVpdFileName();

                    // Both file names are built by appending a suffix to the registry's VPD file
                    // name.
                    File vpdScriptFile = new File(vpdFileName + ".script");
                    if (vpdScriptFile.exists()) {
                        vpdScriptFile.delete();

                        vpdScriptFile.delete();
                    }

                    File vpdPropFile = new File(vpdFileName + ".properties");
                    if (vpdPropFile.exists()) {
                        vpdPropFile.delete();

                        vpdPropFile.delete();
                    }

                    registryService.initializeRegistry();
                }
            }
        } catch (Exception ex) {
            // Any failure in the lookup or the cleanup ends up here and is logged and processed;
            // execute still returns normally.
            Util.logWizardEvent(this, "Error while trying to find the previous installation of the specified product.\n" + ex.getMessage());
            Util.processException(getServices(), this, ex, "err");
        }
    }

    public void build(WizardBuilderSupport support) {
        super.build(support);
        support.putRequiredService("registryService");
        support.putRequiredService("productService");
        // Each configured class name is added as a required class; the array must be non-null
        // because it is iterated directly.
        for (int i = 0; i < requiredClassNames.length; i++) {
            Util.addRequiredClass(this, support, requiredClassNames[i]);
        }
    }

    public String[] getRequiredClassNames() {
        return this.requiredClassNames;
    }

    public void setRequiredClassNames(String[] requiredClassNames) {
        this.requiredClassNames = requiredClassNames;
    }
}
