package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetailType;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetails;
import com.soldetix.muse.proxy.handler.web.context.StylesheetProcessingException;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the web core services module.
 * It provides all core web services functionalities.
 */
public abstract class WebModuleServices extends WebModule {

  /**
   * JAAS context
   */
  private  String jaasContext;

  /**
   * JAAS user group
   */
  private  String jaasUserGroup;

  /**
   *  JAAS default user name
   */
  private  String defaultJaasUserName = null;

  /**
   * JAAS default user password
   */
  private  String defaultJaasUserPassword = null;

  /**
   * User name request parameter
   */
  public String USER_NAME_PARAMETER = "userName";

  /**
   * User password request parameter
   */
  public String USER_PASSWORD_PARAMETER = "userPassword";

  /**
   * Login page parameter holding the URL-encoded data of the request that asked for the login
   */
  public String POST_PARAMETERS_PARAMETER = "POST_PARAMETERS";

  /**
   * Request updated by authentication access details removal request attribute name<br/>
   * The value will indicate if the request was updated by the core services
   * web module process method in order to remove the authentication access details.
   */
  private static final String REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME = "RequestUpdatedByAccessDetailsRemoval";

  /**
   * Default error stylesheet name for public resources
   */
  protected static final String DEFAULT_ERROR_PUBLIC_RESOURCES_STYLESHEET_NAME = "ProxyErrorPublicResources.xsl";

  /**
   * Constructs a web core services class instance.
   * @param parentContext the parent web context
   */
  public WebModuleServices(WebContext parentContext) {
    super(parentContext);
    setWebModuleLoaderXml(new WebModuleServicesLoaderXml(this));
  }

