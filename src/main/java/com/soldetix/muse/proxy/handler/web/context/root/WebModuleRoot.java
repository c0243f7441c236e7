package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.root.actions.impl.RootActionGetResource;
import com.soldetix.muse.proxy.handler.web.parameters.HttpRequestParametersParser;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParametersParser;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

public class WebModuleRoot extends WebModule implements WebModuleRootMBean {
    RequestParameters requestParameters = null;
    // used for JAAS(java authentication and authorization service) as login module
    private String jaasContext;
    // used for JAAS(java authentication and authorization service) as user group
    private String jaasUserGroup;
    // used for JAAS(java authentication and authorization service) as user name
    private String defaultJaasUserName = null;

    public static String DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME = "doNotExtendAuthentication";

    private String webContextIdentifier = "";

    String action = null;

    public WebModuleRoot(WebContext parentContext) {
        super(parentContext);

        setWebModuleLoaderXml(new WebModuleRootLoaderXml(this));

        if ( parentContext != null ) {
            this.webContextIdentifier = parentContext.getIdentifier();
        }
    }

    protected void process()
                        throws Exception {

        try {

            //if http and http port is not enable and SSL is enable -> redirect
            try {
                // Plain HTTP requests are redirected to HTTPS only when the HTTP port is disabled
                // and the SSL port is enabled. Any error while checking this is ignored and the
                // request is handled normally.
                if ("http".equals(MuseProxyServerUtils.getProtocolForRequest(handledRequest))
                    && ! Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED")).booleanValue()
                    && Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")).booleanValue()) {
                    reply = constructHttpsRedirectReply();

                    getParentHandler().setReply( reply );
                    markReplyForSending(reply);
                    return;
                }
            } catch(Throwable th) {
                //we ignore HTTPS exception redirect
            }

            //decode relative path
            decodeRelativePath();

            //parse parameter
            requestParameters = parseParameters();

            action = (String)requestParameters.getParameterFirstValue("action");

            reply = constructReply();
        } catch(Throwable th) {
            int errorCode = 500;
            String exceptionErrorMessage = getCorrectedErrorMessage(th);
            reply = constructHttpErrorReplyUsingFreemarker(errorCode, exceptionErrorMessage);
        }

        // A null reply is not sent; the parent handler keeps whatever reply it had.
        if ( reply != null ) {
            getParentHandler().setReply( reply );
            markReplyForSending(reply);
        }
    }

    /**
     * Constructs the reply for the root context: public resources are served, private ones
     * answer "Not Found", authenticated ones are served only to authenticated clients, and
     * the "getResource" / "getDocument" actions or the default index page are handled otherwise.
     */
    private Reply constructReply() {
        Reply reply = null;
        byte[] replyContent = null;

        //authenticate and construct doNotExtendAuthenticationParameterValue
        boolean doNotExtendAuthenticationParameterValue = false;
        try {
            if (shouldNotExtendAuthentication(handledRequest)) {
                doNotExtendAuthenticationParameterValue = true;

                //remove the doNotExtendAuthentication parameter from the request
                removeDoNotExtendAuthenticationRequestParameter(handledRequest);

                //decode the new request relative path
                this.requestRelativePath = getURLFileRelativeToWebModuleRootPath( handledRequest.getPath() );
                decodeRelativePath();
            }
        } catch (Throwable throwable) {
            String connectionId = "";
            Handler handler = handledRequest.getHandler();
            if (handler != null) {
                connectionId = handler.getId();
            }

            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "] " + MuseProxyServerUtils.getStackTrace(throwable));
        }

        File resourceFile = null;
        WebContextFileSetType fileSetType = null;

        // replyContent is always null at this point, so the resource lookup always runs.
        if ( replyContent == null ) {
            // get the resource file from this web module
            resourceFile = getResourceFile( requestRelativePath );

            if ( resourceFile != null) {
                //the resource was found
                //find the file location (public/authenticated/private)
                fileSetType = parentWebContext.getFileSetTypeForResource( requestRelativePath );
            }
        }

