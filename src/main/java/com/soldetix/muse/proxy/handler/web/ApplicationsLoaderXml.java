package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfigurationLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the applications XML into ApplicationDefinition entries, then builds and configures a
 * WebContextApplication for each of them.
 */
public class ApplicationsLoaderXml {

  private ApplicationsHandlerXml parent = null;
  
  
  public ApplicationsLoaderXml(ApplicationsHandlerXml parent) {
    this.parent = parent;
  }
  
  
  /**
   * Loads the application definitions from a XML configuration file.
   * 
   * @param configurationFilePath String 
   * @throws HandledException
   * @return the list of application definitions
   */
  public List<ApplicationDefinition> loadApplicationDefinitionsList(String configurationFilePath)throws Exception {

    // A null path and a missing file are both reported as HandledException, which is passed up
    // unwrapped.
    if(configurationFilePath == null) {
      throw new HandledException("Invalid Applications configuration file: \"null\".");
    }

    File applicationsFile = new File(configurationFilePath);
    // new File never returns null, so only exists() decides here.
    if((applicationsFile == null) || (applicationsFile.exists() == false)) {
      throw new HandledException("Invalid Applications configuration file: \"" + configurationFilePath + "\".");
    }

    // checks if the XML file is valid
    Document applicationsDocument = null;
    try{
      applicationsDocument = ICEXmlUtil.createXmlDocument(applicationsFile, false);
    }
    catch(Exception e){
      // Parse errors are wrapped with the file path so the configuration problem can be traced.
      throw new HandledException("Invalid \"" + configurationFilePath + "\" XML Applications configuration file: " + e.getMessage());
    }

    Element documentRootElement = applicationsDocument.getDocumentElement() ;

    List<ApplicationDefinition> applicationDefinitionsList = new ArrayList<ApplicationDefinition>();

    // the XML file is correct - so load the Applications
    try {
      // first must parse 
      // 1. the DEFAULT_CONFIGURATION_FILE , besides other configuration data
      // 2. the list of Applications paths and then parse the Application definitions using the configuration file 

      parseRootElement(applicationDefinitionsList, documentRootElement);

      return applicationDefinitionsList;
    }
    catch(HandledException he){
      // Rethrown as it is so its message is not wrapped a second time by the generic handler
      // below.
      throw he;
    }
    catch (Exception e) {
      throw new HandledException("Cannot load XML Applications configuration file: \"" + configurationFilePath + "\" : " + e.getMessage());
    }
  }
  
  
  
  /**
   * Parses the root node.
   *
   * @param applicationDefinitions List
   * @param rootElement Element
   */

  private void parseRootElement(List<ApplicationDefinition> applicationDefinitions, Element rootElement) throws Exception {

    // Only direct children of the root are read; unknown element names are ignored.
    for(Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()){

            // skips non-element nodes
            if(currentNode.getNodeType() != Node.ELEMENT_NODE){
                continue;
            }

            String currentNodeName = currentNode.getNodeName();

            // checks if the current node is APPLICATIONS
            if("APPLICATIONS".equals(currentNodeName)){
                parseApplications(applicationDefinitions, (Element)currentNode);
            }
            else if ("APPLICATION_DEFAULT_CONFIGURATION_FILE".equals(currentNodeName)) { // optional
              
              // A blank default file is ignored and keeps any earlier value. Order matters:
              // APPLICATION entries parsed before this element do not get the default.
              String defaultContextConfigurationFile = ICEXmlUtil.getNodeValue(currentNode).trim();
              if(defaultContextConfigurationFile.length() > 0){
                // Stored on the shared registry, so it persists across reloads unless a later file
                // sets another value.
                parent.getApplications().setDefaultContextConfigurationFile(defaultContextConfigurationFile);
              }  
            }
    }
  }


  /**
   * Parses the APPLICATIONS node.
   *
   * @param applicationDefinitions List
   * @param applicationsElement Element
   */
  private void parseApplications(List<ApplicationDefinition> applicationDefinitions, 
                                 Element applicationsElement) throws Exception{

    Node currentNode = null;

    String currentNodeName = null ;

    // Non-APPLICATION children are skipped; any invalid APPLICATION aborts the whole load with an
    // exception.
    for(currentNode = applicationsElement.getFirstChild();
            currentNode != null;
            currentNode = currentNode.getNextSibling()){

            // skips non-element nodes
            if(currentNode.getNodeType() != Node.ELEMENT_NODE) continue;

            currentNodeName =  currentNode.getNodeName();

            // checks if the current node is APPLICATION
            if("APPLICATION".equals(currentNodeName)){
                    parseApplication(applicationDefinitions, (Element)currentNode);
            }
    }

  }


