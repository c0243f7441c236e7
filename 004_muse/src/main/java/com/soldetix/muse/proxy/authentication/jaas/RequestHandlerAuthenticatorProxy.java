package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEBase64;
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
 * Contains the business rules, strategy, logic and code specific
 * for JAASAuthenticatorProxy
 *
 *
 */
public class RequestHandlerAuthenticatorProxy {
	/**
	 * The possible results of a method used to handle a proxy request
	 */
	public enum RequestHandlerAuthenticationResult {SUCCESS, FAILED, ERROR};

    /**
     * Request attribute used for storing a key, which is used as key for storing an authorization item inside the 
     * list of authorization entries that are kept for a period of time inside the cache of proxy request objects
     * that were already authorized.
     */
    public final static String REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY = "AuthorizedCacheKey";

    /**
     * The proxy request handler object this object is bound to. 
     */
    protected RequestHandler requestHandler = null;
    
    /**
     * The cache that stores the authorized proxy request objects
     */
    protected AuthorizedCacheProxy authorizedCache = null;

    /**
     * The JAAS context and JAAS user group - found in the same mapping file used for filtering,
     * whenever preProcessRequest() method of this class is called 
     * this values are set to the mapped values found by calling method getRequestAuthenticationContext()
     */
    protected String jaasContext, jaasUserGroup;

    /**
     * The list of request mappings used to detect the JAAS Context to be used when 
     * performing the authorization for each proxy request
     */
    protected List<RequestMappingProxy> requestMappingsList;
    
    /** 
     * Constructor for the class
     * 
     * @param requestHandler the proxy request handler object this object is bound to.
     * @param authorizedCache the cache that stores the authorized proxy request objects
     * @param requestMappingsList the list of request mappings used to detect the JAAS Context to be used when 
     * performing the authorization for each proxy request
     *     
     */
    public RequestHandlerAuthenticatorProxy(RequestHandler requestHandler, AuthorizedCacheProxy authorizedCache, List<RequestMappingProxy> requestMappingsList) {
        this.requestHandler = requestHandler;
        this.authorizedCache = authorizedCache;
        this.requestMappingsList = requestMappingsList;
    }
    
    /**
	 * Manipulates the supplied Request, fetching details about current JAAS context and JAAS user group
	 * @param request the request object to be manipulated 
	 */
    protected void preProcessRequest (Request request) throws RequestAuthenticationException
    {
        // Credentials from an earlier pass are cleared first, and the header is read and removed,
        // so the context's default user set below only fills in when the client sent none.
        extractAccessDetailsFromRequest(request);    	         
    	
        RequestAuthenticationContext requestAuthenticationContext = getRequestAuthenticationContext(request);
       
        // getRequestAuthenticationContext throws rather than returning null, so this return only
        // guards; jaasContext and jaasUserGroup then keep their previous values.
        if ( requestAuthenticationContext == null ) return;
        
        jaasContext = requestAuthenticationContext.getJaasContext();
        jaasUserGroup = requestAuthenticationContext.getJaasUserGroup();
        
        // A default user name is applied only when no name came from the header; a header name is
        // never overwritten by the mapping.
        String tmpUserId = (String)request.getAttribute("ThisProxyAuthorizationUserName");
        if (tmpUserId == null && requestAuthenticationContext.getDefaultJaasUserName() != null)
        {
            request.setAttribute("ThisProxyAuthorizationUserName", requestAuthenticationContext.getDefaultJaasUserName());
            request.setAttribute("ThisProxyAuthorizationUserPassword", requestAuthenticationContext.getDefaultJaasUserPassword());
        }
        
    }        
    /**
	 * Authenticates the given proxy request
	 * @param request the request object to be authenticated
	 * @return true if the proxy request is authenticated, false otherwise
	 */
    public boolean handleRequest (Request request) throws RequestAuthenticationException {
    	
    	return authenticateRequest(request);
    }

