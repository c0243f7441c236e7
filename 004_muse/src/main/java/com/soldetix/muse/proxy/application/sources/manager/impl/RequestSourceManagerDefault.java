package com.soldetix.muse.proxy.application.sources.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.manager.RequestSourceManager;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.application.sources.modules.SourceModule;
import com.soldetix.muse.proxy.authentication.session.GroupAuthentication;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;

/**
 * The default request source manager.
 *
 */
public class RequestSourceManagerDefault extends RequestSourceManager {

	/**
	 * The constructor.
	 * @param requestParameters the request parameters
	 * @param source  the source
	 * @param parentWebContext the parent web context
	 * @param clientSession  the client session
	 * @param webModule the web module
	 * @param groupAuthentication the current group authentication
	 */
    public RequestSourceManagerDefault(RequestParameters requestParameters,
									   SourceData 		 source,
									   WebContext 		 parentWebContext,
									   ClientSession 	 clientSession,
									   WebModule 		 webModule,
									   GroupAuthentication   groupAuthentication) {

		super(requestParameters, source, parentWebContext, clientSession, webModule, groupAuthentication);
	}


	/**
	 * Process the response for the client.
	 *
	 * @exception Exception
	 */
	public void process() throws Exception {

		// get the source module data
		SourceModuleData  sourceModuleData = source.getModule();

		// get the source module class
		Class<SourceModule> sourceModuleClass = null;
		// Module classes are loaded through the source modules manager's loader, not the caller's,
		// so classes that only that loader can see are still found.
		ICEClassLoader classLoader = MuseProxy.getProxySourceModulesManager().getClassLoader();

		try {
			sourceModuleClass = (Class<SourceModule>)classLoader.loadClass(sourceModuleData.getModuleClassName());
		} catch (ClassNotFoundException e) {
			// throw a custom exception if the class is not found
			throw new Exception(
				"Source Request Module class \"" +
				sourceModuleData.getModuleClassName() +
				"\" cannot be loaded: " + e.getMessage()
			);
		}

		// Guards against a class loader that returns null instead of throwing
		// ClassNotFoundException.
		if (sourceModuleClass == null) {
			throw new Exception("Source Request Module class \"null\" cannot be loaded.");
		}

		// create an instance for the source module class
		try {
			// construct the init parameters and types
			Class<?>[] intArgsClass = new Class<?>[] { RequestParameters.class,
													SourceModuleData.class,
													WebContext.class,
													WebModule.class };

			// The order must match intArgsClass, because modules are required to expose a public
			// constructor of exactly this signature, or NoSuchMethodException is thrown.
			Object[] initHandlerParameters = new Object[] {	this.requestParameters,
															sourceModuleData,
															this.parentWebContext,
															this.webModule };

			// construct the object
			Constructor<?> intArgsConstructor = sourceModuleClass.getConstructor(intArgsClass);
			SourceModule sourceModule = (SourceModule)intArgsConstructor.newInstance(initHandlerParameters);

			// get the application code
			int appCode = ((WebContextApplication)this.parentWebContext).getCode();

			// get the group code
			String groupCodeStr = this.groupAuthentication.getAuthenticationGroupID();

			int grpCode = -1;

			// be sure that the group ID is an integer
			try {
				// A missing or non-numeric group ID becomes -1 instead of aborting the request; a
				// null string also throws NumberFormatException here.
				grpCode = Integer.valueOf(groupCodeStr);
			} catch (NumberFormatException nfe) {
				grpCode = -1;
			}

			// get the source code
			int srcCode = this.source.getCode();

			// generate a specific navigation session identifier
			String navSession = this.clientSession.generateNavigationSessionID(appCode, grpCode, srcCode);

			// retry 10 times to assure that an unique session is identified
			for (int i = 0; i < 10; i++) {
				// After ten collisions the last generated ID is used even if it still clashes, so
				// uniqueness is attempted, not guaranteed.
				if (this.clientSession.getNavigationSession(navSession) != null) {

					// regenerate a new navigation session identifier
					navSession = this.clientSession.generateNavigationSessionID(appCode, grpCode, srcCode);
				} else {

					break;
				}
			}

			// add the navigation session to the client session
			NavigationSession navigationSession = this.clientSession.addNavigationSession(navSession);

			// set some additional data from the authentication
			navigationSession.setProperty("SOURCE_ID", this.source.getIdentifier());

			// process the module
			sourceModule.process(navigationSession);

			// The empty default keeps the log line well formed when the handler chain is
			// incomplete.
			String  parentHandlerId = "";

			if (parentWebContext!=null && parentWebContext.getParentRequestHandler()!=null  && parentWebContext.getParentRequestHandler().getParentHandler()!=null){
				parentHandlerId = parentWebContext.getParentRequestHandler().getParentHandler().getId();
			}

			MuseProxy.log(
				4,
				this,
				"[connection.id=" + parentHandlerId + "][navigationSession.id=" +
				navigationSession.getSessionID(false) +
				"] Created new NavigationSession to handle the Source request."
			);

			WebContextAuthentication webContextAuthentication = null;
			// The metadata object is also the lock that other users of the web contexts must hold.
			synchronized(clientSession.getWebContextsMetadata()){

				// get web context authentication
				webContextAuthentication = this.clientSession.getWebContextsMetadata().getWebContextAuthentication(this.webModule);
			}
			// verify the existence of web context authentication
			if (webContextAuthentication == null) {
				throw new Exception("Unexpected Exception: The web context authentication is \"null\".");
			}

			// get the current existent authentication token, if any
			AuthenticationToken authenticationToken = null;
			// Check and create happen under one lock, so concurrent source requests for the same
			// web context share a single token instead of each storing its own.
			synchronized(webContextAuthentication) {

				authenticationToken = (AuthenticationToken)webContextAuthentication
					.getAuthenticationResult()
					.getAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN");

				if (authenticationToken == null) {
					//if authentication token is null force creation

					// create the authentication token
					authenticationToken = MuseProxy
						.getAuthenticationTokensManager()
						.getAuthenticationTokenFactory()
						.createAuthenticationToken();

					webContextAuthentication.getAuthenticationResult()
						.setAuthenticationProperty(
							"REWRITTEN_LINKS_AUTHENTICATION_TOKEN",
							authenticationToken);
				}
			}

			// This runs after sourceModule.process, so the token value overrides any
			// AUTHENTICATION_TOKEN the module set.
			navigationSession.setProperty(
				"AUTHENTICATION_TOKEN",
				authenticationToken.getTokenValue(true));

			String isInternal = (String)navigationSession.getProperty(
				RequestSourceManager.IS_INTERNAL_APPLICATION_REQUEST,
				false
			);

			// An internal application request must already have its request data from the module;
			// without it the redirect would lead nowhere useful.
			if (isInternal != null && "true".equals(isInternal) &&
				navigationSession.getProperty(
					"APPLICATION_REQUEST_DATA",
					false
				) == null
			) {
				throw new Exception("Unexpected Exception: The application request data was not created yet!");
			}
			if (webModule!=null) {
				// The protocol of the incoming request is saved so that the reply builders prefer
				// it over recomputing it.
				navigationSession.setProperty("START_PROTO", MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest()));
			}

			// A missing Type3 property parses as false, which selects the path-based redirect.
			boolean type3 = Boolean.valueOf((String)navigationSession.getProperty("Type3", true));

			if (type3) {
				// construct the response
				this.constructRewrittenRedirectReply3(navigationSession);
			} else{
				this.constructRewrittenRedirectReply(navigationSession);
			}

			return;
		} catch (NoSuchMethodException e) {

			// throw a custom exception if the class could not be constructed
			throw new Exception(
				"Source Request Module class '" +
				sourceModuleClass +
				"' cannot be instantiated: " + e.getMessage()
			);
		} catch (Exception e) {

			// re-throw the catched exception
			throw e;
		}
	}

	/**
	 * Get the proxy address.
	 *
	 * @param navigationSession the navigation session
	 *
	 * @return the proxy address
	 * @exception Exception
	 */
	private String getProxyAddress(NavigationSession navigationSession) throws Exception {

		// Host header first, then the session's MyHostAddress as fallback; a missing client
		// session is an error.
		Request request = null;
		if (webModule!=null) {
			request = webModule.getHandledRequest();
		}
		String  proxyFQDN = null;

		if (request!=null){
			proxyFQDN = request.getHeaderField("Host");
		}

		if (proxyFQDN == null) {

			// try to get the navigation session's parent to see if there is already a client session

			ClientSession cSession = navigationSession.getParent();

			if (cSession == null) {

				throw new Exception("Cannot identify a Client Session.");
			} else {

				proxyFQDN = (String)cSession.getProperty("", "MyHostAddress");
			}
		}

		return proxyFQDN;
	}

	/**
	 * Construct the response for the client.
	 *
	 * @param navigationSession the navigation session
	 *
	 * @exception Exception
	 */
	private void constructRewrittenRedirectReply(NavigationSession navigationSession) throws Exception {

		// get the original URL
		String url  = navigationSession.getOriginalURL();

		// The target protocol comes from the original URL, http by default, with an https prefix
		// checked case-insensitively.
		String protocol = "http";

		if (url != null && MuseProxyServerUtils.startsWith(url, "https", 0, true)) {

			protocol = "https";
		}

		StringBuilder locationBuilder = new StringBuilder();
		String mnmProto = "http";

		if (navigationSession.getProperty("START_PROTO", true)!=null){
			mnmProto = (String)navigationSession.getProperty("START_PROTO", true);
		}else if (webModule!=null) {
			mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
		}

		String ifHttp = (String)navigationSession.getProperty("IF_HTTP", false);
		String ifHttps = (String)navigationSession.getProperty("IF_HTTPS", true);

		mnmProto=MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);

		// An absolute proxy URL is added only when the protocol changes; otherwise the Location
		// stays relative to the current host.
		if (webModule!=null && !mnmProto.equals(MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest()))){
			// add the proxy address
			String proxyFQDN = this.getProxyAddress(navigationSession);
			if (proxyFQDN!=null && proxyFQDN.trim().length()>0){
				locationBuilder.append(mnmProto + "://").append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));
			}
		}

		// add the proxy identifier
		String museProxyID = (String)navigationSession.getProperty("ID", true);

		if (museProxyID != null && museProxyID.length() > 0) {
			locationBuilder.append("/" + Constants.getProperty("ID_KEYWORD") + "=" + museProxyID);
		}

		// add the application session identifier
		locationBuilder
			.append("/" + Constants.getProperty("MNM_SESSION_KEYWORD") + "=" + navigationSession.getSessionID(true));


		// add the target protocol
		locationBuilder.append("/" + Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + protocol);

		// add the target host
		try {
			// URLEncoder throws NullPointerException if the target host property is missing; only
			// an unsupported encoding falls back to the raw value.
			locationBuilder
				.append(
					"/" + Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + URLEncoder.encode(
						(String)navigationSession.getProperty(RequestSourceManager.APPLICATION_TARGET_HOST, true),
						MuseProxyServerUtils.DEFAULT_ENCODING
					)
				);
		} catch (UnsupportedEncodingException e) {
			// retry without encoding
			locationBuilder
				.append(
					"/" + Constants.getProperty("MUSE_HOST_KEYWORD") + "=" +
					navigationSession.getProperty(RequestSourceManager.APPLICATION_TARGET_HOST, true)
				);
		}

		// add the target path
		locationBuilder
			.append(
				"/" + Constants.getProperty("MUSE_PATH_KEYWORD") +
				navigationSession.getProperty(RequestSourceManager.APPLICATION_TARGET_PATH, true)
			);

		// construct the redirect reply
		this.constructRedirectReply(locationBuilder.toString());
	}

	/**
	 * Construct the response for the client.
	 *
	 * @param navigationSession the navigation session
	 *
	 * @exception Exception
	 */
	private void constructRewrittenRedirectReply3(NavigationSession navigationSession) throws Exception {
		// get the original URL
		String url  = navigationSession.getOriginalURL();

		// Builds a host-name link: session, proxy ID, the "y" marker, protocol and target host
		// become labels in front of the proxy's name, with the path appended.
		String protocol = "http";

		if (url != null && MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
			protocol = "https";
		}

		StringBuilder locationBuilder = new StringBuilder();

		String mnmProto = "http";

		if (navigationSession.getProperty("START_PROTO", true)!=null){
			mnmProto = (String)navigationSession.getProperty("START_PROTO", true);
		}else if (webModule!=null) {
			mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
		}

		String ifHttp = (String)navigationSession.getProperty("IF_HTTP", false);
		String ifHttps = (String)navigationSession.getProperty("IF_HTTPS", true);

		mnmProto=MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);

		// host-name links use '-' instead of '.' for https
		char sep = '.';

		if ("https".equals(mnmProto)) {
			sep = '-';
		}

		String  museProxyID = (String)navigationSession.getProperty("ID", true);
		if (museProxyID!=null && museProxyID.trim().length()>0){
			if ("https".equals(mnmProto)) {
				museProxyID = MuseProxyServerUtils.changePeriods(museProxyID);
			}
			museProxyID = museProxyID + sep;
		}else{
			museProxyID = "";
		}

		// add the application session identifier
		locationBuilder.append(navigationSession.getSessionID(true) + sep + museProxyID + "y" + sep);

		// add the target protocol
		locationBuilder.append(protocol + sep);

		// add the target host/port
		String host = (String)navigationSession.getProperty(RequestSourceManager.APPLICATION_TARGET_HOST, true);

		// An explicit default port is dropped; any other port becomes a ".p" label, for example
		// "example.com:8080" gives "example.com.p8080". A missing target host throws
		// NullPointerException here.
		int colIndex = host.indexOf(":");
		if (colIndex!=-1){
			String port = (host.substring(colIndex+1));
			if (("80".equals(port) && "http".equals(protocol)) || ("443".equals(port) && "https".equals(protocol))){ //port 80 with http or 443 with https
				host = host.substring(0,colIndex);
			}else{
				host=host.substring(0,colIndex) + ".p" + port;
			}
		}
		if (sep=='.') {
			locationBuilder.append(host + '.');
		} else{
			locationBuilder.append(MuseProxyServerUtils.changePeriods(host) + '.');
		}

		String proxyFQDN = this.getProxyAddress(navigationSession);
		if (proxyFQDN!=null && proxyFQDN.trim().length()>0){
			locationBuilder.append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));
			locationBuilder.append(navigationSession.getProperty(RequestSourceManager.APPLICATION_TARGET_PATH, true));
			// The scheme is prepended last because it is chosen after the proxy host is known;
			// without a proxy host no valid Type 3 link exists.
			locationBuilder.insert(0, mnmProto + "://");

			// construct the redirect reply
			this.constructRedirectReply(locationBuilder.toString());
		}else{
			throw new Exception("Proxy by Host name (Type 3 Links) works only with a fully qualified domain name for the proxy.");
		}

	}

	/**
	 * Construct the basic redirection response for the client.
	 *
	 * @param location the new location
	 */
	private void constructRedirectReply(String location) {

		// construct the response
		this.reply = new Reply();
		// The Location header does the redirect; the HTML body is only a fallback for clients that
		// do not follow it.
		this.reply.setStatusLine("HTTP/1.0 302 Object moved");
		this.reply.addHeaderField("Location", location);

		String content = "<html><head><title>Object moved</title></head>" +
					"<body>\r\n" +
					"<h2>Object moved to <a href='" + escapeHtml(location) + "'>here</a>.</h2>\r\n" +
					"</body></html>";

		// getBytes() uses the platform default charset.
		this.reply.setContent(new ByteArrayInputStream(content.getBytes()));
		this.reply.setHeaderField("Pragma", "no-cache");
	}

	/**
	 * Encode a text for use inside an HTML attribute value.
	 *
	 * @param text the text to encode
	 *
	 * @return the encoded text
	 */
	private static String escapeHtml(String text) {

		// Null maps to empty so the anchor stays well formed.
		if (text == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// The single quote must be escaped because the href attribute above is delimited
				// with single quotes.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
