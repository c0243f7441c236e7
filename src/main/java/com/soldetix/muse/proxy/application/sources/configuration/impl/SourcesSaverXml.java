/*
 * Writes a SourcesData back to XML as a SOURCES element in the format the loader reads. The caller
 * supplies the document, the data and the web context through setters, calls save, and then takes
 * the new element from getSavedElement. save appends SOURCES under the document's root element and
 * creates the document or root when either is missing. Each call therefore adds another SOURCES
 * element. Module configuration paths are turned back into variable form when a web context is
 * set.
 */
package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SourcesSaverXml {

    SourcesHandlerXml parent = null;
    private SourcesData sourcesData = null;
    private Document configurationDocument = null;
    private Element savedElement = null;

    /**
     * This is optional: without it, module configuration paths are written exactly as stored.
     */
    private WebContext parentWebContext = null;

    //#########################################################################


    public SourcesSaverXml() {
    }

    public SourcesSaverXml(SourcesHandlerXml parent) {
        this.parent = parent;
    }

    //#########################################################################

    public void setConfigurationDocument(Document configurationDocument) {
        this.configurationDocument = configurationDocument;
    }

    public void setSourcesData(SourcesData sourcesData) {
        this.sourcesData = sourcesData;
    }

    public void setWebContext(WebContext webContext) {
        this.parentWebContext = webContext;
    }

    /**
     * Returns the SOURCES element from the latest save, or null before save has run.
     */
    public Element getSavedElement() {
        return this.savedElement;
    }

    //#########################################################################

    public void save()  throws Exception {

      Element parentElement = null;

      // The root element of a supplied document is used; if it has none, a new ICE-CONFIG root is
      // appended to it, or to a newly created one.
      if (configurationDocument != null) {

          parentElement = configurationDocument.getDocumentElement();
          if (parentElement == null) {
              parentElement = configurationDocument.createElement("ICE-CONFIG");
              configurationDocument.appendChild(parentElement);
          }

      } else {

          // A newly created document is kept in the field, so a second save on the same instance
          // reuses it and appends another SOURCES element under the same root.
          configurationDocument = ICEXmlUtil.createXmlDocument();
          parentElement = configurationDocument.createElement("ICE-CONFIG");
          configurationDocument.appendChild(parentElement);
      }
      // Both branches leave the root inside configurationDocument; nodes are created from the
      // root's owner so that they belong to the document they are appended to.
      Document document = parentElement.getOwnerDocument();

      savedElement = document.createElement("SOURCES");
      parentElement.appendChild(savedElement);

      // With no data, an empty SOURCES element has already been appended and is still returned by
      // getSavedElement.
      if (sourcesData == null) return;

      List<SourceData> sourceDataList = this.sourcesData.getSourcesList();
      // Every source writes all fields, including empty DESCRIPTION and IMAGE, in the same element
      // order the loader accepts; a source without a module is written without MODULE.
      for (SourceData sourceData : sourceDataList) {
            Element sourceElement = document.createElement("SOURCE");
            savedElement.appendChild(sourceElement);

            Element sourceIdentifierElement = document.createElement("IDENTIFIER");
            sourceElement.appendChild(sourceIdentifierElement);
            sourceIdentifierElement.appendChild(document.createTextNode(sourceData.getIdentifier()));

            Element sourceNameElement = document.createElement("NAME");
            sourceElement.appendChild(sourceNameElement);
            sourceNameElement.appendChild(document.createTextNode(sourceData.getName()));

            Element sourceDescriptionElement = document.createElement("DESCRIPTION");
            sourceElement.appendChild(sourceDescriptionElement);
            sourceDescriptionElement.appendChild(document.createTextNode(sourceData.getDescription()));

            SourceModuleData sourceDataModule = sourceData.getModule();
            if (sourceDataModule != null) {
                Element sourceModuleElement = document.createElement("MODULE");
                sourceElement.appendChild(sourceModuleElement);

                Element sourceModuleClassElement = document.createElement("CLASS");
                sourceModuleElement.appendChild(sourceModuleClassElement);
                sourceModuleClassElement.appendChild(document.createTextNode(sourceDataModule.getModuleClassName()));

                Element sourceModuleFileElement = document.createElement("CONFIGURATION_FILE");
                sourceModuleElement.appendChild(sourceModuleFileElement);

                String sourceModuleFile = sourceDataModule.getConfigurationFilePath();
                // The revert step is skipped when there is no context or no path, which keeps a
                // null path from being passed to revertVariables.
                if (parentWebContext != null && sourceModuleFile != null) {
                    sourceModuleFile = parentWebContext.revertVariables(sourceModuleFile);
                }
                sourceModuleFileElement.appendChild(document.createTextNode(sourceModuleFile));
            }

            Element sourceImageElement = document.createElement("IMAGE");
            sourceElement.appendChild(sourceImageElement);
            sourceImageElement.appendChild(document.createTextNode(sourceData.getImage()));

            Element hideImageElement = document.createElement("HIDE");
            sourceElement.appendChild(hideImageElement);
            // Concatenation writes "true" or "false", which the loader's Boolean.valueOf reads
            // back to the same value.
            hideImageElement.appendChild(document.createTextNode(""+sourceData.isHide()));

      }
    }
    
}
