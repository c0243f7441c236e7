/*
 * Factory producing MuseProxyIDFilter instances set up with its current prefs, and declaring the
 * ID_KEYWORD marker as both its marker and its parameter. resetFilter just makes a new filter, and
 * shutdown has nothing to release.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

public class MuseProxyID implements FilterFactory {

  private Prefs prefs;
  private FilterManager manager = null;

  private String description = "Can be used in " + Constants.getProperty("PRODUCT_NAME") + " load balanced environments. " +
                                    "If this filter is active then the '" + Constants.getProperty("ID_KEYWORD") + "' marker is added to " +
                                    "the rewritten links and a load balancer can direct " +
                                    "the rewritten links to a specific " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager server.";

  public Filter createFilter() {
    Filter filter = new MuseProxyIDFilter();
    filter.setPrefs(getPrefs());
    return filter;
  }

  public String getDescription() {
    return description;
  }

  public String[] getMuseMarkers() {
    // A fresh one-element array holding the configured ID keyword is returned on each call.
    return new String[]{Constants.getProperty("ID_KEYWORD")};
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
