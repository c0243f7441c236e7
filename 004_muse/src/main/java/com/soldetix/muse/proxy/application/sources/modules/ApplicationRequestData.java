/*
 * Bundles the request headers, response headers and response body bytes of one exchange; the
 * constructor sets all three together, and each can later be replaced on its own through its
 * setter.
 */
package com.soldetix.muse.proxy.application.sources.modules;

import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;

public class ApplicationRequestData {
    
    /**
     * The fields have package access, so other classes in this package can read or replace them
     * without going through the accessors.
     */
    HttpRequestHeader requestHttpHeaders = null;
    
    HttpResponseHeader responseHttpHeaders = null;
    
    byte[] responseContentBytes = null;
    
    public ApplicationRequestData(HttpRequestHeader requestHttpHeaders, HttpResponseHeader responseHttpHeaders, byte[] responseContentBytes) {
        
        this.requestHttpHeaders = requestHttpHeaders;
        this.responseHttpHeaders = responseHttpHeaders;
        this.responseContentBytes = responseContentBytes;
    }
    
    public HttpRequestHeader getRequestHttpHeaders() {
        
        return requestHttpHeaders;
    }

    public void setRequestHttpHeaders(HttpRequestHeader requestHttpHeaders) {
        
        this.requestHttpHeaders = requestHttpHeaders;
    }

    public HttpResponseHeader getResponseHttpHeaders() {
        
        return responseHttpHeaders;
    }

    public void setResponseHttpHeaders(HttpResponseHeader responseHttpHeaders) {
        
        this.responseHttpHeaders = responseHttpHeaders;
    }

    /**
     * Returns the stored array itself rather than a copy, so writing into it changes the content
     * this object holds.
     */
    public byte[] getResponseContentBytes() {
        
        return responseContentBytes;
    }

    public void setResponseContentBytes(byte[] responseContentBytes) {
        
        this.responseContentBytes = responseContentBytes;
    }

}
