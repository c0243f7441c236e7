package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.URLPatternMatcher;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves its single web context when the request path, or the host plus the path, matches any
 * registered URL pattern.
 */
public class RequestMappingURLPattern extends RequestMappingWeb {

    private List<String> urlPatternsList = null;

    public RequestMappingURLPattern(WebContexts webContexts) {
        super(webContexts);
        urlPatternsList = new ArrayList<String>();
        setRequestMappingLoaderXml( new RequestMappingURLPatternLoaderXml(this));
        setRequestMappingSaverXml(  new RequestMappingURLPatternSaverXml(this));
    }

    /**
     * Adding to the list is not synchronized here, while the reader below locks the list, so
     * callers must synchronize on getUrlPatternsList() if they add patterns concurrently with
     * matching.
     */
    public void addUrlPatternToList(String urlPattern) {
        urlPatternsList.add(urlPattern);
    }

    public List<String> getUrlPatternsList() {
        return this.urlPatternsList;
    }

    public WebContext getMappedObject(Request request) throws Exception{
        //we need all the web context objects found by URL pattern
        if (!canServeMappedObject(request)) {
            return null;
        }

        return webContexts.getWebContextByIdentifier(webContextIdentifier);
    }

    private boolean canServeMappedObject(final Request request) {

        String urlFile = request.getFile();

        // A null file is rejected before Host validation; an empty file is matched as "/".
        if(urlFile == null) {
            return false;
        }

        if (!validateHost(request)){
            return false;
        }
        if ("".equals(urlFile)){
            urlFile = "/";
        }

        //make a copy to the life cicle of the request

        List<String> currentUrlPatternsList = new ArrayList<String>();


        String currentPattern;

        //Copy the patterns under the lock so the matching below runs without holding it
        synchronized(urlPatternsList) {
            currentUrlPatternsList.addAll(urlPatternsList);
        }//-synch

        //find URL pattern match. for each url pattern from urlPatternsList
        for(int i = 0; i < currentUrlPatternsList.size(); i++) {
            currentPattern = currentUrlPatternsList.get(i);

            //exit with true if the URL is matched
            if(URLPatternMatcher.matchURLFilePattern(urlFile, currentPattern)) {
            //the resource was found
                return true;
            }
            // The host-plus-path form is tried for each pattern right after the bare path, just as
            // in the application mapping.
            if(request.getHeaderField("Host") != null) {
                if (URLPatternMatcher.matchURLFilePattern(request.getHeaderField("Host") + urlFile, currentPattern)){
                    return true;
                }
            }
        }//-for
        return false;
    }
}
