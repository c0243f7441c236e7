package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* <code>SourcesGroupsSaverXml</code>
*
*/

public class SourcesGroupsSaverXml {

   //==================================================================================================================
   // class member variables
   //================================================================================================================== 
   
   /** The parent <code>SourcesGroupsHandlerXml</code> handler */
   SourcesGroupsHandlerXml parent = null; 
   
   /** The sources groups data 
    * 
    * @see com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData
    */
   private SourcesGroupsData sourcesGroupsData = null;
   
   /** A DOM XML Document object which contains a DOM representation of the config file associated with the proxy */
   private Document configurationDocument = null;     
   
   /** Intermediate variable (used for quick saving operations), which represents the saved element */
   private Element savedElement = null;

   //==================================================================================================================
   // class constructor
   //================================================================================================================== 
   
   /**
    * The default constructor
    */
   public SourcesGroupsSaverXml() {
   
   }
   
   /**
    * Constructor method attached to a parent <code>SourcesGroupsHandlerXml</code> handler
    */
   public SourcesGroupsSaverXml(SourcesGroupsHandlerXml parent) {
      // The parent is stored but not read by save().
      this.parent = parent;
   }
   
   //==================================================================================================================
   // public member functions
   //==================================================================================================================
   
   /**
    * Sets the <code>configurationDocument</code> field with the value of the parameter
    */     
   public void setConfigurationDocument(Document configurationDocument) {
      this.configurationDocument = configurationDocument;
   }
   
   /**
    * Sets the <code>sourcesGroupsData</code> field with the value of the parameter
    */        
   public void setSourcesGroupsData(SourcesGroupsData sourcesGroupsData) {
      this.sourcesGroupsData = sourcesGroupsData;
   }
   
   /**
    * Returns the <code>savedElement</code> field value
    */        
   public Element getSavedElement() {
      return this.savedElement;
   }   
      
   /**
    * @throws Exception if the XML document cannot be created or filled
    */   
   public void save() throws Exception {
      
      Element parentElement = null;
      
      // The root element of a document passed in is used; if it has none, a new ICE-CONFIG root
      // is appended to it, or to a newly created one.
      if (configurationDocument != null) {
         parentElement = configurationDocument.getDocumentElement();
         if (parentElement == null) {
            parentElement = configurationDocument.createElement("ICE-CONFIG");
            configurationDocument.appendChild(parentElement);
         }
      }
      else {
         configurationDocument = ICEXmlUtil.createXmlDocument();
         parentElement = configurationDocument.createElement("ICE-CONFIG");
         configurationDocument.appendChild(parentElement);
      }
      
      Document document = parentElement.getOwnerDocument();
      
      // The SOURCES_GROUPS element is created and exposed through getSavedElement even when there
      // is no data, giving an empty container.
      savedElement = document.createElement("SOURCES_GROUPS");
      parentElement.appendChild(savedElement);
      
      if (sourcesGroupsData == null) {
         return;
      }
      
      // get a list of all groups
      List<SourcesGroupData> groupDataList = sourcesGroupsData.getGroups();
      
      // create for each group a xml node
      for (SourcesGroupData groupData : groupDataList) {
         
         Element groupElement = document.createElement("SOURCES_GROUP");         
         savedElement.appendChild(groupElement);
         
         Element groupIdentifierElement = document.createElement("IDENTIFIER");
         groupElement.appendChild(groupIdentifierElement);
         // createTextNode gets the identifier and name as stored; the loader guarantees both are
         // non-empty for groups it accepted.
         groupIdentifierElement.appendChild(document.createTextNode(groupData.getIdentifier()));
         
         Element groupNameElement = document.createElement("NAME");
         groupElement.appendChild(groupNameElement);
         groupNameElement.appendChild(document.createTextNode(groupData.getName()));
                        
         Element groupSourcesElement = document.createElement("SOURCES");
         groupElement.appendChild(groupSourcesElement);         
         
         // The loader leaves the sources object unset when no identifiers matched; such a group
         // is written with an empty SOURCES element.
         SourcesData sourcesData = groupData.getSources();
         if (sourcesData == null) {
            continue;
         }
         
         List<SourceData> sourceDataList = sourcesData.getSourcesList();
         
         // Only source identifiers are written, the same shape the loader reads back under
         // SOURCES.
         for (SourceData sourceData : sourceDataList) {           
            Element sourceDataElement = document.createElement("IDENTIFIER");
            groupSourcesElement.appendChild(sourceDataElement);
            sourceDataElement.appendChild(document.createTextNode(sourceData.getIdentifier())); 
         }
                            
      }

   } // save()

} // end of 'SourcesGroupsSaverXml' class
