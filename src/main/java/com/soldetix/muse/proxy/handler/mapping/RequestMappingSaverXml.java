package com.soldetix.muse.proxy.handler.mapping;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a mapping as a new REQUEST_MAPPING element with IDENTIFIER, DESCRIPTION and CLASS
 * children; the element is created but not attached to the document.
 */
public class RequestMappingSaverXml implements Cloneable {

    protected RequestMapping<?> requestMapping    = null;
    protected Document configurationDocument      = null;
    protected Element savedElement                = null;

    public RequestMappingSaverXml(RequestMapping<?> requestMapping) {
        this.requestMapping = requestMapping;
    }

    /**
     * Each call builds a fresh element and replaces savedElement; the configuration document must
     * be set first.
     */
    public void save() throws Exception {

        if (configurationDocument==null) {
            throw new IOException("Invalid XML Document for saving process.");
        }

        // add a new <REQUEST_MAPPING> element
        savedElement = configurationDocument.createElement("REQUEST_MAPPING");


        //<IDENTIFIER>  myId  </IDENTIFIER>
        Element requestMappingIdentifier = configurationDocument.createElement("IDENTIFIER");
        savedElement.appendChild(requestMappingIdentifier);
        // we must also add the "mapping.getIdentifier()" identifier string as a
        // child of <IDENTIFIER> element
        requestMappingIdentifier.appendChild(configurationDocument.createTextNode(requestMapping.getIdentifier()));


        //<DESCRIPTION>  my description </DESCRIPTION>
        Element requestMappingDescription = configurationDocument.createElement("DESCRIPTION");
        // The DESCRIPTION text is written from getDescription().
        savedElement.appendChild(requestMappingDescription);
        // we must also add the "mapping.getDescription()" description string as a
        // child of <DESCRIPTION> element
        requestMappingDescription.appendChild(configurationDocument.createTextNode(requestMapping.getDescription()));


        //<CLASS>  com.soldetix.muse.proxy.handler.mapping.RequestMappingOpenURL  </CLASS>
        Element requestMappingClass = configurationDocument.createElement("CLASS");
        // CLASS holds the runtime class name, which the loader passes to Class.forName to rebuild
        // the same mapping type.
        savedElement.appendChild(requestMappingClass);
        // we must also add the "mapping.getClass().getName()" string as a
        // child of <CLASS> element
        requestMappingClass.appendChild(configurationDocument.createTextNode(requestMapping.getClass().getName()));
    }

    /**
     * @param configurationDocument the configurationDocument to set
     */
    public void setConfigurationDocument(Document configurationDocument) {
        this.configurationDocument = configurationDocument;
    }

    /**
     * @return the savedElement
     */
    public Element getSavedElement() {
        return savedElement;
    }

    /**
     * The clone shares the mapping but starts with no document and no saved element.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return new RequestMappingSaverXml(this.requestMapping);
    }



}
