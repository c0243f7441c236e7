/*
 * Copies the proxy ID marker from the request attributes into the navigation session's ID
 * property, logging whether the value was new or already present. The marker attribute is removed
 * on every request so later filters do not see it. The session is written only when its stored
 * value differs from the marker.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

public class MuseProxyIDFilter implements RequestFilter {

  private Handler handler;
  private Prefs prefs = null;

  public MuseProxyIDFilter() {
    }

  public void filter(Request req) throws FilterException {

    NavigationSession session = req.getNavigationSession();
    
    // Empty when no handler is set; used only in the log text.
    String connectionId = "";
    if (handler != null) {
      connectionId = handler.getId();
    }

    String idMarker = (String) req.getAttribute(Constants.getProperty("ID_KEYWORD"));
    // Removed before any check, so empty markers and requests without a session lose it too.
    req.removeAttribute(Constants.getProperty("ID_KEYWORD"));

    // A null or empty marker changes nothing.
    if (idMarker == null || idMarker.length() == 0) return;

    if (session != null) {

        String idFromSession = (String)session.getProperty("ID", true);

        // A matching value only logs; otherwise the session's ID is overwritten with this
        // request's marker.
        if (idFromSession != null && idFromSession.equals(idMarker)) {
            MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId +
                                          "] The Navigation Session \"" + session.getSessionID(true) +
                                          "\" already contains the \"ID\"=\"" + idMarker + "\" property.");
        } else {
            session.setProperty("ID", idMarker);
            MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + connectionId +
                                          "] Added the \"ID\"=\"" + idMarker +
                                          "\" property to the Navigation Session" + " \"" + session.getSessionID(true) + "\".");
 		}
	}
  }

  public void setPrefs(Prefs prefs) {
    this.prefs = prefs;
  }

  public void setHandler(Handler h) {
    handler = h;
  }

}
