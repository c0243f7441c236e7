/*
 * Builds the administrator's Ajax responses: constructPage fills the inherited adminPageDocument
 * and stores the result in pageContent, which getPage returns as UTF-8 bytes, so constructPage
 * must run first. A multipart/form-data body is handled as a license key file upload that is
 * validated, installed and rendered as HTML. Any other request is dispatched on its first "action"
 * value to admin tools such as token handling, refresh and restart commands, shortcut testing,
 * password encryption, HMAC link building and regular expression testing. Branches that render a
 * stylesheet set pageContent with a text/html Content-Type; otherwise the document is sent as
 * text/xml.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.ICEBase64;
import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.util.PasswordsXmlManager;
import com.soldetix.muse.proxy.handler.web.context.administrator.request.MultipartRequest;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.parameters.AppHttpRequestParametersParser;
import com.soldetix.muse.proxy.update.Updater;
import com.soldetix.muse.proxy.util.MuseProxyDateUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.serial.InvalidMuseProxySerialException;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class that will generate the Ajax content.
 */
public class AjaxReply extends WebModuleAdministratorPage {

	/**
	 * The reply whose Content-Type header is set to match whatever ends up in pageContent; it is
	 * also handed to PasswordsXmlManager for the passwords XML actions.
	 */
	private Reply reply = null;
	/**
	 * The rendered response body; it stays null until a branch renders a stylesheet or
	 * constructPage falls back to serializing the document, and getPage returns null while it is
	 * unset.
	 */
	private String pageContent = null;

	/**
	 * File name used for the uploaded license file when the multipart part carries no "filename"
	 * property or an empty one.
	 */
	private static final String DEFAULT_SERIAL_FILENAME = "serial.properties";

	/**
	 * Defines the number of days within which a warning about the expiration of the serial
	 * will be shown.
	 */
	public static final int EXPIRY_WARNING_DURATION_IN_DAYS = 90;

	/**
	 * Separator for the customParametersOrder value in generateHMACLink; for example "id::user"
	 * splits into "id" and "user". String.split treats it as a regular expression, which matches
	 * literally here since the colon is not a metacharacter.
	 */
	private static final String tokenSplitCustomParametersOrder = "::";

	/**
	 * Constructor. The parameters are filled in in order to be used by the super class methods.
	 */
	public AjaxReply(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply){
		super(webModuleAdministrator, handledRequest);
		// Kept because the page methods set the Content-Type header on this reply after the
		// constructor returns.
		this.reply =reply;
	}

	/**
	 * The method that constructs the page, as required by the super class WebModuleAdministratorPage.
	 */
	@Override
	public void constructPage(){

		// Every branch appends its result nodes under this root, so the XML that is sent or
		// transformed is this one document.
		Element adminRootElement = adminPageDocument.getDocumentElement();

		String message = "<unavailable>";

		String requestContentType = handledRequest.getHeaderField("Content-Type");
		// Multipart bodies are handled only as license uploads; everything else is dispatched on
		// the "action" parameter.
		if (requestContentType != null && MuseProxyServerUtils.startsWith(requestContentType, "multipart/form-data", 0, false) ){

			// Becomes true only when the part named "action" is "updateSerialPropertiesFile" and
			// the upload method returns normally; install failures are reported by that method
			// itself, so this flag guards only against unknown actions and unreadable bodies.
			boolean requestProcessed = false;
			String multipartContentTypeStylesheet = "ProxyAdminAboutLicenseInformationUpdate.xsl";

			MultipartRequest multipartRequest = new MultipartRequest(handledRequest);

			try{

				// The POST body has to be read before getReadParameters can return the parts.
				multipartRequest.readMultipartPOSTData();
				Map<String,MultipartRequest.MultipartRequestParameter> parameters = multipartRequest.getReadParameters();

				MultipartRequest.MultipartRequestParameter actionParameter = parameters.get("action");

				if (actionParameter != null && "updateSerialPropertiesFile".equals(actionParameter.getValue()) ){

					processLicenseUpdateMultipartRequest(handledRequest, parameters);

					multipartContentTypeStylesheet = "ProxyAdminAboutLicenseInformationUpdate.xsl";
					requestProcessed = true;
				}

			}catch(Throwable t){
				// Any Throwable, including failures while reading the body, is only logged here
				// and then reported as "Invalid request." because the flag was never set.
				MuseProxy.log(1, this,"Cannot process request: "+MuseProxyServerUtils.getStackTrace(t));
			}

			if (! requestProcessed){
				adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "Invalid request."));
			}

