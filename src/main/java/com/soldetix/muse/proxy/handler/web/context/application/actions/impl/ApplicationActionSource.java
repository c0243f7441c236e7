/*
 * Resolves which configured source a request targets and hands the request to a source manager,
 * whose reply becomes this action's reply. run() first walks from the client session to the web
 * context authentication, the application authentications and the group authentication for this
 * action's group, throwing a plain Exception at the first null. The source is named by the
 * sourceID parameter, or otherwise derived from the url or qurl parameter through the module's
 * shortcut lookup. A sources-groups handler, whose class is named in configuration and built by
 * reflection, filters the groups, and the first resulting group is searched for the source ID. A
 * request source manager, also built by reflection, then processes the request.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesNFException;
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

public class ApplicationActionSource extends ApplicationAction
{

    public ApplicationActionSource( WebModuleApplication webModule, String authenticationGroupIdentifier )
    {
        super( webModule, authenticationGroupIdentifier );
    }

    @Override
    public void run() throws Exception
    {
        // Get the current ClientSession object
        ClientSession requestClientSession = webModule.getHandledRequest().getSession();
        // Each check in this method throws instead of building an error reply.
        if( requestClientSession == null )
        {
            throw new Exception( "No ClientSession for request in the authentication process." );
        }

        // Get a reference to the module authentications
        WebContextAuthentication webContextAuthentication = null;
        // The metadata object itself is the lock, so only lookups elsewhere that lock the same
        // object are serialised with this one.
        synchronized( requestClientSession.getWebContextsMetadata() )
        {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication( webModule );
        }
        if( webContextAuthentication == null )
        {
            throw new Exception( "The WebContextAuthentication object is \"null\"." );
        }

        // Get the ApplicationAuthentications object from the authenticationResult
        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty( "APPLICATION_AUTHENTICATIONS" );
        // The "APPLICATION_AUTHENTICATIONS" property must hold an ApplicationAuthentications; any
        // other type fails the cast with ClassCastException.
        if( applicationAuthentications == null )
        {
            throw new Exception( "The ApplicationAuthentications object is \"null\"." );
        }
        // The group ID is checked after the session lookups, so a missing session or
        // authentication is reported first.
        if( authenticationGroupIdentifier == null )
        {
            throw new Exception( "The Authentication Group ID is \"null\"." );
        }
        // Get a reference to the correct ApplicationAuthentication object
        GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication( this.authenticationGroupIdentifier );
        if( groupAuthentication == null )
        {
            throw new Exception( "The GroupAuthentication object is \"null\"." );
        }

        // search for sourceID variable
        String sourceIdentifier = (String)webModule.getRequestParameters().getParameterFirstValue( "sourceID" );

        // search for url variable if sourceID is missing
        String url = null;
        // A blank sourceID is set to null so the later checks treat "" and "  " as absent; url is
        // tried next and, if blank, qurl, e.g. sourceID="" url="" qurl="q" picks "q".
        if( sourceIdentifier == null || sourceIdentifier.trim().length() == 0 )
        {
            sourceIdentifier = null;
            url = (String)webModule.getRequestParameters().getParameterFirstValue( "url" );
            if( url == null || url.trim().length() == 0 )
            {
                url = (String)webModule.getRequestParameters().getParameterFirstValue( "qurl" );
            }
            if( url == null || url.trim().length() == 0 )
            {
                throw new Exception( "The Source Identifier or url parameter for the current Source request is \"null\"." );
            }
        }
        // Get the selected sources groups and sources Data Module Maps from the web module
        DataModuleMap selectedGroupsHandler = null;
        DataModuleMap selectedSourcesHandler = null;
        // Each map lookup turns its failure into an Exception naming the map; a null result is
        // reported separately below.
        try
        {
            selectedGroupsHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesGroupsMap();
        } catch( Exception e )
        {
            throw new Exception( "Fail to get the Selected Sources Groups Data Module Map: " + e.getMessage() );
        }
        try
        {
            selectedSourcesHandler = webModule.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
        } catch( Exception e )
        {
            throw new Exception( "Fail to get the Selected Sources Data Module Map: " + e.getMessage() );
        }
        if( selectedGroupsHandler == null )
        {
            throw new Exception( "Fail to get the Selected Sources Groups Data Module Map: \"null\"." );
        }
        if( selectedSourcesHandler == null )
        {
            throw new Exception( "Fail to get the Selected Sources Data Module Map: \"null\"." );
        }
        // Only a non-blank class name proceeds; otherwise the final else throws with the name in
        // quotes.
        String className = selectedGroupsHandler.getClassName();
        if( className != null && className.trim().length() != 0 )
        {
            // Create/Initialize a SourcesGroupsData object to be used in the request method for the handler method
            SourcesGroupsData sourcesGroups = new SourcesGroupsData();
            // Create and initialize the SourcesGroupsHandler handler
            SourcesGroupsHandler sourcesGroupsHandler = null;
            // create the Class object for the handler class
            Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;
            // Class.forName loads and initialises the class; only ClassNotFoundException is
            // rewrapped here.
            try
            {
                // Load and initialize the class
                sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>)Class.forName( className );
            } catch( ClassNotFoundException e )
            {
                throw new Exception( "Sources Groups Handler class \"" + className + "\" cannot be loaded: " + e.getMessage() );
            }
            // The handler class needs a public constructor taking exactly (SourcesGroupsData,
            // DataModuleMap); it receives the new sourcesGroups, which is read after filter(), and
            // the selected sources map.
            try
            {
                // Instantiate the handler through its (SourcesGroupsData, DataModuleMap) constructor
                Class<?>[] intArgsClass = new Class[]
                { SourcesGroupsData.class, DataModuleMap.class };
                Object[] initHandlerParameters = new Object[]
                { sourcesGroups, selectedSourcesHandler };
                //get the constructor method of the class
                Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor( intArgsClass );
                //create the object with the initParameters
                sourcesGroupsHandler = (SourcesGroupsHandler)intArgsConstructor.newInstance( initHandlerParameters );
            } catch( Exception e )
            {
                // Any reflection failure, including a missing constructor or an exception thrown
                // inside it, surfaces as this Exception.
                throw new Exception( "Sources Groups Handler class \"" + className + "\" cannot be instantiated: " + e.getMessage() );
            }
            // Set the configuration parameters from the configuration file
            sourcesGroupsHandler.setConfigurationParameters( selectedGroupsHandler.getConfigurationParameters() );
            // Set the Parent WebContext
            sourcesGroupsHandler.setParentWebContext( webModule.getParentWebContext() );
            // Add the Sources Group ID to the handler parameters Map
            sourcesGroupsHandler.getActionParameters().put( "SOURCES_GROUP_ID", groupAuthentication.getSourcesGroupID() );
            // Records that the source came from a url, so that once it is found the module can be
            // flagged as a shortcut URL and sourceID written back into the request parameters.
            boolean sourceIdentifierWasNull = false;
            if( sourceIdentifier == null )
            {
                sourceIdentifierWasNull = true;
                //try to find if this is a mapped url
                try
                {
                    // Any exception from the shortcut lookup becomes
                    // ApplicationSourcesNFException; a null result is allowed here and rejected
                    // only after filtering.
                    sourceIdentifier = webModule.getShortcutSourceIDTryUR( url );
                } catch( Exception ex )
                {
                    throw new ApplicationSourcesNFException( "The url parameter provided cannot identify a source." );
                }
            }
            // Add the Source ID to the handler parameters Map
            if( sourceIdentifier != null )
            {
                // SOURCE_ID is left out when no source was identified, so the handler filters with
                // SOURCES_GROUP_ID only.
                sourcesGroupsHandler.getActionParameters().put( "SOURCE_ID", sourceIdentifier );
            }
            // Call the Groups Filter from the sources SourcesGroupHandler
            sourcesGroupsHandler.filter();

            // Get the Sources Group
            if( sourcesGroups.getGroups() == null || sourcesGroups.getGroups().size() == 0 )
            {
                // filter() must have put at least one group into sourcesGroups; a null or empty
                // list is treated as a configuration error.
                throw new Exception( "The Sources Groups list from the configuration is empty." );
            }
            // Get the first group from the list
            SourcesGroupData sourcesGroup = sourcesGroups.getGroups().get( 0 );
            // Only the first filtered group is searched for the source.
            if( sourcesGroup == null )
            {
                throw new Exception( "The Sources Group cannot be identified." );
            }
            SourceData source = null;
            // This check runs after filter(), so a url that maps to no source still goes through
            // the handler's filtering first.
            if( sourceIdentifier == null )
            {
                throw new ApplicationSourcesNFException( "The url parameter provided cannot identify a source. Your organization may not have authentication for that remote target, or a source has not yet been configured to access that remote target." );
            }
            // Browse the list of SourceData objects
            for( int i = 0; sourcesGroup.getSources() != null && i < sourcesGroup.getSources().getSourcesList().size(); i++ )
            {
                // Linear search by exact, case-sensitive identifier; the first match wins, and a
                // null sources container means no match.
                SourceData currentSource = sourcesGroup.getSources().getSourcesList().get( i );
                // Compare the source identifiers
                if( sourceIdentifier.equals( currentSource.getIdentifier() ) )
                {
                    // Set the current source data object
                    source = currentSource;
                    break;
                }
            }
            if( source == null )
            {
                // A source that is not found raises ApplicationSourcesNFException, unlike the
                // plain Exceptions used for configuration errors above.
                throw new ApplicationSourcesNFException( "The Requested source identifier \"" + sourceIdentifier + "\" cannot be found in the list of sources available in the application for the provided group." );
            }

            // Only url-derived requests whose source has a module get these changes; the request
            // source manager built below receives these same request parameters, now with sourceID
            // set.
            if( sourceIdentifierWasNull && source.getModule() != null )
            {
                source.getModule().setShortcutURL( true );
                webModule.getRequestParameters().setParameter( "sourceID", sourceIdentifier, true );
            }

            // Create/Initialize the RequestSourceManager
            RequestSourceManager requestSourceManager = null;
            // create the Class object for the handler class
            Class<RequestSourceManager> requestSourceManagerClass = null;
            // The manager class name comes from the module; a null name makes Class.forName throw,
            // which the catch below reports.
            String requestSourceManagerClassName = webModule.getRequestSourceManagerClassName();

            try
            {
                // Load the class
                requestSourceManagerClass = (Class<RequestSourceManager>)Class.forName( requestSourceManagerClassName );
                //get the constructor method of the class
                Class<?>[] intArgsClass = new Class[]
                { RequestParameters.class, SourceData.class, WebContext.class, ClientSession.class, WebModule.class, GroupAuthentication.class };
                // Arguments in the order of the required public constructor: request parameters,
                // the found source, the parent web context, the client session, the module and the
                // group authentication.
                Object[] initHandlerParameters = new Object[]
                { webModule.getRequestParameters(), source, webModule.getParentWebContext(), webModule.getHandledRequest().getSession(), webModule, groupAuthentication };
                Constructor<?> intArgsConstructor = requestSourceManagerClass.getConstructor( intArgsClass );
                //create the object with the initParameters
                requestSourceManager = (RequestSourceManager)intArgsConstructor.newInstance( initHandlerParameters );
            } catch( Exception e )
            {
                // Failures to load the class, find the constructor or construct the object all
                // share this message.
                throw new Exception( "Fail while loading \"" + requestSourceManagerClassName + "\" class: " + e.getMessage() );
            }

            // process the request for the source module
            requestSourceManager.process();
            // Get the reply object
            this.reply = requestSourceManager.getReply();
        } else
        {
            // Reached when the groups map names no handler class, i.e. the class name is null or
            // blank.
            throw new Exception( "The Selected Sources Groups Data Module Map handler class name is invalid: \"" + className + "\"." );
        }
    }
}
