package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleMapping;
import com.soldetix.muse.proxy.handler.web.context.WebModuleMappingLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.WebModules;

/**
 * This class is used for the RewrittenRequestType2 mapping.
 */
public class WebModuleMappingRewrittenRequestType2 extends WebModuleMapping {

    /**
     * Basic constructor.
     *
     * @param webModules a reference to the Web Modules list.
     */
    public WebModuleMappingRewrittenRequestType2(WebModules webModules) {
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
        // Always passes, so this mapping accepts every request it is asked about.
        if (!canServeMappedObject(request))
            return null;

        // The result depends only on the configured identifier, never on the request.
        return webModules.getWebModuleByIdentifier(webModuleIdentifier);
    }


    /**
     * Verifies if this mapping can handle the request.
     *
     * @param request the Request to be analyzed.
     * @return boolean value.
     */
    private boolean canServeMappedObject(Request request) {
        /* TODO: Implement some real analysis.
         *
         * Note that at this point we are unable to analyze the request, unfortunatelly,
         * since the request does not yet gets analyzed when the preprocess() completes through filters.
         *
         * So this is only in case this mapping is the last one.
         */

        return true;
    }
}
