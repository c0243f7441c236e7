package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.RequestAuthenticationException;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.proxy.RequestAuthenticationContext;
import com.soldetix.muse.proxy.handler.proxy.mapping.RequestMappingProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class implements the authentication functionality of a proxy. The authentication is performed using
 * one of the managing modules (custom plugins).
 */

public class RequestHandlerAuthenticatorProxy
{

    /**
     * The request attribute that holds the computed cache key, so later lookups on the same
     * request reuse it.
     */
    public static final String REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY = "AuthorizedCacheKey";

    /**
     * Reference to the handler posting logs, inform, error messages etc
     */
    protected RequestHandler requestHandler = null;

    /**
     * A cache which keeps track of all the authorized requests. If the request is found authorized then there is no need to make the request go through the authentication process
     */
    protected AuthorizedCacheProxy authorizedCache = null;


        /** The JAAS context to be used for the request */
        protected String jaasContext;
        /** User group used for authentication */
        protected String jaasUserGroup;
        // property used to store all request mappings for the current authenticator
        protected List<RequestMappingProxy> requestMappingsList;


    /**
     * Constructs the request authenticator with its handler, authorized cache and request mappings
     */

    public RequestHandlerAuthenticatorProxy(RequestHandler requestHandler, AuthorizedCacheProxy authorizedCache, List<RequestMappingProxy> requestMappingsList)
    {
        this.requestHandler = requestHandler;
        this.authorizedCache = authorizedCache;
        this.requestMappingsList = requestMappingsList;
    }

    /**
     * The method which initializes the variables which will be used by the request authenticator.
     */
    protected void preProcessRequest(Request request) throws RequestAuthenticationException {
        
        // This must run first: it clears any user name and password already on the request and
        // sets them only from a Basic header, so the defaults below apply only when the header
        // gave no user name.
        extractAccessDetailsFromRequest(request);

        RequestAuthenticationContext requestAuthenticationContext = getRequestAuthenticationContext(request);

        if (requestAuthenticationContext == null) {
            return;
        }

        // These fields stay set on this instance and are what authenticateRequest later passes to
        // authorize.
        jaasContext = requestAuthenticationContext.getJaasContext();
        jaasUserGroup = requestAuthenticationContext.getJaasUserGroup();


        String tmpUserId = (String) request.getAttribute("ThisProxyAuthorizationUserName");
        // The default password is set together with the default name, even when it is null.
        if (tmpUserId == null && requestAuthenticationContext.getDefaultJaasUserName() != null) {
            request.setAttribute("ThisProxyAuthorizationUserName", requestAuthenticationContext.getDefaultJaasUserName());
            request.setAttribute("ThisProxyAuthorizationUserPassword", requestAuthenticationContext.getDefaultJaasUserPassword());
        }
    }

    public boolean handleRequest(Request request) throws RequestAuthenticationException{
        return authenticateRequest(request);
    }

