/*
 * Serves one web application inside the proxy. process takes each HTTP request through an HTTPS
 * redirect check, the index page, public and private files, availability checks, authenticated
 * files, the logout and getResource actions, and finally the login form or the sources and source
 * actions of constructReply. verifyAuthentication authorizes a request in three stages:
 * authentications cached in the client session, then relations with other web modules, then a
 * fresh login in authenticateRequest through a manager class loaded by name. Per-request state
 * sits in instance fields that process fills before the helpers use them. The rest is JMX-exposed
 * configuration.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.muse.proxy.application.sources.AuthorizationScheme;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesException;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesIOException;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.authentication.manager.RequestAuthenticationManager;
import com.soldetix.muse.proxy.authentication.session.ApplicationAuthentications;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.WebContextSesssionProperties;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleAuthenticationRelation;
import com.soldetix.muse.proxy.handler.web.context.WebModuleAuthenticationRelations;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.CleanInterfaceMessageException;
import com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions.NotFoundReplyException;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionGetResource;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionLogin;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionLogout;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionSource;
import com.soldetix.muse.proxy.handler.web.context.application.actions.impl.ApplicationActionSources;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesHandlerElementData;
import com.soldetix.muse.proxy.handler.web.parameters.AppHttpRequestParametersParser;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;

/**
 *  Web Client interface configuration manager.
 *  Handle authentication and actions through exposed interfaces.
 */
public class WebModuleApplication extends WebModule implements WebModuleApplicationMBean {

    public static final String CLASS_NAME = "WebModuleApplication";

    /**
     * Key under which the ApplicationAuthentications object is stored among the authentication
     * result properties. verifyAuthentication and clearSession read it, and authenticateRequest
     * creates it on the first successful login, so all three must use this same key.
     */
    public static final String APPLICATION_AUTHENTICATIONS = "APPLICATION_AUTHENTICATIONS";

    /**
     * Holds the same text that process reads literally when it fetches the group identifier, so
     * changing only this constant does not change which parameter process reads.
     */
    public static final String AUTHENTICATION_GROUP_ID_PARAMETER = "groupID";

    /**
     * Application authentication timeout window duration in milliseconds used as a default value if no value is set
     */
    public static final long DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION = 60 * 1000;
    
    /**
     * Application authentication timeout window type used as a default value
     */
    public static final AuthenticationTimeoutAlertWindowType DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE = AuthenticationTimeoutAlertWindowType.BOTH;

    /**
     * Application authentication timeout window duration in milliseconds
     */
    private long authenticationTimeoutAlertWindowDuration = DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION;
        
    /**
     * Application authentication timeout window type
     */
    private AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE;

    /*
     * the full class name for the authentication manager
     */
    private String requestAuthenticationManagerClassName = null;

    /*
     * the authentication manager for the request handled by this
     * handler
     */
    private RequestAuthenticationManager requestAuthenticationManager = null;

    /*
     * the full class name for the source manager
     */
    private String requestSourceManagerClassName = null;

    /*
     * contains all the elements related to the DataModule handler
     */
    private DataModulesHandlerElementData dataModulesHandlerElementData = null;

    /*
     * the request parameters
     */
    RequestParameters requestParameters = null;

    /*
     * the authentication group identifier of the current request
     */
    private String authenticationGroupIdentifier = null;
    
    /*
     * the relative path to the index page
     */
    private String indexPageRelativePath = "";

    /**
     * Name of the query parameter that, when its first value is true in any letter case, stops the
     * idle timeout of an existing authentication from being reset. The field is not final, so it
     * can be reassigned at run time.
     */
    public static String DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME = "doNotExtendAuthentication";

    /*
     * identifier of the application to which this handler is associated
     */
    private String webContextIdentifier = "";

    /**
     * the application option configuration file path
     */
    private String interfaceOptionsConfigurationFile = null;

    /*
     * the name used for registering/unregistering the ModelMBean for this handler
     */
    private String mBeanRegistrationName = null;
    
    /**
     * the path to be used on logout (if applicable)
     */
    private String logoutPageRelativePath = "";
    
    /**
     * the proxy host
     */
    private String proxyHost = null;
    
    /**
     * the proxy port
     */
    private int proxyPort = -1;
    
    /**
     * the proxy authorization user name
     */
    private String proxyAuthorizationUserName = null;
    
    /**
     * the proxy authorization user password
     */
    private String proxyAuthorizationUserPassword = null;
    
    /**
     * the proxy authorization scheme
     */
    private String proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();
    
    /**
     * the proxy pac
     */
    private String proxyPac = null;
    
    /**
     * A boolean attribute that indicates when the client session should be marked for deletion during a logout action.
     * True, if the client session must be deleted and false, otherwise.
     */
    private boolean deleteClientSessionOnLogout = false;

    /**
     * Constructor
     *
     * @param parentContext the <code>WebContext</code> to which is attached this web module
     */
    public WebModuleApplication(WebContext parentContext){
        // Binds a configuration loader to this module through the inherited setter; the loader
        // receives this instance itself.
        super(parentContext);
        setWebModuleLoaderXml(new WebModuleApplicationLoaderXml(this));

        // With no parent context the identifier stays empty, so log tags read [application.id=]
        // and authenticateRequest creates authentications with an empty identifier.
        if (parentContext != null) {
            webContextIdentifier = parentContext.getIdentifier();
        }
    }

    /**
     * Method used to process a new HTTP request received by Muse Proxy Server.
     *
     * @exception Exception
     */
    @Override
    protected void process() throws Exception {

        // Everything below runs in one try so that any Throwable not handled locally ends as a 500
        // reply. The inherited reply field is cleared first because most later stages only act
        // while reply is still null.
        try {
            reply = null;

            // if the plain port is disabled and the SSL port is enabled, HTTP requests are redirected to HTTPS

            try {
                // Plain HTTP is redirected only when PORT_ENABLED is false and SSL_PORT_ENABLED is
                // true. Boolean.valueOf yields false for a missing option, so a missing
                // PORT_ENABLED counts as disabled, while a missing SSL_PORT_ENABLED prevents the
                // redirect. Any failure during this check is swallowed and the request is handled
                // normally.
                String protocol = MuseProxyServerUtils.getProtocolForRequest(handledRequest);
                if ("http".equals(protocol) && !Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED")) && Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED"))) {
                    reply = constructHttpsRedirectReply();
                    getParentHandler().setReply(reply);
                    markReplyForSending(reply);
                    return;
                }
            } catch(Throwable t){
                //the exception is not logged
            }
            
            //tries to parse the request parameters
            requestParameters = parseParameters();

            // The group identifier goes into a field, not a local, because verifyAuthentication
            // may replace it with the default group and authenticateRequest with the authenticated
            // group. The action objects built later receive the updated value.
            String action = (String) requestParameters.getParameterFirstValue("action");
            authenticationGroupIdentifier = (String) requestParameters.getParameterFirstValue("groupID");
            
            
            // Idle timeouts are extended by default. If checking the doNotExtendAuthentication
            // parameter throws, the error is logged with the connection id and the default stays
            // true.
            boolean extendAuthentication = true;
            
            try {
                if ( shouldNotExtendAuthentication(handledRequest) ){
                    extendAuthentication = false;
                }
            } catch (Throwable th){
                // The connection id falls back to an empty string when the request has no handler,
                // so the log line can still be written.
                String connectionId = "";
                Handler handler = handledRequest.getHandler();
                if (handler != null){
                    connectionId = handler.getId();
                }
            
                MuseProxy.log(1, this, 
                        "[connection.id=" + connectionId + "][application.id=" + webContextIdentifier + "] " +
                                MuseProxyServerUtils.getStackTrace(th));
            }

            //verify if the current request points to the application index page
            if (     indexPageRelativePath != null && 
                     indexPageRelativePath.trim().length() > 0 &&
                     action == null && 
                   (requestRelativePath == null || requestRelativePath.equals("/")) ) {
                // Reached only when an index page is configured, no action was given and the path
                // is null or the root. A request with an action or a deeper path skips the index
                // page entirely.
                File resourceFile = null;

                /*get the file pointed by the index page resource path*/
                resourceFile = getResourceFile( getIndexPageRelativePath() );

                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                        + "] Application Index Page was requested. The file for Application Index Page is: \"" + resourceFile + "\".");
                
