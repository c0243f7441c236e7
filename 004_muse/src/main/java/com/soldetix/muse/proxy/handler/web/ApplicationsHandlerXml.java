package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is the applications file interface for the
 * set of applications of the MuseProxy server
 *
 */
public class ApplicationsHandlerXml extends DataHandler
{
  // the Applications object for this object
  private Applications applications = null;


  // the absolute path for the xml configuration file
  private String configurationFilePath = null;
  // the metadata for the configuration file
  private ConfigurationFileMetadata configurationFileMetadata = null;

  // the application definitions list
  private List<ApplicationDefinition> applicationDefinitionsList = null;

  // the ApplicationsLoaderXml for this Applications extension
  private ApplicationsLoaderXml configurationLoaderXml = null;
  // the ApplicationsSaverXml for this Applications extension
  private ApplicationsSaverXml configurationSaverXml = null;



  /**
   * This is the constructor for this class
   *
   * @param applications the Applications reference
   */
  public ApplicationsHandlerXml(Applications applications)
  {
    // The loader and saver receive this handler, so they should be created after the applications
    // reference is set.
    this.applications = applications;

    configurationLoaderXml = new ApplicationsLoaderXml(this);
    configurationSaverXml  = new ApplicationsSaverXml(this);
    
    // The list starts empty and is replaced by a new list on each load, not appended to.
    applicationDefinitionsList = new ArrayList<ApplicationDefinition>();
  }


  
  /**
   * This method loads the list of application definitions
   * 
   * @return the application definitions list
   * @throws Exception
   */  
  public List<ApplicationDefinition> loadApplicationDefinitionsList() throws Exception
  {
    // Reads the definitions without storing them in this handler or loading any application.
    return configurationLoaderXml.loadApplicationDefinitionsList(configurationFilePath);
  }



  /**
   * This method initialize the applications member with the values from the xml file
   *
   */
  public void load() throws Exception
  {
    // load the applications definitions list
    applicationDefinitionsList =  configurationLoaderXml.loadApplicationDefinitionsList(configurationFilePath);

    // load the applications by definitions
    loadApplicationsByDefinitions();

    // add to metadata list the metadata for configuration file
    configurationLoaderXml.saveConfigurationFileMetadata(configurationFilePath);
  }
  

  
/**
   * This method loads the applications by class definitions
   * 
   * @throws Exception
   */  
  public void loadApplicationsByDefinitions() throws Exception
  {
    configurationLoaderXml.loadApplicationsByDefinitions();
  } 
  
  
 
  /**
   * This method loads an application by definition (definition contains: identifier, class, configuration directory, configuration file)
   * 
   * @throws Exception
   */
  public WebContextApplication loadApplicationByDefinition(ApplicationDefinition applicationDefinition) throws Exception
  {
    return configurationLoaderXml.loadApplicationByDefinition(applicationDefinition);
  }


  
  /**
   * This method save the applications  with values in xml file
   *
   */
  public void save() throws Exception
  {
    // Writes to the same path that was loaded; setConfigurationFilePath must be called before load
    // or save.
    configurationSaverXml.save(configurationFilePath);
  }   



  /**
   * This method returns the <I>applications</I> property
   *
   * @return the Applications object  
   */
  public Applications getApplications()
  {
    return applications;
  }



  /**
   * This method sets the <I>applications</I> property
   *
   * @param applications the Applications object  
   */
  public void setApplications(Applications applications)
  {
    this.applications = applications;
  }



  /**
   * This method returns the <I>configurationFilePath </I> property
   *
   * @return the absolute path of the xml configuration file
   */
  public String getConfigurationFilePath()
  {
    return configurationFilePath;
  }



  /**
   * This method sets the <I>configurationFilePath </I> property
   *
   * @param configurationFilePath  the absolute path of the xml configuration file
   */
  public void setConfigurationFilePath(String configurationFilePath)
  {
    this.configurationFilePath = configurationFilePath;
  }
  
  
  /**
   * This method sets the <I>configurationFileMetadata</I> property
   *
   * @param  configurationFileMetadata the metadata for the configuration file
   */
  public void setConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata)
  {
    this.configurationFileMetadata = configurationFileMetadata;
  }
  
  
  /**
   * This method returns the <I>configurationFileMetadata</I> property
   *
   * @return the metadata for the configuration file
   */
  public ConfigurationFileMetadata getConfigurationFileMetadata()
  {
    return configurationFileMetadata;
  } 
  

  /**
   * This method saves the metadata for the configuration file
   *
   */  
  public void saveConfigurationFileMetadata() throws IOException
  {
    configurationLoaderXml.saveConfigurationFileMetadata(configurationFilePath);
  }
  
  
  /**
   * This method sets the <I>applicationDefinitionsList </I> property
   *
   * @param applicationDefinitionsList the application definitions list
   */  
  public void setApplicationDefinitionsList(List<ApplicationDefinition> applicationDefinitionsList)
  {
    this.applicationDefinitionsList = applicationDefinitionsList;
  }



  /**
   * This method returns the <I>applicationDefinitionsList</I> property
   *
   * @return the applications definitions list
   */  
  public List<ApplicationDefinition> getApplicationDefinitionsList()
  {
    return applicationDefinitionsList;
  }
}
