package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.AuthorizationScheme;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesException;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesIOException;
import com.soldetix.muse.proxy.application.sources.exceptions.ApplicationSourcesNFException;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.SharedData;
import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupData;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult;
import com.soldetix.muse.proxy.authentication.manager.RequestAuthenticationManager;
import com.soldetix.muse.proxy.authentication.session.ApplicationAuthentications;
import com.soldetix.muse.proxy.authentication.session.AuthenticationSubject;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContext;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication.AuthenticationValidationType;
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
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.http.HttpRequestHeader;
import com.soldetix.muse.proxy.util.http.HttpResponseHeader;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import javax.management.MBeanServer;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.map.LRUMap;

public class WebModuleApplication extends WebModule implements WebModuleApplicationMBean {

    /**
     * The class name
     */
    public static final String CLASS_NAME = "WebModuleApplication";

    /**
     * The application authentications
     */
    public static final String APPLICATION_AUTHENTICATIONS = "APPLICATION_AUTHENTICATIONS";

    public static final String AUTHENTICATION_GROUP_ID_PARAMETER = "groupID";

    /*
     * Default values of customizable/configurable parameters
     */

    // by default the Authentication Timeout Alert Window Duration is 60 seconds
    public static final long DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION = 60 * 1000;

    // by default the Authentication Timeout Alert Window Type is 'BOTH'
    public static final AuthenticationTimeoutAlertWindowType DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE = AuthenticationTimeoutAlertWindowType.BOTH;

    /**
     * The amount of time in milliseconds that must pass before the current Authentication Timeout Alert Window is closed and a new Authentication Timeout Alert Window
     * must be created, assuming that the current Authentication Timeout Alert Window was created.
     */
    private long authenticationTimeoutAlertWindowDuration = DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION;

    /**
     * The Authentication Timeout Alert Window Type
     */
    private AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE;

    /**
     * The request authentication manager class name
     */
    private String requestAuthenticationManagerClassName = null;

    /**
     * The request authentication manager instance
     */
    private RequestAuthenticationManager requestAuthenticationManager = null;

    /**
     * The request source manager class name
     */
    private String requestSourceManagerClassName = null;

    /**
     * The data modules configuration
     */
    private DataModulesHandlerElementData dataModulesHandlerElementData = null;

    /**
     * The Request parameters
     */
    RequestParameters requestParameters = null;

    /**
     * The authentication group identifier
     */
    private String authenticationGroupIdentifier = null;

    /**
     * The relative to the Web Module root path of the Index Page
     */
    private String indexPageRelativePath = "";

    public static String DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME = "doNotExtendAuthentication";

    /**
     * The identifier of the parent Web Context
     */
    private String webContextIdentifier = "";

    /**
     * The Interface Options Configuration File
     */
    private String interfaceOptionsConfigurationFile = null;

    /**
     * The registration name of this instance
     */
    private String mBeanRegistrationName = null;

    /**
     * The relative to the Web Module root path of the Logout Page
     */
    private String logoutPageRelativePath = "";

    /**
     * The Proxy Host
     */
    private String proxyHost = null;

    /**
     * The Proxy Port
     */
    private int proxyPort = -1;

    /**
     * The Proxy Authorization User Name
     */
    private String proxyAuthorizationUserName = null;

    /**
     * The Proxy Authorization User Password
     */
    private String proxyAuthorizationUserPassword = null;

    /**
     * The Proxy Authorization Scheme
     */
    private String proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();

    /**
     * The Proxy PAC
     */
    private String proxyPac = null;

    /**
     * default value -> do not delete the MUSE client session
     */
    private boolean deleteClientSessionOnLogout = false;

    /**
     * The shortcut sources - maps a full host + port URL to the sourceID that matches the URL.
     * If the combination (hostname + port) is shared by multiple sourceIDs the first one is kept.
     */
    private volatile ConcurrentHashMap<String, String> shortcutSources = null;

    /**
     * MD5 of the last modified timestamps of the sources configuration files
     */
    private volatile byte[] srcHash = null;

    /**
     * To improve the matching with sources almost as rwp patterns.
     */
    private volatile Queue<AbstractMap.SimpleEntry<String, String>> rewritingPatterns = null;

    /**
     * Maps a host + port URL to the sourceID that matched once rewriting patterns.
     */
    private volatile Map<String, String> shortcutByPattern = null;

    /**
     * Redirections based on IP.
     */
    private volatile List<Pair<String, List<IPRule>>> ipRedirects = null;

    /**
     * Lock
     */
    private Semaphore semaphore = null;

    /**
     * Minimal possible configuration needed to perform all tasks related to IP sources.
     * When updating shortcutSources it will also be updated
     */
    private volatile ConcurrentHashMap<String, MinConfig> minSrcCfg = null;

    /**
     * Special matching for sources with HOST_MAPPINGs
     * REPLACE->FIND
     */
    private volatile ConcurrentHashMap<String, String> hostReplace = null;

    /**
     * Special matching for sources with HOST_MAPPINGs
     * FIND->REPLACE
     */
    private volatile ConcurrentHashMap<String, String> hostFind = null;

    /**
     * For status purpose.
     */
    private volatile long lastUpdate = 0L;

    public static final String EMPTY_TMPL = "/empty.html";

    /**
     * Per-source subset of the HTTP module configuration, kept in minSrcCfg under the source
     * identifier. url stays null when the configuration has no URL.
     */
    public static class MinConfig implements Serializable {

        private static final long serialVersionUID = 1L;

        public URL url;
        public boolean linkout;
        public BidiMap<String, String> hostMappings; // String-> host of the URL
    }

    /**
     * Constructor
     * @param parentWebContext The Web Context which have this Web Module
     */
    public WebModuleApplication(WebContext parentWebContext) {

        // The loader assigned next receives this instance, so the superclass state must already be
        // set up.
        super(parentWebContext);

        this.setWebModuleLoaderXml(new WebModuleApplicationLoaderXml(this));
        if (null != parentWebContext) {
            this.webContextIdentifier = parentWebContext.getIdentifier();
        }

        // One permit: at most one refreshShortcutSources run can rebuild the tables at a time.
        this.semaphore = new Semaphore(1);
        // Set at construction, so getLastUpdate never reports 0 even before the first table build.
        this.lastUpdate = System.currentTimeMillis();
    } // end constructor

    /**
     * Process of the application Web Module
     * @throws Exception
     */
    @Override
    protected void process() throws Exception {

        // True only when the request carried no "action" and no source parameter. Only that case
        // can serve the index page and the root sources list.
        boolean actionWasNull = false;
        try {

            // Cleared first, because every later step checks reply == null to decide whether it
            // still has to act.
            reply = null;

            // if the current handler port is not allowed to handle HTTP requests and it can handle HTTPS requests,
            // make an HTTP redirect to the same URL, but using the HTTPS protocol instead of HTTP
            try {
                // Redirects to HTTPS only when plain HTTP is disabled and SSL is enabled. Any
                // exception while reading the options is swallowed, so the request then continues
                // over HTTP.
                if (("http".equals(MuseProxyServerUtils.getProtocolForRequest(this.handledRequest))) && (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED"))) && (Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")))) {
                    reply = this.constructHttpsRedirectReply();
                    this.getParentHandler().setReply(reply);
                    this.markReplyForSending(this.reply);
                    return;
                } // end if
            } catch (Throwable th) {
            }

            // decode the relative path
            this.decodeRelativePath();

            // set entry point attribute
            String entryPoint = this.handledRequest.getURL();
            if (entryPoint != null) {
                // check if Host field is present in headers
                String host = this.handledRequest.getHeaderField("Host");
                if (host != null) {
                    // The entry point is an absolute URL only when a Host header exists; otherwise
                    // it stays the path as received.
                    entryPoint = "" + MuseProxyServerUtils.getProtocolForRequest(this.handledRequest) + "://" + host + entryPoint;
                }
                this.handledRequest.setAttribute("EntryPoint", entryPoint);
            } // end if

            // parse the parameters of the current request
            this.requestParameters = this.parseParameters();

            // get the application action
            String action = (String) this.requestParameters.getParameterFirstValue("action");

            // get the authenticationGroupIdentifier
            this.authenticationGroupIdentifier = (String) this.requestParameters.getParameterFirstValue(WebModuleApplication.AUTHENTICATION_GROUP_ID_PARAMETER);

            // if the action is not specified, but a source is required
            if ((action == null) && ((this.requestParameters.getParameterFirstValue("url") != null) || (this.requestParameters.getParameterFirstValue("qurl") != null) || (this.requestParameters.getParameterFirstValue("sourceID") != null))) {
                action = "source";
                this.requestParameters.setParameter("action", "source", true);
            } // end if
            else if (action == null) {
                action = "sources";
                this.requestParameters.setParameter("action", "sources", true);
                actionWasNull = true;
            } // end else if

            // checks if the request has the 'doNotExtendAuthentication' parameter to avoid extending the web context authentication
            boolean extendAuthentication = true;

