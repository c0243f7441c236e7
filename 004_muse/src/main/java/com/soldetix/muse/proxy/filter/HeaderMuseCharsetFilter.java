package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

/**
 *   Filter implementing the HeaderMuse charset plugin for muse proxy.
 */

public class HeaderMuseCharsetFilter implements RequestFilter, ReplyFilter
{
  /**
   * Stores a charset sent as a request marker in the session and adds it to the Content-Type of
   * every later reply in that session.
   */
  Handler            handler;
  Prefs              prefs;
  HeaderMuseCharset  factory;

  private String currentDomain = null;

  /**
   * Stores the muse for charset filter factory associated with this object
   * @param factory The muse for charset factory associated with this object
   */
  HeaderMuseCharsetFilter(HeaderMuseCharset factory)
  {
    this.factory = factory;
  }
  //------------------------------------------------------------------------------------

  /**
   * Stores the prefs for this object
   * @param   prefs   An object representing the prefs for this object
   */
  public void setPrefs(Prefs prefs)
  {
    this.prefs = prefs;
  }
  //------------------------------------------------------------------------------------

  /**
   * Stores the charset given by the marker in the navigation session
   * @param   request An object representing a request from the user to proxy
   * @param   marker  The name of the request attribute holding the charset
   */
  public void filter(Request request, String marker) throws FilterException
  {

    NavigationSession session = request.getNavigationSession();

    String charset = (String)request.getAttribute(marker);

    // An absent or empty marker keeps the charset already in the session.
    if ((charset==null) || (charset.length() <= 0))
          return;

    //-- set new charset to session
    if (session != null)
          session.setProperty("charset",charset);

    // unset the marker
    request.removeAttribute(marker);
  }
  //------------------------------------------------------------------------------------

  public void filter(Request request) throws FilterException
  {
    ///////////////////////////////////////////////////////////////////////////////v
    //  the computation of the current domain to be used for storing the information
    //  related to the current server
    ///////////////////////////////////////////////////////////////////////////////v
    String nativeSiteHost = (String)request.getAttribute("NativeSiteHost");
    if (nativeSiteHost == null || nativeSiteHost.length() == 0)
      nativeSiteHost = request.getHost();
    currentDomain = nativeSiteHost;
    int pos = currentDomain.indexOf('.');
    if (pos > 0)
      currentDomain = currentDomain.substring(pos);

    // The domain computed above is not used by this filter; only the marker is processed.
    filter(request,Constants.getProperty("ENCODING_PARAMETER"));
  }
  //------------------------------------------------------------------------------------

  public void filter(Reply reply) throws FilterException
  {
    NavigationSession session = reply.getNavigationSession();
    if (session != null)
    {
          // The charset stays in the session, so it is applied to every reply until replaced.
          String charset = (String)session.getProperty("charset",true);
          if (charset != null){
          setCharset(reply,charset);
          }
    }
  }
  //------------------------------------------------------------------------------------

  private void setCharset(Reply reply, String charset)
  {
    String contentType = reply.getHeaderField("Content-Type");

    if( contentType == null )
        contentType = "";

    // Any "charset" already in the header wins, so the stored value never overrides the server's
    // one.
    int charsetStart = contentType.indexOf("charset");

    // A reply with no Content-Type gets "; charset=UTF-8" with a leading separator, for a stored
    // "UTF-8".
    if( charsetStart == -1 )
      contentType = contentType + "; charset=" + charset;

    reply.setHeaderField("Content-Type", contentType);
  }
  //------------------------------------------------------------------------------------

  public void setHandler(Handler handler)
  {
    this.handler = handler;
  }
  //------------------------------------------------------------------------------------

}