  // =================== /RootPath/ logic methods ===================
  /**
   * Processes the handled request.
   * @throws Exception if an error occurs during the request processing
   */
  protected void process() throws Exception {
    // Order matters: requestRelativePath must be decoded before it is used to look up the resource
    // below.
    decodeRelativePath();

	// When the serial disables Type 1 links, every request gets a 404, with no authentication and
	// no resource lookup.
	boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();

    if(!enableType1Links){
      // log
      MuseProxy.log(1, this, MuseProxySerial.getDisabledComponentMessage(parentWebContext.getName()) + " Returning a \"404 Not Found\" response to Client.");

      // construct a "Not Found" error reply using the Proxy default page error templates
      String errorPublicResourcesStylesheetLocation = getStylesheetLocation(DEFAULT_ERROR_PUBLIC_RESOURCES_STYLESHEET_NAME);
      Map<String, String> customParameters = getErrorStylesheetDefaultParameters();
      customParameters.put("ERROR_STYLESHEET_LOCATION", errorPublicResourcesStylesheetLocation);
      // The error page uses the public-resources stylesheet, plus ROOT_PATH from the default
      // parameters.
      reply = constructNotFoundErrorReply(handledRequest.getURL(), customParameters);

      // set the reply in the parent handler
      getParentHandler().setReply(reply);

      // mark the reply to be sent
      reply = getParentHandler().getReply();
      markReplyForSending(reply);

      return;
    }

    // From here on, a null reply means nothing has been chosen yet; the checks at the end rely on
    // that.
    reply = null;

	// resource corresponding to the given relative path
	File resourceFile = null;

	// file set type for given request relative path
	WebContextFileSetType fileSetType = null;

	// verify if the request relative path corresponds to a public resource
	// get the resource corresponding to the given relative path
	resourceFile = getResourceFile(requestRelativePath);
	// The file set type is only looked up for an existing resource, so fileSetType stays null when
	// the file is absent.
	if (resourceFile != null) {

	  // get the file set type corresponding to the given relative path
	  fileSetType = parentWebContext.getFileSetTypeForResource(requestRelativePath);
	}

	// Never set to true; the branch it guards below is always taken.
	boolean isPublicResource = false;

	// if the requested resource is public, construct the reply containing the resource.
	if (resourceFile != null && fileSetType != null && WebContextFileSetType.PUBLIC.equals(fileSetType)) {

		// construct the reply containing the resource
		reply = constructResourceReply(resourceFile);

		// set the reply in the parent handler
		getParentHandler().setReply(reply);

		// mark the reply to be sent
		markReplyForSending(reply);

		// Public resources are served before any authentication, so no login page is shown for
		// them.
		return;
	}

	// if the requested resource is not public or doesn't exist, try to verify if the
	// user is authenticated
	if(!isPublicResource) {

	  // get the request authentication result
	  RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult requestHandlerAuthenticationResult = verifyRequestAuthentication(true);

	  // The client session is checked only after a successful authentication. On a failure the
	  // flow continues with the unauthenticated handling.
	  if(requestHandlerAuthenticationResult != null && RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS.equals(requestHandlerAuthenticationResult)) {

	    // verify the client session (limit reached or not)
        // if the session failed the verification, notify the client with a Not Found Error Reply
        try {
          // When the serial's client session limit is reached, the client gets a 404 and not the
          // requested content.
          validateClientSession();
        } catch (MuseProxySerialLimitReachedException e) {

          // log the exception message
          MuseProxy.log(1, this, "[connection.id="+getParentHandlerId()+"] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");

          reply = constructNotFoundErrorReply(handledRequest.getURL());

          // set the reply in the parent handler
          getParentHandler().setReply(reply);

          // mark the reply to be sent
          markReplyForSending(reply);

          // Returns here so the normal reply handling below cannot overwrite the 404.
          return;
        }
	  }

	  // verify if the requested resource can be served or not to the current user
	  // according to the authentication status
	  // !!attention!! someone may try to serve a private resource manually
	  if(resourceFile != null && fileSetType != null) {

		// verify if the resource can be served to the current user or not
		// if the resource can be served, construct the reply containing the resource
		if(WebContextFileSetType.AUTHENTICATED.equals(fileSetType) && requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)
		  reply = constructResourceReply(resourceFile);
	 	else{
	 	  // log the reason we return a not found reply
	 	  if(requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS){
          // An authenticated user asking for a file that is neither PUBLIC nor AUTHENTICATED gets
          // a 404. An unauthenticated user falls through with a null reply and is sent the login
          // page.
          MuseProxy.log(ICELog.NOTICE, this,
        	"[connection.id="+getParentHandler().getId()+"][WebModule.id="+identifier+"] " + "The resource requested \"" +resourceFile+
            "\" was found, but it was not served because it is a private resource. Returned a \"Not Found\" response instead."
        	);

	 	    // This reply is left in place, so the reply == null block below does not replace it.
	 	    reply = constructNotFoundErrorReply(handledRequest.getURL());
	 	  }
	  	}
      }

      // if the reply was not constructed due to the fact that we could not serve a requested resource
      // we verify how we should reply to this request
      if (reply == null) {

    	// verify the request authentication result
        if (requestHandlerAuthenticationResult != RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS) {

          // construct the client login page
          reply = constructServicesLoginPage();

      // if the user access is valid, construct the reply according to the web module requested component
        } else {

          // extract the athentication access details from the request
          extractAuthenticationAccessDetailsFromRequest(handledRequest, new AuthenticationAccessDetails());
      // The credentials are stripped from the POST parameters first, so constructReply in
      // subclasses does not see them.
      reply = constructReply();
    	}
      }
	}

	// set the reply in the parent handler
	getParentHandler().setReply(reply);

	// mark the reply to be sent
	markReplyForSending(reply);
  }
  // =================== \RootPath\ logic methods ===================

  /**
   * Extracts the authentication access details from the request and put them in the given
   * {@link com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetails} instance.
   * The access details will be removed from the request.
   * If the details are removed, the web module will put an attribute in the request as a marker.
   * <br/>
   * For example, the {@link com.soldetix.muse.proxy.handler.web.context.services.WebModuleServices}
   * extracts the user name and user password parameters from the request and signals to the
   * other request handlers that the request was changed.
   * @param request the request from which the athentication access details are extracted
   * @param authenticationAccessDetails the instance used to hold the extracted athentication access details
   */
  protected void extractAuthenticationAccessDetailsFromRequest(Request request, AuthenticationAccessDetails authenticationAccessDetails) {

	// original request was not modified (no signal is left)
	boolean authenticationAccessDetailsRemoved = false;

    // retrieve and remove the user name parameter from the POST parameters
	List<String> requestUserNameParameterValues = request.removePOSTParameter(USER_NAME_PARAMETER, true);
	// Only the first value is kept when the name is repeated. All values are still removed from
	// the request.
	if(requestUserNameParameterValues != null && !requestUserNameParameterValues.isEmpty()) {
	  String firstUserNameParameterValue = requestUserNameParameterValues.get(0);

	  // add the note for the original request to be updated and signal it
	  authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_NAME, firstUserNameParameterValue);
	  authenticationAccessDetailsRemoved = true;
	}