            // A failure while checking the flag keeps extendAuthentication true and only logs it;
            // it never fails the request.
            try {
                if (this.shouldNotExtendAuthentication(this.handledRequest)) {
                    extendAuthentication = false;
                }
            } catch (Throwable th) {

                // default instance
                String connectionId = "";

                // retrieve the connection identifier
                Handler handler = this.handledRequest.getHandler();
                if (handler != null) {
                    connectionId = handler.getId();
                } // end if

                // log
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(th));
            } // end catch

            // serve the Index Page if no action was specified and the root path was requested
            if ((this.indexPageRelativePath != null) && (this.indexPageRelativePath.trim().length() > 0) && (actionWasNull) && ((this.requestRelativePath == null) || (this.requestRelativePath.equals("/")))) {

                File resourceFile = null;

                resourceFile = this.getResourceFile(this.getIndexPageRelativePath());
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Application Index Page was requested. The file for Application Index Page is: \"" + resourceFile + "\".");

                boolean applicationIndexPageProcessed = false;
                if (resourceFile != null) {
                    try {
                        ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, this.getIndexPageRelativePath(), resourceFile, this.authenticationGroupIdentifier);
                        applicationActionGetResource.run();
                        this.reply = applicationActionGetResource.getReply();
                        applicationIndexPageProcessed = true;
                    } catch (Exception e) {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Resource cannot be retrieved: " + e.getMessage());
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
                        // construct the Not Found Error Reply
                        this.reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(this.indexPageRelativePath));
                        // Set in the error path too, so the not-found reply is not built a second
                        // time below.
                        applicationIndexPageProcessed = true;
                    } // end try/catch
                } // end if

                // if the index page file was not found, return a Not Found Error Reply
                if (!applicationIndexPageProcessed) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Resource cannot be retrieved: \"" + this.indexPageRelativePath + "\".");
                    // construct the Not Found Error Reply
                    this.reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(this.indexPageRelativePath));
                } // end if

            } // end if

            File resourceFile = null;
            WebContextFileSetType fileSetType = null;
            Boolean preProcessing = null;

            // File lookup is skipped when the index page already produced a reply.
            if (this.reply == null) {
                resourceFile = getResourceFile(this.requestRelativePath);

                if (resourceFile != null) {

                    // get the file set type for the resource file URI
                    fileSetType = this.parentWebContext.getFileSetTypeForResource(this.requestRelativePath);

                    // get the preProcessing flag for the resource file URI
                    preProcessing = this.parentWebContext.isPreProcessingForResource(this.requestRelativePath);
                } // end if
            } // end if

            // serve the PUBLIC resources and reject the PRIVATE ones
            if ((this.reply == null) && (resourceFile != null) && (fileSetType != null)) {

                // if the requested file URI's set type is PUBLIC
                if (WebContextFileSetType.PUBLIC.equals(fileSetType)) {

                    // check the pre-processing setting
                    if ((preProcessing != null) && (preProcessing)) {

                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Serving " + this.requestRelativePath + " by pre-processing with Freemarker.");

                        try {
                            ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, this.requestRelativePath, resourceFile, this.authenticationGroupIdentifier);
                            applicationActionGetResource.run();
                            this.reply = applicationActionGetResource.getReply();
                        } catch (Exception ex) {
                            // Template engine errors are detected by the exception's package name
                            // and answered with 500. Any other exception propagates to the outer
                            // catch.
                            if (ex.getClass().getPackage().getName().startsWith("freemarker.")) {
                                this.reply = constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Preprocessing error - you may access a template out of its scope. Please verify the log file for more details.");
                                MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(ex));
                            } else {
                                throw ex;
                            }
                        }
                    } // end if
                    else {
                        // construct the Transparent Reply with the streamed content using the corresponding File's InputStream
                        this.reply = this.constructTransparentReplyWFMError(resourceFile);
                    } // end else
                } // end if
                // otherwise, if the requested file URI's set type is PRIVATE
                else if (WebContextFileSetType.PRIVATE.equals(fileSetType)) {
                    MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "The resource requested \"" + resourceFile + "\" was found, but it was not served because it is a private resource. Returned a \"Not Found\" response instead.");

                    this.reply = constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(this.requestRelativePath));
                } // end else if
            } // end if

            if (this.reply != null) {
                this.getParentHandler().setReply(this.reply);
                this.markReplyForSending(this.reply);
                return;
            } else {
                // check if proxy applications can be accessed before authentication and sources
                boolean areApplicationsAvailable = MuseProxy.getMuseProxySerial().areProxyApplicationsAvailable();

                if (!areApplicationsAvailable) {
                    // construct the Not Found Error Reply
                    MuseProxy.log(1, this, MuseProxySerial.getDisabledProxyApplicationsMessage() + " Returning a \"404 Not Found\" response to Client.");

                    this.reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                    this.getParentHandler().setReply(this.reply);
                    this.markReplyForSending(this.reply);
                    return;
                }
                // if the resource could not be found on disk
                boolean foundResource = true;
                File resource = this.constructResourceFile(this.requestRelativePath);

                if (!isValidResourceFile(resource)) {
                    // if there are no parameters, the path is not the root path and the resource does not exist on the hard disk, return a Not Found Error Reply
                    String requestURL = this.handledRequest.getURL();
                    if (requestURL == null) {
                        requestURL = "";
                    } // end if

                    // if the request is not an application entry point
                    if (!requestURL.equals(this.rootPath) && !requestURL.equals(this.rootPath + "/")) {

                        // get the parameters of the current request
                        Map<String, List<String>> parameters = this.handledRequest.getParameters(false);

                        if ((parameters == null) || (parameters.size() == 0)) {
                            foundResource = false;
                        } // end if
                    } // end if
                } // end if

                // if the resource couldn't be found return a Not Found Error Reply
                if (!foundResource) {

                    // construct the Not Found Error Reply
                    this.reply = this.constructNotFoundErrorReplyUsingFreemarker(this.handledRequest.getURL());
                    this.getParentHandler().setReply(this.reply);
                    this.markReplyForSending(this.reply);
                    return;
                } // end if
            }

            // if the resource was not yet served and a file set type was found
            if ((this.reply == null) && (resourceFile != null) && (fileSetType != null)) {

                // The request counts as a resource request here, so a cached authentication
                // succeeds without checking the group.
                RequestHandlerAuthenticationResult resourceRequestHandlerAuthenticationResult = verifyAuthentication(true, extendAuthentication);

                // if the fileSetType is Authenticated and the authentication was successful
                if (((WebContextFileSetType.AUTHENTICATED.equals(fileSetType)) || (WebContextFileSetType.AUTHENTICATION_FLOW.equals(fileSetType))) && (resourceRequestHandlerAuthenticationResult == RequestHandlerAuthenticationResult.SUCCESS)) {

                    try {
                        // Throws when the serial limit is reached. That case answers 404 and stops
                        // processing.
                        validateClientSession();
                    } catch (MuseProxySerialLimitReachedException e) {
                        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");

                        this.reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                        getParentHandler().setReply(this.reply);
                        markReplyForSending(this.reply);
                        return;
                    }

                    // check the pre-processing setting
                    if ((preProcessing != null) && (preProcessing)) {
                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Serving " + this.requestRelativePath + " by pre-processing with Freemarker.");

                        try {
                            ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, this.requestRelativePath, resourceFile, this.authenticationGroupIdentifier);
                            applicationActionGetResource.run();
                            this.reply = applicationActionGetResource.getReply();
                        } catch (Exception ex) {
                            if (ex.getClass().getPackage().getName().startsWith("freemarker.")) {
                                this.reply = constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Preprocessing error - you may access a template out of its scope. Please verify the log file for more details.");
                                MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(ex));
                            } else {
                                throw ex;
                            }
                        }
                    } // end if
                    else {
                        // construct the Transparent Reply with the streamed content using the corresponding File's InputStream
                        this.reply = this.constructTransparentReplyWFMError(resourceFile);
                    } // end else

                } // end if

            } // end if

            // if the resource was not transparently served and the action was 'logout' or 'getResource', then try to handle it
            if ((this.reply == null) && ("logout".equals(action))) {

                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Handle \"logout\" action.");

                // clear the session
                this.clearSession();

                // handle the logout action
                try {
                    ApplicationActionLogout applicationActionLogout = new ApplicationActionLogout(this, this.authenticationGroupIdentifier);
                    applicationActionLogout.run();
                    this.reply = applicationActionLogout.getReply();
                }
                // if no output template found for logout, return a Not Found Error Reply
                catch (NotFoundReplyException nfre) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Authentication Form Page cannot be loaded: " + nfre.getLogMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(nfre));
                    // construct the Not Found Error Reply
                    this.reply = this.constructNotFoundErrorReplyUsingFreemarker(nfre.getResource());
                } // end if
                // if an exception occurred while trying to handle the logout action
                // return an HTTP Error Reply with the internal error code
                catch (Throwable e) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Unexpected Exception while running \"logout\" action:  " + e.getMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

                    // return an HTTP Error Reply
                    this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Unexpected exception while running \"logout\" action.");
                } // end try/catch
            } // end if
            else if ((this.reply == null) && ("getResource".equals(action))) {

                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Handle \"getResource\" action.");

                this.reply = this.handleGetResource(extendAuthentication);

            } // end else if

            // Stays null when a reply already exists. In that case no authentication check runs
            // and the action branch below is skipped.
            RequestHandlerAuthenticationResult requestHandlerAuthenticationResult = null;

            // verify the authentication only if no Reply has been provided
            if (this.reply == null) {
                requestHandlerAuthenticationResult = this.verifyAuthentication(false, extendAuthentication);
            } // end if

            // update the user session properties
            this.sessionPropertiesUpdate();

            // if no Reply and the authentication was success
            if (this.reply == null) {

                if (requestHandlerAuthenticationResult == RequestHandlerAuthenticationResult.SUCCESS) {
                    try {
                        this.validateClientSession();
                    } catch (MuseProxySerialLimitReachedException e) {
                        MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");

                        this.reply = this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                        this.getParentHandler().setReply(this.reply);
                        this.markReplyForSending(this.reply);
                        return;
                    }

                    // Translate the Type1 URL into request attributes and handle it as a "source" action
                    if ("t1source".equals(action)) {
                        String t1url = (String) this.requestParameters.getParameterFirstValue("t1url");

                        HashMap<String, String> parameters = new HashMap<String, String>();

                        String res = MuseProxyServerUtils.unrewriteURLFromType1(t1url, parameters, null);

                        String museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));

                        if (museHost != null && museHost.length() > 0) {
                            action = "source";

                            for (int i = 0; i < Constants.PREPEND_PARAMETERS.length; i++) {
                                // The parameter that maps to the same property as
                                // MUSE_FIRST_KEYWORD is not copied as an attribute.
                                if (!Constants.getProperty(Constants.PREPEND_PARAMETERS[i]).equals(Constants.getProperty("MUSE_FIRST_KEYWORD"))) {
                                    String value = parameters.get(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]));
                                    if (value != null && value.length() > 0) {
                                        this.handledRequest.setAttribute(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]), value);
                                    }
                                }
                            }
                            for (int i = 0; i < Constants.APPEND_PARAMETERS.length; i++) {
                                String value = parameters.get(Constants.getProperty(Constants.APPEND_PARAMETERS[i]));
                                if (value != null && value.length() > 0) {
                                    this.handledRequest.setAttribute(Constants.getProperty(Constants.APPEND_PARAMETERS[i]), value);
                                }
                            }
                            this.handledRequest.setAttribute("T1URL", this.handledRequest.getURL());
                            this.handledRequest.setAttribute("NativeSiteURL", res);

                            String nativeSiteHost = this.handledRequest.getHost();
                            if (nativeSiteHost != null) {
                                this.handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);
                            } // end if
                        } // end if
                    } // end if

                    // handle the application actions
                    this.reply = this.constructReply(action, actionWasNull);
                } // end if
                // otherwise, if the authentication failed and the request is neither for the root path nor for an authentication flow resource
                else if ((!this.requestRelativePath.equals("/")) && (!WebContextFileSetType.AUTHENTICATION_FLOW.equals(fileSetType))) {
                    this.reply = constructNotFoundErrorReplyUsingFreemarker(handledRequest.getPath());
                } // end else if
                else {
                    // the authentication failed and the request is for the root path or for an authentication flow resource

                    try {
                        // If the request is flagged to be redirected to an external location
                        // we will not display the login page but redirect the user to that location.
                        boolean external = Boolean.valueOf((String) this.handledRequest.getAttribute("ExtAuth"));
                        String externalLoc = (String) this.handledRequest.getAttribute("ExtLoc");
                        if (external) {
                            // return forbidden for calls involving asynchronous requests.
                            String ajaxHeader = this.handledRequest.getHeaderField("X-Requested-With");
                            // AJAX calls get 403 instead of a redirect their caller could not
                            // follow.
                            if ("XMLHttpRequest".equals(ajaxHeader)) {
                                this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_FORBIDDEN, "Access Denied");
                                this.getParentHandler().setReply(this.reply);
                                this.markReplyForSending(this.reply);
                                return;
                            }
                            if (externalLoc == null || externalLoc.trim().length() == 0) {
                                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Improper Single sign-on Configuration. Make sure the END_POINT is correctly defined in ProxyLoginModuleSAML.xml or ProxyLoginModuleSSO<Provider>.xml.");
                                this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_UNAVAILABLE, "Improper Single sign-on Configuration.");
                                this.getParentHandler().setReply(this.reply);
                                this.markReplyForSending(this.reply);
                                return;
                            }

                            // Avoid an infinite redirection loop: if the external location was already visited,
                            // or the Referer header results in the same external location (marked with _rwpState in the query),
                            // display an error page instead of redirecting.
                            if (Boolean.valueOf((String) this.requestParameters.getParameterFirstValue("_lrwp_extVisited"))
                                    || Boolean.valueOf((String) this.requestParameters.getParameterFirstValue("extVisited"))) {
                                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Preventing infinite loop by not going to Location: " + externalLoc);
                                this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Error in Single sign-on Services Provider - too many redirects [make sure your browser supports cookies].");
                                this.getParentHandler().setReply(this.reply);
                                this.markReplyForSending(this.reply);
                                return;
                            }

                            String referer = this.handledRequest.getHeaderField("Referer");
                            URL ext = new URL(externalLoc);

                            // If the HTTP_Referer is available check to see if it is the same as the target location
                            if (referer != null) {
                                URL ref = new URL(referer);
                                String q = ref.getQuery();
                                int refPort = ref.getPort();
                                int extPort = ext.getPort();

                                if (refPort == -1) {
                                    if ("http".equals(ref.getProtocol())) {
                                        refPort = 80;
                                    } else if ("https".equals(ref.getProtocol())) {
                                        refPort = 443;
                                    }
                                }
                                if (extPort == -1) {
                                    if ("http".equals(ext.getProtocol())) {
                                        extPort = 80;
                                    } else if ("https".equals(ext.getProtocol())) {
                                        extPort = 443;
                                    }
                                }

                                // A redirect whose Referer has the same protocol, host, effective
                                // port and path as the target, and carries _rwpState in its query,
                                // is treated as a loop unless expiredLink is true. Ports are
                                // compared after defaults are filled in, for example http with no
                                // port counts as 80.
                                if (q != null && q.contains("_rwpState=") && !Boolean.valueOf((String) this.requestParameters.getParameterFirstValue("expiredLink")) && ref.getProtocol().equals(ext.getProtocol()) && ref.getHost().equals(ext.getHost()) && (refPort == extPort) && ref.getPath().equals(ext.getPath())) {
                                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Preventing infinite loop by not going to Location: " + externalLoc);
                                    this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Error in Single sign-on Services Provider - too many redirects.");
                                    this.getParentHandler().setReply(this.reply);
                                    this.markReplyForSending(this.reply);
                                    return;
                                }
                            }

                            // The temporary request only carries the Location attribute for
                            // constructRedirectReply.
                            Request tmp = new Request(null);
                            tmp.setAttribute("Location", externalLoc);

                            this.reply = this.constructRedirectReply(tmp);
                            this.addCustomHeadersToReply(this.reply);
                            this.getParentHandler().setReply(this.reply);
                            this.markReplyForSending(this.reply);
                            return;
                        }
                        boolean rwpDeny = Boolean.valueOf((String) this.handledRequest.getAttribute("RwpDeny"));
                        boolean rwpExc = Boolean.valueOf((String) this.handledRequest.getAttribute("RwpExc"));
                        // When both flags are set, the exception message wins over the deny
                        // message.
                        if (rwpDeny || rwpExc) {
                            String message = (String) this.handledRequest.getAttribute("RwpDenyMessage");
                            if (rwpExc) {
                                message = (String) this.handledRequest.getAttribute("RwpExcMessage");
                            } else if (message != null) {
                                message = "Single sign-on authentication succeeded but it is not suitable for accessing this service [" + message + "]. Do not use browser's back or refresh functions. If you want to retry please restart the browser.";
                            } else {
                                message = "Single sign-on authentication succeeded but it is not suitable for accessing this service. Do not use browser's back or refresh functions. If you want to retry please restart the browser.";
                            }

                            this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_FORBIDDEN, message);
                            this.reply.setHeaderField("Rwp-Deny", "true");
                            this.getParentHandler().setReply(this.reply);
                            this.markReplyForSending(this.reply);
                            return;
                        }
                        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Display the login page for the current request.");
                        ApplicationActionLogin applicationActionLogin = new ApplicationActionLogin(this, this.authenticationGroupIdentifier);
                        applicationActionLogin.run();
                        this.reply = applicationActionLogin.getReply();
                    } // end try
                    // if no Authentication Form Page found, return a Not Found Error Reply
                    catch (NotFoundReplyException nfre) {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Authentication Form cannot be loaded: " + nfre.getLogMessage());
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(nfre));
                        this.reply = this.constructNotFoundErrorReplyUsingFreemarker(nfre.getResource());
                    } catch (CleanInterfaceMessageException cime) {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Authentication Form cannot be loaded: " + cime.getMessage());
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(cime));
                        // return an HTTP Error Reply using the exceptions message
                        this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, cime.getMessage());
                    } // end try/catch
                    // if an exception occurred while trying to handle the action
                    // return an HTTP Error Reply with the internal error code
                    catch (Throwable e) {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Authentication Form cannot be loaded: " + e.getMessage());
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

                        // return an HTTP Error Reply
                        this.reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Authentication Form cannot be loaded.");
                    } // end try/catch
                } // end else
            } // end if

        } catch (Throwable t) {

            // the default error code
            int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;

            String exceptionErrorMessage = this.getCorrectedErrorMessage(t);
            // construct the HTTP Error Reply with the internal error code and the exception error message
            this.reply = constructHttpErrorReplyUsingFreemarker(errorCode, exceptionErrorMessage);
        } // end try/catch

        this.getParentHandler().setReply(this.reply);
        this.markReplyForSending(this.reply);
    } // end process

    protected Reply constructReply(String action, boolean actionWasNull) throws Exception {

        Reply reply = null;

        // When _rwpEmpty is true, the sources list is shown whatever action was requested.
        boolean empty = Boolean.valueOf((String) this.requestParameters.getParameterFirstValue("_rwpEmpty"));
        if (empty) {
            action = "sources";
        }

        if ((actionWasNull) || ("sources".equals(action))) {

            // A defaulted action answers the sources list only at the root path; elsewhere it
            // answers 404.
            if ((actionWasNull) && (!this.requestRelativePath.equals("/"))) {
                reply = constructNotFoundErrorReplyUsingFreemarker(this.handledRequest.getPath());
            } // end if
            else {

                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Handle \"sources\" action.");

                try {

                    // get the sort by and direction parameters
                    String sortBy = (String) this.requestParameters.getParameterFirstValue("sortBy");
                    String sortDirection = (String) this.requestParameters.getParameterFirstValue("sortDirection");
                    String perPage = (String) this.requestParameters.getParameterFirstValue("perPage");
                    String start = (String) this.requestParameters.getParameterFirstValue("start");
                    String responseTemplateRelativePath = (String) this.requestParameters.getParameterFirstValue("responseTemplate");
                    String filterBy = (String) this.requestParameters.getParameterFirstValue("filterBy");
                    String displayType = (String) this.requestParameters.getParameterFirstValue("displayType");

                    // If SAML or JSON then return the empty.html
                    if ((this.handledRequest.getAttribute("InternalSAMLProperties") != null) || (this.handledRequest.getAttribute("InternalJSONProfile") != null)) {
                        responseTemplateRelativePath = WebModuleApplication.EMPTY_TMPL;
                    }

                    // handle the sources
                    ApplicationActionSources applicationActionSources = new ApplicationActionSources(this, responseTemplateRelativePath, this.authenticationGroupIdentifier, sortBy, sortDirection, start, perPage, displayType, filterBy);

                    applicationActionSources.run();
                    reply = applicationActionSources.getReply();
                } // end try
                // if no Sources Resource Page found, return a Not Found Error Reply
                catch (NotFoundReplyException nfre) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Sources Resource Page cannot be loaded: " + nfre.getLogMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(nfre));
                    reply = this.constructNotFoundErrorReplyUsingFreemarker(nfre.getResource());
                } // end if
                // if an exception occurred while trying to handle the action
                // return an HTTP Error Reply with the internal error code
                catch (Throwable e) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Unexpected exception while running \"sources\" action: " + e.getMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

                    // return an HTTP Error Reply
                    reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Unexpected exception while accessing application sources list.");
                } // end try/catch

            } // end else

        } // end if
        else if ("source".equals(action)) {

            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Handle \"source\" action.");

            try {
                ApplicationActionSource applicationActionSource = new ApplicationActionSource(this, this.authenticationGroupIdentifier);
                applicationActionSource.run();
                reply = applicationActionSource.getReply();
            } catch (ApplicationSourcesNFException e) {
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
                // ApplicationSourcesNFException is caught before the generic handler and maps to
                // 502.
                reply = constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, e.getMessage() != null ? e.getMessage() : "Invalid URL for the target source.");
            } catch (Throwable e) {

                // Maps the transport cause to a status. Timeouts and interruptions give 504, other
                // unreachable or invalid targets give 502, and a cause of null gives 500.
                if (e instanceof ApplicationSourcesIOException) {

                    ApplicationSourcesIOException applicationIOException = (ApplicationSourcesIOException) e;

                    String internalHeaders = (applicationIOException.getHttpRequestHeader() == null) ? "" : " Internal " + applicationIOException.getHttpRequestHeader().toString();
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Cannot read from target source [" + applicationIOException.getMessage() + "]." + internalHeaders);
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

                    Throwable cause = applicationIOException.getCause();

                    if (cause == null) {
                        reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Unexpected exception while accessing target source.");
                    } // end if
                    else {

                        String msg = cause.getMessage();
                        if (msg != null) {
                            msg = " Reason: [" + msg + "].";
                        } else {
                            msg = "";
                        }

                        if (cause instanceof java.net.MalformedURLException) {
                            reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Invalid URL for target source." + msg);
                        } else if (cause instanceof UnknownHostException) {
                            reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Cannot read from target source: Host Not Found." + msg);
                        } else if (cause instanceof FileNotFoundException) {
                            reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Cannot read from target source: File Not Found." + msg);
                        } else if (cause instanceof SocketTimeoutException) {
                            reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "Target source timed out." + msg);
                        } else if (cause instanceof InterruptedIOException) {
                            reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "Target source timed out." + msg);
                        } else if (cause instanceof ConnectException) {
                            reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "Cannot connect to the target source." + msg);
                        } else {

                            boolean code = false;
                            HttpRequestHeader tmpHttpRequestHeader = applicationIOException.getHttpRequestHeader();
                            HttpResponseHeader tmpHttpResponseHeader = applicationIOException.getHttpResponseHeader();
                            if (tmpHttpRequestHeader != null && tmpHttpResponseHeader != null) {

                                // Upstream status codes are translated: 504 and 408 become 504,
                                // while 500 and 400 become 502. Any other status falls through to
                                // the generic 502 below.
                                int responseCode = tmpHttpResponseHeader.getResponseCode();

                                if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                                    reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "Target source timed out." + msg);
                                    code = true;
                                } // end if
                                else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                                    reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Cannot read from target source: Internal Server Error." + msg);
                                    code = true;
                                } // end else if
                                else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                                    reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "Target source timed out: Closed Connection." + msg);
                                    code = true;
                                } // end else if
                                else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                    reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Cannot read from target source: Bad Request." + msg);
                                    code = true;
                                } // end else if

                            } // end if

                            if (!code) {
                                reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Cannot read from target source." + msg);
                                code = true;
                            } // end if

                        } // end else

                    } // end else

                } // end if
                else if (e instanceof ApplicationSourcesException) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Unexpected exception while running \"source\" action: " + e.getMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

                    Throwable cause = e.getCause();

                    if (cause == null) {
                        reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Unexpected exception while accessing target source.");
                    } // end if
                    else if (cause instanceof java.net.MalformedURLException) {
                        reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Invalid URL for the target source.");
                    } // end else if
                    else if (cause instanceof InterruptedException) {
                        reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_GATEWAY_TIMEOUT, "Target source timed out.");
                    } // end else if
                    else {
                        reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_BAD_GATEWAY, "Cannot read from target source.");
                    } // end else

                } // end else if
                else {

                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Unexpected exception while running \"source\" action: " + e.getMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

                    // return an HTTP Error Reply
                    reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Unexpected exception while accessing target source.");
                } // end else

            } // end catch Throwable

        } // end if of action source
        else {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "The action: \"" + action + "\" is not defined.");
            // Unknown actions get 404 rather than an error.
            return constructNotFoundErrorReplyUsingFreemarker(this.handledRequest.getURL());
        } // end else of action source

        return reply;
    } // end constructReply

    /**
     *
     * @param isResource flag on automated request
     * @param extendExistingAuthentication flag for extending authentication timeout
     * @return RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult
     */
    private RequestHandlerAuthenticationResult verifyAuthentication(boolean isResource, boolean extendExistingAuthentication) {

        // assume failed result
        RequestHandlerAuthenticationResult result = RequestHandlerAuthenticationResult.FAILED;

        String userIpAddress = "";
        // checks
        if ((this.handledRequest.getClient() != null) && (this.handledRequest.getClient().getSocket() != null) && (this.handledRequest.getClient().getInetAddress() != null)) {

            userIpAddress = this.handledRequest.getClient().getInetAddress().getHostAddress();
        } // end if

        // save informations on current request authentication
        String parentHandlerId = getParentHandlerId();
        MuseProxy.getStatistics().log(300, this, "311", parentHandlerId, userIpAddress);

        // Cleared up front, so the request is marked authorized only by a successful step below.
        this.handledRequest.setAuthorized(false);

        // the authentication validation type for the current request
        AuthenticationValidationType authenticationVerificationType = null;

        // debug
        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Verify authentication for the current request.");

        ClientSession requestClientSession = this.handledRequest.getSession();

        // if the current request has no Client Session
        if (requestClientSession == null) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier + "] " + "Cannot handle request: The request is not associated with any Client Session.");
            return null;
        } // end if

        // get the Web Context Authentication for the corresponding Web Module
        WebContextAuthentication webContextAuthentication = null;

        // The session's web-context metadata is the shared lock for every read and write of
        // authentications in this class.
        synchronized (requestClientSession.getWebContextsMetadata()) {

            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        } // end synchronized

        // if a client session web context authentication was found
        if (webContextAuthentication != null) {

            // debug
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier + "] " + "Authorization still valid for \"" + this.getIdentifier() + "\" Web Module.");

            // get the application authentications
            ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications) webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

            // if the application has no authentication
            if ((applicationAuthentications == null) || (applicationAuthentications.getGroupAuthentications().size() == 0)) {
                result = RequestHandlerAuthenticationResult.FAILED;
            } // end if
            // otherwise
            else {

                // if it is a request for a Resource
                if (isResource) {

                    // update the last accessed time for the Web Context Authentication
                    if (extendExistingAuthentication) {
                        requestClientSession.getWebContextsMetadata().updateLastAccessedTime(this, webContextAuthentication);
                    } //end if

                    // the request url is already authorized
                    this.handledRequest.setAuthorized(true);

                    result = RequestHandlerAuthenticationResult.SUCCESS;

                    // the authentication validation type for this request is CACHE
                    authenticationVerificationType = AuthenticationValidationType.CACHE;
                } // end if
                // otherwise, it is a request for an Application Action
                else {

                    // if the authentication group identifier was not specified,
                    // use the default authentication group as the authentication group identifier for the current request
                    if (this.authenticationGroupIdentifier == null) {

                        // Picks the first group flagged as default. If none is flagged, the
                        // identifier stays null and the cached authentication fails.
                        for (String currentAuthenticationGroupIdentifier : applicationAuthentications.getGroupAuthentications().keySet()) {

                            GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(currentAuthenticationGroupIdentifier);

                            // if the authentication group is the default one
                            if (groupAuthentication.isDefaultAuthenticationGroup()) {
                                this.authenticationGroupIdentifier = groupAuthentication.getAuthenticationGroupID();
                                break;
                            } // end if
                        } // end for
                    } // end if

                    // if the authentication group identifier was specified
                    if (this.authenticationGroupIdentifier != null) {

                        // get the application authentication for the provided authentication group identifier
                        GroupAuthentication groupAuthentication = applicationAuthentications.getGroupAuthentication(this.authenticationGroupIdentifier);

                        // if there is no Application Authentication for the provided authentication group identifier
                        if (groupAuthentication == null) {
                            result = RequestHandlerAuthenticationResult.FAILED;
                        } // end if
                        else {
                            // if the current request has the 'forceAuthentication' parameter equal with 'true'
                            if ((this.requestParameters.getParameterFirstValue("forceAuthentication") != null) && ("true".equals((String) this.requestParameters.getParameterFirstValue("forceAuthentication")))) {
                                applicationAuthentications.removeGroupAuthentication(this.authenticationGroupIdentifier);
                                result = RequestHandlerAuthenticationResult.FAILED;
                            } // end if
                            // otherwise, if there is some Application Authentication
                            else {
                                // update the last accessed time for the Web Context Authentication
                                if (extendExistingAuthentication) {
                                    requestClientSession.getWebContextsMetadata().updateLastAccessedTime(this, webContextAuthentication);
                                } // end if

                                // the request url is already authorized
                                this.handledRequest.setAuthorized(true);

                                result = RequestHandlerAuthenticationResult.SUCCESS;

                                // the authentication validation type for this request is CACHE
                                authenticationVerificationType = AuthenticationValidationType.CACHE;
                            } // end else
                        } // end else
                    } // end if
                } // end else
            } // end else

        } // end if

        // if authentication result is different than SUCCESS
        if (!result.equals(RequestHandlerAuthenticationResult.SUCCESS)) {

            // get the Web Module authentication relations of the parent Web Context
            WebModuleAuthenticationRelations webModuleAuthenticationRelations = this.parentWebContext.getConfiguration().getWebModuleAuthenticationRelations();

            // get a valid WebModuleAuthenticationRelation with the current user session
            WebModuleAuthenticationRelation validWebModuleAuthenticationRelation = requestClientSession.getWebContextsMetadata().getValidWebModuleAuthenticationRelation(this, webModuleAuthenticationRelations);

            if (validWebModuleAuthenticationRelation != null) {

                String webContextIdentifier = "";
                // get the parent web context
                WebContext parentWebContext = getParentWebContext();

                if (parentWebContext != null) {
                    // get the web context identifier
                    webContextIdentifier = parentWebContext.getIdentifier();
                } // end if

                // create the Web Context Authentication for the current Web Module based on the found
                // WebModuleAuthenticationRelation
                webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, validWebModuleAuthenticationRelation);

                // Relation-based authentication is stored along with its relation, so the
                // statistics line 392 below can list the authenticating modules.
                synchronized (requestClientSession.getWebContextsMetadata()) {

                    // add and attach the current Web Module to current client session
                    requestClientSession.getWebContextsMetadata().addWebContextAuthentication(this, webContextAuthentication, validWebModuleAuthenticationRelation);
                } // end synchronized

                // the request url is already authorized
                this.handledRequest.setAuthorized(true);

                // authentication result succeeded
                result = RequestHandlerAuthenticationResult.SUCCESS;

                // the authentication validation type for this request is RELATION
                authenticationVerificationType = AuthenticationValidationType.RELATION;

                int relationWebModulesNumber = 0;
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
                } // end for

                // debug
                if (relationWebModulesNumber > 0) {

                    if (relationWebModulesNumber == 1) {
                        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier + "] " + "Request containing the URL: \"" + this.handledRequest.getURL() + "\" authenticated by relation with the following Web Module: \"" + relationWebModulesBuilder.toString() + "\".");
                    }
                    else {
                        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "][application.id=" + webContextIdentifier + "] " + "Request containing the URL: \"" + this.handledRequest.getURL() + "\" authenticated by relations with the following Web Modules: \"" + relationWebModulesBuilder.toString() + "\".");
                    } // end else
                } // end if
            } // end if
        } // end if

        // if authentication result is different than SUCCESS
        if (!result.equals(RequestHandlerAuthenticationResult.SUCCESS)) {

            // debug
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier + "] " + "Authenticate the request that contains the URL: \"" + this.handledRequest.getURL() + "\" .");

            // authenticate the request
            webContextAuthentication = this.authenticateRequest();

            // if the request was authenticated
            if (webContextAuthentication != null) {

                synchronized (requestClientSession.getWebContextsMetadata()) {

                    // add and attach the current Web Module to current client session
                    requestClientSession.getWebContextsMetadata().addWebContextAuthentication(this, webContextAuthentication);
                } // end synchronized

                // update the last accessed time for the Web Context Authentication
                if (extendExistingAuthentication) {
                    requestClientSession.getWebContextsMetadata().updateLastAccessedTime(this, webContextAuthentication);
                } // end if

                // the request url is already authorized
                this.handledRequest.setAuthorized(true);

                // authentication result succeeded
                result = RequestHandlerAuthenticationResult.SUCCESS;

                // the authentication validation type for this request is DIRECT
                authenticationVerificationType = AuthenticationValidationType.DIRECT;

                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "][application.id=" + this.webContextIdentifier + "] " + "Authentication succeeded.");
            } // end if
        } // end if

        // get the successful authentication flag
        boolean successfullAuthentication = result != null && RequestHandlerAuthenticationResult.SUCCESS.equals(result);

        // get the authentication verification type
        String authenticationVerificationTypeString = "";
        if (authenticationVerificationType != null) {
            authenticationVerificationTypeString = authenticationVerificationType.getLabel();
        } // end if

        MuseProxy.getStatistics().log(300, this, "391", parentHandlerId, "" + this.getIdentifier(), "" + successfullAuthentication, authenticationVerificationTypeString);

        // if the authentication verification type for this request is RELATION
        if ((authenticationVerificationType != null) && (AuthenticationValidationType.RELATION.equals(authenticationVerificationType))) {
            MuseProxy.getStatistics().log(300, this, "392", requestClientSession.getSessionID(), this.getIdentifier(), webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModulesString());
        } // end if

        // return the authentication result
        return result;
    } // end verifyAuthentication

    /**
     * Returns true only for a first value that parses as true. A missing parameter or any other
     * value yields false, since Boolean.parseBoolean never throws.
     */
    private boolean shouldNotExtendAuthentication(Request request) {
        Map<String, List<String>> requestParameters = request.getParameters(false);
        List<String> doNotExtendAuthenticationValues = requestParameters.get(DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME);
        if (doNotExtendAuthenticationValues == null || doNotExtendAuthenticationValues.isEmpty()) {
            return false;
        }
        String doNotExtendAuthentication = doNotExtendAuthenticationValues.get(0);
        if (doNotExtendAuthentication != null) {
            try {
                return Boolean.parseBoolean(doNotExtendAuthentication);
            } catch (Exception ex) {
                // default instance
                String connectionId = "";

                // retrieve the connection identifier
                Handler handler = request.getHandler();
                if (handler != null) {
                    connectionId = handler.getId();
                } // end if

                // log
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "][application.id=" + this.webContextIdentifier + "] "
                        + "Incorrect value for '" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "' parameter in URL: '" + request.getURL() + "'. It must have one of the following values: 'true' or 'false' without quotes.");
            } // end catch
        }

        return false;
    } // end shouldNotExtendAuthentication

    /**
     * Handle the 'getResource' action for this Web Module Application
     *
     * @param extendAuthenticationIfNeeded parameter for extending authentication timeout
     * @return Reply The Reply instance resulted from handling the "getResource" action
     */
    private Reply handleGetResource(boolean extendAuthenticationIfNeeded) {

        // the resource and the file set type
        File resourceFile = null;
        WebContextFileSetType fileSetType = null;

        // get the resource parameter
        String resourceRelativePath = (String) this.requestParameters.getParameterFirstValue("resourcePath");

        // if no resource was specified return a Not Found Error Reply
        if ((resourceRelativePath == null) || (resourceRelativePath.trim().length() == 0)) {
            // construct the Not Found Error Reply
            reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
        } // end if
        // otherwise, try to get the resource file and its set type
        else {

            resourceFile = getResourceFile(resourceRelativePath);

            if (resourceFile == null) {
                // construct the Not Found Error Reply
                reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
            } // end if
            else {

                fileSetType = this.parentWebContext.getFileSetTypeForResource(resourceRelativePath);

                // no file set found for the resource URI
                if (fileSetType == null) {

                    // construct the Not Found Error Reply
                    reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                } // end if
                // otherwise, if a file set type was found for the resource URI
                else {

                    Boolean preProcessing = this.parentWebContext.isPreProcessingForResource(resourceRelativePath);

                    // if the requested file URI's set type is PUBLIC
                    if (WebContextFileSetType.PUBLIC.equals(fileSetType)) {

                        try {
                            // serve the file as it is only when pre-processing is explicitly disabled
                            if (((preProcessing != null) && (!preProcessing))) {
                                // construct the Transparent Reply with the streamed content using the corresponding File's InputStream
                                reply = this.constructTransparentReplyWFMError(resourceFile);
                            } // end if
                            else {
                                ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, resourceRelativePath, resourceFile, this.authenticationGroupIdentifier);
                                applicationActionGetResource.run();
                                reply = applicationActionGetResource.getReply();
                            } // end else

                        } // end try
                        catch (Exception e) {
                            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Resource cannot be retrieved: " + e.getMessage());
                            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
                            // construct the Not Found Error Reply
                            reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                        } // end try/catch

                    } // end if
                    // otherwise, if the requested file URI's set type is PRIVATE
                    else if (WebContextFileSetType.PRIVATE.equals(fileSetType)) {

                        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "The resource requested \"" + resourceFile + "\" was found, but it was not served because it is a private resource. Returned a \"Not Found\" response instead.");

                        // construct the Not Found Error Reply
                        reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                    } // end else if
                    // otherwise, the resource requires authentication
                    else {

                        // verify the authentication
                        RequestHandlerAuthenticationResult resourceHandlerAuthenticationResult = verifyAuthentication(true, extendAuthenticationIfNeeded);

                        // if the authentication failed
                        if (resourceHandlerAuthenticationResult != RequestHandlerAuthenticationResult.SUCCESS) {

                            // don't handle request
                            reply = null;
                        } // end if
                        else {

                            // if the fileSetType is Authenticated
                            if ((WebContextFileSetType.AUTHENTICATED.equals(fileSetType)) || (WebContextFileSetType.AUTHENTICATION_FLOW.equals(fileSetType))) {

                                // if the authentication was successful
                                if (resourceHandlerAuthenticationResult == RequestHandlerAuthenticationResult.SUCCESS) {

                                    try {
                                        try {
                                            this.validateClientSession();
                                        } catch (MuseProxySerialLimitReachedException e) {
                                            MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");

                                            this.reply = this.constructNotFoundErrorReplyUsingFreemarker(handledRequest.getURL());
                                            // Only the not-found reply is recorded here;
                                            // processing continues and the reply can be
                                            // overwritten below.
                                            this.getParentHandler().setReply(this.reply);
                                            this.markReplyForSending(this.reply);
                                        }

                                        // serve the file as it is only when pre-processing is explicitly disabled
                                        if (((preProcessing != null) && (!preProcessing))) {
                                            // construct the Transparent Reply with the streamed content using the corresponding File's InputStream
                                            reply = this.constructTransparentReplyWFMError(resourceFile);
                                        } // end if
                                        else {
                                            ApplicationActionGetResource applicationActionGetResource = new ApplicationActionGetResource(this, resourceRelativePath, resourceFile, this.authenticationGroupIdentifier);
                                            applicationActionGetResource.run();
                                            reply = applicationActionGetResource.getReply();
                                        } // end else
                                    } // end try
                                    catch (Exception e) {
                                        if (e.getClass().getPackage().getName().startsWith("freemarker.")) {
                                            MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] "
                                                    + MuseProxyServerUtils.getStackTrace(e));
                                            reply = this.constructHttpErrorReplyUsingFreemarker(HttpURLConnection.HTTP_INTERNAL_ERROR, "Preprocessing error - you may access a template out of its scope. Please verify the log file for more details.");
                                        } else {
                                            MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Resource cannot be retrieved: " + e.getMessage());
                                            MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
                                            // construct the Not Found Error Reply
                                            this.reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                                        }
                                    } // end try/catch

                                } // end if
                                else {
                                    // construct the Not Found Error Reply
                                    reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                                } // end else

                            } // end if
                            else {
                                // construct the Not Found Error Reply
                                reply = this.constructNotFoundErrorReplyUsingFreemarker(normalizeNotFoundPath(resourceRelativePath));
                            } // end else

                        } // end else

                    } // end else

                } // end else

            } // end else


        } // end else

        return reply;
    } // end handleGetResource

    /**
     * Update the current client session for the request in authentication phase with the session properties.
     * (Set the session properties that are defined by 'saveInSession' and delete the session properties that are defined by 'deleteFromSession' parameter).
     */
    private void sessionPropertiesUpdate() {

        String saveInSessionParam = (String) this.requestParameters.getParameterFirstValue("saveInSession");
        String deleteFromSessionParam = (String) this.requestParameters.getParameterFirstValue("deleteFromSession");

        // if the request does not contain 'saveInSession' or 'deleteFromSession' parameters
        if ((saveInSessionParam == null) && (deleteFromSessionParam == null)) {

            // don't handle request
            return;
        } // end if

        // get the current user session
        ClientSession requestClientSession = this.handledRequest.getSession();

        // if user session could not be determined
        if (requestClientSession == null) {

            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "No Client Session for request in the authentication process.");
            return;
        } // end if

        // get the WebContextAuthentication from the current user session that corresponds with the current Web Module
        WebContextAuthentication webContextAuthentication = null;

        synchronized (requestClientSession.getWebContextsMetadata()) {

            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        } // end synchronized

        // if the current user session has no authentication for the current Web Module
        if (webContextAuthentication == null) {

            // don't handle this request
            return;
        } // end if

        WebContextSesssionProperties webContextSessionProperties = webContextAuthentication.getWebContextSessionProperties();

        // if the WebContextAuthentication has no WebContextSesssionProperties
        if (webContextSessionProperties == null) {

            // don't handle this request
            return;
        } // end if

        // update the session properties
        if (saveInSessionParam != null) {

            try {
                webContextSessionProperties.setInSession(saveInSessionParam);
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] Updated the session properties.");
            } // end try
            catch (Exception e) {
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] Session Property Set Failed [ " + saveInSessionParam + " ]: " + e.getMessage());
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
            } // end try/catch

        } // end if

        if (deleteFromSessionParam != null) {

            try {
                webContextSessionProperties.deleteFromSession(deleteFromSessionParam);
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] Updated the session properties.");
            } // end try
            catch (Exception e) {
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] Session Property Delete Failed [ " + deleteFromSessionParam + " ]: " + e.getMessage());
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));
            } // end try/catch
        } // end if

    } // end sessionPropertiesUpdate

    /**
     * Clear the current user session (it is used when is invoked logout action)
     */
    private void clearSession() {

        // get the current user session
        ClientSession requestClientSession = this.handledRequest.getSession();

        // if user session could not be determined
        if (requestClientSession == null) {

            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "No Client Session for request in the authentication process.");
            return;
        } // end if

        // get the WebContextAuthentication from the current user session that corresponds with the current Web Module
        WebContextAuthentication webContextAuthentication = null;

        synchronized (requestClientSession.getWebContextsMetadata()) {

            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        } // end synchronized

        // if there is no Client Session Web Context Authentication for the current Web Module
        if (webContextAuthentication == null) {

            // don't handle this request
            return;
        } // end if

        // get the application authentications
        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications) webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

        // if the current Web Module has no Application Authentications or no authentication group identifier is known
        if ((applicationAuthentications == null) || (this.authenticationGroupIdentifier == null)) {

            // don't handle this request
            return;
        } // end if

        // get application authentication for the current authentication group identifier and remove it
        GroupAuthentication removedGroupAuthentication = applicationAuthentications.removeGroupAuthentication(this.authenticationGroupIdentifier);

        if ((removedGroupAuthentication != null) && (this.getDeleteClientSessionOnLogout())) {
            this.handledRequest.setAttribute("RemoveClientSession", "true");
        } // end if

    } // end clearSession

    /**
     * Gets the session properties of the authenticated session
     *
     * @return The session properties, or null if there is no authenticated session
     */
    public WebContextSesssionProperties getSessionProperties() {

        // get the current user session
        ClientSession requestClientSession = this.handledRequest.getSession();

        // if user session could not be determined
        if (requestClientSession == null) {

            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "No Client Session for request in the authentication process.");
            return null;
        } // end if

        // get the WebContextAuthentication from the current user session that corresponds with the current Web Module
        WebContextAuthentication webContextAuthentication = null;

        synchronized (requestClientSession.getWebContextsMetadata()) {

            webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);
        } // end synchronized

        // if there is no Client Session Web Context Authentication for the current Web Module
        if (webContextAuthentication == null) {

            // don't handle this request
            return null;
        } // end if

        // get the Web Context Session Properties
        return webContextAuthentication.getWebContextSessionProperties();
    } // end getSessionProperties

    /**
     * parse the http request parameters for this web module
     * @return RequestParameters the http request parameters
     */
    private RequestParameters parseParameters() {

        // get the application root attribute of current application url
        String appRoot = (String) this.handledRequest.getAttribute(Constants.getProperty("APPLICATION_ROOT_PARAMETER"));

        // if the application root attribute is defined
        if (null != appRoot) {

            String url = this.handledRequest.getURL();

            // transform the url string in a map of parameters
            HashMap<String, String> parameters = new HashMap<String, String>();
            String res = MuseProxyServerUtils.unrewriteURLFromType1(url, parameters, null);

            // get the muse host keyword
            String museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
            String pd = null;

            if (museHost != null && museHost.length() > 0) {
                // try to prepare the query string of the url
                try {
                    // Check if the tinyurl id was provided
                    String tinyURLID = parameters.get(Constants.getProperty("TINYURL_ID_PARAMETER"));

                    if (null != tinyURLID) {
                        TinyURLContext urlContext = MuseProxy.getTinyURLManager().getURLContext(tinyURLID);
                        if (null == urlContext) {
                            // An unknown TinyURL ID raises a RuntimeException that escapes this
                            // method, so process() answers 500.
                            throw new RuntimeException("The TinyURL ID provided cannot identify an URL.");
                        }
                        String rewrittenContextURL = urlContext.getURL();
                        url = rewrittenContextURL;
                        pd = urlContext.getPostData();
                        // The parameters parsed from the TinyURL request are cleared before the
                        // stored URL is parsed, so only the stored URL's markers count.
                        parameters.clear();
                        // get the url reconstructed
                        res = MuseProxyServerUtils.unrewriteURLFromType1(rewrittenContextURL, parameters, null);
                    } // end if

                    res = "action=t1source" + "&t1url=" + URLEncoder.encode(url, "UTF-8") + "&qurl=" + URLEncoder.encode(res, "UTF-8");

                    // add the source identifier, if any
                    String srcID = parameters.get(Constants.getProperty("SOURCE_ID_PARAMETER"));
                    if (srcID != null && srcID.trim().length() > 0) {
                        res = res + "&sourceID=" + URLEncoder.encode(srcID, "UTF-8");
                    }

                    if (null != pd) {
                        // append the post data to the current request data (if any)
                        String origData = this.handledRequest.getData();
                        if (null == origData) {
                            this.handledRequest.setData(pd);
                        } else {
                            // Stored post data is appended after any data the request already
                            // carries, joined by "&".
                            this.handledRequest.setData(origData + "&" + pd);
                        }
                    } // end if

                    // Get the authentication token - if not null then set it
                    String authenticationTokenId = parameters.get(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));

                    if (null != authenticationTokenId) {
                        this.handledRequest.setAttribute(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"), authenticationTokenId);
                    } // end if

                    // Get the session uid - if not null then set it
                    String museUID = parameters.get(Constants.getProperty("SESSION_UID_PARAMETER"));

                    if (null != museUID) {
                        this.handledRequest.setAttribute(Constants.getProperty("SESSION_UID_PARAMETER"), museUID);
                    } // end if

                } // end try
                catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported, so this fallback is not expected to run.
                    res = "url=" + res;
                } // end catch

                // add the url to the application root url
                res = appRoot + "?" + res;

                this.handledRequest.setURL(res);
                // The relative path must follow the new URL, because later file lookups use it.
                this.requestRelativePath = this.getURLFileRelativeToWebModuleRootPath(this.handledRequest.getPath());
                this.decodeRelativePath();

            } // end if

        } // end if

        // parse the parameters of current request
        AppHttpRequestParametersParser requestParametersParser = new AppHttpRequestParametersParser();
        requestParametersParser.setContextId(this.webContextIdentifier);
        requestParametersParser.setHandlerId(this.getParentHandler().getId());
        requestParametersParser.parseParameters(this.handledRequest);

        // return the parsed request parameters
        return requestParametersParser.getRequestParameters();
    } // end parseParameters

    /**
     * Gets the sources group corresponding to the given authentication group.
     *
     * @param grpID The authentication group identifier
     * @return The sources group, or null if it cannot be determined
     */
    public SourcesGroupData getSrcGrp4AuthGrp(String grpID) {

        // get the selected authentication groups data module map
        DataModuleMap selectedAuthenticationGroupsHandler = null;

        try {
            // get the selected authentication groups data module map
            selectedAuthenticationGroupsHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedAuthenticationGroupsMap();
        } // end try
        catch (Exception e) {

            // if an exception occurred
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Fail while getting the Selected Authentication Groups Data Module Map: " + e.getMessage());
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

            // don't handle this request
            return null;
        } // end try/catch

        // if selected authentication groups data module map is null
        if (selectedAuthenticationGroupsHandler == null) {

            // don't handle this request
            return null;
        } // end if

        // get the authentication groups handler
        String className = selectedAuthenticationGroupsHandler.getClassName();
        if ((className == null) || (className.trim().length() == 0)) {

            // don't handle this request
            return null;
        } // end if

        // create the AuthenticationGroupsData instance
        AuthenticationGroupsData authenticationGroupsData = new AuthenticationGroupsData();

        // create the AuthenticationGroupsHandler instance
        AuthenticationGroupsHandler authenticationGroupsHandler = null;

        Class<AuthenticationGroupsHandler> authenticationGroupsHandlerClass = null;

        try {
            // get the AuthenticationGroupsHandler class
            authenticationGroupsHandlerClass = (Class<AuthenticationGroupsHandler>) Class.forName(className);
        } // end try
        catch (ClassNotFoundException e) {

            // don't handle this request
            return null;
        } // end try/catch

        // instantiate the authenticationGroupsHandler and populate it
        try {
            // create the AuthenticationGroupsHandler( AuthenticationGroupsData ) constructor of the authentication groups handler class
            Class<?>[] intArgsClass = new Class[]{AuthenticationGroupsData.class};
            Object[] initHandlerParameters = new Object[]{authenticationGroupsData};
            // The handler class must expose a public constructor taking AuthenticationGroupsData.
            Constructor<?> intArgsConstructor = authenticationGroupsHandlerClass.getConstructor(intArgsClass);
            authenticationGroupsHandler = (AuthenticationGroupsHandler) intArgsConstructor.newInstance(initHandlerParameters);

            // set the configuration parameters
            authenticationGroupsHandler.setConfigurationParameters(selectedAuthenticationGroupsHandler.getConfigurationParameters());

            // set the parent Web Context
            authenticationGroupsHandler.setParentWebContext(this.getParentWebContext());

            // populate the authenticationGroupsData
            authenticationGroupsHandler.getActionParameters().put("AUTHENTICATION_GROUP_IDENTIFIER", grpID);
            authenticationGroupsHandler.filter();

        } // end try
        catch (Exception e) {

            // don't handle this request
            return null;
        } // end try/catch

        // if no authentication identified
        if ((authenticationGroupsData == null) || (authenticationGroupsData.getAuthenticationGroupDataList().size() == 0)) {

            // don't handle this request
            return null;
        } // end if

        // get the authentication data
        AuthenticationGroupData authenticationGroup = authenticationGroupsData.getAuthenticationGroupDataList().get(0);

        // if the identification returned an invalid authentication group
        if ((authenticationGroup == null) || (authenticationGroup.getIdentifier() == null)) {

            // don't handle this request
            return null;
        } // end if

        // get the sources group identifier

        String srcGrpID = authenticationGroup.getSourcesGroupIdentifier();

        //
        // determine the source-related data module maps
        //

        // get the specified selected sources group handler
        DataModuleMap selectedGroupsHandler = null;
        DataModuleMap selectedSourcesHandler = null;

        try {
            // get the selected sources group data module map
            selectedGroupsHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedSourcesGroupsMap();
        } // end try
        catch (Exception e) {

            // don't handle this request
            return null;
        } // end try/catch

        // get the specified selected sources handler
        try {
            // get the selected sources data module map
            selectedSourcesHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedSourcesMap();
        } // end try
        catch (Exception e) {

            // don't handle this request
            return null;
        } // end try/catch

        // if selected sources groups data module map was not found
        if (selectedGroupsHandler == null) {

            // don't handle the requst
            return null;
        } // end if

        // if selected sources data module map was not found
        if (selectedSourcesHandler == null) {

            // don't handle the requst
            return null;
        } // end if

        //
        // determine the source group that corresponds to the authentication group
        //

        // get the sources groups handler
        className = selectedGroupsHandler.getClassName();
        if ((className == null) || (className.trim().length() == 0)) {

            // don't handle this request
            return null;
        } // end if

        // create the SourcesGroupsData instance
        SourcesGroupsData sourcesGroups = new SourcesGroupsData();

        // create the SourcesGroupsHandler instance
        SourcesGroupsHandler sourcesGroupsHandler = null;

        Class<SourcesGroupsHandler> sourcesGroupsHandlerClass = null;

        try {
            // get the SourcesGroupsHandler class
            sourcesGroupsHandlerClass = (Class<SourcesGroupsHandler>) Class.forName(className);
        } // end try
        catch (ClassNotFoundException e) {

            // don't handle this request
            return null;
        } // end try/catch

        // instantiate the sourcesGroupsHandler and populate it
        try {
            // create the SourcesGroupsHandler( SourcesGroupsData, DataModuleMap ) constructor of the sources groups handler class
            Class<?>[] intArgsClass = new Class[]{SourcesGroupsData.class, DataModuleMap.class};
            Object[] initHandlerParameters = new Object[]{sourcesGroups, selectedSourcesHandler};
            // The sources groups handler needs both the groups data and the selected sources map.
            Constructor<?> intArgsConstructor = sourcesGroupsHandlerClass.getConstructor(intArgsClass);
            sourcesGroupsHandler = (SourcesGroupsHandler) intArgsConstructor.newInstance(initHandlerParameters);

            // set the configuration parameters
            sourcesGroupsHandler.setConfigurationParameters(selectedGroupsHandler.getConfigurationParameters());

            // set the parent web context
            sourcesGroupsHandler.setParentWebContext(this.getParentWebContext());

            // populate the sourcesData

            sourcesGroupsHandler.getActionParameters().put("SOURCES_GROUP_ID", srcGrpID);

            sourcesGroupsHandler.filter();
        } // end try
        catch (Exception e) {

            // don't handle this request
            return null;
        } // end try/catch

        // if no sources group is returned
        if ((sourcesGroups.getGroups() == null) || (sourcesGroups.getGroups().size() == 0)) {

            // don't handle this request
            return null;
        } // end if

        // get the sources group
        return sourcesGroups.getGroups().get(0);

    } // end getSrcGrp4AuthGrp

    /**
     * Method to authenticate the request.
     *
     * @return WebContextAuthentication The authentication results
     */
    @Override
    protected WebContextAuthentication authenticateRequest() {

        // the authentication object
        WebContextAuthentication webContextAuthentication = null;

        // create the AuthenticationSubject instance
        AuthenticationSubject authenticationSubject = new AuthenticationSubject();

        // get the current user session
        ClientSession requestClientSession = this.handledRequest.getSession();

        // if user session could not be determined
        if (requestClientSession == null) {

            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentRequestHandler.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "No Client Session for request in the authentication process.");
            return null;
        } // end if

        // get the specified selected authentication groups handler
        DataModuleMap selectedAuthenticationGroupsHandler = null;

        try {
            // get the selected authentication groups data module map
            selectedAuthenticationGroupsHandler = this.dataModulesHandlerElementData.getDataModulesData().getSelectedAuthenticationGroupsMap();
        } // end try
        catch (Exception e) {

            // if an exception occurred
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Fail while getting the Selected Authentication Groups Data Module Map: " + e.getMessage());
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

            // don't handle this request
            return null;
        } // end try/catch

        // if selected authentication groups data module map could not be determined
        if (selectedAuthenticationGroupsHandler == null) {

            // don't handle the request
            return null;
        } // end if

        Class<RequestAuthenticationManager> requestAuthenticationHandlerClass = null;
        boolean authenticated = false;
        String logUserID4Ses;
        try {
            // get the RequestAuthenticationManager class
            requestAuthenticationHandlerClass = (Class<RequestAuthenticationManager>) Class.forName(this.requestAuthenticationManagerClassName);
            // create the RequestAuthenticationManager( RequestParameters, Request, SharedData, AuthenticationSubject, WebContext, WebModule, DataModuleMap )
            // constructor of the authentication manager class
            Class<?>[] intArgsClass = new Class[]{RequestParameters.class, Request.class, SharedData.class, AuthenticationSubject.class, WebContext.class, WebModule.class, DataModuleMap.class};
            Object[] initHandlerParameters = new Object[]{this.requestParameters, this.handledRequest, new SharedData(), authenticationSubject, this.getParentWebContext(), this, selectedAuthenticationGroupsHandler};
            Constructor<?> intArgsConstructor = requestAuthenticationHandlerClass.getConstructor(intArgsClass);
            // The manager is kept in a field, so getRequestAuthenticationManager returns the one
            // built by the latest authentication call.
            this.requestAuthenticationManager = (RequestAuthenticationManager) intArgsConstructor.newInstance(initHandlerParameters);

            // verify the authentication
            authenticated = false;  // default value

            logUserID4Ses = null;  // default value
        } // end try
        catch (Exception e) {

            // if an exception occurred
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Fail while loading \"" + this.requestAuthenticationManagerClassName + "\" class: " + e.getMessage());
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

            // don't handle this request
            return null;
        } // end try/catch
        try {
            // verify the authentication
            authenticated = this.requestAuthenticationManager.authenticate();
        } // end try
        catch (Exception e) {

            // if an exception occurred
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentRequestHandler.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + "Cannot Authenticate Request: " + e.getMessage());
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.getParentHandler().getId() + "][application.id=" + this.webContextIdentifier + "] " + MuseProxyServerUtils.getStackTrace(e));

            // don't handle this request
            return null;
        } // end try/catch
        finally {
            // Add authentication statistics
            String logUserID = (String) handledRequest.getAttribute("logUserID");
            logUserID4Ses = logUserID;
            if (logUserID == null || logUserID.isEmpty()) {
                logUserID = "N/A";
            } // end if

            if (authenticated) {
                MuseProxy.getStatistics().log(300, this, "393", handledRequest.getSession().getSessionID(), this.webContextIdentifier, handledRequest.getClient().getInetAddress().getHostAddress(), logUserID);
            } // end if
            else {
                MuseProxy.getStatistics().log(300, this, "394", handledRequest.getSession().getSessionID(), this.webContextIdentifier, handledRequest.getClient().getInetAddress().getHostAddress(), logUserID);
            } // end else
        } // end finally

        // if the user was authenticated
        if (authenticated) {
            // get the authentication data
            AuthenticationGroupData authenticationGroup = this.requestAuthenticationManager.getAuthenticationGroupsData().getAuthenticationGroupDataList().get(0);

            // get the sources group identifier
            String sourcesGroupIdentifier = authenticationGroup.getSourcesGroupIdentifier();
            if (sourcesGroupIdentifier != null) {
                // if the authentication group identifier was not specified in HTTP request, get it from the identified authentication group
                if (this.authenticationGroupIdentifier == null) {
                    this.authenticationGroupIdentifier = authenticationGroup.getIdentifier();
                } // end if

                // if the authentication group identifier is defined, try to get/create the Web Context Authentication
                if (this.authenticationGroupIdentifier != null) {

                    synchronized (requestClientSession.getWebContextsMetadata()) {

                        int appCode = ((WebContextApplication) this.parentWebContext).getCode();
                        int grpCode = -1;
                        try {
                            // Non-numeric group identifiers are recorded for usage as -1.
                            grpCode = Integer.valueOf(this.authenticationGroupIdentifier);
                        } catch (NumberFormatException nfe) {
                            // non numeric group identifier
                            grpCode = -1;
                        }
                        requestClientSession.saveData4Usage(appCode, grpCode, this.webContextIdentifier, logUserID4Ses);

                        // get the WebContextAuthentication from the current user session that corresponds with the current Web Module
                        webContextAuthentication = requestClientSession.getWebContextsMetadata().getWebContextAuthentication(this);

                        // if the client session Web Context Authentication for this Web Module does not exist yet
                        if (webContextAuthentication == null) {

                            // create a new webContextAuthentication corresponding to the Web Module
                            webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(this.webContextIdentifier, new ICESubject());

                        } // end if

                    } // end synchronized

                    // Group authentications of one web-context authentication are changed under
                    // its own monitor.
                    synchronized (webContextAuthentication) {

                        // get the application authentications
                        ApplicationAuthentications applicationAuthentications = (ApplicationAuthentications) webContextAuthentication.getAuthenticationResult().getAuthenticationProperty(APPLICATION_AUTHENTICATIONS);

                        // if the application doesn't have authentications yet
                        if (applicationAuthentications == null) {
                            // create the application authentications
                            applicationAuthentications = new ApplicationAuthentications();
                            webContextAuthentication.getAuthenticationResult().setAuthenticationProperty(APPLICATION_AUTHENTICATIONS, applicationAuthentications);
                        } // end if

                        // set the application authentication for the current authentication group identifier
                        GroupAuthentication groupAuthentication = null;

                        // determine the default authentication group identifier
                        String defaultAuthenticationGroupIdentifier = this.requestAuthenticationManager.getAuthenticationGroupsData().getDefaultAuthenticationGroupIdentifier();

                        // if the default authentication group is the same as current authentication group
                        if ((defaultAuthenticationGroupIdentifier != null) && (defaultAuthenticationGroupIdentifier.equals(this.authenticationGroupIdentifier))) {

                            // create the default (first) group authentication
                            groupAuthentication = new GroupAuthentication(true, this.authenticationGroupIdentifier, sourcesGroupIdentifier, authenticationSubject);

                        } // end if
                        else {

                            // create the additional group authentication
                            groupAuthentication = new GroupAuthentication(false, this.authenticationGroupIdentifier, sourcesGroupIdentifier, authenticationSubject);

                        } // end else

                        // add the application authentication
                        applicationAuthentications.addGroupAuthentication(groupAuthentication);

                        //
                        // copy the AuthenticationSubject properties into the session properties
                        //

                        // get the session properties
                        Hashtable<String, String> props = webContextAuthentication.getWebContextSessionProperties().getSessionProperties();

                        // get the AuthenticationSubject properties
                        Map<String, Object> map = authenticationSubject.getProperties();

                        // get the properties entry set
                        Set<Map.Entry<String, Object>> set = map.entrySet();

                        // copy the AuthenticationSubject properties into the session properties
                        for (Map.Entry<String, Object> entry : set) {
                            // Property values are stored as strings; a null value would throw
                            // here.
                            props.put(entry.getKey(), entry.getValue().toString());
                        } // end for

                    } // end synchronized

                } // end if

            } // end if

        } // end if

        // return the authentication object
        return webContextAuthentication;
    } // end authenticateRequest

    /**
     * Set the DataModulesHandlerElementData instance for this Web Module Application
     *
     * @param dataModulesHandlerElementData The DataModulesHandlerElementData instance for this Web Module Application
     */
    public void setDataModulesHandlerElementData(DataModulesHandlerElementData dataModulesHandlerElementData) {

        this.dataModulesHandlerElementData = dataModulesHandlerElementData;

    } // end setDataModulesHandlerElementData

    /**
     * Method for setting the request authentication manager class name
     * @param requestAuthenticationManagerClassName The request authentication manager class name
     */
    public void setRequestAuthenticationManagerClassName(String requestAuthenticationManagerClassName) {
        this.requestAuthenticationManagerClassName = requestAuthenticationManagerClassName;
    } // end setRequestAuthenticationManagerClassName

    /**
     * Method for retrieving the request authentication manager class name
     * @return String The request authentication manager class name
     */
    public String getRequestAuthenticationManagerClassName() {
        return requestAuthenticationManagerClassName;
    } // end getRequestAuthenticationManagerClassName

    /**
     * Method for setting the request source manager class name
     * @param requestSourceManagerClassName The request source manager class name
     */
    public void setRequestSourceManagerClassName(String requestSourceManagerClassName) {
        this.requestSourceManagerClassName = requestSourceManagerClassName;
    } // end setRequestSourceManagerClassName

    /**
     * Method for retrieving the request source manager class name
     * @return String The request source manager class name
     */
    public String getRequestSourceManagerClassName() {
        return requestSourceManagerClassName;
    } // end getRequestSourceManagerClassName

    /**
     * Method for retrieving the request authentication manager
     * @return RequestAuthenticationManager The request authentication manager
     */
    public RequestAuthenticationManager getRequestAuthenticationManager() {
        return requestAuthenticationManager;
    } // end getRequestAuthenticationManager

    /**
     * Method for retrieving the request parameters
     * @return RequestParameters The request parameters
     */
    public RequestParameters getRequestParameters() {
        return requestParameters;
    } // end getRequestParameters

    /**
     * Returns the http request
     * @return The http request
     */
    @Override
    public Request getHandledRequest() {
        return handledRequest;
    } // end getHandledRequest

    /**
     * Method for retrieving the DataModulesHandlerElementData instance
     * @return DataModulesHandlerElementData The DataModulesHandlerElementData instance
     */
    public DataModulesHandlerElementData getDataModulesHandlerElementData() {
        return dataModulesHandlerElementData;
    } // end getDataModulesHandlerElementData

    /**
     * Registration method for the Web Module Application
     *
     * @param mbeanServer The MBeanServer which will be used
     * @param rootObjectName Used as a parent name for this web context name
     * @throws Exception Exception when registering this instance
     */
    @Override
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {

        // construct the MBean Registration Name
        this.mBeanRegistrationName = rootObjectName + ", name=" + this.getIdentifier();

        // Registration uses the name built above, and unregistration relies on that stored name.
        ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, this, this.mBeanRegistrationName);

        // register the dataModules data
        this.dataModulesHandlerElementData.getDataModulesData().registerMBean(mbeanServer, this.mBeanRegistrationName);

    } // end registerMBean

    /**
     * Unregistration method for the Web Module Application
     *
     * @param mbeanServer The MBeanServer which will be used
     * @throws Exception Exception when unregistering this instance
     */
    @Override
    public void unregisterMBean(MBeanServer mbeanServer) throws Exception {

        ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName);

        // unregister the dataModules data
        this.dataModulesHandlerElementData.getDataModulesData().unregisterMBean(mbeanServer);
    } // end unregisterMBean

    /**
     * Get method for 'DataModulesHandlerClass' attribute
     *
     * @return String 'DataModulesHandlerClass' attribute
     */
    @Override
    public String getDataModulesHandlerClass() {
        return this.getDataModulesHandlerElementData().getClassName();
    }

    /**
     * Get method for 'DataModulesHandlerClassConfigurationFile' attribute
     *
     * @return String 'DataModulesHandlerClassConfigurationFile' attribute
     */
    @Override
    public String getDataModulesHandlerClassConfigurationFile() {
        return (String) this.getDataModulesHandlerElementData().getConfigurationParameter("CONFIGURATION_FILE");
    } // end getDataModulesHandlerClassConfigurationFile

    /**
     * Method for retrieving the authenticationTimeoutAlertWindowDuration
     * @return long The authenticationTimeoutAlertWindowDuration
     */
    @Override
    public long getAuthenticationTimeoutAlertWindowDuration() {

        return this.authenticationTimeoutAlertWindowDuration;
    } // end getAuthenticationTimeoutAlertWindowDuration

    /**
     * Method for setting the Authentication Timeout Alert Window Duration.
     * @param authenticationTimeoutAlertWindowDuration The Authentication Timeout Alert Window Duration
     */
    public void setAuthenticationTimeoutAlertWindowDurationLong(long authenticationTimeoutAlertWindowDuration) {

        this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;
    } // end setAuthenticationTimeoutAlertWindowDurationLong

    /**
     * Method for setting the Authentication Timeout Alert Window Duration.
     * @param authenticationTimeoutAlertWindowDuration The Authentication Timeout Alert Window Duration
     */
    @Override
    public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration) {

        // retrieve old value
        long oldValue = this.getAuthenticationTimeoutAlertWindowDuration();

        // if the new Authentication Timeout Alert Window Duration is the same as the one configured
        if (oldValue == authenticationTimeoutAlertWindowDuration) {

            // don't set it
            return;
        } // end if

        // set Authentication Timeout Alert Window Duration
        this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;

        // if old value had a value
        if (oldValue != -1) {

            MuseProxy.log(ICELog.NOTICE, this, "[application.id=" + this.webContextIdentifier + "] " + "The value for the Application " + "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION" + " property was changed from \"" + oldValue + "\" to \"" + authenticationTimeoutAlertWindowDuration + "\".");
        } // end if

    } // end setAuthenticationTimeoutAlertWindowDuration

    /**
     * Method for retrieving the Authentication Timeout Alert Window Type
     * @return AuthenticationTimeoutAlertWindowType The Authentication Timeout Alert Window Type
     */
    public AuthenticationTimeoutAlertWindowType getAuthenticationTimeoutAlertWindowTypeEnum() {

        return this.authenticationTimeoutAlertWindowType;
    } // end getAuthenticationTimeoutAlertWindowTypeEnum

    /**
     * Method for setting the Authentication Timeout Alert Window Type.
     * @param authenticationTimeoutAlertWindowType The Authentication Timeout Alert Window Type
     */
    public void setAuthenticationTimeoutAlertWindowTypeEnum(AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType) {

        this.authenticationTimeoutAlertWindowType = authenticationTimeoutAlertWindowType;
    } // end setAuthenticationTimeoutAlertWindowTypeEnum

    /**
     * Method for retrieving the Authentication Timeout Alert Window Type
     * @return String The Authentication Timeout Alert Window Type
     */
    @Override
    public String getAuthenticationTimeoutAlertWindowType() {

        return this.authenticationTimeoutAlertWindowType.toString();
    } // end getAuthenticationTimeoutAlertWindowType

    /**
     * Method for setting the Authentication Timeout Alert Window Type.
     * @param authenticationTimeoutAlertWindowType The Authentication Timeout Alert Window Type
     */
    @Override
    public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType) {

        // retrieve old value
        String oldValue = this.getAuthenticationTimeoutAlertWindowType();

        // if the new Authentication Timeout Alert Window Type is the same as the one configured
        if ((oldValue != null) && (oldValue.equals(authenticationTimeoutAlertWindowType))) {

            // don't set it
            return;
        } // end if

        try {
            // check and set the value of the Authentication Timeout Alert Window Type
            AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowTypeEnum = AuthenticationTimeoutAlertWindowType.valueOf(authenticationTimeoutAlertWindowType);
            this.setAuthenticationTimeoutAlertWindowTypeEnum(authenticationTimeoutAlertWindowTypeEnum);
        } // end try
        catch (Exception e) {

            throw new RuntimeException("[application.id=" + this.webContextIdentifier + "] " + "The value set for the Application " + "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE" + " property is not allowed.");
        } // end try/catch

        if ((oldValue != null) && (oldValue.length() > 0)) {

            MuseProxy.log(ICELog.NOTICE, this, "[application.id=" + this.webContextIdentifier + "] " + "The value for the Application " + "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE" + " property was changed from \"" + oldValue + "\" to \"" + authenticationTimeoutAlertWindowType + "\".");
        } // end if

    } // end setAuthenticationTimeoutAlertWindowType

    /**
     * Get method for the RequestAuthenticationManager attribute
     *
     * @return String The RequestAuthenticationManager attribute
     */
    @Override
    public String getRequestAuthenticationManagerClass() {
        return getRequestAuthenticationManagerClassName();
    }

    /**
     * Get method for RequestSourceManagerClassName attribute
     *
     * @return String The RequestSourceManagerClassName attribute
     */
    @Override
    public String getRequestSourceManagerClass() {
        return getRequestSourceManagerClassName();
    }

    /**
     * Method for retrieving the Application Index Page relative path
     * @return String The Application Index Page relative path
     */
    @Override
    public String getIndexPageRelativePath() {

        return this.indexPageRelativePath;
    } // end getIndexPageRelativePath

    /**
     * Method for setting the Application Index Page relative path
     * @param indexPageRelativePath The Application Index Page relative path
     */
    public void setIndexPageRelativePath(String indexPageRelativePath) {

        this.indexPageRelativePath = indexPageRelativePath;
    } // end setIndexPageRelativePath

    /**
     * Method for retrieving the Interface Options Configuration File
     * @return String The Interface Options Configuration File
     */
    public String getInterfaceOptionsConfigurationFile() {

        return this.interfaceOptionsConfigurationFile;
    } // end getInterfaceOptionsConfigurationFile

    /**
     * Method for setting the Interface Options Configuration File
     * @param interfaceOptionsConfigurationFile The Interface Options Configuration File
     */
    public void setInterfaceOptionsConfigurationFile(String interfaceOptionsConfigurationFile) {

        this.interfaceOptionsConfigurationFile = interfaceOptionsConfigurationFile;
    } // end setInterfaceOptionsConfigurationFile

    @Override
    public Map<String, String> getErrorStylesheetDefaultParameters() {

        Map<String, String> customParameters = new HashMap<String, String>(1);
        customParameters.put("ROOT_PATH", this.getRootPath());

        return customParameters;
    } // end getErrorStylesheetDefaultParameters

    /**
     * Verifies that the serial number is still valid and it applies to this build
     *
     * @return true if the serial number is valid
     */
    @Override
    protected boolean verifyMuseProxySerial() throws Exception {

        // verify the serial number's LifeSpan and Upgrade
        if (!MuseProxy.getMuseProxySerial().isLifeSpanValid() || !MuseProxy.getMuseProxySerial().isUpgradeValid()) {
            // get the Error Stylesheet Default parameters
            Map<String, String> customParameters = this.getErrorStylesheetDefaultParameters();

            // create the Map
            if (customParameters == null) {
                customParameters = new HashMap<String, String>();
            }

            // set the Error Stylesheet Location parameter
            customParameters.put("ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));

            // The reply is a 404 whatever the serial problem is; the message saying why goes only
            // to the log.
            this.reply = this.constructNotFoundErrorReply(this.handledRequest.getURL(), customParameters);

            String errorMessage = "";
            if (!MuseProxy.getMuseProxySerial().isLifeSpanValid()) {
                errorMessage = "The Serial Number is out of its validity interval.";
            } else if (!MuseProxy.getMuseProxySerial().isUpgradeValid()) {
                errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
            }

            MuseProxy.log(1, this, "[connection.id=" + this.getParentHandlerId() + "] " + errorMessage + " Returning a \"404 Not Found\" response to Client.");

            this.getParentHandler().setReply(this.reply);
            this.markReplyForSending(this.reply);
            return false;
        } // end if

        return true;
    } // end verifyMuseProxySerial

    /**
     * Gets the logout page relative path
     *
     * @return String The logout page relative path
     */
    @Override
    public String getLogoutPageRelativePath() {
        return this.logoutPageRelativePath;
    } // end getLogoutPageRelativePath

    /**
     * Sets the logout page relative path
     *
     * @param logoutPageRelativePath the logout page relative path to set
     */
    public void setLogoutPageRelativePath(String logoutPageRelativePath) {
        this.logoutPageRelativePath = logoutPageRelativePath;
    } // end setLogoutPageRelativePath

    /**
     * Gets the proxy host
     *
     * @return String The proxy host
     */
    @Override
    public String getProxyHost() {
        return this.proxyHost;
    } // end getProxyHost

    /**
     * Sets the proxy host
     *
     * @param proxyHost the proxy host to set
     */
    @Override
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    } // end setProxyHost

    /**
     * Gets the proxy port
     *
     * @return int The proxy port
     */
    @Override
    public int getProxyPort() {
        return this.proxyPort;
    } // end getProxyPort

    /**
     * Sets the proxy port
     *
     * @param proxyPort the proxy port to set
     */
    @Override
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    } // end setProxyPort

    /**
     * Gets the proxy authorization user name
     *
     * @return String The proxy authorization user name
     */
    @Override
    public String getProxyAuthorizationUserName() {
        return this.proxyAuthorizationUserName;
    } // end getProxyAuthorizationUserName

    /**
     * Sets the proxy authorization user name
     *
     * @param proxyAuthorizationUserName the proxy authorization user name to set
     */
    @Override
    public void setProxyAuthorizationUserName(String proxyAuthorizationUserName) {
        this.proxyAuthorizationUserName = proxyAuthorizationUserName;
    } // end setProxyAuthorizationUserName

    /**
     * Gets the proxy authorization user password
     *
     * @return String The proxy authorization user password
     */
    @Override
    public String getProxyAuthorizationUserPassword() {
        return this.proxyAuthorizationUserPassword;
    } // end getProxyAuthorizationUserPassword

    /**
     * Sets the proxy authorization user password
     *
     * @param proxyAuthorizationUserPassword the proxy authorization user password to set
     */
    @Override
    public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword) {
        this.proxyAuthorizationUserPassword = proxyAuthorizationUserPassword;
    } // end setProxyAuthorizationUserPassword

    /**
     * Gets the proxy authorization scheme
     * @return String The proxy authorization scheme
     */
    @Override
    public String getProxyAuthorizationScheme() {
        return this.proxyAuthorizationScheme;
    } // end getProxyAuthorizationScheme

    /**
     * Sets the proxy authorization scheme
     * @param proxyAuthorizationScheme the proxy authorization scheme to set
     */
    @Override
    public void setProxyAuthorizationScheme(String proxyAuthorizationScheme) {

        // An empty or blank value resets to Basic. Other values must match Basic or Digest,
        // ignoring case, and are stored with the canonical casing.
        if (proxyAuthorizationScheme == null) {
            throw new NullPointerException("The proxy authorization scheme value cannot be null.");
        } // end if
        // trim the proxyAuthorizationScheme
        proxyAuthorizationScheme = proxyAuthorizationScheme.trim();

        // if the proxyAuthorizationScheme is an empty string
        if (proxyAuthorizationScheme.length() == 0) {

            // set the proxyAuthorizationScheme to the default value
            this.proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();

            // don't check the proxyAuthorizationScheme value
            return;
        } // end if

        // valid authorization schemes
        String[] validAuthorizationSchemes = {AuthorizationScheme.Basic.toString(), AuthorizationScheme.Digest.toString()};

        // iterate the valid authorization schemes
        boolean found = false;
        for (int i = 0; i < validAuthorizationSchemes.length; i++) {

            // get the current valid authorization scheme
            String currentValidAuthorizationScheme = validAuthorizationSchemes[i];

            // if the valid authorization scheme is equal with the provided authorization scheme (case insensitive)
            if (currentValidAuthorizationScheme.equalsIgnoreCase(proxyAuthorizationScheme)) {

                // correct the value of the valid authorization scheme
                found = true;
                this.proxyAuthorizationScheme = currentValidAuthorizationScheme;

                // break from the search
                break;
            } // end if
        } // end for

        // if no valid authorization scheme found
        if (!found) {

            // throw an exception
            throw new RuntimeException("Invalid value provided for the proxy authorization scheme. It must have one of the following values: \"Basic\" or \"Digest\" without quotes.");
        } // end if
    } // end setProxyAuthorizationScheme

    /**
     * Gets the proxy PAC
     *
     * @return String The proxy PAC
     */
    @Override
    public String getProxyPac() {
        return this.proxyPac;
    } // end getProxyPac

    /**
     * Sets the proxy PAC
     *
     * @param proxyPac the proxy PAC to set
     */
    @Override
    public void setProxyPac(String proxyPac) {
        this.proxyPac = proxyPac;
    } // end setProxyPac

    /**
     * Set the deleteClientSessionOnLogout attribute
     * @param deleteClientSessionOnLogout flag false/true for deleting the client session
     */
    @Override
    public void setDeleteClientSessionOnLogout(boolean deleteClientSessionOnLogout) {
        this.deleteClientSessionOnLogout = deleteClientSessionOnLogout;
    } // end setDeleteClientSessionOnLogout

    /**
     * Returns the value of the deleteClientSessionOnLogout attribute
     * @return deleteClientSessionOnLogout value
     */
    @Override
    public boolean getDeleteClientSessionOnLogout() {
        return this.deleteClientSessionOnLogout;
    } // end getDeleteClientSessionOnLogout

    /**
     * Provide the ShortcutSources map.
     * @return The shortcut sources
     */
    public ConcurrentHashMap<String, String> getShortcutSources() {
        return shortcutSources;
    }

    /**
     * Provide the RewritingPatterns for matching the sourceIDs that need to be matched with shortcut urls.
     * @return The rewriting patterns by source identifier
     */
    public Queue<AbstractMap.SimpleEntry<String, String>> getRewritingPatterns() {
        return rewritingPatterns;
    }

    /**
     * @return The host (+ port) to sourceID cache of the rewriting pattern matches
     */
    public Map<String, String> getShortcutByPattern() {
        return this.shortcutByPattern;
    }

    /**
     * @return The IP based redirections
     */
    public List<Pair<String, List<IPRule>>> getIpRedirects() {
        return this.ipRedirects;
    }


    /**
     * Refreshes the shortcut tables only when the sources configuration looks changed. Returns
     * true when a refresh ran or another thread already holds the refresh permit, and false only
     * when the newly computed hash equals the stored one. A null hash on either side counts as
     * changed, so a failed hash always forces a full reload.
     */
    public boolean refreshShortcutSources() {
        // skip when another refresh is already in progress
        if (!semaphore.tryAcquire()) {
            return true;
        }

        try {
            byte[] newMD = computeSourcesHash();

            // MD is computed ok, check if different
            if ((newMD != null) && (srcHash != null) && (MessageDigest.isEqual(newMD, srcHash))) {
                return false;
            } // end if

            updateShortcutSources();
            return true;
        } finally {
            // Released in finally so that an exception thrown by updateShortcutSources cannot
            // leave the permit taken, which would silently disable every later refresh.
            semaphore.release();
        }
    }

    /**
     * Computes a hash over the last modified timestamps of the selected sources configuration file
     * and of each source configuration file, in order to detect changes.
     *
     * It will not throw exceptions if something is wrong; it returns null instead.
     *
     * @return The MD5 hash, or null
     */
    public byte[] computeSourcesHash() {
        // The hash covers only last-modified timestamps, never file contents. Each timestamp goes
        // in as an 8-byte long, so the digest input for the selection file plus N sources is 8 *
        // (N + 1) bytes; for example, three sources give 32 bytes. An edit that keeps the
        // timestamp is not detected.
        try {
            MessageDigest md = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] tmpSrcHash = null;

            md = MessageDigest.getInstance("MD5");
            List<SourceData> ls = null;

            DataModuleMap selectedSourcesHandler = this.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
            if (selectedSourcesHandler == null) {
                return null;
            }

            // Called with readRedirects false: only the source list and module file paths are
            // needed here, not the IP redirects.
            SourcesData srcs = getSources(false, selectedSourcesHandler);
            if (srcs == null) {
                return null;
            }

            ls = srcs.getSourcesList();
            if (ls == null) {
                return null;
            }

            // Include also the selected source data file
            if ((md != null) && (selectedSourcesHandler != null)) {
                // The selection file's timestamp is written first, then one per source in list
                // order. The digest depends on this order, and it must match the order used in
                // updateShortcutSources, since that method stores the hash that
                // refreshShortcutSources later compares against.
                File f = new File(this.getParentWebContext().resolveVariables((String) selectedSourcesHandler.getConfigurationParameters().get("CONFIGURATION_FILE")));
                dos.writeLong(f.lastModified());
            }

            // Include each source "lastModified" timestamp in order to detect a change.
            for (SourceData currentSource : ls) {
                // Sources without an identifier add no timestamp. The same skip happens in
                // updateShortcutSources, so both hashes stay comparable.
                if ((currentSource.getIdentifier() == null) || (md == null)) {
                    continue;
                } else {
                    File f = new File(currentSource.getModule().getConfigurationFilePath());
                    // File.lastModified returns 0 for a missing file, so a source whose file
                    // disappears still changes the hash rather than throwing.
                    dos.writeLong(f.lastModified()); // timestamp of the data source file
                }
            }

            dos.close();
            if (md == null) {
                return null;
            }

            tmpSrcHash = md.digest(baos.toByteArray());
            return tmpSrcHash;
        } catch (Exception e) {
            // Any failure yields null, which refreshShortcutSources treats as changed and answers
            // with a full update.
            return null;
        } // end catch
    }

    /**
     * Provide the current sources for this application.
     *
     * @return The loaded sources, or null
     */
    private SourcesData getSources(boolean readRedirects, DataModuleMap selectedSourcesHandler) throws Exception {

        // Builds a SourcesHandler reflectively from the configured class name. Returns null when
        // the name is blank or the class cannot be built or loaded; callers treat null as "no
        // sources" and abort.
        String className = selectedSourcesHandler.getClassName();
        if ((className == null) || (className.trim().length() == 0)) {
            return null;
        }

        // create the SourcesData instance
        SourcesData sources = new SourcesData();

        // create the SourcesHandler instance
        SourcesHandler sourcesHandler = null;

        Class<SourcesHandler> sourcesHandlerClass = null;

        try {
            sourcesHandlerClass = (Class<SourcesHandler>) Class.forName(className);

            // create the SourcesHandler( SourcesData ) constructor of the sources handler class
            Class<?>[] intArgsClass = new Class[]{SourcesData.class};
            Object[] initHandlerParameters = new Object[]{sources};
            // The handler class must expose a public constructor taking exactly one SourcesData.
            // The handler fills the passed instance, which is the object returned below.
            Constructor<?> intArgsConstructor = sourcesHandlerClass.getConstructor(intArgsClass);
            sourcesHandler = (SourcesHandler) intArgsConstructor.newInstance(initHandlerParameters);

            if (readRedirects) {
                // Only the full update path asks for redirects, so that getIpRedirects on the
                // returned data is populated.
                sourcesHandler.getActionParameters().put("REDIRECTS", "true");
            }

            // set the configuration parameters
            sourcesHandler.setConfigurationParameters(selectedSourcesHandler.getConfigurationParameters());

            // Set the parent web context
            sourcesHandler.setParentWebContext(parentWebContext);

            // Populate the sourcesData
            sourcesHandler.load();
        } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, "Sources Handler class '" + className + "' cannot be instantiated: " + e.getMessage());
            return null;
        } // end catch

        return sources;
    }

    /**
     * Update the configured shortcut sources with the main URL of the sources
     * that will work also with pattern. Also refresh the MD5 hash.
     */
    public void updateShortcutSources() {
        // All tables are built in local copies and published together at the end. Readers
        // therefore never see a half-built mix of old and new mappings.
        ConcurrentHashMap<String, String> tmp = new ConcurrentHashMap<String, String>();
        Queue<AbstractMap.SimpleEntry<String, String>> tmpRwp = new ConcurrentLinkedQueue<AbstractMap.SimpleEntry<String, String>>();
        ConcurrentHashMap<String, MinConfig> tmpMinSrcCfg = new ConcurrentHashMap<String, MinConfig>();
        ConcurrentHashMap<String, String> tmpHostReplace = new ConcurrentHashMap<String, String>();
        ConcurrentHashMap<String, String> tmpHostFind = new ConcurrentHashMap<String, String>();
        List<Pair<String, List<IPRule>>> tmpRedirects = null;

        MessageDigest md = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] tmpSrcHash = null;

        try {
            // If MD5 is unavailable, md stays null. The tables are still rebuilt, but srcHash
            // becomes null, so every refresh call afterwards performs a full update.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
        }

        try {
            // Load HTTP Module Specific classes. Used to read the URL.
            Class sourceConfigurationCls = null;
            Class sourceConfigurationHandlerCls = null;

            // The HTTP module classes are loaded through the source modules class loader by name.
            // They may not be visible to this class's own loader, which is why every call on them
            // goes through reflection.
            ICEClassLoader classLoader = MuseProxy.getProxySourceModulesManager().getClassLoader();

            try {
                sourceConfigurationCls = classLoader.loadClass("com.soldetix.muse.proxy.application.sources.modules.impl.HttpModuleConfigurationData");
                sourceConfigurationHandlerCls = classLoader.loadClass("com.soldetix.muse.proxy.application.sources.modules.impl.HttpModuleConfigurationHandlerXml");
            } catch (ClassNotFoundException e) {
                MuseProxy.log(ICELog.ERROR, this, "HttpModuleConfigurationData or HttpModuleConfigurationHandlerXml class cannot be loaded:" + MuseProxyServerUtils.getStackTrace(e));
                // Without these classes no URL can be read from the source files. The method
                // returns before publishing anything, so the previous tables stay in effect.
                return;
            }

            if (sourceConfigurationCls != null) {

                DataModuleMap selectedSourcesHandler = this.getDataModulesHandlerElementData().getDataModulesData().getSelectedSourcesMap();
                if (selectedSourcesHandler == null) {
                    // Each early return below keeps the previously published tables and hash
                    // untouched.
                    return;
                }

                List<SourceData> ls = null;

                SourcesData srcs = getSources(true, selectedSourcesHandler);
                if (srcs == null) {
                    return;
                }

                ls = srcs.getSourcesList();
                if (ls == null) {
                    return;
                }
                // The redirects are taken from the same load as the sources, so they are published
                // together with them.
                tmpRedirects = srcs.getIpRedirects();

                // Include also the selected source data file
                if ((md != null) && (selectedSourcesHandler != null)) {
                    File f = new File(this.getParentWebContext().resolveVariables((String) selectedSourcesHandler.getConfigurationParameters().get("CONFIGURATION_FILE")));
                    dos.writeLong(f.lastModified());
                }

                // A failure for one source is logged inside the loop and skips only that source.
                // Its timestamp may already have been hashed, so the hash still reflects it.
                for (SourceData currentSource : ls) {
                    // Get the URL for the current source
                    try {
                        if (currentSource.getIdentifier() == null) {
                            continue;
                        }

                        if (md != null) {
                            File f = new File(currentSource.getModule().getConfigurationFilePath());
                            dos.writeLong(f.lastModified()); // timestamp of the data source file
                        }

                        // Each source gets a fresh configuration object and handler. Nothing read
                        // for one source carries over to the next.
                        Object sourceConfiguration = sourceConfigurationCls.newInstance();
                        // Set the source configuration object in the source configuration handler
                        Class<?>[] intArgsClass = new Class[]{sourceConfigurationCls};
                        Object[] initHandlerParameters = new Object[]{sourceConfiguration};
                        Constructor<?> intArgsConstructor = sourceConfigurationHandlerCls.getConstructor(intArgsClass);
                        Object sourceConfigurationHandler = intArgsConstructor.newInstance(initHandlerParameters);

                        // Set the parent web context for the source configuration handler
                        Method m = sourceConfigurationHandlerCls.getMethod("setParentWebContext", com.soldetix.muse.proxy.handler.web.context.WebContext.class);
                        m.invoke(sourceConfigurationHandler, parentWebContext);

                        // Set the configuration file to use
                        m = sourceConfigurationHandlerCls.getMethod("setConfigurationFilePath", String.class);
                        m.invoke(sourceConfigurationHandler, currentSource.getModule().getConfigurationFilePath());

                        // Load the data
                        m = sourceConfigurationHandlerCls.getMethod("load");
                        m.invoke(sourceConfigurationHandler);

                        // Get the data URL (field)
                        m = sourceConfigurationCls.getMethod("getUrl");
                        URL configURL = (URL) m.invoke(sourceConfiguration);
                        m = sourceConfigurationCls.getMethod("getRewritingPatterns");
                        String rwPatterns = (String) m.invoke(sourceConfiguration);
                        // Only link out will manage the rwp
                        m = sourceConfigurationCls.getMethod("isLinkOut");
                        // The unboxing assumes isLinkOut returns a non-null Boolean. A null would
                        // throw here and be handled as a failure of this source only.
                        boolean linkout = (Boolean) m.invoke(sourceConfiguration);
                        m = sourceConfigurationCls.getMethod("getHostMappings");
                        BidiMap<String, String> hostMappings = (BidiMap<String, String>) m.invoke(sourceConfiguration);

                        MinConfig mCfg = new MinConfig();
                        if (configURL != null) {
                            mCfg.url = configURL;
                        }
                        mCfg.linkout = linkout;
                        mCfg.hostMappings = hostMappings;
                        // minSrcCfg gets an entry for every source that loaded, whether or not its
                        // URL is added to the shortcut table below.
                        tmpMinSrcCfg.put(currentSource.getIdentifier(), mCfg);

                        if (hostMappings != null) {
                            Set<Map.Entry<String, String>> entries = hostMappings.entrySet();
                            for (Map.Entry<String, String> entry : entries) {
                                String replace = entry.getValue();
                                String find = entry.getKey();

                                // tmpHostReplace maps replace to find, and tmpHostFind maps find
                                // to replace. The first source to claim a replace value keeps it.
                                // A later source that pairs the same replace value with a
                                // different find value only produces a log line; its mapping is
                                // not stored.
                                String existentFind = tmpHostReplace.get(replace);
                                if (existentFind != null) {
                                    if (!find.equals(existentFind)) {
                                        if (replace == null) {
                                            replace = "";
                                        }

                                        // Only the part after the "rwpm" marker is shown in the
                                        // log message.
                                        int ind = replace.indexOf("rwpm");
                                        if (ind != -1) {
                                            replace = replace.substring(ind + "rwpm".length());
                                        }

                                        String err = "In application " + this.getIdentifier() + " the HOST_MAPPING find=\"" + find + "\" replace=\"" + replace + "\" from source " + currentSource.getIdentifier() + " conflicts with HOST_MAPPING find=\"" + existentFind + "\" replace=\"" + replace + "\" from other sources.";
                                        System.err.println(err);
                                        MuseProxy.log(ICELog.ERROR, this, err);
                                    }
                                } else {
                                    tmpHostReplace.put(replace, find);
                                    tmpHostFind.put(find, replace);
                                }
                            }
                        }

                        // Map the source URL only if it has a host and, for link out sources, if it matches the rewriting patterns
                        if ((configURL != null) && (configURL.getHost() != null)
                                && ((!linkout)
                                || ((rwPatterns != null) && (MuseProxyUtils.matchRewritingPatterns("http://" + configURL.getHost(), rwPatterns, false)))
                                || ((rwPatterns != null) && (MuseProxyUtils.matchRewritingPatterns(configURL.toString(), rwPatterns, false))))) {

                            int port = configURL.getPort();
                            String proto = configURL.getProtocol();

                            // include the port only when it is not the default one for the protocol
                            if ((port != -1) && (!"http".equals(proto) || (port != 80)) && (!"https".equals(proto) || (port != 443))) {
                                // putIfAbsent keeps the first source, in list order, that claims a
                                // host and port.
                                tmp.putIfAbsent(proto + "://" + configURL.getHost() + ":" + port, currentSource.getIdentifier());
                            } else {
                                tmp.putIfAbsent(proto + "://" + configURL.getHost(), currentSource.getIdentifier());
                            } // end else
                        }

                        if (rwPatterns != null) {
                            // Patterns are queued in source order. getShortcutSourceID stops at
                            // the first match, so this order decides which source wins when
                            // patterns overlap.
                            tmpRwp.add(new AbstractMap.SimpleEntry<String, String>(currentSource.getIdentifier(), rwPatterns));
                        }
                    } catch (Exception e) {
                        MuseProxy.log(ICELog.ERROR, this, "The \"" + currentSource.getModule().getConfigurationFilePath() + "\" configuration file cannot be loaded: " + MuseProxyServerUtils.getStackTrace(e));
                    } // end catch
                }
                dos.close();
                if (md != null) {
                    tmpSrcHash = md.digest(baos.toByteArray());
                }
            }

            // The fields are volatile and are written together under the object's monitor. A
            // reader that loads a single field sees either the whole old table or the whole new
            // one.
            synchronized (this) {
                this.shortcutSources = tmp;
                this.rewritingPatterns = tmpRwp;
                this.minSrcCfg = tmpMinSrcCfg;
                this.hostReplace = tmpHostReplace;
                this.hostFind = tmpHostFind;
                // The pattern-hit cache is replaced by an empty one on every update, so hits
                // cached against the old patterns cannot outlive them. LRUMap keeps at most 2048
                // entries and is wrapped because it is not thread-safe on its own.
                this.shortcutByPattern = Collections.synchronizedMap(new LRUMap<String, String>(2048));
                this.srcHash = tmpSrcHash;
                this.ipRedirects = tmpRedirects;
                this.lastUpdate = System.currentTimeMillis();
            }
        } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, "Failed to update shortcut URL mappings for application " + this.webContextIdentifier + ". Stack trace:" + MuseProxyServerUtils.getStackTrace(e));
        } // end catch
    }

    /**
     * Looks up a source directly first. If that fails, and the URL is an absolute http or https
     * URL that points back at this proxy's own host (or one of its subdomains) and port, it tries
     * to undo the proxy's rewriting and look up the native URL instead. On success the "url"
     * request parameter is replaced with the unrewritten URL.
     */
    public String getShortcutSourceIDTryUR(String url) throws Exception {

        String sourceID = this.getShortcutSourceID(url);

        try {
            if ((sourceID != null) || (!(url.startsWith("http://") || (url.startsWith("https://")))) || (this.handledRequest == null)) {
                return sourceID;
            }

            String hostMPStr = this.handledRequest.getHeaderField("Host");
            // The Host header gives the host and port this proxy was reached on. A missing header
            // produces an invalid URL here, and the outer catch then returns the direct lookup
            // result.
            URL urlMP = new URL(MuseProxyServerUtils.getProtocolForRequest(this.handledRequest) + "://" + hostMPStr);
            URL urlParam = new URL(url);
            int portMP = urlMP.getPort();
            int portParam = urlParam.getPort();
            boolean condition = false;

            String hostMP = urlMP.getHost();
            // The suffix test accepts only subdomains of the proxy host, because the dot is part
            // of the required suffix. For example, "a.proxy.example" matches "proxy.example",
            // while "xproxy.example" does not.
            if ((urlMP.getHost().equals(urlParam.getHost())) || (urlParam.getHost().endsWith("." + hostMP))) {
                if (portMP == portParam) {
                    condition = true;
                } // end if
                else {
                    if ((portMP == -1) && ((portParam == 80 && "http".equals(urlParam.getProtocol())) || (portParam == 443 && "https".equals(urlParam.getProtocol())))) {
                        condition = true;
                    } else if ((portParam == -1) && ((portMP == 80 && "http".equals(urlMP.getProtocol())) || (portMP == 443 && "https".equals(urlMP.getProtocol())))) {
                        condition = true;
                    } // end else if
                } // end else
            } // end if

            if (!condition) {
                return sourceID;
            } // end if

            Map<String, String> extractedMarkers = new HashMap<String, String>();
            String result = MuseProxyServerUtils.unrewriteURLFromType2(url, extractedMarkers, null);
            String host = null;
            // A Type2 rewrite is recognised only when both the session marker and the host marker
            // were extracted.
            if ((extractedMarkers.containsKey(Constants.getProperty("MNM_SESSION_KEYWORD"))) && (extractedMarkers.containsKey(Constants.getProperty("MUSE_HOST_KEYWORD")))) {
                sourceID = this.getShortcutSourceID(result);

                if (sourceID != null) {
                    this.getRequestParameters().setParameter("url", result, true);
                }
                return sourceID;
            } // end if
            else {
                extractedMarkers.clear();
                // Pre-seeding the "rwpm" key makes Type3 unrewriting also report the host-mapping
                // marker.
                extractedMarkers.put("rwpm", "");
                result = MuseProxyServerUtils.unrewriteURLFromType3(url, extractedMarkers, null, hostMP);
                host = extractedMarkers.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
                if ((!extractedMarkers.containsKey(Constants.getProperty("MNM_SESSION_KEYWORD"))) || (host == null) || (host.trim().length() <= 0)) {
                    return sourceID;
                } // end if
            } // end else

            // Hosts starting with "rwpm" were produced by a HOST_MAPPING replacement. They are
            // mapped back to the original host through hostReplace before the lookup.
            if (host.startsWith("rwpm")) {
                result = MuseProxyServerUtils.postMapHostGlobal(hostReplace, host, result);
            }

            sourceID = this.getShortcutSourceID(result);

            if (sourceID != null) {
                this.getRequestParameters().setParameter("url", result, true);
            }

            return sourceID;

        } catch (Exception ex) {
            // Any parse or unrewrite failure falls back to the direct lookup result, which may be
            // null.
            return sourceID;
        }
    }

    public ConcurrentHashMap<String, MinConfig> getMinSrcCfg() {
        return minSrcCfg;
    }

    public Map<String, String> getHostReplace() {
        return hostReplace;
    }

    public Map<String, String> getHostFind() {
        return hostFind;
    }

    /**
     * Try to find the sourceID corresponding to a full url (preferably shortcut).
     *
     * NOTE: in order to return a valid sourceID, you should check it further against current group !
     *
     * @return The sourceID that matches the shortcut URL, or null if there is no such sourceID.
     */
    public String getShortcutSourceID(String url) throws Exception {
        // First verify directly using the shortcut url mapping, then the rewriting pattern cache,
        // then the rewriting patterns themselves.

        String sourceID = null;

        // The volatile field is read once into a local, so a concurrent update cannot swap the
        // table between the null check and the get.
        ConcurrentHashMap<String, String> shortcutSrc = shortcutSources;

        // A malformed URL throws MalformedURLException to the caller; this method does not return
        // null for it.
        URL newURL = new URL(url);
        String proto = newURL.getProtocol();
        int port = newURL.getPort();

        if (shortcutSrc != null) {
            // This key form must match the one built in updateShortcutSources: protocol, host, and
            // the port only when it is not the default one.
            String toSearch = proto + "://" + newURL.getHost();

            if ((port != -1) && (!("http".equals(proto) && (port == 80)) && !("https".equals(proto) && (port == 443)))) {
                toSearch += (":" + port);
            }

            sourceID = shortcutSrc.get(toSearch);

            if (sourceID != null) {
                MuseProxy.getLog().log(ICELog.NOTICE, this, "Identifying sourceID: " + sourceID + " by matching the shortcut URL [" + url + "] with the sources URL value. It will be checked against the group.");
            }
        } // end if

        if ((sourceID == null) && (shortcutByPattern != null)) {
            // The pattern cache is keyed without a protocol, unlike the shortcut table. An http
            // and an https URL on the same host therefore share one cache entry.
            String toSearch = newURL.getHost();

            if ((port != -1) && (!("http".equals(proto) && (port == 80)) && !("https".equals(proto) && (port == 443)))) {
                toSearch += (":" + port);
            }

            sourceID = shortcutByPattern.get(toSearch);

            if (sourceID != null) {
                MuseProxy.getLog().log(ICELog.NOTICE, this, "Identifying sourceID: " + sourceID + " by matching the shortcut URL [" + url + "] with the rewriting pattern cache. It will be checked against the group.");
            }
        }

        if (sourceID == null && rewritingPatterns != null) {
            // This linear scan runs only when both maps missed. Each hit is written to the cache,
            // so the same host is matched against the patterns only once per update.
            for (AbstractMap.SimpleEntry<String, String> entry : rewritingPatterns) {
                String pattern = entry.getValue();
                if (pattern == null) {
                    continue;
                }
                if (MuseProxyUtils.matchRewritingPatterns(url, pattern, true)) {
                    sourceID = entry.getKey();
                    MuseProxy.getLog().log(ICELog.NOTICE, this, "Identifying sourceID: " + sourceID + " by matching the shortcut URL [" + url + "] with its rewriting pattern [" + pattern + "]. It will be checked against the group.");

                    if (shortcutByPattern != null) {
                        if ((port != -1) && (!("http".equals(proto) && (port == 80)) && !("https".equals(proto) && (port == 443)))) {
                            // The cache entry is derived from the host and port only. Later URLs
                            // on the same host resolve to this source even if their paths would
                            // not match its pattern.
                            shortcutByPattern.put(newURL.getHost() + ":" + port, sourceID);
                        } else {
                            shortcutByPattern.put(newURL.getHost(), sourceID);
                        }
                    }
                    break; // the first matching source is used
                } // end if
            } // end for
        } // end if
        return sourceID;
    } // end getShortcutSourceID

    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Overwritten to add extra-content for easier error identification
     */
    @Override
    protected Reply constructHttpErrorReplyUsingFreemarker(int status, String message) {

        // if window.onload exception handling is on
        if (Boolean.valueOf((String) this.handledRequest.getAttribute("LO"))) {

            HashMap<String, String> cParam = new HashMap<String, String>();
            cParam.put("ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));
            return this.constructHttpError(status, message, cParam).getReplyWithContent();
        }

        return super.constructHttpErrorReplyUsingFreemarker(status, message);
    }

    public static void main(String[] args) {
        List<String> ls = new ArrayList<String>();
        for (int i = 0; i < 100; i++) {
            ls.add("elem" + i);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                int sum = 0;
                try {
                    for (String elem : ls) {
                        sum += elem.length();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                }

                System.out.println("Sum=" + sum);
                System.out.println("size:" + ls.size());
            }
        };

        Runnable mod = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 100; i++) {
                    ls.add("extra" + i);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("size:" + ls.size());
            }
        };

        Thread t1 = new Thread(r);
        Thread t2 = new Thread(r);
        Thread t3 = new Thread(r);
        Thread t4 = new Thread(r);
        Thread modT = new Thread(mod);
        t1.start();
        t2.start();
        t3.start();
        t4.start();
        modT.start();
        try {
            t1.join();
            t2.join();
            t3.join();
            t4.join();
            modT.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            URL myURL = new URL("http://www.vendor.example/========?      a            /=/b/=c");
            System.out.println("myURL:" + myURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        String tnID = "http://dev.vendor.example:9797?MuseTinyURLID=94a84ff37f48f97f3f4861c2256aaff";
        int ind = tnID.indexOf("TINYURL_ID_PARAMETER=");
        System.out.println("ind= " + ind);
        String rwpState = tnID.substring(tnID.indexOf("MuseTinyURLID=") + "MuseTinyURLID=".length());
        System.out.println("rwpState:" + rwpState);

        try {
            String nativeParams = "userID=MuseSearch&userPwd=PASSWORD_PLACEHOLDER";
            URL sourceURL = new URL("http://demo.vendor.example/muse/servlet/MusePeer?a=${b}&c=${d}#15");
            String path = sourceURL.getPath();
            String query = sourceURL.getQuery();
            String ref = sourceURL.getRef();
            System.out.println("path=" + path);
            System.out.println("query=" + query);
            System.out.println("ref=" + ref);

            if (query == null) {
                query = nativeParams;
            } else {
                query = query + "&" + nativeParams;
            }
            if (path == null) {
                path = "";
            }

            if (ref == null) {
                ref = "";
            } else {
                ref = "#" + ref;
            }

            URL newURL = new URL(sourceURL, path + "?" + query + ref);
            System.out.println("newURL:" + newURL);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String initialURL = "http://dev.vendor.example:9797/MuseProxyFoundation?x=3&url=&?qurl=http%3A%2F%2Fdev.vendor.example%3A8000%2Fmuse%2Fservlet%2FMusePeer&doLogon=true";
        String newURL = initialURL;
        String qurl = null;
        int start = initialURL.indexOf("?qurl=");
        int qmark = initialURL.indexOf("?");
        if ((start != -1) && (start > qmark)) {
            newURL = initialURL.substring(0, start);
            int end = initialURL.indexOf("&", start + 1);
            if (end == -1) {
                qurl = initialURL.substring(start + "?qurl=".length());
            } else {
                qurl = initialURL.substring(start + "?qurl=".length(), end);
                newURL += initialURL.substring(end);
            }
            try {
                qurl = URLDecoder.decode(qurl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        System.out.println("NewUrl:" + newURL);
        System.out.println("qurl: " + qurl);
    }
}
