package com.soldetix.muse.proxy.application.sources.configuration;

import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>This abstract class has all methods needed to work with Sources Groups
 * configuration files.</p>
 */
public abstract class SourcesGroupsHandler extends DataHandler {

    /**
     * <p>Data model.</p>
     */
    private SourcesGroupsData sourcesGroupsData = null;

    /**
     * <p>Parameters map.</p>
     */
    private Map<String,Object> configurationParameters = null;

    /**
     * <p>Related WebContext.</p>
     */
    private WebContext parentWebContext = null;

    /**
     * <p>Sources handler module used to load the group sources.</p>
     */
    private DataModuleMap sourcesHandler = null;

    /**
     * <p>Action parameters hash map</p>
     */
    private HashMap<String,Object> actionParameters = null;

    /**
     * <p>Create a Sources Groups Handler instance to coordinate the loading and saving
     * of the Sources Groups from file.</p>
     */
    public SourcesGroupsHandler(SourcesGroupsData sourcesGroupsData, DataModuleMap sourcesHandler) {
        this.sourcesGroupsData = sourcesGroupsData;
        this.sourcesHandler = sourcesHandler;

        // Starts with an empty, insertion-ordered map so filters can put parameters without a null
        // check; a setter may replace it.
        actionParameters = new LinkedHashMap<String,Object>();
    }

    /**
     * Loads only the subset of groups selected by the action parameters into the data model.
     */
    public abstract void filter() throws Exception;

    /**
     * <p>Get the value of a specific parameter.</p>
     */
    public Object getConfigurationParameter(String parameterName) {
        // Throws NullPointerException until setConfigurationParameters has been called, since the
        // map starts as null.
        return this.configurationParameters.get(parameterName);
    }

    public SourcesGroupsData getSourcesGroupsData() {
        return sourcesGroupsData;
    }

    public void setSourcesGroupsData(SourcesGroupsData sourcesGroupsData) {
        this.sourcesGroupsData = sourcesGroupsData;
    }

    public Map<String,Object> getConfigurationParameters() {
        return configurationParameters;
    }

    public void setConfigurationParameters(Map<String,Object> configurationParameters) {
        this.configurationParameters = configurationParameters;
    }

    public WebContext getParentWebContext() {
        return parentWebContext;
    }

    public void setParentWebContext(WebContext parentWebContext) {
        this.parentWebContext = parentWebContext;
    }

    public DataModuleMap getSourcesHandler() {
        return sourcesHandler;
    }

    public void setSourcesHandler(DataModuleMap sourcesHandler) {
        this.sourcesHandler = sourcesHandler;
    }

    public HashMap<String, Object> getActionParameters() {
        return actionParameters;
    }

    public void setActionParameters(HashMap<String, Object> actionParameters) {
        this.actionParameters = actionParameters;
    }
}
