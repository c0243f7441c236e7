package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.application.sources.AuthorizationScheme;
import com.soldetix.muse.proxy.session.NavigationSession;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the upstream proxy for a request from navigation session settings or global options,
 * and records the chosen level in the session.
 */
public class ProxyChainingDetailsManager
{
  public static final String CLASS_NAME = "ProxyChainingDetailsManager";
  
  /**
  * The method <code>getProxyChainingDetails</code> returns an instance of Map<String, Object>
  * filled with the Proxy details like: PROXY_HOST, PROXY_PORT, PROXY_AUTHORIZATION_USER_NAME
  * PROXY_AUTHORIZATION_USER_PASSWORD
  * 
  * @param request the request
  * 
  * @return Map<String, Object> with the Proxy Details
  */
  public static Map<String, Object> getProxyChainingDetails(Request request)
  {
    // Null means no upstream proxy, i.e. connect directly.
    Map<String, Object> details = null;
    
    //1. check the ProxyChainingDetailsLevel param from the Session.
    ProxyChainingDetailsLevel proxyUsed = null;
    
    NavigationSession session = request.getNavigationSession();
    
    if( session != null )
    {
      String proxyChainingDetailsLevelString = (String) session.getProperty("PROXY_USED", true);
      
      if(proxyChainingDetailsLevelString != null) {
        try{
          proxyUsed = ProxyChainingDetailsLevel.getValueByLabel(proxyChainingDetailsLevelString);
        }catch(Exception ex){
          //ignore
        }
      }
    }
    
    // No level recorded yet: try the session settings first, fall back to global, and remember the
    // choice so later requests skip the probe.
    if(proxyUsed == null)
    {
      if(session != null)
      {
        // 2. get details from session (at navigation session level) - if needed
        details = getSessionProxyChainingDetails(request, session);
        
        boolean validNavigationSessionProxy = false;
        if(details != null) {
          // get Proxy Host
          String proxyHost = (String) details.get("PROXY_HOST");
          // Session details count only if they yield a non-empty host; a PAC answering DIRECT
          // yields null and falls through to global.
          if( proxyHost != null && proxyHost.length() > 0) {
            validNavigationSessionProxy = true;
            
            // setting navigation session as proxy used
            if(session != null) session.setProperty("PROXY_USED", ProxyChainingDetailsLevel.NAVIGATION_SESSION_LEVEL.getLabel());
          }
        }

        if( ! validNavigationSessionProxy )
        {
          // 3. get global details or null
          details = getGlobalProxyChainingDetails(request);
          // GLOBAL_LEVEL is recorded even when the global details are null, so later requests in
          // this session never re-check the session settings.
          session.setProperty("PROXY_USED", ProxyChainingDetailsLevel.GLOBAL_LEVEL.getLabel());
        }
      }else{ //4. if there is no session: get details from the global options or return null
        // Without a session, global details are used only when the HTTP proxy option is on; with a
        // session, the global fallback above ignores this option.
        if(MuseProxy.getOptions().useHttpProxy())
        {
          details = getGlobalProxyChainingDetails(request);
        }
      }
    }else{
      // Levels other than NAVIGATION_SESSION_LEVEL and GLOBAL_LEVEL leave details null, meaning no
      // proxy.
      if(proxyUsed.equals(ProxyChainingDetailsLevel.NAVIGATION_SESSION_LEVEL))
      {
        // get details from session (at navigation session level) - if needed
        if(session != null) {
          details = getSessionProxyChainingDetails(request, session);
          // setting navigation session as proxy used
          if(session != null) session.setProperty("PROXY_USED", ProxyChainingDetailsLevel.NAVIGATION_SESSION_LEVEL.getLabel());
        }
      }else if(proxyUsed.equals(ProxyChainingDetailsLevel.GLOBAL_LEVEL)){
        // check the global option values
        details = getGlobalProxyChainingDetails(request);
        // setting global as proxy used
        if(session != null) session.setProperty("PROXY_USED", ProxyChainingDetailsLevel.GLOBAL_LEVEL.getLabel());
      }
    }
    
    return details;
  }
  
