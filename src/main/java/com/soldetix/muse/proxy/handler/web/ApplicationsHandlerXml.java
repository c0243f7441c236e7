/*
 * Loads and saves the XML file that lists the proxy's web applications, passing the parsing to an
 * ApplicationsLoaderXml and the writing to an ApplicationsSaverXml, both built around this object.
 * The loader calls back here for the Applications registry, the parent WebContexts and the stored
 * definition list. The configuration path must be set before load or save; after a load, the
 * file's metadata is kept for later comparison.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApplicationsHandlerXml extends DataHandler {

  private Applications applications = null;
  
  private String configurationFilePath = null;
  
  private ConfigurationFileMetadata configurationFileMetadata = null;
  
  private List<ApplicationDefinition> applicationDefinitionsList = null;
  
  
  private ApplicationsLoaderXml configurationLoaderXml = null;
  
  private ApplicationsSaverXml configurationSaverXml = null;
  
  private WebContexts parentWebContexts = null;
  
  
  /**
   * Loader and saver get this instance, so they see later setter changes; the list starts empty
   * rather than null.
   */
  public ApplicationsHandlerXml(Applications applications, WebContexts parentWebContexts){
    this.applications = applications;
    
    this.parentWebContexts = parentWebContexts;
    
    configurationLoaderXml = new ApplicationsLoaderXml(this);
    configurationSaverXml = new ApplicationsSaverXml(this);
    
    applicationDefinitionsList = new ArrayList<ApplicationDefinition>();
  }


  /**
   * Returns a fresh parse without storing it in applicationDefinitionsList, though parsing may
   * still set the default context configuration file on applications.
   */
  public List<ApplicationDefinition> loadApplicationDefinitionsList() throws Exception{
    return configurationLoaderXml.loadApplicationDefinitionsList(configurationFilePath);
  }

  public void load() throws Exception{
    //first load only the application definitions list not the applications themselves
    applicationDefinitionsList = configurationLoaderXml.loadApplicationDefinitionsList(configurationFilePath);
    // The loader reads definitions back through getApplicationDefinitionsList, so the assignment
    // above must come first; a definition refused by the serial limit is logged and skipped, while
    // any other failure stops the loop.
    loadApplicationsByDefinitions();
    
    //save file metadata too
    configurationLoaderXml.saveConfigurationFileMetadata(configurationFilePath);
  }


  public void loadApplicationsByDefinitions() throws Exception{
    configurationLoaderXml.loadApplicationsByDefinitions();
  }

  /**
   * The built application is returned but not added to applications.
   */
  public WebContextApplication loadApplicationByDefinition(ApplicationDefinition applicationDefinition) throws Exception{
    return configurationLoaderXml.loadApplicationByDefinition(applicationDefinition);
  }


  public void save() throws Exception{
    configurationSaverXml.save(configurationFilePath);
  }


  public Applications getApplications() {
    return applications;
  }


  public void setApplications(Applications applications) {
    this.applications = applications;
  }


  public String getConfigurationFilePath() {
    return configurationFilePath;
  }


  /**
   * A null path or missing file makes load throw HandledException.
   */
  public void setConfigurationFilePath(String configurationFilePath) {
    this.configurationFilePath = configurationFilePath;
  }


  public void setConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata) {
    this.configurationFileMetadata = configurationFileMetadata;
  }


  public ConfigurationFileMetadata getConfigurationFileMetadata() {
    return configurationFileMetadata;
  }
  
  /**
   * Throws IOException when the path is null or the file is missing.
   */
  public void saveConfigurationFileMetadata() throws IOException{
    configurationLoaderXml.saveConfigurationFileMetadata(configurationFilePath);
  }


  public void setApplicationDefinitionsList(List<ApplicationDefinition> applicationDefinitionsList) {
    this.applicationDefinitionsList = applicationDefinitionsList;
  }


  public List<ApplicationDefinition> getApplicationDefinitionsList() {
    return applicationDefinitionsList;
  }


  public WebContexts getParentWebContexts() {
    return parentWebContexts;
  }
  
}