        // if resource was found
        if (resourceFile != null && fileSetType != null) {
            // see if it a public resource
            if (WebContextFileSetType.PUBLIC.equals(fileSetType) ) {
                reply = constructTransparentReplyWFMError( resourceFile );
            } else if ( WebContextFileSetType.PRIVATE.equals(fileSetType) ) {
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "]"
                                                            + "[application.id=" + webContextIdentifier + "] The resource requested "
                                                            + "\"" + resourceFile + "\" was found, but it was not served "
                                                            + "because it is a private resource. Returned a \"Not Found\" response instead.");

                //construct the not found error page.
                reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( requestRelativePath ) );
            }
        }

        if (reply != null) {
            return reply; //we've got the requested page or we need to construct a not found replay
        }

        boolean foundResource = true;
        File resource = constructResourceFile(requestRelativePath);
        // A missing resource still counts as found for the root URL, with or without a trailing
        // "/", or when the request carries parameters, so actions and the index page can be
        // handled.
        if (!isValidResourceFile(resource)) {
            //we have to check that the URL is not the root path
            String requestURL = handledRequest.getURL();
            if (requestURL == null) {
                requestURL = "";
            }

            if ( ! requestURL.equals(rootPath) && ! requestURL.equals(rootPath + "/") ) { //comparation with & without "/"
                //we have to check the parameters
                Map<String, List<String>> parameters = handledRequest.getParameters(false);
                if ( parameters == null || parameters.size() == 0 ) {
                    foundResource = false;
                }
            }
        }

        // if resource was not found send a nofound reply to the client
        if (!foundResource) {
            //construct a not found error page
            reply = constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL() );

            return reply;
        }

        // Authentication is checked for every resource that was found. Only an authenticated
        // resource with a successful result is served here; all others go on to the action
        // handling.
        if ( resourceFile != null && fileSetType != null) {
            RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult resourceRequestHandlerAuthenticationResult
                                                                 = verifyRequestAuthentication( !doNotExtendAuthenticationParameterValue );

            //in this moment the resource is an authenticated one
            if (WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && resourceRequestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS ) {

                // if the requested resource is found for this resource the user has authenticated successfully, but we should verify
                // if he has access to this application
                try {
                    validateClientSession();
                } catch (MuseProxySerialLimitReachedException museProxySerialLimitReachedException) {
                    // construct not found error page and send it to Client
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId()+ "] " +
                                museProxySerialLimitReachedException.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                    reply = constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL() );

                    return reply;
                }

                reply = constructTransparentReplyWFMError( resourceFile );

                return reply;
            }
        }

        if ( action != null && "getResource".equals( action ) ) {

            // construct reply
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "]"
                                                        + "[application.id=" + webContextIdentifier + "] Handle "
                                                        + "\"getResource\" action.");

            // Passing null makes handleGetResource read the path from the "resourcePath" parameter
            // and check authentication itself.
            reply = handleGetResource( null, ! doNotExtendAuthenticationParameterValue, null );

            return reply;
        }
        else if ( action == null &&
             requestRelativePath != null && !requestRelativePath.equals("/")
           ) {
            // requested resource is not a action and is not the default page

            // construct page not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( handledRequest.getPath() );

            return reply;
        }


        // check to see if the user is authenticated
        RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult requestHandlerAuthenticationResult =
                                    verifyRequestAuthentication( ! doNotExtendAuthenticationParameterValue );
        // A serial limit failure is reported to the client as "Not Found", not as an error.
        if ( requestHandlerAuthenticationResult != null
             && RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS.equals( requestHandlerAuthenticationResult ) ) {

            //the client is authenticated
            // if the requested resource is found for this resource the user has authenticated successfully, but we should verify
            // if he has access to this application
            try {
                validateClientSession();
            } catch (MuseProxySerialLimitReachedException museProxySerialLimitReachedException) {
                //construct not found error page and send it to Client
                // construct page not found error page.
                MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " +
                            museProxySerialLimitReachedException.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                reply = constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL() );

                return reply;
            }
        }

        if ( action == null ) {

            // construct reply
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "] Handle "
                                                        + "\"getResource\" action.");
            // Without an action the default page is chosen: authenticated clients get
            // "/index.html", all others "/static/index.html".
            if ( requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS ) {
                reply = handleGetResource( requestHandlerAuthenticationResult, ! doNotExtendAuthenticationParameterValue, "/index.html" );
            } else {
                reply = handleGetResource( requestHandlerAuthenticationResult, ! doNotExtendAuthenticationParameterValue, "/static/index.html" );
            }
        } else if ( action.equals("getDocument") ) {

            // construct reply
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "] Handle "
                                                        + "\"getDocument\" action.");
            reply = handleGetDocument( requestHandlerAuthenticationResult, !doNotExtendAuthenticationParameterValue );
        } else {
            // there is no such acion that corresponds with this kind of parameter
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "] The action: "
                                                        + "\"" + action + "\" is not defined.");

            // create a "not found" reply to be send to client
            reply = constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL() );
        }

        return reply;
    }

    /**
     * Serves a web module resource by its fileSetType. A null authentication result means it is
     * computed here when needed, and a null path means the "resourcePath" parameter is used. Every
     * failure answers "Not Found".
     */
    private Reply handleGetResource(RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult requestHandlerAuthenticationResult,
                                    boolean extendAuthenticationIfNeeded,
                                    String resourceRelativePath
                                    ) {
        File resourceFile = null;
        WebContextFileSetType fileSetType = null;

        //gets the resource path parametre
        if ( resourceRelativePath == null ) {
            resourceRelativePath = (String)requestParameters.getParameterFirstValue("resourcePath");
        }

        if (resourceRelativePath == null || resourceRelativePath.trim().length() == 0) {
            // no resource specified
            // construct page not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

            return reply;
        }

        // reprocess requestPath so that it is relative to web module path
        resourceFile = getResourceFile(resourceRelativePath);

        if (resourceFile == null) {
            // the requested resurce doesn't exists
            // construct page not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

            return reply;
        } else {
            fileSetType = parentWebContext.getFileSetTypeForResource(resourceRelativePath);
            // A file that exists but belongs to no file set is treated as missing.
            if (fileSetType == null) {
                // no fileSetType for requested resource
                // special case if the resource is found as a file, but the fileSetType is not ok
                reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

                return reply;
            }
        }

        // if resource was found at this point build reply depending on fileSetType
        if (WebContextFileSetType.PUBLIC.equals(fileSetType) ) {

            try {
                RootActionGetResource rootActionGetResource = new RootActionGetResource( this, resourceRelativePath, resourceFile);
                rootActionGetResource.run();
                reply = rootActionGetResource.getReply();
            } catch (Exception exception) {

                // construct reply page not found error page.
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "] "
                                                            + "Resource cannot be retrieved: " + exception.getMessage());
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "] "
                                                            + MuseProxyServerUtils.getStackTrace(exception));
                reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));
            }

            return reply;
        } else if ( WebContextFileSetType.PRIVATE.equals(fileSetType) ) {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "]"
                                                        + "[application.id=" + webContextIdentifier + "] The resource requested "
                                                        +  "\"" + resourceFile + "\" was found, but it was not served "
                                                        +  "because it is a private resource. Returned a \"Not Found\" response instead.");

            //construct the not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

            return reply;
        }

        // check to see if the user is authenticated
        if (requestHandlerAuthenticationResult == null) {
            requestHandlerAuthenticationResult =  verifyRequestAuthentication( extendAuthenticationIfNeeded );
            if ( requestHandlerAuthenticationResult != null
                 && RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS.equals( requestHandlerAuthenticationResult ) ) {

                // if the requested resource is found for this resource the user has authenticated successfully, but we should verify
                // if he has access to this application
                try {
                    validateClientSession();
                } catch (MuseProxySerialLimitReachedException museProxySerialLimitReachedException) {
                    //construct not found error page and send it to Client
                    // construct page not found error page.
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId()+ "] " +
                                museProxySerialLimitReachedException.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                    reply = constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL() );

                    return reply;
                }
            }
        }

        // in this moment the resource is an authenticated one
        if (WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS ) {

            try {
                RootActionGetResource rootActionGetResource = new RootActionGetResource( this, resourceRelativePath, resourceFile);
                rootActionGetResource.run();
                reply = rootActionGetResource.getReply();
            } catch (Exception exception) {

                // construct reply page not found error page.
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "] "
                                                            + "Resource cannot be retrieved: " + exception.getMessage());
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "] "
                                                            + MuseProxyServerUtils.getStackTrace(exception));
                reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));
            }

            return reply;
        } else {
            //construct the not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

            return reply;
        }
    }

    /**
     * Serves a file from the proxy doc directory, and only to authenticated clients.
     */
    private Reply handleGetDocument(RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult requestHandlerAuthenticationResult,
                                    boolean extendAuthenticationIfNeeded) {


        //gets the resource path parametre
        String resourceRelativePath = (String)requestParameters.getParameterFirstValue("resourcePath");
        if (resourceRelativePath == null || resourceRelativePath.trim().length() == 0) {
            // no resource specified
            // construct page not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

            return reply;
        }

        // Only the part after the last "/" or "\" is kept, so the file is always looked up directly
        // inside the doc directory. For example "a/b/guide.pdf" becomes "guide.pdf".
        if ( resourceRelativePath.contains("/") ) {
            resourceRelativePath = resourceRelativePath.substring(resourceRelativePath.lastIndexOf("/") + "/".length() );
        }
        if ( resourceRelativePath.contains("\\") ) {
            resourceRelativePath = resourceRelativePath.substring(resourceRelativePath.lastIndexOf("\\") + "\\".length() );
        }

        File resourceFile = new File( getParentWebContext().resolveVariables("${MUSE_HOME}/proxy/doc"), resourceRelativePath);
        // Missing files and directories both answer "Not Found".
        if (! resourceFile.exists() || resourceFile.isDirectory() ) {
            // the requested resurce doesn't exists
            // construct page not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

            return reply;
        }

        // check to see if the user is authenticated
        if (requestHandlerAuthenticationResult == null) {
            requestHandlerAuthenticationResult =  verifyRequestAuthentication( extendAuthenticationIfNeeded );

            if ( requestHandlerAuthenticationResult != null
                 && RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS.equals( requestHandlerAuthenticationResult ) ) {

                // if the requested resource is found for this resource the user has authenticated successfully, but we should verify
                // if he has access to this application
                try {
                    validateClientSession();
                } catch (MuseProxySerialLimitReachedException museProxySerialLimitReachedException) {
                    //construct not found error page and send it to Client
                    // construct page not found error page.
                    MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId()+ "] " +
                                museProxySerialLimitReachedException.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                    reply = constructNotFoundErrorReplyUsingFreemarker( handledRequest.getURL() );

                    return reply;
                }
            }
        }

        if ( requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS ) {
            reply = constructTransparentReplyWFMError( resourceFile );

            return reply;
        } else {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + getParentHandler().getId() + "] The"
                                                        + " Client is not authenticated and the requested resource can"
                                                        + " be served only to authenticated clients. Returning a \"404 "
                                                        + "Not Found\" response to Client.");

            //construct the not found error page.
            reply = constructNotFoundErrorReplyUsingFreemarker( normalizeNotFoundPath( resourceRelativePath ));

            return reply;
        }
    }

    public RequestParameters getRequestParameters() {
        return requestParameters;
    }

    /**
     * parse parameter
     */
    private RequestParameters parseParameters() {
        RequestParametersParser requestParametersParser = new HttpRequestParametersParser();
        requestParametersParser.parseParameters(handledRequest);
        return requestParametersParser.getRequestParameters();
    }

    // MBean implementation

    public void setJaasContext(String jaasContext) {
        this.jaasContext = jaasContext;
    }

    public void setJaasUserGroup(String jaasUserGroup) {
        this.jaasUserGroup = jaasUserGroup;
    }


    public String getDefaultJAASUserName() {
        return defaultJaasUserName;
    }

    public void setDefaultJaasUserName(String defaultJaasUserName) {
        this.defaultJaasUserName = defaultJaasUserName;
    }

    public long getAuthenticationTimeout() {
        return getParentWebContext().getConfiguration().getAuthenticationTimeout();
    }

    public Request getHandledRequest() {
      return handledRequest;
    }


    // must be implemented for JAAS authentication
    protected WebContextAuthentication authenticateRequest() {

        WebContextAuthentication webContextAuthentication = null;

        String parentHandlerId = "";
        if ( getParentHandler() != null ) {
            parentHandlerId = getParentHandler().getId();
        }
        //JAAS
        String requestJAASContext = jaasContext;
        // The client address and request port are passed to the authenticator together with the
        // configured context and group.
        String requestUserAddress = handledRequest.getClient().getInetAddress().getHostAddress();
        String requestUserGroup = jaasUserGroup;

        String requestUserPort = "" + handledRequest.getPort();

        String requestUserName = null;
        // An empty default user name counts as unset, and the JAAS context name is used as the
        // user name instead.
        if ( defaultJaasUserName != null && defaultJaasUserName.length() > 0 ) {
            requestUserName = defaultJaasUserName;
        }
        if ( requestUserName == null || requestUserName.length() == 0 ) {
            //use context if no default user name
            requestUserName = requestJAASContext;
        }


        Authenticator authenticator = new Authenticator();

        authenticator.setConnectionId( parentHandlerId );
        authenticator.setJaasContext( requestJAASContext );
        authenticator.setUserName( requestUserName );
        authenticator.setUserAddress( requestUserAddress );
        authenticator.setUserGroup( requestUserGroup );
        authenticator.setRemotePort( requestUserPort );

        AuthenticationResult authenticationResult = authenticator.authenticateUser();

        // A failed authentication returns null and no WebContextAuthentication is created.
        if ( authenticationResult.isAuthenticated() ) {

            ICESubject subject = (ICESubject)authenticationResult.getAuthenticationProperty( "AUTHENTICATION_PROPERTY_ICE_SUBJECT" );
            // create and set the webContextAuthentication
            String webContextIdentifier = "";
            WebContext parentWebContext = getParentWebContext();
            if ( parentWebContext != null ) {
                webContextIdentifier = parentWebContext.getIdentifier();
            }

            webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, subject);
            webContextAuthentication.setAuthenticationResult(authenticationResult);
        }

        return webContextAuthentication;
    }

    /*
     * This method verify if doNotExtendAuthentication parameter is set
     * ("doNotExtendAuthentication=true" inside URL). If it is set, then we will not extend
     * authentication even if the web page that we request requires authentication.
     */
    private boolean shouldNotExtendAuthentication(Request request) {

        Map<String, List<String>> requestGETParameters = request.getGETParameters(false);
        List<String> doNotExtendAuthenticationValues = requestGETParameters.get(DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME);
        if ( doNotExtendAuthenticationValues != null
             && ! doNotExtendAuthenticationValues.isEmpty() ) {

            String doNotExtendAuthentication = doNotExtendAuthenticationValues.get(0);
            if (doNotExtendAuthentication != null) {
                try {
                    return Boolean.parseBoolean(doNotExtendAuthentication);
                } catch (Exception ex) {
                    String connectionId = "";
                    Handler handler = request.getHandler();
                    if (handler != null) {
                        connectionId = handler.getId();
                    }

                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "] Incorrect value for '"
                                        + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "' parameter in URL: '"
                                        + request.getURL() + "'. It must have one of the following values: 'true' or 'false' without quotes.");

                    return false;
                }
            }
        }
        return false;
    }

    /**
     * This method remove the doNotExtendAuthentication request parameter from request.
     */
    private void removeDoNotExtendAuthenticationRequestParameter(Request request) {
        String url = request.getURL();
        int first = 0, last = 0;
        boolean immediatelyAfterQuestionMark = false;

        //search for &doNotExtendAuthentication= or ?doNotExtendAuthentication=
        String parameterSearched = "&" +  DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "=";
        first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0,  true);
        if (first == -1) {
            parameterSearched = "?" +  DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "=";
            first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0,  true);

            if (first != -1) {
                first += "?".length();
                parameterSearched = parameterSearched.substring( "?".length() );
                immediatelyAfterQuestionMark = true;
            }
        }

        if (first == -1) {
            //not found any appearance
            return;
        }

        // last starts just after the "name=" text, so the search for the next '&' skips the
        // parameter value. Example: for "/x?a=1&doNotExtendAuthentication=true&b=2", first points
        // at the '&' before the name and last at the '&' before "b", giving "/x?a=1&b=2".
        last = first + parameterSearched.length();

        //call indexOf method with startswith "false" to get the first appearance of "&" from last position
        last = MuseProxyServerUtils.indexOf(url, "&", last,  false);
        if (last != -1) {
            //we have to remove only the parameter=value sequence

            if ( immediatelyAfterQuestionMark ) { //if the doNotExtendAuthentication is immediately after '?'
                // When the parameter directly follows '?', the '&' that ends it is dropped too, so
                // "/x?doNotExtendAuthentication=true&b=2" becomes "/x?b=2" rather than "/x?&b=2".
                last += "&".length();
            }
            url = url.substring(0, first) + url.substring(last);
        } else {
            //we have to remove the last part of URL

            if ( immediatelyAfterQuestionMark ) { //if the doNotExtendAuthentication is immediately after '?'
             //we have to remove the '?'
                first -= "?".length();
            }

            // With no later '&' the rest of the URL is cut off; if the parameter followed '?', the
            // '?' is cut as well, so "/x?doNotExtendAuthentication=true" becomes "/x".
            url = url.substring(0, first);
        }

        // Only the URL is rewritten here; callers recompute the relative path from the request
        // afterwards.
        request.setURL(url);
    }

    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        ProxyMBeanUtil.registerModelMBean(  mbeanServer,
                                            WebModuleRootMBean.mBeanInfo,
                                            this,
                                            rootObjectName + ",name=" + getIdentifier());
    }

    public String getJAASContext() {
        return jaasContext;
    }

    public String getJAASUserGroup() {
        return jaasUserGroup;
    }

    /**
     * This module never fails the serial check.
     */
    protected boolean verifyMuseProxySerial()
                                         throws Exception {
        return true;
    }
}
