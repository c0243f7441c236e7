/*
 * Factory that creates MuseSourceIDFilter instances, each given the factory's current prefs, and
 * declares the source ID parameter as both its marker and its parameter. resetFilter builds a
 * fresh filter the same way, and shutdown has nothing to release.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

public class MuseSourceID implements FilterFactory {

  private Prefs prefs;
  private FilterManager manager = null;
  /**
   * The configured source ID parameter name is read into the text once, when the factory is
   * constructed.
   */
  private String description = "Extracts from a rewritten URL of 'Type 1' the '"+ Constants.getProperty("SOURCE_ID_PARAMETER") +
                                "' CGI parameter value and stores it " +
                                "in the Navigation Session. For the target site accessed using that Navigation Session there will be activated " +
                                "only the rewriting filters matching that Source ID.";

  public Filter createFilter() {
    Filter filter = new MuseSourceIDFilter();
    filter.setPrefs(getPrefs());
    return filter;
  }

  public String getDescription() {
    return description;
  }

  public String[] getMuseMarkers() {
    // A new one-element array is built on each call, so callers may change it without affecting
    // the factory.
    return new String[]{Constants.getProperty("SOURCE_ID_PARAMETER")};
  }

  public String[] getMuseParameters() {
    return getMuseMarkers();
  }

  public Prefs getPrefs() {
    return prefs;
  }

  public void setManager(FilterManager manager) {
     this.manager = manager;
  }

  public void setPrefs(Prefs prefs) {
      this.prefs = prefs;
  }

  public void shutdown() {
  }

  public Filter resetFilter() {
        return createFilter();
    }

}
