/*
 * Holds the proxy request handler's settings: a list of request mappings kept in this object, and
 * an authentication timeout stored in the MuseProxy global options rather than in a field. Each
 * instance owns one XML loader and one XML saver built around itself, so callers reach loading and
 * saving through the two getters, and both act on this same object.
 */
package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.proxy.mapping.RequestMappingProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RequestHandlerProxyConfiguration {

    /**
     * 1800000 ms is 30 minutes.
     */
    public static final long DEFAULT_PROXY_AUTHENTICATION_TIMEOUT = 1800000; //ms

    private RequestHandlerProxyConfigurationLoaderXml configurationLoaderXml = new RequestHandlerProxyConfigurationLoaderXml(this);
    private RequestHandlerProxyConfigurationSaverXml configurationSaverXml   = new RequestHandlerProxyConfigurationSaverXml(this);
    
    private List<RequestMappingProxy> requestMappings                        = null;

    public RequestHandlerProxyConfiguration() throws IOException {
        this.initDefaultValues();
    }

    /**
     * Runs from the constructor, so creating any instance resets the global timeout option to the
     * default, even if another value was loaded before.
     */
    private void initDefaultValues() {

        this.setAuthenticationTimeout(RequestHandlerProxyConfiguration.DEFAULT_PROXY_AUTHENTICATION_TIMEOUT);
        requestMappings               = new ArrayList<>();
    }

    /**
     * @param requestMappings the requestMappings to set
     */
    public void setRequestMappings(List<RequestMappingProxy> requestMappings) {
        this.requestMappings = requestMappings;
    }

    /**
     * @return the requestMappings
     */
    public List<RequestMappingProxy> getRequestMappings() {
        // Returns the list object itself, and the XML loader appends parsed mappings to it in
        // place.
        return requestMappings;
    }

    /**
     * @param authenticationTimeout the authenticationTimeout to set
     */
    public void setAuthenticationTimeout(long authenticationTimeout) {
        // update the corresponding global option
        MuseProxy.getOptions().put("PROXY_AUTHENTICATION_TIMEOUT", "" + authenticationTimeout);
    }

    /**
     * @return the authenticationTimeout
     */
    public long getAuthenticationTimeout() {
        // get the corresponding global option
        return MuseProxy.getOptions().getLong("PROXY_AUTHENTICATION_TIMEOUT");
    }

    /**
     * @return the RequestHandlerProxyConfigurationLoaderXml
     */
    public RequestHandlerProxyConfigurationLoaderXml getRequestHandlerProxyConfigurationLoaderXml() {
        return configurationLoaderXml;
    }

    /**
     * @return the RequestHandlerProxyConfigurationSaverXml
     */
    public RequestHandlerProxyConfigurationSaverXml getRequestHandlerProxyConfigurationSaverXml() {
        return configurationSaverXml;
    }

}
