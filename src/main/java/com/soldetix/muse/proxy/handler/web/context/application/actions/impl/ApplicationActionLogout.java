package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Ends the session view either with the configured logout template or with a 302 redirect to the
 * application root.
 */
public class ApplicationActionLogout extends ApplicationAction
{

    private static final String FREEMARKER_PAGE_NAME = "Logout Page";

    public ApplicationActionLogout( WebModuleApplication webModule, String authenticationGroupIdentifier )
    {
        super( webModule, authenticationGroupIdentifier );
    }

    @Override
    public void run() throws Exception
    {
        // Obtain the request parameter with the name 'groupID'
        String groupId = (String)webModule.getRequestParameters().getParameterFirstValue( "groupID" );
        // Encode the value before it is placed in the redirect location and page
        if( groupId != null )
        {
            // Encoded so the value cannot break the Location header or the href. When the
            // parameter is missing, groupId stays null and the redirect ends in "?groupID=null".
            groupId = URLEncoder.encode( groupId, "UTF-8" );
        }

        // If no logout page is configured for the module, redirect to the application root
        if( webModule.getLogoutPageRelativePath() == null || webModule.getLogoutPageRelativePath().trim().length() == 0 )
        {
            // Construct a Reply with the redirect character
            constructRedirectReply( webModule.getRootPath() + "?groupID=" + groupId );
            // Logged at level 2 because a missing logout page setting is a normal configuration;
            // an invalid one is logged at level 1 below.
            MuseProxy.log( ICELog.WARNING, this, "[connection.id=" + webModule.getParentHandlerId() + "]" + "[application.id=" + webModule.getParentWebContext().getIdentifier() + "] The ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/LOGOUT_PAGE_RELATIVE_PATH logout page is not defined in the configuration file." );
        } else
        {
            // There is defined the parameter Logout Template File in config file for the module so process it
            // Get the Resource File for the action
            File resourceFile = null;
            // Get the logout template file path
            String relativeFile = webModule.getLogoutPageRelativePath();
            // Get the resource file
            resourceFile = webModule.getResourceFile( relativeFile );
            // A missing file or a directory falls back to the same redirect as an unset path.
            if( resourceFile != null && !resourceFile.isDirectory() )
            {
                try
                {
                    // Get the logout page full path
                    String logoutPagePath = resourceFile.getCanonicalPath();
                    // Initialize the Freemarker
                    initFreemarker();
                    // Apply the Freemarker template
                    byte[] pageContent = applyFreemarker( relativeFile, logoutPagePath );
                    // Rendered logout pages always get status 200 and the UTF-8 charset.
                    constructReply( 200, "Ok", pageContent, logoutPagePath, "UTF-8" );
                } catch( IOException ioe )
                {
                    String logoutPageFullPath = webModule.normalizeNotFoundPath( webModule.getLogoutPageRelativePath() );
                    throw new NotFoundReplyException( "The Logout Page: \"" + logoutPageFullPath + "\" cannot be found: " + ioe.getMessage(), logoutPageFullPath );
                } catch( Exception e )
                {
                    String logoutPageFullPath = webModule.normalizeNotFoundPath( webModule.getLogoutPageRelativePath() );
                    throw new NotFoundReplyException( "Unexpected Exception while constructing Logout Page: \"" + logoutPageFullPath + "\": " + e.getMessage(), logoutPageFullPath );
                }
            } else
            {
                // Construct a Reply with the redirect character
                constructRedirectReply( webModule.getRootPath() + "?groupID=" + groupId );
                MuseProxy.log( ICELog.ERROR, this, "[connection.id=" + webModule.getParentHandlerId() + "]" + "[application.id=" + webModule.getParentWebContext().getIdentifier() + "] The ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/LOGOUT_PAGE_RELATIVE_PATH field value is not valid." );
            }
        }

    }

    /**
     * The Location value is also put unescaped into the body link. The body bytes use the platform
     * default charset, and no Content-Length is set here.
     */
    private void constructRedirectReply( String location )
    {
        reply.setStatusLine( "HTTP/1.0 302 Object moved" );
        // Uses addHeaderField, unlike the setHeaderField calls elsewhere, so any existing Location
        // field is kept alongside this one.
        reply.addHeaderField( "Location", location );
        String content = "<html><head><title>Object moved</title></head><body>\r\n<h2>Object moved to <a href='" + location + "'>here</a>.</h2>\r\n" + "</body></html>";
        reply.setContent( new ByteArrayInputStream( content.getBytes() ) );
        reply.setHeaderField( "Pragma", "no-cache" );
    }

}
