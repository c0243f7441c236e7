/*
 * Decides, for one proxied request, whether its navigation session ID can be used, and if not,
 * builds the reply that replaces normal handling. processRequest runs first. It looks up the ID in
 * the client session, may generate a new ID, and checks the native site URL against the session's
 * rewriting pattern, storing one of four outcomes. processResult then turns any outcome other than
 * SUCCESS into a redirect or error reply, chosen by the configured options; an expired session may
 * first be cloned from another client. getReply returns that reply, and each instance is bound to
 * one request.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingNavigationManager;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class processes the MNMSessionID keyword if it exists in the URL.
 */
public class NavigationSessionProcessor {

	/**
	 * Stylesheet file names, resolved against the parent web context's stylesheets directory when
	 * an error reply is built.
	 */
	public static final String DEFAULT_ON_EXPIRY_ERROR_STYLESHEET = "OnExpiryError.xsl";
	public static final String DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET = "OnMissingIdError.xsl";
	public static final String DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET = "OnUrlMatchFailError.xsl";

	/**
	 * SUCCESS is set by the constructor; processRequest replaces it with one of the other three
	 * and stops at that point.
	 */
	public static enum NavigationSessionProcessingResult { SUCCESS, NAVIGATION_SESSION_HAS_EXPIRED, NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL, NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL };
	/**
	 * LOGON is the fallback used when the navigation session options give no OnExpiry value.
	 */
	public static enum OnExpiry { REDIRECT, ERROR, LOGON;

		/**
		 * @return all possible values as Strings
		 */
		public static String valuesToString(){
			// Builds a quoted, comma-separated list, so OnExpiry yields ['REDIRECT', 'ERROR',
			// 'LOGON'].
			StringBuilder enumToString = new StringBuilder("[");
			OnExpiry[] values = OnExpiry.values();
			for(int i=0; i<values.length; i++){
				if(i>0){
					enumToString.append(", ");
				}
				enumToString.append("'").append(values[i].toString()).append("'");
			}
			enumToString.append("]");
			return enumToString.toString();
		}
	};
	/**
	 * REDIRECT is the fallback used when the options give no OnMissingID value.
	 */
	public static enum OnMissingID { REDIRECT, ERROR;

		/**
		 * @return all possible values as Strings
		 */
		public static String valuesToString(){
			StringBuilder enumToString = new StringBuilder("[");
			OnMissingID[] values = OnMissingID.values();
			for(int i=0; i<values.length; i++){
				if(i>0){
					enumToString.append(", ");
				}
				enumToString.append("'").append(values[i].toString()).append("'");
			}
			enumToString.append("]");
			return enumToString.toString();
		}
	};
	/**
	 * REDIRECT is the fallback used when the options give no OnUrlMatchFail value.
	 */
	public static enum OnUrlMatchFail { REDIRECT, ERROR;

		/**
		 * @return all possible values as Strings
		 */
		public static String valuesToString(){
			StringBuilder enumToString = new StringBuilder("[");
			OnUrlMatchFail[] values = OnUrlMatchFail.values();
			for(int i=0; i<values.length; i++){
				if(i>0){
					enumToString.append(", ");
				}
				enumToString.append("'").append(values[i].toString()).append("'");
			}
			enumToString.append("]");
			return enumToString.toString();
		}
	};

	/**
	 * The webModule is used for constructing the redirect and error replies.
	 * 
	 * @param webModule
	 * @param processedRequest
	 */
	public NavigationSessionProcessor(WebModule webModule, Request processedRequest){
		this.webModule = webModule;
		this.processedRequest = processedRequest;
		// Starting at SUCCESS means processResult returns false and builds no reply if
		// processRequest is never called or finds no problem.
		this.navigationSessionProcessingResult = NavigationSessionProcessingResult.SUCCESS;
	}