    /**
     * The order matters: preProcessRequest sets jaasContext and jaasUserGroup, which authorize()
     * reads through fields, so it must run before the cache lookup and the JAAS call.
     */
    private boolean authenticateRequest(Request request) throws RequestAuthenticationException {
        preProcessRequest(request);     
        String userIpAddress = "";
        // The client, socket or address may be missing here, so the address stays empty for the
        // statistics entry; authorize() does not make this check.
        if(request.getClient() != null && request.getClient().getSocket() != null && request.getClient().getSocket().getInetAddress() != null) {
            userIpAddress = request.getClient().getSocket().getInetAddress().getHostAddress();
        }
        String parentHandlerId = "";
        if(requestHandler.getParentHandler() != null) {
            parentHandlerId = requestHandler.getParentHandler().getId();
        }
        MuseProxy.getStatistics().log(300, this, "310", parentHandlerId, (String)request.getAttribute("ThisProxyAuthorizationUserName"), userIpAddress);     
        
    	boolean authorizedRequest = false;
        boolean requestIsAlreadyAuthorized = false;
        
        // The lookup also computes the cache key and stores it on the request, so the later
        // getValidity call and the "390" statistics entry see the same key.
        requestIsAlreadyAuthorized = isAuthorizedRequest(request);

        long validityPeriod = 0;
        
        if (requestIsAlreadyAuthorized == false){
        	
            MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Entry which corresponds to the request containing the URL: \"" + request.getURL() + "\" is not in cache or expired.");
            // Passing true means a successful JAAS login is added to the cache, so the next
            // request with the same key skips authentication.
            authorizedRequest = authorize(request, jaasContext, true);
        }
        else
        {   
            authorizedRequest = true;
        
            String cacheKey = (String)request.getAttribute(REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY);
            validityPeriod = authorizedCache.getValidity(cacheKey);
            MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Authorization still valid for " + authorizedCache.getValidity(cacheKey) + " milliseconds for the key: \"" + cacheKey + "\".");
        }
        
        if (authorizedRequest == false)
        {
            MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Authentication for the request containing the URL: \"" + request.getURL() + "\" has failed.");
        }     

        int numberOfAuthCacheKeys = 0;
        // This null check differs from the rest of the method, which already dereferenced
        // authorizedCache through isAuthorizedRequest.
        if(authorizedCache != null) {
            numberOfAuthCacheKeys = authorizedCache.getNumberOfEntries();
        }
        MuseProxy.getStatistics().log(300, this, "390", parentHandlerId, (String)request.getAttribute("AuthorizedCacheKey"), ""+numberOfAuthCacheKeys, ""+authorizedRequest, ""+requestIsAlreadyAuthorized, ""+validityPeriod);
        return authorizedRequest;
    }
    
    /**
	 * Uses JAAS authentication for the proxy request 
	 * @param request request object that will be authenticated
	 * @return true if the proxy request is authenticated, false otherwise
	 */

	public boolean authorize(Request request, String requestJAASContext, boolean rememberRequest) throws RequestAuthenticationException {
		boolean authorizedRequest = false;
		String parentHandlerId = "";
		
		if(requestHandler.getParentHandler() != null) {
			parentHandlerId = requestHandler.getParentHandler().getId();
		}

		String requestUserName = (String)request.getAttribute("ThisProxyAuthorizationUserName");
		String requestUserPassword = (String)request.getAttribute("ThisProxyAuthorizationUserPassword");
		String requestUserGroup = jaasUserGroup;
		// Unlike authenticateRequest, this dereferences client, socket and address without checks,
		// so a request without a socket fails here.
		String requestUserAddress = request.getClient().getSocket().getInetAddress().getHostAddress();
		String requestUserPort = "" + request.getPort();

        // With no credentials, the JAAS context name serves as the user name with an empty
        // password, so context-level modules can still decide.
        if (requestUserName == null){
        	requestUserName = requestJAASContext;
        	requestUserPassword = "";
        }
 
        Authenticator authenticator = new Authenticator();
        authenticator.setConnectionId(parentHandlerId);
        authenticator.setJaasContext(requestJAASContext);
        authenticator.setUserName(requestUserName);
        authenticator.setUserPassword(requestUserPassword);
        authenticator.setUserAddress(requestUserAddress);
        authenticator.setUserGroup(requestUserGroup);
        authenticator.setRemotePort(requestUserPort);
        
        AuthenticationResult authenticationResult = authenticator.authenticateUser();
        if (authenticationResult.isAuthenticated()){
        	ICESubject subject = (ICESubject)authenticationResult.getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT"); 
        	
        	AuthorizationEntry authorizedEntry = new AuthorizationEntry(subject);

            // The key comes from the request attribute if one is already set, so it matches the
            // key used in the cache lookup.
            String authorizedCacheKey = computeAuthorizedCacheKey(request, true);
            // compute authorized cache key
        	if (rememberRequest && authorizedCache.isAuthorized(authorizedCacheKey) == false){
        		synchronized (authorizedCache){
            		authorizedCache.addEntry(authorizedCacheKey, authorizedEntry);
        		}
        	}
        	authorizedRequest = true;
        }
        
		return authorizedRequest;
	}
	
    /**
     * <p>Checks this object's authorization cache for determining if the requesting user already
     * authenticated itself or not.</p>
     * 
     * 
     * @param request the request object generated by the requesting user
     * 
     * @return true if the requesting user is already authenticated (meaning it has an entry in the cache), 
     * false otherwise 
     */
    protected boolean isAuthorizedRequest(Request request) {
    	String authorizedCacheKey = computeAuthorizedCacheKey(request, true);

    	boolean authorized = false;

    	if (authorizedCache.isAuthorized(authorizedCacheKey))
    		authorized = true;

    	return authorized;

    }

    /**
     * <p>Computes and returns the cache key for a given proxy request object.</p>
     * 
     * <p>The returned key is obtained from the request object {@link com.soldetix.muse.proxy.core.Request#getAttribute(String)} 
     * method. If no previous key was associated with the request object the key is computed by calling 
     * {@link AuthorizedCacheProxy#computeCacheKey} method.</p>
     * 
     * <p>If the computed key will be never used again you should consider setting <code>saveToRequest</code> 
     * parameter to false in order to avoid storing it in the given request object and thereby allowing the key
     * to be garbage collected soon.</p>
     * 
     * @param request the request for which the key is returned
     * @param saveToRequest if true the computed key is saved in the request object. If a key was previously
     * attributed then it is returned unchanged     
     * 
     * @return the computed key
     */
    public String computeAuthorizedCacheKey(Request request, boolean saveToRequest) {
        
        String authorizedCacheKey = (String)request.getAttribute(REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY);
        // A stored non-empty key is returned at once; saveToRequest then has no effect and the
        // cache is not consulted again.
        if (authorizedCacheKey != null && authorizedCacheKey.length() > 0) return authorizedCacheKey;
	          
        // When saveToRequest is false the key is recomputed on every call that finds no stored
        // attribute.
        authorizedCacheKey = authorizedCache.computeCacheKey(this, request);
        if (saveToRequest == true) {
            request.setAttribute(REQUEST_ATTRIBUTE_AUTHORIZED_CACHE_KEY, authorizedCacheKey);
        }
        return authorizedCacheKey;
    }

	/**
	 * @return the jaasContext
	 */
	public String getJaasContext() {
		return jaasContext;
	}

	/**
	 * @return the jaasUserGroup
	 */
	public String getJaasUserGroup() {
		return jaasUserGroup;
	}
    
    
	/**
	 * <p>Extracts the user authorization information from the <code>Proxy-Authorization</code> header
	 * of the current proxy request object. The information is stored into the current proxy request
	 * object as attributes, and the header is removed from that object.
	 * </p>
	 * <p>
	 * In order to ensure that no wrong or old authorization information is used when authorizing
	 * the request by this object the following existing attributes are also removed from it:
	 * <ul>
	 * <li><code>ThisProxyAuthorizationUserName</code></li>
	 * <li><code>ThisProxyAuthorizationUserPassword</code></li>
	 * </ul>
	 * </p>
	 * 
	 * @param request the current proxy request object
	 */
	private void extractAccessDetailsFromRequest(Request request) {

	    // These are cleared before the header check, so a request without the header ends up with
	    // no user name unless a mapping default supplies one.
	    request.removeAttribute("ThisProxyAuthorizationUserName");
        request.removeAttribute("ThisProxyAuthorizationUserPassword");
		
		  if(request.containsHeaderField("Proxy-Authorization") == false) {
			  return;
		  }
		
			try {
				String authorizationHeader = request.getHeaderField("Proxy-Authorization");
				
				if (authorizationHeader == null || authorizationHeader.length() == 0) {
				    String parentHandlerId = "";
					if(requestHandler.getParentHandler() != null) {
						parentHandlerId = requestHandler.getParentHandler().getId();
					}
					MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] Invalid value for " + "Proxy-Authorization" + " header: \"" + authorizationHeader + "\".");
				}
				else {
					String userIDFromHeader = null;
					String userPasswordFromHeader = null;
					
					StringTokenizer st = new StringTokenizer(authorizationHeader, " ");
					// The scheme is matched case-insensitively; any other scheme leaves both
					// values null and no attributes are set, but the header is still removed.
					String type = st.nextToken();
	
					if(type.equalsIgnoreCase("basic")) {
						// The decoded bytes use the platform default charset, so non-ASCII names
						// depend on the JVM setting.
						String decode = new String(ICEBase64.decode(st.nextToken()));
						// Only the colon after the user name separates it from the password:
						// "bob:a:b" gives the password "a:b".
						// "bob:" or "bob" yields an empty password, while ":pw" yields user
						// "pw".
						st = new StringTokenizer(decode, ":");
						userIDFromHeader = st.nextToken();
						if (st.hasMoreTokens()) { // allow usernames with empty password
							userPasswordFromHeader = st.nextToken("").substring(1);
						} else {
							userPasswordFromHeader = new String("");
						}
					}
					if(userIDFromHeader != null && userPasswordFromHeader != null) {
						request.setAttribute("ThisProxyAuthorizationUserName", userIDFromHeader);
						request.setAttribute("ThisProxyAuthorizationUserPassword", userPasswordFromHeader);
					}
				}
			} catch (NoSuchElementException ex) {
				// malformed header: no credentials are extracted
			}
		// Reached on success, on an empty value and after a malformed-header exception, so the
		// credentials never go upstream.
		request.removeHeaderField("Proxy-Authorization");	
	}
	  
	/**
	 * <p>
	 * Identifies and returns the request authentication context for the current proxy request object.<br/>
	 * </p>
	 * <p>
	 * If no request authentication context was identified the method throws a {@link RequestAuthenticationException} exception.
	 * </p>
	 * 
	 * @param request the current proxy request
	 * 
	 * @return the request authentication context that was identified for the proxy request
	 * 
	 * @throws RequestAuthenticationException when no request authentication context was identified for
	 * the request
	 */
	private RequestAuthenticationContext getRequestAuthenticationContext(Request request) throws RequestAuthenticationException {
		
		RequestAuthenticationContext requestAuthenticationContext = null;
		// The mappings are copied under the list's lock and iterated unlocked, so other threads
		// may change the list without breaking this loop.
		List<RequestMappingProxy> clonedRequestMappingsList = new ArrayList<RequestMappingProxy>();
		
		synchronized(requestMappingsList) {
			clonedRequestMappingsList.addAll(requestMappingsList);
		}
		
		for(RequestMappingProxy requestMappingProxy : clonedRequestMappingsList) {
			try	{
				// The first mapping that returns a non-null context wins, so list order sets
				// priority; a mapping that throws is logged and skipped like one that does not
				// match.
				if ((requestAuthenticationContext = requestMappingProxy.getMappedObject(request)) == null) continue;
			}
			catch (Exception e)	{
				String parentHandlerId = "";
				if(requestHandler.getParentHandler() != null) {
					parentHandlerId = requestHandler.getParentHandler().getId();
				}
			    MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(e));
				continue;
			}
			
			break;
		}	
		
		clonedRequestMappingsList.clear();
		clonedRequestMappingsList = null;
		
		if (requestAuthenticationContext == null) throw new RequestAuthenticationException("Cannot assign proxy Request Authentication Context for the request: " + request);
		
		return requestAuthenticationContext;
	}
}
