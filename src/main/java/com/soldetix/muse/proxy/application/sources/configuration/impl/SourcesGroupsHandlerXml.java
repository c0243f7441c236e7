/*
 * XML-backed groups handler that passes each operation to a helper built in the constructor around
 * this instance. load and filter take the file path from the CONFIGURATION_FILE configuration
 * parameter, so configuration parameters must be set before either is called; save takes no path.
 */
package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

public class SourcesGroupsHandlerXml extends SourcesGroupsHandler {

    /**
     * <p>Sources Groups Loader, Saver and Filter helper classes.</p>
     */
    private SourcesGroupsLoaderXml sourcesGroupsLoaderXml = null;
    private SourcesGroupsSaverXml sourcesGroupsSaverXml = null;
    private SourcesGroupsFilterXml sourcesGroupsFilterXml = null;

    public SourcesGroupsHandlerXml(SourcesGroupsData sourcesGroupsData, DataModuleMap sourcesHandler) {
        super(sourcesGroupsData, sourcesHandler);

        // The filter helper reads action parameters, web context, the sources handler module and
        // the groups data back through this parent.
        sourcesGroupsLoaderXml = new SourcesGroupsLoaderXml(this);
        sourcesGroupsSaverXml = new SourcesGroupsSaverXml(this);
        sourcesGroupsFilterXml = new SourcesGroupsFilterXml(this);
    }

    @Override
    public void load() throws Exception {
        String configurationFile = (String)this.getConfigurationParameter("CONFIGURATION_FILE");
        sourcesGroupsLoaderXml.load(configurationFile);
    }

    @Override
    public void save() throws Exception {
        sourcesGroupsSaverXml.save();
    }

    @Override
    public void filter() throws Exception {
        // A missing parameter yields null here, which the filter rejects with an IOException.
        String configurationFile = (String)this.getConfigurationParameter("CONFIGURATION_FILE");
        sourcesGroupsFilterXml.filter(configurationFile);
    }
}
