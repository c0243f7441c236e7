/*
 * Defines the base for the web application's actions: each subclass implements run() to fill a
 * Reply, usually by rendering a Freemarker template. The constructor stores the web module and
 * authentication group ID, then builds the template data model through initFreemarker() and
 * creates an empty Reply. Subclasses call initFreemarker() again just before rendering, so the
 * model reflects any group ID they changed. applyFreemarker() renders a named template against
 * that model into UTF-8 bytes, and constructReply() wraps those bytes with a status line, default
 * headers, a length and a content type chosen from the file extension.
 */
package com.soldetix.muse.proxy.handler.web.context.application.actions;

import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerRequest;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerResponse;
import com.soldetix.muse.proxy.handler.web.context.application.freemarker.ApplicationFreemarkerSession;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ApplicationAction
{

    // The Default Date HTTP Header Format and Locale/TimeZone
    public static final String DEFAULT_HTTP_DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

    /**
     * Pairs with the format above: the US locale keeps day and month names in English, e.g. "Tue"
     * and "Mar", whatever the server's default locale is.
     */
    public static final Locale DEFAULT_HTTP_DATE_HEADER_LOCALE = Locale.US;

    public static final String DEFAULT_HTTP_DATE_HEADER_TIMEZONE = "GMT";

    /**
     * Supplies the handled request, request parameters, parent web context and reply helpers;
     * initFreemarker() reads it, so it must be set before that call.
     */
    protected WebModuleApplication webModule = null;

    /**
     * Result of the action; constructReply() and the subclasses fill it, and a subclass may
     * replace it outright, as the source action does with its manager's reply.
     */
    protected Reply reply = null;

    /**
     * Freemarker data model holding the "request", "response" and "session" objects under those
     * keys; each initFreemarker() call builds a new one.
     */
    protected Map<String, Object> parameters = null;

    protected ApplicationFreemarkerRequest request = null;

    protected ApplicationFreemarkerResponse response = null;

    protected ApplicationFreemarkerSession session = null;

    // The Authentication Group Identifier
    protected String authenticationGroupIdentifier = null;

    /**
     * Both fields are assigned before initFreemarker() because it reads webModule and
     * authenticationGroupIdentifier; the Reply starts empty and run() fills it.
     */
    public ApplicationAction( WebModuleApplication webModule, String authenticationGroupIdentifier )
    {
        this.webModule = webModule;
        this.authenticationGroupIdentifier = authenticationGroupIdentifier;
        // Init the freemarker parameters
        initFreemarker();
        reply = new Reply();
    }

    /**
     * Subclasses report failures by throwing rather than by building an error reply.
     */
    public abstract void run() throws Exception;

    /**
     * Replaces parameters, request, response and session with new objects, so anything set on the
     * previous ones, such as a response error message, is lost; set such values after calling
     * this.
     */
    protected void initFreemarker()
    {
        // Init the freemarker variables
        parameters = new HashMap<String, Object>();
        // The Response
        response = new ApplicationFreemarkerResponse();
        parameters.put( "response", response );
        // The Request
        request = new ApplicationFreemarkerRequest();
        parameters.put( "request", request );
        // Set the POST and GET parameters
        Map<String, List<String>> postParameters = webModule.getHandledRequest().getPOSTParameters( false );
        Map<String, List<String>> getParameters = webModule.getHandledRequest().getGETParameters( false );
        request.setPOSTParameters( postParameters );
        request.setGETParameters( getParameters );
        request.setPath( webModule.getHandledRequest().getPath() );
        // Set the HTTP headers
        request.setHttpHeaders( webModule.getHandledRequest().getHeadersHash() );
        // Set the Redirect Parameters if an action is present and it is not logout
        Object action = webModule.getRequestParameters().getParameterFirstValue( "action" );
        // Redirect parameters are set only when an action parameter is present and is not
        // "logout"; a null action skips this, and a non-String action value would fail the cast.
        if( action != null && !( (String)action ).equals( "logout" ) )
        {
            request.setRedirectParameters( webModule.getRequestParameters() );
            // Remove the not relevant parameter
            request.getRedirectParameters().remove( "forceAuthentication" );
        }

        // Set the Root Path
        String requestRootPath = webModule.getRootPath();
        // Trims one trailing slash, e.g. "/app/" becomes "/app"; "/app//" becomes "/app/", and a
        // null root path passes through unchanged.
        if( requestRootPath != null && requestRootPath.endsWith( "/" ) )
        {
            requestRootPath = requestRootPath.substring( 0, requestRootPath.length() - "/".length() );
        }
        request.setRootPath( requestRootPath );

        // The Session
        session = new ApplicationFreemarkerSession();
        // Set the authentication timeout
        session.setAuthenticationTimeout( webModule.getParentWebContext().getAuthenticationTimeout() );
        // Set the Current Authentication Group ID
        session.setGroupID( authenticationGroupIdentifier );

        // Set the timeout alert window durations
        session.setAuthenticationTimeoutAlertWindowDuration( webModule.getAuthenticationTimeoutAlertWindowDuration() );

        // Set the timeout alert window type
        session.setAuthenticationTimeoutAlertWindowType( webModule.getAuthenticationTimeoutAlertWindowType() );

        // The session is put into the model before its remaining properties are set; the map holds
        // the same object, so the later setters still reach the templates.
        parameters.put( "session", session );
        // Set the Session Properties
        session.setSessionProperties( webModule.getSessionProperties() );
        // Set the Current WebContext Name, Description and Identifier
        session.setWebContextName( webModule.getParentWebContext().getName() );
        session.setWebContextDescription( webModule.getParentWebContext().getDescription() );
        session.setWebContextIndentier( webModule.getParentWebContext().getIdentifier() );

    }

    /**
     * Looks up the template by name in the parent web context's Freemarker configuration, renders
     * it against parameters into a string, and returns that text encoded as UTF-8.
     */
    protected byte[] applyFreemarker( String name, String filePath ) throws Exception
    {
        StringWriter out = new StringWriter();
        // Get the Freemarker configuration
        Configuration fmConfig = webModule.getParentWebContext().getFMConfiguration();
        // Get the FMTemplate for the page from the configuration
        Template template = fmConfig.getTemplate( name );
        // Execute the template
        template.process( parameters, out );
        out.flush();
        // The encoding is fixed at UTF-8, which is why callers pass "UTF-8" as the charset to
        // constructReply().
        return out.toString().getBytes( "UTF-8" );
    }

    /**
     * Builds an HTTP/1.0 reply from the rendered bytes: Content-Length is the byte count, and
     * Content-Type comes from the text after the last dot in templateFilePath, e.g. "login.html"
     * gives the MIME type for "html" plus "; charset=UTF-8" when encoding is "UTF-8".
     */
    protected void constructReply( int responseCode, String responseCodeExplanation, byte[] pageContent, String templateFilePath, String encoding )
    {
        reply.setStatusLine( "HTTP/1.0 " + responseCode + " " + responseCodeExplanation );
        webModule.addDefaultHeadersToReply( reply );
        reply.setHeaderField( "Content-Length", pageContent.length );
        reply.setContent( new ByteArrayInputStream( pageContent ) );
        int extensionStart = templateFilePath.lastIndexOf( "." );
        // When the path has no dot, the "bin" MIME type is used and the encoding argument is
        // ignored.
        if( extensionStart == -1 )
        {
            reply.setHeaderField( "Content-Type", webModule.getMIMETypeForExtension( "bin" ) );
        } else
        {
            String extension = templateFilePath.substring( extensionStart + ".".length() );
            String contentTypeValue = webModule.getMIMETypeForExtension( extension );
            if( encoding != null )
            {
                contentTypeValue = contentTypeValue + "; charset=" + encoding;
            }
            reply.setHeaderField( "Content-Type", contentTypeValue );
        }
    }

    /**
     * Meaningful only after run(); before that it returns the empty Reply created by the
     * constructor.
     */
    public Reply getReply()
    {
        return this.reply;
    }
}
