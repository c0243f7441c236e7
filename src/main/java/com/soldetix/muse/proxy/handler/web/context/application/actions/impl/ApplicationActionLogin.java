/*
 * Renders the login form for the first authentication group known to the request's authentication
 * manager and returns it with status 403 Forbidden. That group's identifier replaces the one given
 * to the constructor before the data model is rebuilt, so the template sees that group's ID. The
 * form is found under the web context's www/login folder by the group's login relative path, and a
 * doLogin=true request gets an authentication-failed message. Failures while building the page
 * become NotFoundReplyException; a missing or empty group list becomes
 * CleanInterfaceMessageException.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions.impl;

import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.actions.ApplicationAction;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.CleanInterfaceMessageException;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;

import java.io.File;
import java.io.IOException;

public class ApplicationActionLogin extends ApplicationAction
{

    public ApplicationActionLogin( WebModuleApplication webModule, String authenticationGroupIdentifier )
    {
        super( webModule, authenticationGroupIdentifier );
    }

    @Override
    public void run() throws Exception
    {
        AuthenticationGroupsData authenticationGroupsData = webModule.getRequestAuthenticationManager().getAuthenticationGroupsData();
        // Only the first group in the list is used; e.g. with groups A and B, B's login page is
        // never rendered here.
        if( authenticationGroupsData != null && authenticationGroupsData.getAuthenticationGroupDataList().size() != 0 )
        {
            AuthenticationGroupData authenticationGroupData = authenticationGroupsData.getAuthenticationGroupDataList().get( 0 );
            authenticationGroupIdentifier = authenticationGroupData.getIdentifier();
            //
            // Get the relative path of the login page
            //
            String loginFormRelativePath = authenticationGroupData.getLoginRelativePath();
            // Get the Absolute path for the Login folder
            String resolvedLoginHome = webModule.getParentWebContext().resolveVariables( "${WEB_CONTEXT_HOME}/www/login" );
            try
            {
                // Resolve the login form page path
                String loginFormPath = new File( resolvedLoginHome, loginFormRelativePath ).getCanonicalPath();
                // Build the login page path relative to the application
                String relativeToAppPath = "login/" + loginFormRelativePath;
                // Reinitialize the Freemarker template data model hash map
                initFreemarker();
                // add the login failed message to the parameters
                if( ( webModule.getRequestParameters().getParameterFirstValue( "doLogin" ) != null ) &&
                                ( "true".equals( webModule.getRequestParameters().getParameterFirstValue( "doLogin" ) ) ) )
                {
                    // Set after initFreemarker() because that call replaces the response object;
                    // doLogin must equal "true" exactly.
                    response.setErrorMessage( "Authentication failed: Wrong access details." );
                }
                // Apply Freemarker to the resource to generate the page content
                byte[] pageContent = applyFreemarker( relativeToAppPath, loginFormPath );
                // 403 is sent even when the form renders successfully; the extension of
                // loginFormPath and UTF-8 set the Content-Type.
                constructReply( 403, "Forbidden", pageContent, loginFormPath, "UTF-8" );
            } catch( IOException ioe )
            {
                // The IOException branch comes first so missing files get their own message; both
                // branches report the normalized relative path.
                throw new NotFoundReplyException( "The Login Form Page: \"" + webModule.normalizeNotFoundPath( loginFormRelativePath ) + "\" cannot be found: " + ioe.getMessage(), webModule.normalizeNotFoundPath( loginFormRelativePath ) );
            } catch( Exception e )
            {
                throw new NotFoundReplyException( "Unexpected Exception while constructing Login Form Page: \"" + webModule.normalizeNotFoundPath( loginFormRelativePath ) + "\": " + e.getMessage(), webModule.normalizeNotFoundPath( loginFormRelativePath ) );
            }
        } else
        {
            // Here authenticationGroupIdentifier still holds the constructor's value, since it is
            // replaced only when a group is found.
            String message = "Authentication group:\"" + authenticationGroupIdentifier + "\" corresponding with the request could not be loaded.";
            throw new CleanInterfaceMessageException( message );
        }

    }
}
