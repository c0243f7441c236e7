/*
 * Checks a proxied request against its navigation session and, when the check fails, builds the
 * reply that replaces normal handling. processRequest runs up to three checks in order: the ID in
 * the URL must be known to the client session; a request without an ID may have to be redirected;
 * and the native site URL must match the session's rewriting patterns. It records the first
 * failure as a NavigationSessionProcessingResult, and it may create and bind a new session.
 * processResult must be called after processRequest. It turns a non-SUCCESS result into a Reply:
 * an anonymous continuation, a clone of another client's session, a link-out to another source, a
 * rebuilt application/source start URL, a plain redirect or an error page. getResult and getReply
 * then expose the outcome, while the shared Request is rewritten in place along the way.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.log.ICELog;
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
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingNavigationManager;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * One instance serves one request: the fields carry the web module, the request, the session ID,
 * the check result and the built reply between processRequest, processResult and the getters.
 */
public class NavigationSessionProcessor {


   /**
    * Enumeration that covers all cases that parser method for Navigation Session should be able to parse.
    */
   public enum OnExpiry {
   /**
    * LOGON is the fallback used by processNavigationSessionHasExpiredResult when the options give
    * no value.
    */
   REDIRECT, ERROR, LOGON;
   /**
    * Joins the constant names in declaration order, each quoted, giving "['REDIRECT', 'ERROR',
    * 'LOGON']".
    */
   public static String valuesToString() {
   StringBuilder enumToString = new StringBuilder("[");

   OnExpiry values[] =  values();
   for (int i = 0;  i < values.length;  i++) {
   if (i > 0) {enumToString.append(", ");}
   enumToString.append("'").append(values[i].toString()).append("'");
   }
   enumToString.append("]");

   return enumToString.toString();
   }
   }
   /**
    * File name only; it is resolved against the parent web context's stylesheets directory when an
    * expired-session error page is built.
    */
   public static final String DEFAULT_ON_EXPIRY_ERROR_STYLESHEET = "OnExpiryError.xsl";


   /**
    * Enumeration that covers all cases that parser method for Navigation Session should be able to parse.
    */
   public enum OnUrlMatchFail {
   /**
    * REDIRECT is the fallback used when the options give no value, and a link-out attempt is
    * always tried before either value is applied.
    */
   REDIRECT, ERROR;
   /**
    * Same format as the other enums, here "['REDIRECT', 'ERROR']".
    */
   public static String valuesToString() {
   StringBuilder enumToString = new StringBuilder("[");

   OnUrlMatchFail values[] =  values();
   for (int i = 0;  i < values.length;  i++) {
   if (i > 0) {enumToString.append(", ");}
   enumToString.append("'").append(values[i].toString()).append("'");
   }
   enumToString.append("]");

   return enumToString.toString();
   }
   }
   /**
    * Resolved against the parent web context's stylesheets directory for the URL-match failure
    * error page.
    */
   public static final String DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET = "OnUrlMatchFailError.xsl";


   /**
    * Enumeration that covers all cases that parser method for Navigation Session should be able to parse.
    */
   public enum OnMissingID {
   /**
    * REDIRECT is the fallback used when the options give no value.
    */
   REDIRECT, ERROR;
   public static String valuesToString() {
   StringBuilder enumToString = new StringBuilder("[");

   OnMissingID values[] =  values();
   for (int i = 0;  i < values.length;  i++) {
   if (i > 0) {enumToString.append(", ");}
   enumToString.append("'").append(values[i].toString()).append("'");
   }
   enumToString.append("]");

   return enumToString.toString();
   }
   }
   /**
    * Resolved against the parent web context's stylesheets directory for the missing-ID error
    * page.
    */
   public static final String DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET = "OnMissingIdError.xsl";
   
   
   /**
    * Enumeration that covers the results of the method for processing requests containing Navigation Sessions.
    */
   public enum NavigationSessionProcessingResult {
   /**
    * Also the initial value set by the constructor, so processResult yields false if
    * processRequest never ran or all checks passed.
    */
   SUCCESS,
   NAVIGATION_SESSION_HAS_EXPIRED,
   NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL,
   NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL;
   }


   /**
    * Supplies the parent web context, the stylesheets directory, the request handler chain and the
    * redirect reply builders.
    */
   private WebModule webModule = null;
   /**
    * Mutated by this class: URL, attributes, Host header, session and navigation session ID may
    * all be replaced.
    */
   private Request processedRequest = null;
   /**
    * Either the ID read from the request or one newly generated in processRequest; used in error
    * messages and as the error page parameter.
    */
   private String navigationSessionID = null;

   private NavigationSessionProcessingResult navigationSessionProcessingResult = null;
   /**
    * Stays null until one of the construct*Reply methods runs, and it is returned by getReply.
    */
   private Reply resultReply = null;

   // Variables used to cache the outcome of processResult().
   private boolean processedResult = false;
   /**
    * Only meaningful once processedResult is true.
    */
   private boolean resultValue = false;


   /**
    * Does no checking itself; processRequest must be called to fill in the result.
    */
   public NavigationSessionProcessor(WebModule webModule, Request processedRequest) {
   this.webModule = webModule;
   this.processedRequest = processedRequest;

   this.navigationSessionProcessingResult = NavigationSessionProcessingResult.SUCCESS;
   }


