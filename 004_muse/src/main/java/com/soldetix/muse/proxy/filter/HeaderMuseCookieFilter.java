package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Cookie Extractor and Propagator.
 *
 * <p>
 *  Cookie information is stored in session for further use.
 * </p>
 */

public class HeaderMuseCookieFilter implements RequestFilter, ReplyFilter
{
    /**
     * Moves cookies between the client, the session and the server: it fills the Cookie header
     * from a marker and the session, and takes up Set-Cookie headers from replies.
     */
    Handler     handler;
    Prefs       prefs;
    HeaderMuseCookie factory;

    /**
     * Kept between request and reply; it is cleared at the start of a reply only when there is a
     * session.
     */
    private Vector cookies = new Vector();

    private String currentDomain = null;
    private String currentHost = null;
    private String currentPath = null;

    public HeaderMuseCookieFilter(HeaderMuseCookie factory)
    {
        this.factory = factory;
    }
    //------------------------------------------------------------------------------------

    public void setPrefs(Prefs prefs)
    {
        this.prefs = prefs;
    }
    //------------------------------------------------------------------------------------

    /**
    * @param request the current request
    * @param marker the parameter value to be filtered
    */
    private void filterMarker(Request request, String marker) throws FilterException {
      NavigationSession session = request.getNavigationSession();

      String cookie = (String)request.getAttribute(marker);

      if (cookie != null) {
          // Parsed cookies are added to what the list already holds, so on the session path
          // earlier cookies are given to the session again.
          cookies.addAll(ProxyCookiesProcessor.parseICECookies(cookie, null));
          if (session != null) {
            for(int i=0; i<cookies.size(); i++){
              ICEHttpCookie oneCookie = (ICEHttpCookie) cookies.get(i);

              //-- fix the domain for each cookie in case it is not set
              if ((oneCookie.getDomain() == null) || (oneCookie.getDomain().length() == 0))
                oneCookie.setDomain(currentDomain);

              session.addCookie(oneCookie);
            }
          }

        request.removeAttribute(marker);
      }
    }
    //------------------------------------------------------------------------------------

    public void filter(Request request) throws FilterException
    {

      //-- get the current path
    currentPath = request.getPath();

    int index=currentPath.lastIndexOf("/");
    if (index == -1)
    {
      currentPath="/";
    }
    else
    {
      // The path is kept up to and including the last slash: "/a/b/c.html" becomes "/a/b/".
      currentPath= currentPath.substring(0, index + "/".length());
    }

      ///////////////////////////////////////////////////////////////////////////////v
      //  the computation of the current domain to be used for storing the information
      //  related to the current server
      ///////////////////////////////////////////////////////////////////////////////v
      String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
      if (nativeSiteHost == null || nativeSiteHost.length() == 0)
        nativeSiteHost = request.getHost();
      currentDomain = nativeSiteHost;

      // Lower case keeps domain matching independent of case.
      if (currentDomain == null)
        currentDomain = "";
      else
        currentDomain = currentDomain.toLowerCase();

      currentHost = currentDomain;

      int pos = currentDomain.indexOf('.');
      // Numeric addresses and two-label hosts keep the full host as their domain.
      if (pos > 0 && currentDomain.indexOf('.', pos + 1) > 0 && !currentDomain.matches("[0-9.:]+"))
        currentDomain = currentDomain.substring(pos);

      // the name of request parameter identifying the cookie values
      String marker = Constants.getProperty("COOKIE_PARAMETER");

      // The marker must be processed before the header is built, so its cookies are included.
      filterMarker(request, marker);

      // computes the value of Cookie header and sets it in the request
      String newCookieHeader = ProxyCookiesProcessor.prepareCookiesForSession(request, cookies);
      // An empty result leaves the client's Cookie header as it was.
      if (newCookieHeader.length() > 0)
        request.setHeaderField("Cookie", newCookieHeader);

    }
    //------------------------------------------------------------------------------------

    public void filter(Reply reply) throws FilterException
    {
      String cookieString;

      NavigationSession session = reply.getNavigationSession();

      // Without a session, cookies from the request are kept and sent back to the client as
      // Set-Cookie below.
      if (session != null) {
          //0. reset the cookies for session
          cookies = new Vector();
      }

      int count = reply.getHeaderValueCount("Set-Cookie");
      if (count > 0)
      {
        for(int j=0; j<count; j++)
        {
          cookieString = reply.getHeaderField("Set-Cookie", j);

          try {

            //--1. parse received cookieString
            Map parameters = new HashMap();
            // the path of the current request
            parameters.put("CURRENT_PATH", currentPath);

            // Each cookie is scoped with the path of the last request, worked out in
            // filter(Request).
            cookies.addAll(ProxyCookiesProcessor.parseSetCookieHeader(cookieString, parameters));

          } catch (IllegalArgumentException e) {
            // A malformed cookie is logged and skipped; the rest are still processed.
            MuseProxy.log(2, this, "Malformed cookie expression. Ignored. (Set-Cookie: " + cookieString + ")");
          }

        }

        //-- remove Set-Cookie header from the reply
        reply.removeHeaderField("Set-Cookie");
      }

      if (session != null){

          //--2. add received cookies to session

          for(int i=0; i<cookies.size(); i++){
            ICEHttpCookie oneCookie = (ICEHttpCookie) cookies.get(i);

            //-- fix the domain for each cookie in case it is not set
            if ( (oneCookie.getDomain() == null) || (oneCookie.getDomain().length() == 0) && (currentDomain != null) )
              oneCookie.setDomain(currentHost);

            session.addCookie(oneCookie);
          }

          //--3. add Set-Cookie headers removing the cookies marked as unset in session

          List removeCookies = (List) session.getProperty(currentDomain,"UNSET_COOKIES",true);
          // Cookies marked as unset for this domain are sent to the client as removal headers,
          // then the mark is cleared so they are sent only once.
          List cookiesForRemoval = ProxyCookiesProcessor.prepareCookiesForRemoval(removeCookies);

          for (int i = 0; i < cookiesForRemoval.size(); i++)
            reply.addHeaderField("Set-Cookie", (String)cookiesForRemoval.get(i));

          //-- 3a remove unset cookies from session
          session.setProperty(currentDomain, "UNSET_COOKIES", null);
      }
      else {
          List cookiesForSet = ProxyCookiesProcessor.prepareCookiesForSetCookie(cookies);

          for (int i = 0; i < cookiesForSet.size(); i++)
            reply.addHeaderField("Set-Cookie", (String)cookiesForSet.get(i));
      }

    }
    //------------------------------------------------------------------------------------

    /**
     * Stores the handler associated with the plugin
     * @param   handler The handler associated with the plugin
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

}
