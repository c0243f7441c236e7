package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ModulesConfigurator;
import com.soldetix.muse.install.configurations.ProductConfigurator;

/**
 * Configuration page for the Muse modules: the modules ICE settings and their security
 * certificates keystore.
 */
public class ModulesPanel extends ConfigurationPanel {

  /**
   * Default text for the certificates editor. The console implementation reads it once in
   * initialize, so a later set does not reach an editor that is already built.
   */
  private String securityCertificatesDescr = "The security certificates trusted by the Muse modules.";

  private ModulesConfigurator modulesConfigurator = null;

  public ModulesPanel() {
    configurationName = "Configure Muse Modules";
  }

  /**
   * Fetched from the configuration manager on first use and kept after that.
   */
  public ModulesConfigurator getMODULESConfigurator() {
    if (modulesConfigurator == null) {
      modulesConfigurator = (ModulesConfigurator) getCfgMng().getProductConfigurator(ModulesConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
    }
    return modulesConfigurator;
  }

  /**
   * Returns the same cached configurator, so every caller shares one instance.
   */
  public ProductConfigurator getProductConfigurator() {
    return getMODULESConfigurator();
  }

  public String getSecurityCertificatesDescr() {
    return securityCertificatesDescr;
  }

  public void setSecurityCertificatesDescr(String securityCertificatesDescr) {
    this.securityCertificatesDescr = securityCertificatesDescr;
  }
}
