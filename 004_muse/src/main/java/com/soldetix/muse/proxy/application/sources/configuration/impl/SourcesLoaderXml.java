package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* <code>SourcesLoaderXml</code>
*
*/

public class SourcesLoaderXml {
   
   //==================================================================================================================
   // class member variables
   //==================================================================================================================

   /** The parent <code>SourceHandlerXml</code> */
   private SourcesHandlerXml parent = null;

   
   //==================================================================================================================
   // class constructor
   //==================================================================================================================  
   
   public SourcesLoaderXml(SourcesHandlerXml parent) {
      this.parent = parent;
   }
      
   //==================================================================================================================
   // public member functions
   //==================================================================================================================
   
   /**
    * Loads the Source data from the <code>configurationFilePath</code> given as a parameter
    *
    * @param configurationFilePath the path to Source configuration file
    *
    * @throws Exception if the data members within the Source configuration file are not valid
    */   
   public void load(String configurationFilePath) throws Exception {

      // if the configuration file path is null
      if (configurationFilePath == null) {
         throw new IOException("Invalid Sources configuration file: \"null\".");
      }
    
      // Variables in the path are resolved before the existence check, so error messages show the
      // resolved path.
      String configurationFileFullPath = parent.getParentWebContext().resolveVariables(configurationFilePath);
      File configurationFile = new File(configurationFileFullPath);
            
      // if the configuration file does not exist
      if (configurationFile == null || !configurationFile.exists()) {
         throw new IOException("The Sources configuration file: \"" + configurationFileFullPath + "\" cannot be found.");
      }
      
      // create a XML document associated with the given configuration file
      Document configurationDocument = null;
      try {
         configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
      }
      catch (Exception ex) {
         throw new IOException("Invalid \"" + configurationFileFullPath + "\" XML Sources configuration file: " + ex.getMessage());
      }
      
      // get the root document element
      Element documentRootElement = configurationDocument.getDocumentElement();
      
      // Parsing errors are rewrapped with the file path; sources added before the failure stay in
      // the parent's list.
      try {
         parseRootElement(documentRootElement);
      }
      catch (Exception ex) {
         throw new IOException("Cannot load Sources configuration file: \"" + configurationFileFullPath + "\": " + ex.getMessage());
      }

   } // load(...)
   
   //==================================================================================================================
   // private member functions
   //==================================================================================================================    
   
