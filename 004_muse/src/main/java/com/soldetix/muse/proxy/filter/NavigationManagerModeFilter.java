/*
 * Reads the navigation-manager marker from a request and turns its comma separated value into
 * per-session settings: rewriting patterns, transparent content patterns, host-based rewriting
 * flags, SSL client protocols and the IF_HTTP/IF_HTTPS values. NavigationManagerMode creates each
 * instance and passes it prefs, and filter holds all of the logic. It parses the marker, removes
 * it from the request, and merges any earlier unprocessed REWRITING_PATTERN from the session. It
 * then writes the results into the NavigationSession while holding the session lock. The main
 * method runs the same include/exclude split on a sample string so it can be checked by hand.
 */
package com.soldetix.muse.proxy.filter;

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

public class NavigationManagerModeFilter implements RequestFilter
{
  Handler handler;

  Prefs prefs;

  NavigationManagerMode factory;

  /**
   * Holds the marker value and then the rewriting pattern built from it. Because it is a field,
   * each call to filter on the same instance overwrites it, and any calls on that instance share
   * it.
   */
  private String navigationPatterns;

  public NavigationManagerModeFilter(NavigationManagerMode f)
  {
    factory = f;
  }
  public void setPrefs(Prefs p)
  {
    prefs = p;
  }