	/**
	 * Process the MNM_SESSION_KEYWORD keyword. A new navigation session is created only if
	 * the MUSE_HOST or MNM_SESSION keyword is present on the request.
	 */
	public void processRequest(){

		// A new ID may be generated only when the host or session keyword attribute is present; a
		// session keyword present but empty still enables it.
		boolean processingEnabled = false;
		if( processedRequest.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD")) != null ||
			processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD")) != null ){

			processingEnabled = true;
		}

		String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
		// Kept in a field so that later steps and error messages use it; the block at 151 may
		// replace it with a generated ID.
		navigationSessionID = (String)processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));

		// A non-empty ID must already exist in this client's own table, looked up by exact key.
		if( navigationSessionID != null && navigationSessionID.length() > 0 ){

			NavigationSession navigationSession = null;
			ClientSession clientSession = processedRequest.getSession();

			if( clientSession != null ){

				Hashtable<String, NavigationSession> clientNavigationSessions = clientSession.getNavigationSessions();

				if( clientNavigationSessions != null ){

					navigationSession = clientNavigationSessions.get(navigationSessionID);

					if( navigationSession != null ){

						// The ID is registered on the request only when the lookup finds a
						// session.
						processedRequest.setNavigationSessionID(navigationSessionID);
					}
				}
			}

			//the NavigationSession has expired
			if( navigationSession == null ){

				// No client session, no table and an unknown ID all land here alike; processResult
				// may later adopt the session from another client.
				navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED;
				return;
			}
		}

		// Reached only when the request carries no ID or an empty one, since the expired case has
		// already returned.
		if(((navigationSessionID == null || navigationSessionID.length() == 0) && processingEnabled) ){

			/*
			 * Muse Proxy is configured not to generate new MNMSessionIDs automatically for 
			 * every user and required MNMSessionIDs to be present in all Type2 links accessed.
			 */
			if(	processedRequest.getAttribute("RequireRedirectToOriginalSite") != null && 
				processedRequest.getAttribute("RequireRedirectToOriginalSite").equals("true") ){
					
				navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL;
				return;

			}else{

				//there is no MNMSessionID you need to create one for the new ServerRequest
				navigationSessionID = generateNavigationSessionID(processedRequest);

				if( navigationSessionID != null ){

					processedRequest.setAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
				}

				processedRequest.setNavigationSessionID(navigationSessionID);
			}

			NavigationSession navigationSession = processedRequest.getNavigationSession(true);
			
			//the NavigationSession needs the ClientSession's address if is not set
			if( navigationSession.getParent().getHostAddress() == null && processedRequest.getClient() != null ){
				
				// The client's socket address is copied to the owning client session only if it
				// has none yet.
				navigationSession.getParent().setHostAddress(processedRequest.getClient().getSocket().getInetAddress().getHostAddress());
			}
		}
		
		//check the rewriting patterns
		NavigationSession navigationSession = processedRequest.getNavigationSession(true);

		// Runs for found and newly generated sessions alike.
		if( navigationSession != null ){

			// The default pattern is stored on the session, so later requests on it reuse that
			// value; it is read again at 198 to use what the session now holds.
			String rewritingPattern = (String)navigationSession.getProperty("REWRITING_PATTERN", true);
			
			if( rewritingPattern == null ){
				
				String defaultRewritingPattern = MuseProxyServerUtils.getRewritingPatternDefaultValue(processedRequest);
				navigationSession.setProperty("REWRITING_PATTERN", defaultRewritingPattern);
			}

			rewritingPattern = (String)navigationSession.getProperty("REWRITING_PATTERN", true);
			
			// With no native site URL there is nothing to match, so the result stays SUCCESS.
			if( rewritingPattern != null && nativeSiteURL != null && nativeSiteURL.length() > 0 ){

				if( !MuseProxyServerUtils.matchRewritingPatterns(processedRequest, nativeSiteURL, rewritingPattern) ){

					navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL;
					return;
				}
			}
		}
	}

	/**
	 * Together with resultValue, these make processResult return its first answer on every later
	 * call.
	 */
	private boolean processedResult = false;
	private boolean resultValue = false;
	
	/**
	 * Constructs an appropriate reply based on the configuration.
	 * 
	 * @return whether to construct a result Reply or not
	 * @throws MuseProxySerialLimitReachedException
	 */
	public boolean processResult() throws MuseProxySerialLimitReachedException {
		
		// A repeat call builds no second reply, so cloning, statistics logging and reply
		// construction happen at most once per instance.
		if( processedResult ){
			
			//the method was already called
			return resultValue;
		}
		
		processedResult = true;
		resultValue = this.processResultInternal();
		
		return resultValue;
	}
	
	/**
	 * Constructs an appropriate reply based on the configuration.
	 * 
	 * @return whether to construct a result Reply or not
	 * @throws MuseProxySerialLimitReachedException
	 */
	private boolean processResultInternal() throws MuseProxySerialLimitReachedException {

		// Success needs no reply; the caller carries on with normal handling.
		if( NavigationSessionProcessingResult.SUCCESS.equals(navigationSessionProcessingResult) ){

			return false;
		}

		// The options may be absent; each branch below then falls back to its enum default.
		NavigationSessionOptions navigationSessionOptions = (NavigationSessionOptions)MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");
		
		if( NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED.equals(navigationSessionProcessingResult) ){
			
			return processNavigationSessionHasExpiredResult(navigationSessionOptions);

		}else if( NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL.equals(navigationSessionProcessingResult) ){

			// REDIRECT sends the client to the native site URL, and ERROR serves the missing-ID
			// stylesheet.
			OnMissingID onMissingID = OnMissingID.REDIRECT;
			
			if( navigationSessionOptions != null && navigationSessionOptions.getOnMissingID() != null ){

				onMissingID = navigationSessionOptions.getOnMissingID();
			}

			if( OnMissingID.REDIRECT.equals( onMissingID ) ){

				constructRedirectReply();
				return true;

			}else if( OnMissingID.ERROR.equals( onMissingID ) ){

				WebContext parentWebContext = webModule.getParentWebContext();
				File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET);

				// No ID exists in this case, so an empty string is passed as the session ID
				// parameter.
				constructRedirectErrorReply("", "The Navigation Session is missing from URL.", stylesheetFile);
				return true;
			}
			
		}else if( NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL.equals(navigationSessionProcessingResult) ){
			
			OnUrlMatchFail onUrlMatchFail = OnUrlMatchFail.REDIRECT;
			
			if( navigationSessionOptions != null && navigationSessionOptions.getOnUrlMatchFail() != null ){

				onUrlMatchFail = navigationSessionOptions.getOnUrlMatchFail();
			}
			
			if( OnUrlMatchFail.REDIRECT.equals( onUrlMatchFail ) ){

				constructRedirectReply();
				return true;

			}else if( OnUrlMatchFail.ERROR.equals( onUrlMatchFail ) ){

				WebContext parentWebContext = webModule.getParentWebContext();
				File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET);

				// The current ID is included both in the message and as the NAVIGATION_SESSION_ID
				// parameter.
				constructRedirectErrorReply(navigationSessionID, "The rewritting patterns for \"" + navigationSessionID + "\" Navigation Session do not match the URL.", stylesheetFile);
				return true;
			}
		}

		return false;
	}

	/**
	 * Processes the situation when a Client Session is trying to access a Navigation Session which is expired or doesn't exists.
	 * 
	 * @param navigationSessionOptions
	 * 
	 * @return whether to construct a result Reply or not
	 * @throws MuseProxySerialLimitReachedException
	 */
	private boolean processNavigationSessionHasExpiredResult(NavigationSessionOptions navigationSessionOptions) throws MuseProxySerialLimitReachedException{
		
		// 0 turns cloning off entirely; a negative value allows cloning with no limit, because the
		// limit check below requires a value above 0.
		int maxSubsequentClients = MuseProxy.getOptions().getInteger("MAX_SUBSEQUENT_CLIENTS");
		
		if( maxSubsequentClients != 0 ){
			
			// Read from the request attribute; it equals the field here, because the expired path
			// returns before any ID is generated.
			String navigationSessionID = (String)processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
			// Searches every client session, so a Type 2 link issued to another client can be
			// adopted by this one.
			NavigationSession navigationSession = MuseProxy.getSessionManager().getNavigationSessionFromAnyClientSession(navigationSessionID);
			ClientSession currentClientSession = processedRequest.getSession();

			if( navigationSession != null && currentClientSession != null ){

				Set<String> clientSessionsCloned = navigationSession.getClientSessionsUsingThisClonedNavigationSession();
				
				boolean canCloneSession = true;
				boolean currentClientSessionAlreadyInClonedSessions = false;
				
				// Membership is read under the set's own lock; the size check at 336 reads it
				// without the lock.
				synchronized(clientSessionsCloned){
				
					currentClientSessionAlreadyInClonedSessions = clientSessionsCloned.contains(currentClientSession.getSessionID());
				}
				
				
				// A client already in the set may clone again whatever the limit. Example: with a
				// limit of 2 and two other sessions in the set, 2+1 > 2, so cloning is refused and
				// the OnExpiry handling below applies.
				if( !currentClientSessionAlreadyInClonedSessions && 
							maxSubsequentClients > 0 &&
									(clientSessionsCloned.size()+1) > maxSubsequentClients ){
					
					canCloneSession = false;
					
					String parentHandlerId = webModule.getParentHandlerId();
					
					if( parentHandlerId == null ){
					
						parentHandlerId = "";
					}
					
					MuseProxy.log(2, this, "[connection.id="+parentHandlerId+"] Maximum number of clients allowed to navigate on Type 2 links generated by another Client '"+maxSubsequentClients+"' has been reached for the Navigation Session having the '"+navigationSessionID+"' ID.");
				}
				
				if( canCloneSession ){
					
					String navigationSessionCloneID = null;
					
					// IDs of 9 (with group) or 8 (without group) characters carry the application, group and source codes
					if( navigationSessionID.length() != 9 &&
							navigationSessionID.length() != 8 ){
						
						// Other lengths get a fresh ID with no codes carried over.
						navigationSessionCloneID = currentClientSession.generateNavigationSessionID();
						
					}else{
						
						// Example: "ABCDEFGHI" gives app "AB", group "C" and source "DE";
						// "ABCDEFGH" gives app "AB", no group and source "CD".
						String app = navigationSessionID.substring(0, 2);
						
						String grp = "";
						String src = "";
						
						if(navigationSessionID.length() == 9){
	
							grp = navigationSessionID.substring(2, 3);
							src = navigationSessionID.substring(3, 5);
							
						}else{
							
							src = navigationSessionID.substring(2, 4);
						}
						
						navigationSessionCloneID = currentClientSession.generateNavigationSessionID(app, grp, src);
					}
					
					NavigationSession navigationSessionClone = null;
					
					try {
						
						// A failed clone is logged and treated like refused cloning, so control
						// falls through to the OnExpiry handling.
						navigationSessionClone = navigationSession.clone(navigationSessionCloneID);
						
					} catch (Exception e) {
						
						String parentHandlerId = webModule.getParentHandlerId();
						if( parentHandlerId == null ){
						
							parentHandlerId = "";
						}
						
						MuseProxy.log(1, this, "[connection.id="+parentHandlerId+"] Cannot clone Navigation Session '"+navigationSessionID+"': "+MuseProxyUtils.getStackTrace(e));
					}
					
					if( navigationSessionClone != null ){
						
						synchronized(clientSessionsCloned){
							
							// The client is recorded as a user of this session, so later requests
							// from it skip the limit check.
							clientSessionsCloned.add(currentClientSession.getSessionID());
						}
						
						// The clone is reparented and registered in the current client session
						// before the redirect points at its ID.
						navigationSessionClone.setParent(currentClientSession);
						currentClientSession.addNavigationSession(processedRequest, navigationSessionClone);

						MuseProxy.getStatistics().log(200, this, "289", navigationSessionCloneID, navigationSessionID);

						String requestedLocation = (String)processedRequest.getAttribute("RequestedLocation");
						
						// The property is held as a string; Boolean.valueOf is true only for
						// "true", ignoring case, and false for null.
						String type3 = (String)navigationSession.getProperty("Type3", true);
						if(Boolean.valueOf(type3)){
								
							String mnmHP = (String) processedRequest.getAttribute("NavigationManagerAddress");

							// A Type 3 URL cannot be rebuilt without the navigation manager
							// address, so an error reply with the expiry stylesheet is served
							// instead.
							if(mnmHP == null ){

								WebContext parentWebContext = webModule.getParentWebContext();
								File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);

								constructRedirectErrorReply(navigationSessionID, "The \""+navigationSessionID+"\" Navigation Session subsequent request cannot be fulfilled.", stylesheetFile);
								return true;
							}

							String targetURL = processedRequest.getURL();

							// The markers carry the clone's ID, plus the proxy ID and content type
							// when the request has them, into the rewritten URL.
							HashMap<String,String> markers = new HashMap<String,String>();
							markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionCloneID);
							String proxyID = (String)processedRequest.getAttribute(Constants.getProperty("ID_KEYWORD"));
							String contentType = (String)processedRequest.getAttribute(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"));

							if(proxyID != null)
								markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
							if(contentType != null)
								markers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"), contentType);

							requestedLocation = MuseProxyServerUtils.rewriteMNMUrl3(targetURL, markers, mnmHP, MuseProxyServerUtils.getProtocolForRequest(processedRequest),null,null);

						}else{

							// Type 2 path: the "/<keyword>=<old ID>" segment of the requested
							// location is swapped for "/<keyword>=<clone ID>".
							String sessionPrefix = "/"+Constants.getProperty("MNM_SESSION_KEYWORD")+"=";
							requestedLocation = requestedLocation.replace(sessionPrefix+navigationSessionID, sessionPrefix+navigationSessionCloneID);
						}

						// The client session is validated before the redirect reply to the clone's
						// URL is built.
						webModule.validateClientSession();
						this.constructRedirectReply(requestedLocation);

						return true;
					}
				}
			}
		}

		// Reached when cloning is off, refused or failed, or when no client holds the session.
		OnExpiry onExpiry = OnExpiry.LOGON;
		
		if( navigationSessionOptions != null && navigationSessionOptions.getOnExpiry() != null ){

			onExpiry = navigationSessionOptions.getOnExpiry();
		}
		
		if( OnExpiry.LOGON.equals( onExpiry ) ){

			// LOGON tries to send the client back through the application's source entry point.
			constructAppSrcReply();
			return true;

		}else if( OnExpiry.REDIRECT.equals( onExpiry ) ){

			constructRedirectReply();
			return true;

		}else if( OnExpiry.ERROR.equals( onExpiry ) ){

			WebContext parentWebContext = webModule.getParentWebContext();
			File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);

			constructRedirectErrorReply(navigationSessionID, "The \""+navigationSessionID+"\" Navigation Session is not valid or has expired.", stylesheetFile);
			return true;
		}
		
		return false;
	}

	/**
	 * Will create redirect reply to the native site URL.
	 */
	private void constructRedirectReply(){
		
		String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
		// If the native site URL is null, the request's URL and Location are left as they are.
		constructRedirectReply(nativeSiteURL);
	}

	/**
	 * Will create redirect reply with url to app source or original site url.
	 */
	private void constructAppSrcReply(){
		
		// Null IDs and IDs of length 7 or over 9 get a plain redirect. Lengths 8 and 9 are
		// decoded; shorter IDs that cannot supply the slices reach the IndexOutOfBoundsException
		// handler.
		String navigationSessionID = (String)processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
		if(navigationSessionID==null || (navigationSessionID.length() == 7 ||
				navigationSessionID.length() > 9 ) ){

			constructRedirectReply();
			return;

		}

		try{

			String mnmAddress = (String)processedRequest.getAttribute( "NavigationManagerAddress" );
			// Without a navigation manager address no application URL can be built.
			if(mnmAddress ==null){
				constructRedirectReply();
				return;
			}

			String proto = MuseProxyServerUtils.getProtocolForRequest(processedRequest);
			String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");

			// Same layout as the clone path: 8 characters give app and source, 9 give app, group
			// and source.
			String appCode = navigationSessionID.substring(0, 2);
			String srcCode = "";
			String grpCode = "";
			String grpParameter = "";
			if(navigationSessionID.length() == 8){
				srcCode = navigationSessionID.substring(2, 4);
			}else{
				grpCode = navigationSessionID.substring(2, 3);
				srcCode = navigationSessionID.substring(3, 5);
			}

			// The codes are parsed as base 36; "0Z" gives 35, and any other character throws
			// NumberFormatException, which is caught at 581.
			int appCodeInt = Integer.valueOf(appCode, 36);
			int srcCodeInt = Integer.valueOf(srcCode, 36);
			int grpCodeInt = -1;
			// Only a 9-character ID adds groupID to the query string.
			if(grpCode != ""){
				grpCodeInt = Integer.valueOf(grpCode, 36);
				grpParameter = "groupID="+grpCodeInt+"&";
			}

			WebContextApplication wca = ApplicationsRefresher.getInstance().getContextApplicationByCode(appCodeInt);
			// If the application or source code is unknown, the client is redirected to the native
			// site URL.
			if(wca == null){
				constructRedirectReply(nativeSiteURL);
				return;
			}

			SourceData srcData = ApplicationsRefresher.getSourceInAppByCode(wca, srcCodeInt);
			if(srcData == null){
				constructRedirectReply(nativeSiteURL);
				return;
			}
			
			String appSrcUrl = null;
			String theApp = null;
			try{
				//get the root path of the application's first web module
				Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
				Iterator iterator = wmc.iterator();
				if (iterator.hasNext()) {
					WebModule webModule = (WebModule) iterator.next();
					theApp = webModule.getRootPath();
				}
			} catch (Throwable t) {
				// Any failure while reading the web modules falls back to the identifier-based
				// path below.
				theApp = null;
			}
		
			//no root path available, use the application identifier instead
			if (theApp == null) {
				try {
					// The application identifier forms the path, and the native URL is URL-encoded
					// into qurl; the force parameter marks the request as outside navigation
					// manager handling.
					appSrcUrl = proto + "://" + mnmAddress + "/" + URLEncoder.encode(wca.getIdentifier(), "UTF-8") + "?" + grpParameter + "action=source&sourceID=" + URLEncoder.encode(srcData.getIdentifier(), "UTF-8") + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&qurl=" + URLEncoder.encode(nativeSiteURL, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					// if URL encoding fails use defaults
					appSrcUrl = proto + "://" + mnmAddress + "/" + wca.getIdentifier() + "?" + grpParameter + "action=source&sourceID=" + srcData.getIdentifier() + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&url=" + nativeSiteURL ;
				}
			} else {
				try {
				// The first web module's root path is appended as it stands, directly after the
				// navigation manager address.
				appSrcUrl = proto+"://"+mnmAddress+theApp+"?"+grpParameter+"action=source&sourceID="+ URLEncoder.encode(srcData.getIdentifier(), "UTF-8") + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&qurl=" + URLEncoder.encode(nativeSiteURL, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					// if URL encoding fails use defaults
					appSrcUrl = proto+"://"+mnmAddress+theApp+"?"+grpParameter+"action=source&sourceID="+ srcData.getIdentifier() + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&url=" + nativeSiteURL ;
				}
			}
			constructRedirectReply(appSrcUrl);

		}catch(NumberFormatException nfe){
			// Codes that are not valid base 36 fall back to a plain native-URL redirect.
			constructRedirectReply();
		}catch(IndexOutOfBoundsException e){

			// Too-short IDs cannot give the application and source codes, so the expiry error page
			// is served.
			WebContext parentWebContext =  webModule.getParentWebContext();
			File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);

			constructRedirectErrorReply(
					navigationSessionID,
					"The \""+navigationSessionID+"\" Navigation Session is not valid or has expired - cannot reconstruct application and source URL.",
					stylesheetFile
				);
		}
	}
	/**
	 * The web module builds its redirect from the request state, so the URL and Location attribute
	 * must be set before the call; a null URL leaves both unchanged.
	 */
	private void constructRedirectReply(String redirectURL) {
		
		if(redirectURL != null){
			
			this.processedRequest.setURL(redirectURL);
			this.processedRequest.setAttribute("Location", redirectURL);
		}
		
		resultReply = webModule.constructRedirectReply(processedRequest);
	}

	private void constructRedirectErrorReply(String navigationSessionId, String defaultMessage, File stylesheetFile){

		// The request URL is reset to the native site URL, which also serves as the error page's
		// redirect target (possibly null).
		String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");

		if( nativeSiteURL != null ){
			
			this.processedRequest.setURL(nativeSiteURL);
		}

		// A null stylesheet falls back to ProxyError.xsl in the same directory.
		if( stylesheetFile == null ){

			WebContext parentWebContext = webModule.getParentWebContext();
			stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), "ProxyError.xsl");
		}
		
		// Always an HTTP 400 tagged with the owning handler's ID; initHttpErrorReply must run
		// before getReplyWithContent.
		HttpError newHttpError = new HttpError(webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getId(), 400, defaultMessage, stylesheetFile.getAbsolutePath());
		newHttpError.setErrorRedirectURL(nativeSiteURL);
		newHttpError.addCustomParameter("NAVIGATION_SESSION_ID", navigationSessionId);
		newHttpError.initHttpErrorReply();
		
		this.resultReply =  newHttpError.getReplyWithContent();
	}

	/**
	 *
	 * Generates a new navigation session ID for a client Session.
	 * Method supports only a limit of 10 attempts to generate a valid ID.
	 *
	 * @param request current processed request
	 * @return MNMSessionID upon success or null on fail
	 */
	private String generateNavigationSessionID(Request request){

		// Without a client session no ID can be checked, so the result is null.
		ClientSession clientSession = request.getSession();

		if( clientSession != null ){

			String navSessID = clientSession.generateNavigationSessionID();
			int i = 0;

			// Up to ten candidates are checked; a candidate is returned as soon as the session
			// lookup gives null, and after ten collisions the method returns null.
			while( i < 10 ){

				NavigationSession navigationSession = clientSession.getNavigationSession(navSessID, false);

				if( navigationSession == null ){

					return navSessID;

				}else{

					navSessID = clientSession.generateNavigationSessionID();
				}
				i++;
			}
		}

		return null;
	}

	/**
	 * Returns Request process result.
	 *
	 * @return the processing result
	 */
	public NavigationSessionProcessingResult getResult(){

		// Valid only after processRequest; before it, this stays at the constructor's SUCCESS.
		return navigationSessionProcessingResult;
	}

	/**
	 * Returns Request's constructed reply.
	 *
	 * @return constructed Reply or null if no reply was constructed
	 */
	public Reply getReply(){

		// Stays null until processResult builds a reply for a result other than SUCCESS.
		return resultReply;
	}

	private WebModule webModule = null;

	private Request processedRequest = null;
	/**
	 * Holds the ID from the request, or the one generated in processRequest; error messages read
	 * it.
	 */
	private String navigationSessionID = null;
	private NavigationSessionProcessingResult navigationSessionProcessingResult = null;
	/**
	 * Set only by the construct methods, and the last one called wins.
	 */
	private Reply resultReply = null;
}