  private static Map<String, Object> getSessionProxyChainingDetails(Request request, NavigationSession session)
  {
    // get Proxy Host
    String proxyHost = (String) session.getProperty("PROXY_HOST", true);
    // get Proxy Port
    String proxyPort = (String) session.getProperty("PROXY_PORT", true);
    // get Proxy pac
    String proxyPac = (String) session.getProperty("PROXY_PAC", true);
    // get Proxy Authorization User Name
    String proxyAuthorizationUserName = (String) session.getProperty("PROXY_AUTHORIZATION_USER_NAME", true);
    // get Proxy Authorization User Password
    String proxyAuthorizationUserPassword = (String) session.getProperty("PROXY_AUTHORIZATION_USER_PASSWORD", true);
    // get Proxy Authorization Scheme, Basic by default
    String proxyAuthorizationScheme = (String) session.getProperty("PROXY_AUTHORIZATION_SCHEME", true);
    // A missing or empty scheme defaults to Basic.
    if(proxyAuthorizationScheme == null || proxyAuthorizationScheme.length() == 0) proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();
    
    Object proxiesBlackSetRaw = session.getProperty("PROXIES_BLACK_SET", true);
    Set<String> proxiesBlackSet = null;
    // PROXIES_BLACK_SET is expected to hold a Set of "host:port" strings; another type fails the
    // cast here.
    if(proxiesBlackSetRaw != null) proxiesBlackSet = (Set<String>) proxiesBlackSetRaw;
    
    return getProxyChainingDetails(request, proxyHost, proxyPort, proxyPac, proxyAuthorizationUserName, proxyAuthorizationUserPassword, proxyAuthorizationScheme, proxiesBlackSet);
  }
  
  private static Map<String, Object> getGlobalProxyChainingDetails(Request request)
  {
    // get Proxy Host
    String proxyHost = MuseProxy.getOptions().getString("PROXY_HOST");
    // get Proxy Port
    String proxyPort = MuseProxy.getOptions().getString("PROXY_PORT");
    // get Proxy pac
    String proxyPac = MuseProxy.getOptions().getString("PROXY_PAC");
    // get Proxy Authorization User Name
    String proxyAuthorizationUserName = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_NAME");
    // get Proxy Authorization User Password
    String proxyAuthorizationUserPassword = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_PASSWORD");
    // Proxy Authorization Scheme is always Basic here
    String proxyAuthorizationScheme = AuthorizationScheme.Basic.toString();
    
    return getProxyChainingDetails(request, proxyHost, proxyPort, proxyPac, proxyAuthorizationUserName, proxyAuthorizationUserPassword, proxyAuthorizationScheme, null);
  }
  
