/*
 * Serves the proxy's administrator web module by turning each handled request into a reply and
 * marking it for sending. process() may redirect plain HTTP to HTTPS, may pre-authorize the client
 * IP against a separate JAAS context, and detects a logout POST before handing off to
 * constructReply. constructReply serves public files without authentication and checks
 * authentication for everything else. It then maps the decoded relative path to a page object, or
 * to a login, redirect or failure page, and wraps that page's bytes or stream with default
 * headers. Static helpers build the DOM fragments those pages format: sessions, connections,
 * servers, caches and file contents, with paging and sorting driven by filter maps. The rest holds
 * the JAAS and timeout-alert settings, exposes them through JMX and writes them back when the
 * configuration is saved.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.Server;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetailType;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetails;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.StylesheetProcessingException;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebContextFileSetType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.AjaxReply;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.BackupRestore;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.CacheEmpty;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.CacheFiles;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.CacheStats;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Configuration;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Connections;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.DecryptPassword;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.DisableFilter;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.EnableFilter;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.EncryptPassword;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.EvaluateRegex;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.HMACLinkGenerator;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.JAASConfig;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.JAASPolicy;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.LogFiles;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Login;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.LoginFailed;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.LogoutFailed;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.LogoutSuccessful;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.NavigationSessions;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Operations;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.RedirectToLogin;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.RewriteURL;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.RewritingProxyTests;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.SAMLAuth;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.SSOAuth;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.ServerIPs;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.ServerStatistics;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.ServerStatisticsEdit;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.SessionDetails;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.SessionTimeout;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Sessions;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Shortcuts;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.ShutDown;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.StartPage;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Tests;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.TinyURLs;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.UnRewriteURL;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.Update;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.UserAccesRules;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.UserPasswords;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.VirtualMachine;
import com.soldetix.muse.proxy.handler.web.context.administrator.pages.WebModuleAdministratorPage;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.management.MBeanServer;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class defines a WebModuleAdministrator object.
 */
public class WebModuleAdministrator extends WebModule implements WebModuleAdministratorMBean
{
   //
   // public constants
   //

  public static final String ERROR_PREFIX = "ERR: ";
  /**
   * Page size that getMatchedSessions and connections use when no perPage value is given, or when
   * the given value is zero or negative.
   */
  public static final int DEFAULT_PERPAGE = 10;
  public static final String ADMINISTRATOR_LOGIN_PATH = "/";
  /**
   * One minute, in milliseconds. It is the starting value of
   * authenticationTimeoutAlertWindowDuration, which updateDocumentForSaveToDiskAction later writes
   * back into the saved configuration.
   */
  public static final long DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION = 60000l;
  /**
   * Starting value of authenticationTimeoutAlertWindowType. The string setter replaces it only
   * with a name accepted by the enum's valueOf.
   */
  public static final AuthenticationTimeoutAlertWindowType DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE =
                              AuthenticationTimeoutAlertWindowType.BOTH;
  public static final String TEMPORARY_DIRECTORY = "tmp";


  //
  // private members
  //

    private String jaasContext;
    /**
     * JAAS context used only by the IP pre-authorization step in process(). That step runs only
     * when this field, defaultJaasUserName and jaasUserGroup are all non-null.
     */
    private String jaasContextPreAuthorize;
    private String jaasUserGroup;
    /**
     * Fallback credentials that authenticateRequest uses when the posted form carries no user
     * name. The pre-authorization step also uses this name, without any password.
     */
    private String defaultJaasUserName = null;
    private String defaultJaasUserPassword = null;
    /**
     * Milliseconds before authentication timeout at which the alert is meant to appear. The setter
     * treats -1 as "not yet set" and suppresses its change log in that case.
     */
    private long authenticationTimeoutAlertWindowDuration = DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION;
    private AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType =
                                                     DEFAULT_AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE;
    
  // request parameter name
  public String USER_NAME_PARAMETER = "userName";
  /**
   * POST field names read by extractAuthenticationAccessDetailsFromRequest. They are instance
   * fields rather than constants, so each module instance reads whatever value these fields hold
   * when a request arrives.
   */
  public String USER_PASSWORD_PARAMETER = "userPassword";
  /**
   * GET parameter that, when its first value parses as true, makes constructReply strip it from
   * the URL and ask verifyRequestAuthentication not to extend the current authentication.
   */
  public static String DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME = "doNotExtendAuthentication";

  //
  // request attribute name
  //
  
  private static final String REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME = "RequestUpdatedByAccessDetailsRemoval";
  
  /**
   * When true, a successful logout sets the "RemoveClientSession" request attribute so that the
   * client session is removed. This value is also written back on save.
   */
  private boolean deleteClientSessionOnLogout = false;

   // authorized cache for the IPs that make requests to the admin module /////
  private static Map<String, Boolean> authorizedCacheAdmin = null;
   static {
       // The cache is static, so every administrator module instance shares it. Its entry lifetime
       // comes from the WEB_AUTHENTICATION_TIMEOUT option, read once when the class is loaded.
       long ttl = MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT");
       // A value of -1 means the option is not configured, and the lifetime then defaults to
       // 600000 ms, that is, ten minutes.
       if (ttl == -1){
           ttl = 600000l;
       }
       // Entries expire passively after ttl milliseconds, and the LRU map holds at most 64
       // addresses, evicting the least recently used one. The synchronized wrapper lets concurrent
       // request threads read and write it.
       authorizedCacheAdmin = Collections.synchronizedMap(new PassiveExpiringMap<String, Boolean>(ttl, new LRUMap<String, Boolean>(64)));
   }
    
  //
  // builders and destroyers
  //

  /**
   * Creates a WebModuleAdministrator object with the given parent web context.
   *
   * @param parentWebContext the WebContext of this WebModuleAdministrator.
   */
  public WebModuleAdministrator(WebContext parentWebContext)
  {
    // The loader set just after this reads this module's XML configuration through the setters
    // below.
    super(parentWebContext);

    //
    // set the loader for WebModuleAdministator
    //
    setWebModuleLoaderXml(new WebModuleAdministratorLoaderXml(this));
  }

  //
  // public methods
  //


  /**
   * Processes the connection request.
   */
  protected void process() throws Exception
  {
    // Any Throwable raised while deciding on or building the redirect is swallowed, and the
    // request is then processed as though no redirect applied.
    try
    {
      //
      // make the redirection to https if this is the unique port open.
      //

      if (
           ("http".equals(MuseProxyServerUtils.getProtocolForRequest(handledRequest))) &&
           (!Boolean.valueOf(MuseProxy.getOptions().getRawString("PORT_ENABLED")).booleanValue()) &&
           (Boolean.valueOf(MuseProxy.getOptions().getRawString("SSL_PORT_ENABLED")).booleanValue())
         )
      {
        // The redirect happens only for an http request when the plain port is disabled and the
        // SSL port is enabled. Each PORT value is read as a raw string, and Boolean.valueOf treats
        // anything other than "true", in any case, as false.
        reply = constructHttpsRedirectReply();

        // The redirect reply is installed on the parent handler and queued at once. The early
        // return skips path decoding, pre-authorization and authentication.
        getParentHandler().setReply(reply);
        markReplyForSending(reply);
        return;
      }
    } catch (Throwable th) {
    }

    //
    // decode the path and verifies it
    //
    
    decodeRelativePath();

    // pre-authorize the requester IP address, using the cache of already authorized addresses
    if (jaasContextPreAuthorize != null && defaultJaasUserName != null && jaasUserGroup != null) {
        // The client's textual IP address is the cache key. A null address skips the cache lookup,
        // so inCacheB stays null and authentication runs.
        String requestUserAddress = handledRequest.getClient().getInetAddress().getHostAddress();
        // A missing entry (null) and a cached false both lead to a fresh pre-authorization. Only a
        // cached true skips it until the entry expires.
        Boolean inCacheB = null;
        if (requestUserAddress != null) {
            inCacheB = authorizedCacheAdmin.get(requestUserAddress);
        }
        // check if is in cache
        if (inCacheB == null || !inCacheB) {
            // do auto authorization
            String parentHandlerId = "";
            // The connection id is used only to tag log lines, and it stays empty when there is no
            // parent handler.
            if (getParentHandler() != null)
            {
              parentHandlerId = getParentHandler().getId();
            }
            String requestUserPort = "" + handledRequest.getPort();
            // No password is given to this Authenticator, so the outcome depends only on the
            // pre-authorization JAAS context, the default user name, the group and the client
            // address and port. Success logging is turned off so that routine passes are not
            // logged.
            Authenticator authenticator = new Authenticator();
            authenticator.setConnectionId(parentHandlerId);
            authenticator.setLogOnSuccess(false);
            authenticator.setJaasContext(jaasContextPreAuthorize);
            authenticator.setUserName(defaultJaasUserName);
            authenticator.setUserAddress(requestUserAddress);
            authenticator.setUserGroup(jaasUserGroup);
            authenticator.setRemotePort(requestUserPort);

             // The outcome decides whether this request continues. A pass is cached per IP, so
             // later requests from that address skip authentication until the entry expires or is
             // evicted.
             AuthenticationResult authenticationResult = authenticator.authenticateUser();

            // check if not authenticate
            if (!authenticationResult.isAuthenticated())
            {
                 // A failed pre-authorization answers 404 Not Found, the same as an unknown path,
                 // and the notice is logged with the client address.
                 reply = constructNotFoundErrorReply(handledRequest.getURL());

                 getParentHandler().setReply(reply);
                 markReplyForSending(reply);
                 MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] Administrator module pre-authorization failed for the IP: " + requestUserAddress + ".");
                 return;
            }
            // save to cache allowed IP's for access to admin
            authorizedCacheAdmin.put(requestUserAddress, true);
        }

    }
    
    // A request counts as a logout only when the decoded relative path is exactly "/" and the
    // first POST value of "action" is "logout". A GET with action=logout is not treated as one.
    boolean isLogoutRequest = false;

    if("/".equals(requestRelativePath)){
        String action = null;
        // The POST values are fetched URL-decoded, and only the first value is looked at.
        List<String> actionValues = handledRequest.getPOSTParameter("action", true);
        if (actionValues != null && ! actionValues.isEmpty()){
            action = actionValues.get(0);
        }

        if(action != null && "logout".equals(action)) {
            isLogoutRequest = true;
        }

    }