    /**
     * The method which initiates the authentication process of a request.
     */
    private boolean authenticateRequest(Request request) throws RequestAuthenticationException {

        // This must run before the cache check, because the user name and password it settles are
        // part of the cache key.
        preProcessRequest(request);

        String userIpAddress = "";
        if (request.getClient() != null && request.getClient().getSocket() != null && request.getClient().getInetAddress() != null) {
            userIpAddress = request.getClient().getInetAddress().getHostAddress();
        }

        String parentHandlerId = "";        

        if (requestHandler.getParentHandler() != null) {
            parentHandlerId = requestHandler.getParentHandler().getId();
        }        
        MuseProxy.getStatistics().log(300, this, "310", parentHandlerId, (String) request.getAttribute("ThisProxyAuthorizationUserName"), userIpAddress);


        boolean authorizedRequest = false;        
        boolean requestIsAlreadyAuthorized = false;

        // This call also stores the computed key on the request, which the cache-hit branch reads
        // back.
        requestIsAlreadyAuthorized = isAuthorizedRequest(request);

        long validityPeriod = 0;
        // A cache miss triggers a full JAAS login and, on success, adds the request to the cache.
        if (!requestIsAlreadyAuthorized) {
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"] Entry which corresponds to the request containing the URL: \""+request.getURL()+"\" is not in cache or expired.");
            authorizedRequest = authorize(request, jaasContext, true);
        }
        else {
           // if it is in authorize cache then it authorized = true
            authorizedRequest = true;
            String cacheKey = (String) request.getAttribute(REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY);
            // validityPeriod stays 0 on a cache miss; on a hit it is the remaining time in ms
            // reported to statistics.
            validityPeriod = authorizedCache.getValidity(cacheKey);
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"] Authorization still valid for "+authorizedCache.getValidity(cacheKey) + " milliseconds for the key: \"" + cacheKey +  "\".");
        }

        if (!authorizedRequest) {           
            MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+"] Authentication for the request containing the URL: \""+request.getURL() + "\" has failed.");

        }

        // get statistics about authorized requests cache
        int numberOfAuthCacheKeys = 0;
        if(authorizedCache != null) {
            numberOfAuthCacheKeys = authorizedCache.getNumberOfEntries();
        }
        MuseProxy.getStatistics().log(300, this, "390", parentHandlerId, (String) request.getAttribute(REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY), ""+numberOfAuthCacheKeys, ""+authorizedRequest, ""+requestIsAlreadyAuthorized, ""+validityPeriod);

        return authorizedRequest;
    }

    /**
     * Authorizes a request by using the information supplied by the user. The user should provide a pair of username - password and optionally the jaas context to be used for authentication.
     * 
     * @param request
     *            request holding all the information about the user (username, user password)
     * @param jaasContext the JAAS context used for authentication
     * @param rememberRequest if true, the authorized request is added to the authorized cache
     * @return true if the request is authorized or false if the request is NOT authorized.
     */
    public boolean authorize(Request request, String jaasContext, boolean rememberRequest) throws RequestAuthenticationException {
        boolean authorizedRequest = false;

        String parentHandlerId = "";
        if (requestHandler.getParentHandler() != null) {
            parentHandlerId = requestHandler.getParentHandler().getId();
        }

        String requestUserName = (String) request.getAttribute("ThisProxyAuthorizationUserName");
        String requestUserPassword = (String) request.getAttribute("ThisProxyAuthorizationUserPassword");
        String requestUserGroup = jaasUserGroup;
        // The address is read without the null checks used elsewhere, so the request must have a
        // client with an address by this point.
        String requestUserAddress = request.getClient().getInetAddress().getHostAddress();
        String requestUserPort = "" + request.getPort();

        // With no credentials at all, the JAAS context name is used as the user name with an empty
        // password.
        if (requestUserName == null) {
            requestUserName = jaasContext;
            requestUserPassword = "";
        }

        Authenticator authenticator = new Authenticator();

        authenticator.setConnectionId(parentHandlerId);
        authenticator.setJaasContext(jaasContext);
        authenticator.setUserName(requestUserName);
        authenticator.setUserPassword(requestUserPassword);
        authenticator.setUserAddress(requestUserAddress);
        authenticator.setUserGroup(requestUserGroup);
        authenticator.setRemotePort(requestUserPort);

        AuthenticationResult authenticationResult = authenticator.authenticateUser();

        if (authenticationResult.isAuthenticated()) {

            ICESubject subject = (ICESubject) authenticationResult.getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT");

            AuthorizationEntry authorizedEntry = new AuthorizationEntry(subject);

            // The key is computed from the request, not from the subject, so it matches the key
            // isAuthorizedRequest used for the same request.
            String authorizedCacheKey = computeAuthorizedCacheKey(request, true);
            // isAuthorized removes an expired entry before returning false, so addEntry then
            // stores a fresh one instead of skipping the existing key.
            if (rememberRequest && !authorizedCache.isAuthorized(authorizedCacheKey)) {
                synchronized (authorizedCache) {
                    authorizedCache.addEntry(authorizedCacheKey, authorizedEntry);
                }
            }

            authorizedRequest = true;            

        }

        return authorizedRequest;
    }

    
    /**
     * Returns true if the request is authorized meaning it already passed through an authorization process.
     * 
     * @param request request that is being authorized.
     * @return boolean true if the request is in the authorize cache.
     */
    protected boolean isAuthorizedRequest(Request request) {
        String authorizedCacheKey = computeAuthorizedCacheKey(request, true);
        boolean authorized = false;
        if (authorizedCache.isAuthorized(authorizedCacheKey)) {
            authorized = true;
        }
        return authorized;
    }

    /**
     * Computes a unique key associated with a request which should be put in the authorized cache.
     */
    public String computeAuthorizedCacheKey(Request request, boolean saveToRequest) {

        // a key already stored on the request is reused
        String authorizedCacheKey = (String) request.getAttribute(REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY);

        // An empty stored key is treated as absent and recomputed.
        if (authorizedCacheKey != null && authorizedCacheKey.length() > 0) {
            return authorizedCacheKey;
        }

        authorizedCacheKey = authorizedCache.computeCacheKey(this, request);

        // When saveToRequest is false, the key is recomputed on every call.
        if (saveToRequest) {
            request.setAttribute(REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY, authorizedCacheKey);
        }

        return authorizedCacheKey;
    }


    /**
     * Possible values for the result of the methods from the request authentication process.
     */
    public enum RequestHandlerAuthenticationResult {
        SUCCESS, FAILED, ERROR
    }
    
    public String getJaasContext(){
        return jaasContext;
    }
    
    public String getJaasUserGroup(){
        return jaasUserGroup;
    }

    /**
     * Method extracts user name and password information from the Proxy-Authorization BASIC header of the request.
     * 
     * @param request Request object
     */
    private void extractAccessDetailsFromRequest(Request request) {

        request.removeAttribute("ThisProxyAuthorizationUserName");
        request.removeAttribute("ThisProxyAuthorizationUserPassword");


        if (!request.containsHeaderField("Proxy-Authorization")) {
            return;
        }

        try {
            String authorizationHeader = request.getHeaderField("Proxy-Authorization");

            String userIDFromHeader = null, userPasswordFromHeader = null, type;

            if (authorizationHeader == null || authorizationHeader.length() == 0) {
                String parentHandlerId = "";
                if (requestHandler.getParentHandler() != null) {
                    parentHandlerId = requestHandler.getParentHandler().getId();
                }
                MuseProxy.log(ICELog.ERROR, this, "[connection.id="+parentHandlerId+"] Invalid value for "+"Proxy-Authorization"+" header: \""+authorizationHeader+"\".");
            }
            else {
                // A header with no token after the scheme throws NoSuchElementException, which is
                // caught below and leaves both attributes unset. A scheme other than basic also
                // leaves them unset.
                StringTokenizer st = new StringTokenizer(authorizationHeader, " ");
                type = st.nextToken();

                if (type.equalsIgnoreCase("basic")) {
                    String decode = new String(ICEBase64.decode(st.nextToken()));
                    st = new StringTokenizer(decode, ":");
                    userIDFromHeader = st.nextToken();

                    if (st.hasMoreTokens()) {
                        // nextToken("") returns the rest of the string, starting at the colon;
                        // e.g. "user:pa:ss" gives the password "pa:ss". "user:" has no further
                        // token and gives "".
                        userPasswordFromHeader = st.nextToken("").substring(1);
                    }
                    else {
                        userPasswordFromHeader = new String("");
                    }
                }

                if (userIDFromHeader != null && userPasswordFromHeader != null) {
                    request.setAttribute("ThisProxyAuthorizationUserName", userIDFromHeader);
                    request.setAttribute("ThisProxyAuthorizationUserPassword", userPasswordFromHeader);
                }
            }
        }
        catch (NoSuchElementException e) {

        }

        // the header field will not be sent to next handler and thus to the resource server
        request.removeHeaderField("Proxy-Authorization");
    }
    
    private RequestAuthenticationContext getRequestAuthenticationContext(Request request) throws RequestAuthenticationException {

        RequestAuthenticationContext requestAuthenticationContext = null;

        // the registered request mappings list is copied under lock so it is not iterated while being modified
        List<RequestMappingProxy> clonedRequestMappingsList = new ArrayList<RequestMappingProxy>();
        synchronized (requestMappingsList) {
            clonedRequestMappingsList.addAll(requestMappingsList);
        }

        for (RequestMappingProxy requestMappingProxy : clonedRequestMappingsList) {

            try {
                // The first mapping that returns a context wins, so list order sets priority; a
                // mapping that throws is logged and skipped.
                requestAuthenticationContext = requestMappingProxy.getMappedObject(request);
                // when the request authentication context is found, we leave the for loop
                if(requestAuthenticationContext == null) {
                    continue;
                }
                break;
            }
            catch(Exception e) {

                String parentHandlerId = "";
                if (requestHandler.getParentHandler() != null) {
                    parentHandlerId = requestHandler.getParentHandler().getId();
                }
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id="+parentHandlerId+"] " + MuseProxyServerUtils.getStackTrace(e));
                // continue the search with the next request mapping from the list
            }
        }
        clonedRequestMappingsList.clear();
        clonedRequestMappingsList = null;

        if (requestAuthenticationContext == null) {
            // When no mapping matches, the request is rejected by exception rather than treated as
            // unauthenticated.
            throw new RequestAuthenticationException("Cannot assign proxy Request Authentication Context for the request: " + request);
        }

        return requestAuthenticationContext;
    }
}