	// retrieve and remove the user password parameter from the POST parameters
	List<String> requestUserPasswordParameterValues = request.removePOSTParameter(USER_PASSWORD_PARAMETER, true);
	if(requestUserPasswordParameterValues != null && !requestUserPasswordParameterValues.isEmpty()) {
	  String firstUserPasswordParameterValue = requestUserPasswordParameterValues.get(0);

	  // add the note for the original request to be updated and signal it
	  authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD, firstUserPasswordParameterValue);
	  authenticationAccessDetailsRemoved = true;
	}

	// The marker is set only when something was removed. A later call on the same request finds
	// nothing to remove but leaves the earlier marker in place.
	if(authenticationAccessDetailsRemoved) {
	  request.setAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME, authenticationAccessDetailsRemoved + "");

	  // the login page posts the data of the original request, URL-encoded, in POST_PARAMETERS:
	  // the request gets that data back
	  List<String> postParametersValues = request.removePOSTParameter(POST_PARAMETERS_PARAMETER, true);
	  if(postParametersValues != null && !postParametersValues.isEmpty()) {
	    try {
	      request.setData(URLDecoder.decode(postParametersValues.get(0), MuseProxyServerUtils.DEFAULT_ENCODING));
	    } catch(Exception e) { }
	  }
	}
  }

  /**
   * Implementation of the {@link WebModule#authenticateRequest()} method.<br>
   * For each request the web module <b>core services</b> tries to create an instance of the
   * {@link com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication} class.
   * In doing so it verifies if the request contains authentication access details like
   * user name and user password. If so, then the it does application specific user
   * authentication. This application specific method uses simply the JAAS module
   * for authenticating the user.
   * @return authentication details as an instance of type WebContextAuthentication
   */
  protected WebContextAuthentication authenticateRequest() {

    // Stays null when authentication fails, and that null is the failure signal to the caller.
    WebContextAuthentication webContextAuthentication = null;

    // Kept empty when there is no parent handler, so the Authenticator always gets a non-null
    // connection id.
    String parentHandlerId = "";
    if (getParentHandler() != null)
    	parentHandlerId = getParentHandler().getId();

    // create the athentication access details instance
    AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();

    // extract the access details from the handled request
    extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);

    String requestJAASContext = jaasContext;

    String requestUserName = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_NAME);
    String requestUserPassword = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD);
    String requestUserAddress = handledRequest.getClient().getInetAddress().getHostAddress();
    String requestUserGroup = jaasUserGroup;
    String requestUserPort = handledRequest.getPort() + "";

    // An empty or missing user name falls back to the configured default account, replacing the
    // request password with the default one.
    if((requestUserName == null || requestUserName.length() == 0) && defaultJaasUserName != null && defaultJaasUserName.length() > 0){
      requestUserName = defaultJaasUserName;
      requestUserPassword = defaultJaasUserPassword;
    }

    // With no user name at all, the JAAS context name is used as the user name with an empty
    // password, so the Authenticator always receives non-null values.
    if(requestUserName == null || requestUserName.length() == 0){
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

    if(authenticationResult.isAuthenticated()) {

      // retrieve authenticated subject
      ICESubject subject = (ICESubject) authenticationResult.getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT");

      // Kept empty when there is no parent web context, so the factory never receives a null
      // identifier.
      String webContextIdentifier = "";

      WebContext parentWebContext = getParentWebContext();
      if (parentWebContext != null)
          webContextIdentifier = parentWebContext.getIdentifier();

      webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, subject);

      // set the authentication result
      webContextAuthentication.setAuthenticationResult(authenticationResult);
    }

    // return object
    return webContextAuthentication;
  }

  /**
   * This method is called if the request authentication process succeeds.
   * You may want to implement this method in the child classes, as every web module would implement its own business logic.
   * @return a reply
   */
  protected abstract Reply constructReply();

  /**
   * Returns a login page as a reply that can be used by an unauthenticated user to login.
   * @return a reply that contains the login page
   */
  private Reply constructServicesLoginPage() {

    // Builds the XML fed to ServicesLogin.xsl: SERVICE_NAME, ROOT_PATH, FOLLOW_URL, optional
    // POST_PARAMETERS and, after a failed login, a MESSAGE block.
    Reply reply = new Reply();

	Document loginPageDocument = ICEXmlUtil.createXmlDocument();

	Element loginPageRootElement = loginPageDocument.createElement("SERVICE");
	loginPageDocument.appendChild(loginPageRootElement);

	Element serviceNameElement = loginPageDocument.createElement("SERVICE_NAME");
	loginPageRootElement.appendChild(serviceNameElement);
	serviceNameElement.appendChild(loginPageDocument.createTextNode(getServiceName()));

	Element rootPathElement = loginPageDocument.createElement("ROOT_PATH");
	loginPageRootElement.appendChild(rootPathElement);
	rootPathElement.appendChild(loginPageDocument.createTextNode(rootPath));

	Element followURLElement = loginPageDocument.createElement("FOLLOW_URL");
	loginPageRootElement.appendChild(followURLElement);
	followURLElement.appendChild(loginPageDocument.createTextNode(handledRequest.getURL()));

	// append the POST parameters if the request has any
	String postData = handledRequest.getData();
	if(postData != null && postData.length() > 0) {

      // verify if the POST parameters contain specific authentication parameters
      // if they are found, they are removed
      String updatedPostData = postData;
      // Credentials are removed from the raw POST body before it goes into the page, so they are
      // not echoed back to the client.
      updatedPostData = removeParameter(updatedPostData, USER_NAME_PARAMETER, "&");
      updatedPostData = removeParameter(updatedPostData, USER_PASSWORD_PARAMETER, "&");

      // When only credentials were posted, nothing remains and no POST_PARAMETERS element is
      // written.
      if(updatedPostData == null || updatedPostData.length() == 0){

      } else{
	    Element postParametersElement = loginPageDocument.createElement("POST_PARAMETERS");
	    loginPageRootElement.appendChild(postParametersElement);
	    try {
	      // The remaining body is URL-encoded once more as a whole, so the page can carry it as
	      // one value. If encoding fails, the element is left empty.
	      postParametersElement.appendChild(loginPageDocument.createTextNode(URLEncoder.encode(updatedPostData, MuseProxyServerUtils.DEFAULT_ENCODING)));
	    }catch(Exception e) { }
      }
	}

	byte[] replyContent = null;

    // check if the page is displayed because of an invalid authentication request
	// get the authentication access details
    AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
    // Run again so the marker attribute is set whenever the request carried credentials; the
    // result fills a throwaway instance.
    extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);

    // check if the request was updated by the removal of the authentication access details
    String requestUpdatedByAccessDetailsRemovalAttributeString = (String)handledRequest.getAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME);
    // Any value other than exactly "false" counts as set.
    boolean requestUpdatedByAccessDetailsRemovalAttribute = (requestUpdatedByAccessDetailsRemovalAttributeString != null && !("false".equals(requestUpdatedByAccessDetailsRemovalAttributeString)) );

    // Credentials were posted yet this page is being built, so the page reports a failed login.
    if(requestUpdatedByAccessDetailsRemovalAttribute) {
      Element messageElement = loginPageDocument.createElement("MESSAGE");
      loginPageDocument.getDocumentElement().appendChild(messageElement);

      Element actionElement = loginPageDocument.createElement("ACTION");
      messageElement.appendChild(actionElement);
      actionElement.appendChild(loginPageDocument.createTextNode("Login"));

      Element resultElement = loginPageDocument.createElement("RESULT");
      messageElement.appendChild(resultElement);
      resultElement.appendChild(loginPageDocument.createTextNode("Fail"));
    }

	// construct the login page
	replyContent = constructServicesLoginPage(loginPageDocument);

	// The login page is sent with status 403 and not 200.
	reply.setStatusLine("HTTP/1.0 403 Forbidden");

    // add headers to the reply from the default headers file
	addDefaultHeadersToReply(reply);

	reply.setHeaderField("Content-Type", "text/html");
	// Byte length of the platform-default encoding used in constructServicesLoginPage(Document).
	reply.setHeaderField("Content-Length", replyContent.length);
	reply.setContent(new ByteArrayInputStream(replyContent));

	return reply;
  }

  /**
   * Removes the given parameter from the POST parameters.
   * If the POST parameters are not present then the POST parameters won't be changed.
   * If the POST parameters are present and they are UTF-8 encoded, then the web module tries to
   * remove the parameter with the given name.
   * @param source the string on which the parameter removal operation is done
   * @param parameterName the parameter name which will be removed 
   * @param delimiter delimits the post parameters
   * @return the source with the given parameter name removed
   */
  private String removeParameter(String source, String parameterName, String delimiter) {

    // If any argument is null, the source comes back unchanged.
    if(source == null || parameterName == null || delimiter == null)
      return source;

    // use a String buffer to build the processed source
    StringBuilder processedSource = new StringBuilder();

    // search the paramater/value pairs using the & character
    StringTokenizer parametersToken = new StringTokenizer(source, delimiter);

    while (parametersToken.hasMoreTokens()) {
      String currentParameter = parametersToken.nextToken();
      // Only the first "=" splits name from value. For example "a=b=c" gives name "a" and value
      // "b=c".
      int equalsIndex = MuseProxyServerUtils.indexOf(currentParameter, "=", -1, false);

      // A bare token with no "=" is dropped only if it equals the name exactly. Empty tokens never
      // reach here, because StringTokenizer skips them.
      if (equalsIndex == -1){

        // if it is not the parameter to be removed then adds it to the processed source
        if (MuseProxyServerUtils.equals(currentParameter, parameterName, false))
          continue;

        if (processedSource.length() == 0)
          processedSource.append(currentParameter);
        else {
          processedSource.append(delimiter);
          processedSource.append(currentParameter);
        }

        continue;
      }

      String currentParameterName = currentParameter.substring(0, equalsIndex);
      String currentParameterValue = currentParameter.substring(equalsIndex + "=".length());

      // Pairs with an empty name such as "=x" are always dropped. For example, removing userName
      // from "userName=u&=x&q=1" gives "q=1".
      if (MuseProxyServerUtils.equals(currentParameterName, parameterName, false) || currentParameterName.length() == 0)
        continue;

      if (processedSource.length() > 0)
        processedSource.append(delimiter);

      processedSource.append(currentParameterName);
      processedSource.append("=");
      processedSource.append(currentParameterValue);
    }

	// return the processed source
	return processedSource.toString();
  }

  /**
   * Applies the "login page" stylesheet on the given document.
   * @param proxyInfoPageDocument a proxy information file dom tree
   * @return the resulting login page
   */
  private byte[] constructServicesLoginPage(Document proxyInfoPageDocument) {

	// If the stylesheet fails, this is an empty string and the page body is empty.
	String stringContent = applyProxyInformationStylesheet(proxyInfoPageDocument, "ServicesLogin.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

    // return the byte contents
	return stringContent.getBytes();
  }

  /**
   * Returns the service name.
   * @return the service name
   */
  public abstract String getServiceName();

  /**
   * Converts and formats the given document using the given stylesheet.
   * @param document the document to be processed
   * @return the formatted string
   */
  private String applyProxyInformationStylesheet(Document document, String stylesheetName, Hashtable stylesheetParameters) {

	// The empty default is what callers get when the stylesheet throws, after the error is logged.
	String formattedString = "";
	try {
	  formattedString = applyStylesheet(document, stylesheetName, stylesheetParameters);
	}catch (StylesheetProcessingException e) {
	  MuseProxy.log(ICELog.ERROR, this, "Error applying stylesheet: " + MuseProxyServerUtils.getStackTrace(e));
	}

	return formattedString;
  }

  /**
   * Sets the JAAS context that the <b>Authenticator</b> class will use.
   * @param jaasContext the jaas context
   */
  public void setJaasContext(String jaasContext) {
	this.jaasContext = jaasContext;
  }

  /**
   * Sets the JAAS user group to be used by the components of this web module that use user groups.
   * @param jaasUserGroup the JAAS user group that this <b>Authenticator</b> instance will use.
   */
  public void setJaasUserGroup(String jaasUserGroup) {
	this.jaasUserGroup = jaasUserGroup;
  }

  /**
   * Sets the JAAS default user name that the <b>Authenticator</b> class will use.
   * @param defaultJaasUserName the JAAS default user name that the <b>Authenticator</b> class will use
   */
  public void setDefaultJaasUserName(String defaultJaasUserName) {
	this.defaultJaasUserName = defaultJaasUserName;
  }

  /**
   * Sets the JAAS default user password that the <b>Authenticator</b> class will use.
   * @param defaultJaasUserPassword the JAAS default user password that the <b>Authenticator</b> class will use
   */
  public void setDefaultJaasUserPassword(String defaultJaasUserPassword) {
	this.defaultJaasUserPassword = defaultJaasUserPassword;
  }

  /**
   * Returns the JAAS context that the <b>Authenticator</b> class will use.
   * @return the JAAS context
   */
  public String getJAASContext() {
	return jaasContext;
  }

  /**
   * Returns the JAAS user group to be used by the components of this web module that use user groups.
   * @return the JAAS user group that will be used by the components of this web module that use user groups
   */
  public String getJAASUserGroup() {
	return jaasUserGroup;
  }

  /**
   * Returns the JAAS default user name that the <b>Authenticator</b> class will use.
   * @return the JAAS default user name
   */
  public String getDefaultJAASUserName() {
	return defaultJaasUserName;
  }

  /**
   * Returns the JAAS default user password that the <b>Authenticator</b> class will use.
   * @return the JAAS default user password
   */
  public String getDefaultJAASUserPassword() {
	return defaultJaasUserPassword;
  }

  /**
   * Returns the default parameters used by the web context for processing error stylesheets.
   * @return the default parameters used by the web context for processing error stylesheets
   */
  public Map<String, String> getErrorStylesheetDefaultParameters() {
	// Holds only ROOT_PATH. Callers add further keys to the returned map, so it must stay mutable.
	Map<String, String> customParameters = new HashMap<String, String>(1);
    customParameters.put("ROOT_PATH", getRootPath());
	return customParameters;
  }

  /**
   * Verifies the MuseProxySerial instance.
   * @return true if the Serial Number is valid, and false otherwise
   */
  protected boolean verifyMuseProxySerial() throws Exception {
    // Both the life span and the upgrade coverage must be valid; otherwise a 404 reply is queued
    // and false is returned.
    if ( MuseProxy.getMuseProxySerial().isLifeSpanValid() && MuseProxy.getMuseProxySerial().isUpgradeValid()) {
      return true;
  }

  // get the web context error stylesheet default parameters
  Map<String, String> customParameters = getErrorStylesheetDefaultParameters();

  // perform the inititialization on the failure
  if (customParameters == null) {
      customParameters = new HashMap<String, String>();
     }
  // The "" prefix turns a null option into the text "null" instead of throwing.
  customParameters.put("ERROR_STYLESHEET_LOCATION", "" + MuseProxy.getOptions().getString("ERROR_STYLESHEET_FILE"));

  // construct the default not found error reply
  reply = constructNotFoundErrorReply(handledRequest.getURL(), customParameters);

  String errorMessage = "";
  // This re-checks the serial in the same order as above, so the message names the first check
  // that failed.
  if (!MuseProxy.getMuseProxySerial().isLifeSpanValid()) {
    errorMessage = "The Serial Number is out of its validity interval.";
  } else if (!MuseProxy.getMuseProxySerial().isUpgradeValid()) {
    errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
  }

  MuseProxy.log(1, this,  "[connection.id="+getParentHandlerId()+"] "+ errorMessage+" Returning a \"404 Not Found\" response to Client.");

  // set the reply in the parent handler
  getParentHandler().setReply(reply);

  // mark the reply to be sent
  markReplyForSending(reply);

  // False means a 404 reply has already been set and marked for sending, so the caller must not
  // build another.
  return false;
  }
}
