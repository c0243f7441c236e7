/*
 * Moves the source ID marker from the request attributes into the navigation session's SOURCE_ID
 * property, logging whether the value was new or already present. The marker attribute is removed
 * from every request, even when it is empty or there is no session, so later filters do not see
 * it.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;

public class MuseSourceIDFilter implements RequestFilter {

  private Handler handler;
  private Prefs prefs = null;

  public MuseSourceIDFilter() {
  }

  public void filter(Request req) throws FilterException {

    NavigationSession session = req.getNavigationSession();
    
    // An empty id appears in the log lines when no handler has been set.
    String connectionId = "";
    if (handler != null) {
      connectionId = handler.getId();
    }

    String sourceIdMarker = (String) req.getAttribute(Constants.getProperty("SOURCE_ID_PARAMETER"));
    // Removed before the checks below, so the marker is dropped whatever the outcome.
    req.removeAttribute(Constants.getProperty("SOURCE_ID_PARAMETER"));

    // A null or empty marker leaves the session unchanged.
    if (sourceIdMarker == null || sourceIdMarker.length() == 0) return;

    if (session != null) {
        String sourceIdFromSession = (String)session.getProperty("SOURCE_ID", true);

        // An equal value only logs; a missing or different value is overwritten, so the marker
        // from the latest request wins.
        if (sourceIdFromSession != null && sourceIdFromSession.equals(sourceIdMarker)) {
            MuseProxy.log(8, this, "[connection.id=" + connectionId +
                            "] The Navigation Session \"" + session.getSessionID(true) +
                            "\" already contains the \"SOURCE_ID\"=\"" + sourceIdMarker + "\" property.");
        } else {
            session.setProperty("SOURCE_ID", sourceIdMarker);
            MuseProxy.log(8, this, "[connection.id=" + connectionId +
                            "] Added the \"SOURCE_ID\"=\"" + sourceIdMarker + "\" property to the Navigation Session" +
                            " \"" + session.getSessionID(true) + "\".");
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