   /**
    * Each failed check sets the result and returns at once, so later checks never run after a
    * failure. A request that passes all checks keeps SUCCESS, possibly with a newly created
    * navigation session bound to it.
    */
   public void processRequest() {
   boolean processingEnabled = false;
   // This flag only decides whether a request without an ID gets the missing-ID handling or a new
   // session; it plays no part in the other checks.
   if (processedRequest.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD")) != null || processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD")) != null) {
   processingEnabled = true;
   }
   // Needed for check #3; when it is absent or empty the rewriting pattern check is skipped.
   String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
   navigationSessionID = (String) processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));

   // An empty ID is treated like a missing one and falls through to the next block.
   if (navigationSessionID != null && navigationSessionID.length() > 0) {
   NavigationSession session = null;
   ClientSession clientSession = processedRequest.getSession();
   if (clientSession != null) {
     session = clientSession.getNavigationSession(navigationSessionID);
     if (session != null) {
       processedRequest.setNavigationSessionID(navigationSessionID);
     }
   }
   // Also reached when the request has no client session at all, so an ID with no owner is
   // reported as expired.
   if (session == null) {
     navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED;

     // We exit here because of check #1: when the Navigation Session ID is present in the URL,
     // but is not registered for the current Client Session.
     return;
   }
   }

   // Runs only when no ID was supplied and the request carries the host or session keyword
   // attribute.
   if ((navigationSessionID == null ||
    navigationSessionID.length() == 0) &&
   (processingEnabled)) {


   // check #2: when there is no Navigation Session ID in the URL and
   // a redirect to the original site is required
   if (processedRequest.getAttribute("RequireRedirectToOriginalSite") != null &&
    processedRequest.getAttribute("RequireRedirectToOriginalSite").equals("true")) {
   // Only the exact string "true" triggers this; any other value goes on to create a new session.
   navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL;

   return;
   }


   // Can be null when there is no client session or every checked candidate already existed; the
   // attribute is then left unset, but the null ID is still passed to setNavigationSessionID.
   navigationSessionID = generateNavigationSessionID(processedRequest);
   if (navigationSessionID != null) {
     processedRequest.setAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
   }
   processedRequest.setNavigationSessionID(navigationSessionID);

   // The parent client session's host address is taken from the client socket only while still
   // unset, so the first request that creates a session fixes it.
   NavigationSession session = processedRequest.getNavigationSession(true);
   if (session.getParent().getHostAddress() == null &&
    processedRequest.getClient() != null) {
     session.getParent().setHostAddress(processedRequest.getClient().getInetAddress().getHostAddress());
   }
   }

   // check #3: verify the requested URL against the rewriting patterns of the Navigation Session
   NavigationSession session = processedRequest.getNavigationSession(true);
   // Check #3 applies both to an existing session found above and to one just created in the
   // previous block.
   if (session != null) {
   String rewritingPattern = (String) session.getProperty("REWRITING_PATTERN", true);
   // Stores a default pattern derived from the request, so later requests reuse it instead of
   // deriving it again.
   if (rewritingPattern == null) {
     String defaultRewritingPattern = MuseProxyServerUtils.getRewritingPatternDefaultValue(processedRequest);
     session.setProperty("REWRITING_PATTERN", defaultRewritingPattern);
   }
   // Read again so the stored default, not the null read above, is the one that is tested.
   rewritingPattern = (String) session.getProperty("REWRITING_PATTERN", true);
   // When the pattern or the native URL is missing the check is skipped and the result stays
   // SUCCESS.
   if (rewritingPattern != null &&
     nativeSiteURL != null && nativeSiteURL.length() > 0) {
     if (!MuseProxyServerUtils.matchRewritingPatterns(processedRequest, nativeSiteURL, rewritingPattern)) {

       navigationSessionProcessingResult = NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL;

       // We exit here if check #3: the Navigation Session ID exists, but the Rewritting pattern verification fails.
       return;
     }
   }
   }
   }


   /**
    * Method that returns true if the result of parsing for Navigation Session is not SUCCESS and manages to generate a reply,
    * and false otherwise.
   * @throws MuseProxySerialLimitReachedException
    */
   public boolean processResult() throws MuseProxySerialLimitReachedException {
   if (processedResult) {
   return resultValue;
   }

   // The flag is set before the work, so if processResultInternal throws, later calls return the
   // cached false instead of building a reply a second time.
   processedResult = true;
   resultValue = processResultInternal();
   return resultValue;
   }

   /**
    * Dispatches on the stored result; false means no reply was built and the caller should handle
    * the request normally.
    */
   private boolean processResultInternal() throws MuseProxySerialLimitReachedException {
   if (NavigationSessionProcessingResult.SUCCESS.equals(navigationSessionProcessingResult)) {
   return false;
   }

   // Global options may hold no entry here; each branch then falls back to its enum default.
   NavigationSessionOptions navigationSessionOptions = (NavigationSessionOptions)MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");
   if (NavigationSessionProcessingResult.NAVIGATION_SESSION_HAS_EXPIRED.equals(navigationSessionProcessingResult)) {
       
    // An accepted anonymous request is rebound to the original session, so no reply is built and
    // normal processing continues.
    if(tryAnonymous()) {
     return false;
   }
    return processNavigationSessionHasExpiredResult(navigationSessionOptions);
   }else if (NavigationSessionProcessingResult.NAVIGATION_SESSION_ID_IS_MISSING_FROM_URL.equals(navigationSessionProcessingResult)) {
   // Without configured options a missing ID leads to a redirect to the native site.
   OnMissingID onMissingID = NavigationSessionProcessor.OnMissingID.REDIRECT;
   if (navigationSessionOptions != null && navigationSessionOptions.getOnMissingID() != null) {
   onMissingID = navigationSessionOptions.getOnMissingID();
   }
   if (NavigationSessionProcessor.OnMissingID.REDIRECT.equals(onMissingID)) {
   constructRedirectReply();
   return true;
   }else if (NavigationSessionProcessor.OnMissingID.ERROR.equals(onMissingID)) {
   // The error page for a missing ID is built with an empty session ID parameter, since no ID
   // exists.
   WebContext parentWebContext = webModule.getParentWebContext();

   File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), NavigationSessionProcessor.DEFAULT_ON_MISSING_ID_ERROR_STYLESHEET);
   constructRedirectErrorReply("", "The Navigation Session is missing from URL.", stylesheetFile);
   return true;
   }
   }else if (NavigationSessionProcessingResult.NAVIGATION_SESSION_REWRITING_PATTERN_DOES_NOT_MATCH_THE_URL.equals(navigationSessionProcessingResult)) {
   // The configured value is applied only if the link-out attempt below builds no reply.
   NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail = NavigationSessionProcessor.OnUrlMatchFail.REDIRECT;
   if (navigationSessionOptions != null && navigationSessionOptions.getOnUrlMatchFail() != null) {
   onUrlMatchFail = navigationSessionOptions.getOnUrlMatchFail();
   }
    // All-null arguments make constructShortcutReply take the application, source, root path and
    // group from the current navigation session.
    boolean tryToLinkOut = constructShortcutReply(false, null/*applicationID*/, null/*sourceID*/, null/*rootPath*/, 
            null/*groupID*/);
    if (tryToLinkOut) {
        return true;
    }
    // A redirect goes to the NativeSiteURL attribute, that is, to the original site without
    // proxying.
    if (NavigationSessionProcessor.OnUrlMatchFail.REDIRECT.equals(onUrlMatchFail)) {
   constructRedirectReply();
   return true;
   }else if (NavigationSessionProcessor.OnUrlMatchFail.ERROR.equals(onUrlMatchFail)) {
   WebContext parentWebContext = webModule.getParentWebContext();

   File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), NavigationSessionProcessor.DEFAULT_ON_URL_MATCH_FAIL_ERROR_STYLESHEET);
   constructRedirectErrorReply(navigationSessionID, "The rewritting patterns for \"" + navigationSessionID + "\" Navigation Session do not match the URL.", stylesheetFile);
   return true;
   }
   }
   return false;
   }

   /**
    * When cloning is allowed, tries to give the current client its own copy of a session that
    * another client session owns, for example a link shared between users. If cloning is not
    * possible or fails, it falls back to the OnExpiry option.
    */
   private boolean processNavigationSessionHasExpiredResult(NavigationSessionOptions navigationSessionOptions) throws MuseProxySerialLimitReachedException {
   int maxSubsequentClients = MuseProxy.getOptions().getInteger("MAX_SUBSEQUENT_CLIENTS");
   // MAX_SUBSEQUENT_CLIENTS:
   // == 0 - the Navigation Session is not cloned for other clients
   // < 0 - no limit is enforced
   // > 0 - the actual maximum number of clients allowed for a Navigation Session
   if (maxSubsequentClients != 0) {
     // Reads the ID again from the request attribute, the same value that processRequest checked.
     String navigationSessionID = (String)processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
     // Searches every client session, not just the current one, because the ID was not found in
     // the current one.
     NavigationSession navigationSession = MuseProxy.getSessionManager().getNavigationSessionFromAnyClientSession(navigationSessionID);
     ClientSession currentClientSession = processedRequest.getSession();
     if (navigationSession != null && currentClientSession != null) {
       Set<String> clientSessionsCloned = navigationSession.getClientSessionsUsingThisClonedNavigationSession();
       boolean canCloneSession = true;
       boolean currentClientSessionAlreadyInClonedSessions = false;
       // The set is shared by every client that clones this session, so the membership test and
       // the later add are done under its lock.
       synchronized(clientSessionsCloned) {
         currentClientSessionAlreadyInClonedSessions = clientSessionsCloned.contains(currentClientSession.getSessionID());
       }
       // A client already recorded never counts against the limit. Example: with a limit of 3 and
       // three other sessions already recorded, 3 + 1 > 3 refuses the clone and control falls
       // through to the OnExpiry handling.
       if (!currentClientSessionAlreadyInClonedSessions && maxSubsequentClients > 0 && clientSessionsCloned.size() + 1 > maxSubsequentClients) {
         canCloneSession = false;
         String parentHandlerId = webModule.getParentHandlerId();
         if (parentHandlerId == null) {parentHandlerId = "";}
         MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + parentHandlerId + "] Maximum number of clients allowed to navigate on Type 2 links generated by another Client '" + maxSubsequentClients + "' has been reached for the Navigation Session having the '" + navigationSessionID + "' ID.");
       }
       if (canCloneSession) {
       String navigationSessionCloneID = null;
         // For 9-character IDs the application code is at chars 0-1, the group at 2 and the source
         // at 3-4; for 8-character IDs the source is at 2-3. Passing these codes on keeps the
         // clone ID tied to the same application and source.
         if (navigationSessionID.length() == 9 || navigationSessionID.length() == 8) {
         String app = navigationSessionID.substring(0, 2);
           String grp = "";
           String src = "";
         if (navigationSessionID.length() == 9) {
           grp = navigationSessionID.substring(2, 3);
           src = navigationSessionID.substring(3, 5);
         }else {
           src = navigationSessionID.substring(2, 4);
         }
           navigationSessionCloneID = currentClientSession.generateNavigationSessionID(app, grp, src);
         }else {
           // IDs of any other length give no usable codes, so a fresh ID is generated instead.
           navigationSessionCloneID = currentClientSession.generateNavigationSessionID();
         }

       NavigationSession navigationSessionClone = null;
         // A failed clone is only logged; navigationSessionClone stays null and the OnExpiry
         // fallback below applies.
         try {
           navigationSessionClone = navigationSession.clone(navigationSessionCloneID);
         }catch (Exception e) {
           String parentHandlerId = webModule.getParentHandlerId();
           if (parentHandlerId == null) {parentHandlerId = "";}
           MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] Cannot clone Navigation Session '" + navigationSessionID + "': " + MuseProxyUtils.getStackTrace(e));
         }

         if (navigationSessionClone != null) {
           // Recording the client here makes its later requests pass the limit test without
           // counting again.
           synchronized(clientSessionsCloned) {
             clientSessionsCloned.add(currentClientSession.getSessionID());
           }
           // The clone is reparented before it is registered, so it belongs to the current client
           // session rather than to the original owner.
           navigationSessionClone.setParent(currentClientSession);
           currentClientSession.addNavigationSession(processedRequest, navigationSessionClone);
           // Added statistics - Navigation Session subsequent request processed message
           MuseProxy.getStatistics().log(200, this, "289", navigationSessionCloneID, navigationSessionID);
             // The redirect target; below, the original ID in it is replaced by the clone ID.
             String requestedLocation = (String) processedRequest.getAttribute("RequestedLocation");
             // Check the type of links from the Navigation Session (Type 2 or Type 3)
             String type3 = (String)navigationSession.getProperty("Type3", true);
             // A missing Type3 property gives Boolean.valueOf(null) == false, so the links are
             // handled as Type 2.
             if (Boolean.valueOf(type3)) {
               // If Type 3 links - the Navigation Session Clone links are always upgraded to Type 3.
               String mnmHP = (String) processedRequest.getAttribute("NavigationManagerAddress");
               // A Type 3 URL cannot be built without the navigation manager address, so an error
               // page is returned instead; returning true still means a reply exists.
               if (mnmHP == null) {
                 // Construct the error reply
                 WebContext parentWebContext = this.webModule.getParentWebContext();
                 File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
                constructRedirectErrorReply(navigationSessionID,
                "The \"" + navigationSessionID +
                "\" Navigation Session subsequent request cannot be fulfilled.",
                stylesheetFile);
                 return true;
               }
               String targetURL = processedRequest.getURL();
               // Pass MNM_SESSION_KEYWORD and ID_KEYWORD and MUSE_CONTENT_TYPE_KEYWORD
               // parameters for Navigation Session
               HashMap markers = new HashMap();
               markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionCloneID);
               String proxyID = (String)processedRequest.getAttribute(Constants.getProperty("ID_KEYWORD"));
               String contentType = (String)processedRequest.getAttribute(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"));
               if (proxyID != null) {
                 markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
               }
               if (contentType != null) {
                 markers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"),  contentType);
               }
               // The URL is rebuilt from the current request URL rather than from
               // RequestedLocation, and the proxy values come from the markers.
               requestedLocation = MuseProxyServerUtils.rewriteMNMUrl3(targetURL,
                                 markers,
                                 mnmHP,
                                 MuseProxyServerUtils.getProtocolForRequest(processedRequest),
                                 null, // do not use the given http proxy info, use the one from markers object
                                 null, // do not use the given https proxy info, use the one from markers object,
                                 navigationSession.getProperty("MC", true));
             }else {
                 // If Type 2 links - the Navigation Session Clone links are also kept as Type 2
               String sessionPrefix = "/" +  Constants.getProperty("MNM_SESSION_KEYWORD") + "=";
               // With session keyword K, "/K=<old ID>" becomes "/K=<clone ID>"; String.replace
               // changes every occurrence, not just the first.
               requestedLocation = requestedLocation.replace(sessionPrefix +  navigationSessionID, sessionPrefix + navigationSessionCloneID);
             }

           webModule.validateClientSession();
           // The redirect sends the client to the same page under its own clone ID.
           constructRedirectReply(requestedLocation);
           return true;
         }
       }
     }
   }
   // Reached when cloning is disabled, not allowed or failed, or when the session is unknown
   // everywhere.
   OnExpiry onExpiry = NavigationSessionProcessor.OnExpiry.LOGON;
   if (navigationSessionOptions != null && navigationSessionOptions.getOnExpiry() != null) {
   onExpiry = navigationSessionOptions.getOnExpiry();
   }
   if (NavigationSessionProcessor.OnExpiry.LOGON.equals(onExpiry)) {
     // LOGON rebuilds an application/source start URL from the codes in the expired ID; see
     // constructAppSrcReply.
     constructAppSrcReply();
   return true;
   }else if (NavigationSessionProcessor.OnExpiry.REDIRECT.equals(onExpiry)) {
   constructRedirectReply();
   return true;
   }else if (NavigationSessionProcessor.OnExpiry.ERROR.equals(onExpiry)) {
   WebContext parentWebContext = webModule.getParentWebContext();

     File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
     // The message names the expired ID, and the same ID is passed as the error page's
     // NAVIGATION_SESSION_ID parameter.
     constructRedirectErrorReply(navigationSessionID,
     "The \"" + navigationSessionID +
     "\" Navigation Session is not valid or has expired.",
     stylesheetFile);
     return true;
   }
   return false;
   }

   /**
    * Redirects to the original site; if NativeSiteURL is absent, the reply is built from the
    * request as it is.
    */
   private void constructRedirectReply() {
   String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
   constructRedirectReply(nativeSiteURL);
   }

   /**
    * Returns the ID of another source in the same application whose shortcut matches the native
    * URL, or null when there is none. Null is also returned for any null argument, an unknown
    * application, an application without web modules, a match on the current source, or any
    * Throwable. Only the first module of the application is examined, and retLastUpdate[0]
    * receives that module's last update time.
    */
   private String getShortcut(String navigationSessionID, 
        String applicationID, String sourceID, 
        String nativeSiteURL,
        long [] retLastUpdate) {
       
       if (navigationSessionID == null || applicationID == null ||
           sourceID == null) {
           return null;
       }
       
       try {
        WebContextApplication wca = ApplicationsRefresher.getInstance().getApplications().getApplicationContextByIdentifier(applicationID);
        if (wca == null) {
            return null;
        }
        
        Collection wmc =  wca.getConfiguration().getWebModules().getWebModulesMap().values();
        Iterator iterator = wmc.iterator();
        if (!iterator.hasNext()) { return null; }
        WebModule webModule = (WebModule)iterator.next();
        String srcID = ((WebModuleApplication)webModule).getShortcutSourceID(nativeSiteURL);
        // A match on the current source is reported as null because no link-out is needed.
        if (srcID == null || sourceID.equals(srcID)) {
            return null;
        }
        if (retLastUpdate != null && retLastUpdate.length > 0) {
            retLastUpdate[0] = ((WebModuleApplication)webModule).getLastUpdate();
        }
        return srcID;
        
        
    } catch (Throwable t)
   {
       return null;
   }
   }

    /** 
        this request has a session id that does not match(either unknown or invalid => client was redirected), 
        but there was only one such client so far(no cookies) so try to automatically continue it if 
        and only if anonymous navigation is activated and the command/url match pattern
        @return true if this un-validated request(not logged but with sid) matches the anonymous request pattern 
                defined for the application
    */
    private boolean tryAnonymous()
    {
        // Any exception while checking counts as a refusal, so the caller goes on with the
        // expired-session handling.
        try
        {
            if(!MuseProxy.getOptions().getBoolean("ANONYMOUS_CONFIG"))
            {
                // anonymous serial clients option is disabled
                return false;
            }
            // Only requests for which a new client session was just created qualify; the attribute
            // must be the string "true".
            if(!Boolean.valueOf((String)processedRequest.getAttribute("NewClientSessionCreated")))
            {
                // no new client session was created for this request
                // => do not even try to check anonymous 
                return false;
            }
            // A client that sends cookies keeps its own session, so no anonymous takeover is
            // tried.
            if(processedRequest.getHeaderField("Cookie")!=null)
            {
                // client accepts cookies => wait for logging in
                return false;
            }
            
            String navigationSessionID = (String)processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
            if(navigationSessionID == null)
            {
                // non existing => should not even enter here
                return false;
            }
            NavigationSession navigationSession = MuseProxy.getSessionManager().getNavigationSessionFromAnyClientSession(navigationSessionID);
            if(navigationSession == null)
            {
                // the navigation session is not known to any client session
                return false;
            }
            // The per-method property is tried first, e.g. "ANPT_GET" for a GET, with the generic
            // "ANPT" used when that is missing or blank.
            String method = processedRequest.getCommand().toUpperCase(Locale.ROOT);

            String anPt = (String)navigationSession.getProperty("ANPT_" + method, true);
            if(anPt == null || anPt.trim().length()==0)
            {
                anPt = (String)navigationSession.getProperty("ANPT", true);
            }
            if(anPt==null || anPt.trim().length() ==0)
            {
                // method does not have any default defined patterns 
                // => no support for anonymous navigation
                return false;
            }
            // Matched against the full request URL, not against NativeSiteURL.
            if(!MuseProxyServerUtils.matchRewritingPatterns(processedRequest, processedRequest.getURL(), anPt))
            {
                // client request does not match the anonymous patterns
                // => do not handle this as anonymous
                return false;
            }

            // the client request is valid but with old session id, and was not logged
            // => try handling it as anonymous
            MuseProxy.log(ICELog.NOTICE, this, "Anonymous request accepted [navigationSessionID=" + navigationSessionID + "]: " + processedRequest.getCommand() + " " + processedRequest.getURL());
            // On acceptance the session's last-access time is refreshed, the new-session flag is
            // cleared, and the request is rebound to the client session that owns the navigation
            // session, so it continues in that context.
            navigationSession.updateLastAccessedTime();

            processedRequest.setAttribute("NewClientSessionCreated", "false");
            processedRequest.setSession(navigationSession.getParent());
            processedRequest.setNavigationSessionID(navigationSessionID);
            return true;
        }catch(Exception ex)
        {
            return false;
        }
    }
   

   /**
    * Links out from the current source to another source of the same application whose shortcut
    * matches the native URL, and returns true once a reply is built. It first tries to reuse a
    * navigation session of the target source. Otherwise, unless getExistent is true, it handles an
    * action=source request inline or redirects to one. It returns false when the link-out cannot
    * be done, leaving the caller to choose a reply.
    */
   private boolean constructShortcutReply(boolean getExistent, 
        String applicationID, String sourceID, String rootPath,
        String groupID) {
   // Its first two characters give the application code below; an ID too short for that throws
   // IndexOutOfBoundsException, which is caught at the end and returns false.
   String navigationSessionID = (String) processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
   try {
       // Reconstruct the session URL
       String mnmAddress = (String) processedRequest.getAttribute("NavigationManagerAddress");

   // Every URL built below points at the navigation manager, so nothing can be done without its
   // address.
   if (mnmAddress == null) {
         return false;
   }

       // Reconstruct the session URL
       String proto = MuseProxyServerUtils.getProtocolForRequest(processedRequest);
   String nativeSiteURL = (String) processedRequest.getAttribute("NativeSiteURL");

         NavigationSession navSess =  processedRequest.getNavigationSession();
         
         
         // Either a current session or all three of application, source and root path must be
         // present.
         if (navSess == null && 
                 (applicationID == null || sourceID == null ||
                  rootPath == null)) {
        return false;
         }
         
         String grpParameter = "";
         // If any one of the three is missing, all three are taken from the session, replacing the
         // values passed in; navSess cannot be null here because of the check above.
         if (applicationID == null || sourceID == null ||
                  rootPath == null) {
             applicationID = (String)navSess.getProperty("appID", false);
             sourceID = (String)navSess.getProperty("SOURCE_ID", false);
             rootPath = (String)navSess.getProperty("rp", false);
         }
         if (groupID == null && navSess != null) {
             groupID = (String)navSess.getProperty("gid", false);
         }
         // The session may lack these properties, in which case no link-out is possible.
         if (applicationID == null || sourceID == null ||
                  rootPath == null) {
            return false;
         }
         
         // Example: group "3" gives "groupID=3&", placed before action=source in the URLs below.
         if (groupID != null) {
            grpParameter = "groupID="+ groupID + "&";
         }
     
         // A one-element array used as an out-parameter for the application module's last update
         // time.
         long [] lastUpdate = new long[1];
         
         String newSourceID = getShortcut(navigationSessionID, 
                    applicationID, sourceID,  
                    nativeSiteURL, lastUpdate);

    // No other source matches the native URL, so the caller's redirect or error handling applies.
    if (newSourceID == null) {
            return false;
    }
         
            String appSrcUrl = null;

            
            // normally you should not reach this code without
            // a valid NS

            // Try to reuse an existent NS.
            // If you are not successful,
            // fall back to an action=source request.
            try {
            ClientSession clientSession = processedRequest.getSession();
            String linkOutNavSessID = null;
            NavigationSession linkOutNavSess = null;
            
          Map<String, NavigationSession> ns = clientSession.getNavigationSessions();
          if (ns != null) {
             String appCode = navigationSessionID.substring(0, 2);
            // The map is locked while it is iterated so that concurrent requests of the same
            // client cannot change it meanwhile.
            synchronized (ns) {
                for (NavigationSession value : ns.values()) {
                    // linkOutNavSess keeps the last session visited even when none matches, so
                    // only linkOutNavSessID below shows that a match was found.
                    linkOutNavSess = value;
                    
                    String tmpSourceID = (String)linkOutNavSess.getProperty("SOURCE_ID", false);
                    if (!newSourceID.equals(tmpSourceID)) {
                    continue;
                    } 
                    String newLinkOutNavSessID = linkOutNavSess.getSessionID(true);
                  // A reusable session must serve the target source, carry an 8- or 9-character ID
                  // with the same application code, have been created after the module's last
                  // update, and hold no APPLICATION_REQUEST_DATA.
                  if ((newLinkOutNavSessID != null) &&
                          (newLinkOutNavSessID.startsWith(appCode)) &&
                      ((newLinkOutNavSessID.length() == 9) || 
                       (newLinkOutNavSessID.length() == 8)) &&
                      (lastUpdate[0] < linkOutNavSess.getCreationTime()) &&
                      (linkOutNavSess.getProperty("APPLICATION_REQUEST_DATA", false) == null)) {
                     linkOutNavSessID = newLinkOutNavSessID;
                    break;
                   }
                }
            }
              if ((linkOutNavSessID != null) && (linkOutNavSess != null)) {
           String type3 = (String) linkOutNavSess.getProperty("Type3", true);
           String mnmHP = (String)processedRequest.getAttribute("NavigationManagerAddress");
             if (mnmHP != null) {
                 HashMap markers = new HashMap();
                 markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"),
                       linkOutNavSessID);
                 String proxyID = (String)processedRequest.getAttribute(Constants.getProperty("ID_KEYWORD"));
                 String contentType = (String)processedRequest.getAttribute(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"));
                 if (proxyID != null) {
                    markers.put(Constants.getProperty("ID_KEYWORD"),
                          proxyID);
                 }
                 if (contentType != null) {
                    markers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"),
                          contentType);
                 }
                 // Type 3 sessions get their URL from rewriteMNMUrl3 with the session's MC
                 // property, and others from rewriteMNMUrl; both point the native URL at the
                 // reused session's ID.
                 if (Boolean.valueOf(type3)) {
                    appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl3(nativeSiteURL,
                       markers, mnmHP, proto, (String) linkOutNavSess.getProperty("IF_HTTP", false), (String) linkOutNavSess.getProperty("IF_HTTPS", false), linkOutNavSess.getProperty("MC", true));
            } else {
                  appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl(nativeSiteURL,
                         markers, mnmHP, proto, (String) linkOutNavSess.getProperty("IF_HTTP", false), (String) linkOutNavSess.getProperty("IF_HTTPS", true));
           }
             }
              }
          }
            }catch (Exception ex) {
            // A failure while reusing is only logged; appSrcUrl is reset so that the new-session
            // path below takes over.
            String parentHandlerId = webModule.getParentHandlerId();
            if (parentHandlerId == null) {parentHandlerId = "";}
            MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + parentHandlerId + "] Exception while linking out from source " + sourceID + " to " + newSourceID + " source, when trying to reuse an existent navigation session:" + MuseProxyUtils.getStackTrace(ex));
                appSrcUrl = null;
          }
            
          if (appSrcUrl == null) {
              // With getExistent the caller only wants a reused session, so a new one is not
              // started here.
              if (getExistent) {
                  // no point in trying the following steps,
                  // for they won't be successful
                  return false;
              }
      // Construct a new session for source with ID sourceID
      try {
          boolean fallback = false;
          // The LO attribute marks a request already rewritten by this step. The first pass
          // handles it inline, and a second pass, such as the nested handling calling back here,
          // falls back to a redirect instead of recursing.
          if (!Boolean.valueOf((String)processedRequest.getAttribute("LO"))) {
              // Clear the attributes and sets the URL to the specified one
                    processedRequest.getAttributes().clear();
              processedRequest.setAttribute("LO", "true");
              // Adding FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER option
                    processedRequest.setURL(rootPath +
                "?" + grpParameter + "action=source&sourceID=" + newSourceID + "&" + 
                RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER +
                "=true&qurl=" + URLEncoder.encode(nativeSiteURL,"UTF-8"));
              // The Host header is pointed at the navigation manager so that the nested handling
              // serves the rewritten URL from it.
              processedRequest.setHeaderFields("Host", mnmAddress);
              try {
                    // The recursive marker is removed only after handleRequest returns normally;
                    // an exception skips the removal and takes the redirect fallback.
                    processedRequest.setAttribute("recursive", "true");
                    webModule.getParentWebContext().getParentRequestHandler().setHandledRequest(processedRequest);
                    webModule.getParentWebContext().getParentRequestHandler().handleRequest();
                    processedRequest.removeAttribute("recursive");
                    // The reply produced by the nested handling becomes this processor's reply.
                    this.resultReply = webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getReply();
                    MuseProxy.log(ICELog.DEBUG, this, "Getting reply in constructShortcutReply:" + this.resultReply);
                    return true;
              } catch (Exception e) {
                      fallback = true;
              }
          } else {
              fallback = true;
          }
          if (fallback) {
            // The same start URL as the inline request, but absolute (protocol and navigation
            // manager host) and sent as a redirect.
            appSrcUrl = proto + "://" + mnmAddress +
                rootPath + "?" + grpParameter + "action=source&sourceID=" + newSourceID +
                "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&qurl=" +
                            URLEncoder.encode(nativeSiteURL,"UTF-8");
          }
      } catch (UnsupportedEncodingException ex) {
                // you should never reach here
          appSrcUrl = proto + "://" + mnmAddress +
                   rootPath + "?" + grpParameter + "action=source&sourceID=" + newSourceID +
                "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&url=" +
                nativeSiteURL;
      }
          }
      // POST requests get a POST-preserving redirect reply, and all other methods a plain
      // redirect.
      if ("POST".equals(processedRequest.getCommand())) {
         constructPostRedirectReply(appSrcUrl);
         return true;
      }
      constructRedirectReply(appSrcUrl);
      return true;
    } catch (NumberFormatException nfe) {
         // May not be able to parse the sessionID
         return false;
    } catch (IndexOutOfBoundsException e) {
         return false;
   }

   }
   
   /**
    * Recovers the application and source from the base-36 codes in an expired ID and sends the
    * client back into that source. It decides whether the native URL belongs to the source itself
    * or to a link-out target. It then reuses a fresh session of the source, tries a shortcut
    * link-out, or redirects to an action=source start URL flagged as expired, and redirects to the
    * native site when the codes cannot be resolved.
    */
   private void constructAppSrcReply() {
       String navigationSessionID = (String) processedRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
       // Null, 7-character and over-9-character IDs cannot be parsed, so the client is just
       // redirected. Other lengths use the 9-character layout, and one too short for it raises
       // IndexOutOfBoundsException, caught below with an error page.
       if (navigationSessionID == null ||
            navigationSessionID.length() == 7 ||
                       navigationSessionID.length() > 9) {
           constructRedirectReply();
           return;
       }
       
       try {
           // Reconstruct the session URL
           String mnmAddress = (String) processedRequest.getAttribute("NavigationManagerAddress");

           // Every start URL below needs the navigation manager address, so without it only a
           // plain redirect is possible.
           if (mnmAddress == null) {
             constructRedirectReply();
             return;
           }

           // Reconstruct the session URL
           String proto = MuseProxyServerUtils.getProtocolForRequest(processedRequest);
           String nativeSiteURL = (String) processedRequest.getAttribute("NativeSiteURL");
           String appCode = navigationSessionID.substring(0, 2);
           String srcCode = "";
           String grpCode = "";
           String grpParameter = "";
           // An 8-character ID has no group code; a 9-character ID has a group code at char 2 and
           // the source code at chars 3-4.
           if (navigationSessionID.length() == 8) {
               srcCode = navigationSessionID.substring(2, 4);
           } else {
               grpCode = navigationSessionID.substring(2, 3);
               srcCode = navigationSessionID.substring(3, 5);
           }
           
           // Codes are read in base 36, e.g. "1z" = 1 * 36 + 35 = 71; any non-base-36 character
           // throws NumberFormatException, handled below with a redirect.
           int appCodeInt = Integer.valueOf(appCode, 36);
           int srcCodeInt = Integer.valueOf(srcCode, 36);
           int grpCodeInt = -1;
            if (grpCode!= "") {
               grpCodeInt = Integer.valueOf(grpCode, 36);
               // The group parameter carries the decimal value, e.g. code "a" becomes
               // "groupID=10&".
               grpParameter = "groupID="+ grpCodeInt + "&";
            }
           long lastUpdate = -1;
           
           WebContextApplication wca = ApplicationsRefresher.getInstance().getContextApplicationByCode(appCodeInt);
            
           // An unknown application or source code means the session cannot be rebuilt, so the
           // client goes back to the native site.
           if (wca == null) {
               constructRedirectReply(nativeSiteURL);
                return;
            }
           SourceData srcData = ApplicationsRefresher.getSourceInAppByCode(wca, srcCodeInt);
            if (srcData == null || srcData.getIdentifier() == null) {
                constructRedirectReply(nativeSiteURL);
                return;
            }
                
            String appSrcUrl = null;
            WebModuleApplication.MinConfig cfg = null;
            Queue<AbstractMap.SimpleEntry<String, String>> patterns = null;
            String theApp = null;
            
            try {
                // Only the first web module of the application is read, for its root path, its
                // per-source minimal configuration, its rewriting patterns and its last update
                // time; any Throwable clears theApp so the identifier-based URL is used.
                Collection wmc =  wca.getConfiguration().getWebModules().getWebModulesMap().values();
                Iterator iterator = wmc.iterator();
                if (iterator.hasNext()) { 
                    WebModule webModule = (WebModule)iterator.next();
                    theApp = webModule.getRootPath();
                    
                    if (webModule instanceof WebModuleApplication) {
                    
                        cfg = ((WebModuleApplication)webModule).getMinSrcCfg().get(srcData.getIdentifier());
                        //find the patterns
                         patterns = ((WebModuleApplication)webModule).getRewritingPatterns();
                         lastUpdate  = ((WebModuleApplication)webModule).getLastUpdate();
                }
            }
            } catch (Throwable t)
            {
                theApp = null;
            }
                  
            boolean forMainSource = true;

            // Only link-out-enabled source configurations are examined: the native URL counts as
            // the source's own when its host equals the configured host ignoring case, or when it
            // matches the source's first rewriting pattern entry.
            if (cfg != null && cfg.linkout == true) {
                // check the url
                forMainSource = false;
                if (cfg.url != null) {
                    // A malformed native URL throws here and is caught by the final handler, which
                    // redirects to the native site.
                    URL nsu = new URL(nativeSiteURL);
                    if (cfg.url.getHost().equalsIgnoreCase(nsu.getHost())) {
                        // main source
                        forMainSource = true;
                    }
                }
                if (!forMainSource && patterns != null) {
                    Iterator<AbstractMap.SimpleEntry<String, String>> i = patterns.iterator();
                    
                    while (i.hasNext()) {
                        AbstractMap.SimpleEntry<String, String> se = i.next();
                        if (srcData.getIdentifier().equals(se.getKey())) {
                        if (se.getValue() != null &&
                             MuseProxyUtils.matchRewritingPatterns(nativeSiteURL, se.getValue(), false)) {
                        forMainSource = true;
                                }
                        // only the first pattern entry of the source is checked
                        break;
                    }
                }
            }
            }
            String srcIDStr = "";
            if (forMainSource) {
                // newSess is set when no reusable session is found or the lookup fails, and it
                // adds the source ID and expiredLink=true to the start URL.
                boolean newSess = false;
                try {
                    ClientSession clientSession = processedRequest.getSession();
                    String linkOutNavSessID = null;
                    NavigationSession linkOutNavSess = null;
                    Map<String, NavigationSession> ns = clientSession.getNavigationSessions();
                    if (ns != null) {
                        synchronized (ns) {
                            for (NavigationSession value : ns.values()) {
                                linkOutNavSess = value;
                                String tmpSourceID = (String)linkOutNavSess.getProperty("SOURCE_ID", false);
                                // The same reuse test as in constructShortcutReply, minus the ID
                                // format checks: same source, created after the module's last
                                // update, and no APPLICATION_REQUEST_DATA.
                                if ((srcData.getIdentifier().equals(tmpSourceID)) &&
                                      (lastUpdate < linkOutNavSess.getCreationTime()) &&
                                      (linkOutNavSess.getProperty("APPLICATION_REQUEST_DATA", false) == null)) {
                                    linkOutNavSessID = linkOutNavSess.getSessionID(true);
                                    break;
                                }
                            }
                        }
                        // If a session matched but the navigation manager address is missing,
                        // appSrcUrl stays null with newSess false, so the start URL is built
                        // without sourceID.
                        if ((linkOutNavSessID != null) && (linkOutNavSess != null)) {
                            String type3 = (String) linkOutNavSess.getProperty("Type3", true);
                            String mnmHP = (String)processedRequest.getAttribute("NavigationManagerAddress");
                            if (mnmHP != null) {
                                HashMap markers = new HashMap();
                                markers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), linkOutNavSessID);
                                String proxyID = (String)processedRequest.getAttribute(Constants.getProperty("ID_KEYWORD"));
                                String contentType = (String)processedRequest.getAttribute(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"));
                                if (proxyID != null) {
                                    markers.put(Constants.getProperty("ID_KEYWORD"), proxyID);
                                }
                                if (contentType != null) {
                                    markers.put(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"), contentType);
                                }
                                if (Boolean.valueOf(type3)) {
                                    appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl3(nativeSiteURL, markers, mnmHP, proto,
                                            (String) linkOutNavSess.getProperty("IF_HTTP", false),
                                            (String) linkOutNavSess.getProperty("IF_HTTPS", false),
                                            linkOutNavSess.getProperty("MC", true));
                                } else {
                                    appSrcUrl = MuseProxyServerUtils.rewriteMNMUrl(nativeSiteURL, markers, mnmHP, proto,
                                            (String) linkOutNavSess.getProperty("IF_HTTP", false),
                                            (String) linkOutNavSess.getProperty("IF_HTTPS", true));
                                }
            }
                        } else {
                          newSess = true;
        }
                    }
                } catch (Exception ex) {
                   newSess = true;
                }
                if (newSess) {
                    try {
                   srcIDStr = "&sourceID=" + URLEncoder.encode(srcData.getIdentifier(), "UTF-8") +
                       "&expiredLink=true";
                } catch (UnsupportedEncodingException ex) {
                    srcIDStr = "&expiredLink=true&sourceID=" + srcData.getIdentifier();
                }
            }
            } else {
               // For a link-out URL only existing target sessions are reused (getExistent is
               // true); the root path falls back to the application identifier, and the group is
               // passed as its decimal string.
               boolean success = constructShortcutReply(true, wca.getIdentifier(), srcData.getIdentifier(), (theApp == null) ? wca.getIdentifier() : theApp,
                       (grpCodeInt == -1) ? null : ("" + grpCodeInt));
               if (success) {
                 return;
               }
            }
            // Construct a new session for source with ID sourceID
            if (appSrcUrl == null) {
                if (theApp == null) {
                    try {
                     // Adding FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER option
                    appSrcUrl = proto + "://" + mnmAddress + "/" + URLEncoder.encode(wca.getIdentifier(),"UTF-8") +
                   "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&qurl=" +
                    URLEncoder.encode(nativeSiteURL,"UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                    appSrcUrl = proto + "://" + mnmAddress + "/" + wca.getIdentifier() +
                    "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&url=" +
                    nativeSiteURL;
                    }
                } else {
                    try {
                    // The module root path is used as it stands, so it is expected to begin with
                    // "/".
                    appSrcUrl = proto + "://" + mnmAddress + theApp +
                   "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&qurl=" +
                    URLEncoder.encode(nativeSiteURL,"UTF-8");
                }  catch (UnsupportedEncodingException ex) {
                    appSrcUrl = proto + "://" + mnmAddress + theApp +
                    "?" + grpParameter + "action=source" + srcIDStr + "&" + RequestMappingNavigationManager.FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=true&expiredLinkOut=true&url=" +
                    nativeSiteURL;
                    }
                }
            }
            // POST requests get a POST-preserving redirect reply, and all other methods a plain
            // redirect.
            if ("POST".equals(processedRequest.getCommand())) {
                constructPostRedirectReply(appSrcUrl);
                return;
            }
            constructRedirectReply(appSrcUrl);
            return;
            
        } catch (NumberFormatException nfe) {
            // Unparseable base-36 codes end in a plain redirect to the native site.
            constructRedirectReply();
            return;
        } catch (IndexOutOfBoundsException e) {
            // An ID too short for the parsing above gets the expired-session error page instead of
            // a redirect.
            WebContext parentWebContext = this.webModule.getParentWebContext();
            File stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), DEFAULT_ON_EXPIRY_ERROR_STYLESHEET);
            constructRedirectErrorReply(navigationSessionID,
            "The \"" + navigationSessionID +
            "\" Navigation Session is not valid or has expired - cannot reconstruct application and source URL.",
            stylesheetFile);
            return;
        } catch (Exception nfe) {
            // Any other failure, such as a malformed native URL, ends in a plain redirect.
            constructRedirectReply();
            return;
        }

    }
   

   /**
    * The target becomes both the request URL and its Location attribute before the web module
    * builds the reply; with a null target the request is left as it is.
    */
   private void constructRedirectReply(String redirectURL) {
   if (redirectURL != null) {
   processedRequest.setURL(redirectURL);
   processedRequest.setAttribute("Location", redirectURL);
   }
   resultReply = webModule.constructRedirectReply(processedRequest);
   }

   /**
    * Same as constructRedirectReply but uses the web module's POST redirect builder.
    */
   private void constructPostRedirectReply(String redirectURL) {
        if (redirectURL != null) {
            processedRequest.setURL(redirectURL);
            processedRequest.setAttribute("Location", redirectURL);
        }
        resultReply = webModule.constructPostRedirectReply(processedRequest);
        return;
    }

   /**
    * Builds a 400 error page whose redirect target is the native site URL and whose parameters
    * include the session ID, which may be an empty string. When no stylesheet is given,
    * ProxyError.xsl in the stylesheets directory is used.
    */
   private void constructRedirectErrorReply(String navigationSessionId, String defaultMessage, File stylesheetFile) {
   String nativeSiteURL = (String)processedRequest.getAttribute("NativeSiteURL");
   if (nativeSiteURL != null) {
   processedRequest.setURL(nativeSiteURL);
   }
   if (stylesheetFile == null) {
   WebContext parentWebContext = webModule.getParentWebContext();

   stylesheetFile = new File(parentWebContext.getStylesheetsDirectory(), "ProxyError.xsl");
   }
   HttpError newHttpError = new HttpError(webModule.getParentWebContext().getParentRequestHandler().getParentHandler().getId(), 400, defaultMessage, stylesheetFile.getAbsolutePath());
   newHttpError.setErrorRedirectURL(nativeSiteURL);
   newHttpError.addCustomParameter("NAVIGATION_SESSION_ID", navigationSessionId);
   newHttpError.initHttpErrorReply();
   resultReply = newHttpError.getReplyWithContent();
   }

   /**
    * Checks up to ten generated IDs against the client session and returns the first one not in
    * use. It returns null when all ten are taken or the request has no client session; the
    * eleventh ID generated in the last loop pass is never checked or returned.
    */
   private String generateNavigationSessionID(Request request) {
   ClientSession clientSession = request.getSession();
   if (clientSession != null) {
   String navSessID = clientSession.generateNavigationSessionID();

   for (int i = 0;  i < 10;  i++) {
   if (clientSession.getNavigationSession(navSessID, false) == null) {
     return navSessID;
   }
   navSessID = clientSession.generateNavigationSessionID();
   }
   }

   return null;
   }


   /**
    * SUCCESS until processRequest records a failed check.
    */
   public NavigationSessionProcessingResult getResult() {
   return navigationSessionProcessingResult;
   }

   /**
    * Null when no reply was built: the result is SUCCESS, an anonymous request was accepted, or
    * processResult has not run.
    */
   public Reply getReply() {
   return resultReply;
   }
}
