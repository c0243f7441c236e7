/*
 * Resolves the one source named by the "sourceID" request parameter within the current
 * authentication group, then hands it to a request source manager whose reply becomes this
 * action's reply. run first walks a chain: client session, then web context authentication, then
 * the APPLICATION_AUTHENTICATIONS property, then the group authentication. It throws as soon as
 * any link is null. It then loads the configured sources groups handler by class name and builds
 * it around an empty SourcesGroupsData, which it reads back after filter(). It searches the first
 * group for the source and finally builds the manager reflectively and calls process before
 * getReply.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.manager.RequestSourceManager;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.session.ApplicationAuthentications;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;

import java.lang.reflect.Constructor;

/**
 * Application Action used for source
 *
 * @see com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction
 */
public class ApplicationActionSource extends ApplicationAction {
    /**
     * Constructor
     */
    public ApplicationActionSource(WebModuleApplication webModule, String authenticationGroupIdentifier) {
        // The module and the group identifier are kept by the base class; run reads them back as
        // webModule and authenticationGroupIdentifier.
        super(webModule, authenticationGroupIdentifier);
    }
    /**
     * @see com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction
     */
    @Override
    public void run() throws Exception {

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // get the application authentications context -
        ClientSession requestClientSession = webModule.getHandledRequest().getSession();

        // no client session
        if(requestClientSession == null) {
            // Every lookup below starts from this session, so nothing can proceed without it.
            throw new Exception("No ClientSession for request in the authentication process.");
        }

        WebContextAuthentication webContextAuthentication = null;
        // Only the read is done while holding the monitor of the session's web contexts metadata;
        // the returned object is used after the lock is released.
        synchronized(requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(webModule);
        }

        // no web context authentication
        if(webContextAuthentication == null) {
            throw new Exception("The WebContextAuthentication object is \"null\".");
        }

        // The cast assumes the value stored under APPLICATION_AUTHENTICATIONS is an
        // ApplicationAuthentications; anything else raises ClassCastException out of run.
        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("APPLICATION_AUTHENTICATIONS");

        // no application athentications
        if(applicationAuthentications == null) {
            throw new Exception("The ApplicationAuthentications object is \"null\".");
        }

        // no Authentication Group Identifier
        if(this.authenticationGroupIdentifier == null) {
            throw new Exception("The Authentication Group ID is \"null\".");
        }

        // The group authentication supplies the sources group id that later restricts the handler
        // to one group.
        GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(this.authenticationGroupIdentifier);

        // no group authentication
        if(groupAuthentication == null) {
            throw new Exception("The GroupAuthentication object is \"null\".");
        }

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // get the Source ID -
        String sourceIdentifier = (String)webModule.getRequestParameters().getParameterFirstValue("sourceID");


        // no Source Identifier
        if(sourceIdentifier == null || sourceIdentifier.trim().length() == 0) {
            // Blank values such as "  " are rejected too, because trim leaves a length of 0.
            throw new Exception("The Source Identifier for the current Source request is \"null\".");
        }

        DataModuleMap selectedGroupsHandler = null;
        DataModuleMap selectedSourcesHandler = null;
        try {
            // Each map lookup is wrapped on its own so the message says which map failed; the
            // cause is rethrown with only its message kept.
            selectedGroupsHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesGroupsMap();
        }
        catch(Exception e) {
            throw new Exception("Fail to get the Selected Sources Groups Data Module Map: " + e.getMessage());
        }

        try {
            selectedSourcesHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
        }
        catch(Exception e) {
            throw new Exception("Fail to get the Selected Sources Data Module Map: " + e.getMessage());
        }

        // no selected sources groups map
        if(selectedGroupsHandler == null) {
            throw new Exception("Fail to get the Selected Sources Groups Data Module Map: \"null\".");
        }

        // no selected sources map
        if(selectedSourcesHandler == null) {
            throw new Exception("Fail to get the Selected Sources Data Module Map: \"null\".");
        }

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // get the sources groups for the selected data handler -
        String className = selectedGroupsHandler.getClassName();
        // A blank class name is rejected here, before Class.forName would fail on it with a less
        // specific error.
        if(className == null || className.trim().length() == 0) {
            throw new Exception("The Selected Sources Groups Data Module Map handler class name is invalid: \"" + className + "\".");
        }
        // This empty container goes to the handler's constructor, and the groups are read back
        // from this same object after filter().
        SourcesGroupsData sourcesGroups = new SourcesGroupsData();
        // dynamic loading of a sources group handler
        SourcesGroupsHandler sourcesGroupsHandler = null;
        Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;
        try {
            // The cast is unchecked; a class that is not a SourcesGroupsHandler is only caught by
            // the cast after construction, and it is then reported as "cannot be instantiated".
            sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>)java.lang.Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be loaded: " + e.getMessage());
        }

