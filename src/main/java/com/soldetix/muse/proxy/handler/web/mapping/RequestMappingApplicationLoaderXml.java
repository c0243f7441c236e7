/*
 * Loads an application request mapping's XML configuration through the generic web loader, then
 * passes the inherited configuration element to a custom-parameter step that reads nothing.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import org.w3c.dom.Element;

public class RequestMappingApplicationLoaderXml extends RequestMappingWebLoaderXml {


    public RequestMappingApplicationLoaderXml(RequestMappingApplication requestMapping) {
        super(requestMapping);
    }

    public void load() throws Exception {
        super.load();
        loadCustomParameters(configurationElement);
    }    
    
    private void loadCustomParameters(Element customParametersElement) {
        //there is nothing for requestMappingApplicationLoaderXml to parse from the custom parameters
    }
    
}
