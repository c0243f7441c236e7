package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.muse.proxy.handler.mapping.RequestMappingSaverXml;
import com.soldetix.muse.proxy.handler.proxy.mapping.RequestMappingProxy;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an ICE-CONFIG element holding the timeout and, optionally, the request mappings; the
 * caller attaches it to the document.
 */
public class RequestHandlerProxyConfigurationSaverXml implements Cloneable {

    private RequestHandlerProxyConfiguration requestHandlerProxyConfiguration = null;
    private Document document                                                 = null;
    private Element savedElement                                              = null;
    private boolean saveRequestMappingsAlso                                   = false;

    public RequestHandlerProxyConfigurationSaverXml(RequestHandlerProxyConfiguration requestHandlerProxyConfiguration) {
        this.requestHandlerProxyConfiguration = requestHandlerProxyConfiguration;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setSaveRequestMappingsAlso(boolean saveRequestMappingsAlso) {
        this.saveRequestMappingsAlso = saveRequestMappingsAlso;
    }

    public Element getSavedElement() {
        return savedElement;
    }

    /**
     * The document must be set first; each call replaces savedElement.
     */
    public void save() throws Exception {

        this.savedElement = document.createElement("ICE-CONFIG");

        // -- now save each configuration property --

        // <AUTHENTICATION_TIMEOUT>1800000</AUTHENTICATION_TIMEOUT>
        Element authenticationTimeoutElement = document.createElement("AUTHENTICATION_TIMEOUT");
        savedElement.appendChild(authenticationTimeoutElement);
        authenticationTimeoutElement.appendChild(document.createTextNode("" + this.requestHandlerProxyConfiguration.getAuthenticationTimeout()));

        // Mappings are written only when this flag is set; the default false writes the timeout
        // alone.
        if (this.saveRequestMappingsAlso) {
            // <REQUEST_MAPPINGS> - holds a list of request mapping definitions <REQUEST_MAPPING>
            Element requestMappingsElement = this.document.createElement("REQUEST_MAPPINGS");
            this.savedElement.appendChild(requestMappingsElement);
            // iterate over all the request mapping and save them in the requestMappingsElement
            List<RequestMappingProxy> requestMappingsList = this.requestHandlerProxyConfiguration.getRequestMappings();
            for (RequestMappingProxy requestMapping : requestMappingsList) {

                // get the mapping (implementation) specific saver,
                // enrich the saver with the current document
                RequestMappingSaverXml saverXml      = requestMapping.getRequestMappingSaverXml();
                // create a copy of the original REQUEST MAPPING saver
                RequestMappingSaverXml cloneOfSaverXml = null;
                // A clone is used so that the shared saver of each mapping keeps no document or
                // saved element between calls.
                cloneOfSaverXml = (RequestMappingSaverXml)saverXml.clone();
                // save the information through the copied saver, so the original saver keeps no saved state
                cloneOfSaverXml.setConfigurationDocument(this.document);
                // save the properties
                cloneOfSaverXml.save();
                // The order of the configuration list is kept, so reloading rebuilds the mappings
                // in the same order.
                requestMappingsElement.appendChild(cloneOfSaverXml.getSavedElement());
            }
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The clone keeps the configuration but drops the document, saved element and the mappings
        // flag, which returns to false.
        return new RequestHandlerProxyConfigurationSaverXml(this.requestHandlerProxyConfiguration);
    }

    /**
     * Clears the previously saved element.
     */
    public void reset() {
        this.savedElement = null;
    }

}