    //
    // construct the reply
    //
    getParentHandler().setReply(constructReply(isLogoutRequest));
    // constructReply fills its own local Reply, so the module's reply field is synced from the
    // parent handler here, after the handler has received it.
    reply = getParentHandler().getReply();
    
  }

  //
  // protected methods
  //
  
 /**
  * Method used to prepare the reply.
  */
  private Reply constructReply(boolean isLogoutRequest){

    // This local shadows the module's reply field, so every assignment to reply inside this method
    // changes only this object, which the method returns.
    Reply reply = new Reply();
    // A page may supply its content as a byte array, a stream, or both. Bytes take priority when
    // the reply body is built at the end.
    byte[] replyContent = null;
    InputStream replyContentStream = null;
    
    if (isLogoutRequest) {
        
      // handleLogoutRequest returns null when the logout did not succeed, and that case selects
      // the LogoutFailed page.
      WebContextAuthentication webContextAuthentication = handleLogoutRequest();
      
      if(webContextAuthentication == null )
      {        
          LogoutFailed adminLogoutFailed = new LogoutFailed(this, handledRequest);
          adminLogoutFailed.constructPage();
          replyContent = adminLogoutFailed.getPage();
      }
      else
      {
        // The user name shown on the logout page comes from the ICE subject stored in the
        // authentication result. It stays empty when that property is missing.
        ICESubject iceSubject = (ICESubject) webContextAuthentication.getAuthenticationResult().getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT");
        String userName = "";
        if (iceSubject!=null) userName = iceSubject.getUserName();
        LogoutSuccessful adminLogoutSuccessful = new LogoutSuccessful(this, handledRequest, userName);
        adminLogoutSuccessful.constructPage();
        replyContent = adminLogoutSuccessful.getPage();

        // Here the session is only marked through a request attribute, and the code that reads
        // RemoveClientSession does the removal.
        if (getDeleteClientSessionOnLogout())
        {
          //
          // just marks the session for removal.
          //

          handledRequest.setAttribute("RemoveClientSession", "true");
        }
      }
    }
    // A logout request skips all of this branch, so its reply is built only from the logout page
    // content by the common code at the end.
    if (! isLogoutRequest)
    {
      boolean doNotExtendAuthenticationParameterValue = false;
      try
      {
        
        // If the check or the removal throws, the catch below logs the trace and processing goes
        // on. The flag keeps whatever value it had reached, so it may be true even though the URL
        // was not rewritten.
        if (shouldNotExtendAuthentication(handledRequest))      
        {
          //
          // replace the URL (must be done before the requestRelativePath is recalculated)
          // remove the DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME parameter from the URL
          // mark the parameter value to not extend the authentication
          //
          
          doNotExtendAuthenticationParameterValue = true;
          // The parameter must leave the URL before the path is recomputed, so that the decoded
          // relative path used for resource lookup and page routing no longer carries it.
          removeDoNotExtendAuthenticationRequestParameter(handledRequest);
          
          //
          // must recalculate the requestRelativePath
          //
          
          requestRelativePath = getURLFileRelativeToWebModuleRootPath(handledRequest.getPath());
          decodeRelativePath();
           
        }
      }
      catch (Throwable th)
      {
        String connectionId = "";
        Handler handler = handledRequest.getHandler();
        if (handler != null)
        {
          connectionId = handler.getId();
        }
          
        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "] " + MuseProxyServerUtils.getStackTrace(th));
      }

      //
      // determine if the servedResource is a public resource
      //
      File resourceFile = null;
      WebContextFileSetType fileSetType = null;
      if (replyContent == null)
      {
        // getResourceFile returns null when no file exists for the relative path. In that case
        // fileSetType stays null and the request is handled as a page.
        resourceFile = getResourceFile(requestRelativePath);

        // verify if and which file set type is the requested resource
        // if no resource has been found, then the fileSetType remains null.

        if (resourceFile != null)
        {
          fileSetType = parentWebContext.getFileSetTypeForResource(requestRelativePath);
        }
      }

      // Files in the PUBLIC set are served before any authentication check, so the login page can
      // load its own stylesheets and images.
      if ((resourceFile != null) && (fileSetType != null) && (WebContextFileSetType.PUBLIC.equals(fileSetType)))
      {
        // public resource

        reply = constructResourceReply(resourceFile);

        // register the connection for sending
        markReplyForSending(reply);

        return reply;
      } // end if public resource

      //
      // verify the authentication for the current request and remove it
      // if needed (request parameter doNotExtendAuthentication has the value 'true')
      //
      
      RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult requestHandlerAuthenticationResult =
        verifyRequestAuthentication(!doNotExtendAuthenticationParameterValue);
        
      // verifyRequestAuthentication is passed true to extend the authentication, or false when
      // doNotExtendAuthentication was requested. Only a SUCCESS result leads to the client session
      // check and to authenticated content. Every other result falls through to the login handling
      // further down.
      if (requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)
      {
        try{
         // verify client session validity
          validateClientSession();
        } catch (MuseProxySerialLimitReachedException mse){
          MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + mse.getMessage() + " Returning a \"404 Not Found\" response to Client.");
          // When validateClientSession reports that the serial limit is reached, even an
          // authenticated request gets 404 Not Found, and the message is logged.
          reply = constructNotFoundErrorReply(handledRequest.getURL());
          getParentHandler().setReply(reply);
          markReplyForSending(reply);
          return reply;
        }
      }
  
      // A file found in any file set other than PUBLIC is served only when it is in the
      // AUTHENTICATED set and the request authenticated. An authenticated request for a file in
      // another set gets 404. An unauthenticated request for any such file falls through to the
      // login handling.
      if ((resourceFile != null) && (fileSetType != null))
      {
        if (WebContextFileSetType.AUTHENTICATED.equals(fileSetType) &&
            (requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)
           )
        {
          // resource belongs to authenticated file set and the request is authenticated.

          reply = constructResourceReply(resourceFile);

          // register the connection for sending
          markReplyForSending(reply);

          return reply;
        }
        else
        {
          // resource is private or the request is not authenticated.

          if (requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)
          {
            // The log records the private file path, but the client receives only a Not Found
            // reply.
            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + getParentHandler().getId() + "][WebModule.id=" + identifier + "] " +
                          "The resource requested \"" + resourceFile + "\" was found, but it was not served because it is a private resource. " +
                          "Returned a \"Not Found\" response instead.");

            reply = constructNotFoundErrorReply(handledRequest.getURL());
            // register the connection for sending
            markReplyForSending(reply);
            return reply;
          }
        }
      } // end if ((resourceFile != null) && (fileSetType != null)) -> handle private resources

      //
      // we came this far, so we handle a page
      //

      if (requestHandlerAuthenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)
      {
        // The extracted details are discarded. The call matters only because it sets the
        // RequestUpdatedByAccessDetailsRemoval attribute when a user name or password was posted.
        extractAuthenticationAccessDetailsFromRequest(handledRequest, new AuthenticationAccessDetails());

        // the page to be served
        WebModuleAdministratorPage webModuleAdministratorPage = null;

        // canServePage blocks only the TinyURL and RewriteURL pages, and only when the serial
        // disables type1 links. All other paths continue to routing.
        if (canServePage() == false)
        {
            Reply notFoundErrorReply = constructNotFoundErrorReply(handledRequest.getURL());

            getParentHandler().setReply(reply);
            // register the connection for sending
            markReplyForSending(notFoundErrorReply);
            return notFoundErrorReply;
        }
            // Routing uses exact, case-sensitive string matches on the decoded relative path. Any
            // path not listed leaves the page null, which produces 404 below. For example,
            // "/sessions/" with a trailing slash does not match "/sessions".
            if ("/".equals(requestRelativePath)) {
              webModuleAdministratorPage = new StartPage(this, handledRequest);
            } else if ("/connections".equals(requestRelativePath)) {
              webModuleAdministratorPage = new Connections(this, handledRequest);
            } else if ("/sessions".equals(requestRelativePath)) {
              webModuleAdministratorPage = new Sessions(this, handledRequest);
            } else if ("/sessions/session".equals(requestRelativePath)) {
              webModuleAdministratorPage = new SessionDetails(this, handledRequest);
            } else if ("/sessions/session/navigation".equals(requestRelativePath)) {
              webModuleAdministratorPage = new NavigationSessions(this, handledRequest);
            } else if ("/TinyURL".equals(requestRelativePath)) {
              webModuleAdministratorPage = new TinyURLs(this, handledRequest);
            } else if ("/logfiles".equals (requestRelativePath)) {
              // Pages built with the reply object can set its status line or headers themselves.
              // The defaults below fill in only what they leave empty.
              webModuleAdministratorPage = new LogFiles(this, handledRequest, reply);
            } else if ("/Configuration".equals(requestRelativePath)) {
                webModuleAdministratorPage = new Configuration(this);
            } else if ("/HostsXml".equals(requestRelativePath)) {
                webModuleAdministratorPage = new UserAccesRules(this, handledRequest);
            } else if ("/PasswordsXml".equals(requestRelativePath)) {
                webModuleAdministratorPage = new UserPasswords(this, handledRequest);
            } else if ("/JaasConfig".equals(requestRelativePath)) {
                webModuleAdministratorPage = new JAASConfig(this, handledRequest);
            } else if ("/JaasPolicy".equals(requestRelativePath)) {
                webModuleAdministratorPage = new JAASPolicy(this, handledRequest);
            } else if ("/SAMLAuth".equals(requestRelativePath)) {
                webModuleAdministratorPage = new SAMLAuth(this);
            } else if ("/SSOAuth".equals(requestRelativePath)) {
                webModuleAdministratorPage = new SSOAuth(this, handledRequest, reply);
            } else if ("/cache/stats".equals(requestRelativePath)) {
                webModuleAdministratorPage = new CacheStats(this);
            } else if ("/cache/empty".equals(requestRelativePath)) {
                webModuleAdministratorPage = new CacheEmpty(this);
            } else if ("/cache/files".equals(requestRelativePath)) {
                webModuleAdministratorPage = new CacheFiles(this, handledRequest);
            } else if ("/enable".equals(requestRelativePath)) {
                webModuleAdministratorPage = new EnableFilter(this, handledRequest, reply);
            } else if ("/disable".equals(requestRelativePath)) {
                webModuleAdministratorPage = new DisableFilter(this, handledRequest, reply);
            } else if ("/servers".equals(requestRelativePath)) {
                webModuleAdministratorPage = new ServerIPs(this, handledRequest);
            } else if ("/update".equals(requestRelativePath)) {
                webModuleAdministratorPage = new Update(this, handledRequest);
            } else if ("/BackupRestore".equals(requestRelativePath)) {
                webModuleAdministratorPage = new BackupRestore(this, handledRequest);
            } else if ("/advanced/VM".equals(requestRelativePath)) {
                webModuleAdministratorPage = new VirtualMachine(this, handledRequest);
            } else if ("/advanced/operations".equals(requestRelativePath)) {
                webModuleAdministratorPage = new Operations(this);
            } else if ("/RewriteURL".equals(requestRelativePath)) {
                webModuleAdministratorPage = new RewriteURL(this, handledRequest);
            } else if ("/UnRewriteURL".equals(requestRelativePath)) {
                webModuleAdministratorPage = new UnRewriteURL(this, handledRequest);
            } else if ("/EncryptPassword".equals(requestRelativePath)) {
                webModuleAdministratorPage = new EncryptPassword(this);
            } else if ("/DecryptPassword".equals(requestRelativePath)) {
                webModuleAdministratorPage = new DecryptPassword(this);
            } else if ("/HMACLinkGenerator".equals(requestRelativePath)) {
                webModuleAdministratorPage = new HMACLinkGenerator(this);
            } else if ("/EvaluateRegex".equals(requestRelativePath)) {
                webModuleAdministratorPage = new EvaluateRegex(this);
            } else if ("/Shortcuts".equals(requestRelativePath)) {
                webModuleAdministratorPage = new Shortcuts(this);
            } else if ("/statistics/server/edit".equals(requestRelativePath)) {
                  webModuleAdministratorPage = new ServerStatisticsEdit(this, handledRequest);
            } else if ("/statistics/server".equals(requestRelativePath)) {
                  webModuleAdministratorPage = new ServerStatistics(this, handledRequest);
            } else if ("/ajax".equals(requestRelativePath)) {
                webModuleAdministratorPage = new AjaxReply(this, handledRequest, reply);
            } else if ("/shutdown".equals(requestRelativePath)) {
                webModuleAdministratorPage = new ShutDown(this, reply);
            } else if ("/tests".equals(requestRelativePath)) {
                webModuleAdministratorPage = new Tests(this);
            } else if ("/tests/RewritingProxyTests".equals(requestRelativePath)) {
                webModuleAdministratorPage = new RewritingProxyTests(this, handledRequest, reply);
            } else if ("/timeout".equals(requestRelativePath)) {
                webModuleAdministratorPage = new SessionTimeout(this);
            }

            // A path that matched no page yields 404 Not Found, returned at once without default
            // headers.
            if (webModuleAdministratorPage == null) {
              Reply notFoundErrorReply = constructNotFoundErrorReply(handledRequest.getURL());

              // register the connection for sending
              markReplyForSending(notFoundErrorReply);
              return notFoundErrorReply;
            }

            // constructPage must run first, because getPage and getPageAsInputStream return what
            // it built. Both are fetched, and the byte array wins if both are non-null.
            webModuleAdministratorPage.constructPage();
            replyContent = webModuleAdministratorPage.getPage();
            replyContentStream = webModuleAdministratorPage.getPageAsInputStream();

          } else {

            // The access details are read again here for the same side effect. The attribute set
            // by authenticateRequest or by this call then tells whether credentials were posted on
            // this request.
            AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
            extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);

            String requestUpdatedByAccessDetailsRemovalAttributeString = (String)handledRequest.getAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME);
            // Any attribute value other than null or "false" means credentials were posted. Since
            // they still did not authenticate, the LoginFailed page is shown. A request without
            // posted credentials gets the login form.
            boolean requestUpdatedByAccessDetailsRemovalAttribute = (requestUpdatedByAccessDetailsRemovalAttributeString != null && !"false".equals(requestUpdatedByAccessDetailsRemovalAttributeString));

            if (!requestUpdatedByAccessDetailsRemovalAttribute) {
                // The module root shows the login form with the default 200 status. Any deeper
                // path returns the redirect-to-login page with status 403 Forbidden.
                if (requestRelativePath.equals("/")) {
                    Login adminLogin = null;
                    adminLogin = new Login(this, handledRequest);
                    adminLogin.constructPage();
                    replyContent = adminLogin.getPage();

                } else {
                    RedirectToLogin adminRedirectToLogin  = null;

                    adminRedirectToLogin = new RedirectToLogin(this, handledRequest);
                    adminRedirectToLogin.constructPage();
                    replyContent = adminRedirectToLogin.getPage();
                    reply.setStatusLine("HTTP/1.0 403 Forbidden");
                }
            } else {
                LoginFailed adminLoginFailed = null;
                adminLoginFailed = new LoginFailed(this, reply);
                adminLoginFailed.constructPage();
                replyContent = adminLoginFailed.getPage();
            }
        }
      }

      //
      // we must construct the reply if possible
      //

    if (replyContent != null || replyContentStream!=null) {

      // Pages that left the status line null or empty get "HTTP/1.0 200 Ok". A status a page
      // already set, such as the 403 above, is kept.
      if ((reply.getStatusLine() == null) || (reply.getStatusLine().length() == 0))
      {
        reply.setStatusLine("HTTP/1.0 200 Ok");
      }

      // Default headers are added before Content-Type is checked, so a Content-Type set by the
      // defaults or by a page is kept. Only when none is present does the reply fall back to UTF-8
      // HTML.
      addDefaultHeadersToReply(reply);
      String contentTypeHeader = reply.getHeaderField("Content-Type");
      if ((contentTypeHeader == null) || (contentTypeHeader.length() == 0))
      {
        contentTypeHeader = "text/html; charset=UTF-8";
        reply.setHeaderField("Content-Type", contentTypeHeader);
      }

      // Content-Length is set only for byte-array content, from its length, and only when not
      // already present. For example, a 2048-byte page gets Content-Length 2048. Stream content is
      // sent without this header unless a page set one.
      if (replyContent != null)
      {
      //
      // Add the content length if not already present
      //

        String contentLengthHeader = reply.getHeaderField("Content-Length");
        if ((contentLengthHeader == null) || (contentLengthHeader.length() == 0))
        {
          reply.setHeaderField("Content-Length", replyContent.length);
        }
        reply.setContent(new ByteArrayInputStream(replyContent));
      }
      else
      {
        reply.setContent(replyContentStream);
      }
      //
      // register the connection for sending
      //

      markReplyForSending(reply);
    } // end if (replyContent != null || replyContentStream != null)

    // When neither bytes nor a stream were produced, the reply is returned without being marked
    // for sending.
    return reply;
  }

  //---------------------------------------------------------------------------------------
  // the next method will apply the given stylesheet to the given document,
  // surrounded by the header and footer stylesheets.
  //---------------------------------------------------------------------------------------
  /**
   * Method to apply the stylesheet on the document, returning the formatted string.
   * The header and footer stylesheets may be overridden by the "headerTemplate" and
   * "footerTemplate" request parameters.
   *
   * @param document the Document object that is to be formatted.
   * @param stylesheetName the name of the stylesheet.
   * @param constants the constants used when applying the stylesheet.
   * @return the formatted string.
   */
  public String applyStylesheetWithContext(Document document,
                                           String stylesheetName,
                                           Hashtable constants)
  {
    // These header and footer defaults are replaced only by a non-blank first request parameter
    // value that passes isPlainFileName. For example, "custom.xsl" is accepted, while "../x.xsl"
    // or "a/b.xsl" keeps the default.
    String headerTemplate = "ProxyAdminHeader.xsl";
    String footerTemplate = "ProxyAdminFooter.xsl";
    // The value is taken URL-decoded, so an encoded slash such as %2F is already a real '/' when
    // the name check runs.
    List<String> headerTemplateParam = handledRequest.getParameter("headerTemplate", true);
    if (headerTemplateParam != null && headerTemplateParam.size() > 0) {
        String tmpHeaderTemplate = headerTemplateParam.get(0);
        if (tmpHeaderTemplate != null && tmpHeaderTemplate.trim().length() > 0 && isPlainFileName(tmpHeaderTemplate)) {
            headerTemplate = tmpHeaderTemplate;
        }
    }

    List<String> footerTemplateParam = handledRequest.getParameter("footerTemplate", true);
    if (footerTemplateParam != null && footerTemplateParam.size() > 0) {
        String tmpFooterTemplate = footerTemplateParam.get(0);
        if (tmpFooterTemplate != null && tmpFooterTemplate.trim().length() > 0 && isPlainFileName(tmpFooterTemplate)) {
            footerTemplate = tmpFooterTemplate;
        }
    }
    
    return applyStylesheetWithContext(document, stylesheetName, headerTemplate, footerTemplate, constants);
  }

  /**
   * Checks that the given name denotes a single file name, without any folder part.
   */
  private static boolean isPlainFileName(String name)
  {
    // Rejects any '/' or '\', the names "." and ".." (even with surrounding spaces), and any name
    // that File.getName would shorten, so only a bare file name passes. For example, "Header.xsl"
    // passes and "dir\\Header.xsl" fails.
    return name.indexOf('/') == -1 && name.indexOf('\\') == -1 &&
           !".".equals(name.trim()) && !"..".equals(name.trim()) &&
           name.equals(new File(name).getName());
  }

  /**
   * Method to apply the stylesheet on the document, returning the formatted string.
   *
   * @param document the Document object that is to be formatted.
   * @param stylesheetName the name of the stylesheet.
   * @param headerStylesheetName the name of the header stylesheet.
   * @param footerStylesheetName the name of the footer stylesheet.
   * @param constants the constants used when applying the stylesheets.
   * @return the formatted string.
   */
  public String applyStylesheetWithContext(Document document,
                                           String stylesheetName,
                                           String headerStylesheetName,
                                           String footerStylesheetName,
                                           Hashtable constants)
  {
    // The output is the header, then the main stylesheet, then the footer, each applied to the
    // same document and constants. A stylesheet that fails adds an empty string, so the other
    // parts still appear.
    StringBuilder content=new StringBuilder();

     content.append(applyAdminStylesheet(document, headerStylesheetName, constants));
     content.append(applyAdminStylesheet(document, stylesheetName, constants));
     content.append(applyAdminStylesheet(document, footerStylesheetName, constants));

    return content.toString();
  }

  /**
   * A StylesheetProcessingException is logged with its stack trace and turned into an empty
   * string. Callers cannot tell a failed stylesheet from one that produced no output.
   */
  public String applyAdminStylesheet(Document document, String stylesheetName, Hashtable constants) {
    String formattedString="";

    try
    {
      formattedString=applyStylesheet(document, stylesheetName, constants);
    }
    catch(StylesheetProcessingException e)
    {
      MuseProxy.log(ICELog.ERROR, this, "Error applying stylesheet: " + MuseProxyServerUtils.getStackTrace(e));
    }
    return formattedString;
  }

  /**
   * Builds a SESSIONS element listing one page of client sessions, or of one client session's
   * navigation sessions. It filters with each session's match(filterParameters) and sorts by the
   * requested column. It also adds totals, the time spent building the XML and the summed session
   * sizes. It may write a corrected start value back into filterParameters.
   */
  public static Node getMatchedSessions(Map<String, String> filterParameters, Hashtable aliveSessions, Document doc, boolean forClientSession)
  {

    // Keys match those produced by getFilterParameters, such as navigationSessionStart from a
    // "navigationSession" filter's "start" parameter.
    String navigationSessionStartParam = filterParameters.get("navigationSessionStart");
    String navigationSessionPerPageParam = filterParameters.get("navigationSessionPerPage");
    String clientSessionStartParam = filterParameters.get("clientSessionStart");
    String clientSessionPerPageParam = filterParameters.get("clientSessionPerPage");

    // handles sort options

    String navigationSessionSortOrderParam = filterParameters.get("navigationSessionSortOrder");
    String navigationSessionSortColumnParam = filterParameters.get("navigationSessionSortColumn");
    String clientSessionSortOrderParam = filterParameters.get("clientSessionSortOrder");
    String clientSessionSortColumnParam = filterParameters.get("clientSessionSortColumn");

    //
    // start
    //

    int clientSessionStart = 1;
    if (clientSessionStartParam != null)
    {
      // Integer.parseInt is not guarded here, so a non-numeric start or perPage value throws
      // NumberFormatException out of this method. A zero or negative number falls back to 1 for
      // start, or to DEFAULT_PERPAGE for perPage.
      clientSessionStart = Integer.parseInt(clientSessionStartParam);

      if (clientSessionStart <= 0)
      {
        clientSessionStart = 1;
      }
    }

    //
    // perPage
    //

    int clientSessionPerPage = DEFAULT_PERPAGE;
    if (clientSessionPerPageParam != null)
    {
      clientSessionPerPage = Integer.parseInt(clientSessionPerPageParam);

      if (clientSessionPerPage <= 0)
      {
        clientSessionPerPage = DEFAULT_PERPAGE;
      }
    }

    //
    // start
    //

    int navigationSessionStart = 1;
    if (navigationSessionStartParam != null)
    {
      navigationSessionStart = Integer.parseInt(navigationSessionStartParam);

      if (navigationSessionStart <= 0)
      {
        navigationSessionStart = 1;
      }
    }

    //
    // perPage
    //

    int navigationSessionPerPage = DEFAULT_PERPAGE;
    if (navigationSessionPerPageParam != null)
    {
      navigationSessionPerPage = Integer.parseInt(navigationSessionPerPageParam);

      if (navigationSessionPerPage <= 0)
      {
        navigationSessionPerPage = DEFAULT_PERPAGE ;
      }
    }

    //
    // updateClientSessionStartOnEmptyResult
    //
    String updateClientSessionStartOnEmptyResultParam = filterParameters.get("updateClientSessionStartOnEmptyResult");
    // Only the exact lowercase string "true" turns this flag on. Any other non-empty value, or no
    // value, leaves it false.
    boolean updateClientSessionStartOnEmptyResult = false;
    if (updateClientSessionStartOnEmptyResultParam != null && updateClientSessionStartOnEmptyResultParam.length() > 0)
    {
      if ("true".equals(updateClientSessionStartOnEmptyResultParam))
      {
        updateClientSessionStartOnEmptyResult = true;
      }
      else
      {
        updateClientSessionStartOnEmptyResult = false;
      }
    }

    //
    // updateNavigationSessionStartOnEmptyResult
    //
    String updateNavigationSessionStartOnEmptyResultParam = filterParameters.get("updateNavigationSessionStartOnEmptyResult");
    boolean updateNavigationSessionStartOnEmptyResult = false;

    if (updateNavigationSessionStartOnEmptyResultParam != null && updateNavigationSessionStartOnEmptyResultParam.length() > 0)
    {
      if ("true".equals(updateNavigationSessionStartOnEmptyResultParam))
      {
        updateNavigationSessionStartOnEmptyResult = true;
      }
      else
      {
        updateNavigationSessionStartOnEmptyResult = false;
      }
    }

    // toSkip counts how many sorted, matched records come before the first record of the requested
    // page. For example, start 11 skips 10 records.
    int toSkip = 0;
    final int NONE = 0;
    final int CLIENT_SESSIONS = 1;
    final int NAVIGATION_SESSIONS = 2;

    int type = NONE;

    List<ClientSession> processedClientSessions = new ArrayList<ClientSession>();
    List<NavigationSession> processedNavigationSessions = new ArrayList<NavigationSession>();

    int matchedClientSessions = 0;
    int matchedNavigationSessions = 0;

    String clientSessionIDParam = filterParameters.get("clientSessionID");

    // Every session examined adds its size() here, not only those that match the filter. In the
    // single-client navigation mode it sums the navigation sessions instead.
    int totalMemory = 0;

    // There are three modes. With no clientSessionID, every alive client session is tested. With
    // an ID that is an exact key, either that client session is tested, or, when forClientSession
    // is false, its navigation sessions are. Any other ID is matched as a substring of the keys.
    if ((clientSessionIDParam == null) || (clientSessionIDParam.length() == 0))
    {
      
        // The Hashtable enumeration is read without holding the table's lock, so sessions added or
        // removed meanwhile may or may not be seen.
        Enumeration clientSessionIDs = aliveSessions.elements();
        while (clientSessionIDs.hasMoreElements())
        {
          ClientSession clientSession = (ClientSession)clientSessionIDs.nextElement();
          
          //
          // try to estimate the memory
          //
          int clientSessionMem = clientSession.size();
          totalMemory += clientSessionMem;

          if (clientSession.match(filterParameters))
          {
            matchedClientSessions++;
            processedClientSessions.add(clientSession);
          }
        } // end while

        type = CLIENT_SESSIONS;
    } // end if ((clientSessionIDParam == null) || (clientSessionIDParam.length() == 0)) -> need to process all the client session ids
    else
    {
      //
      // handle the client session with the given client session id only
      //
      // clientSessionIDParam is not null here, we checked it above.

      if (aliveSessions.containsKey(clientSessionIDParam))
      {
          ClientSession uniqueClientSession = (ClientSession)aliveSessions.get(clientSessionIDParam);
          if (uniqueClientSession != null)
          {
            if (forClientSession)
            {
              if (uniqueClientSession.match(filterParameters))
              {
                matchedClientSessions++;
                processedClientSessions.add(uniqueClientSession);
                // A matched client session adds all of its navigation sessions to the count,
                // whether or not they match the filter.
                matchedNavigationSessions += uniqueClientSession.getNavigationSessions().size();
              }

              type = CLIENT_SESSIONS;
            }
            else
            {
              // The navigation sessions are copied while synchronized on their map, so the slower
              // matching and size work below runs on a snapshot without holding the lock.
              Vector<NavigationSession> gatheredNavigationSessions = new Vector<NavigationSession>();

              Map<String, NavigationSession> navigationSessions = uniqueClientSession.getNavigationSessions();
              // map synchronized
              synchronized(navigationSessions)
              {
                // get the Set view of the elements (same reference)
                Set<Map.Entry<String, NavigationSession>> se = navigationSessions.entrySet();
                for(Map.Entry<String, NavigationSession> entry : se) {
                  gatheredNavigationSessions.add(entry.getValue());
                }
              }
              // iterate the copy
              for (NavigationSession navigationSession : gatheredNavigationSessions)
              {
                int navigationSessionMem = navigationSession.size();
                totalMemory += navigationSessionMem;

                if (navigationSession.match(filterParameters))
                {
                  matchedNavigationSessions++;
                  // A navigation session without a parent is attached to this client session,
                  // because the XML output later reads getParent().getSessionID().
                  if (navigationSession.getParent() == null)
                    navigationSession.setParent(uniqueClientSession);

                  processedNavigationSessions.add(navigationSession);
                }
              }
              type = NAVIGATION_SESSIONS;
            }
          }
      }
      else
      {
          // try to find all the matching client sessions

          Enumeration clientSessionIDs = aliveSessions.keys();
          while (clientSessionIDs.hasMoreElements())
          {
              String maintainedClientSessionID = (String)clientSessionIDs.nextElement();
              // This is a case-sensitive substring test on the key. For example, the filter "ab1"
              // selects both "xab12" and "ab1".
              if (maintainedClientSessionID.indexOf(clientSessionIDParam) != -1)
              {
                ClientSession clientSession = (ClientSession)aliveSessions.get(maintainedClientSessionID);
                if (clientSession.match(filterParameters))
                {
                  matchedClientSessions++;
                  processedClientSessions.add(clientSession);
                  matchedNavigationSessions += clientSession.getNavigationSessions().size();
                }
              }
        } // end while

        type = CLIENT_SESSIONS;
      } // end if (aliveSessions.containsKey(clientSessionIDParam))
    } // end if ((clientSessionIDParam == null) || (clientSessionIDParam.length() == 0)) -> need to process only the specified client session id

    List<Object> processedRecords = new ArrayList<Object>();
    // The SESSIONS element is returned in every mode, and it stays empty if the type stayed NONE.
    Element sessionsElement = doc.createElement("SESSIONS");

    if (type == NAVIGATION_SESSIONS)
    {
      //
      // store needed values
      //

      sortNavigationSessionsList(processedNavigationSessions, navigationSessionSortOrderParam, navigationSessionSortColumnParam);

      //
      // previous start feature for navigation sessions
      //

      int tmpNumber = processedNavigationSessions.size();
      // These temporary names let the navigation branch and the client branch share the same
      // last-page correction logic.
      int tmpPerPage = navigationSessionPerPage;
      int tmpStart = navigationSessionStart;
      String tmpStartPropertyName = "navigationSessionStart";
      boolean tmpUpdateFlag = updateNavigationSessionStartOnEmptyResult;
      // When the corrected start is requested and start is at or past the number of matched
      // records, start moves to the first record of the last page. For example, 25 records with
      // perPage 10 and start 31 gives (25/10)*10+1 = 21. With 30 records, 30 % 10 == 0 gives
      // 30-10+1 = 21. The new value is written back into filterParameters for the caller to reuse.
      if (tmpUpdateFlag && tmpNumber > 0 && tmpStart >= tmpNumber)
      {
        if (tmpNumber % tmpPerPage == 0)
        {
          tmpStart = tmpNumber - tmpPerPage + 1;
        }
        else
        {
          tmpStart = (tmpNumber/tmpPerPage) * tmpPerPage + 1;
        }

        //
        // reset the filters for navigation sessions
        //

        filterParameters.put(tmpStartPropertyName, ""+ tmpStart);
      }

      navigationSessionStart = tmpStart;

      toSkip = navigationSessionStart - 1;

      // The loop skips toSkip records, then collects up to perPage records, stopping as soon as
      // the page is full.
      for (int i = 0; i < processedNavigationSessions.size(); i++)
      {
          if (toSkip > 0)
          {
              toSkip--;
          }
          else
          {
            if (processedRecords.size() >= navigationSessionPerPage)
            {
              break;
            }
            processedRecords.add(processedNavigationSessions.get(i));
          }
      } // end for

      // The timing starts after filtering, sorting and paging, so COMPUTATION_TIME covers only
      // building the XML for this page.
      long initialTime = System.currentTimeMillis();
      Element navigationSessionsElement = doc.createElement("NAVIGATION_SESSIONS");

      if ((processedRecords != null) && (processedRecords.size() > 0))
      {

        Iterator recordsIterator = processedRecords.iterator();
        while (recordsIterator.hasNext())
        {
          NavigationSession navigationSession = (NavigationSession)recordsIterator.next();

          //
          // add the session data to the new child element
          //

          navigationSessionsElement.setAttribute("clientSessionID", navigationSession.getParent().getSessionID());

          // The clientSessionID attribute just above is set again for each record. Every record
          // here shares the same parent, so it holds one value.
          String navigationSessionID = navigationSession.getSessionID(false);

          Element navigationSessionElement = doc.createElement("NAVIGATION_SESSION");

          navigationSessionElement.setAttribute("id", navigationSessionID);

          String originalURL = navigationSession.getOriginalURL();
          if (originalURL != null)
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "ORIGINAL-URL", originalURL));
          }

          String rewrittenURL = navigationSession.getRewrittenURL();
          if (rewrittenURL != null)
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "REWRITTEN-URL", rewrittenURL));
          }

          Element cookiesElement = doc.createElement("COOKIES");
          List cookieList = navigationSession.getCookies(false);
          for (ListIterator cookieListIterator = cookieList.listIterator(); cookieListIterator.hasNext(); )
          {
            ICEHttpCookie cookie = (ICEHttpCookie)cookieListIterator.next();

            String ICEHttpCookieString = ProxyCookiesProcessor.getFullCookieString(cookie);
            Node cookieNode = ProxyUtil.createXmlNode(doc, "COOKIE", ICEHttpCookieString);

            //
            // add cookieNode to the element which will be returned
            //

            cookiesElement.appendChild(cookieNode);
            // The same COOKIES element is appended on every pass. A DOM node appended again is
            // moved rather than copied, so it appears once, and only when the session has at least
            // one cookie.
            navigationSessionElement.appendChild(cookiesElement);
          }

          String proxyHost = (String)navigationSession.getProperty("PROXY_HOST", false);
          String proxyPort = (String)navigationSession.getProperty("PROXY_PORT", false);
          String proxyPAC = (String)navigationSession.getProperty("PROXY_PAC", false);
          //
          // proxy host and port signal a proxy handled connect
          //

          if (((proxyHost != null) && (proxyPort != null)) || (proxyPAC != null))
          {

            // The proxy fields and proxy credentials are written only when the session has both a
            // proxy host and port, or has a PAC value.
            if (proxyHost != null)
            {
              navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "PROXY_HOST", proxyHost));
            }
            if (proxyPort != null)
            {
              navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "PROXY_PORT", proxyPort));
            }

            if (proxyPAC != null)
            {
              navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "PROXY_PAC", proxyPAC));
            }

            String proxyAuthorizationUserName = (String)navigationSession.getProperty("PROXY_AUTHORIZATION_USER_NAME", false);
            String proxyAuthorizationUserPassword = (String)navigationSession.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD", false);

            if ((proxyAuthorizationUserName != null) && (proxyAuthorizationUserName.length() > 0))
            {
              navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName));
            }
            if ((proxyAuthorizationUserPassword != null) && (proxyAuthorizationUserPassword.length() > 0))
            {
              navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword));
            }

            String proxyAuthorizationScheme = (String)navigationSession.getProperty("PROXY_AUTHORIZATION_SCHEME", false);

            if ((proxyAuthorizationScheme != null) && (proxyAuthorizationScheme.length() > 0))
            {
              navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "PROXY_AUTHORIZATION_SCHEME", proxyAuthorizationScheme));
            }
          }

          String rewritingPatterns = (String)navigationSession.getProperty("REWRITING_PATTERN", false);
          if ((rewritingPatterns != null) && (rewritingPatterns.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "REWRITING_PATTERN", rewritingPatterns));
          }
          String uid = (String)navigationSession.getProperty("UID", false);
          if ((uid != null) && (uid.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "UID", uid));
          }
          String authenticationToken = (String)navigationSession.getProperty("AUTHENTICATION_TOKEN", false);
          if ((authenticationToken != null) && (authenticationToken.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "AUTHENTICATION_TOKEN", authenticationToken));
          }

          String charset = (String)navigationSession.getProperty("charset", true);
          if ((charset != null) && (charset.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "CHARSET", charset));
          }
          String id = (String)navigationSession.getProperty("ID", true);
          if ((id != null) && (id.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "ID", id));
          }
          
          String httpAuthorizationUserName = (String)navigationSession.getProperty("HTTP_AUTHORIZATION_USER_NAME", false);
          String httpAuthorizationUserPassword = (String)navigationSession.getProperty("HTTP_AUTHORIZATION_USER_PASSWORD", false);
          String httpAuthorizationScheme = (String)navigationSession.getProperty("HTTP_AUTHORIZATION_SCHEME", false);
          if ((httpAuthorizationUserName != null) && (httpAuthorizationUserName.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "HTTP_AUTHORIZATION_USER_NAME", httpAuthorizationUserName));
          }
          if ((httpAuthorizationUserPassword != null) && (httpAuthorizationUserPassword.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "HTTP_AUTHORIZATION_USER_PASSWORD", httpAuthorizationUserPassword));
          }
          if ((httpAuthorizationScheme != null) && (httpAuthorizationScheme.length() > 0))
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "HTTP_AUTHORIZATION_SCHEME", httpAuthorizationScheme));
          }

          String referer = (String)navigationSession.getProperty("Referer", false);
          if (referer != null)
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "REFERER", referer));
          }

          String command = (String)navigationSession.getProperty("COMMAND", false);
          if (command != null)
          {
            navigationSessionElement.appendChild(ProxyUtil.createXmlNode(doc, "COMMAND", command));
          }
          
          //
          // try to estimate the memory by writing the size of the navigation session
          //
          
          int navigationSessionMem = navigationSession.size();
          // The size attribute repeats the per-session size() value that was already added into
          // totalMemory during filtering.
          navigationSessionElement.setAttribute("size", navigationSessionMem + "");

          //
          // added navigationSession Element to it's parent.
          //

          navigationSessionsElement.appendChild(navigationSessionElement);

        } // end while

        // NAVIGATION_SESSIONS_NUMBER is the total number of matches, not the number on this page.
        // The client paging values are echoed so that the page can link back to the client session
        // list at its position.
        navigationSessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "NAVIGATION_SESSIONS_NUMBER", matchedNavigationSessions + ""));
        navigationSessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "CLIENT_SESSIONS_PER_PAGE", clientSessionPerPage + ""));
        navigationSessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "CLIENT_SESSIONS_START", clientSessionStart + ""));
      }
      else
      {
        navigationSessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "ERROR_MESSAGE", "No Navigation Session was found."));
      }

      sessionsElement.appendChild(navigationSessionsElement);

      // In this branch clientSessionIDParam is always non-null, because the navigation mode is
      // chosen only when the ID matched a key exactly.
      if (clientSessionIDParam != null)
      {
        sessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "CURRENT_CLIENT_SESSION", clientSessionIDParam));
      }

      long currentTime = System.currentTimeMillis();
      long computationTime = currentTime - initialTime;
      sessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "COMPUTATION_TIME", computationTime + ""));

      // Here TOTAL_MEM is omitted when it is zero, unlike the client branch, which always writes
      // it.
      if (totalMemory > 0)
      {
        sessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "TOTAL_MEM", totalMemory + ""));
      }

      return sessionsElement;
    }

    //
    // if we reach here, the displayed data are client sessions only
    //


      if (type == CLIENT_SESSIONS)
      {
        // Sorting happens before paging, so each page is a slice of the fully sorted matched list.
        sortClientSessionList(processedClientSessions, clientSessionSortOrderParam, clientSessionSortColumnParam);
        
        //
        // previous start feature for client sessions
        //

        int tmpNumber = processedClientSessions.size();
        int tmpPerPage = clientSessionPerPage;
        int tmpStart = clientSessionStart;
        String tmpStartPropertyName = "clientSessionStart";
        boolean tmpUpdateFlag = updateClientSessionStartOnEmptyResult;
        // This is the same last-page correction as for navigation sessions. For example, 40
        // matches with perPage 10 and start 45 gives 40-10+1 = 31, stored as clientSessionStart.
        if (tmpUpdateFlag && tmpNumber > 0 && tmpStart >= tmpNumber)
        {
          if (tmpNumber % tmpPerPage == 0)
          {
            tmpStart = tmpNumber - tmpPerPage + 1;
          }
          else
          {
            tmpStart = (tmpNumber/tmpPerPage) * tmpPerPage + 1;
          }

          //
          // reset the filters for client sessions
          //

          filterParameters.put(tmpStartPropertyName, ""+ tmpStart);
        }

        clientSessionStart = tmpStart;

        //
        // skipping and storing data to iterate
        //

        toSkip = clientSessionStart - 1;

        for (int i = 0; i < processedClientSessions.size(); i++)
        {
          if (toSkip > 0)
          {
              toSkip--;
          }
          else
          {
            if (processedRecords.size() >= clientSessionPerPage)
            {
              break;
            }
            processedRecords.add(processedClientSessions.get(i));
          }
        } // end for

        //
        // start computing time
        //

        long initialTime = System.currentTimeMillis();
        Element clientSessionsElement = doc.createElement("CLIENT_SESSIONS");

        if ((processedRecords != null) && (processedRecords.size() > 0))
        {
          Iterator recordsIterator = processedRecords.iterator();
          while (recordsIterator.hasNext())
          {
            ClientSession clientSession = (ClientSession)recordsIterator.next();

            //
            // start adding new client session element
            //

            String clientSessionID = clientSession.getSessionID();
            Element clientSessionElement = doc.createElement("CLIENT_SESSION");

            clientSessionElement.setAttribute("id", clientSessionID);

            String hostAddress = clientSession.getHostAddress();
            clientSessionElement.setAttribute("hostAddress", hostAddress);

            // Both timestamps are epoch milliseconds, formatted as ISO-8601 strings for the
            // stylesheet.
            Date sessionLastAccessedDate = new Date(clientSession.getLastAccessedTime());
            clientSessionElement.setAttribute("lastAccessedTime", MuseProxyServerUtils.formatDateToISO8601(sessionLastAccessedDate));

            Date sessionCreationDate = new Date(clientSession.getCreationTime());
            clientSessionElement.setAttribute("creationTime", MuseProxyServerUtils.formatDateToISO8601(sessionCreationDate));
           
            Calendar currentTime = Calendar.getInstance();

            Calendar sessionCreationTime = Calendar.getInstance();
            sessionCreationTime.setTime(sessionCreationDate);

            // The lifetime is split into days, hours, minutes and seconds. Leading units stay
            // hidden until the first non-zero one, after which every smaller unit is shown. For
            // example, 90061000 ms gives "1d 1h 1m 1s ", 65000 ms gives "1m 5s ", and 86405000 ms
            // gives "1d 0h 0m 5s ".
            long diff = currentTime.getTimeInMillis() - sessionCreationTime.getTimeInMillis();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);

            StringBuilder lifetime = new StringBuilder();

            if (diffDays > 0) {lifetime.append(diffDays); lifetime.append("d ");}
            if (diffHours > 0 || lifetime.length() > 0) {lifetime.append(diffHours); lifetime.append("h ");}
            if (diffMinutes > 0 || lifetime.length() > 0) {lifetime.append(diffMinutes); lifetime.append("m ");}
            lifetime.append(diffSeconds); lifetime.append("s ");

            clientSessionElement.setAttribute("lifetime", lifetime.toString());

            // The remaining seconds are the maximum age minus the idle time since the last access.
            // For example, maxAge 3600000 ms with 600000 ms idle gives 3000 s, shown as
            // "00:50:00". Zero or less shows "expired". Hours are not capped, so they can exceed
            // two digits.
            long exp = (clientSession.getMaxAge() - (System.currentTimeMillis() - clientSession.getLastAccessedTime())) / 1000;
            String expires = "expired";
            if (exp > 0){
                long hh = exp/3600;
                exp -= hh * 3600;
                long mm = exp / 60;
                long ss = exp % 60;
                expires = (hh < 10 ? "0" + hh : "" + hh) + ":" + (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
            }
            
            clientSessionElement.setAttribute("expires", expires);

            //
            // try to estimate the memory
            //
            
            int clientSessionMem = clientSession.size();
            clientSessionElement.setAttribute("size", clientSessionMem + "");

            //
            // add new child element
            //
            clientSessionsElement.appendChild(clientSessionElement);
          } // end while

          // Both totals count every matched record, not just the ones on this page, so the
          // stylesheet can compute the number of pages.
          clientSessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "NAVIGATION_SESSIONS_NUMBER", matchedNavigationSessions + ""));
          clientSessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "CLIENT_SESSIONS_NUMBER", matchedClientSessions + ""));
        }
        else
        {
          clientSessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "ERROR_MESSAGE", "No Client Session was found."));
        }
        
        //
        // add client session element to it's parent
        //

        sessionsElement.appendChild(clientSessionsElement);


        //
        // stop computing the time
        //

        long currentTime = System.currentTimeMillis();
        long computationTime = currentTime - initialTime;

        //
        // append the computation time
        //

        sessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "COMPUTATION_TIME", computationTime + ""));

        //
        // append memory used by the processed client sessions
        //
        sessionsElement.appendChild(ProxyUtil.createXmlNode(doc, "TOTAL_MEM", totalMemory + ""));


       return sessionsElement;
    }

    // This point is reached only when the type stayed NONE, that is, when an exact-key lookup
    // returned no session. The empty SESSIONS element is returned.
    return sessionsElement;
  }




  /**
   * Flattens a filters document into a name-to-value map. It reads every PARAMETER under every
   * DATA_FILTER element, at any depth. For the "clientSession" and "navigationSession" filters,
   * start, perPage, sortOrder and sortColumn get a prefix, so <DATA_FILTER
   * name="clientSession"><PARAMETER name="start">11</PARAMETER> yields clientSessionStart=11.
   * Other names are kept as they are, and a later duplicate overwrites an earlier one.
   */
  public static Map<String, String> getFilterParameters (Document filtersDocument)
  {
    Map<String, String> returnedMap = new HashMap<String, String>();

    // A null document, a missing root or no DATA_FILTER elements each give an empty map, and
    // callers then fall back to the defaults.
    if (filtersDocument == null)
    {
      return (returnedMap);
    }

    Element rootElement = filtersDocument.getDocumentElement();

    if (rootElement == null)
    {
      return (returnedMap);
    }

    NodeList dataFilterNodeList = rootElement.getElementsByTagName("DATA_FILTER");

    if ((dataFilterNodeList == null) || (dataFilterNodeList.getLength() == 0))
    {
      return (returnedMap);
    }

    for (int i = 0; i < dataFilterNodeList.getLength(); i++)
    {
      Element filterNode = (Element)dataFilterNodeList.item(i);
      String filterNameAttribute = filterNode.getAttribute("name");
      NodeList parametersNodeList = filterNode.getElementsByTagName("PARAMETER");
      
      // Returning here would drop the parameters of any later DATA_FILTER elements, but the map
      // built so far is returned intact.
      if (parametersNodeList == null)
      {
        return (returnedMap);
      }
      
      for (int j = 0; j < parametersNodeList.getLength(); j++)
      {
        Element currentParameterNode = (Element) parametersNodeList.item(j);
        String parameterNodeValue = ICEXmlUtil.getNodeValue(currentParameterNode);
        String parameterNodeNameAttribute = currentParameterNode.getAttribute("name");
        
        if (parameterNodeNameAttribute != null)
        {
          //
          // Save parameters in the desired format
          //
          
          if (filterNameAttribute.equals("clientSession"))
          {
            if (parameterNodeNameAttribute.equals("start"))
            {
              parameterNodeNameAttribute = "clientSessionStart";
            }
            else if (parameterNodeNameAttribute.equals("perPage"))
            {
              parameterNodeNameAttribute = "clientSessionPerPage";
            }
            else if (parameterNodeNameAttribute.equals("sortOrder"))
            {
              parameterNodeNameAttribute = "clientSessionSortOrder";
            }
            else if (parameterNodeNameAttribute.equals("sortColumn"))
            {
              parameterNodeNameAttribute = "clientSessionSortColumn";
            }
          }
          else if (filterNameAttribute.equals("navigationSession"))
          {
            if (parameterNodeNameAttribute.equals("start"))
            {
              parameterNodeNameAttribute = "navigationSessionStart";
            }
            else if (parameterNodeNameAttribute.equals("perPage"))
            {
              parameterNodeNameAttribute = "navigationSessionPerPage";
            }
            else if (parameterNodeNameAttribute.equals("sortOrder"))
            {
              parameterNodeNameAttribute = "navigationSessionSortOrder";
            }
            else if (parameterNodeNameAttribute.equals("sortColumn"))
            {
              parameterNodeNameAttribute = "navigationSessionSortColumn";
            }
          }
          returnedMap.put(parameterNodeNameAttribute, parameterNodeValue);
        }
      }
    }
    return returnedMap;
  }



  //---------------------------------------------------------------------------------------
  // return an XML Node, with tag name "FILE" and the only child containing the contents of the file
  // node attributes are "name", "update" and the optional "errorMessage"
  //---------------------------------------------------------------------------------------

  public static Node showFile(String fileName, String contentError, Document doc)
  {
    // Uses plain line endings, skips the XML well-formedness check and marks the file as
    // updatable.
    return showFile(fileName, contentError, doc, false, false, true);
  }

  //---------------------------------------------------------------------------------------
  // return an XML Node, with tag name "FILE" and the only child containing the contents of the file
  // node attributes are "name", "update" and the optional "errorMessage"
  // the caller can choose to add line separator tags "<br/>" at the end of each line of the file.
  //---------------------------------------------------------------------------------------

  public static Node showFile(String fileName, String contentError, Document doc, boolean htmlLineSeparators, boolean xml, boolean update)
  {
    // contentError is set first, so a parse error found below replaces it on the same errorMessage
    // attribute.
    Element fileElement = doc.createElement("FILE");
    if (contentError != null)
    {
      fileElement.setAttribute("errorMessage", contentError);
    }

    fileElement.setAttribute("update", String.valueOf(update));

    BufferedReader in = null;
    StringBuilder text = new StringBuilder();
    String line = null;

    try
    {
      // Variables in the name are resolved before the file is opened, and the resolved name is
      // also the one reported in the name attribute. A missing, unreadable or forbidden file is
      // caught and leaves the text empty, or partial if reading failed midway.
      fileName = ICEConfiguration.resolveVariables (fileName);
      in = new BufferedReader(new FileReader(fileName));
      text = new StringBuilder();
      line = null;
      while ((line = in.readLine()) != null)
      {
        text.append(line);
        // Each line gets the platform line separator, plus "<br/>" when HTML line breaks are
        // requested. The text therefore always ends with a separator when the file has at least
        // one line.
        text.append(System.getProperty("line.separator"));
        if (htmlLineSeparators)
        {
          text.append("<br/>");
        }
      }
      in.close();
    }
    catch (java.io.FileNotFoundException e)
    {
    }
    catch (java.io.IOException ex)
    {
    }
    catch (SecurityException e)
    {
    }

    if (xml)
    {
      try
      {
        // The parsed document is discarded, because the parse only checks that the text is
        // well-formed. Its exception message becomes the errorMessage.
        ICEXmlUtil.createXmlDocument(text.toString(), false);
      }
      catch (Exception e)
      {
        fileElement.setAttribute("errorMessage", e.getMessage());
      }
    }

    Text textNode = doc.createTextNode(text.toString());
    fileElement.appendChild(textNode);
    // The text is added as a single DOM text node, so any markup it contains is escaped when the
    // document is serialized, unless the stylesheet outputs it unescaped.
    fileElement.setAttribute("name", new File(fileName).getAbsolutePath());

    return fileElement;
  }

  //---------------------------------------------------------------------------------------
  // returns all the currently working servers (meaning active listeners)
  //---------------------------------------------------------------------------------------

  public static Node servers(Document doc)
  {
    // Lists each active listener's bind address, port and SSL flag. The server vector is copied
    // while synchronized on it, and the XML is built from the copy. Any Throwable is swallowed,
    // and the SERVERS element holds whatever was added before it.
    Element serversElement = doc.createElement("SERVERS");

    try
    {
      Vector<Server> servers = new Vector<Server>();

      synchronized (MuseProxy.getServersManager().getAllServers())
      {
        Vector<Server> currentServers = MuseProxy.getServersManager().getAllServers();

        for (Server server : currentServers)
        {
          servers.add(server);
        }
      }

      for (Server server : servers)
      {
        Node connectionNode = doc.createElement("SERVER");

        connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", server.getBindAddress()));
        connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "PORT", "" + server.getPort()));
        connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "USE_SSL", "" + server.isUsingSSL()));
        
        serversElement.appendChild(connectionNode);
      }

    }
    catch(Throwable th)
    {
    }

    return serversElement;
  }

  //---------------------------------------------------------------------------------------
  // returns all the currently working caches for every external server IP address
  //---------------------------------------------------------------------------------------

  public static Node caches(Document doc)
  {
    // Produces one CACHE entry per server IP with a non-null cache, giving the number of cached
    // files. The map is copied under the manager's cache lock so that the cache map does not
    // change while it is read. Errors are swallowed and leave a partial or empty CACHES element.
    Element serversElement = doc.createElement("CACHES");

    try
    {

      Map<String, Cache> currentCachePerServerIPMap = new HashMap<String, Cache>();

      synchronized (MuseProxy.getServersManager().getCacheLock())
      {

        Set<String> serverIPsSet = MuseProxy.getServersManager().getCachePerServerIPMap().keySet();

        for (String tmpServerIP : serverIPsSet)
        {
          Cache tmpCache = MuseProxy.getServersManager().getCachePerServerIPMap().get(tmpServerIP);
          if (tmpCache != null)
          {
            currentCachePerServerIPMap.put(tmpServerIP, tmpCache);
          }
        }
      }

      Set<String> serverIPsSet = currentCachePerServerIPMap.keySet();

      for (String currentServerIP : serverIPsSet)
      {
        Node connectionNode = doc.createElement("CACHE");

        connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", currentServerIP));

        Cache currentCache = currentCachePerServerIPMap.get(currentServerIP);
        long numberOfCachedFiles = 0;
        if (currentCache != null)
        {
          numberOfCachedFiles = currentCache.getFilesCached();
        }
        connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "FILES_NUMBER", numberOfCachedFiles + ""));

        serversElement.appendChild(connectionNode);
      }

    }
    catch(Throwable th)
    {
    }

    return serversElement;
  }

  /**
   * Builds one page of the monitored connections, filtered by the filter table and optionally
   * sorted, with START, PER_PAGE and CONNECTIONS_NUM. Unparseable numbers keep the defaults,
   * because the parse exceptions are swallowed. For example, perPage "abc" stays 10 and start "0"
   * becomes 1.
   */
  public static Node connections(Document doc, Hashtable<String, String> filter)
    {
        String type = null;
        String id = null;
        String requestURL = null;
        String sourceIP = null;
        String lastAccessedTimeFrom = null;
        String lastAccessedTimeUntil = null;
        // paging
        int start = 1;
        int perPage = DEFAULT_PERPAGE;
        // sort
        String sortOrder = null;
        String sortColumn = null;
        boolean updateStartOnEmptyResult = false;

        // get the filters to save into variables
        if (filter != null)
        {
            String startParam = filter.get("start");
            if (startParam != null)
            {
                try {
                    start = Integer.parseInt(startParam);
               }catch (Throwable th) {}
                if (start <= 0)
                {
                    start = 1;
                }
            }
            String perPageParam = filter.get("perPage");
            if (perPageParam != null)
            {
                try
                {
                    perPage = Integer.parseInt(perPageParam);
                }catch (Throwable th) {}
                
                if (perPage <= 0)
                {
                    perPage = DEFAULT_PERPAGE;
                }
            }

            // sort
            String sortOrderParam = filter.get("sortOrder");
            if ((sortOrderParam != null) && (sortOrderParam.length() > 0))
            {
                sortOrder = sortOrderParam;
            }
            String sortColumnParam = filter.get("sortColumn");
            if ((sortColumnParam != null) && (sortColumnParam.length() > 0))
            {
                sortColumn = sortColumnParam;
            }

            type = filter.get("type");
            id = filter.get("id");
            requestURL = filter.get("requestURL");
            sourceIP = filter.get("sourceIP");
            lastAccessedTimeFrom = filter.get("lastAccessedTimeFrom");
            lastAccessedTimeUntil = filter.get("lastAccessedTimeUntil");

            //
            // updateStartOnEmptyResult
            //
            String updateStartOnEmptyResultParam = filter.get("updateStartOnEmptyResult");

            // Unlike getMatchedSessions, this flag accepts "true" in any letter case.
            if ((updateStartOnEmptyResultParam != null) && (updateStartOnEmptyResultParam.length() > 0))
            {
              if ("true".equalsIgnoreCase(updateStartOnEmptyResultParam))
              {
                updateStartOnEmptyResult = true;
              }
              else
              {
                updateStartOnEmptyResult = false;
              }
            }

        }

      // Collection used to sort the connection list
        List<Handler> collectedConnections = new ArrayList<Handler>();
        if(start<1) {
            start=1;
        }

        Node node = doc.createElement("CONNECTIONS");

        try
        {
            // copy the monitored handlers while holding the monitor lock
            Vector<Handler> handlers = new Vector<Handler>();
            // Handlers are copied while synchronized on the monitor, so that filtering and sorting
            // run without holding that lock.
            synchronized (MuseProxy.getMonitor())
            {
              Enumeration e = MuseProxy.getMonitor().enumerate();

              while (e.hasMoreElements()) {
                handlers.add((Handler) e.nextElement());
              }

            }

            for (Handler handler : handlers)
            {
              boolean toBeAdded = true;

              // Every entry is reported as type CLIENT, so any non-empty type filter other than
              // "CLIENT" excludes all connections.
              if ((type != null) && (type.length() > 0) && !type.equals("CLIENT"))
              {
                  toBeAdded = false;
              }

              if ((id != null) && (id.length() > 0) && (handler.getId().indexOf(id) == -1))
              {
                  toBeAdded = false;
              }

              if ((requestURL != null) && (requestURL.length() > 0) &&
                  (handler.getRequestedURL().toLowerCase().indexOf(requestURL.toLowerCase()) == -1))
              {
                  toBeAdded = false;
              }
              if ((sourceIP != null) && (sourceIP.length() > 0) && (handler.getSource().toLowerCase().indexOf(sourceIP.toLowerCase()) == -1))
              {
                  toBeAdded = false;
              }

              if ((lastAccessedTimeFrom != null) && (lastAccessedTimeFrom.length() > 0))
              {
                      // The time bounds are compared as ISO-8601 strings, so they order correctly
                      // only when the filter values use the same format. Both bounds are
                      // inclusive.
                      String currentConnectionTime = MuseProxyServerUtils.formatDateToISO8601(new Date(handler.getLastIdleTime()));
                      if (currentConnectionTime.compareToIgnoreCase(lastAccessedTimeFrom) < 0)
                      {
                          toBeAdded = false;
                      }
              }

              if ((lastAccessedTimeUntil != null) && (lastAccessedTimeUntil.length() > 0))
              {
                      String currentConnectionTime = MuseProxyServerUtils.formatDateToISO8601(new Date(handler.getLastIdleTime()));
                      if (currentConnectionTime.compareToIgnoreCase(lastAccessedTimeUntil) > 0)
                      {
                          toBeAdded = false;
                      }
              }
              if (toBeAdded)
              {
                collectedConnections.add(handler);
              }
            }


        } catch(Throwable t) {
            // An error while collecting is logged, and the connections gathered so far are still
            // sorted and paged.
            MuseProxy.log(ICELog.ERROR, "WebModuleAdministrator", t.getMessage());
        }

        sortConnectionList(collectedConnections, sortOrder, sortColumn);
        int number = collectedConnections.size();

        //
        // updating start property, if needed
        //

        if (updateStartOnEmptyResult && number > 0 && start >= number)
        {
          // This is the same last-page correction as for sessions. filter is certain to be
          // non-null here, because the flag can only be true when it came from the filter. For
          // example, 23 connections with perPage 10 and start 30 gives start 21.
          if (number % perPage == 0)
          {
            start = number - perPage + 1;
          }
          else
          {
            start = (number/perPage) * perPage + 1;
          }
          filter.put("start", "" + start);
        }


        node.appendChild(ProxyUtil.createXmlNode(doc, "START", "" + start));
        node.appendChild(ProxyUtil.createXmlNode(doc, "PER_PAGE", "" + perPage));

        // Iterate the sorted collection
        Iterator<Handler> collectedConnectionsIterator = collectedConnections.iterator();
        Handler client = null;
        int i = 0;
        while (collectedConnectionsIterator.hasNext())
        {
          client = collectedConnectionsIterator.next();
          // i is the 1-based position in the sorted list, and only positions from start through
          // start+perPage-1 are output. For example, start 11 with perPage 10 keeps positions 11
          // to 20. Once the loop ends, i equals the total number of matches.
          if(++i<start || i>=start + perPage) {
            continue;
          }

          try
          {
            Node connectionNode = doc.createElement("CONNECTION");

            connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "type", "CLIENT"));
            connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "source", client.getSource()));
            connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "requestedUrl", client.getRequestedURL()));
            connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "status", client.getStatus()));
            connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "id", client.getId()));

            Date lastIdleTime = new Date(client.getLastIdleTime());
            connectionNode.appendChild(ProxyUtil.createXmlNode(doc, "lastAccessedTime", MuseProxyServerUtils.formatDateToISO8601(lastIdleTime)));

            node.appendChild(connectionNode);

          } catch(Throwable t) {
            MuseProxy.log(ICELog.ERROR, "WebModuleAdministrator", t.getMessage());
          }
        }
        // CONNECTIONS_NUM is the count of all filtered connections, not just those on the page.
        node.appendChild(ProxyUtil.createXmlNode(doc, "CONNECTIONS_NUM", "" + i));
        return node;

    }

  /**
   * Sorts the list in place in ascending order and then reverses it when sortOrder is exactly
   * "Descending". A null column or null order, or an unknown column name, leaves the list as
   * collected.
   */
  private static void sortConnectionList(List<Handler> list, String sortOrder, String sortColumn)
  {
    if(sortColumn==null) {
      return;
    }

    if((sortOrder!=null) && (sortColumn!=null))
    {
      if(sortColumn.equals("Type"))
      {
        class ComparatorType implements Comparator<Handler>
        {

          public int compare(Handler firstConnection, Handler secondConnection)
          {
            String firstType = "CLIENT";
            String secondType = "CLIENT";
            // Every connection has type CLIENT, so this comparator always returns 0. The stable
            // sort keeps the collected order, and "Descending" just reverses it.
            return compareStrings(firstType, secondType);
          }
        }

        ComparatorType comparator = new ComparatorType();
        Collections.sort(list, comparator);

        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
      }
      else if(sortColumn.equals("ID"))
      {
        class ComparatorID implements Comparator<Handler>
        {
          public int compare(Handler firstConnection, Handler secondConnection)
          {
            String firstID = firstConnection.getId();
            String secondID = secondConnection.getId();
            return compareStrings(firstID, secondID);
          }
        }

        ComparatorID comparator = new ComparatorID();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
      } else if(sortColumn.equals("Source"))
      {
        class ComparatorSource implements Comparator<Handler>
        {
          public int compare(Handler firstConnection, Handler secondConnection)
          {
            String firstSource = firstConnection.getSource();
            String secondSource = secondConnection.getSource();
            return compareStrings(firstSource, secondSource);
          }
        }

        ComparatorSource comparator = new ComparatorSource();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
      } else if (sortColumn.equals("Request"))
      {
        class ComparatorRequest implements Comparator<Handler>
        {
          public int compare(Handler firstConnection, Handler secondConnection)
          {
            String firstRequestedURL = firstConnection.getRequestedURL();
            String secondRequestedURL = secondConnection.getRequestedURL();
            return compareStrings(firstRequestedURL, secondRequestedURL);
          }
        }

        ComparatorRequest comparator = new ComparatorRequest();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
      } else if(sortColumn.equals("Access"))
      {
        class ComparatorAccess implements Comparator<Handler>
        {
          public int compare(Handler firstConnection, Handler secondConnection)
          {
            Long firstAccess = firstConnection.getLastIdleTime();
            Long secondAccess = secondConnection.getLastIdleTime();
            // The idle timestamps are compared as numbers, so this column orders by time value,
            // not by text.
            return firstAccess.compareTo(secondAccess);
          }
        }

        ComparatorAccess comparator = new ComparatorAccess();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
      }
    }
  }

  /**
   * Sorts client sessions in place by CSession, ClientIP, NSession, Size, Expires, Lifetime,
   * Creation or Access, reversing for "Descending". Missing parameters or other column names leave
   * the order unchanged.
   */
  private static void sortClientSessionList(List<ClientSession> list, String sortOrder, String sortColumn)
  {
    if(sortColumn==null) {
      return;
    }

    if((sortOrder!=null) && (sortColumn!=null))
    {
      if(sortColumn.equals("CSession"))
      {
        class ComparatorID implements Comparator<ClientSession>
        {
          public int compare(ClientSession firstClientSession, ClientSession secondClientSession)
          {
            String firstID = firstClientSession.getSessionID();
            String secondID = secondClientSession.getSessionID();
            return compareStrings(firstID, secondID);
          }
        }

        ComparatorID comparator = new ComparatorID();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
      }
      else if(sortColumn.equals("ClientIP"))
      {
        class ComparatorIP implements Comparator<ClientSession>
        {
          public int compare(ClientSession firstClientSession, ClientSession secondClientSession)
          {
            String firstIP = firstClientSession.getHostAddress();
            String secondIP = secondClientSession.getHostAddress();
            return compareStrings(firstIP, secondIP);
          }
        }

        ComparatorIP comparator = new ComparatorIP();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }

      }  else if(sortColumn.equals("NSession"))
      {
        class ComparatorNavigationSessionsNumber implements Comparator<ClientSession>
        {
          public int compare(ClientSession firstClientSession, ClientSession secondClientSession)
          {
            Integer firstNavigationSessionsNumber = firstClientSession.getNSSize();
            Integer secondNavigationSessionsNumber = secondClientSession.getNSSize();
            return firstNavigationSessionsNumber.compareTo(secondNavigationSessionsNumber);
          }
        }

        ComparatorNavigationSessionsNumber comparator = new ComparatorNavigationSessionsNumber();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }

      }  else if(sortColumn.equals("Size"))
      {
        class ComparatorSize implements Comparator<ClientSession>
        {
          public int compare(ClientSession firstClientSession, ClientSession secondClientSession)
          {
            Integer firstSize = firstClientSession.size();
            Integer secondSize = secondClientSession.size();
            return firstSize.compareTo(secondSize);
          }
        }

        ComparatorSize comparator = new ComparatorSize();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }

      }  else if(sortColumn.equals("Expires"))
      {
        class ComparatorExpires implements Comparator<ClientSession>
        {
          public int compare(ClientSession firstClientSession, ClientSession secondClientSession)
          {
            // Each side is formatted exactly like the expires attribute and compared as text.
            // "expired" sorts after every "HH:MM:SS" value, because letters come after digits.
            long exp = (firstClientSession.getMaxAge() - (System.currentTimeMillis() - firstClientSession.getLastAccessedTime())) / 1000;
            String firstExpires = "expired";
            if (exp > 0){
                long hh = exp / 3600;
                exp %= 3600;
                long mm = exp / 60;
                long ss = exp % 60;
                firstExpires = (hh < 10 ? "0" + hh : "" + hh) + ":" + (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
            }
            exp = (secondClientSession.getMaxAge() - (System.currentTimeMillis() - secondClientSession.getLastAccessedTime())) / 1000;
            String secondExpires = "expired";
            if (exp > 0){
                long hh = exp / 3600;
                exp %= 3600;
                long mm = exp / 60;
                long ss = exp % 60;
                secondExpires = (hh < 10 ? "0" + hh : "" + hh) + ":" + (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
            }

            return compareStrings(firstExpires, secondExpires);
          }
        }

        ComparatorExpires comparator = new ComparatorExpires();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }

      }  else if(sortColumn.equals("Lifetime"))
      {
        class ComparatorLifetime implements Comparator<ClientSession>
        {

            public int compare(ClientSession firstClientSession, ClientSession secondClientSession) {
                       		// The comparison of creation times is negated, so in ascending order
                       		// the newest session, with the shortest lifetime, comes first.
                       		return -1*(new Long(firstClientSession.getCreationTime()).compareTo(new Long(secondClientSession.getCreationTime())));
                }
        }

        ComparatorLifetime comparator = new ComparatorLifetime();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }
      }
	 else if(sortColumn.equals("Creation"))
      {
        class ComparatorCreationTime implements Comparator<ClientSession>
        {
          public int compare(ClientSession firstClientSession, ClientSession secondClientSession)
          {
            // Creation and Access compare the ISO-8601 strings of the timestamps rather than the
            // raw milliseconds.
            String firstCreationTime = MuseProxyServerUtils.formatDateToISO8601(new Date(firstClientSession.getCreationTime()));
            String secondCreationTime = MuseProxyServerUtils.formatDateToISO8601(new Date(secondClientSession.getCreationTime()));
            return compareStrings(firstCreationTime, secondCreationTime);
          }
        }

        ComparatorCreationTime comparator = new ComparatorCreationTime();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }

      } else if(sortColumn.equals("Access"))
      {
        class ComparatorLastAccessedTime implements Comparator<ClientSession>
        {
          public int compare(ClientSession firstClientSession, ClientSession secondClientSession)
          {
            String firstLastAccessedTime = MuseProxyServerUtils.formatDateToISO8601(new Date(firstClientSession.getLastAccessedTime()));
            String secondLastAccessedTime = MuseProxyServerUtils.formatDateToISO8601(new Date(secondClientSession.getLastAccessedTime()));
            return compareStrings(firstLastAccessedTime, secondLastAccessedTime);
          }
        }

        ComparatorLastAccessedTime comparator = new ComparatorLastAccessedTime();
        Collections.sort(list, comparator);
        if(sortOrder.equals("Descending"))
        {
          Collections.reverse(list);
        }

      }
    }
  }

    /**
     * Navigation sessions can be sorted only by NSession (session id) or Size. Any other column
     * leaves the list unsorted.
     */
    private static void sortNavigationSessionsList(List<NavigationSession> list, String sortOrder, String sortColumn)
    {
      if(sortColumn==null) {
        return;
      }

      if((sortOrder!=null) && (sortColumn!=null))
      {
        if(sortColumn.equals("NSession"))
        {
          class ComparatorID implements Comparator<NavigationSession>
          {
            public int compare(NavigationSession firstNavigationSession, NavigationSession secondNavigationSession)
            {
              String firstID = firstNavigationSession.getSessionID(false);
              String secondID = secondNavigationSession.getSessionID(false);
              return compareStrings(firstID, secondID);
            }
          }

          ComparatorID comparator = new ComparatorID();
          Collections.sort(list, comparator);
          if(sortOrder.equals("Descending"))
          {
            Collections.reverse(list);
          }
        }  else if(sortColumn.equals("Size"))
        {
          class ComparatorSize implements Comparator<NavigationSession>
          {
            public int compare(NavigationSession firstNavigationSession, NavigationSession secondNavigationSession)
            {
              Integer firstSize = firstNavigationSession.size();
              Integer secondSize = secondNavigationSession.size();
              return firstSize.compareTo(secondSize);
            }
          }

          ComparatorSize comparator = new ComparatorSize();
          Collections.sort(list, comparator);
          if(sortOrder.equals("Descending"))
          {
            Collections.reverse(list);
          }

        }
      }
    }

  //
  // public methods
  //

  /**
   * Sets the JAAS context of this <CODE>WebModuleAdministrator</CODE>.
   * @param newJaasContext the new JAAS context.
   */
  public void setJaasContext(String newJaasContext)
  {
    jaasContext = newJaasContext;
  }

  public void setJaasContextPreAuthorize(String newJaasContextPreAuthorize)
  {
    // The pre-authorization step in process() runs only when this value is non-null.
    jaasContextPreAuthorize = newJaasContextPreAuthorize;
  }
  /**
    * Sets the JAAS user group of this <CODE>WebModuleAdministrator</CODE>.
    * @param newJaasUserGroup the new JAAS user group.
    */
   public void setJaasUserGroup(String newJaasUserGroup)
   {
     jaasUserGroup = newJaasUserGroup;
   }

  public void setDefaultJaasUserName(String newDefaultJaasUserName)
   {
     defaultJaasUserName = newDefaultJaasUserName;
   }
  public void setDefaultJaasUserPassword(String newDefaultJaasUserPassword)
   {
     defaultJaasUserPassword = newDefaultJaasUserPassword;
   }

  /**
   * This method is used to get the alert window duration before remaining time session.
   */
  public long getAuthenticationTimeoutAlertWindowDuration() {
      return authenticationTimeoutAlertWindowDuration;
  }

  /**
   * This method is used to set the alert window duration before remaining time session.
   *
   * @param newAuthenticationTimeoutAlertWindowDuration the new alert window duration time.
   */
  public void setAuthenticationTimeoutAlertWindowDuration(long newAuthenticationTimeoutAlertWindowDuration) {

      // Setting the same value does nothing. A real change is logged, unless the previous value
      // was -1.
      long oldValue = getAuthenticationTimeoutAlertWindowDuration();
      if(oldValue == newAuthenticationTimeoutAlertWindowDuration) {
        return;
      }
      this.authenticationTimeoutAlertWindowDuration = newAuthenticationTimeoutAlertWindowDuration;
      if (oldValue != -1) {
          MuseProxy.log(ICELog.NOTICE, this, "The value for the Administrator AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION property was changed from \"" + oldValue + "\" to \"" + newAuthenticationTimeoutAlertWindowDuration + "\".");
      }
  }

  /**
   * This method is used to get the behaviour when alert window appears.
   */
  public AuthenticationTimeoutAlertWindowType getAuthenticationTimeoutAlertWindowTypeEnum() {
      return authenticationTimeoutAlertWindowType;
  }

  /**
   * This method is used to set the alert window type.
   *
   * @param newAuthenticationTimeoutAlertWindowType the new alert window type behaviour.
   */
  public void setAuthenticationTimeoutAlertWindowTypeEnum(AuthenticationTimeoutAlertWindowType newAuthenticationTimeoutAlertWindowType) {
      this.authenticationTimeoutAlertWindowType = newAuthenticationTimeoutAlertWindowType;
  }

  /**
   * This method is used to get the alert window type.
   */
  public String getAuthenticationTimeoutAlertWindowType() {
      return authenticationTimeoutAlertWindowType.toString();
  }

  /**
   * This method is used to set the alert window type.
   *
   * @param newAuthenticationTimeoutAlertWindowType the new alert window type behaviour.
   */
  public void setAuthenticationTimeoutAlertWindowType(String newAuthenticationTimeoutAlertWindowType) {

    // An unchanged name is ignored. A name that the enum's valueOf rejects, null included, is
    // rethrown as a RuntimeException, and the stored type is left untouched.
    String oldValue = getAuthenticationTimeoutAlertWindowType();
    if(oldValue != null && oldValue.equals(newAuthenticationTimeoutAlertWindowType)) {
        return;
    }
    try
    {
      AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowTypeEnum = AuthenticationTimeoutAlertWindowType.valueOf(newAuthenticationTimeoutAlertWindowType);
      setAuthenticationTimeoutAlertWindowTypeEnum(authenticationTimeoutAlertWindowTypeEnum);
    }
    catch (Exception e)
    {
      throw new RuntimeException("The value set for the Administrator AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE property is not allowed.");
    }
    if (oldValue != null && oldValue.length() > 0) {
        MuseProxy.log(ICELog.NOTICE, this, "The value for the Administrator AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE property was changed from \"" + oldValue + "\" to \"" + newAuthenticationTimeoutAlertWindowType + "\".");
    }
  }

  public long getAuthenticationTimeout() {
      // The timeout is not stored here but read from the parent web context's configuration on
      // every call.
      return getParentWebContext().getConfiguration().getAuthenticationTimeout();
  }



  //
  // protected methods
  //

  protected void extractAuthenticationAccessDetailsFromRequest(Request request, AuthenticationAccessDetails authenticationAccessDetails)
  {
    // Only the first POST value of each field is used. The marker attribute is set to "true" when
    // a user name or a password was posted, and it is never reset to "false" here, so
    // constructReply can tell posted credentials apart from none.
    boolean authenticationAccessDetailsRemoved = false;
    List<String> requestUserNameParameterValues = request.getPOSTParameter(USER_NAME_PARAMETER, true);
    if (requestUserNameParameterValues != null && !requestUserNameParameterValues.isEmpty())
    {
      String firstUserNameParameterValue = requestUserNameParameterValues.get(0);
      authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_NAME, firstUserNameParameterValue);
      authenticationAccessDetailsRemoved = true;
    }
    List<String> requestUserPasswordParameterValues = request.getPOSTParameter(USER_PASSWORD_PARAMETER, true);
    if (requestUserPasswordParameterValues != null && !requestUserPasswordParameterValues.isEmpty())
    {
      String firstUserPasswordParameterValue = requestUserPasswordParameterValues.get(0);
      authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD, firstUserPasswordParameterValue);
      authenticationAccessDetailsRemoved = true;
    }
    if (authenticationAccessDetailsRemoved)
    {
      request.setAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME, "" + authenticationAccessDetailsRemoved);
    }
  }

  /**
   * Actual authentication code placed here.
   *
   * @return WebContextAuthentication.
   */
  protected WebContextAuthentication authenticateRequest()
  {
    // Authenticates with the module's JAAS context, group, client address and port, and an
    // optional encryption parameter. On success it wraps the result in a WebContextAuthentication
    // for this web context and records the user name in the client session. On failure it returns
    // null.
    WebContextAuthentication webContextAuthentication = null;

    String parentHandlerId = "";
    if (getParentHandler() != null)
    {
      parentHandlerId = getParentHandler().getId();
    }

    AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
    extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);	

    String requestJAASContext = jaasContext;

    String requestUserName = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_NAME);
    String requestUserPassword = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD);

    String requestUserAddress = handledRequest.getClient().getInetAddress().getHostAddress();
    String requestUserGroup = jaasUserGroup;
    String requestUserPort = "" + handledRequest.getPort();

    String encryption = null;
    // The encryption value is the first "encryption" request parameter, URL-decoded, and it stays
    // null when the parameter is absent.
    List<String> encryptionValues = handledRequest.getParameter("encryption", true);
    if (encryptionValues!=null && !encryptionValues.isEmpty()) {
        encryption = encryptionValues.get(0);
    }
    // we use the default user name and password only if nothing comes from the user interface.
    if ((requestUserName == null || requestUserName.length() == 0) && defaultJaasUserName != null && defaultJaasUserName.length() > 0)
    {
      // we use the default user name and password
      requestUserName = defaultJaasUserName;
      // The default credentials are used only when no user name was posted and a non-empty default
      // name is configured. The default password is then used even when a password was posted.
      requestUserPassword = defaultJaasUserPassword;
    }
    // When there is no posted or default user name, the JAAS context name is used as the user name
    // with an empty password.
    if (requestUserName == null || requestUserName.length() == 0)
    {
      // we use the JAAS context as user name, with an empty password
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
    authenticator.setEncryption(encryption);

    AuthenticationResult authenticationResult = authenticator.authenticateUser();

    // The subject comes from the result's AUTHENTICATION_PROPERTY_ICE_SUBJECT property. The web
    // context identifier falls back to the empty string when there is no parent context.
    if (authenticationResult.isAuthenticated())
    {
      ICESubject subject = (ICESubject) authenticationResult.getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT");
      String webContextIdentifier = "";
      WebContext parentWebContext = getParentWebContext();

      if (parentWebContext != null)
      {
        webContextIdentifier = parentWebContext.getIdentifier();
      }

      // create a new WebContextAuthentication object
      webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, subject);

      webContextAuthentication.setAuthenticationResult(authenticationResult);
      
      //
      // set the userName in the client session
      //
      
      ClientSession cs = handledRequest.getSession();
      if (cs != null)
      {
        cs.setUserIDInCtx(webContextIdentifier, requestUserName);
      }
    }
    return webContextAuthentication;
  }

  //
  // private methods
  //
  
  private boolean shouldNotExtendAuthentication(Request request)
  {
    // The GET parameters are read without URL decoding. Boolean.parseBoolean returns true only for
    // "true" in any letter case, so "yes" or "1" count as false.
    Map<String, List<String>> requestGETParameters = request.getGETParameters(false);

    List<String> doNotExtendAuthenticationValues = requestGETParameters.get(DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME);
    if (doNotExtendAuthenticationValues != null && !doNotExtendAuthenticationValues.isEmpty())
    {
      String doNotExtendAuthentication = doNotExtendAuthenticationValues.get(0);
      if (doNotExtendAuthentication != null)
      {
        try
        {
          return Boolean.parseBoolean(doNotExtendAuthentication);
        }
        catch (Exception ex)
        {
          String connectionId = "";
          Handler handler = request.getHandler();
          if (handler != null)
          {
            connectionId = handler.getId();
          }

          MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "] Incorrect value for '" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME +
                                            "' parameter in URL: '" + request.getURL() + "'. " +
                                            "It must have one of the following values: 'true' or 'false' without quotes.");
          return false;
        }
      }
    }
    return false;
  }
  
  /**
   * Cuts the first doNotExtendAuthentication name=value pair out of the request URL and stores the
   * result back with setURL. The "&" form is tried before the "?" form, and a URL without the
   * parameter is left unchanged.
   */
  private void removeDoNotExtendAuthenticationRequestParameter(Request request)
  {
    String url = request.getURL();
    
    //
    // remove the doNotExtendAuthenticationParameter from the URL
    //

    int first = 0;
    int last = 0;
    boolean immediatelyAfterQuestionMark = false;
    String parameterSearched = "&" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "=";

    //
    // avoid cases with sessionID before
    //
    first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
    if (first == -1)
    {
      //
      // this case would be in the situation like this
      // http://proxy.example:5555/executable.page?doNotExtendAuthentication=true
      //

      parameterSearched = "?" + DO_NOT_EXTEND_AUTHENTICATION_PARAMETER_NAME + "=";
      // The '?' form matches only when the parameter is the first one in the query. first is then
      // moved past the '?', so the question mark itself is kept when another parameter follows.
      first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);

      if (first != -1)
      {
        //
        // update first to take into account the delimiter size
        //

        first += "?".length();
        parameterSearched = parameterSearched.substring("?".length());
        immediatelyAfterQuestionMark = true;
      }
    } // end if (first == -1)

    if (first == -1)
    {
      //
      // the doNotExtendAuthenticationParameter was not found, so there is nothing to remove
      //

      return;
    } // end (first == -1)

    //
    // compute the last index of the doNotExtendAuthenticationParameter
    //
    last = first + parameterSearched.length();
    // The search for the next '&' starts right after "name=", so the value is whatever lies up to
    // that '&' or to the end of the URL.
    last = MuseProxyServerUtils.indexOf(url, "&", last, false);
    if (last != -1)
    {
      //
      // compute the url without the doNotExtendAuthenticationParameter
      //

      if (immediatelyAfterQuestionMark)
      {
        //
        // if the doNotExtendAuthenticationParameter is immediately after the question mark,
        // the next '&' character must be consumed also.
        //

        last += "&".length();
      } // end if (immediatelyAfterQuestionMark)

      // For "/p?a=1&doNotExtendAuthentication=true&b=2", the cut runs from the leading '&' up to
      // the next one, giving "/p?a=1&b=2". For "/p?doNotExtendAuthentication=true&b=2", the
      // following '&' is also consumed, giving "/p?b=2".
      url = url.substring(0, first) + url.substring(last);
    }
    else
    {
      //
      // this means that the doNotExtendAuthenticationParameter is at the end of the url,
      // so the '&' should be removed before it.
      //

      if (immediatelyAfterQuestionMark)
      {
        //
        // take this '?' also
        //
        first -= "?".length();
      } // end if (immediatelyAfterQuestionMark)

      // When the parameter is last, everything from it onward is dropped.
      // "/p?a=1&doNotExtendAuthentication=true" becomes "/p?a=1", and
      // "/p?doNotExtendAuthentication=true" also loses its '?', becoming "/p".
      url = url.substring(0, first);
    } // end if (last != -1))

    request.setURL(url);
  }

  /**
   * Null-tolerant comparator helper. Two nulls are equal, and a null sorts after any string in
   * ascending order. Non-null strings use String.compareTo, which is case-sensitive.
   */
  private static int compareStrings(String firstString, String secondString)
  {
    if ((firstString == null) && (secondString == null))
    {
      return 0;
    }
    if ((firstString == null) && (secondString != null))
    {
      return 1;
    }
    if ((firstString != null) && (secondString == null))
    {
      return -1;
    }
    return firstString.compareTo(secondString);
  }
  
  /**
   * Method to parse an integer parameter.
   *
   * @param request the Request object that contains the request.
   * @param parameterName the name of the parameter desired.
   * @param decodeParameterValue true to signal that the URL decoded version should be obtained for the parameter value.    
   * @return the integer value of the parameter intended, or -1 if the request is <code>null</code>, the requested
   *         parameter is not present or its value is not an integer.
   */
  public static int getRequestIntegerParameter (Request request, String parameterName, boolean decodeParameterValue)
  {
    // A parameter whose real value is "-1" cannot be told apart from a missing or invalid one,
    // since all of these return -1.
    if (request == null)
    {
      return (-1);
    }
    List<String> parameterValues = request.getParameter(parameterName, decodeParameterValue);

    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      
      String parameterValue = parameterValues.get(0);
    
      if (parameterValue == null)
      {
        return (-1);
      }
      
      try
      {
        return (Integer.parseInt(parameterValue));
      }
      catch (NumberFormatException nfex)
      {
        return (-1);
      }
    }
    return (-1);
  }
  
  /**
   * Method to obtain a String value of a parameter.
   *
   * @param request the Request object that contains the request.
   * @param parameterName the name of the parameter desired.
   * @param decodeParameterValue true to signal that the URL decoded version should be obtained for the parameter value.   
   * @return the value of the parameter intended. (This method will return <code>null</code> if the input parameters
   *         are not correct or the requested parameter is not present; else, the requested parameter value).
   */
  public static String getRequestStringParameter (Request request, String parameterName, boolean decodeParameterValue)
  {
    if (request == null)
    {
      return (null);
    }

    List<String> parameterValues = request.getParameter(parameterName, decodeParameterValue);

    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      return parameterValues.get(0);
    }

    return (null);
  }
  
  /**
   * Method to obtain a String value of a parameter, parse it as an XML document and return it.
   *
   * @param request the Request object that contains the request.
   * @param parameterName the name of the parameter desired.
   * @param decodeParameterValue not used; the parameter value is always URL decoded.
   * @return the URL decoded and parsed value of the parameter intended. (This method will return <code>null</code> if the input parameters
   *         are not correct or the requested parameter is not present; else, the parsed parameter value).
   */
  public static Document getRequestXMLDocumentParameter (Request request, String parameterName, boolean decodeParameterValue)
  {
    if (request == null)
    {
      return (null);
    }
    
    String parameterStringValue = null;

    // The value is always fetched URL-decoded, whatever decodeParameterValue says.
    List<String> parameterValues = request.getParameter(parameterName, true);

    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      parameterStringValue = parameterValues.get(0);
    
      if (parameterStringValue == null)
      {
        return (null);
      }
      
      parameterStringValue = parameterStringValue.trim();
      // Surrounding whitespace and one trailing ';' are removed before parsing. For example, "
      // <A/>; " becomes "<A/>". Any parse failure returns null rather than throwing.
      if (MuseProxyServerUtils.endsWith(parameterStringValue, ";", false))
      {
        parameterStringValue = parameterStringValue.substring(0, parameterStringValue.length() - 1);
      }

      
      try
      {
        return (ICEXmlUtil.createXmlDocument(parameterStringValue, false));
      }
      catch (Exception ex)
      {
        return (null);
      }
    }
    
    return (null);
  }
  
  /**
   * The path is resolved through the parent web context's variables, and the file's whole content
   * is replaced with the new text. I/O and security exceptions reach the caller.
   */
  public void updateFile(String fileName, String newFileText) throws FileNotFoundException, IOException, SecurityException
  {
    BufferedWriter out = null;
    fileName = getParentWebContext().resolveVariables(fileName);
    out = new BufferedWriter(new FileWriter(fileName));
    out.write(newFileText);
    out.close();
  }

  //
  // JMX registration and configuration saving
  //

  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception
  {
    // The MBean is registered under the root object name with ",name=" and this module's
    // identifier appended, using the mBeanInfo declared by WebModuleAdministratorMBean.
    ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModuleAdministratorMBean.mBeanInfo, this, rootObjectName + ",name=" + getIdentifier());
  }

  /**
   * After the base class updates its own elements, the text of the alert duration, alert type and
   * delete-session-on-logout elements is replaced with the current values. An element missing from
   * the document is not created.
   */
  protected void updateDocumentForSaveToDiskAction(Document configurationDocument, Element parametersElement)
  {
    super.updateDocumentForSaveToDiskAction(configurationDocument, parametersElement);

    Element authenticationTimeoutAlertWindowDurationElement = ICEXmlUtil.getElementByTagName(parametersElement, "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION", 0);
    if(authenticationTimeoutAlertWindowDurationElement != null) {
      NodeList values = authenticationTimeoutAlertWindowDurationElement.getChildNodes();
      // the list is live, so remove from the end to reach every child
      for(int i = values.getLength() - 1; i >= 0; --i) {
        authenticationTimeoutAlertWindowDurationElement.removeChild(values.item(i));
      }
      authenticationTimeoutAlertWindowDurationElement.appendChild(configurationDocument.createTextNode("" + getAuthenticationTimeoutAlertWindowDuration()));
    }


    Element authenticationTimeoutAlertWindowTypeElement = ICEXmlUtil.getElementByTagName(parametersElement, "AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE", 0);
    if(authenticationTimeoutAlertWindowTypeElement != null) {
      NodeList values = authenticationTimeoutAlertWindowTypeElement.getChildNodes();
      for(int i = values.getLength() - 1; i >= 0; --i) {
        authenticationTimeoutAlertWindowTypeElement.removeChild(values.item(i));
      }
      authenticationTimeoutAlertWindowTypeElement.appendChild(configurationDocument.createTextNode("" + getAuthenticationTimeoutAlertWindowType()));
    }
    Element deleteClientSessionOnLogoutElement = ICEXmlUtil.getElementByTagName(parametersElement, "DELETE_CLIENT_SESSION_ON_LOGOUT", 0);
    if(deleteClientSessionOnLogoutElement != null) {
      NodeList values = deleteClientSessionOnLogoutElement.getChildNodes();
      for(int i = values.getLength() - 1; i >= 0; --i) {
        deleteClientSessionOnLogoutElement.removeChild(values.item(i));
      }
      deleteClientSessionOnLogoutElement.appendChild(configurationDocument.createTextNode("" + getDeleteClientSessionOnLogout()));
    }

  }

  public String getJAASContext()
  {
    return jaasContext;
  }
  public String getJaasContextPreAuthorize()
  {
    return jaasContextPreAuthorize;
  }
  public String getJAASUserGroup()
  {
    return jaasUserGroup;
  }
  public String getDefaultJAASUserName()
  {
    return defaultJaasUserName;
  }
  public String getDefaultJAASUserPassword()
  {
    return defaultJaasUserPassword;
  }

  protected boolean verifyMuseProxySerial() throws Exception
  {
    //
    // everyone is allowed to see the administrator module
    //
    return true;
  }

  public void setDeleteClientSessionOnLogout(boolean deleteClientSessionOnLogout)
  {
    this.deleteClientSessionOnLogout = deleteClientSessionOnLogout;
  }

  public boolean getDeleteClientSessionOnLogout()
  {
    return deleteClientSessionOnLogout;
  }

  /**
   * Only "/TinyURL" and "/RewriteURL" are gated, both on the serial's type1-links flag. Refusing
   * them is logged, and the caller answers 404. Every other path returns true.
   */
  private boolean canServePage()
  {
      if ("/TinyURL".equals(requestRelativePath) || "/RewriteURL".equals(requestRelativePath)) {
          boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();
          if (enableType1Links == false)
          {
              MuseProxy.log(1, this, MuseProxySerial.getDisabledType1LinksMessage() + " Returning a \"404 Not Found\" response to Client.");
              return false;
          }
          
      }
      return true;
  }
  
}
// end class WebModuleAdministrator