  /**
   * A configured PAC takes precedence over the static host/port; if the PAC gives DIRECT or fails,
   * the result is null even when a static host is set.
   */
  private static Map<String, Object> getProxyChainingDetails(Request request, String proxyHost, String proxyPort, 
                                                             String proxyPac, String proxyAuthorizationUserName, 
                                                             String proxyAuthorizationUserPassword, 
                                                             String proxyAuthorizationScheme, Set<String> proxiesBlackSet)
  {
    Map<String, Object> details = null;
    
    //1. proxy.pac
    if(proxyPac != null && proxyPac.length() > 0) {
      // Host and port are passed to the PAC interpreter as extra properties, so a PAC script can
      // refer to the static values.
      Map<String, String> additionalProperties = new HashMap<String, String>(2);
      additionalProperties.put("PROXY_HOST", proxyHost);
      additionalProperties.put("PROXY_PORT", proxyPort);
      
      try
      {
        // Any PAC failure is already logged inside useProxyPac and is treated here as no proxy.
        details = useProxyPac(request, proxyPac, additionalProperties, proxiesBlackSet);
      }catch(Exception ex){
        // ignore
      }
      
      if(details != null) {
        details.put("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
        details.put("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);
        details.put("PROXY_AUTHORIZATION_SCHEME", proxyAuthorizationScheme);
      }
      
      return details;
    }
    
    //2. static proxy
    if( proxyHost != null && proxyHost.length() > 0) {
      details = new HashMap<String, Object>();
      details.put("PROXY_HOST", proxyHost);
      try {
        // A port that is null or not an integer is stored as -1 rather than failing the request.
        details.put("PROXY_PORT", Integer.parseInt(proxyPort));
      } catch(NumberFormatException nfe) {
        // BAD PROXY_PORT DEFINITION - NOT AN INTEGER
        details.put("PROXY_PORT", -1);
      }
    }
    
    if(details != null) {
      details.put("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
      details.put("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);
      details.put("PROXY_AUTHORIZATION_SCHEME", proxyAuthorizationScheme);
    }
    
    return details;
  }
  
  /**
  * Gets the matching proxy from the registered PAC
  * after getting the proxy location, it returns the host and port
  * in the Map, which is indexed both by PROXY_HOST and by an int value for PROXY_PORT
  */
  private static Map<String, Object> useProxyPac(Request request, String proxyPac, Map<String, String> additionalProperties, Set<String> proxiesBlackSet) throws Exception
  {
    String result = "DIRECT";
    String proxyHost = null;
    String proxyPort = null;
    
    // An empty blacklist is treated like no blacklist.
    boolean verifyBlackSet = (proxiesBlackSet != null && proxiesBlackSet.size() > 0); 
    
    Map<String, Object> proxyChainingDetails = new HashMap<String, Object>();
    
    //get the request url from the NativeSiteURL attribute
    String nativeSiteURL = (String) request.getAttribute("NativeSiteURL");
    
    //if not possible, get the url from request
    if(nativeSiteURL == null || nativeSiteURL.length() == 0) {
      nativeSiteURL = request.getURL();
    }
    
    //get the host from the NativeSiteHost attribute
    String nativeSiteHost = (String) request.getAttribute("NativeSiteHost");

    //if not possible, get the host from request
    if(nativeSiteHost == null || nativeSiteHost.length() == 0) {
      nativeSiteHost = request.getHost();
    }
    
    try {
      // The PAC URL string is parsed here, so a malformed value surfaces as MalformedURLException.
      result = MuseProxy.getProxyPACInterpreter().findProxyForURL(new URL(proxyPac), nativeSiteURL, nativeSiteHost, additionalProperties);
    } catch(org.mozilla.javascript.JavaScriptException jsex) {
      result = "DIRECT";
      if(request.handler != null) {
        MuseProxy.log(ICELog.WARNING, CLASS_NAME, "[connection.id=" + request.handler.getId() + "] JavaScript error: " + jsex.toString());
      }
      throw new Exception(jsex.getMessage());
    }catch(java.net.MalformedURLException mue) {
      result = "DIRECT";
      if(request.handler != null) {
        MuseProxy.log(ICELog.WARNING, CLASS_NAME, "[connection.id=" + request.handler.getId() + "] Malformed proxy.pac URL(" + proxyPac + "): " + mue.toString());
      }
      throw new Exception(mue.getMessage());
    }
    
    //get the first proxy which is PROXY
    //don't take into consideration the secondary proxy settings
    String proxyToken = null;
    // PAC results list fallbacks separated by ';', e.g. "PROXY a:8080; PROXY b; DIRECT"; the first
    // usable entry wins, in order.
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(result, ";");
    while (tokenizer.hasMoreTokens()) {
      String nextToken = tokenizer.nextToken().trim();
      if(nextToken.startsWith("PROXY")) {
        nextToken = nextToken.substring("PROXY".length()).trim();
        if (nextToken.indexOf(":")==-1)
        {
          // A proxy without a port gets port 80, so "PROXY b" becomes "b:80" before the blacklist
          // check.
          nextToken+=":80";
        }
        // Blacklisted entries are skipped and the next fallback is tried; if all are blacklisted
        // the result is DIRECT.
        if(verifyBlackSet && proxiesBlackSet.contains(nextToken)) {
          continue;
        } else {
          proxyToken = nextToken;
          break;
        }
      } else if(nextToken.equalsIgnoreCase("DIRECT")) {
        proxyToken = null;
        break;
      }
    
    }
    
    // Also covers SOCKS or other entry types, which are neither PROXY nor DIRECT and are skipped.
    if (proxyToken==null) return null; //that's a direct one
    int start = 0;
    // Splits at the first colon: "a:8080" gives host "a", port "8080".
    int end = proxyToken.indexOf(":", start);
    if(end == -1) {
      if(request.handler != null) {
        MuseProxy.log(ICELog.WARNING, CLASS_NAME, "[connection.id=" + request.handler.getId() + "] Invalid proxy specification in proxy.pac file. No port specified: '" + proxyToken +"'.");
      }
      throw new Exception("Invalid proxy specification in proxy.pac file. No port specified: '" + proxyToken +"'.");
    }
    proxyHost = proxyToken.substring(start, end);
    start = end + ":".length();
    proxyPort = proxyToken.substring(start);
    
    //set the Proxy details to Map
    proxyChainingDetails.put("PROXY_HOST", proxyHost);
    
    try {
      proxyChainingDetails.put("PROXY_PORT", Integer.parseInt(proxyPort));      
    } catch(Exception ex) {
      // BAD PROXY_PORT DEFINITION - NOT AN INTEGER
      proxyChainingDetails.put("PROXY_PORT", -1);
    }
    
    // The DEBUG bit of the logging level enables this detailed trace.
    if(request.handler != null && MuseProxy.getLog() != null && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {
      MuseProxy.log(ICELog.DEBUG, CLASS_NAME,
          "[connection.id=" + request.handler.getId() + "] Using proxy: \"" + proxyHost + ":" + proxyPort + "\"\tfor target site host: \"" + nativeSiteHost + "\".");
    }
    
    return proxyChainingDetails;
  }
}
