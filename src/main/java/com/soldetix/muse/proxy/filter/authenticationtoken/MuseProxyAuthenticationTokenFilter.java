package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

/**
 * MuseProxy authentication token filter part. Handles Authentication token requests.
 *
 */
public class MuseProxyAuthenticationTokenFilter implements RequestFilter
{
  /** Current Authentication token filter handler. */
  private Handler handler;

  /** Current filter preferences. */
  private Prefs prefs = null;

  /** Default constructor. */
  public MuseProxyAuthenticationTokenFilter()
  {
  }

  /** Implemented from the RequestFilter interface. */
  public void filter(Request request) throws FilterException
  {
    NavigationSession session = request.getNavigationSession();
    // Empty when no handler is set; used only in log messages.
    String connectionId = "";
    if(handler != null)
    {
      connectionId =  handler.getId();
    }
    String authenticationTokenMarker = (String)request.getAttribute(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));

    //if there's no authentication token value in the request, just stop the filtering here !
    if(authenticationTokenMarker == null)
    {
      return;
    }
    // The marker is taken off the request once it is read, even if it matches no known token.
    request.removeAttribute(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));

    //get the Authentication token
    AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(authenticationTokenMarker);

    //if there's no authentication token with the specified value, just stop the filtering here !
    if(authenticationToken == null)
    {
      // An unknown or expired token is ignored without error, and the session is left unchanged.
      return;
    }
    // A valid use keeps the token from being expired by the janitor.
    authenticationToken.updateLastAccessedTime();

    if(session != null)
    {
      //check to see if there's already an Authentication Token value associated with the session
      String authenticationTokenFromSession = (String)session.getProperty("AUTHENTICATION_TOKEN",  true);
      // The session property is rewritten only when it differs, so repeat requests with the same
      // token change nothing.
      if(authenticationTokenFromSession != null && authenticationTokenFromSession.equals(authenticationTokenMarker) == true)
      {
        // The log message is built only at level DEBUG, avoiding the string work otherwise.
        if(MuseProxy.getLog() != null && MuseProxy.getLog().getLoggingLevel() == ICELog.DEBUG)
        {
          MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId + "] The Navigation Session \"" + session.getSessionID(true) + "\" already contains " + Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER") + "=\"" + authenticationTokenMarker + "\".");
        }
      }
      else
      {
        session.setProperty("AUTHENTICATION_TOKEN", authenticationTokenMarker);

        if(MuseProxy.getLog() != null && MuseProxy.getLog().getLoggingLevel() == ICELog.DEBUG)
        {
          MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId + "] Added the " + Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER") + "=\"" + authenticationTokenMarker + "\" to the Navigation Session \"" + session.getSessionID(true) + "\".");
        }
      }
    }
  }

  /** Implemented from the RequestFilter interface. */
  public void setPrefs(Prefs prefs)
  {
    this.prefs = prefs;
  }

  /** Implemented from the RequestFilter interface. */
  public void setHandler(Handler handler)
  {
    this.handler = handler;
  }
}
