package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>SourcesSaverXml</code>
 *
 */

public class SourcesSaverXml {

//==================================================================================================================
// class member variables
//==================================================================================================================

/** The parent <code>SourcesHandlerXml</code> handler */
SourcesHandlerXml parent = null;

/**
 * The sources data
 *
 * @see com.soldetix.muse.proxy.application.sources.model.SourcesData
 */
private SourcesData sourcesData = null;

/**
 * A DOM XML Document object which contains a DOM representation of the config file associated with the proxy
 */
private Document configurationDocument = null;

/**
 * Intermediate variable (used for quick saving operations), which represents the saved element
 */
private Element savedElement = null;

/**
 * When set, module configuration paths are written with variables reverted; when null they are
 * written as stored.
 */
private WebContext parentWebContext = null;

//==================================================================================================================
// class constructor
//==================================================================================================================

/**
 * The default constructor
 */
public SourcesSaverXml() {

}

/**
 * Constructor method attached to a parent <code>SourcesHandlerXml</code> handler
 */
public SourcesSaverXml(SourcesHandlerXml parent) {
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
 * Sets the <code>sourcesData</code> field with the value of the parameter
 */
public void setSourcesData(SourcesData sourcesData) {
    this.sourcesData = sourcesData;
}

public void setWebContext(WebContext webContext) {
    this.parentWebContext = webContext;
}

/**
 * Returns the <code>savedElement</code> field value
 */
public Element getSavedElement() {
    return savedElement;
}

/**
 * @throws Exception if the XML document cannot be created or filled
 */
public void save() throws Exception {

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
        configurationDocument = ICEXmlUtil.createXmlDocument();
        parentElement = configurationDocument.createElement("ICE-CONFIG");
        configurationDocument.appendChild(parentElement);
    }

    Document document = parentElement.getOwnerDocument();

    // The SOURCES element is created and exposed even when no data is set, giving an empty
    // container.
    savedElement = document.createElement("SOURCES");
    parentElement.appendChild(savedElement);

    if (sourcesData == null) {
        return;
    }

    // get a list of all sources
    List<SourceData> sourceDataList = sourcesData.getSourcesList();

    // create for each source a xml node
    for (SourceData sourceData : sourceDataList) {
        Element sourceElement = document.createElement("SOURCE");
        savedElement.appendChild(sourceElement);

        Element sourceIdentifierElement = document.createElement("IDENTIFIER");
        sourceElement.appendChild(sourceIdentifierElement);
        // Identifier, name and description are written as stored; a source loaded without a
        // DESCRIPTION has none set.
        sourceIdentifierElement.appendChild(document.createTextNode(sourceData.getIdentifier()));

        Element sourceNameElement = document.createElement("NAME");
        sourceElement.appendChild(sourceNameElement);
        sourceNameElement.appendChild(document.createTextNode(sourceData.getName()));

        Element sourceDescriptionElement = document.createElement("DESCRIPTION");
        sourceElement.appendChild(sourceDescriptionElement);
        sourceDescriptionElement.appendChild(document.createTextNode(sourceData.getDescription()));

        // Every source is expected to have a module; the loader only logs a missing MODULE, and
        // such a source is written without one.
        SourceModuleData sourceDataModule = sourceData.getModule();
        if (sourceDataModule == null) {
            continue;
        }
        Element sourceModuleElement = document.createElement("MODULE");
        sourceElement.appendChild(sourceModuleElement);

        Element sourceModuleClassElement = document.createElement("CLASS");
        sourceModuleElement.appendChild(sourceModuleClassElement);
        sourceModuleClassElement.appendChild(document.createTextNode(sourceDataModule.getModuleClassName()));

        Element sourceModuleFileElement = document.createElement("CONFIGURATION_FILE");
        sourceModuleElement.appendChild(sourceModuleFileElement);
        String sourceModuleFile = sourceDataModule.getConfigurationFilePath();
        // The reverse of the resolution done at load, so saved files keep their variables instead
        // of machine-specific paths.
        if (parentWebContext != null && sourceModuleFile != null) {
            sourceModuleFile = parentWebContext.revertVariables(sourceModuleFile);
        }
        sourceModuleFileElement.appendChild(document.createTextNode(sourceModuleFile));
    }

} // save()

} // end of 'SourcesSaverXml' class