  /**
   * Parses the APPLICATION node.
   *
   * @param applicationDefinitions List
   * @param applicationElement Element
   */
  private void parseApplication(List<ApplicationDefinition> applicationDefinitions, 
                                Element applicationElement) throws Exception {

    String identifier = null;
    String directory = null ;
    String configurationFile = null ;
    String className = null ;
    // The default code is the definition's position in the list, e.g. the third APPLICATION gets
    // 2.
    int code = applicationDefinitions.size();

    Node currentNode = null;
    String currentNodeName = null ;

    // sequential search through all the node from APPLICATION node
    for(currentNode = applicationElement.getFirstChild();
        currentNode != null;
        currentNode = currentNode.getNextSibling()){

        // skips non-element nodes
        if(currentNode.getNodeType() != Node.ELEMENT_NODE) continue;
        currentNodeName =  currentNode.getNodeName();
        
        // looks for the IDENTIFIER
        if("IDENTIFIER".equals(currentNodeName)){
            // gets the IDENTIFIER node value
            identifier = ICEXmlUtil.getNodeValue(currentNode);
            // get the proxy application code attribute. - optional value;
            try {
              // getAttribute returns "" for a missing attribute, which fails parsing and falls
              // back to the position-based code.
              String appCode = ((Element)currentNode).getAttribute("code");
              // Codes are not checked for uniqueness, so an explicit code can collide with another
              // application's default code.
              if(appCode != null) code = Integer.valueOf(appCode).intValue();
            } catch (NumberFormatException nfe) {
              // do nothing - set the code used at the parsing loop level : <code>applicationDefinitions.size()</code>
              code = applicationDefinitions.size();
            }
        }
        // looks for the CLASS
        else if("CLASS".equals(currentNodeName)){

            // gets the CLASS node value
            className = ICEXmlUtil.getNodeValue(currentNode);
        }
        // looks for the DIRECTORY
        else if("DIRECTORY".equals(currentNodeName)){

            // gets the DIRECTORY node value
            directory = ICEXmlUtil.getNodeValue(currentNode);
        }
        // looks for the CONFIGURATION_FILE
        else if("CONFIGURATION_FILE".equals(currentNodeName)){

            // get the CONFIGURATION_FILE node value
            configurationFile = ICEXmlUtil.getNodeValue(currentNode);
        }
    }


    // check the default application configuration, if the application does not provid one 
    if (configurationFile == null || configurationFile.length() == 0) {
      // May still be null when no default is configured; it is passed on like that to the web
      // context configuration.
      configurationFile = parent.getApplications().getDefaultContextConfigurationFile();
    }
    
    // checks if the IDENTIFIER node contains the application identifier.
    if(identifier == null){
      throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/IDENTIFIER' node is missing from the Applications XML configuration file.");
    }

    // The identifier is not trimmed, unlike the directory, so whitespace-only identifiers pass
    // this check.
    if (identifier.length() == 0) {
        throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/IDENTIFIER' node contains an invalid Application identifier.");
    }

    // checks if CLASS node contains the application class path
    if (className == null) {
        throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node is missing from the Applications XML configuration file.");
    }

    // checks if CLASS contains the application class path
    if(className.length() == 0){
        throw new Exception(" The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node does not contain a class name for the Application.");
    }

    // checks if the DIRECTORY node contains the application directory path
    if (directory == null) {
      throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/DIRECTORY' node is missing from the Applications XML configuration file.");
    }

    //trim the directory value ( "" and " " represent null values)
    directory = directory.trim();
    
    // Checked after trimming, so a whitespace-only directory is rejected.
    if (directory.length() == 0) {
      throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/DIRECTORY' node contains an invalid Application directory path.");
    }

    // resolve path variables defined in system properties
    directory = ICEConfiguration.resolveVariables(directory);
    
    // the Application paths were defined - so we add it to the path array list
    applicationDefinitions.add(new ApplicationDefinition(identifier, code, className, directory, configurationFile));
  }

  
  /**
   * Stops on the first loading error; only serial-limit refusals are logged and skipped so later
   * applications still load.
   */
  public void loadApplicationsByDefinitions() throws Exception {
    
    List<ApplicationDefinition> applicationDefinitionsList = parent.getApplicationDefinitionsList();
    if(applicationDefinitionsList == null || applicationDefinitionsList.size() == 0){
      return ;
    }
    
    for(ApplicationDefinition applicationDefinition : applicationDefinitionsList){
      try {
        WebContextApplication loadedApplication = loadApplicationByDefinition(applicationDefinition);
        parent.getApplications().addApplicationContext(applicationDefinition.getIdentifier(), loadedApplication);
      }
      catch (MuseProxySerialLimitReachedException le) {
        // Later definitions are still tried; a definition whose identifier is already present
        // still replaces it.
        MuseProxy.log(1, this, le.getMessage());
      }
      catch (Exception e) {
        throw e;
      }
    }
  }
  
  
  public WebContextApplication loadApplicationByDefinition(ApplicationDefinition applicationDefinition) throws Exception{

    //gets the Application directory - only one
    File applicationDirectory = new File(applicationDefinition.getDirectory());

    String applicationClassName = applicationDefinition.getClassName();

    Class<?> applicationClass = null ;
    try {
        // Loaded through Class.forName, so the class has to be visible to this class's loader.
        applicationClass = Class.forName(applicationClassName) ;
    }
    catch (ClassNotFoundException e) {
        throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node defines an invalid '" + applicationClassName + "' class that cannot be loaded:"+e.getMessage());
    }

    // WebContext itself is refused; the class has to be a strict subtype. The cast below also
    // requires WebContextApplication.
    if(applicationClass == WebContext.class || ! WebContext.class.isAssignableFrom(applicationClass)) {
        throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node defines an invalid '" + applicationClass + "' class that cannot be loaded:" +
                            " Class does not extends the '" + WebContext.class.getName() + "' class.");
    }