			// The multipart path always renders with the update stylesheet, even after an error,
			// and this assignment replaces the HTML that constructLicenseInformationPage may
			// already have stored after a successful install; the document keeps the nodes that
			// page added.
			reply.setHeaderField("Content-Type", "text/html");
			pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, multipartContentTypeStylesheet, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

		} else {

			String action = null;

			// Only the first "action" value counts; a missing or unknown action adds no nodes, and
			// the document is then serialized as XML at the end.
			List<String> parameterValues = handledRequest.getParameter("action", true);
			if (parameterValues != null && ! parameterValues.isEmpty()){
				action = parameterValues.get(0);
			}

			if (action != null){

				if (action.equals("getVersion")){

					String name = null;

					parameterValues = handledRequest.getParameter("name", true);
					if (parameterValues != null && ! parameterValues.isEmpty()){
						name = parameterValues.get(0);
					}

					// A missing or empty name adds nothing to the document.
					if (name != null && name.length()>0){

						Updater updater = MuseProxy.getUpdatesManager().getUpdater(name);
						StringBuilder errorBuilder = new StringBuilder();
						// getGlobalPackageVersion returns null on failure and writes the reason
						// into errorBuilder, which becomes an "ERR: " ERROR node; any other result
						// is sent as TARGET_REWRITING_PROXY_VERSION.
						message = updater.getGlobalPackageVersion(errorBuilder);

						if (message == null){
							message = "ERR: "+errorBuilder.toString();
							adminRootElement.appendChild( ProxyUtil.createXmlNode(adminPageDocument, "ERROR", message) );
						} else {
							adminRootElement.appendChild( ProxyUtil.createXmlNode(adminPageDocument, "TARGET_REWRITING_PROXY_VERSION", message) );
						}
					}

				} else if (action.equals("getAuthenticationTimeout")){

				} else if (action.equals("generateAuthenticationToken") ){

					// A new token is created on every call and its value, read with
					// getTokenValue(false), is returned as AUTHENTICATION_TOKEN.
					AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();
					adminRootElement.appendChild( ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TOKEN", authenticationToken.getTokenValue(false)) );

				} else if (action.equals("deleteAuthenticationToken") ){

					List<String> authenticationTokenIdParameters = handledRequest.getParameter("authenticationTokenId", true);
					if (authenticationTokenIdParameters != null && ! authenticationTokenIdParameters.isEmpty()){

						// Only the first authenticationTokenId is removed; without one nothing
						// happens and nothing is returned.
						String authenticationTokenId = authenticationTokenIdParameters.get(0);

						MuseProxy.getAuthenticationTokensManager().removeAuthenticationToken(authenticationTokenId);
						// An empty AUTHENTICATION_TOKEN element is the reply that the removal ran
						// without an exception.
						adminRootElement.appendChild( ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TOKEN", "") );
					}

				} else if (action.equals("proxyPACCacheClean")){

					message = null;

					try{
						MuseProxy.getProxyPACInterpreter().cacheClean();
						message = "The Proxy PAC Cache was cleaned.";
					}catch(Exception e){
						message = "ERR: The Proxy PAC Cache was not cleaned.";
					}

					if (message != null){

						String type = null;

						// An "ERR: " prefix marks failure: it is stripped and turned into
						// type="error", so "ERR: The Proxy PAC Cache was not cleaned." is sent as
						// "The Proxy PAC Cache was not cleaned." with type error; any other
						// message gets type info.
						if (message.startsWith("ERR: ")){
							message = message.substring("ERR: ".length());
							type = "error";
						} else {
							type = "info";
						}

						Node messageNode = ProxyUtil.createXmlNode( adminPageDocument, "MESSAGE", message );
						// createXmlNode is typed to return a Node, so the cast is guarded before
						// the type attribute is set; the same pattern is repeated in the other
						// message branches.
						if (type != null && (messageNode instanceof Element) ){
							((Element) messageNode).setAttribute("type", type);
						}

						adminRootElement.appendChild(messageNode);
					}

				}  else if (action.equals("refreshApplications")){

					message = null;
					boolean successfulRefreshAction = false;

					try{
						// The parent request handler of the enclosing web context is cast to
						// RequestHandlerWeb; a failed cast or any exception from the refresh is
						// logged and reported the same way as a false result.
						RequestHandlerWeb requestHandler = (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();
						successfulRefreshAction = requestHandler.refreshApplicationsNow();
					}catch(Exception e){
						MuseProxy.log(ICELog.ERROR, this,"Applications refresh action has failed:"+MuseProxyServerUtils.getStackTrace(e));
						successfulRefreshAction = false;
					}

					String type = null;
					if (successfulRefreshAction){
						message = "The Applications were refreshed successfully.";
						type = "info";
					}else{
						message = "Applications refresh action has failed. See the log files for more details.";
						type = "error";
					}

					Node messageNode = ProxyUtil.createXmlNode( adminPageDocument, "MESSAGE", message );
					if (type != null && (messageNode instanceof Element) ){
						((Element) messageNode).setAttribute("type", type);
					}

					adminRootElement.appendChild(messageNode);

				} else if (action.equals("updateShortcuts")){

					String appID = null;
					message = null;
					boolean successfulRefreshAction = false;

					List<String> appIDList = handledRequest.getParameter("appID", true);
					if (appIDList != null && ! appIDList.isEmpty()){
						appID = appIDList.get(0);
						// A blank or whitespace-only appID is treated as absent and passed as
						// null, which the message below reports as applying to all the
						// applications.
						if (appID != null && appID.trim().length() == 0 ) appID = null;
					}

					String msgDetails = null;
					try{
						RequestHandlerWeb requestHandler = (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();
						successfulRefreshAction = requestHandler.refreshShortcutsNow(appID);
					}catch(Exception e){
						MuseProxy.log(ICELog.ERROR, this,"Update Shortcuts action has failed:"+MuseProxyServerUtils.getStackTrace(e));
						// The exception text, when present, is shown in brackets, for example
						// "Shortcut URLs update action has failed: [timeout]. See the log files
						// for more details." for a message of "timeout".
						if (e.getMessage() != null) msgDetails = e.getMessage();
						successfulRefreshAction = false;
					}

					String type = null;
					if (successfulRefreshAction){
						message = "The Shortcut URL mappings were updated successfully for "+(appID==null ? "all the applications." : "the application: "+appID+".");
						type = "info";
					}else{
						message = "Shortcut URLs update action has failed"+(msgDetails!=null ? ": ["+msgDetails+"]" : "")+". See the log files for more details.";
						type = "error";
					}

					Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
					if (type != null && (messageNode instanceof Element) ){
						((Element) messageNode).setAttribute("type", type);
					}

					adminRootElement.appendChild(messageNode);

				} else if (action.equals("testShortcut")){

					String epURL = null;
					String appID = null;
					String groupID = null;
					String url = null;
					String errorMessage = null;
					String sourceID = null;
					String explicitSourceID = null;

					List<String> epURLList = handledRequest.getParameter("epURL", true);
					if (epURLList != null && ! epURLList.isEmpty()){
						epURL = epURLList.get(0);
						if (epURL != null && epURL.trim().length() == 0 ) epURL = null;
					}

					// Two modes: without epURL, the application, group and url come from their own
					// parameters, each blank value counting as missing; with epURL, they are
					// derived from that entry point URL.
					if (epURL == null){

						List<String> appIDList = handledRequest.getParameter("appID", true);
						if (appIDList != null && ! appIDList.isEmpty()){
							appID = appIDList.get(0);
							if (appID != null && appID.trim().length() == 0 ) appID = null;
						}

						List<String> groupIDList = handledRequest.getParameter("groupID", true);
						if (groupIDList != null && ! groupIDList.isEmpty()){
							groupID = groupIDList.get(0);
							if (groupID != null && groupID.trim().length() == 0 ) groupID = null;
						}

						List<String> urlList = handledRequest.getParameter("url", true);
						if (urlList != null && ! urlList.isEmpty()){
							url = urlList.get(0);
							if (url != null && url.trim().length() == 0 ) url = null;
						}

					}else{

						// The request is cloned and pointed at epURL so that getAppID and the
						// parameter parser see the entry point as if it had been the incoming
						// request.
						Request req = handledRequest.clone();
						req.setURL(epURL);

						try{
							URL tmpURL = new URL(epURL);
							String host = tmpURL.getHost();
							InetAddress localServerIpAddress = InetAddress.getByName(host);
							req.setLocalServerIpAddress(localServerIpAddress);
							int port = tmpURL.getPort();
							req.setHeaderField("HOST", host+(port!=-1 ? (":"+port) : ""));
						}catch(MalformedURLException me){
						}catch(UnknownHostException e){ // This could happen even for URLs that contain host names!
						}

						try{
							RequestHandlerWeb requestHandler = (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();
							appID = requestHandler.getAppID(req);
							AppHttpRequestParametersParser appRPP = new AppHttpRequestParametersParser();
							appRPP.parseParameters(req);
							groupID = (String)appRPP.getRequestParameters().getParameterFirstValue("groupID");
							url = (String) appRPP.getRequestParameters().getParameterFirstValue("url");
							// The target URL may arrive as "url" or, failing that, "qurl"; an
							// explicit "sourceID" parameter is kept separately and bypasses the
							// lookup below.
							if (url == null) url = (String) appRPP.getRequestParameters().getParameterFirstValue("qurl");
							explicitSourceID = (String) appRPP.getRequestParameters().getParameterFirstValue("sourceID");
						}catch(Exception e){
							// Errors are logged in full and a one-line message, with the exception
							// text when there is one, is kept for the ERROR node.
							MuseProxy.log(ICELog.ERROR, this,"Test Shortcuts action has failed:"+MuseProxyServerUtils.getStackTrace(e));
							if (e.getMessage() != null){
								errorMessage = "Test Shortcuts action has failed: "+e.getMessage();
							}else{
								errorMessage = "Test Shortcuts action has failed. See the log files for more details.";
							}
						}
					}

					// The source lookup needs both an application and a URL; otherwise a
					// mode-specific message asks for them.
					if (appID != null && url != null){

						if (explicitSourceID == null){

							try{
								RequestHandlerWeb requestHandler = (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();
								// getShortcutSourceID returns a source with an available flag; a
								// source that is found but not available is not tested further,
								// and the error names the group, or the default group when groupID
								// is null.
								RequestHandlerWeb.SourceAndGroup response = requestHandler.getShortcutSourceID(appID, url, groupID);
								sourceID = response.sourceID;
								if (sourceID != null && ! response.available ){ // Will not test the sourceID. Just check to be configured in the proper authentication group.
									if (groupID == null){
										errorMessage = "The sourceID "+sourceID+" does not pertain to the default groupID.";
									} else {
										errorMessage = "The sourceID "+sourceID+" does not pertain to the authentication group with ID "+groupID+".";
									}
								}
							}catch(Exception e){
								MuseProxy.log(ICELog.ERROR, this,"Test Shortcuts action has failed:"+MuseProxyServerUtils.getStackTrace(e));

								if (e.getMessage() != null){
									errorMessage = "Test Shortcuts action has failed: "+e.getMessage();
								}else{
									errorMessage = "Test Shortcuts action has failed. See the log files for more details.";
								}
							}

						}else{
							// just inform that explicitSourceID was provided and it will be used.

							errorMessage = "An explicit sourceID, "+explicitSourceID+", was provided and this one will be used.";
						}

					}else{

						if (epURL != null){
							errorMessage ="Application or source url could not be identified from the entry point url porvided.";
						}else{
							errorMessage ="Please provide both application and url parameters.";
						}
					}

					// The fallback errors further down are added only while errorMessage is still
					// null, so at most one ERROR node is produced for this action.
					if (errorMessage != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );
					}

					// The derived application, URL and group are echoed back only in epURL mode,
					// with empty elements for values that could not be derived, so the caller sees
					// what the entry point resolved to.
					if (epURL != null){
						if (appID != null){
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "APPLICATION_ID", appID ) );
						}else{
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "APPLICATION_ID", "" ) );
							if (errorMessage == null) adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", "No Application could be identified." ) );
						}
						if (url != null){
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "URL", url ) );
						}else{
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "URL", "" ) );
							if (errorMessage == null) adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", "No URL parameter could be identified." ) );
						}
						if (groupID != null){
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "GROUP_ID", groupID ) );
						}else{
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "GROUP_ID", "" ) );
							// A found source with no group is reported through an ERROR node
							// stating that the default authentication group applies.
							if (sourceID != null && errorMessage == null){
								adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", "The default authentication groupID is used." ) );
							}
						}
					}
					// SOURCE_ID is always present, empty when no source was found; with an
					// explicit sourceID it stays empty because only the lookup fills sourceID.
					if (sourceID != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "SOURCE_ID", sourceID ) );
					}else{
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "SOURCE_ID", "" ) );
						if (errorMessage == null) adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", "No sourceID could be identified." ) );
					}

				} else if (action.equals("refreshConfig")){

					message = null;
					boolean successfulRefreshConfig = false;

					try{
						RequestHandlerWeb requestHandler = (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();
						// Same reporting pattern as the applications refresh: a false return or
						// any exception gives a type="error" MESSAGE.
						successfulRefreshConfig = requestHandler.refreshConfigNow();
					}catch(Exception e){
						MuseProxy.log(ICELog.ERROR, this,"Main configuration refresh action has failed:"+MuseProxyServerUtils.getStackTrace(e));
						successfulRefreshConfig = false;
					}

					String type = null;
					if (successfulRefreshConfig){
						message = "Main configuration elements permitting refresh were reloaded successfully.";
						type = "info";
					}else{
						message = "Main configuration refresh action has failed. See the log files for more details.";
						type = "error";
					}

					Node messageNode = ProxyUtil.createXmlNode( adminPageDocument, "MESSAGE", message );
					if (type != null && (messageNode instanceof Element) ){
						((Element) messageNode).setAttribute("type", type);
					}

					adminRootElement.appendChild(messageNode);

				} else if (action.equals("restartSE")){

					message = null;
					boolean successfulRestart = false;

					// The static no-argument restartSE is looked up by class name at run time and
					// its Boolean result unboxed; a missing class or method, a failure inside it,
					// or a null result all land in the catch and are reported as failure.
					try{

						// restartSE() is called through reflection
						successfulRestart = (Boolean) Class.forName("com.soldetix.muse.proxy.core.ServletEngineUtil").getMethod("restartSE").invoke(null);

					}catch(Exception e){
						MuseProxy.log(ICELog.ERROR, this,"Restarting the Servlet Engine failed:"+MuseProxyServerUtils.getStackTrace(e));
						successfulRestart = false;
					}

					String type = null;
					if (successfulRestart){
						message = "SSO was restarted.";
						type = "info";
					}else{
						message = "Restarting the Servlet Engine failed. See the log files for more details.";
						type = "error";
					}

					Node messageNode = ProxyUtil.createXmlNode( adminPageDocument, "MESSAGE", message );
					if (type != null && (messageNode instanceof Element) ){
						((Element) messageNode).setAttribute("type", type);
					}

					adminRootElement.appendChild(messageNode);

				} else if (action.equals("encryptPassword")){

					String password = null;
					String algorithm = null;
					String errorMessage = null;
					// Output defaults to Base64; any "encoding" value other than "Base64",
					// compared ignoring case, selects hexadecimal.
					boolean base64 = true;

					List<String> unEncryptedPasswordList = handledRequest.getParameter("password", true);
					if (unEncryptedPasswordList != null && ! unEncryptedPasswordList.isEmpty()){
						password = unEncryptedPasswordList.get(0);
					}

					List<String> algorithmList = handledRequest.getParameter("algorithm", true);
					if (algorithmList != null && ! algorithmList.isEmpty()){
						algorithm = algorithmList.get(0);
					}

					List<String> encodingList = handledRequest.getParameter("encoding", true);
					if (encodingList != null && ! encodingList.isEmpty()){
						if ("Base64".equalsIgnoreCase(encodingList.get(0))){
							base64 = true;
						}else{
							base64 = false;
						}
					}

					// The result starts as the plain input, so an algorithm outside MD5, names
					// starting with SHA, DES and DESede returns the input unchanged.
					String encryptedPassword = password;
					if ( algorithm != null && password != null ) {
						// MD5 and SHA-family names are one-way digests computed by
						// ICEPasswordUtil, either straight to a string or as raw bytes turned into
						// hex; a digest failure is logged and reported as an ERROR node.
						if (algorithm.equals("MD5") || algorithm.startsWith("SHA")){
							try {
								if (base64) {
									encryptedPassword = ICEPasswordUtil.encodeToString(password, algorithm, true);
								} else {
									byte[] encryptedPasswordBytes = ICEPasswordUtil.encode(password, algorithm, false);
									encryptedPassword = ICEPasswordUtil.toHex(encryptedPasswordBytes);
								}

							} catch (Exception e) {
								MuseProxy.getLog().log(ICELog.ERROR, this, "An error occurred while trying to encode the password: " + MuseProxyServerUtils.getStackTrace(e));
								errorMessage = "An error occurred while trying to encode the password.";
							}
						} else if (algorithm.equals("DES") || algorithm.equals("DESede")) {
							try {
								// DES and DESede use a fixed key string sized for the algorithm as
								// the inline notes state; decryptPassword uses the same keys, so
								// changing one side breaks the other.
								String key = ".SoldeTix."; //"DES" should have a 8 characters long key
								if ("DESede".equalsIgnoreCase(algorithm)){
									key = ".SoldeTix..SoldeTix..SoldeTix."; //"DESede" should have a 24 characters long key
								}

								// The password is turned into UTF-16BE bytes before encryption,
								// and decryptPassword decodes with the same charset, so both must
								// stay in step.
								byte[] b = ICEPasswordUtil.encrypt(algorithm, key, password, "UTF-16BE");

								if (base64) {
									encryptedPassword = ICEBase64.encode(b);
								} else {
									encryptedPassword = ICEPasswordUtil.toHex(b);
								}
							} catch (Exception e) {
								MuseProxy.getLog().log(ICELog.ERROR, this, "An error occurred while trying to encode the password: " + MuseProxyServerUtils.getStackTrace(e));
							}
						}

					}else {
						// A missing password or algorithm gives this error; ENCRYPTED_PASSWORD is
						// still added when a password was sent.
						errorMessage = "An error occurred while trying to extract the request parameters.";
					}

					if (errorMessage != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );
					}

					if (encryptedPassword != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ENCRYPTED_PASSWORD", encryptedPassword ) );
					}



				} else if (action.equals("generateHMACLink")){

					String parametersUrl = "";
					String algorithm = null;
					String valueHmac = null;
					String errorMessage = null;
					String secret = null;
					String applicationID = null;
					String proxyURL = null;
					String hmacDigest = null;
					String customParametersOrder = null;
					String url = "";

					// The POST parameters supply the query string values; the other fields are
					// read with getParameter.
					Map<String, List<String>> parameters = handledRequest.getPOSTParameters(true);

					List<String> customParametersOrderList = handledRequest.getParameter("customParametersOrder", true);
					if (customParametersOrderList != null && ! customParametersOrderList.isEmpty()){
						customParametersOrder = customParametersOrderList.get(0);
					}

					// Each POST parameter whose name appears in the "::" list is appended,
					// URL-encoded, once per value; referer, userAddress and userAgent are never
					// included. The map's iteration decides the order and the list only selects
					// names, so a name listed twice is appended twice. Example: list "b::a" with
					// POST a=1 and b="x y", iterated a then b, gives "a=1&b=x+y".
					if ( customParametersOrder != null && ! customParametersOrder.equals("") ){

						String[] order = customParametersOrder.split(tokenSplitCustomParametersOrder);

						for (Map.Entry<String, List<String>> entry : parameters.entrySet()){

							String key = entry.getKey();

							for (int k=0; k < order.length; k++){
								if (key.equals(order[k]) && ! key.equals("referer") && ! key.equals("userAddress") && ! key.equals("userAgent") ){
									for (String value : entry.getValue()){

										try{
											parametersUrl = parametersUrl + "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");

										}catch(UnsupportedEncodingException e){
											//nothing to do
										}
									}
								}
							}
						}

						// Drops the leading "&" added before the first pair.
						if ( ! parametersUrl.equals("") ) parametersUrl = parametersUrl.substring(1);

					}else{
						// A missing or empty order list is an error, though a later
						// mandatory-field check can replace this message.
						errorMessage = "An error occurred while trying to extract Custom parameters fields.";
					}

					List<String> algorithmList = handledRequest.getParameter("algorithm", true);
					if (algorithmList != null && ! algorithmList.isEmpty()){
						algorithm = algorithmList.get(0);
					}

					// A non-empty qurl is URL-encoded and kept as "&qurl=..." to be appended after
					// the signature; without it nothing is appended.
					List<String> urlList = handledRequest.getParameter("qurl", true);
					if (urlList != null && ! urlList.isEmpty()){
						url = urlList.get(0);
						if (url != null && !url.isEmpty()) {
							try{
								url = URLEncoder.encode(url, "UTF-8");

							}catch(UnsupportedEncodingException e){
								//nothing to do
							}
							url = "&qurl=" + url;
						}
					}

					List<String> messageList = handledRequest.getParameter("message", true);
					if (messageList != null && ! messageList.isEmpty()){
						// The "message" field is what gets signed; it is independent of the query
						// string built above.
						valueHmac = messageList.get(0);
					}

					List<String> secretList = handledRequest.getParameter("secret", true);
					if (secretList != null && ! secretList.isEmpty()){
						secret = secretList.get(0);
					}

					List<String> applicationIdList = handledRequest.getParameter("introducedApplicationID", true);
					if (applicationIdList != null && ! applicationIdList.isEmpty()){
						applicationID = applicationIdList.get(0);
					}

					List<String> proxyURLList = handledRequest.getParameter("proxyURL", true);
					if (proxyURLList != null && ! proxyURLList.isEmpty()){
						proxyURL = proxyURLList.get(0);
					}

					// The digest is computed only when algorithm, secret and message are all
					// present.
					if ( algorithm != null && secret != null && valueHmac != null){

						hmacDigest = getHmacDigest(valueHmac, secret, algorithm);
					}

					// Later checks overwrite earlier ones, so only one error is shown, with secret
					// first, then applicationID, then proxyURL, then the custom order; for example
					// missing secret and proxyURL report "Secret field is mandatory.".
					if (proxyURL == null) errorMessage = "Proxy URL field is mandatory.";
					if (applicationID == null) errorMessage = "ApplicationID field is mandatory.";
					if (secret == null) errorMessage = "Secret field is mandatory.";

					if (errorMessage != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );

					}else {

						String theRoot = null;

						try{
							// The link root is the root path of the first web module the
							// application's map yields; any failure, such as an unknown
							// application, falls back to "/" plus the application ID.
							WebContextApplication wca = ApplicationsRefresher.getInstance().getApplications().getApplicationContextByIdentifier(applicationID);
							Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();
							Iterator<WebModule> iterator = wmc.iterator(); 
							if (iterator.hasNext()){
								WebModule webModule = iterator.next();
								theRoot = webModule.getRootPath();
							}
						}catch(Throwable t){
							theRoot = null;
						}

						if (theRoot == null) theRoot = "/" + applicationID;

						String generatedHmacURL = proxyURL + theRoot + "?" + parametersUrl + "&sig=" + hmacDigest + url;

						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "GENERATED_HMAC_DIGEST", hmacDigest ) );
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "GENERATED_LINK_HMAC", generatedHmacURL ) );
					}

				} else if (action.equals("escapeRegexFind")){

					String errorMessage = null;
					String str = handledRequest.getParameter("str", true).get(0);
					String escaped = str;
					if (str != null && ! str.isEmpty() ) {							
						// Pattern.quote wraps the text in \Q and \E so it matches literally, for
						// example "a.b" becomes "\Qa.b\E"; an empty string is returned as is.
						escaped = Pattern.quote(str);
					}

					if (errorMessage != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );

					}else{
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ESCAPED", escaped ) );
					}

				} else if (action.equals("escapeRegexReplace")){

					String errorMessage = null;
					String str = handledRequest.getParameter("str", true).get(0);
					String escaped = str;
					if (str != null && ! str.isEmpty() ) {							
						// Matcher.quoteReplacement escapes backslashes and dollar signs so the
						// text is inserted literally, for example "$1" becomes "\$1".
						escaped = Matcher.quoteReplacement(str);
					}

					if (errorMessage != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );

					}else{
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ESCAPED", escaped ) );
					}

				} else if (action.equals("evaluateRegex")){

					Pattern p = null;
					boolean replaced = false;
					String errorMessage = null;

					// Every field is read as the first value of its parameter; useRF and
					// rewriteByHost are parsed with Boolean.valueOf, so only "true" in any letter
					// case turns them on.
					String input = handledRequest.getParameter("input", true).get(0);
					String find = handledRequest.getParameter("FIND", true).get(0);
					String replace = handledRequest.getParameter("REPLACE", true).get(0);			
					String rewritingPatterns = handledRequest.getParameter("rewritingPatterns", true).get(0);
					String useRF = handledRequest.getParameter("useRF", true).get(0);
					String url = handledRequest.getParameter("url", true).get(0);
					String rewriteByHost = handledRequest.getParameter("rewriteByHost", true).get(0);

					// The plain regex test runs only when input, rewritingPatterns and find are
					// non-empty and useRF is off; with useRF on, the rewriting filter path below
					// is used instead.
					if (input.length()>0 && rewritingPatterns.length() > 0 && find.length()>0 && !Boolean.valueOf(useRF) ) {

						PatternSyntaxException syntaxException = null;
						try{
							p = Pattern.compile(find);
						}catch (PatternSyntaxException e){
							syntaxException = e;
						}

						// A syntax error is logged and reported as an ERROR node, and matching is
						// skipped.
						if (syntaxException != null){
							MuseProxy.log(ICELog.ERROR, this, "Syntax exception for regex: "+MuseProxyServerUtils.getStackTrace(syntaxException));
							errorMessage ="Expression syntax is invalid!";
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );
						}else{							
							Matcher m = p.matcher(input);
							// groupCount comes from the pattern, so it is reported even when
							// nothing matches.
							int groupCount = m.groupCount();

							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "GROUP_COUNT", Integer.toString(groupCount) ) );
							int countMatches = 0;
							Element matchesElement = adminPageDocument.createElement("MATCHES");

							StringBuffer sb = new StringBuffer(); //for replaceAll
							StringBuffer replaceFirst = new StringBuffer(); //for replaceFirst

							while ( m.find() ){

								// appendReplacement adds the text since the previous match plus
								// the expanded replacement to sb. On the first match only, sb is
								// copied and the rest of the input after the match is added,
								// giving the replace-first result: for input "a1b2", find "\d" and
								// replace "#", replaceFirst is "a#" plus "b2", "a#b2", and the
								// loop ends with sb "a#b#", complete after appendTail.
								m.appendReplacement(sb, replace);
								if (!replaced){
									replaceFirst.append(sb).append(input.substring(m.end()));
								}
								replaced = true;
								Element matchElement = adminPageDocument.createElement("MATCH");
								// The groupNumber attribute holds the zero-based match index, not
								// a group number.
								matchElement.setAttribute("groupNumber", String.valueOf(countMatches));

								// Group 0 is the whole match, so groupCount + 1 GROUP elements are
								// written; a group that did not take part gives positions -1 and
								// no text.
								for (int k=0; k < groupCount+1; k++){
									Element valueElement = adminPageDocument.createElement("GROUP");
									valueElement.setAttribute("positionStart", String.valueOf(m.start(k)));
									valueElement.setAttribute("positionEnd", String.valueOf(m.end(k)));
									valueElement.setTextContent(m.group(k));
									matchElement.appendChild(valueElement);
								}

								matchesElement.appendChild(matchElement);
								countMatches ++;
							}
							if(replaced){
								m.appendTail(sb);
								adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "REPLACE_ALL", sb.toString() ) );
								adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "REPLACE_FIRST", replaceFirst.toString() ) );
							}else{
								errorMessage = "No match found!";
								adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "REPLACE_ALL", input ) );
							}

							adminRootElement.appendChild( matchesElement );

							// MATCHES is always appended, possibly empty, while MATCHES_COUNT
							// appears only when there was a match.
							if (countMatches > 0) adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "MATCHES_COUNT", String.valueOf(countMatches) ) );							
						}

						if (errorMessage != null){							
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );
						}			
					}

					// With useRF, the input is run through the rewriting Replacer module, built by
					// reflection from classes loaded by the filter manager's class loader, with
					// FIND and REPLACE taken from the FILTER document built from all request
					// parameters.
					if (Boolean.valueOf(useRF)) {
						try {
							// getParameters must yield a LinkedHashMap for this cast; any other
							// map type throws here and ends in the Throwable handler below.
							LinkedHashMap<String, List<String>> parameters = (LinkedHashMap<String, List<String>>)handledRequest.getParameters(true);


							Document doc = createDocumentFilter(parameters);
							ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();

							Class<?> replacer = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.modules.Replacer");
							Object replacerObject = replacer.newInstance();

							// construct the rewriting filter definition
							Class<?> rewritingFilterDefinitionClass = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.data.RewritingFilterDefinition");
							// The filter definition is built through a constructor made accessible
							// here, with name "Replacer", true, the module class name and no
							// configuration; its configuration is set after parseConfig below.
							Constructor<?> rewritingFilterDefinitionConstructor = rewritingFilterDefinitionClass.getDeclaredConstructor(
									new Class<?>[]{java.lang.String.class, boolean.class, java.lang.String.class, java.lang.String.class, java.lang.Object.class});
							rewritingFilterDefinitionConstructor.setAccessible(true);
							Object rfd = rewritingFilterDefinitionConstructor.newInstance(new Object[]{"Replacer", Boolean.TRUE, "Replacer", "com.soldetix.muse.proxy.filter.navigation.rewriting.modules.Replacer", null});

							Class<?> rewritingInformationClass = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.data.RewritingInformation");
							Object rewritingInformation= rewritingInformationClass.newInstance();

							// An empty url leaves protocol, domain and path unset; a malformed one
							// throws MalformedURLException, whose message is reported.
							URL uri = null;
							if (url.length() > 0) {
								uri = new URL(url);
							}

							Field rewritingInformationField = rewritingInformationClass.getDeclaredField("navigationManagerProtocol");
							// The navigation manager protocol and address come from the admin
							// request itself, through its protocol and Host header.
							rewritingInformationField.set(rewritingInformation, MuseProxyServerUtils.getProtocolForRequest(handledRequest));
							rewritingInformationField = rewritingInformationClass.getDeclaredField("navigationManagerAddress");
							rewritingInformationField.set(rewritingInformation, handledRequest.getHeaderField("Host"));
							rewritingInformationField = rewritingInformationClass.getDeclaredField("rewritingPatterns");
							rewritingInformationField.set(rewritingInformation, rewritingPatterns);
							if (uri != null) {
								rewritingInformationField = rewritingInformationClass.getDeclaredField("protocol");
								rewritingInformationField.set(rewritingInformation, uri.getProtocol());
								rewritingInformationField = rewritingInformationClass.getDeclaredField("domain");
								rewritingInformationField.set(rewritingInformation, uri.getHost());
								rewritingInformationField = rewritingInformationClass.getDeclaredField("path");
								rewritingInformationField.set(rewritingInformation, uri.getPath());
							}
							rewritingInformationField = rewritingInformationClass.getDeclaredField("navigationSessionID");
							// A fixed navigation session ID is set; no session is looked up.
							rewritingInformationField.set(rewritingInformation, "0110w00hb");

							StringBuilder content = new StringBuilder();

							Class<?> MNMRunningModuleNoActionClass = classLoader.loadClass("com.soldetix.muse.proxy.util.navigation.MNMRunningModuleNoAction");
							Object mnmRunningModuleObject = MNMRunningModuleNoActionClass.newInstance();

							Class<?> rewritingFiltersProcessor = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.RewritingFiltersProcessor");
							Method methodRewritingFiltersProcessor = rewritingFiltersProcessor.getMethod("parseConfig", new Class<?>[]{String[].class, Object[].class, Map.class});


							// set configuration of the replacer module
							Object[] objs = (Object[]) methodRewritingFiltersProcessor.invoke(null, new Object[]{new String[]{"Replacer"}, new Object[]{doc}, null});
							// parseConfig is called statically with the single module name
							// "Replacer" and the FILTER document, and its first result becomes the
							// definition's configuration.
							Method rewritingFilterDefinitionSetConfig = rfd.getClass().getMethod("setConfig", new Class<?>[]{Object.class});
							rewritingFilterDefinitionSetConfig.setAccessible(true);
							rewritingFilterDefinitionSetConfig.invoke(rfd, objs[0]);

							Class<?> rewritingFilterClass = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.rewriting.RewritingFilter");

							// These fields are declared on RewritingFilter but set on the Replacer
							// instance, so Field.set requires the Replacer to be a
							// RewritingFilter; they are filled before init is called.
							Field field = rewritingFilterClass.getDeclaredField("rewritingFilterDefinition");
							field.setAccessible(true);
							field.set(replacerObject, rfd);
							field = rewritingFilterClass.getDeclaredField("rewritingInformation");
							field.setAccessible(true);
							field.set(replacerObject, rewritingInformation);
							field = rewritingFilterClass.getDeclaredField("mnmRunningModule");
							field.setAccessible(true);
							field.set(replacerObject, mnmRunningModuleObject);

							// init the replacer module
							Method methodReplacerInit = replacer.getMethod("init");
							methodReplacerInit.setAccessible(true);
							methodReplacerInit.invoke(replacerObject);
							Method getRewritingUtilities = rewritingFilterClass.getMethod("getRewritingUtilities");
							Object rewritingUtilities = getRewritingUtilities.invoke(replacerObject);
							Method setType3 = rewritingUtilities.getClass().getMethod("setType3", new Class<?>[]{boolean.class});
							// setType3 receives the rewriteByHost flag, and the IF_HTTP and
							// IF_HTTPS options are passed as their raw strings.
							setType3.invoke(rewritingUtilities, Boolean.valueOf(rewriteByHost));

							Method setIfHttp = rewritingUtilities.getClass().getMethod("setIfHttp", new Class<?>[]{String.class});
							setIfHttp.invoke(rewritingUtilities, MuseProxy.getOptions().getRawString("IF_HTTP"));
							Method setIfHttps = rewritingUtilities.getClass().getMethod("setIfHttps", new Class<?>[]{String.class});
							setIfHttps.invoke(rewritingUtilities, MuseProxy.getOptions().getRawString("IF_HTTPS"));

							//process the content

							content = content.append(input);
							Method methodReplacerGetFilterModules = replacer.getMethod("getFilterModules");
							Object filterModuleObject = methodReplacerGetFilterModules.invoke(replacerObject);
							Object[] filterModuleObjectArray = (Object[]) filterModuleObject;
							// The first filter module's own declared processContent(StringBuilder)
							// is called; it edits content in place, so the output is read back
							// from the same builder.
							Method methodReplacerProcessContent = filterModuleObjectArray[0].getClass().getDeclaredMethod("processContent", new Class<?>[]{java.lang.StringBuilder.class});
							methodReplacerProcessContent.setAccessible(true);
							methodReplacerProcessContent.invoke(filterModuleObjectArray[0], content);
							String finalOutput = content.toString();

							// An empty result is reported as "Text field is mandatory."; otherwise
							// the output is sent together with the FILTER document serialized by
							// convertDocumentToString as GENERATED_XML.
							if (finalOutput != null && finalOutput.length()>0){
								adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "FINAL_OUTPUT", finalOutput) );
								adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "GENERATED_XML", convertDocumentToString(doc)) );
							}else {
								adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", "Text field is mandatory." ) );
							}
						} catch (Throwable e){
							// Any Throwable, including reflection failures, ends here; its message
							// becomes the ERROR text and the full stack trace is logged, while an
							// exception without a message leaves only the log entry.
							if (e instanceof MalformedURLException) {
								errorMessage = ((MalformedURLException)e).getMessage();
							} else {
								errorMessage = e.getMessage();
							}

							MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
						}

						if (errorMessage != null) {
							adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage));
						}
					}

					// These required-field checks run after both modes and append their errors
					// after any other output.
					if (input.length() == 0) {
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", "Input field is required!"));
					}

					if (find.length()==0) {
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", "Find field is required!"));
					}

				} else if (action.equals("decryptPassword")){

					String password = null;
					String algorithm = null;
					String errorMessage = null;
					boolean base64 = true;

					List<String> encryptedPasswordList = handledRequest.getParameter("password", true);
					if (encryptedPasswordList != null && ! encryptedPasswordList.isEmpty()){
						password = encryptedPasswordList.get(0);
					}

					List<String> algorithmList = handledRequest.getParameter("algorithm", true);
					if (algorithmList != null && ! algorithmList.isEmpty()){
						algorithm = algorithmList.get(0);
					}

					List<String> encodingList = handledRequest.getParameter("encoding", true);
					if (encodingList != null && ! encodingList.isEmpty()){
						if ("Base64".equalsIgnoreCase(encodingList.get(0))){
							base64 = true;
						}else{
							base64 = false;
						}
					}


					// As in encryptPassword, the result starts as the input, so any algorithm
					// other than DES or DESede returns it unchanged; the encoding parameter tells
					// whether the input is Base64 or hexadecimal.
					String unEncryptedPassword = password;
					if ( algorithm != null && password != null ) {

						if (algorithm.equals("DES") || algorithm.equals("DESede")){

							try {

								String key = ".SoldeTix."; //"DES" should have a 8 characters long key
								if ("DESede".equalsIgnoreCase(algorithm)){
									key = ".SoldeTix..SoldeTix..SoldeTix."; //"DESede" should have a 24 characters long key
								}

								byte[] b = null;

								if (base64){
									b = ICEBase64.decode(password);
								}else{
									b = ICEPasswordUtil.hexToString(password);
								}

								// Decryption uses the same fixed keys and UTF-16BE charset as
								// encryptPassword; on failure the error is reported and
								// UNENCRYPTED_PASSWORD still carries the input.
								unEncryptedPassword = ICEPasswordUtil.decrypt(algorithm, key, b, "UTF-16BE");

							} catch (Exception e) {
								MuseProxy.getLog().log(ICELog.ERROR, this, "An error occurred while trying to encode the password: " + MuseProxyServerUtils.getStackTrace(e));
								errorMessage = "An error occurred while trying to decrypt the password.";
							}

						}

					}else {
						errorMessage = "An error occurred while trying to extract the request parameters.";
					}

					if (errorMessage != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "ERROR", errorMessage ) );
					}

					if (unEncryptedPassword != null){
						adminRootElement.appendChild( ProxyUtil.createXmlNode( adminPageDocument, "UNENCRYPTED_PASSWORD", unEncryptedPassword ) );
					}


				} else if ("getAboutInformationContent".equals(action)){

					// The About pages render their own HTML and set pageContent, which skips the
					// XML fallback.
					constructAboutInformationPage();

				} else if ("getAboutLicenseInformationContent".equals(action)){

					constructLicenseInformationPage();

				} else if ("getAboutLicenseAgreementContent".equals(action)){

					constructLicenseAgreementPage();

				} else if ("passwordsXMLAddEntry".equals(action)){
					// Each passwords XML action gets the reply, the document and all parameters;
					// whatever getPageContent returns becomes the body, with a null result falling
					// back to the XML serialization.
					PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
					pxm.addEntry();
					pageContent = pxm.getPageContent();
				} else if ("passwordsXMLDeleteEntry".equals(action)){
					PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
					pxm.deleteEntry();
					pageContent = pxm.getPageContent();
				} else if ("passwordsXMLUpdateEntry".equals(action)){
					PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
					pxm.updateEntry();
					pageContent = pxm.getPageContent();
				} else if ("passwordsXMLEditEntry".equals(action)){
					PasswordsXmlManager pxm = new PasswordsXmlManager(reply, adminPageDocument, handledRequest.getParameters(true));
					pxm.editEntry();
					pageContent = pxm.getPageContent();
				}
			}
		}

		// Branches that did not render a stylesheet leave pageContent null, so the collected nodes
		// are sent as the XML document.
		if (pageContent == null){
			reply.setHeaderField("Content-Type", "text/xml");
			pageContent = ICEXmlUtil.documentToString( adminPageDocument );
		}
	}

	private void constructAboutInformationPage(){

		// Renders the current document through the About stylesheet as HTML.
		reply.setHeaderField("Content-Type", "text/html");
		pageContent = webModuleAdministrator.applyAdminStylesheet( adminPageDocument, "ProxyAdminAboutInformation.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE );
	}


	/**
	 * Installs an uploaded license file: writes the part to the web context's tmp directory,
	 * installs it through installNewLicense, refreshes the applications and shows the license
	 * information page; each failure is reported as an ERROR node, the temporary file is deleted
	 * and the method returns early.
	 */
	private void processLicenseUpdateMultipartRequest(Request request, Map<String,MultipartRequest.MultipartRequestParameter> parameters){

		Element adminRootElement = adminPageDocument.getDocumentElement();

		MultipartRequest.MultipartRequestParameter fileParameter = parameters.get("newSerialPropertiesFile");
		// A missing or empty "newSerialPropertiesFile" part falls through to the invalid request
		// error at the end.
		if (fileParameter != null && fileParameter.getValue() != null && fileParameter.getValue().length()!=0){

			String fileName = fileParameter.getProperty("filename");
			if (fileName == null || fileName.length() == 0) fileName = DEFAULT_SERIAL_FILENAME;

			// keep only the base name of the uploaded file
			fileName = new File(fileName).getName();

			// The file goes to a "tmp" directory under the parent web context's directory; if that
			// directory does not exist the write fails and is reported as an invalid license file.
			File temporaryDirectory = new File(webModuleAdministrator.getParentWebContext().getDirectory(), "tmp");
			File newSerialPropertiesFile = new File(temporaryDirectory, fileName);

			try {
				FileOutputStream fos = new FileOutputStream(newSerialPropertiesFile);
				byte[] toWrite = fileParameter.getValueBytes();
				fos.write(toWrite, 0, toWrite.length);
				fos.flush();
				fos.close();

			} catch (IOException e){
				MuseProxy.log(1, this, "The License Key File cannot be installed. Cannot copy \""+fileName+"\" file to temporary directory:"+MuseProxyServerUtils.getStackTrace(e));
				adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The License Key File is not valid. Please check the License Key File or contact your distributor for more details."));

				// A partly written file is removed before returning.
				try{newSerialPropertiesFile.delete();}catch(Throwable t){}
				return;
			}

			try {
				installNewLicense(newSerialPropertiesFile);
			} catch (InvalidMuseProxySerialException ise){
				// A validation failure shows its own message; any other failure shows the generic
				// invalid-file text. Both delete the temporary file.
				MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(ise));
				adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", ise.getMessage()));
				newSerialPropertiesFile.delete();
				return;
			} catch (Throwable t){
				MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(t));
				adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The License Key File is not valid. Please check the License Key File or contact your distributor for more details."));
				newSerialPropertiesFile.delete();
				return;
			}

			try{
				RequestHandlerWeb requestHandler = (RequestHandlerWeb)webModuleAdministrator.getParentWebContext().getParentRequestHandler();
				// The applications are refreshed with the new license in place; a failure here is
				// only logged and the install is still reported as successful.
				requestHandler.refreshApplicationsNow(true);			
			}catch(Exception e){
				MuseProxy.log(1, this,"Applications refresh action has failed:"+MuseProxyServerUtils.getStackTrace(e));
			}


			adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", "The selected License Key File was installed successfully."));

			// The license information nodes for the new serial are added to the document; the HTML
			// that method stores is later replaced by the upload stylesheet in constructPage.
			constructLicenseInformationPage();
			return;
		}

		// Reached only when the upload part is missing or empty.
		adminRootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "The License Key File cannot be installed: Invalid request."));
	}



	/**
	 * Validates the uploaded serial file, adds the local IP addresses to it, makes it the current
	 * serial and copies it to the default serial location.
	 */
	private void installNewLicense(File newSerialPropertiesFile) throws Exception {

		//
		//Throws exception if the license cannot be installed
		//
		MuseProxySerial newMuseProxySerial = MuseProxySerialFactory.createMuseProxySerial(newSerialPropertiesFile.getAbsolutePath());
		// Validation throws before anything is changed, so a rejected serial leaves the current
		// serial in place.
		validateNewLicenseInstall(newMuseProxySerial);

		//
		// Add the local IP addresses to the newly installed serial
		//
		Vector<String> localIPAddresses = MuseProxyServerUtils.getLocalIPAddresses(false);	
		// The local IP addresses are added to the serial and saved back to the temporary file, so
		// the copy below includes them.
		newMuseProxySerial.addIPs(localIPAddresses);

		newMuseProxySerial.save(newSerialPropertiesFile);
		// The new serial becomes the running one before the copy; a failure while copying is
		// swallowed, so the in-memory serial can differ from the file at the default location, and
		// the temporary file is then left in place.
		MuseProxy.setMuseProxySerial(newMuseProxySerial);

		try{
			File defaultSerialFile = new File(MuseProxySerialFactory.SERIAL_PROPERTIES_LOCATION);

			// A missing default file is created first; an existing file at the default location is
			// overwritten by the copy.
			if (! defaultSerialFile.exists() || defaultSerialFile.isDirectory()){
				defaultSerialFile.createNewFile();
			}

			InputStream input = new FileInputStream(newSerialPropertiesFile);
			OutputStream output = new FileOutputStream(defaultSerialFile);

			// The copy streams through a 10 kB buffer until read returns -1.
			byte[] buffer = new byte[10*1024]; // 10 kB buffer
			int n = 0;
			while (-1 !=(n=input.read(buffer))) {
				output.write(buffer, 0, n);
			}

			output.flush();
			output.close();
			input.close();

			// The temporary file is removed only after a complete copy.
			newSerialPropertiesFile.delete();

		}catch (Exception e){
		}
	}

	/**
	 * This function checks if a newly installed license should be installed.<br>
	 * The possible cases are:
	 * <ul>
	 * <li>we cannot install a TRIAL serial number when the current one is a TRIAL (expired or valid)</li>
	 * <li>we cannot install a serial number that is out of its lifespan or upgrade validity</li>
	 * <li>we should always allow the instalation of a valid SERIAL</li>
	 * </ul>
	 */
	public void validateNewLicenseInstall(MuseProxySerial newMuseProxySerial) throws Exception {

		// A null serial passes without checks.
		if (newMuseProxySerial == null) return;

		String currentLicenseType = MuseProxy.getMuseProxySerial().getLicenseType();
		// Installing a TRIAL serial over a current TRIAL serial is refused, whatever their dates.
		if (currentLicenseType != null && MuseProxyServerUtils.equals("TRIAL",currentLicenseType,true)){

			String newLicenseType = newMuseProxySerial.getLicenseType();
			if (newLicenseType != null && MuseProxyServerUtils.equals("TRIAL",newLicenseType,true)){

				throw new InvalidMuseProxySerialException( MuseProxySerial.getCannotInstallLicenseDueToTrialType() );
			}
		}

		// Then the new serial's lifespan and its upgrade validity are checked, in that order, each
		// failure throwing InvalidMuseProxySerialException with a message for the interface.
		boolean lifeSpanValidity = newMuseProxySerial.checkLifeSpanValidity();
		if (! lifeSpanValidity){
			throw new InvalidMuseProxySerialException( MuseProxySerial.getCannotInstallLicenseDueToLifespanValidity(newMuseProxySerial) );
		}

		boolean upgradeValidity = newMuseProxySerial.checkUpgradeValidity();
		if (! upgradeValidity){

			String invalidErrorMessageShort = "Serial Number Upgrade or Version not covering this proxy version.";

			// The message for an upgrade failure depends on the serial: with an upgrade-from date
			// it reports the upgrade interval, otherwise a version mismatch, naming the serial's
			// version when it has one.
			if (newMuseProxySerial.getUpgradeFromDate() != null && newMuseProxySerial.getUpgradeFromDate().length()>0){
				invalidErrorMessageShort = "The provided serial number was not installed: "+MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_NO_EXPLANATIONS_FOR_INTERFACE;

			} else {

				String versionSN = newMuseProxySerial.getVersion();
				if (versionSN != null){
					invalidErrorMessageShort = "The provided serial number with version, "+versionSN+", was not installed: "+MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS;
				}else{
					invalidErrorMessageShort = "The provided serial number was not installed: "+MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_NO_EXPLANATIONS;
				}
			}

			throw new InvalidMuseProxySerialException( invalidErrorMessageShort );
		}
	}

	/**
	 * Helper method used for displaying update license information page.
	 */
	private void constructLicenseInformationPage(){

		// The serial's XML is appended first and later receives the warning or invalid-license
		// child elements.
		Element snPropertiesElement = MuseProxy.getMuseProxySerial().toXml(adminPageDocument);
		adminPageDocument.getDocumentElement().appendChild(snPropertiesElement);

		MuseProxySerial currentMuseProxySerial = MuseProxy.getMuseProxySerial();
		// Without a current serial the method returns without setting pageContent, so
		// constructPage sends the document as XML.
		if (currentMuseProxySerial == null) return;

		boolean isLifeSpanValid = currentMuseProxySerial.checkLifeSpanValidity();
		boolean isUpgradeValid = currentMuseProxySerial.checkUpgradeValidity();

		//
		// Indicates the last known state for the lifespan validity so that we know when the behavior should change.
		//
		MuseProxy.getMuseProxySerialRefresher().setLastKnownLifeSpanValidityState( isLifeSpanValid );

		// Only a serial valid in both respects can get an expiry warning; otherwise the
		// invalid-license messages are added.
		if (isLifeSpanValid && isUpgradeValid){
			//
			// Check if the expiration warning must be displayed.
			//
			Date spEndDate = currentMuseProxySerial.getEndDate();

			if (spEndDate != null){

				int remainingDays = currentMuseProxySerial.getRemainingDays();

				// The warning appears when 0 to EXPIRY_WARNING_DURATION_IN_DAYS days remain, for
				// example 30 days gives "The Serial Number will expire on <date> (30 days
				// remaining)." and 1 day gives "(1 day remaining)"; the date is formatted in UTC
				// as "yyyy-MM-dd z".
				if (remainingDays >= 0 && remainingDays <= EXPIRY_WARNING_DURATION_IN_DAYS){

					Element expiryWarningElement = adminPageDocument.createElement("PROPERTIES_EXPIRY_WARNING");
					snPropertiesElement.appendChild(expiryWarningElement);

					String message = "The Serial Number will expire on "+MuseProxyDateUtils.formatDate(spEndDate, "yyyy-MM-dd z", MuseProxyDateUtils.UTC_TIMEZONE);
					String formattedRemainingDays = "";
					if (remainingDays == 0) formattedRemainingDays = ""+remainingDays+" days";
					else if (remainingDays == 1) formattedRemainingDays = ""+remainingDays+" day";
					else if (remainingDays > 1) formattedRemainingDays = ""+remainingDays+" days";
					if (formattedRemainingDays.length()>0){
						formattedRemainingDays = " ("+formattedRemainingDays+" remaining)";
						message += formattedRemainingDays;
					}
					message += ".";

					expiryWarningElement.appendChild(adminPageDocument.createTextNode(message));
				}
			}
		}else {

			String invalidErrorMessage = "";
			String invalidErrorMessageShort = "";

			// A lifespan failure takes precedence over an upgrade failure; within upgrade failures
			// an upgrade-from date selects the interval message, otherwise the version mismatch
			// message, prefixed with the version when known.
			if (! isLifeSpanValid){
				invalidErrorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR;
				invalidErrorMessageShort = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR_SHORT;

			} else if (! isUpgradeValid){

				if (MuseProxy.getMuseProxySerial().getUpgradeFromDate() != null && MuseProxy.getMuseProxySerial().getUpgradeFromDate().length()>0){
					invalidErrorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR;
					invalidErrorMessageShort = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR_SHORT;

				} else {

					String versionSN = MuseProxy.getMuseProxySerial().getVersion();
					if (versionSN != null){
						invalidErrorMessage = "The installed serial number version: "+versionSN+" generated the error: "+MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
						invalidErrorMessageShort = "The installed serial number version: "+versionSN+" generated the error: "+MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR_SHORT;
					}else{
						invalidErrorMessage = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
						invalidErrorMessageShort = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR_SHORT;
					}
				}
			}

			// Both the long and the short message are appended as children of the serial element.
			Element isInvalidMessageElement = adminPageDocument.createElement("LICENSE_KEY_IS_INVALID");
			snPropertiesElement.appendChild(isInvalidMessageElement);
			isInvalidMessageElement.appendChild(adminPageDocument.createTextNode(invalidErrorMessage));

			Element isInvalidShortMessageElement = adminPageDocument.createElement("LICENSE_KEY_IS_INVALID_SHORT");
			snPropertiesElement.appendChild(isInvalidShortMessageElement);
			isInvalidShortMessageElement.appendChild(adminPageDocument.createTextNode(invalidErrorMessageShort));
		}

		// The page is rendered as HTML with the license information stylesheet.
		reply.setHeaderField("Content-Type", "text/html");
		pageContent = webModuleAdministrator.applyAdminStylesheet( adminPageDocument, "ProxyAdminAboutLicenseInformation.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE );
	}

	private void constructLicenseAgreementPage(){

		// License.txt under the ${MUSE_HOME} placeholder path is loaded by showFile into a node
		// that is appended and rendered with the agreement stylesheet.
		Node fileElement = WebModuleAdministrator.showFile( "${MUSE_HOME}/proxy/License.txt", null, adminPageDocument, true, false, false);

		adminPageDocument.getDocumentElement().appendChild(fileElement);

		reply.setHeaderField("Content-Type", "text/html");
		pageContent = webModuleAdministrator.applyAdminStylesheet( adminPageDocument, "ProxyAdminAboutLicenseAgreement.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}



	/**
	 * Returns the generated page <code>pageContent</code>.
	 * @return  byte[]  the UTF-8 bytes of the generated page, or null if none was generated.
	 */
	@Override
	public byte[] getPage(){

		if (pageContent == null){
			return null;
		}

		// Encodes the body as UTF-8; the Content-Type values set on the reply name no charset.
		return pageContent.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Method used to generate the hex encoded HMAC of a message
	 * using its secret and the desired algorithm
	 */
	public static String getHmacDigest(String value, String secret, String algorithm){

		String digest = null;

		try{

			// The same algorithm name serves for the key spec and the Mac, so it must be a Mac
			// algorithm name such as "HmacSHA256"; the secret is taken as its UTF-8 bytes.
			SecretKeySpec key = new SecretKeySpec(secret.getBytes("UTF-8"), algorithm);

			Mac mac = Mac.getInstance(algorithm);
			mac.init(key);

			// The message is encoded as ASCII, so characters outside ASCII become the charset's
			// replacement byte, '?', before signing.
			byte[] bytes = mac.doFinal(value.getBytes("ASCII"));

			StringBuffer hash = new StringBuffer();
			for (int i=0; i<bytes.length; i++){

				// Masking with 0xFF removes sign extension and single digits are padded, so byte
				// 10 gives "0a" and byte -1 gives "ff"; a 32-byte HmacSHA256 result becomes 64 hex
				// characters.
				String hex = Integer.toHexString(0xFF & bytes[i]);

				if (hex.length() == 1) {
					hash.append('0');					
				}

				hash.append(hex);
			}
			digest = hash.toString();

		}catch(UnsupportedEncodingException e){

			// Encoding, key and algorithm failures are logged and the method returns null.
			MuseProxy.log(ICELog.ERROR, null, "Error in getHmacDigest() method: " + MuseProxyServerUtils.getStackTrace(e));

		}catch(InvalidKeyException e){

			MuseProxy.log(ICELog.ERROR, null, "Error in getHmacDigest() method: " + MuseProxyServerUtils.getStackTrace(e));

		}catch(NoSuchAlgorithmException e){

			MuseProxy.log(ICELog.ERROR, null, "Error in getHmacDigest() method: " + MuseProxyServerUtils.getStackTrace(e));
		}

		return digest;
	}

	/**
	 * Method used to create a document using the given parameters
	 */
	public static Document createDocumentFilter(LinkedHashMap<String, List<String>> parameters){

		// Builds a FILTER root holding FIND and REPLACE pairs from the parallel parameter lists.
		Document doc = ICEXmlUtil.createXmlDocument();

		try{
			Element filterElement = doc.createElement("FILTER");
			doc.appendChild(filterElement);

			List<String> finds = parameters.get("FIND");
			List<String> replaces = parameters.get("REPLACE");
			List<String> scopes = parameters.get("scope");
			List<String> rewrites = parameters.get("rewrite");
			List<String> valueRewrites = parameters.get("valueRewrite");

			// If any of the five lists is missing, the FILTER element is returned empty.
			if (finds == null || replaces == null || scopes == null || rewrites == null || valueRewrites == null) return doc;

			try {

				// The "useCdata" user data starts as "true" and is cleared once any FIND or
				// REPLACE text has a character outside ASCII, detected by its UTF-8 byte count
				// differing from its length; "é" is one char but two bytes.
				// convertDocumentToString reads this flag.
				doc.setUserData("useCdata", "true", null); 

				// The lists are read by the same index up to the size of the FIND list; a shorter
				// list throws, and the Throwable handler below keeps the pairs built so far.
				for (int i=0; i<finds.size(); i++){

					String find = finds.get(i);
					String replace = replaces.get(i);
					String scope = scopes.get(i);
					String rewrite = rewrites.get(i);
					String valueRewrite = valueRewrites.get(i);

					Element findElem = doc.createElement("FIND");
					findElem.setTextContent(find);

					Element replElem = doc.createElement("REPLACE");
					replElem.setTextContent(replace);

					if (find.getBytes("UTF-8").length != find.length() || replace.getBytes("UTF-8").length != replace.length()){
						doc.setUserData("useCdata", null, null);
					}

					// An empty scope adds no attribute; a non-empty rewrite value names an
					// attribute on REPLACE whose value is valueRewrite, added only when both are
					// non-empty.
					if (!scope.isEmpty()) {
						findElem.setAttribute("scope", scope);
					}

					if (!rewrite.isEmpty() && !valueRewrite.isEmpty()) {
						replElem.setAttribute(rewrite, valueRewrite);
					}

					// FIND and REPLACE elements alternate under FILTER in parameter order.
					filterElement.appendChild(findElem);
					filterElement.appendChild(replElem);
				}
			} catch (Throwable t){
			}

		}catch(DOMException e){

			MuseProxy.log(ICELog.ERROR, null, "Error in createDocumentFilter() method: " + MuseProxyServerUtils.getStackTrace(e));
		}
		return doc;
	}

	private static String convertDocumentToString(Document doc) throws TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		// With useCdata, FIND and REPLACE text is written as CDATA in UTF-8; otherwise the output
		// is US-ASCII, where the transformer writes non-ASCII characters as character references.
		if (Boolean.valueOf((String)doc.getUserData("useCdata"))){
			transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, "FIND REPLACE");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		} else {
			transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
		}

		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));

		// The declaration is omitted by property, but a US-ASCII declaration at the start is still
		// cut off if the transformer writes one.
		if (!Boolean.valueOf((String)doc.getUserData("useCdata")) && writer.getBuffer().indexOf("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>") == 0) {
			return writer.getBuffer().substring("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>".length());
		}

		return writer.getBuffer().toString();
	}

	public static void main(String[] args){
		try {
			// Prints the URL-encoded "my param", which is "my+param".
			System.out.println(URLEncoder.encode("my param", "UTF-8"));

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	}
}
