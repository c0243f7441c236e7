/*
 * Moves the four proxy-chain markers (authorization scheme, host, port and PAC) from request
 * attributes into the navigation session, storing each value under a fixed property name.
 * ProxyChain creates the instances, and filter calls processMarker once for each marker.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

/**
 * ProxyChainFilter implementation.
 */
public class ProxyChainFilter implements RequestFilter
{
  Handler handler;

  private Prefs prefs = null;

  ProxyChain factory = null;

  String mnmHost = null;
  String mnmPort = null;

  /** Create a ProxyChainFilter.
   * @param f The factory creating this ProxyChainFilter
   */
  ProxyChainFilter(ProxyChain f)
  {
    factory = f;
  }

  /**
   * Skips null or empty markers. A present marker is removed from the request even when there is
   * no session, so it never goes beyond the proxy, and only after that is it copied into the
   * session.
   */
  private void processMarker(Request request, String markerName, String propertyName)
  {
    String markerValue = (String)request.getAttribute(markerName);

    if ( markerValue == null || markerValue.length() == 0 )
      return;

    // remove marker to not go outside of proxy
    request.removeAttribute(markerName);

    NavigationSession session = request.getNavigationSession();
    if (session == null)
      return;

    session.setProperty(propertyName,markerValue);
  }

  public void filter(Request request) throws FilterException
  {
    String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
    if( nativeSiteHost == null || nativeSiteHost.length() == 0 )
      nativeSiteHost = request.getHost();

    // The markers are handled independently; a missing one leaves any value already in the session
    // untouched.
    processMarker(request, Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"), "PROXY_AUTHORIZATION_SCHEME");
    processMarker(request, Constants.getProperty("PROXY_HOST_PARAMETER"), "PROXY_HOST");
    processMarker(request, Constants.getProperty("PROXY_PORT_PARAMETER"), "PROXY_PORT");
    processMarker(request, Constants.getProperty("PROXY_PAC_PARAMETER"), "PROXY_PAC");
  }

  /** Set relevant preferences for this filter.
   * @param p Preferences
   */
  public void setPrefs(Prefs p)
  {
    prefs = p;
  }

  /** Set handler for this Filter object.
   * @param h Handler
   */
  public void setHandler(Handler h)
  {
    handler = h;
  }
}