   /**
    * @throws Exception if a SOURCES element cannot be parsed
    */    
   private void parseRootElement(Element rootElement) throws Exception {
       
      for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
         // only element nodes are interesting
         if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         
         String currentNodeName = currentNode.getNodeName();         
         
         // SOURCES field
         if ("SOURCES".equals(currentNodeName)) {
            parseGroups((Element) currentNode);
         }          
      }    
      
   } // parseRootElement(...)  
    
   /**
    * @throws Exception if a SOURCE element cannot be parsed
    */       
   private void parseGroups(Element sourcesElement) throws Exception {
      
      // pos counts only SOURCE elements, not other children, and serves as the default code of
      // each source.
      int pos = 0;
      
      for (Node currentNode = sourcesElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
         // only element nodes are interesting
         if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         String currentNodeName = currentNode.getNodeName();
         // SOURCE element
         if ("SOURCE".equals(currentNodeName)) {
            parseGroup((Element) currentNode, pos);
            pos ++;
         }          
      }            
      
   } // parseGroups(...)
    
   /**
    * Parses a SOURCE element; missing or empty fields are only logged
    *
    * @throws Exception if the module cannot be parsed
    */        
   private void parseGroup(Element sourceElement, int pos) throws Exception {
      
      SourceData currentSource = new SourceData();
      
      for (Node currentNode = sourceElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
         
         // only element nodes are interesting
         if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         
         String currentNodeName = currentNode.getNodeName();
         // IDENTIFIER field
         if ("IDENTIFIER".equals(currentNodeName)) {
            // get the identifier value
            String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
            // The code defaults to the source's position; a code attribute parsing as an integer
            // overrides it, for example code="7" on the third source gives 7 instead of 2.
            int code = pos;
            // getAttribute returns an empty string rather than null for an absent attribute, so
            // absence reaches the NumberFormatException fallback.
            String codeStr = ((Element)currentNode).getAttribute("code");
            if (codeStr != null) {
               try {
                  code = Integer.valueOf(codeStr);
               }
               catch(NumberFormatException ex) {
                  // fall back to the position of the source
                  code = pos;
               }
            }
            // set the source object identifier and code
            if (identifier.length() == 0) {
               // Unlike the groups loader, an empty identifier is only logged, and the source is
               // still kept with an empty identifier.
               MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field value is empty.");
            }
            currentSource.setIdentifier(identifier);
            currentSource.setCode(code);
         }
         // NAME field
         else if ("NAME".equals(currentNodeName)) {
            // get the name value
            String name = ICEXmlUtil.getNodeValue(currentNode).trim();
            // set the source object name
            if (name.length() == 0) {
               MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/NAME\" field value is empty.");
            }
            currentSource.setName(name);
         }
         else if ("DESCRIPTION".equals(currentNodeName)) {
            // get the description value
            String description = ICEXmlUtil.getNodeValue(currentNode).trim();
            currentSource.setDescription(description);
         }
         else if ("MODULE".equals(currentNodeName)) {
            // A new module object is built per MODULE element; with several, the last one wins.
            SourceModuleData sourceModule = new SourceModuleData();
            parseModule(sourceModule,(Element) currentNode);
            currentSource.setModule(sourceModule);
         }
      }
      
      //if identifier not null add source to list without verifying the others fields
      if (currentSource.getIdentifier() != null) {
         parent.getSourcesData().addSource(currentSource);
      }
      
      if (currentSource.getName() == null) {
         // A missing name becomes an empty string so the source always carries a non-null name
         // once added.
         currentSource.setName("");
         MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/NAME\" field is missing from the configuration file.");
      }
      
      if (currentSource.getIdentifier() == null) {
         MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field is missing from the configuration file.");
      }
      
      if (currentSource.getModule() == null) {
         MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE\" field is missing from the configuration file.");
      }

   } // parseGroup(...)
    
   /**
    * Parses a MODULE element; missing or empty fields are only logged
    */    
   private void parseModule(SourceModuleData sourceModule, Element moduleNode) throws Exception {

      for (Node currentNode = moduleNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
         
         // only element nodes are interesting
         if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         
         String currentNodeName = currentNode.getNodeName();
         if ("CLASS".equals(currentNodeName)) {
            String className = ICEXmlUtil.getNodeValue(currentNode).trim();
            if (className.length() == 0) {
               MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field value is empty in the configuration file.");
            }
            sourceModule.setModuleClassName(className);
         } 
         else if ("CONFIGURATION_FILE".equals(currentNodeName)) {   
            String moduleConfigurationFilePath = ICEXmlUtil.getNodeValue(currentNode).trim();
            if (moduleConfigurationFilePath.length() == 0) {
               MuseProxy.getLog().log(1, this,
               "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field value is empty in the configuration file.");
            }
            // Module configuration paths are stored already resolved; the saver reverts variables
            // when writing them back.
            moduleConfigurationFilePath = parent.getParentWebContext().resolveVariables(moduleConfigurationFilePath);
            sourceModule.setConfigurationFilePath(moduleConfigurationFilePath);
         }
      } 
      
      if (sourceModule.getModuleClassName() == null) {
         MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field is missing from the configuration file.");
      }

      if (sourceModule.getConfigurationFilePath() == null) {
         MuseProxy.getLog().log(1, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field is missing from the configuration file.");
      } 
            
   } // parseModule(...)
   
} // end of 'SourcesLoaderXml' class