    // gets the Application idnetifier
    String applicationIdentifier = applicationDefinition.getIdentifier();

    // creates an new Application instance.
    WebContextApplication application = null;
    try {
        // The application class needs a public constructor that takes (String identifier, File
        // directory).
        Constructor<?> constructor = applicationClass.getConstructor(new Class[]{ String.class,
                                                     								 File.class });
        application = (WebContextApplication)constructor.newInstance(new Object[]{ applicationIdentifier, 
                                                        						   	 applicationDirectory });
        // Runs inside the try block, so a failure in setCode is reported as a class loading error
        // as well.
        application.setCode(applicationDefinition.getCode());
    }
    catch (Exception e) {
        throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node defines an invalid '" + applicationClass + "' class that cannot be loaded:" + e.getMessage());
    }

    // Reached only if newInstance returned null, which it does not do for a constructor that
    // completes.
    if(application == null) {
        throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CLASS' node defines an invalid '" + applicationClass + "' class that cannot be loaded.");
    }

    String applicationConfigurationFile = applicationDefinition.getConfigurationFile();

    // set the Application configuration file
    WebContextConfiguration configuration = application.getConfiguration();
    // The same file name goes to both the configuration and its XML loader, and the directory is
    // set on the loader before load().
    configuration.setWebContextConfigurationFile(applicationConfigurationFile);

    // Global custom HTTP headers from the parent web contexts are passed on to every application.
    configuration.setGlobalCustomHttpHeaders(parent.getParentWebContexts().getCustomHttpHeaders());
    WebContextConfigurationLoaderXml webContextConfigurationLoaderXml = configuration.getWebContextConfigurationLoaderXml();
    webContextConfigurationLoaderXml.setConfigurationFileName(applicationConfigurationFile);
    webContextConfigurationLoaderXml.setConfigurationFileDirectory(applicationDirectory);

    try {
      // loads the Application configuration
      webContextConfigurationLoaderXml.load();
      
      // pre-load dataModules
      ApplicationsRefresher.checkApplicationDataModulesHandlerFile(application, null);
      
      return application;
    }
    catch (MuseProxySerialLimitReachedException le) {
      // Serial-limit and handled errors pass through unwrapped; any other failure is blamed on the
      // configuration file.
      throw le;
    }
    catch (HandledException he) {
      throw he;
    }
    catch (Exception e) {
      throw new Exception("The '/ICE-CONFIG/APPLICATIONS/APPLICATION/CONFIGURATION_FILE' node contains an invalid Application configuration file '" + applicationConfigurationFile +
                          "' that cannot be loaded: " + e.getMessage());
    }
  }
  
  
  public void saveConfigurationFileMetadata(String configurationFilePath) throws IOException{
    if(configurationFilePath == null) {
      throw new IOException("Invalid Applications configuration file: \"null\".");
    }

    File applicationsFile = new File(configurationFilePath);
    if((applicationsFile == null) || (applicationsFile.exists() == false)) {
      throw new IOException("Invalid Applications configuration file: \"" + configurationFilePath + "\".");
    }
    // Stored on the parent handler rather than returned to the caller.
    parent.setConfigurationFileMetadata(ConfigurationFileMetadata.getConfigurationFileMetadata(applicationsFile));
  }
}
