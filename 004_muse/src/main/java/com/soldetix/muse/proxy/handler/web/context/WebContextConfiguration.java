package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *         The Web Context Configuration holds all the data and unique to a
 *         Web Context
 */
public class WebContextConfiguration {

  private WebContext                               webContext                          = null;

  /**
   * The Web Context configuration file name
   */
  private String                                   webContextConfigurationFileName     = null;

  /**
   * The Web Context Configuration File Metadata
   */
  private ConfigurationFileMetadata                configurationFileMetadata            = null;

  /**
   * The Web Context name
   */
  private String                                   name                                = null;

  /**
   * The Web Context description
   */
  private String                                   description                         = null;

  /**
   * The Web Context authentication timeout
   */
  private long                                     authenticationTimeout               = -1;

  /**
   * The Web Modules List
   */
  private WebModules                               webModules                          = null;

  /**
   * WebModules to Authenticated By Web Modules Relations
   */
  private List<WebModuleMapping>                   webModuleMappingsList               = null;

  /**
   * The Web Modules Authentication Relations List.
   */
  private WebModuleAuthenticationRelations         webModuleAuthenticationRelations    = null;

  /**
   * The File Sets list
   */
  private WebContextFileSets                       fileSets                            = null;

  /**
   * The MIME mappings map
   */
  private Map<String, WebContextMIMEMapping>       mimeMappingsMap                     = null;

  /**
   * The Web Context Configuration Loader Xml
   */
  private WebContextConfigurationLoaderXml         webContextConfigurationLoaderXml    = new WebContextConfigurationLoaderXml(this);

  /**
   * The Web Context Activation Rules
   */
  private WebContextActivationRules                webContextActivationRules           = null;

  /**
   * Constructor for a WebContexts
   */
  public WebContextConfiguration(WebContext webContext) {
    // The context must be set before defaults, since WebModules is built from it.
    this.webContext = webContext;
    this.initDefaultValues();
  }

  /**
   * Initializes the default values
   */
  private void initDefaultValues() {

    // name
    this.name = "";

    // description
    this.description = "";

    // authentication timeout
    this.authenticationTimeout = -1;

    // create Web Context Activation Rules
    this.webContextActivationRules = new WebContextActivationRules();

    // create Web Modules
    this.webModules = new WebModules(this.webContext);

    // create WebModulesRelations
    this.webModuleMappingsList = new ArrayList<WebModuleMapping>();

    // create Web Module Authentication Relations
    this.webModuleAuthenticationRelations = new WebModuleAuthenticationRelations();

    // create file set list
    this.fileSets = new WebContextFileSets();

    // create mime mappings HashMap
    this.mimeMappingsMap = new LinkedHashMap<String, WebContextMIMEMapping>();
  }

  /**
   * Sets the name
   *
   * @param name The web context name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the name
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * Get the authentication timeout
   * 
   * @return the authentication timeout, or the global WEB_AUTHENTICATION_TIMEOUT option when not set
   */
  public long getAuthenticationTimeout() {
    // Only exactly -1 means unset; other negative values or 0 are returned as configured.
    if (this.authenticationTimeout == -1) {
      return MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT");
    }
    return this.authenticationTimeout;
  }

  /**
   * Set the authentication timeout
   * 
   * @param authenticationTimeout
   */
  public void setAuthenticationTimeout(long authenticationTimeout) {
    // Passing -1 restores the global default.
    this.authenticationTimeout = authenticationTimeout;
  }

  /**
   * Returns the web modules mappings list
   * 
   * @return the web modules mappings list
   */
  public List<WebModuleMapping> getWebModuleMappingsList() {
    return this.webModuleMappingsList;
  }

  /**
   * Returns the web modules authentication relation list.
   * 
   * @return web modules authentication relation
   */
  public WebModuleAuthenticationRelations getWebModuleAuthenticationRelations() {
    return this.webModuleAuthenticationRelations;
  }

  /**
   * Get the list of file sets
   * 
   * @return the file sets list
   */
  public WebContextFileSets getFileSets() {
    return this.fileSets;
  }

  /**
   * @return the mimeMappings
   */
  public Map<String, WebContextMIMEMapping> getMimeMappingsMap() {
    return mimeMappingsMap;
  }

  /**
   * @return the webModules
   */
  public WebModules getWebModules() {
    return this.webModules;
  }

  /**
   * Returns the Web Context Configuration Loader Xml
   * 
   * @return the Web Context Configuration Loader Xml
   */
  public WebContextConfigurationLoaderXml getWebContextConfigurationLoaderXml() {
    return this.webContextConfigurationLoaderXml;
  }

  /**
   * Returns the WebContext
   * 
   * @return WebContext
   */
  public WebContext getWebContext() {
    return webContext;
  }

  /**
   * Returns the Web Context Configuration File
   * 
   * @return The Web Context Configuration File
   */
  public String getWebContextConfigurationFileName() {
    return webContextConfigurationFileName;
  }

  /**
   * Sets the Web Context Configuration File
   * 
   * @param webContextConfigurationFileName The Web Context Configuration File
   */
  public void setWebContextConfigurationFile(String webContextConfigurationFileName) {
    this.webContextConfigurationFileName = webContextConfigurationFileName;
  }

  /**
   * Gets the WebContextActivationRules object
   * 
   * @return WebContextActivationRules object
   */
  public WebContextActivationRules getWebContextActivationRules() {
    return webContextActivationRules;
  }

  /**
   * Sets the Configuration File Metadata
   * 
   * @param configurationFileMetadata The Configuration File Metadata
   */
  public void setConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata) {
    this.configurationFileMetadata = configurationFileMetadata;
  }

  /**
   * Get the configurationFileMetadata object.
   * 
   * @return configurationFileMetadata object.
   */
  public ConfigurationFileMetadata getConfigurationFileMetadata() {
    return configurationFileMetadata;
  }
}
