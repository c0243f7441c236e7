package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleMapping;
import com.soldetix.muse.proxy.handler.web.context.WebModuleMappingLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.WebModules;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.HashMap;

/**
 * This class is used for the RewrittenRequestType1 mapping.
 */
public class WebModuleMappingRewrittenRequestType1 extends WebModuleMapping {

    /**
     * Basic constructor.
     *
     * @param webModules a reference to the Web Modules list.
     */
    public WebModuleMappingRewrittenRequestType1(WebModules webModules) {
        super(webModules);
        setRequestMappingLoaderXml(new WebModuleMappingLoaderXml(this));
    }


    /**
     * Checks to see if the mapping rules match the received request.
     *
     * @param request the Request to be analyzed.
     * @return the Mapped Object to be used or null if the rules don't match.
     * @exception Exception if error occurs.
     */
    public WebModule getMappedObject(Request request) throws Exception {
        // A request that carries no non-empty host parameter yields null so the next mapping can
        // be tried.
        if (!canServeMappedObject(request))
            return null;

        // May still be null if no web module has this identifier.
        return webModules.getWebModuleByIdentifier(webModuleIdentifier);
    }


    /**
     * Verifies if this mapping can handle the request.
     *
     * @param request the Request to be analyzed.
     * @return boolean value.
     */
    private boolean canServeMappedObject(Request request) {
        // Note: unfortunatelly, the request does not get analyzed when the preprocess() gets through filters,
        // so that is just a basic test.

        // Get the Host argument.
        String url = request.getURL();
        // Filled by the unrewrite call; only the host keyword entry is read, the rewritten URL
        // itself is not used.
        HashMap<String, String> parameters = new HashMap<String, String>();
        MuseProxyServerUtils.unrewriteURLFromType1(url, parameters, null);

        // Get the value of the host argument.
        String museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        // Both a missing and an empty host value reject the request.
        if (((museHost == null) || (museHost.length() <= 0)))
            return false;

        return true;
    }
}
