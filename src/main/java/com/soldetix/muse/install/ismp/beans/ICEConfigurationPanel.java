package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.configurations.ICEConfigurator;
import com.soldetix.muse.install.configurations.ProductConfigurator;
import com.soldetix.muse.install.utils.CertificatesPanelSwingImpl;

/**
 * Wizard bean for the ICE server page. It holds the description texts that the console and Swing
 * pages show, and acts as the description source for the certificates panels.
 */
public class ICEConfigurationPanel extends ConfigurationPanel implements CertificatesPanelSwingImpl.CertificatesPanelContainer {

  public ICEConfigurationPanel() {
    configurationName = "Configure ICE Server";
  }


  /**
   * Only the port and secure-connection descriptions have defaults; the certificate descriptions
   * start out null until they are set.
   */
  private String icePortDescr = "ICE Port";
  private String iceUseSecureConnectionDescr = "Indicates that SSL is to be used for communication with ICE";
  // certificate panel stuff
  private String aliasesListDescr;
  private String importFromDescr;
  private String exportToDescr;
  private String browseForCertDescr;
  private String browseForCertToExportDescr;
  private String keystorePasswordDescr;
  private String certificateDescrDescr;
  private String removeCertDescr;
  private String importCertDescr;
  private String exportCertDescr;
  private String loadKeystoreDescr;
  private String securityCertificatesDescr;

  private ICEConfigurator iceConfigurator = null;


  public String getIcePortDescr() {
    return icePortDescr;
  }


  /**
   * Sets the same field as setIcePortDescr; only the method name differs.
   */
  public void setICEPortDescr(String icePortDescr) {
    this.icePortDescr = icePortDescr;
  }


  public ICEConfigurator getICEConfigurator() {
    if (iceConfigurator == null) {
      // The configurator is fetched from the configuration manager on first use and cached after
      // that.
      iceConfigurator = (ICEConfigurator) getCfgMng().getProductConfigurator(ICEConfigurator.MUSE_PRODUCT_TO_CONFIGURE);
    }
    return iceConfigurator;
  }


  /**
   * Getter for property iceUseSecureConnectionDescr.
   *
   * @return Value of property iceUseSecureConnectionDescr.
   */
  public String getIceUseSecureConnectionDescr() {
    return iceUseSecureConnectionDescr;
  }


  /**
   * Setter for property iceUseSecureConnectionDescr.
   *
   * @param iceUseSecureConnectionDescr New value of property iceUseSecureConnectionDescr.
   */
  public void setIceUseSecureConnectionDescr(String iceUseSecureConnectionDescr) {
    this.iceUseSecureConnectionDescr = iceUseSecureConnectionDescr;
  }


  public String getAliasesListDescr() {
    return aliasesListDescr;
  }


  public void setAliasesListDescr(String aliasesListDescr) {
    this.aliasesListDescr = aliasesListDescr;
  }


  public String getBrowseForCertDescr() {
    return browseForCertDescr;
  }


  public void setBrowseForCertDescr(String browseForCertDescr) {
    this.browseForCertDescr = browseForCertDescr;
  }


  public String getCertificateDescrDescr() {
    return certificateDescrDescr;
  }


  public void setCertificateDescrDescr(String certificateDescrDescr) {
    this.certificateDescrDescr = certificateDescrDescr;
  }


  /**
   * Getter for property iceConfigurator.
   *
   * @return Value of property iceConfigurator.
   */
  public com.soldetix.muse.install.configurations.ICEConfigurator getIceConfigurator() {
    // Unlike getICEConfigurator, this never loads the configurator, so it returns null until the
    // configurator is set or loaded.
    return iceConfigurator;
  }


  /**
   * Setter for property iceConfigurator.
   *
   * @param iceConfigurator New value of property iceConfigurator.
   */
  public void setIceConfigurator(com.soldetix.muse.install.configurations.ICEConfigurator iceConfigurator) {
    this.iceConfigurator = iceConfigurator;
  }


  public String getImportFromDescr() {
    return importFromDescr;
  }


  public void setImportFromDescr(String importFromDescr) {
    this.importFromDescr = importFromDescr;
  }


  public String getKeystorePasswordDescr() {
    return keystorePasswordDescr;
  }


  public void setKeystorePasswordDescr(String keystorePasswordDescr) {
    this.keystorePasswordDescr = keystorePasswordDescr;
  }


  public String getLoadKeystoreDescr() {
    return loadKeystoreDescr;
  }


  public void setLoadKeystoreDescr(String loadKeystoreDescr) {
    this.loadKeystoreDescr = loadKeystoreDescr;
  }


  public String getRemoveCertDescr() {
    return removeCertDescr;
  }


  public void setRemoveCertDescr(String removeCertDescr) {
    this.removeCertDescr = removeCertDescr;
  }


  /**
   * Setter for property icePortDescr.
   *
   * @param icePortDescr New value of property icePortDescr.
   */
  public void setIcePortDescr(String icePortDescr) {
    this.icePortDescr = icePortDescr;
  }


  public String getImportCertDescr() {
    return importCertDescr;
  }


  public void setImportCertDescr(String importCertDescr) {
    this.importCertDescr = importCertDescr;
  }


  public com.soldetix.muse.install.configurations.ProductConfigurator getProductConfigurator() {
    // Loads the configurator on demand.
    return this.getICEConfigurator();
  }


  /**
   * Getter for property securityCertificatesDescr.
   *
   * @return Value of property securityCertificatesDescr.
   */
  public String getSecurityCertificatesDescr() {
    return securityCertificatesDescr;
  }


  /**
   * Setter for property securityCertificatesDescr.
   *
   * @param securityCertificatesDescr New value of property securityCertificatesDescr.
   */
  public void setSecurityCertificatesDescr(String securityCertificatesDescr) {
    this.securityCertificatesDescr = securityCertificatesDescr;
  }


  /**
   * Getter for property exportCertDescr.
   *
   * @return Value of property exportCertDescr.
   */
  public String getExportCertDescr() {
    return exportCertDescr;
  }


  /**
   * Setter for property exportCertDescr.
   *
   * @param exportCertDescr New value of property exportCertDescr.
   */
  public void setExportCertDescr(String exportCertDescr) {
    this.exportCertDescr = exportCertDescr;
  }


  /**
   * Getter for property exportToDescr.
   *
   * @return Value of property exportToDescr.
   */
  public String getExportToDescr() {
    return exportToDescr;
  }


  /**
   * Setter for property exportToDescr.
   *
   * @param exportToDescr New value of property exportToDescr.
   */
  public void setExportToDescr(String exportToDescr) {
    this.exportToDescr = exportToDescr;
  }


  /**
   * Getter for property browseForCertToExportDescr.
   *
   * @return Value of property browseForCertToExportDescr.
   */
  public String getBrowseForCertToExportDescr() {
    return browseForCertToExportDescr;
  }


  /**
   * Setter for property browseForCertToExportDescr.
   *
   * @param browseForCertToExportDescr New value of property browseForCertToExportDescr.
   */
  public void setBrowseForCertToExportDescr(String browseForCertToExportDescr) {
    this.browseForCertToExportDescr = browseForCertToExportDescr;
  }
}