        try {
            Class<?>[] intArgsClass = new Class[] { SourcesGroupsData.class, DataModuleMap.class };
            Object[] initHandlerParameters = new Object[] { sourcesGroups, selectedSourcesHandler };
            // getConstructor finds public constructors only, so the handler class must declare a
            // public one taking exactly (SourcesGroupsData, DataModuleMap); any other shape ends
            // in the instantiation error.
            Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor(intArgsClass);
            sourcesGroupsHandler = (SourcesGroupsHandler)intArgsConstructor.newInstance(initHandlerParameters);

        } catch (Exception e) {
            throw new Exception("Sources Groups Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage());
        }

        // Configuration parameters, the parent context and the group id are all set before
        // filter() so they are in place when it runs.
        sourcesGroupsHandler.setConfigurationParameters(selectedGroupsHandler.getConfigurationParameters());

        sourcesGroupsHandler.setParentWebContext(webModule.getParentWebContext());

        // The group id reaches the handler through its action parameters map under the key
        // SOURCES_GROUP_ID.
        sourcesGroupsHandler.getActionParameters().put("SOURCES_GROUP_ID", groupAuthentication.getSourcesGroupID());
        sourcesGroupsHandler.filter();

        // A null or empty group list after filtering means no group matched, so no source can be
        // looked up.
        if(sourcesGroups.getGroups() == null || sourcesGroups.getGroups().size() == 0) {
            throw new Exception("The Sources Groups list from the configuration is empty.");
        }

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // get the source data from the group
        SourcesGroupData sourcesGroup = sourcesGroups.getGroups().get(0);
        // Only the first group is used; a null entry at index 0 is reported as the group not being
        // found.
        if(sourcesGroup == null) {
            throw new Exception("The Sources Group that contains the source with the identifier \"" + sourceIdentifier + "\" cannot be found.");
        }

        SourceData source = null;
        // The search is linear in list order and uses a case-sensitive equals; the first match
        // wins, so later sources with the same identifier are never reached.
        for(int i = 0; i < sourcesGroup.getSources().getSourcesList().size(); i++) {
            SourceData currentSource = sourcesGroup.getSources().getSourcesList().get(i);
            if(sourceIdentifier.equals(currentSource.getIdentifier())) {
                source = currentSource;
                break;
            }
        }

        if(source == null) {
            throw new Exception("The Requested source identifier \"" + sourceIdentifier + "\" cannot be found in the list of sources available in the application.");
        }

        // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
        // create the request source manager
        RequestSourceManager requestSourceManager = null;
        Class<RequestSourceManager> requestSourceManagerClass = null;

        // The concrete manager class is named by the module rather than fixed here.
        String requestSourceManagerClassName = webModule.getRequestSourceManagerClassName();
        try {
            requestSourceManagerClass = (Class<RequestSourceManager>)java.lang.Class.forName(requestSourceManagerClassName);

            // The manager needs a public constructor with exactly these six parameter types in
            // this order, and the values array below must match it position by position.
            Class<?>[] intArgsClass = new Class[] { RequestParameters.class, SourceData.class, WebContext.class, ClientSession.class, WebModule.class, GroupAuthentication.class };
            // The session is read again from the handled request here, not taken from
            // requestClientSession.
            Object[] initHandlerParameters = new Object[] { webModule.getRequestParameters(), source, webModule.getParentWebContext(), webModule.getHandledRequest().getSession(), webModule, groupAuthentication };
            Constructor<?> intArgsConstructor = requestSourceManagerClass.getConstructor(intArgsClass);
            requestSourceManager = (RequestSourceManager)intArgsConstructor.newInstance(initHandlerParameters);
        }
        catch(Exception e) {
            // A failure while loading, finding the constructor, constructing or casting is
            // rethrown with only the original message.
            throw new Exception("Fail while loading \"" + requestSourceManagerClassName + "\" class: " + e.getMessage());
        }

        // process must run before getReply, which supplies the value stored as this action's
        // reply.
        requestSourceManager.process();

        this.reply = requestSourceManager.getReply();
    }
}
