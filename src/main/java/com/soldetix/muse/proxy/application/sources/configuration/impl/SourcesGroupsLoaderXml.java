package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* <code>SourcesGroupsLoaderXml</code>
*
*/

public class SourcesGroupsLoaderXml {
   
   //==================================================================================================================
   // class member variables
   //==================================================================================================================   

   /** The parent <code>SourcesGroupsHandlerXml</code> handler */
   SourcesGroupsHandlerXml parent = null;

   
   
   //==================================================================================================================
   // class constructor
   //==================================================================================================================  
   
   public SourcesGroupsLoaderXml(SourcesGroupsHandlerXml parent) {
      // The parent supplies the web context used to resolve paths, the groups list that parsed
      // groups are added to and the selected sources handler.
      this.parent = parent;
   }
      
   //==================================================================================================================
   // public member functions
   //==================================================================================================================
   
   /**
    * Loads the Sources Groups data from the <code>configurationFilePath</code> given as a parameter
    *
    * @param configurationFilePath the path to Sources Groups configuration file
    *
    * @throws Exception if the data members within the Sources Groups configuration file are not valid
    */   
   public void load(String configurationFilePath) throws Exception {

      // if the configuration file path is null
      if (configurationFilePath == null) {
         throw new IOException("Invalid Sources Groups configuration file: \"null\".");
      }
    
      // Variables in the configured path are resolved before the existence check, so the error
      // message shows the resolved path rather than the raw one.
      String configurationFileFullPath = parent.getParentWebContext().resolveVariables(configurationFilePath);
      File configurationFile = new File(configurationFileFullPath);
            
      // if the configuration file does not exist
      if (configurationFile == null || !configurationFile.exists()) {
         throw new IOException("The Sources Groups configuration file: \"" + configurationFileFullPath + "\" cannot be found.");
      }
      
      // create a XML document associated with the given configuration file
      Document configurationDocument = null;
      // Parse failures are rewrapped as IOException so callers see the file path along with the
      // parser's message.
      try {
         configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
      }
      catch (Exception ex) {
         throw new IOException("Invalid \"" + configurationFileFullPath + "\" XML Sources Groups configuration file: " + ex.getMessage());
      }
      
      // get the root document element
      Element documentRootElement = configurationDocument.getDocumentElement();
      
      // Any failure while parsing groups or sources is reported as an IOException naming the file;
      // groups added before the failure stay in the parent's list.
      try {
         parseRootElement(documentRootElement);
      }
      catch (Exception ex) {
         throw new IOException("Cannot load Sources Groups configuration file: \"" + configurationFileFullPath + "\": " + ex.getMessage());
      }

   } // load(...)
   
   //==================================================================================================================
   // private member functions
   //==================================================================================================================    
   
