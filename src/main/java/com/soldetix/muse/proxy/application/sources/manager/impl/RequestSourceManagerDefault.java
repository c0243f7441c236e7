/*
 * Builds the HTTP redirect reply that opens a requested source for an application. process loads
 * the source's module class through the proxy source modules class loader and creates it with a
 * four-argument constructor. It opens a new navigation session in the client session, lets the
 * module fill that session, and attaches an authentication token kept on the web context
 * authentication. Properties the module leaves in the session then choose one of three redirect
 * shapes: a direct link to the target, a path-based proxy link, or a Type3 host-name link. Each
 * shape ends in constructRedirectReply, which stores the 302 reply in the inherited reply field.
 */
package com.soldetix.muse.proxy.application.sources.manager.impl;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.log.ICELog;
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
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.parameters.RequestParameters;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;

/**
* Creates a new {@link NavigationSession} to get the requested source resource for the Muse Application.
*
*/
public class RequestSourceManagerDefault extends RequestSourceManager {

 /**
  * Constructor for a specified source group.
  *
  * @param requestParameters
  *            The {@link Request} parameters
  * @param source
  *            The {@link SourceData} object (source definition) associated to the Request.
  * @param parentWebContext
  *            The parent {@link WebContext}.
  * @param clientSession
  *            The {@link ClientSession} associated to the Request.
  * @param groupAuthentication
  *            The authentication information.
  */
 public RequestSourceManagerDefault(RequestParameters requestParameters, SourceData source, WebContext parentWebContext, ClientSession clientSession, WebModule webModule, GroupAuthentication groupAuthentication) {
  // All arguments go to the superclass, which holds the requestParameters, source,
  // parentWebContext, clientSession, webModule and groupAuthentication fields used throughout
  // process.
  super(requestParameters, source, parentWebContext, clientSession, webModule, groupAuthentication);
 }// ~ Constructor


