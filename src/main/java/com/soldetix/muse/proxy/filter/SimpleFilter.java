package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * Sample filter factory; its filters add a header to requests and replies.
 */

public class SimpleFilter implements FilterFactory
{
  Prefs prefs;

  FilterManager manager = null;

  /** Set the FilterManager. Not used.
   */
  public void setManager(FilterManager m)
  {
    manager = m;
  }

  /** Set preference object.
   *  @param p preference object
   */
  public void setPrefs(Prefs p)
  {
    prefs = p;
  }

  /** Get the Prefs object.
   *  @return Prefs object associated with this Filter
   */
  public Prefs getPrefs()
  {
    return prefs;
  }

  /** Called on Filter Manager shutdown. */
  public void shutdown()
  {
  }

  /** Create a Filter.
   *  @return created Filter object
   */
  public Filter createFilter()
  {
    // Sample factory; its filters need no markers and get the Prefs held at creation time.
    Filter f = new SimpleFilterImplementation(this);
    f.setPrefs(prefs);

    return (f);
  }

  /**
   * Returns the Filter description.
   * @return the Filter description
   */
  public String getDescription()
  {
    // Placeholder text shown for this sample filter.
    return "Description of the filter.";
  }

  /**
   * Returns the array of Filter MUSE markers.
   * @return the array of Filter MUSE markers.
   */
  public String[] getMuseMarkers()
  {
     // Empty array: this filter reads no markers, so none are removed from requests.
     return new String[] {
    };
  }
  /**
   * Returns the array of Filter MUSE parameters.
   * @return the array of Filter MUSE parameters.
   */
  public String[] getMuseParameters()
  {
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
