/*
 * Saves an application request mapping by delegating entirely to the generic web saver.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

public class RequestMappingApplicationSaverXml extends RequestMappingWebSaverXml {

    public RequestMappingApplicationSaverXml(RequestMappingApplication requestMapping) {
        super(requestMapping);
    }

    public void save() throws Exception {
        super.save();
    }
    
}
