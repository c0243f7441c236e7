package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * A filter factory for the authorization markers. It stores the prefs and manager it is given and
 * passes the prefs to every filter it creates. Its markers and parameters are the same two
 * property values, looked up from `Constants` on each call.
 */
public class HeaderMuseAuthorization implements FilterFactory {

  Prefs prefs;
  FilterManager manager = null;

  public void setPrefs(Prefs prefs) {
    this.prefs = prefs;
  }

  public void setManager (FilterManager manager) {
      this.manager = manager;
  }

  public Prefs getPrefs() {
    return prefs;
  }

  /**
   * Builds a new filter bound to this factory and gives it the factory's current prefs.
   */
  public Filter createFilter() {
    Filter f = new HeaderMuseAuthorizationFilter(this);
    f.setPrefs(prefs);
    return f;
  }

  public void shutdown() {

  }

  public String getDescription() {
    return "Makes use of '" + Constants.getProperty("AUTHORIZATION_PARAMETER") + "', '" +
      Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER") +
      "' markers in the requests. The authorization header will be stored and used every time it is needed to authenticate a request to some web server.";
  }

  public String[] getMuseMarkers() {
    return new String[] {
      Constants.getProperty("AUTHORIZATION_PARAMETER"), Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER")
    };
  }

  /**
   * Returns the same two values as `getMuseMarkers`, in the same order.
   */
  public String[] getMuseParameters() {
      return getMuseMarkers();
  }

    /**
     * Does not reuse an existing filter; it returns a fresh one from `createFilter()`.
     */
    public Filter resetFilter() {
      return createFilter();
    }
}