                // Tracks whether the index page produced a reply. A null resource file leaves it
                // false, and the fallback below builds the 404. A failing action builds its own
                // 404 and sets it true, so the fallback is skipped and nothing is logged twice.
                boolean applicationIndexPageProcessed = false;
                if (resourceFile != null) {
                    try {
                        ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, resourceFile, authenticationGroupIdentifier);
                        applicationActionGetResource.run();
                        reply = applicationActionGetResource.getReply();
                        applicationIndexPageProcessed = true;

                    } catch (Exception e) {
                        MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                + "] Resource cannot be retrieved: " + e.getMessage());
                        MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                + "] " + MuseProxyServerUtils.getStackTrace(e));
                        
                        // The not-found path is normalized from the configured index page path,
                        // not from the request path, which is only the root here.
                        reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath(indexPageRelativePath) );

                        applicationIndexPageProcessed = true;
                    }
                }

                if (!applicationIndexPageProcessed){
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                             + "] Resource cannot be retrieved: \"" + indexPageRelativePath + "\".");

                    reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(indexPageRelativePath));
                }
            }

            // These two values are reused further down: an authenticated file found here is served
            // only after verifyAuthentication succeeds.
            File resourceFile = null;
            WebContextFileSetType fileSetType = null;

            // verify if the current request points to an application resource
            if ( reply == null ) {
                /*get the file pointed by the request relative path*/
                resourceFile = getResourceFile(requestRelativePath);
                // The file set type is looked up only for an existing file. A file with no
                // assigned type leaves fileSetType null, and the request goes on to action
                // handling.
                if (resourceFile != null) {
                    /*get the file set type assigned to the resource file*/
                    fileSetType = parentWebContext.getFileSetTypeForResource(requestRelativePath);
                }
            }

            // Public files are served with no authentication and private files answer 404 even
            // though they exist. Authenticated files are left until after the availability and
            // serial checks below.
            if (reply == null && resourceFile != null && fileSetType != null) {

                // public resource
                if (WebContextFileSetType.PUBLIC.equals(fileSetType)) {

                 /*builds the ReplyResource based on the resource file*/
                    reply = constructResourceReplyUsingFreemarker(resourceFile);

               // private resource, it is not served
                } else if (WebContextFileSetType.PRIVATE.equals(fileSetType)) {
                    MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] The resource requested \"" + resourceFile + "\" was found, but it was not served "
                            + "because it is a private resource. Returned a \"Not Found\" response instead.");

                    // Gives the same 404 as a missing file, so a client cannot tell a private file
                    // from an absent one.
                    reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(requestRelativePath));
                }
            }

            // Index pages, public files and private files end processing here, before the
            // applications availability check, so they are still served when proxy applications
            // are disabled.
            if (reply != null) {
                getParentHandler().setReply(reply);
                markReplyForSending(reply);
                return;
            }

            // verify if the proxy applications are available
            boolean areApplicationsAvailable = MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable();
            // When proxy applications are disabled, every remaining request, including actions and
            // the login form, gets a 404 for the full URL.
            if (!areApplicationsAvailable) {
                MuseProxy.log(1, this, MuseProxySerial.getDisabledProxyApplicationsMessage() 
                        + " Returning a \"404 Not Found\" response to Client.");
                reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());

                getParentHandler().setReply(reply);
                markReplyForSending(reply);
                return;
            }

            // Decides whether the request could name anything at all. A path with no valid file is
            // rejected unless the URL equals rootPath or rootPath plus a slash, or the request
            // carries parameters.
            boolean foundResource = true;

            File resource = constructResourceFile(requestRelativePath);
            if (!isValidResourceFile(resource) ){
                String requestURL = handledRequest.getURL();
                // A null URL is treated as empty text, which equals rootPath only when rootPath is
                // itself empty.
                if (requestURL == null){
                    requestURL = "";
                }

                if ( !requestURL.equals( rootPath ) && !requestURL.equals(rootPath + "/") ){

                    //verify the request parameters in order to see if it would be able to find the requested resource
                    Map<String, List<String>> parameters = handledRequest.getParameters(false);
                    // Any query parameter lets the request go on, since an action such as sources
                    // may be named there even when the path has no file behind it.
                    if (parameters == null || parameters.size() == 0){
                        foundResource = false;
                    }
                }
            }

            if (!foundResource){
                // The 404 names the full request URL, not the relative path.
                reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                getParentHandler().setReply(reply);
                markReplyForSending(reply);
                return;
            }

            // Only a file that was found and typed but not answered above reaches here, so its
            // type is neither PUBLIC nor PRIVATE. It is verified as a resource request, where any
            // group authentication suffices. On failure reply stays null and the request falls
            // through to the action and login steps.
            if (reply == null && resourceFile != null && fileSetType != null) {

                /*request handler authentication result*/
                RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult resourceRequestHandlerAuthenticationResult 
                                                            = verifyAuthentication(true, extendAuthentication); 

                // if the resource requires authentication and the request is authenticated
                //builds the ReplyResource based on the resource file
                if (WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && 
                    resourceRequestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS) {

                    // A request that passes authentication must still be accepted by
                    // validateClientSession. The serial limit exception ends the request with a
                    // 404 for the full URL instead of the file.
                    try {
                        validateClientSession();
                    } catch(MuseProxySerialLimitReachedException e) {
                        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() +
                                              " Returning a \"404 Not Found\" response to Client.");
                        reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());

                        getParentHandler().setReply(reply);
                        markReplyForSending(reply);
                        return;
                    }

                    reply = constructResourceReplyUsingFreemarker(resourceFile);
                }
            }

            // if required to handle the logout action
            if (reply == null && action != null && "logout".equals(action)) {
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                        + "] Handle \"logout\" action.");

                // clear the current user session
                clearSession();

                try {
                    /*run the logout action*/
                    ApplicationActionLogout applicationActionLogout = new ApplicationActionLogout(this, authenticationGroupIdentifier);
                    applicationActionLogout.run();

                    reply = applicationActionLogout.getReply();
                } catch (NotFoundReplyException nfre) {
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] Authentication Form Page cannot be loaded: " + nfre.getLogMessage());
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] " + MuseProxyServerUtils.getStackTrace(nfre));

                    // The 404 names the resource that the action reported as missing, not the
                    // request URL.
                    reply = constructNotFoundErrorReplyUsingFreemarker(nfre.getResource());
                } catch (Throwable e) {
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] Unexpected Exception while running \"logout\" action:  " + e.getMessage());
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] " + MuseProxyServerUtils.getStackTrace(e));

                    // Other failures get a fixed 500 message, so the exception text is only logged
                    // and never sent to the client.
                    reply = constructHttpErrorReplyUsingFreemarker(500, "Unexpected exception while running \"logout\" action.");
                }

            } // end if - verify if the logout action was called

            // if the getResource action was called
            if (reply == null && action != null && "getResource".equals(action)) {
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                        + "] Handle \"getResource\" action.");
                reply = handleGetResource(extendAuthentication);
            } // end, if the getResource action is invoked

            // Stays null when a reply already exists, and the login and action branch below is
            // then skipped.
            RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult requestHandlerAuthenticationResult = null;

            // Page requests are verified with isResource false, so they need the authentication of
            // the requested group or of the default group, not just any group.
            if (reply == null) {
                requestHandlerAuthenticationResult = verifyAuthentication(false, extendAuthentication);
            }

            // update the session properties
            sessionPropertiesUpdate();

            // if the login interface must be displayed
            if (reply == null) {

                // check if the user is authenticated
                // if not display the authentication interface
                if (requestHandlerAuthenticationResult != RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS) {
                    //if the request doesn't point to the application root, NOT FOUND response is constructed
                    if(!requestRelativePath.equals("/")){
                        // A failed or missing authentication shows the login form only at the
                        // application root; any other path answers 404 with the request path. A
                        // null result, returned when the request has no client session, is handled
                        // the same way because it is not SUCCESS.
                        reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getPath());
                    } else {
                        try {
                            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] Display the login page for the current request.");
                            // The login action receives the group identifier as
                            // verifyAuthentication left it, which is either the requested group or
                            // the default group it found.
                            ApplicationActionLogin applicationActionLogin = new ApplicationActionLogin(this, authenticationGroupIdentifier);
                            applicationActionLogin.run();

                            reply = applicationActionLogin.getReply();
                        } catch (NotFoundReplyException nfre) {
                            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] Authentication Form cannot be loaded: " + nfre.getLogMessage());
                            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] " + MuseProxyServerUtils.getStackTrace(nfre));

                            reply = constructNotFoundErrorReplyUsingFreemarker(nfre.getResource());
                        } catch (CleanInterfaceMessageException cime) {
                            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] Authentication Form cannot be loaded: " + cime.getMessage());
                            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] " + MuseProxyServerUtils.getStackTrace(cime));

                            // Unlike the catch-all below, this exception's message is placed into
                            // the 500 reply and shown to the client.
                            reply = constructHttpErrorReplyUsingFreemarker(500, cime.getMessage());

                        } catch (Throwable e) {
                            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] Authentication Form cannot be loaded: " + e.getMessage());
                            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] " + MuseProxyServerUtils.getStackTrace(e));

                            reply = constructHttpErrorReplyUsingFreemarker(500, "Authentication Form cannot be loaded.");
                        }
                    }
                }

                // if the user is authenticated and the HTTP request is not for the resource
                else {
                    try {
                        // Even an authorized request is rejected with a 404 if
                        // validateClientSession reports the serial limit, and constructReply is
                        // never run for it.
                        validateClientSession();
                    } catch(MuseProxySerialLimitReachedException e) {
                        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() +
                                              " Returning a \"404 Not Found\" response to Client.");
                        reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());

                        getParentHandler().setReply(reply);
                        markReplyForSending(reply);
                        return;
                    }

                    // constructReply is reached only after authentication succeeded and no earlier
                    // stage produced a reply.
                    reply = constructReply(action);
                }
            } // end, if the login interface must be displayed

        } catch (Throwable t) {
            // Any Throwable escaping the steps above, including one from sessionPropertiesUpdate
            // or constructReply, becomes a 500 reply with the message from
            // getCorrectedErrorMessage.
            int errorCode = 500;

            String exceptionErrorMessage = getCorrectedErrorMessage(t);

            reply = constructHttpErrorReplyUsingFreemarker(errorCode, exceptionErrorMessage);
        }

        // Paths that did not return early end here, so the reply is set on the parent handler and
        // marked for sending once per call.
        getParentHandler().setReply(reply);
        markReplyForSending(reply);
    }

    /**
     * method that will construct the reply for the request based on the action parameter
     *
     * @param action the action name
     * @return the reply
     * @throws Exception
     */
    protected Reply constructReply(String action) throws Exception {
        // Picks the reply for an authorized request by action name. No action or sources lists the
        // sources, source fetches from one target source, and any other name gives a 404 for the
        // full URL.
        Reply reply = null;

        if (action == null || "sources".equals(action)) {

            // Without an action, only the root path lists sources; with action=sources, any path
            // does. For example, /other with no action gives 404, while /other?action=sources
            // lists the sources.
            if (action == null && !requestRelativePath.equals("/") ){
                reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getPath());
            } else {
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                        + "] Handle \"sources\" action.");

                try {
                    // Sorting, paging, filtering, template and display values are passed on
                    // unparsed, as strings, and are null when absent.
                    String sortBy = (String) requestParameters.getParameterFirstValue("sortBy");
                    String sortDirection = (String) requestParameters.getParameterFirstValue("sortDirection");
                    String perPage = (String) requestParameters.getParameterFirstValue("perPage");
                    String start = (String) requestParameters.getParameterFirstValue("start");
                    String responseTemplateRelativePath = (String) requestParameters.getParameterFirstValue("responseTemplate");
                    String filterBy = (String) requestParameters.getParameterFirstValue("filterBy");
                    String displayType = (String) requestParameters.getParameterFirstValue("displayType");

                    /*run the sources action*/
                    ApplicationActionSources applicationActionSources = new ApplicationActionSources(this, responseTemplateRelativePath, 
                                                                                                      authenticationGroupIdentifier, sortBy, sortDirection, start, perPage, displayType, filterBy); 
                    applicationActionSources.run();

                    reply = applicationActionSources.getReply();
                } catch (NotFoundReplyException nfre) {
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] Sources Resource Page cannot be loaded: " + nfre.getLogMessage());
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] " + MuseProxyServerUtils.getStackTrace(nfre));

                    // The 404 names the resource the action reported as missing.
                    reply = constructNotFoundErrorReplyUsingFreemarker(nfre.getResource());
                } catch (Throwable e) {
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] Unexpected exception while running \"sources\" action: " + e.getMessage());
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] " + MuseProxyServerUtils.getStackTrace(e));

                    // Unexpected failures send only a fixed message; the details go to the log.
                    reply = constructHttpErrorReplyUsingFreemarker(500, "Unexpected exception while accessing application sources list.");
                }
            } // end if "sources" action was called
        } else if ("source".equals(action)) {
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                    + "] Handle \"source\" action.");

            // Failures of the source action are mapped to gateway-style replies below. Problems
            // reaching the target give 502, timeouts give 504, and anything without a recognizable
            // cause gives 500.
            try {
                /*run the source action*/
                ApplicationActionSource applicationActionSource = new ApplicationActionSource(this, authenticationGroupIdentifier);
                applicationActionSource.run();

                reply = applicationActionSource.getReply();
            } catch (Throwable e) {
                if (e instanceof ApplicationSourcesIOException) {
                    ApplicationSourcesIOException applicationIOException = (ApplicationSourcesIOException) e;
                    // The internal request headers are appended to the log line only when the
                    // exception carries them.
                    String internalHeaders = applicationIOException.getHttpRequestHeader() == null ? "" : " Internal " + applicationIOException.getHttpRequestHeader().toString();
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] Cannot read from target source [" + applicationIOException.getMessage() + "]." + internalHeaders);
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] " + MuseProxyServerUtils.getStackTrace(e));

                    // Without a cause nothing tells what went wrong, so the reply is a generic
                    // 500.
                    Throwable cause = applicationIOException.getCause();
                    if (cause == null) {
                        reply = constructHttpErrorReplyUsingFreemarker(500, "Unexpected exception while accessing target source.");
                    } else {

                        if (cause instanceof MalformedURLException) {
                            reply = constructHttpErrorReplyUsingFreemarker(502, "Invalid URL for target source.");
                        } else {

                            // SocketTimeoutException is itself an InterruptedIOException. It is
                            // tested first, but both give the same 504 reply.
                            if (cause instanceof UnknownHostException) {
                                reply = constructHttpErrorReplyUsingFreemarker(502, "Cannot read from target source: Host Not Found.");
                            } else if (cause instanceof FileNotFoundException) {
                                reply = constructHttpErrorReplyUsingFreemarker(502, "Cannot read from target source: File Not Found.");
                            } else if (cause instanceof SocketTimeoutException) {
                                reply = constructHttpErrorReplyUsingFreemarker(504, "Target source timed out.");
                            } else if (cause instanceof InterruptedIOException) {
                                reply = constructHttpErrorReplyUsingFreemarker(504, "Target source timed out.");
                            } else {

                                // Records whether one of the known upstream status codes was
                                // mapped, so the generic 502 below is used only when none matched.
                                boolean code = false;

                                HttpRequestHeader tmpHttpRequestHeader = applicationIOException.getHttpRequestHeader();
                                HttpResponseHeader tmpHttpResponseHeader = applicationIOException.getHttpResponseHeader();

                                // The upstream status is consulted only when both the request and
                                // the response headers are present.
                                if (tmpHttpRequestHeader != null && tmpHttpResponseHeader != null) {
                                    int responseCode = tmpHttpResponseHeader.getResponseCode();

                                    // Maps the target's status: 504 and 408 become 504, while 500
                                    // and 400 become 502 with a matching message. For example, an
                                    // upstream 408 yields a 504 saying the connection was closed,
                                    // and an upstream 403 falls through to the generic 502.
                                    if (responseCode == 504) {
                                        reply = constructHttpErrorReplyUsingFreemarker(504, "Target source timed out.");
                                        code = true;
                                    } else if (responseCode == 500) {
                                        reply = constructHttpErrorReplyUsingFreemarker(502, "Cannot read from target source: Internal Server Error.");
                                        code = true;
                                    } else if (responseCode == 408) {
                                        reply = constructHttpErrorReplyUsingFreemarker(504, "Target source timed out: Closed Connection.");
                                        code = true;
                                    } else if (responseCode == 400) {
                                        reply = constructHttpErrorReplyUsingFreemarker(502, "Cannot read from target source: Bad Request.");
                                        code = true;
                                    }
                                }

                                if (!code) {
                                    reply = constructHttpErrorReplyUsingFreemarker(502, "Cannot read from target source.");
                                    code = true;
                                }
                            }
                        }
                    }
                } else if (e instanceof ApplicationSourcesException) {
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] Unexpected exception while running \"source\" action: " + e.getMessage());
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] " + MuseProxyServerUtils.getStackTrace(e));

                    // For the general exception, only the cause decides. A malformed URL gives
                    // 502, an InterruptedException gives 504, any other cause gives 502, and no
                    // cause gives 500.
                    Throwable cause = e.getCause();
                    if (cause == null) {
                        reply = constructHttpErrorReplyUsingFreemarker(500, "Unexpected exception while accessing target source.");
                    } else {
                        if (cause instanceof MalformedURLException) {
                            reply = constructHttpErrorReplyUsingFreemarker(502, "Invalid URL for the target source.");
                        } else {
                            if (cause instanceof InterruptedException) {
                                reply = constructHttpErrorReplyUsingFreemarker(504, "Target source timed out.");
                            } else {
                                reply = constructHttpErrorReplyUsingFreemarker(502, "Cannot read from target source.");
                            }
                        }
                    }

                } else {
                    // Exceptions of no source-specific type always give a 500 with a fixed
                    // message.
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] Unexpected exception while running \"source\" action: " + e.getMessage());
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                            + "] " + MuseProxyServerUtils.getStackTrace(e));

                    reply = constructHttpErrorReplyUsingFreemarker(500, "Unexpected exception while accessing target source.");
                }
            }
        } else {
            // Unknown action names are logged at debug level and answered with a 404 for the full
            // URL.
            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                    + "] The action: \"" + action + "\" is not defined.");

            reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
        }

        return reply;
    }

    /**
     * Method for authenticating the request received by the proxy.
     *
     * @param isResource a boolean attribute that indicates if the request is associated with a resource.
     * @param extendExistingAuthentication a boolean attribute that specifies if the current authentication should be extended for an additional period of time.
     *                                     True, if the authentication should be updates, otherwise false.
     *
     * @return the result of the authentication process, or null if the request has no Client Session
     */
    private RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult verifyAuthentication(boolean isResource, boolean extendExistingAuthentication){

        // get the client's IP address
        String userIpAddress = "";
        // The client IP is read through a chain of null checks and stays empty when the client,
        // its socket or its address is missing. It is used only in the statistics entry below.
        if (handledRequest.getClient() != null){
            if (handledRequest.getClient().getSocket() != null){
                if (handledRequest.getClient().getSocket().getInetAddress() != null){
                    userIpAddress = handledRequest.getClient().getSocket().getInetAddress().getHostAddress();
                }
            }
        }

        String parentHandlerId = getParentHandlerId();

        // Logs a statistics entry at the start of every verification, before the session check, so
        // it is written even when the method later returns null.
        MuseProxy.getStatistics().log(300, this, "311", parentHandlerId, userIpAddress);

        // The result starts as FAILED and the request is marked unauthorized. Each of the three
        // stages below sets SUCCESS and marks the request authorized only when it succeeds.
        RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.FAILED;

        handledRequest.setAuthorized(false);

        WebContextAuthentication.AuthenticationValidationType authenticationVerificationType = null;

        MuseProxy.log(4, this,  "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                            + this.webContextIdentifier + "] Verify authentication for the current request.");

        /*
        retrieve the client session associated with the request
        */
        ClientSession requestClientSession = (ClientSession) handledRequest.getSession();
        // Returning null rather than FAILED also skips the closing statistics entries. Callers
        // compare the result with SUCCESS, so null acts like a failure there.
        if ( requestClientSession == null ) {
            MuseProxy.log(1, this,  "[connection.id=" + parentHandlerId + "][application.id=" 
                                                  + this.webContextIdentifier + "] Cannot handle request: The request is not associated with any Client Session.");

            return null;
        }

        /*
        retrieve the web context authentication
        */
        WebContextAuthentication webContextAuthentication = null;

        // Every lookup and addition on the session's web context metadata in this class locks on
        // that same metadata object.
        synchronized (requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        }

        //verify if any authentication is in the memory
        if ( webContextAuthentication != null ) {

            // First stage: an authentication already stored in the session. It counts only if it
            // holds at least one group authentication; otherwise the result stays FAILED.
            MuseProxy.log(4, this,  "[connection.id=" + parentHandlerId + "][application.id=" 
                                    + this.webContextIdentifier + "] Authorization still valid for \"" + getIdentifier() + "\" Web Module.");

            /*
            get the application authentications from the authentication result
            */
            ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)
                                        webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

            // verify if there is any group authentication available
            if (applicationAuthentications != null && applicationAuthentications.getGroupAuthentications().size() != 0) {

                //a resource request is authorized by any existing group authentication
                if (isResource) {

                    // A resource request accepts any existing group authentication without
                    // checking the requested group. The idle timeout is reset only when extension
                    // is allowed.
                    if (extendExistingAuthentication){
                        //reset the web context authentication idle timeout
                        requestClientSession.getWebContextsMetadata().updateLastAccessedTime(this, webContextAuthentication);
                    }

                    handledRequest.setAuthorized(true);

                    result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;

                    // the authentication information is just in the memory
                    authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.CACHE;

                } else {

                    // case when no authentication group exists for request URL
                    if (authenticationGroupIdentifier == null) {

                        //look for the default group
                        for ( String currentAuthenticationGroupIdentifier : applicationAuthentications.getGroupAuthentications().keySet() ) {
                            // With no group in the request, the first group flagged as default is
                            // chosen and written to the field, so later steps of this request use
                            // that group. If no group is flagged, the identifier stays null and
                            // the result stays FAILED.
                            GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(currentAuthenticationGroupIdentifier);

                            if ( groupAuthentication.isDefaultAuthenticationGroup() ) {
                                authenticationGroupIdentifier = groupAuthentication.getAuthenticationGroupID();
                                break;
                            }
                        }
                    }

                    if ( authenticationGroupIdentifier != null ) {

                        GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication( authenticationGroupIdentifier );

                        // if the group is not authenticated or all the groups were logged out the authentication form must be displayed
                        if ( groupAuthentication == null ) {
                            // The requested group has no authentication in this session, so the
                            // later stages must decide.
                            result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.FAILED;

                        } else {
                            // forceAuthentication must be exactly the lower-case text true. It
                            // drops the stored group authentication and fails this stage, so the
                            // relation and direct stages below decide for the group.
                            if ( 
                                 requestParameters.getParameterFirstValue("forceAuthentication") != null &&
                                 "true".equals( (String) requestParameters.getParameterFirstValue("forceAuthentication") )
                               ) {
                                //if the force Authentication parameter exists then remove the group authentication data
                                applicationAuthentications.removeGroupAuthentication( authenticationGroupIdentifier );
                                
                                result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.FAILED;

                            } else {

                                // Success for a page request needs the stored group; the idle
                                // timeout is extended under the same condition as for resources.
                                if (extendExistingAuthentication){
                                    //reset the web context authentication idle timeout
                                    requestClientSession.getWebContextsMetadata().updateLastAccessedTime(this, webContextAuthentication);
                                }

                                handledRequest.setAuthorized(true);

                                result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;
                                
                                authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.CACHE;
                            }
                        } // end if it has a group authentication for the current group identifier
                    } // end if the group identifier is not null
                }
            } else {
                // A stored authentication without any groups counts as a failure.
                result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.FAILED;
            }
        }
        
        // Second stage, run only when the first did not succeed:
        // getValidWebModuleAuthenticationRelation checks this module's configured relations
        // against the session.
        if (!result.equals(RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)) {

            WebModuleAuthenticationRelations webModuleAuthenticationRelations = 
                                                this.parentWebContext.getConfiguration().getWebModuleAuthenticationRelations();

            WebModuleAuthenticationRelation validWebModuleAuthenticationRelation = requestClientSession.getWebContextsMetadata()
                                                                                                        .getValidWebModuleAuthenticationRelation(this, webModuleAuthenticationRelations);

            /*
                If the WM is restricted by using authentication relations verify if the current Client Session is authenticated in one of them.
                If the Client Session is authenticated, add the relation as the entry for the current
                WM in this Client Session and also log this interaction in debug mode
            */
            if (validWebModuleAuthenticationRelation != null) {

                // The identifier for the relation-based authentication is read again from the
                // parent context and is empty when there is none.
                String webContextIdentifier = "";
                
                WebContext parentWebContext = getParentWebContext();
                
                if (parentWebContext != null) {
                    webContextIdentifier = parentWebContext.getIdentifier();
                }

                // The authentication built from the relation is stored in the session metadata
                // together with the relation itself.
                webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, 
                                                                                                           validWebModuleAuthenticationRelation);

                synchronized (requestClientSession.getWebContextsMetadata()) {
                    requestClientSession.getWebContextsMetadata().addWebContextAuthentication(this, webContextAuthentication, validWebModuleAuthenticationRelation);
                }

                handledRequest.setAuthorized(true);

                result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;

                // building and logging message
                int relationWebModulesNumber = 0;

                // Joins the identifiers of the authenticating modules with a semicolon and a space
                // for the debug log. With modules a and b the text is "a; b" and the plural
                // wording is used; with one module the singular wording is used.
                StringBuilder relationWebModulesBuilder = new StringBuilder();
                Set<String> relationWebModulesSet = validWebModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
                boolean first = true;
                for (String relationWebModule : relationWebModulesSet) {

                    if (!first) {
                        relationWebModulesBuilder.append("; ");
                    } else {
                        first = false;
                    }

                    relationWebModulesNumber++;
                    relationWebModulesBuilder.append(relationWebModule);
                }

                if (relationWebModulesNumber > 0) {
                    if (relationWebModulesNumber == 1) {
                        MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier 
                                          + "] Request containing the URL: \"" + handledRequest.getURL() + "\" authenticated by relation with the following Web Module: \"" + relationWebModulesBuilder.toString() + "\".");
                    } else {
                        MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier 
                                          + "] Request containing the URL: \"" + handledRequest.getURL() + "\" authenticated by relations with the following Web Modules: \"" + relationWebModulesBuilder.toString() + "\".");
                    }
                }

                // Marks the relation stage as the one that decided, which selects the extra
                // statistics entry at the end.
                authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.RELATION;
            }
        }

        /*
        at this point if no authentication is found just authenticates the request.
        If the request has been authenticated successfully adds the authentication result to the web context authentication of the client session
        */
        if (!result.equals(RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)) {
            // Third stage, run only when both earlier stages failed: authenticateRequest performs
            // a fresh login, and a non-null result means success.
            MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier 
                                + "] Authenticate the request that contains the URL: \"" + handledRequest.getURL() + "\" .");

            /*
            authenticate the request using the application's RequestAuthenticationManager
            */
            webContextAuthentication = authenticateRequest();

            // authenticateRequest only returns the authentication, so storing it in the session
            // happens here. On failure nothing is stored and the result stays FAILED.
            if (webContextAuthentication != null){
                synchronized (requestClientSession.getWebContextsMetadata()) {
                    requestClientSession.getWebContextsMetadata().addWebContextAuthentication(this, webContextAuthentication);
                }

                // The idle timeout of a fresh authentication is reset only when extension is
                // allowed, as in the first stage.
                if (extendExistingAuthentication){
                    //reset the web context authentication idle timeout
                    requestClientSession.getWebContextsMetadata().updateLastAccessedTime(this, webContextAuthentication);
                }

                handledRequest.setAuthorized(true);

                result = RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS;
                
                authenticationVerificationType = WebContextAuthentication.AuthenticationValidationType.DIRECT;

                MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier 
                                                    + "] Authentication succeeded.");
            }
        }

        // update statistics related to the HTTP request authorization
        boolean successfullAuthentication = result != null && RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS.equals(result);
        // The closing statistics entry records the module, whether authorization succeeded and
        // which stage decided. The stage label is empty on failure.
        String authenticationVerificationTypeString = "";
        if (authenticationVerificationType != null) {
            authenticationVerificationTypeString = authenticationVerificationType.getLabel();
        }
        MuseProxy.getStatistics().log(300, this, "391", parentHandlerId, "" + getIdentifier(), "" + successfullAuthentication, authenticationVerificationTypeString);

        // A relation-based success also logs the session id and the modules that authenticated the
        // session.
        if ( authenticationVerificationType != null && WebContextAuthentication.AuthenticationValidationType.RELATION.equals(authenticationVerificationType) ) {
            MuseProxy.getStatistics().log(300, this, "392", requestClientSession.getSessionID(), getIdentifier(), 
                    webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString());
        }

        return result;
    }
        
    /**
     * Reads the raw request parameters, not the parsed RequestParameters. It returns true only
     * when the first value of doNotExtendAuthentication is true in any letter case; an absent or
     * empty value list gives false.
     */
    private boolean shouldNotExtendAuthentication(Request request){
        Map<String, List<String>> requestParameters = request.getParameters(false);

        List<String> doNotExtendAuthenticationValues = requestParameters.get(DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME);

        if (doNotExtendAuthenticationValues != null && !doNotExtendAuthenticationValues.isEmpty()){
            // Only the first value counts: with
            // doNotExtendAuthentication=false&doNotExtendAuthentication=true the result is false.
            String doNotExtendAuthentication = doNotExtendAuthenticationValues.get(0);

            if (doNotExtendAuthentication != null){
                try {
                    // Boolean.parseBoolean accepts true in any letter case and maps every other
                    // text, such as yes or 1, to false.
                    return Boolean.parseBoolean(doNotExtendAuthentication);
                } catch(Exception ex) {
                    String connectionId = "";
                    Handler handler = request.getHandler();
                    if (handler != null){
                        connectionId = handler.getId();
                    }

                    MuseProxy.log(1, this, 
                            "[connection.id=" + connectionId + "][application.id=" + webContextIdentifier + "] Incorrect value for '" +
                            DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "' parameter in URL: '" +
                            request.getURL() + "'. It must have one of the following values: 'true' or 'false' without quotes.");

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Serves the file named by the resourcePath parameter through ApplicationActionGetResource:
     * public files at once, private files never, and authenticated files only after
     * verifyAuthentication. The result is stored in the inherited reply field and also returned.
     * null means authentication failed and process should continue to the login step.
     */
    private Reply handleGetResource(boolean extendAuthenticationIfNeeded) {
        File resourceFile = null;
        WebContextFileSetType fileSetType = null;
        String resourceRelativePath = (String) requestParameters.getParameterFirstValue("resourcePath");

        // A missing or blank resourcePath, a path without a file, and a file without an assigned
        // set type all answer 404 with the normalized path.
        if (resourceRelativePath == null || resourceRelativePath.trim().length() == 0) {
            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
        } else {

            /*get the file pointed by resourcePath parameter*/
            resourceFile = getResourceFile(resourceRelativePath);
            
            if (resourceFile == null){
                reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            } else {
                /*get the file set type assigned to the resource file*/
                fileSetType = parentWebContext.getFileSetTypeForResource(resourceRelativePath);

                if (fileSetType == null){
                    reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                } else {
                
                    /*if the resource file is a public resource then it can be accessed without authentication*/
                    if (WebContextFileSetType.PUBLIC.equals(fileSetType)) {
                        try {
                            ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, resourceFile, authenticationGroupIdentifier);
                            applicationActionGetResource.run();

                            reply = applicationActionGetResource.getReply();
                        } catch (Exception e) {
                            // Retrieval errors for public files are logged only at debug level and
                            // answered with 404.
                            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] Resource cannot be retrieved: " + e.getMessage());

                            MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                    + "] " + MuseProxyServerUtils.getStackTrace(e));
                            
                            reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                        }
                        
                    } else if (WebContextFileSetType.PRIVATE.equals(fileSetType)) {
                        // Private files named through resourcePath are refused exactly as on the
                        // path route: a 404, although the file exists.
                        MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                                + "] The resource requested \"" + resourceFile + "\" was found, but it was not served "
                                + "because it is a private resource. Returned a \"Not Found\" response instead.");

                        reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                    } else { //AUTHENTICATED resource

                        /*request handler authentication result*/
                        RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult resourceHandlerAuthenticationResult = 
                                                                                    verifyAuthentication(true, extendAuthenticationIfNeeded);

                        // Setting null hands the request back to process. process then verifies
                        // authentication as a page request and shows the login form or a 404.
                        if (resourceHandlerAuthenticationResult != RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS) {
                            reply = null;
                        } else {

                            /*if the file set type of the resource file is authenticated and the request is authenticated then builds the reply*/
                            if (WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && resourceHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS) {
                                try {

                                    try {
                                        validateClientSession();
                                    } catch(MuseProxySerialLimitReachedException e) {
                                        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() +
                                                              " Returning a \"404 Not Found\" response to Client.");
                                        reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());

                                        getParentHandler().setReply(reply);
                                        markReplyForSending(reply);
                                    }

                                    ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, resourceFile, authenticationGroupIdentifier);
                                    applicationActionGetResource.run();
                                    reply = applicationActionGetResource.getReply();
                                } catch (Exception e) {
                                    // Retrieval errors for authenticated files also become a 404
                                    // with debug-level logging.
                                    MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                                                           + webContextIdentifier + "] Resource cannot be retrieved: " + e.getMessage());
                                    MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                                                           + webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
                                    
                                    reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                                }
                            } else { //the resource was not found
                                reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                            }
                        }
                    }
                }
            }
        }

        return reply;
    }

    /**
     * Method that will update the session data if necessary
     */
    private void sessionPropertiesUpdate() {
        // Runs for every request that reaches it, authorized or not. saveInSession and
        // deleteFromSession are both optional, and the method returns at once when neither is
        // present.
        String saveInSessionParam = (String) requestParameters.getParameterFirstValue("saveInSession");
        String deleteFromSessionParam = (String) requestParameters.getParameterFirstValue("deleteFromSession");

        if (saveInSessionParam == null && deleteFromSessionParam == null) {
            return;
        }

        /*
        retrieve the client session associated with the request
        */
        ClientSession requestClientSession = (ClientSession) handledRequest.getSession();
        // Without a client session there is nowhere to store properties, so the parameters are
        // ignored after a log line.
        if ( requestClientSession == null ) {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                           + webContextIdentifier + "] No Client Session for request in the authentication process.");
            return;
        }

        WebContextAuthentication webContextAuthentication = null;

        synchronized (requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        }

        // Without a stored authentication or its session properties, the parameters are ignored
        // silently.
        if (webContextAuthentication == null) {
            return;
        }

        WebContextSesssionProperties webContextSessionProperties = webContextAuthentication.getWebContextSessionProperties();

        if (webContextSessionProperties == null) {
            return;
        }

        // When both parameters are present, the save is applied before the delete, and a failure
        // of one does not prevent the other.
        if (saveInSessionParam != null) {
            try {
                webContextSessionProperties.setInSession(saveInSessionParam);
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                                    + webContextIdentifier + "] Updated the session properties.");
            } catch (Exception e) {
                MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                                   + webContextIdentifier + "] Session Property Set Failed [ " + saveInSessionParam + " ]: " + e.getMessage());
                MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                                   + webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
            }
        }

        if (deleteFromSessionParam != null) {
            try {
                webContextSessionProperties.deleteFromSession(deleteFromSessionParam);
                MuseProxy.log(4, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                                    + webContextIdentifier + "] Updated the session properties.");
            } catch (Exception e) {
                MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                               + webContextIdentifier + "] Session Property Delete Failed [ " + deleteFromSessionParam + " ]: " + e.getMessage());
                MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                                   + webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
            }
        }

    }

    /**
     * Method used to clear the session when the logout action is invoked
     */
    private void clearSession() {

        /*
        retrieve the client session associated with the request
        */
        ClientSession requestClientSession = (ClientSession) handledRequest.getSession();
        // Without a client session there is nothing to log out of, so only a log line is written.
        if ( requestClientSession == null ) {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                                   + webContextIdentifier + "] No Client Session for request in the authentication process.");
            return;
        }

        WebContextAuthentication webContextAuthentication = null;

        synchronized (requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        }

        // No stored authentication for this module means the session holds no group to remove.
        if (webContextAuthentication == null) {
            return;
        }

        /*
        get the application authentications from the authentication result
        */
        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications)
                                                 webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

        // Only the group named by the identifier is removed. When the identifier or the
        // application authentications are null, nothing is removed.
        if (applicationAuthentications == null || authenticationGroupIdentifier == null) {
            return;
        }

        // Other groups of this application stay authenticated in the session.
        GroupAuthentication removedGroupAuthentication = applicationAuthentications.removeGroupAuthentication(authenticationGroupIdentifier);
        
        // The client session is marked for removal only when a group was actually removed and
        // deleteClientSessionOnLogout is true. The mark is the request attribute
        // RemoveClientSession set to true.
        if (removedGroupAuthentication != null && getDeleteClientSessionOnLogout()) {
            //if a group was removed, mark the client session for removal
            handledRequest.setAttribute("RemoveClientSession", "true");
        }
    }

    /**
     * Returns the group session properties
     * @return the group session properties
     */
    public WebContextSesssionProperties getSessionProperties() {

        /*
        retrieve the client session associated with the request
        */
        ClientSession requestClientSession = (ClientSession) handledRequest.getSession();
        // Returns null after logging when the request has no client session, and null without
        // logging when no authentication is stored for this module.
        if ( requestClientSession == null ) {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" 
                    + webContextIdentifier + "] No Client Session for request in the authentication process.");
            return null;
        }

        WebContextAuthentication webContextAuthentication = null;

        synchronized (requestClientSession.getWebContextsMetadata()) {
            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        }

        if (webContextAuthentication == null) {
            return null;
        }

        WebContextSesssionProperties webContextSessionProperties = webContextAuthentication.getWebContextSessionProperties();

        return webContextSessionProperties;
    }

    /*
     method for parsing the request parameters
    */
    private RequestParameters parseParameters() {

        // A new parser is built on every call and given the context and handler ids before
        // parsing, so the result holds only the current request's parameters.
        AppHttpRequestParametersParser requestParametersParser = new AppHttpRequestParametersParser();

        requestParametersParser.setContextId(webContextIdentifier);
        requestParametersParser.setHandlerId( getParentHandler().getId() );

        requestParametersParser.parseParameters(handledRequest);

        /*get the request parameters*/
        RequestParameters requestParameters = requestParametersParser.getRequestParameters();

        return requestParameters;
    }

    /**
     * authenticate the received request using the configured request authentication manager.
     *
     * @return the web context authentication holding the authenticated group, or <code>null</code> if the authentication failed
     */
    @Override
    protected WebContextAuthentication authenticateRequest(){

        // Returns null for every failure: no session, no selected groups map, a manager that
        // cannot be built, an exception or false from authenticate, or a first group without a
        // sources group identifier.
        WebContextAuthentication webContextAuthentication = null;
        boolean authenticated = false;

        // The same subject object is given to the manager's constructor and, after success, stored
        // in the GroupAuthentication.
        AuthenticationSubject authenticationSubject = new AuthenticationSubject();

        /*
        retrieve the client session associated with the request
        */
        ClientSession requestClientSession = (ClientSession) handledRequest.getSession();
        if ( requestClientSession == null ) {
            MuseProxy.log(1, this, "[connection.id=" + parentRequestHandler.getParentHandler().getId() + "][application.id=" 
                    + webContextIdentifier + "] No Client Session for request in the authentication process.");
            return null;
        }

        DataModuleMap selectedAuthenticationGroupsHandler = null;
        try {
            // If dataModulesHandlerElementData has not been set, the resulting exception is caught
            // here and the request is not authenticated.
            selectedAuthenticationGroupsHandler = dataModulesHandlerElementData.getDataModulesData().getSelectedAuthenticationGroupsMap();
        } catch (Exception e) {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                    + "] Fail while getting the Selected Authentication Groups Data Module Map: " + e.getMessage());
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                    + "] " + MuseProxyServerUtils.getStackTrace(e));
            return null;
        }

        if (selectedAuthenticationGroupsHandler == null) {
            return null;
        }

        Class<RequestAuthenticationManager> requestAuthenticationHandlerClass = null;

        try {
            // The manager class is loaded by name for every attempt and must have a public
            // constructor taking exactly these six types in this order. Any reflection or
            // constructor failure is logged and ends with null.
            requestAuthenticationHandlerClass = (Class<RequestAuthenticationManager>) Class.forName(requestAuthenticationManagerClassName);

            Class<?>[] intArgsClass = new Class<?>[]{
                RequestParameters.class,
                Request.class,
                SharedData.class,
                AuthenticationSubject.class,
                WebContext.class,
                DataModuleMap.class
            };

            // Each attempt gets a fresh SharedData together with the current parsed parameters,
            // the request and the parent context.
            Object[] initHandlerParameters = new Object[]{requestParameters, handledRequest, new SharedData(), authenticationSubject,
                                                             getParentWebContext(), selectedAuthenticationGroupsHandler};

            Constructor<?> intArgsConstructor = requestAuthenticationHandlerClass.getConstructor(intArgsClass);
            // The new manager replaces the previous one in the field, so
            // getRequestAuthenticationManager returns the manager of the latest attempt, even one
            // whose authentication fails.
            requestAuthenticationManager = (RequestAuthenticationManager)intArgsConstructor.newInstance(initHandlerParameters);
        } catch (Exception e) {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                    + "] Fail while loading \"" + requestAuthenticationManagerClassName + "\" class: " + e.getMessage());
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                    + "] " + MuseProxyServerUtils.getStackTrace(e));
            return null;
        }

        try {
            // A false result leaves webContextAuthentication null, which is returned as a failure.
            authenticated = requestAuthenticationManager.authenticate();
        } catch (Exception e) {
            MuseProxy.log(1, this, "[connection.id=" + parentRequestHandler.getParentHandler().getId() + "][application.id=" 
                    + webContextIdentifier + "] Cannot Authenticate Request: " + e.getMessage());
            MuseProxy.log(1, this, "[connection.id=" + getParentHandler().getId() + "][application.id=" + webContextIdentifier 
                    + "] " + MuseProxyServerUtils.getStackTrace(e));
            return null;
        }

        //check if the request was authenticated
        if ( authenticated ) {

            //retrieve the first AuthenticationGroupData
            AuthenticationGroupData authenticationGroup = ( AuthenticationGroupData ) requestAuthenticationManager
                    .getAuthenticationGroupsData().getAuthenticationGroupDataList().get(0);
                        
            // Only the first authentication group data is used. When its sources group identifier
            // is null, nothing is stored and null is returned.
            String sourcesGroupIdentifier = authenticationGroup.getSourcesGroupIdentifier();

            if ( sourcesGroupIdentifier != null ) {

                // A group named in the request takes precedence. Otherwise the authenticated
                // group's own identifier is used and written to the field for the rest of the
                // request.
                if ( authenticationGroupIdentifier == null ) {
                    authenticationGroupIdentifier = authenticationGroup.getIdentifier();
                }

                if (authenticationGroupIdentifier != null) {

                    // The lookup-or-create runs under the metadata lock, like every other access
                    // to the metadata in this class.
                    synchronized (requestClientSession.getWebContextsMetadata()) {
                        //get the web context authentication from the session and create a new authentication if non exists.
                        webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);

                        // An authentication already in the session is reused, so group
                        // authentications accumulate on it. Otherwise a new one is created with a
                        // fresh ICESubject; it is not added to the session here.
                        if (webContextAuthentication == null){
                            webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, 
                                                                                                                       new ICESubject());
                        }
                    }

                    // The group list is changed while holding the authentication object itself,
                    // separately from the metadata lock above.
                    synchronized (webContextAuthentication) {
                        //create the application authentications if needed and add the group authentication
                        ApplicationAuthentications applicationAuthentications =
                                                        (ApplicationAuthentications) webContextAuthentication.getAuthenticationResult()
                                                           .getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

                        // The application authentications property is created on the first
                        // successful login of this authentication.
                        if (applicationAuthentications == null) {
                            applicationAuthentications = new ApplicationAuthentications();
                            webContextAuthentication.getAuthenticationResult().setAuthenticationProperty(APPLICATION_AUTHENTICATIONS, applicationAuthentications);
                        }

                        GroupAuthentication groupAuthentication = null;

                        // The group is flagged as default when its identifier equals the manager's
                        // default identifier. For example, with default g1, logging in to g1
                        // stores a default group, which later page requests without groupID will
                        // select.
                        String defaultAuthenticationGroupIdentifier = requestAuthenticationManager.getAuthenticationGroupsData()
                                                            .getDefaultAuthenticationGroupIdentifier();

                        if (defaultAuthenticationGroupIdentifier != null && 
                            defaultAuthenticationGroupIdentifier.equals( authenticationGroupIdentifier ) ) {

                            groupAuthentication = new GroupAuthentication(true, authenticationGroupIdentifier, 
                                                                              sourcesGroupIdentifier, authenticationSubject);
                        } else {
                            groupAuthentication = new GroupAuthentication(false, authenticationGroupIdentifier, 
                                                                              sourcesGroupIdentifier, authenticationSubject);
                        }

                        // The group is added to the same object that is returned, which
                        // verifyAuthentication then stores in the session.
                        applicationAuthentications.addGroupAuthentication(groupAuthentication);
                    }
                }
            }
        }

        return webContextAuthentication;
    }

    /**
     * Method used to set the <code>DataModuleHandlerElementData</code> that includes the information about
     * the configured data modules handler
     * @param dataModulesHandlerElementData the data modules handler element
     */
    public void setDataModulesHandlerElementData( DataModulesHandlerElementData dataModulesHandlerElementData ) {
        this.dataModulesHandlerElementData = dataModulesHandlerElementData;
    }

    /**
     * Method used to set the RequestAuthenticationManager class name
     * @param requestAuthenticationManagerClassName
     */
    public void setRequestAuthenticationManagerClassName(String requestAuthenticationManagerClassName) {
        this.requestAuthenticationManagerClassName = requestAuthenticationManagerClassName;
    }

    /**
     * Method used to get the full class name for the request authentication manager
     *
     * @return the full authentication manager class name
     */
    public String getRequestAuthenticationManagerClassName() {
        return requestAuthenticationManagerClassName;
    }

    /**
     * Method used to set the source manager class name for the request authentication manager
     *
     * @param requestSourceManagerClassName the source manager full class name
     */
    public void setRequestSourceManagerClassName(String requestSourceManagerClassName) {
        this.requestSourceManagerClassName = requestSourceManagerClassName;
    }

    /**
     * Method used to get the request source manager full class name
     * @return requestSourceManagerClassName
     */
    public String getRequestSourceManagerClassName() {
        return requestSourceManagerClassName;
    }

    /**
     * Method used to get the request authentication manager
     *
     * @return the current request authentication manager
     */
    public RequestAuthenticationManager getRequestAuthenticationManager() {
        // Null until authenticateRequest has built a manager.
        return requestAuthenticationManager;
    }

    /**
     * Method used to get the parameters received in the current request
     *
     * @return the current request parameters
     */
    public RequestParameters getRequestParameters() {
        // Reassigned on every process call, so it holds the parameters of the request currently
        // being processed.
        return requestParameters;
    }

    /**
     * getter method
     */
    @Override
    public Request getHandledRequest() {
        return handledRequest;
    }

    public DataModulesHandlerElementData getDataModulesHandlerElementData() {
        return dataModulesHandlerElementData;
    }

    /**
     * register the mBean
     *
     * @param mbeanServer the mbean server
     * @param rootObjectName the base JMX path
     */
    @Override
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception{
        // Builds the JMX object name by appending the module identifier. For a root name ending in
        // type=Apps and identifier lib1, the result ends in type=Apps, name=lib1.
        mBeanRegistrationName = rootObjectName + ", name=" + getIdentifier();

        ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleApplicationMBean.mBeanInfo, this, mBeanRegistrationName);

        // The data modules data registers its own MBeans under this module's name, so
        // dataModulesHandlerElementData must be set before registration.
        dataModulesHandlerElementData.getDataModulesData().registerMBean(mbeanServer, mBeanRegistrationName);
    }

    /**
     * unregister the mBean
     *
     * @param mbeanServer the mbean server
     */
    @Override
    public void unregisterMBean(MBeanServer mbeanServer) throws Exception{
        // Uses the name saved by registerMBean, so it must be called after registerMBean.
        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, mBeanRegistrationName);

        dataModulesHandlerElementData.getDataModulesData().unregisterMBean(mbeanServer);
    }

    /**
     * Returns the name of the data modules handler used by the current
     * application.
     * 
     * @return the name of the data modules handler.
     */
    @Override
    public String getDataModulesHandlerClass(){
        return getDataModulesHandlerElementData().getClassName();
    }

    /**
     * Returns the data modules handler configuration file.
     * 
     * @return the configuration file of the data modules handler
     */
    @Override
    public String getDataModulesHandlerClassConfigurationFile(){
        // Returns the CONFIGURATION_FILE configuration parameter cast to String.
        return (String)getDataModulesHandlerElementData().getConfigurationParameter("CONFIGURATION_FILE");
    }
    
    /**
     * getter method for the authentication timeout alert window duration of the application
     * @return the authentication timeout alert window duration
     */
    @Override
    public long getAuthenticationTimeoutAlertWindowDuration() {
        return authenticationTimeoutAlertWindowDuration;
    }

    // sets the value without logging the change
    public void setAuthenticationTimeoutAlertWindowDurationLong(long authenticationTimeoutAlertWindowDuration) {
        // Unlike the setter below, stores the value with no comparison and no log line.
        this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;
    }
    
    /**
     * setter method for the authentication timeout alert window duration of the application
     * @param authenticationTimeoutAlertWindowDuration the new authentication timeout alert window duration
     */
    @Override
    public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration) {
        // Setting the same value does nothing. A changed value is logged unless the previous value
        // was -1; for example, 60000 to 30000 logs one line, while -1 to 60000 logs nothing.
        long oldValue = getAuthenticationTimeoutAlertWindowDuration();
        
        if (oldValue == authenticationTimeoutAlertWindowDuration) {
            return;
        }
        
        this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;

        if (oldValue != -1) {
            MuseProxy.log(4, this, "[application.id=" + webContextIdentifier 
                + "] The value for the Application AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION property was changed from \"" + oldValue + "\" to \"" + authenticationTimeoutAlertWindowDuration + "\".");
        }
    }

    public AuthenticationTimeoutAlertWindowType getAuthenticationTimeoutAlertWindowTypeEnum() {
        return authenticationTimeoutAlertWindowType;
    }
    
    public void setAuthenticationTimeoutAlertWindowTypeEnum(AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType) {
        this.authenticationTimeoutAlertWindowType = authenticationTimeoutAlertWindowType;
    }    
    
    /**
     * getter method for the authentication timeout alert window type of the application
     * @return the authentication timeout alert window type
     */
    @Override
    public String getAuthenticationTimeoutAlertWindowType() {
        // Exposes the enum to JMX as its constant name.
        return authenticationTimeoutAlertWindowType.toString();
    }
    
    /**
     * setter method for the authentication timeout alert window type of the application
     * @param authenticationTimeoutAlertWindowType the new authentication timeout alert window type
     */
    @Override
    public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType) {
        // Same-value calls return early. Any other text must be an exact, case-sensitive constant
        // name of AuthenticationTimeoutAlertWindowType; an unknown name or null is rethrown as a
        // RuntimeException and the stored type stays unchanged.
        String oldValue = getAuthenticationTimeoutAlertWindowType();

        if (oldValue != null && oldValue.equals(authenticationTimeoutAlertWindowType)) {
            return;
        }
        
        try {
            AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowTypeEnum = AuthenticationTimeoutAlertWindowType.valueOf(authenticationTimeoutAlertWindowType);
            setAuthenticationTimeoutAlertWindowTypeEnum(authenticationTimeoutAlertWindowTypeEnum);
        } catch (Exception e) {
            throw new RuntimeException("[application.id=" + webContextIdentifier 
                                     + "] The value set for the Application AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE property is not allowed.");
        }

        if (oldValue != null && oldValue.length() > 0) {
            MuseProxy.log(4, this, "[application.id=" + webContextIdentifier 
                + "] The value for the Application AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE property was changed from \"" + oldValue + "\" to \"" + authenticationTimeoutAlertWindowType + "\".");
        }
        
    }

    
    /**
     * Gets the name of the request authentication manager used by the current
     * application.
     * 
     * @return the name of the request authentication manager.
     */
    @Override
    public String getRequestAuthenticationManagerClass(){
        return getRequestAuthenticationManagerClassName();
    }

    /**
     * Gets the name of the request source manager used by the current application.
     * 
     * @return the name of the request source manager used to return the result of
     *         a source request.
     */
    @Override
    public String getRequestSourceManagerClass(){
        return getRequestSourceManagerClassName();
    }

    /**
     * Returns the index page of the application
     * 
     * @return the relative path to the index page
     */
    @Override
    public String getIndexPageRelativePath() {
        return indexPageRelativePath;
    }
    
    /**
     * setter method for the index page relative path of the application
     * @param indexPageRelativePath the new index page relative path
     */
    public void setIndexPageRelativePath(String indexPageRelativePath) {
        this.indexPageRelativePath = indexPageRelativePath;
    }
    
    /**
     * getter method for the Application Options Configuration file
     *
     * @return the interface options configuration file
     */
    public String getInterfaceOptionsConfigurationFile() {
        return interfaceOptionsConfigurationFile;
    }

    /**
     * setter method for the interface options configuration file relative path of the application
     * @param interfaceOptionsConfigurationFile the new interface options configuration file
     */
    public void setInterfaceOptionsConfigurationFile(String interfaceOptionsConfigurationFile) {
        this.interfaceOptionsConfigurationFile = interfaceOptionsConfigurationFile;
    }


    @Override
    public Map<String, String> getErrorStylesheetDefaultParameters() {
        // Returns a new mutable map on each call, holding only ROOT_PATH, so callers such as
        // verifyMuseProxySerial can add their own entries.
        Map<String, String> customParameters = new HashMap<String, String>(1);
        
        customParameters.put("ROOT_PATH", getRootPath());

        return customParameters;
    }

    /**
     * Method used for verifying the validity of MuseProxySerial
     *
     * @return true if the serial is valid; false if the serial is not valid
     */
    @Override
    protected boolean verifyMuseProxySerial() throws Exception {
        // The serial's lifespan and upgrade coverage must both be valid. Otherwise a 404 reply
        // using the error stylesheet is sent from here and false is returned.
        if ( MuseProxy.getMuseProxySerial().isLifeSpanValid() &&
             MuseProxy.getMuseProxySerial().isUpgradeValid()) {
            return true;
        }

        //serial not valid
        Map<String, String> customParameters = getErrorStylesheetDefaultParameters();

        // An override of getErrorStylesheetDefaultParameters may return null, so an empty map is
        // used in that case.
        if (customParameters == null) {
            customParameters = new HashMap<String, String>();
        }

        // The ERROR_STYLESHEET_FILE option becomes the stylesheet location for the 404 reply.
        customParameters.put("ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));

        // create the reply
        reply = constructNotFoundErrorReply(handledRequest.getURL(), customParameters);

        //serial is not valid
        String errorMessage = "";

        // The lifespan check is tested first, so when both checks fail only the lifespan message
        // is logged.
        if ( !MuseProxy.getMuseProxySerial().isLifeSpanValid() ) {
			errorMessage = "The Serial Number is out of its validity interval.";
		} else if ( !MuseProxy.getMuseProxySerial().isUpgradeValid() ) {
			errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
        }

        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + errorMessage + 
                              " Returning a \"404 Not Found\" response to Client.");

        // The reply is sent here, so callers only need the false result to stop.
        getParentHandler().setReply(reply);
        markReplyForSending(reply);

        return false;
    }

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getLogoutPageRelativePath()
	 */
    @Override
	public String getLogoutPageRelativePath() {
		return logoutPageRelativePath;
	}

	/**
	 * Sets the relative path of the application's logout page.
	 * @param logoutPageRelativePath - The relative path of the application's logout page.
	 */
	public void setLogoutPageRelativePath(String logoutPageRelativePath) {
		this.logoutPageRelativePath = logoutPageRelativePath;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getProxyHost()
	 */
	@Override
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#setProxyHost(java.lang.String)
	 */
	@Override
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getProxyPort()
	 */
	@Override
	public int getProxyPort() {
		// -1 until a port is configured.
		return proxyPort;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#setProxyPort(int)
	 */
	@Override
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getProxyAuthorizationUserName()
	 */
	@Override
	public String getProxyAuthorizationUserName() {
		return proxyAuthorizationUserName;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#setProxyAuthorizationUserName(java.lang.String)
	 */
	@Override
	public void setProxyAuthorizationUserName(String proxyAuthorizationUserName) {
		this.proxyAuthorizationUserName = proxyAuthorizationUserName;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getProxyAuthorizationUserPassword()
	 */
	@Override
	public String getProxyAuthorizationUserPassword() {
		return proxyAuthorizationUserPassword;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#setProxyAuthorizationUserPassword(java.lang.String)
	 */
	@Override
	public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword) {
		this.proxyAuthorizationUserPassword = proxyAuthorizationUserPassword;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getProxyAuthorizationScheme()
	 */
	@Override
	public String getProxyAuthorizationScheme() {
		return proxyAuthorizationScheme;
	}

	/**
     * Sets the proxy authorization scheme; an empty value selects the Basic scheme.
     *
     * @param proxyAuthorizationScheme the proxy authorization scheme: "Basic" or "Digest", case insensitive
     */
    @Override
    public void setProxyAuthorizationScheme(String proxyAuthorizationScheme) {
        // Null is rejected, blank text resets the scheme to Basic, and any other value is matched
        // case-insensitively against Basic and Digest and stored in the canonical spelling. For
        // example, " digest " is trimmed and stored as Digest.
        if (proxyAuthorizationScheme == null){
            throw new NullPointerException("The proxy authorization scheme value cannot be null.");
        }
        proxyAuthorizationScheme = proxyAuthorizationScheme.trim();
        
        if (proxyAuthorizationScheme.length() == 0){
            this.proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();
            return;
        }

        String validAuthorizationSchemes[] = new String[]{ AuthorizationScheme.Basic.toString(), 
                                                           AuthorizationScheme.Digest.toString() };

        boolean found = false;

        for (int i = 0; i < validAuthorizationSchemes.length; i++) {
            String currentValidAuthorizationScheme = validAuthorizationSchemes[i];
            if (currentValidAuthorizationScheme.equalsIgnoreCase(proxyAuthorizationScheme)){
                found = true;
                this.proxyAuthorizationScheme = currentValidAuthorizationScheme;
                
                break;
            }
        }
        
        if (found){
            return;
        }

        // Any other value, such as NTLM, is rejected and the previous scheme stays in place.
        throw new RuntimeException("Invalid value provided for the proxy authorization scheme. It must have one of the following values: "
                           + "\"Basic\" or \"Digest\" without quotes.");
    }
	
	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#getProxyPac()
	 */
	@Override
	public String getProxyPac() {
		return proxyPac;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplicationMBean#setProxyPac(java.lang.String)
	 */
	@Override
	public void setProxyPac(String proxyPac) {
		this.proxyPac = proxyPac;
	}

        @Override
        public void setDeleteClientSessionOnLogout(boolean deleteClientSessionOnLogout){
            // Read by clearSession to decide whether a logout marks the client session for
            // removal.
            this.deleteClientSessionOnLogout = deleteClientSessionOnLogout;
        }
        
        @Override
        public boolean getDeleteClientSessionOnLogout(){
            return this.deleteClientSessionOnLogout;
        }
        
        
	/**
	 * Standalone routine that prints the results of two URL rewrites: appending native parameters
	 * to a URL's query, and pulling a percent-encoded qurl parameter out of a URL.
	 */
	public static void main(String[] args) {
		
		try {
	        String nativeParams = "userID=USER_PLACEHOLDER" + "&userPwd=PASSWORD_PLACEHOLDER";
	        URL sourceURL = new URL("http://demo.example/muse/servlet/MusePeer?a=${b}&c=${d}#15");
	        String path = sourceURL.getPath();
	        String query = sourceURL.getQuery();
	        String ref = sourceURL.getRef();
	        System.out.println("path=" + path);
	        System.out.println("query=" + query);
	        System.out.println("ref=" + ref);
	        
	        // The native parameters are appended to an existing query after an ampersand, or
	        // become the whole query when there is none.
	        if (query == null){
				query = nativeParams;
			} else {
				query = query + "&" + nativeParams;
			}

	        // A missing path or fragment becomes empty, and a present fragment regains its leading
	        // hash, so the rebuilt spec is path, question mark, query and optional fragment.
	        if (path == null){
	        	path = "";
	        }
	        
	        if (ref == null){
	        	ref = "";
	        } else {
	        	ref = "#" + ref;
	        }
	        
	        // Resolving the spec against the source URL keeps its protocol, host and port while
	        // replacing the path, query and fragment; with fragment 15, the result ends in #15.
	        URL newURL = new URL(sourceURL, path + "?" + query + ref);
	        System.out.println("newURL:" + newURL);
        } catch (MalformedURLException e1) {
	        e1.printStackTrace();
        }
		
		String initialURL = "http://proxy.example:9797/MuseProxyFoundation?x=3&url=&?qurl=http%3A%2F%2Fproxy.example%3A8000%2Fmuse%2Fservlet%2FMusePeer&doLogon=true";
		String newURL = initialURL;

		String qurl = null;
		// qurl is extracted only when the text ?qurl= appears after the first question mark, that
		// is, inside the query. Here the first question mark comes earlier, so start is greater
		// than qmark.
		int start = initialURL.indexOf("?qurl=");
		int qmark = initialURL.indexOf("?");
		
		if (start != -1 && start > qmark){
			newURL = initialURL.substring(0, start);
			// If another parameter follows, everything from its ampersand onward is kept in
			// newURL; otherwise the rest of the URL is the qurl value. Here doLogon=true follows,
			// so newURL is the part before ?qurl= plus &doLogon=true.
			int end = initialURL.indexOf("&", start+1);
			if (end == -1){
				qurl = initialURL.substring(start + "?qurl=".length());
			} else {
				qurl = initialURL.substring(start + "?qurl=".length(), end);
				newURL += initialURL.substring(end);
			}
			
        	try {
        		// The extracted value is percent-decoded as UTF-8. A decoding failure only prints
        		// the stack trace and leaves the raw value.
        		qurl = URLDecoder.decode(qurl, "UTF-8");
        	} catch (UnsupportedEncodingException e) {
        	    e.printStackTrace();
        	}
        }
		
		// Prints the URL without the qurl parameter, then the decoded qurl, which stays null when
		// no qurl was found.
		System.out.println("NewUrl:" + newURL);
		System.out.println("qurl: " + qurl);
	}

}
