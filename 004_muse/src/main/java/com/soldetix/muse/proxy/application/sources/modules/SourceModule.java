/*
 * Base for modules that act on a source: the constructor stores the request parameters, source
 * module data, parent web context and parent web module in protected fields, and subclasses read
 * them when process is called with a navigation session.
 */
package com.soldetix.muse.proxy.application.sources.modules;

import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.NavigationSession;

public abstract class SourceModule {
    
    protected RequestParameters requestParameters = null;
    
    protected SourceModuleData sourceModuleData = null;
    
    protected WebContext parentWebContext = null;    
    
    protected WebModule parentWebModule = null;    
    
    public SourceModule(RequestParameters requestParameters, SourceModuleData sourceModuleData, WebContext parentWebContext, WebModule parentWebModule) {

        this.requestParameters = requestParameters;
        this.sourceModuleData = sourceModuleData;
        this.parentWebContext = parentWebContext;
        this.parentWebModule = parentWebModule;
    }
    
    /**
     * Subclasses do their work here; any exception they throw passes straight to the caller.
     */
    public abstract void process(NavigationSession navigationSession) throws Exception;

}
