package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * Factory for filters that turn the navigation manager mode marker into rewriting settings on the
 * navigation session.
 */
public class NavigationManagerMode implements FilterFactory
{
  Prefs prefs = null;

  FilterManager manager = null;

  public void setManager(FilterManager m)
  {
    manager = m;
  }

  public void setPrefs(Prefs p)
  {
    prefs = p;
  }

  public Prefs getPrefs()
  {
    return prefs;
  }

  public Filter createFilter()
  {
    // The filter keeps a reference to this factory, and it receives the Prefs held at creation
    // time, so a later setPrefs call affects only filters created afterwards.
    Filter f = new NavigationManagerModeFilter(this);
    f.setPrefs(prefs);
    return (f);
  }

  public void shutdown()
  {
  }

  /**
   * Returns the Filter description.
   * @return the Filter description
   */
  public String getDescription()
  {
    // The marker name is looked up on every call, so the description follows the current constant
    // value.
    return "Makes use of '"+Constants.getProperty("NAVIGATION_MANAGER_MODE")+"' marker in the requests. It will decode the value of this marker and will use it for verifying if a URL should be rewritten.";
  }

  /**
   * Returns the array of Filter MUSE markers.
   * @return the array of Filter MUSE markers.
   */
  public String[] getMuseMarkers()
  {
    return new String[]
    {
      Constants.getProperty("NAVIGATION_MANAGER_MODE")
    };
  }
  /**
   * Returns the array of Filter MUSE parameters.
   * @return the array of Filter MUSE parameters.
   */
  public String[] getMuseParameters()
  {
    // Markers and parameters are the same single-element list.
    return getMuseMarkers();
  }

  /**
   * Resets a Filter
   *
   * @return a new Filter
   */
  public Filter resetFilter()
  {
    return createFilter();
  }

}