   /**
     * @throws Exception if a SOURCES_GROUPS element cannot be parsed
     */    
    private void parseRootElement(Element rootElement) throws Exception {
       
       // Only direct SOURCES_GROUPS children of the root are read; any other element is ignored,
       // and several SOURCES_GROUPS elements are all parsed in document order.
       for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
          // only element nodes are interesting
          if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
             continue;
          }
          String currentNodeName = currentNode.getNodeName();
          // SOURCES_GROUPS field
          if ("SOURCES_GROUPS".equals(currentNodeName)) {
             parseGroups((Element) currentNode);
          }          
       }    
       
    } // parseRootElement(...)  
    
    /**
     * @throws Exception if a SOURCES_GROUP element cannot be parsed
     */       
    private void parseGroups(Element sourcesGroupsElement) throws Exception {
       
       for (Node currentNode = sourcesGroupsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
          // only element nodes are interesting
          if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
             continue;
          }
          String currentNodeName = currentNode.getNodeName();
          // SOURCES_GROUP element
          if ("SOURCES_GROUP".equals(currentNodeName)) {
             parseGroup((Element) currentNode);
          }          
       }            
       
    } // parseGroups(...)
    
     /**
      * @throws Exception if the IDENTIFIER or NAME field is missing or empty
      */        
    private void parseGroup(Element sourcesGroupElement) throws Exception {
       
       // The group is added to the parent's list before its fields are read, so a group that later
       // fails validation has already been added when the exception is thrown.
       SourcesGroupData sourcesGroupData = new SourcesGroupData();
       
       // add the new source group to the list of source groups
       parent.getSourcesGroupsData().addGroup(sourcesGroupData);
       
       for (Node currentNode = sourcesGroupElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
          
          // only element nodes are interesting
          if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
             continue;
          }
          
          // Repeated IDENTIFIER or NAME elements overwrite earlier ones, so the last occurrence
          // wins.
          String currentNodeName = currentNode.getNodeName();
          // IDENTIFIER field
          if ("IDENTIFIER".equals(currentNodeName)) {
             // get the identifier value
             String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
             // set the group identifier
             if (identifier.length() == 0) {
                throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/IDENTIFIER\" field value is empty.");
             }
             sourcesGroupData.setIdentifier(identifier);
          }
          // NAME field
          else if ("NAME".equals(currentNodeName)) {
             // get the name value
             String name = ICEXmlUtil.getNodeValue(currentNode).trim();
             // set the group name
             if (name.length() == 0) {
                throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/NAME\" field value is empty.");
             }
             sourcesGroupData.setName(name);             
          }
          else if ("SOURCES".equals(currentNodeName)) {
             parseSources((Element) currentNode, sourcesGroupData);
          }
       }
       
       // A missing field is only detected after the loop, while an empty field fails at once; both
       // abort the whole load.
       if (sourcesGroupData.getIdentifier() == null) {
          throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/IDENTIFIER\" field is missing from the XML Sources Groups configuration file.");
       }
       
       if (sourcesGroupData.getName() == null) {
          throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/NAME\" field is missing from the XML Sources Groups configuration file.");          
       }
       
    } // parseGroup(...)
    
    /**
     * @throws Exception if a source identifier is empty or the sources handler cannot be loaded or instantiated
     */    
    private void parseSources(Element sourcesNode, SourcesGroupData sourcesGroupData) throws Exception {
       
       // Identifiers are collected in document order, and duplicates are kept as they appear.
       List<String> sourcesIdentifiers = new ArrayList<String>();       
       
       // get the sources identifiers
       for (Node currentNode = sourcesNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
          
          // only element nodes are interesting
          if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
             continue;
          }
          
          String currentNodeName = currentNode.getNodeName();
          if ("IDENTIFIER".equals(currentNodeName)) {
             String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
             // collect the source identifier
             if (identifier.length() == 0) {
                throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/SOURCES/IDENTIFIER\" field value is empty.");
             }
             sourcesIdentifiers.add(identifier);             
          }
       }
       
       // With no identifiers, no selected handler or no handler class name, the group keeps its
       // sources unset instead of failing.
       if (sourcesIdentifiers.size() == 0) {
          return;          
       }
       
       DataModuleMap selectedSourcesHandler = parent.getSourcesHandler();
       
       if (selectedSourcesHandler == null) {
          return;          
       }
       
       String className = selectedSourcesHandler.getClassName();
       if (className == null || className.trim().length() == 0) {
          return;
       }       
       
       SourcesData sources = new SourcesData();
       SourcesHandler sourcesHandler = null;
       
       Class<SourcesHandler> sourcesHandlerClass = null;
       
       try {
          // The handler class is loaded by name from the configured DataModuleMap; the cast is
          // unchecked, so a class that is not a SourcesHandler only fails at the cast after
          // construction.
          sourcesHandlerClass = (Class<SourcesHandler>) Class.forName(className);
       }
       catch (ClassNotFoundException ex) {
          throw new Exception("Source Handler class '" + className + "' cannot be loaded: " + ex.getMessage());
       }
        
       // The handler must have a public constructor taking a single SourcesData; the instance
       // fills the shared sources object passed here.
       try {
          // create the argument class array
          Class<?>[] intArgsClass = new Class[] {SourcesData.class};
          // create the argument object array
          Object[] initHandlerParameters = new Object[] {sources};
          // initialize a new handler and get the constructor (with parametres)
          Constructor<?> intArgsConstructor = sourcesHandlerClass.getConstructor(intArgsClass);
          // create and instance for the element
          sourcesHandler = (SourcesHandler) intArgsConstructor.newInstance(initHandlerParameters);
       }
       catch(Exception ex) {
          throw new Exception("Sources Handler class '" + className + "' cannot be instantiated: " + ex.getMessage());
       }
       
       // Parameters, context and the identifier list must all be set before filter(), which reads
       // them to select the matching sources.
       sourcesHandler.setConfigurationParameters(selectedSourcesHandler.getConfigurationParameters());
       sourcesHandler.setParentWebContext(parent.getParentWebContext());
       sourcesHandler.getActionParameters().put("SOURCES_IDENTIFIERS_LIST", sourcesIdentifiers);
       sourcesHandler.filter();
       
       // Sources are attached only when the filter kept at least one, so a group whose identifiers
       // match nothing has no sources set.
       if (sources != null && sources.getSourcesList().size() != 0) {
          sourcesGroupData.setSources(sources);
       }
              
    } // parseSources(...)
    
} // end of 'SourcesGroupsLoaderXml' class