  public void filter(Request request) throws FilterException
  {
    NavigationSession session = request.getNavigationSession();

    // A request without a navigation session is left as it is, marker included, because every
    // result is stored in the session.
    if ( session == null )
      return;

    navigationPatterns = (String)request.getAttribute(Constants.getProperty("NAVIGATION_MANAGER_MODE"));

    // A missing or empty marker also leaves both the request and the session unchanged.
    if ( navigationPatterns == null || navigationPatterns.length() == 0 )
      return;

    // These are the defaults when the marker has no matching entry: no transparent patterns,
    // host-based rewriting off, and the content-type flag off.
    String transparentPatterns = "";
    boolean rewriteByHost = false;
    boolean contentType = false;

    // Null SSL settings mean nothing is written to the session, so the main configuration values
    // stay in effect.
    String[] sslClientEnabledProtocolsSplit = null;
    String sslClientProtocolRes = null;
    // IF_HTTP and IF_HTTPS start from the global options and are replaced only by a non-empty
    // ifHttp: or ifHttps: entry. They are stored in the session whenever they are not null.
    String ifHttpRes = MuseProxy.getOptions().getRawString("IF_HTTP");
    String ifHttpsRes = MuseProxy.getOptions().getRawString("IF_HTTPS");

    // the marker value is a comma separated list of patterns; the recognized
    // attributes are extracted and the remaining patterns form the rewriting pattern
    try
    {
      // mode collects the entries that are not attributes and rejoins them with commas. delim and
      // delimT put a comma before every item except the first.
      String mode = "";
      String delim = "";
      String delimT = "";

      List<String> patterns = MuseProxyServerUtils.split(navigationPatterns, ",");
      for (String pattern :  patterns)
      {
        // detect transparent patterns
        if (pattern.trim().startsWith("includeT:"))
        {
          transparentPatterns += delimT+"include:"+pattern.trim().substring("includeT:".length());
          delimT= ",";
          continue;
        }
        if (pattern.trim().startsWith("excludeT:"))
        {
          transparentPatterns += delimT+"exclude:"+pattern.trim().substring("excludeT:".length());
          delimT= ",";
          continue;
        }

        // Type something like:
        //    rewriteByHost: true/false;
        // or
        //    rewriteByHost: true/false
        if (pattern.trim().startsWith("rewriteByHost:"))
        {
          // Only the text before the first semicolon counts. For example, ' true;' trims to
          // 'true;', splits to 'true', and Boolean.valueOf gives true. Any value other than a
          // case-insensitive 'true' gives false.
          String rbhStr = pattern.trim().substring("rewriteByHost:".length()).trim();
          if( rbhStr.length() > 0 )
          {
            List<String> bools = MuseProxyServerUtils.split(rbhStr, ";");
            if (bools.size() > 0)
            {
              rewriteByHost = Boolean.valueOf(bools.get(0));
            }
          }
          continue;
        }
        // Process eventual contentType attribute
        // Type something like:
        //    contentType: true/false;
        // or
        //    contentType: true/false
        if (pattern.trim().startsWith("contentType:"))
        {
          // This is parsed the same way as rewriteByHost, but the flag only takes effect when
          // rewriteByHost is also true.
          String ctStr = pattern.trim().substring("contentType:".length()).trim();
          if( ctStr.length() > 0 )
          {
            List<String> bools = MuseProxyServerUtils.split(ctStr, ";");
            if (bools.size() > 0)
            {
              contentType = Boolean.valueOf(bools.get(0));
            }
          }
          continue;
        }
        else if (pattern.trim().startsWith("sslClientEnabledProtocols:"))
        {
          String sslClientEnabledProtocols =  pattern.trim().substring("sslClientEnabledProtocols:".length()).trim();
          if( sslClientEnabledProtocols.length() > 0 )
          {
            // Protocols are separated by semicolons and blank tokens are dropped, so 'TLSv1.2;
            // ;TLSv1.3' yields two names.
            StringTokenizer strTok = new StringTokenizer(sslClientEnabledProtocols, ";");
            List<String> cep = new ArrayList<String>();
            while( strTok.hasMoreTokens() )
            {
              String proto = strTok.nextToken();
              if( proto.trim().length() > 0 )
                cep.add(proto.trim());
            }
            int n = cep.size();
            if( n > 0 )
            {
              String[] initCep = cep.toArray(new String[n]);
              // The list is narrowed to the protocols the JVM supports. A null result means none
              // is usable, so the session keeps the main configuration. A shorter array is logged
              // together with the names that were kept.
              String[] resultCep = Options.filterSslEnabledProtocols(initCep);
              if( resultCep == null )
              {
                MuseProxy.log(2, this, "NAVIGATION_MANAGER_MODE_PARAMETER sslClientEnabledProtocols was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols this must be ignored - the Main Configuration one will be used.");
              }
              else if( initCep.length != resultCep.length )
              {
                String res = "";
                for( int i = 0; i < resultCep.length; i++ )
                {
                  if( i > 0 )
                    res += ";";
                  res += resultCep[i];
                }
                MuseProxy.log(2, this, "NAVIGATION_MANAGER_MODE_PARAMETER sslClientEnabledProtocols was specified to: [" + sslClientEnabledProtocols + "]. Due to the JVM supported protocols only these will be used [" + res + "].");
              }
              sslClientEnabledProtocolsSplit = resultCep;
            }
          }
          continue;
        }
        else if (pattern.trim().startsWith("sslClientProtocol:"))
        {
          String sslClientProtocol = pattern.trim().substring("sslClientProtocol:".length()).trim();
          if( sslClientProtocol.length() > 0 )
          {
            // Only the first semicolon-separated value is used. filterSslProtocol returns null
            // when the JVM does not support that protocol, and the session value is then left
            // unset.
            List<String> list = MuseProxyServerUtils.split(sslClientProtocol, ";");
            if( list.size() > 0 )
            {
              sslClientProtocol = list.get(0).trim() ;
              if( sslClientProtocol.length() > 0 )
              {
                sslClientProtocolRes = Options.filterSslProtocol(sslClientProtocol);
                if( sslClientProtocolRes == null )
                {
                  MuseProxy.log(2, this, "NAVIGATION_MANAGER_MODE_PARAMETER SSL_CLIENT_PROTOCOL was specified to: ["+sslClientProtocol+"]. Due to the JVM supported protocols this must be ignored - the Main Configuration one will be used.");
                }
              }
            }
          }
          continue;
        }
        else if (pattern.trim().startsWith("ifHttp:"))
        {
          // As with sslClientProtocol, only the first non-empty semicolon-separated value replaces
          // the global default.
          String ifHttp = pattern.trim().substring("ifHttp:".length()).trim();
          if( ifHttp.length() > 0 )
          {
            List<String> list = MuseProxyServerUtils.split(ifHttp, ";");
            if( list.size() > 0 )
            {
              ifHttp = list.get(0).trim() ;
              if( ifHttp.length() > 0 )
              {
                ifHttpRes = ifHttp;
              }
            }
          }
          continue;
        }
        else if (pattern.trim().startsWith("ifHttps:"))
        {
          String ifHttps = pattern.trim().substring("ifHttps:".length()).trim();
          if( ifHttps.length() > 0 )
          {
            List<String> list = MuseProxyServerUtils.split(ifHttps, ";");
            if( list.size() > 0 )
            {
              ifHttps = list.get(0).trim() ;
              if( ifHttps.length() > 0 )
              {
                ifHttpsRes = ifHttps;
              }
            }
          }
          continue;
        }

        // Any entry not recognized as an attribute is kept verbatim and untrimmed as part of the
        // rewriting pattern.
        mode += delim+pattern;
        delim = ",";
      }

      // When every entry was an attribute, filter returns here. The marker stays on the request,
      // and no session property is written, including the SSL and IF settings.
      if ( mode.length() == 0 )
        return;

      // From this point navigationPatterns holds only the rewriting entries.
      navigationPatterns = mode;
    }
    catch ( StringIndexOutOfBoundsException ex )
    {
    }

    // remove marker to not go outside of proxy
    request.removeAttribute(Constants.getProperty("NAVIGATION_MANAGER_MODE"));

    // read rewriting pattern from session and add it to the received rewriting pattern

    boolean rewritingPatternProcessed = false;
    String currentRewritingPattern = null;
    // The reads here and the writes below both lock the session, so the processed flag and the
    // pattern are seen as a pair written by one request.
    synchronized (session)
    {
      Object rewritingPatternProcessedValue = session.getProperty("REWRITING_PATTERN_PROCESSED", true);
      if (rewritingPatternProcessedValue != null)
      {
        rewritingPatternProcessed = ((Boolean)rewritingPatternProcessedValue).booleanValue();
      }
      currentRewritingPattern = (String)session.getProperty("REWRITING_PATTERN", true);
    }

    // An earlier pattern is prepended only if it is unprocessed and not already contained. For
    // example, session 'include:a.example' and marker 'include:b.example' give
    // 'include:a.example,include:b.example'. The processed flag then blocks a second merge.
    if ((!rewritingPatternProcessed) && (currentRewritingPattern != null) && (currentRewritingPattern.length() > 0) &&
        (!MuseProxyServerUtils.rewritingPatternContains(navigationPatterns, currentRewritingPattern)))
    {
      StringBuilder newPath = new StringBuilder();
      newPath.append(currentRewritingPattern);
      newPath.append(",");
      newPath.append(navigationPatterns);

      navigationPatterns = newPath.toString();
    }

    // put the value into the session
    synchronized (session)
    {
      // navigationPatterns is non-empty here because an empty mode returned earlier. The flag set
      // next to it is what the merge check above reads.
      if (navigationPatterns.length() > 0)
      {
        session.setProperty("REWRITING_PATTERN", navigationPatterns);
        session.setProperty("REWRITING_PATTERN_PROCESSED", Boolean.valueOf(true));
      }
      if (transparentPatterns.trim().length() > 0)
      {
        session.setProperty("TRANSPARENT_CONTENT_PATTERN", transparentPatterns);
        session.setProperty("TRANSPARENT_CONTENT_PATTERN_PROCESSED", Boolean.valueOf(true));
      }
      // ContentType3 is only set together with Type3, and neither is cleared when the flags are
      // false.
      if (rewriteByHost)
      {
        session.setProperty("Type3", "true");
        if ( contentType )
          session.setProperty("ContentType3", "true");
      }

      // Set sslClientEnabledProtocols in the session
      if( sslClientEnabledProtocolsSplit != null )
      {
        session.setProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabledProtocolsSplit);
      }

      if( sslClientProtocolRes != null )
      {
        session.setProperty("SSL_CLIENT_PROTOCOL", sslClientProtocolRes);
      }

      if( ifHttpRes != null )
      {
        session.setProperty("IF_HTTP", ifHttpRes);
      }
      if( ifHttpsRes != null )
      {
        session.setProperty("IF_HTTPS", ifHttpsRes);
      }

      // START_PROTO is refreshed on every request that gets this far, unlike the conditional
      // properties above it.
      session.setProperty("START_PROTO", MuseProxyServerUtils.getProtocolForRequest(request));
    }
  }

  public void setHandler(Handler h)
  {
    handler = h;
  }

  /**
   * Runs only the transparent/rewriting split on a sample value, prints both lists, and checks
   * whether a sample URL matches the rewriting patterns. Attribute entries are not handled here.
   */
  public static void main(String[] args)
  {
    String str = "excludeT: othersite.example, *.firstsite.example;,includeT:www.firstsite.example;www.othersite-ro.example;, exclude: license.firstsite.example;, include:*.firstsite-ro.example";
    String transparentPatterns = "";

    String mode = "";

    String delim = "";
    String delimT = "";
    List<String> patterns = MuseProxyServerUtils.split(str, ",");
    for (String pattern : patterns)
    {
      if (pattern.trim().startsWith("includeT:"))
      {
        transparentPatterns +=delimT+"include:"+pattern.trim().substring("includeT:".length());
        delimT=",";
        continue;
      }
      if (pattern.trim().startsWith("excludeT:"))
      {
        transparentPatterns +=delimT+"exclude:"+pattern.trim().substring("excludeT:".length());
        delimT=",";
        continue;
      }

      mode += delim+pattern;
      delim = ",";
    }
    System.out.println("new NavMode: " + mode);
    System.out.println("transparent:" + transparentPatterns);

    System.out.println("match:"+ MuseProxyUtils.matchRewritingPatterns("http://aaa.firstsite.example/", mode));
  }
}
