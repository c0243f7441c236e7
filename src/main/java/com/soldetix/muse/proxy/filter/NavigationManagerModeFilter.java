/*
 * Reads a per-request navigation-mode setting and turns it into properties on the request's
 * navigation session. filter takes the raw comma-separated value from a request attribute and
 * sorts each piece by its prefix. Transparent include and exclude pieces, two flags, SSL protocol
 * choices and IF_HTTP/IF_HTTPS overrides are pulled out, and every other piece is kept as a
 * rewriting pattern. The rewriting list is then merged with any pattern already in the session
 * that has not been processed yet. That list and the extracted settings are written to the session
 * while holding its lock. main runs the transparent-pattern split on a sample string and prints
 * the result.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NavigationManagerModeFilter implements RequestFilter {
   Handler      handler;

   Prefs        prefs;

   NavigationManagerMode factory;
   /**
    * Instance field, not a local: each filter call first stores the raw attribute here, then
    * overwrites it with the rebuilt rewriting list, and later with the merged list.
    */
   private String navigationPatterns;

   public NavigationManagerModeFilter (NavigationManagerMode factory) {
      this.factory = factory;
   }

   /**
    * Sets the preference object for this interceptor.
    * @param prefs Preference information for the interceptor.
    */
   public void setPrefs (Prefs prefs) {
      this.prefs = prefs;
   }

   public void filter (final Request request) throws FilterException {
      NavigationSession session = request.getNavigationSession();
      // Without a navigation session there is nowhere to store the results, so the request is left
      // untouched.
      if(session == null)
         return;
      // The attribute key is looked up through Constants rather than written inline. When the
      // attribute is null or empty, filter returns before any parsing.
      navigationPatterns = (String) request.getAttribute(Constants.getProperty("NAVIGATION_MANAGER_MODE"));
   	 if((navigationPatterns == null) || (navigationPatterns.length() == 0))
      	return;
       // These locals collect settings pulled out of the pattern list. Pieces not claimed by any
       // prefix check below end up in mode instead.
       String  transparentPatterns = "";
       boolean rewriteByHost = false;

       boolean contentType = false;

       // SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT support:
       String[] sslClientEnabledProtocolsSplit = null;

       // SSL_CLIENT_PROTOCOL support:
       String sslClientProtocolRes = null;

       // IF_HTTP support:
       String ifHttpRes = MuseProxy.getOptions().getRawString("IF_HTTP");

       // IF_HTTPS support:
       String ifHttpsRes = MuseProxy.getOptions().getRawString("IF_HTTPS");

   	 try{
   			String mode = "";
   			String delim = ""; 
            String delimT = "";
   			List<String> patterns = MuseProxyServerUtils.split(navigationPatterns,",");
   			for (String pattern : patterns) {
               // A piece "includeT:a.example" is rewritten to "include:a.example" and goes only
               // into transparentPatterns. The text after the prefix is kept untrimmed.
               if(pattern.trim().startsWith("includeT:")){
                  transparentPatterns += delimT + "include:"+pattern.trim().substring("includeT:".length());
                  delimT  = ",";
                  continue;
               }
               if(pattern.trim().startsWith("excludeT:")){
                  transparentPatterns += delimT + "exclude:"+pattern.trim().substring("excludeT:".length());
                  delimT  = ",";
                  continue;
               }
               if(pattern.trim().startsWith("rewriteByHost:")){
                  // Only the first ";"-separated token is used. Boolean.valueOf yields true just
                  // for "true" in any case, so "rewriteByHost:TRUE;x" gives true and
                  // "rewriteByHost:yes" gives false.
                  String rbhStr = pattern.trim().substring("rewriteByHost:".length()).trim(); 
                  if(rbhStr.length() > 0){
                     List<String> bools = MuseProxyServerUtils.split(rbhStr,";");
                     if(bools.size() > 0){
                        rewriteByHost = Boolean.valueOf(bools.get(0));
                     }
                  }
                  continue;
               }
               if(pattern.trim().startsWith("contentType:")){
                  String ctStr = pattern.trim().substring("contentType:".length()).trim(); 
                  if(ctStr.length() > 0){
                     List<String> bools = MuseProxyServerUtils.split(ctStr,";");
                     if(bools.size() > 0){
                        contentType = Boolean.valueOf(bools.get(0));
                     }
                  }
                  continue;
               }
               // SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT support:
               if (pattern.trim().startsWith("sslClientEnabledProtocols:")) {
                   String sslClientEnabledProtocols = pattern.trim().substring("sslClientEnabledProtocols:".length()).trim();
                   if (sslClientEnabledProtocols.length() > 0) {
                       // Tokens that are blank after trimming are dropped. For example, "TLSv1.2;
                       // ;TLSv1.3" yields two entries.
                       StringTokenizer strTok2 = new StringTokenizer(sslClientEnabledProtocols, ";");
                       List<String> cep = new ArrayList<String>();
                       while (strTok2.hasMoreTokens()) {
                           String proto = strTok2.nextToken();
                           if (proto.trim().length() > 0) {
                               cep.add(proto.trim());
                           }
                       }
                       int n = cep.size();
                       if (n > 0) {
                           String[] initCep = cep.toArray(new String[n]);
                           // The list is filtered against the protocols the JVM supports. A null
                           // result means none survived, and the main configuration value then
                           // applies.
                           String[] resultCep = Options.filterSslEnabledProtocols(initCep);
                           if (resultCep == null) {
                               MuseProxy.log(ICELog.WARNING, this, "NAVIGATION_MANAGER_MODE_PARAMETER sslClientEnabledProtocols" +
                                       " was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored" +
                                       " - the Main Configuration one will be used.");
                           } else {
                               // A shorter result means some entries were dropped. The warning
                               // lists the survivors joined by ";", for example three requested
                               // and two kept gives "a;b".
                               if (initCep.length != resultCep.length) {
                                   String res = "";
                                   for (int i=0; i<resultCep.length; i++) {
                                       if (i>0) { res += ";"; }
                                       res += resultCep[i];
                                   }
                                   MuseProxy.log(ICELog.WARNING, this, "NAVIGATION_MANAGER_MODE_PARAMETER sslClientEnabledProtocols" +
                                           " was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols" +
                                           " only these will be used [" + res + "].");
                               }
                           }
                           // This runs even when resultCep is null, so a later rejected
                           // sslClientEnabledProtocols piece clears one accepted earlier.
                           sslClientEnabledProtocolsSplit = resultCep;
                       }
                   }
                   continue;
               }
                // SSL_CLIENT_PROTOCOL support:
                if (pattern.trim().startsWith("sslClientProtocol:")) {
                    String sslClientProtocol = pattern.trim().substring("sslClientProtocol:".length()).trim();
                    if (sslClientProtocol.length() > 0) {
                        List<String> list = MuseProxyServerUtils.split(sslClientProtocol, ";");
                        if (list.size() > 0) {
                            sslClientProtocol = list.get(0).trim();
                            if (sslClientProtocol.length() > 0) {
                                // A null result, which means the JVM does not support the
                                // protocol, overwrites any value accepted from an earlier piece.
                                sslClientProtocolRes = Options.filterSslProtocol(sslClientProtocol);
                                if (sslClientProtocolRes == null) {
                                    MuseProxy.log(ICELog.WARNING, this, "NAVIGATION_MANAGER_MODE_PARAMETER SSL_CLIENT_PROTOCOL was specified to: [" + sslClientProtocol + "]." +
                                            " Due to the JVM supported protocols this must be ignored - the Main Configuration one will be used.");
                                }
                            }
                        }
                    }
                    continue;
                }
                // IF_HTTP support:
                if (pattern.trim().startsWith("ifHttp:")) {
                    // Only the first non-blank ";" token replaces the global IF_HTTP value. An
                    // empty value keeps whatever was set before. The ifHttps branch below works
                    // the same way.
                    String ifHttp = pattern.trim().substring("ifHttp:".length()).trim();
                    if (ifHttp.length() > 0) {
                        List<String> list = MuseProxyServerUtils.split(ifHttp, ";");
                        if (list.size() > 0) {
                            ifHttp = list.get(0).trim();
                            if (ifHttp.length() > 0) {
                                ifHttpRes = ifHttp;
                            }
                        }
                    }
                    continue;
                }
                // IF_HTTPS support:
                if (pattern.trim().startsWith("ifHttps:")) {
                    String ifHttps = pattern.trim().substring("ifHttps:".length()).trim();
                    if (ifHttps.length() > 0) {
                        List<String> list = MuseProxyServerUtils.split(ifHttps, ";");
                        if (list.size() > 0) {
                            ifHttps = list.get(0).trim();
                            if (ifHttps.length() > 0) {
                                ifHttpsRes = ifHttps;
                            }
                        }
                    }
                    continue;
                }

   					// Unclaimed pieces are appended exactly as split, without trimming, and joined
   					// with ",".
   					mode = mode + delim + pattern;
   					delim = ",";
   			}
            // When every piece was a setting and none was a rewriting pattern, filter returns
            // here. The attribute then stays on the request, and none of the extracted settings
            // reach the session.
            if(mode.length() == 0)
               return;
            navigationPatterns = mode;
   	 } 
   	 catch(StringIndexOutOfBoundsException ex){
   	 }
       // The attribute is consumed only after a usable rewriting list was built, so it is not
       // processed twice for the same request.
       request.removeAttribute(Constants.getProperty("NAVIGATION_MANAGER_MODE"));
      boolean rewritingPatternProcessed = false;
      String currentRewritingPattern = null;
      // Both session properties are read under one lock, so the processed flag and the pattern
      // belong to the same session state.
      synchronized (session) {
         Object rewritingPatternProcessedValue = session.getProperty("REWRITING_PATTERN_PROCESSED", true);
         if(rewritingPatternProcessedValue != null) {
            rewritingPatternProcessed = (Boolean)rewritingPatternProcessedValue;
         }
         currentRewritingPattern = (String) session.getProperty("REWRITING_PATTERN", true);
      }

      // keep the rewriting pattern already stored in the session if it was not processed yet
      if((!rewritingPatternProcessed) &&
         (currentRewritingPattern != null) &&
         (currentRewritingPattern.length() > 0) &&
         (!MuseProxyServerUtils.rewritingPatternContains(navigationPatterns, currentRewritingPattern))
         ){
           // For example, an unprocessed session pattern "include:a.example" and a new list
           // "include:b.example" become "include:a.example,include:b.example". When the new list
           // already contains the old pattern, nothing is prepended.
           StringBuilder newPath = new StringBuilder();
           newPath.append(currentRewritingPattern);
           newPath.append(",");
           newPath.append(navigationPatterns);
           navigationPatterns = newPath.toString();
         }

      synchronized (session) {
         if(navigationPatterns.length() > 0) {
           // Storing the list also marks it processed. A later request's list will then replace it
           // instead of being merged with it.
           session.setProperty("REWRITING_PATTERN", navigationPatterns);
           session.setProperty("REWRITING_PATTERN_PROCESSED", Boolean.valueOf(true));
         }
         if(transparentPatterns.trim().length() > 0) {
            session.setProperty("TRANSPARENT_CONTENT_PATTERN", transparentPatterns);
         }

         if(rewriteByHost) {
            session.setProperty("Type3","true");
            // ContentType3 is stored only together with Type3, so contentType has no effect unless
            // rewriteByHost is true.
            if(contentType) {
               session.setProperty("ContentType3","true");
            }
         }

            // SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT support:
            if (sslClientEnabledProtocolsSplit != null) {
                // The session keeps the filtered array itself, not a joined string.
                session.setProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabledProtocolsSplit);
            }

            // SSL_CLIENT_PROTOCOL support:
            if (sslClientProtocolRes != null) {
                session.setProperty("SSL_CLIENT_PROTOCOL", sslClientProtocolRes);
            }

            // IF_HTTP support:
            if (ifHttpRes != null) {
                session.setProperty("IF_HTTP", ifHttpRes);
            }

            // IF_HTTPS support:
            if (ifHttpsRes != null) {
                session.setProperty("IF_HTTPS", ifHttpsRes);
            }

            // START_PROTO is written on every pass that gets this far, recording the protocol of
            // the current request.
            session.setProperty("START_PROTO", MuseProxyServerUtils.getProtocolForRequest(request));
       }
   }

   public void setHandler (Handler handler) {
      this.handler = handler;
   }

   public static void main(String[] args) {
      // The sample shows transparent pieces mixed with plain include and exclude rules in one
      // comma-separated value.
      String  navigationPatterns = "excludeT: portal.example, *.vendor.example;,includeT:www.vendor.example;www.portal-ro.example;, exclude: license.vendor.example;, include:*.vendor-ro.example";
      String  transparentPatterns = "";
      String mode = "";
      String delim = "";
      String delimT = "";
      List<String> patterns = MuseProxyServerUtils.split(navigationPatterns,",");
      for (String pattern : patterns) {
          if(pattern.trim().startsWith("includeT:")){
              transparentPatterns += delimT + "include:"+pattern.trim().substring("includeT:".length());
              delimT  = ",";
              continue;
          }
          if(pattern.trim().startsWith("excludeT:")){
              transparentPatterns += delimT + "exclude:"+pattern.trim().substring("excludeT:".length());
              delimT  = ",";
              continue;
          }

          mode = mode + delim + pattern;
          delim = ",";
      }
      System.out.println("new NavMode: " + mode);
      System.out.println("transparent:" + transparentPatterns);

      // Matches a sample URL against only the non-transparent patterns that remain in mode.
      System.out.println("match:" + MuseProxyUtils.matchRewritingPatterns("http://aaa.vendor.example/",mode));
   }

}
