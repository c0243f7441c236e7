/*
 * Points a navigation session at the start of an HTTP source. process has a
 * HttpModuleConfigurationHandlerXml read the source's configuration file into a new
 * HttpModuleConfigurationData. It then copies that URL into the session as the original URL and as
 * the target host and path properties.
 */
package com.soldetix.muse.proxy.application.sources.modules.impl;

import com.soldetix.muse.proxy.application.sources.manager.RequestSourceManager;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.net.URL;

/**
 * The source module of HTTP sources: it points the navigation session at the URL of the source's
 * configuration file (MODULE/CONFIGURATION_FILE, read by HttpModuleConfigurationHandlerXml).
 */
public class HttpModule extends SourceModule {

    public HttpModule(RequestParameters requestParameters, SourceModuleData sourceModuleData, WebContext parentWebContext, WebModule parentWebModule) {
        super(requestParameters, sourceModuleData, parentWebContext, parentWebModule);
    }

    @Override
    public void process(NavigationSession navigationSession) throws Exception {
        HttpModuleConfigurationData configuration = new HttpModuleConfigurationData();
        HttpModuleConfigurationHandlerXml handler = new HttpModuleConfigurationHandlerXml(configuration);
        // The context must be set before load so variables in the file resolve. Because load
        // throws when the file is missing or names no URL, getUrl below is not null.
        handler.setParentWebContext(parentWebContext);
        handler.setConfigurationFilePath(sourceModuleData.getConfigurationFilePath());
        handler.load();

        URL url = configuration.getUrl();
        navigationSession.setOriginalURL(url.toString());
        navigationSession.setProperty(RequestSourceManager.APPLICATION_TARGET_HOST, url.getAuthority());
        navigationSession.setProperty(RequestSourceManager.APPLICATION_TARGET_PATH, url.getFile().isEmpty() ? "/" : url.getFile());
    }
}
