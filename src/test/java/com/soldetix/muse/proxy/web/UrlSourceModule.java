package com.soldetix.muse.proxy.web;

import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.net.URL;

/**
 * The test's own source module (the product's come from a plug-in jar that is not part of this
 * code): it points the navigation session at the URL of the source's "URL" parameter.
 */
public class UrlSourceModule extends SourceModule {

    public UrlSourceModule(RequestParameters requestParameters, SourceModuleData sourceModuleData, WebContext parentWebContext, WebModule parentWebModule) {
        super(requestParameters, sourceModuleData, parentWebContext, parentWebModule);
    }

    @Override
    public void process(NavigationSession navigationSession) throws Exception {
        URL url = new URL(sourceModuleData.getParameters().get("URL"));
        navigationSession.setOriginalURL(url.toString());
        navigationSession.setProperty("APPLICATION_TARGET_HOST", url.getAuthority());
        navigationSession.setProperty("APPLICATION_TARGET_PATH", url.getFile().isEmpty() ? "/" : url.getFile());
    }
}
