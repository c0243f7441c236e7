/*
 * Abstract base for handlers that fill a SourcesData model. It holds the state a subclass's filter
 * works with: the model itself, the web context used to resolve file paths, configuration
 * parameters and per-call action parameters. In group loading, a caller creates the handler with a
 * SourcesData, then sets its configuration parameters and web context. It then puts the requested
 * identifiers into the action parameters before calling filter.
 */
package com.soldetix.muse.proxy.application.sources.configuration;

import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SourcesHandler extends DataHandler {
    /**
     * <p>Data model.</p>
     */
    private SourcesData sourcesData = null;

    /**
     * <p>Related WebContext.</p>
     */
    private WebContext parentWebContext = null;

    /**
     * <p>Parameters map.</p>
     */
    private Map<String,Object> configurationParameters = null;

    /**
     * <p>Action parameters map.</p>
     */
    private HashMap<String,Object> actionParameters = null;

    /**
     * Creates a new instance of sources handler.
     * 
     * @param sources container data model
     */
    public SourcesHandler(SourcesData sources) {
        // Group loading finds subclasses reflectively through a public constructor taking exactly
        // one SourcesData, so that signature must stay.
        this.setSourcesData(sources);

        // Built here so callers can put entries through getActionParameters before filter without
        // a null check; the linked map keeps insertion order.
        actionParameters = new LinkedHashMap<String,Object>();
    }

    public abstract void filter() throws Exception;

    public WebContext getParentWebContext() {
        return parentWebContext;
    }

    public void setParentWebContext(WebContext parentWebContext) {
        this.parentWebContext = parentWebContext;
    }

    /**
     * setConfigurationParameters must be called first, because the map stays null until then.
     */
    public Object getConfigurationParameter(String parameterName) {
        return this.configurationParameters.get(parameterName);
    }

    public void setConfigurationParameters(Map<String,Object> configurationParameters) {
        this.configurationParameters = configurationParameters;
    }

    public SourcesData getSourcesData() {
        return sourcesData;
    }

    public void setSourcesData(SourcesData sourcesData) {
        this.sourcesData = sourcesData;
    }

    public HashMap<String, Object> getActionParameters() {
        return actionParameters;
    }

    /**
     * Replaces the map created by the constructor, so any entries put before this call are no
     * longer seen.
     */
    public void setActionParameters(HashMap<String, Object> actionParameters) {
        this.actionParameters = actionParameters;
    }
}