 /**
 * Creates a {@link NavigationSession} to collect the source resource.
 * </p>
 * If the source request module cannot be found an exception will be thrown.
 *
 * @throws Exception
 *             The exception is thrown in the following cases :
 *
 *             The source request module class is not found, or cannot be instantiated.
 *             The web context authentication object is null.
 */
 @Override
 public void process() throws Exception {
  // Get source request module
  SourceModuleData sourceModuleData = source.getModule();

  Class<SourceModule> sourceModuleClass = null;
  // The module class name comes from the source definition and is resolved only through the source
  // modules class loader, not the caller's loader.
  ICEClassLoader classLoader = MuseProxy.getProxySourceModulesManager().getClassLoader();

  // Get the request module for the source
  try {
   // The cast is unchecked, so a class that does not implement SourceModule fails only later, at
   // the cast of the new instance.
   sourceModuleClass = (Class<SourceModule>)classLoader.loadClass(sourceModuleData.getModuleClassName());
  }
  catch (ClassNotFoundException e) {
   throw new Exception("Source Request Module class \"" + sourceModuleData.getModuleClassName()
    + "\" cannot be loaded: " + e.getMessage());
  }

  if (sourceModuleClass == null) {
   throw new Exception("Source Request Module class \"null\" cannot be loaded.");
  }
 
   try {
    // Create a source request initHandler
    Class<?>[] intArgsClass = new Class[] { RequestParameters.class, SourceModuleData.class, WebContext.class, WebModule.class };
    Object[] initHandlerParameters = new Object[] { requestParameters, sourceModuleData, parentWebContext, webModule };
    // The module must declare a public constructor taking exactly these four types in this order;
    // otherwise getConstructor throws NoSuchMethodException, which is caught and rewrapped below.
    Constructor<?> intArgsConstructor = sourceModuleClass.getConstructor(intArgsClass);
    SourceModule sourceModule = (SourceModule)intArgsConstructor.newInstance(initHandlerParameters);

    // Create new navigation session, to handle the source request.
    int appCode = ((WebContextApplication)parentWebContext).getCode();
    // obtain the group code from identifier
    String groupCodeStr = groupAuthentication.getAuthenticationGroupID();
    // A group ID that is missing or not numeric gives -1, so "12" becomes 12 while "abc" or null
    // becomes -1; the raw string is still stored as "gid".
    int grpCode = -1;
    try {
     grpCode = Integer.valueOf(groupCodeStr);
    }
    catch (NumberFormatException nfe) {
     grpCode = -1;
    }

    // choose the source code - numeric value
    int srcCode = source.getCode();

    String navSession = clientSession.generateNavigationSessionID(appCode, grpCode, srcCode);
    // If the generated ID already names a navigation session, up to ten new IDs are drawn; the
    // loop ends after the tenth retry whatever the result, and the last ID is used.
    for (int i = 0; i < 10; i++) {
     if (clientSession.getNavigationSession(navSession) == null) {
      break;
     }
     else {
      navSession = clientSession.generateNavigationSessionID(appCode, grpCode, srcCode);
     }
    }

    // Add the newly created NavigationSession to the ClientSession
    NavigationSession navigationSession = clientSession.addNavigationSession(navSession);
    navigationSession.setProperty("gid", groupCodeStr);
    navigationSession.setProperty("sgid", groupAuthentication.getSourcesGroupID());

    // Records a statistics entry carrying the client session, navigation session, application and
    // source identifiers.
    MuseProxy.getStatistics().log(200, this, "260", clientSession.getSessionID(), navSession, ((WebContextApplication)parentWebContext).getIdentifier(), source.getIdentifier());

    // The module runs before any of the session properties below are read, so what it stores (RDR,
    // Type3, APPLICATION_TARGET_HOST, APPLICATION_TARGET_PATH, ID and the internal request flags)
    // decides which redirect is built.
    sourceModule.process(navigationSession);

    navigationSession.setProperty("SOURCE_ID", source.getIdentifier());

    String parentHandlerId = "";
    // Each link of the chain is checked, so the log line shows an empty connection id when any
    // parent handler is absent.
    if (parentWebContext != null && parentWebContext.getParentRequestHandler() != null && parentWebContext.getParentRequestHandler().getParentHandler() != null) {
     parentHandlerId = parentWebContext.getParentRequestHandler().getParentHandler().getId();
    }

    MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "][navigationSession.id=" + navigationSession.getSessionID(false) + "] Created new NavigationSession to handle the Source request via " + sourceModule.getClass().getSimpleName() + ".");

    WebContextAuthentication webContextAuthentication = null;
    // The metadata object is locked while the authentication entry for this web module is looked
    // up, matching other code that locks the same object.
    synchronized (clientSession.getWebContextsMetadata()) {
     webContextAuthentication = clientSession.getWebContextsMetadata().getWebContextAuthentication(this.webModule);
    }

    // this is null only if there is a unexpected error
    if (webContextAuthentication == null) {
     throw new Exception("Unexpected Exception: The web context authentication is \"null\".");
    }

    AuthenticationToken authenticationToken = null;
    // Locking the authentication object makes the check and replacement of the shared token a
    // single step for threads that lock the same object.
    synchronized (webContextAuthentication) {
     authenticationToken = (AuthenticationToken)webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN");

     // store the token in webContextAuthentication

     long currentTime = System.currentTimeMillis();
     long expiryPeriod = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");

     // A new token is made when none exists, when its value is empty, or when it has been idle
     // longer than the timeout minus 10 seconds; with a 600000 ms timeout, a token last used
     // 595000 ms ago exceeds 590000 and is replaced.
     if (authenticationToken == null || currentTime - authenticationToken.getLastAccessedTime() > expiryPeriod - 10000 || "".equals(authenticationToken.getTokenValue(true))) {
      authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();
      webContextAuthentication.getAuthenticationResult().setAuthenticationProperty("REWRITTEN_LINKS_AUTHENTICATION_TOKEN", authenticationToken);
     }
    }

    // The navigation session receives only the token's value; the token object stays on the web
    // context authentication for reuse by later sources.
    navigationSession.setProperty("AUTHENTICATION_TOKEN", authenticationToken.getTokenValue(true));

    String isInternal = (String)navigationSession.getProperty("IS_INTERNAL_APPLICATION_REQUEST", false);
    // The internal-request flag is removed when seen, and the request data it refers to must
    // already be in the session, or processing stops with an exception.
    if (isInternal != null && "true".equals(isInternal)){
     navigationSession.removeProperty("IS_INTERNAL_APPLICATION_REQUEST", false);
     Object urlQuery = navigationSession.getProperty("APPLICATION_REQUEST_DATA", false);

     if (urlQuery == null) {
      throw new Exception("Unexpected Exception: The application request data was not created yet.");
     }
    }

    if (webModule != null) {
     Request handledRequest = webModule.getHandledRequest();
     // START_PROTO records the protocol of the request that started navigation; both rewritten
     // redirect builders read it before falling back to the handled request.
     navigationSession.setProperty("START_PROTO", MuseProxyServerUtils.getProtocolForRequest(handledRequest));

     if (handledRequest != null) {
      String ep = (String)handledRequest.getAttribute("EntryPoint");
      if (ep != null) {
       // The entry point attribute is moved onto the navigation session and removed from the
       // request, so it is applied only once.
       navigationSession.setRewrittenURL(ep);
       handledRequest.removeAttribute("EntryPoint");
      }
     }
    }

    // Boolean.valueOf is true only for the string "true", ignoring case, so a missing RDR property
    // means no direct redirect.
    boolean redirect = Boolean.valueOf((String)navigationSession.getProperty("RDR", false));
    if (redirect) {
     constructNativeRedirectReply(navigationSession);
     // A direct redirect sends the client straight to the target, so the navigation session is
     // removed before returning.
     clientSession.removeNavigationSession(navSession);
     return;
    }

    // rewritten redirect using Type3 links
    boolean type3 = Boolean.valueOf((String)navigationSession.getProperty("Type3", true));
    // A missing Type3 property gives false, which selects the path-based redirect.
    if (type3) {
     constructRewrittenRedirectReply3(navigationSession);
    }
    else {

     constructRewrittenRedirectReply(navigationSession);
    }

    // The target host and path are dropped once the reply holds them, leaving them out of the
    // session for later requests.
    navigationSession.removeProperty("APPLICATION_TARGET_HOST", false);
    navigationSession.removeProperty("APPLICATION_TARGET_PATH", false);

   }
   catch (NoSuchMethodException e) {
    // Only a missing constructor is reworded; any other failure, including errors raised inside
    // the module, is rethrown unchanged below.
    throw new Exception("Source Request Module class '" + sourceModuleClass + "' cannot be instantiated: " + e.getMessage());
   }
   catch (Exception e) {
    throw e;
   }
 }// ~process

 /**
  * Uses the Host header of the handled request, falling back to the client session's MyHostAddress
  * property; it can return null, and it throws only when that fallback has no client session.
  */
 private String getProxyAddress(NavigationSession navigationSession) throws Exception {
  Request request = null;
  if (webModule != null) {
   request = webModule.getHandledRequest();
  }

  String proxyFQDN = null;
  if (request != null) {
   proxyFQDN = request.getHeaderField("Host");
  }

  if (proxyFQDN == null) {
   ClientSession cSession = navigationSession.getParent();
   if (cSession == null) {
    throw new Exception("Cannot identify a Client Session.");
   }

   proxyFQDN = (String)cSession.getProperty("", "MyHostAddress");
  }

  return proxyFQDN;
 }

 /**
  * Generates a redirect URL which Muse proxy will interpret and process
  *
  * @param navigationSession
  * @throws Exception 
  */
 private void constructRewrittenRedirectReply(NavigationSession navigationSession) throws Exception {
  // The target protocol is https only when the original URL starts with "https"; otherwise,
  // including a null URL, it is http.
  String url = navigationSession.getOriginalURL();
  String protocol = "http";
  if (url != null) {
   if (MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
    protocol = "https";
   }
  }

  StringBuilder locationBuilder = new StringBuilder();
  String mnmProto = "http";
  if (navigationSession.getProperty("START_PROTO", true) != null) {
   mnmProto = (String)navigationSession.getProperty("START_PROTO", true);
  }
  else {
   if (webModule != null) {
    mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
   } // ~ if(webModule != null)
  } // ~ if navigationSession.getProperty("START_PROTO", true)

  // The proxy-side protocol is START_PROTO if set, else the handled request's protocol, and is
  // then adjusted against the target protocol using the IF_HTTP and IF_HTTPS properties.
  String ifHttp = (String)navigationSession.getProperty("IF_HTTP", false);
  String ifHttps = (String)navigationSession.getProperty("IF_HTTPS", true);
  mnmProto = MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);

  // The condition is true when the adjusted protocol differs from the current request's, or when
  // the request's LO attribute is "true"; only then is scheme and host prefixed, otherwise the
  // location is a relative path starting with "/".
  if (webModule != null && (!(mnmProto.equals(MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest())) && Boolean.valueOf((String)webModule.getHandledRequest().getAttribute("LO")) == false))) {
   String proxyFQDN = getProxyAddress(navigationSession);
   if (proxyFQDN != null && proxyFQDN.trim().length() > 0) {
    locationBuilder.append(mnmProto + "://").append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));
   } // ~ if(proxyFQDN != null)

  }

  String museProxyID = (String)navigationSession.getProperty("ID", true);
  if (museProxyID != null && museProxyID.length() > 0) {
   // The location is a chain of keyword=value path segments, optional proxy ID, navigation
   // session, target protocol and target host, followed by the path keyword with the target path
   // appended directly.
   locationBuilder.append("/" + Constants.getProperty("ID_KEYWORD") + "=" + museProxyID);
  }

  locationBuilder.append("/" + Constants.getProperty("MNM_SESSION_KEYWORD") + "=" + navigationSession.getSessionID(true));
  locationBuilder.append("/" + Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + protocol);

  // the host in composed URL
  try {
   // The host is URL-encoded so that a value such as "example.org:8080" appears as
   // "example.org%3A8080" in its segment; if the encoding is unsupported, the raw host is used.
   locationBuilder.append("/" + Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + URLEncoder.encode((String)navigationSession.getProperty("APPLICATION_TARGET_HOST", true), MuseProxyServerUtils.DEFAULT_ENCODING));
  }
  catch (UnsupportedEncodingException e) {
   locationBuilder.append("/" + Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + navigationSession.getProperty("APPLICATION_TARGET_HOST", true));
  }

  // the path in composed URL
  locationBuilder.append("/" + Constants.getProperty("MUSE_PATH_KEYWORD") + navigationSession.getProperty("APPLICATION_TARGET_PATH", true));

  constructRedirectReply(locationBuilder.toString());
 }

 /**
  * Builds the plain target URL, the protocol taken from the original URL, then the target host and
  * path, so the client bypasses the proxy.
  */
 private void constructNativeRedirectReply(NavigationSession navigationSession) throws Exception {
  StringBuilder locationBuilder = new StringBuilder();

  String url = navigationSession.getOriginalURL();
  String protocol = "http";
  if (url != null) {
   if (MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
    protocol = "https";
   }
  }

  locationBuilder.append(protocol).append("://");

  // the host in real URL
  locationBuilder.append((String)navigationSession.getProperty("APPLICATION_TARGET_HOST", true));

  // the path in real URL
  locationBuilder.append(navigationSession.getProperty("APPLICATION_TARGET_PATH", false));
  constructRedirectReply(locationBuilder.toString());
 }

 /**
  * Generates a "rewritten" redirect URL which Muse proxy will interpret and process
  *
  * @param navigationSession
  * @throws Exception 
  */
 private void constructRewrittenRedirectReply3(NavigationSession navigationSession) throws Exception {
  // Encodes the target into the host name of a link on the proxy: session ID, optional proxy ID,
  // the letter y, protocol label and mapped target host, all joined by a separator and followed by
  // the proxy's address and the target path.
  String url = navigationSession.getOriginalURL();
  String protocol = "http";

  if (url != null) {
   if (MuseProxyServerUtils.startsWith(url, "https", 0, true)) {
    protocol = "https";
   }
  }

  StringBuilder locationBuilder = new StringBuilder();
  String mnmProto = "http";
  if (navigationSession.getProperty("START_PROTO", true) != null) {
   mnmProto = (String)navigationSession.getProperty("START_PROTO", true);
  }
  else {
   if (webModule != null) {
    mnmProto = MuseProxyServerUtils.getProtocolForRequest(webModule.getHandledRequest());
   } // ~ if(webModule != null)
  }

  String ifHttp = (String)navigationSession.getProperty("IF_HTTP", false);
  String ifHttps = (String)navigationSession.getProperty("IF_HTTPS", true);
  mnmProto = MuseProxyServerUtils.adjustProtocol(mnmProto, protocol, ifHttp, ifHttps);

  // the record part of the HostName
  char sep = '.';
  // With an https proxy protocol the labels are joined by '-' and periods inside the proxy ID and
  // host go through changePeriods, keeping the prefix in fewer DNS labels.
  if ("https".equals(mnmProto)) {
   sep = '-';
  }

  String museProxyID = (String)navigationSession.getProperty("ID", true);
  if (museProxyID != null && museProxyID.trim().length() > 0) {
   if ("https".equals(mnmProto)) {
    museProxyID = MuseProxyServerUtils.changePeriods(museProxyID);
   }
   museProxyID = museProxyID + sep;
  }
  else {
   museProxyID = "";
  }

  String sessionID = navigationSession.getSessionID(true);

  // For session "abc" with no proxy ID over http this starts the host name as "abc.y.".
  locationBuilder.append(sessionID + sep + museProxyID + "y" + sep);

  // the protocol part of the HostName
  String tProto = MuseProxy.getOptions().getRawString("T3." + protocol);
  // The T3 option may give a different label for the protocol; when it is unset or empty the plain
  // protocol name is used.
  if (tProto == null || tProto.isEmpty()) {
   tProto = protocol; // fallback to protocol
  }
  locationBuilder.append(tProto + sep);

  // the host part of the HostName
  String host = (String)navigationSession.getProperty("APPLICATION_TARGET_HOST", true);
  // This path requires webModule to be a WebModuleApplication; its per-source minimal
  // configuration is looked up by source identifier.
  Map<String, WebModuleApplication.MinConfig> appSrcCfgs = ((WebModuleApplication)webModule).getMinSrcCfg();
  WebModuleApplication.MinConfig cfg = null;
  if (appSrcCfgs != null) {
   cfg = appSrcCfgs.get(source.getIdentifier());
  }

  BidiMap map = null;
  Map<String, String> globalHF = null;
  if (cfg != null) {
   // Only a source marked for link-out uses the module's global host-find table.
   if (cfg.linkout) {
    globalHF = ((WebModuleApplication)webModule).getHostFind();
   }
   // The configuration is stored on the session as "MC" only when it carries host mappings.
   map = cfg.hostMappings;
   if (map != null) {
    // sets the configuration in the mnm session to be used at redirect
    navigationSession.setProperty("MC", cfg);
   }
  }

  // A host with a port is mapped without the port; the per-source mapping wins over the global
  // table, and default ports are dropped, so "example.org:443" over https gives "example.org"
  // while "example.org:8080" gives "example.org.p8080".
  int colIndex = host.indexOf(":");
  if (colIndex != -1) {
   String port = host.substring(colIndex + 1);
   String tmpHost = host.substring(0, colIndex);
   if (map != null && map.containsKey(tmpHost)) {
    tmpHost = (String)map.get(tmpHost);
   }
   // global host find for this source
   else if (globalHF != null && globalHF.containsKey(tmpHost)) {
    tmpHost = globalHF.get(tmpHost);
   }
   if (("80".equals(port) && "http".equals(protocol)) || ("443".equals(port) && "https".equals(protocol))) {
    host = tmpHost;
   }
   else {
    host = tmpHost + ".p" + port;
   }

  }
  else {
   // check hostMappings
   if (cfg != null && map != null && map.containsKey(host)) {
    host = (String)map.get(host);
   }
   // global host find for this source
   else if (globalHF != null && globalHF.containsKey(host)) {
    host = globalHF.get(host);
   }
  }

  // The '.' ends the host part before the proxy's own name is appended.
  if (sep == '.') {
   locationBuilder.append(host + '.');
  }
  else {
   locationBuilder.append(MuseProxyServerUtils.changePeriods(host) + '.');
  }

  String proxyFQDN = getProxyAddress(navigationSession);
  if (proxyFQDN != null && proxyFQDN.trim().length() > 0) {
   // adjust the port for the protocol
   locationBuilder.append(MuseProxyServerUtils.adjustPort(proxyFQDN, mnmProto));

   // the path in real URL
   locationBuilder.append(navigationSession.getProperty("APPLICATION_TARGET_PATH", true));

   // the protocol in real URL
   locationBuilder.insert(0, mnmProto + "://");

   constructRedirectReply(locationBuilder.toString());
  }
  else {
   // Without a proxy host name the link cannot be formed, so processing stops here.
   throw new Exception("Proxy by Host name (Type 3 Links) works only with a fully qualified domain name for the proxy.");
  }

 }// ~ method: constructRewrittenRedirectReply3(navigationSession);

 /**
  * Replaces the inherited reply with a 302 whose Location header holds the raw location and whose
  * HTML body links to an escaped copy; the body bytes use the platform default charset.
  */
 private void constructRedirectReply(String location) {
  reply = new Reply();
  reply.setStatusLine("HTTP/1.0 302 Object moved");
  reply.addHeaderField("Location", location);
  String content = "<html><head><title>Object moved</title></head><body>\r\n<h2>Object moved to <a href='" + escapeHtml(location) + "'>here</a>.</h2>\r\n" + "</body></html>";

  reply.setContent(new ByteArrayInputStream(content.getBytes()));
  reply.setHeaderField("Pragma", "no-cache");
 } // ~ constructRedirectReply(String location)

 /**
  * Returns "" for null and replaces the five HTML-special characters, so "a&b'c" becomes
  * "a&amp;b&#39;c", keeping a location from breaking out of the quoted href.
  */
 private static String escapeHtml(String value) {
  if (value == null) {
   return "";
  }
  StringBuilder sb = new StringBuilder(value.length() + 16);
  for (int i = 0; i < value.length(); i++) {
   char c = value.charAt(i);
   switch (c) {
    case '&': sb.append("&amp;"); break;
    case '<': sb.append("&lt;"); break;
    case '>': sb.append("&gt;"); break;
    case '"': sb.append("&quot;"); break;
    case '\'': sb.append("&#39;"); break;
    default: sb.append(c);
   }
  }
  return sb.toString();
 }
}
