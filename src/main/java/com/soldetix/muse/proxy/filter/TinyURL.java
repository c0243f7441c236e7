package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLFilter;

/**
 * TinyURL filter factory. Handles the initialization of the TinyURL filters.
 *
 */

public class TinyURL implements FilterFactory
{
  /** Current preferences. */
  Prefs prefs;

  /** Filter manager. */
  FilterManager manager = null;

  /** Implemented from the FilterFactory interface. */
  public void setPrefs(Prefs prefs)
  {
    this.prefs = prefs;
  }

  /** The TinyURL filter factory does not make use of the filter manager. */
  public void setManager(FilterManager manager)
  {
    this.manager = manager;
  }

  /** Implemented from the FilterFactory interface. */
  public Prefs getPrefs()
  {
    return this.prefs;
  }

  /** Implemented from the FilterFactory interface. */
  public Filter createFilter()
  {
    // Each call returns a new filter that shares this factory's preferences.
    TinyURLFilter filter = new TinyURLFilter(this);
    filter.setPrefs(prefs);

    return filter;
  }

  /** Implemented from the FilterFactory interface. */
  public void shutdown()
  {
  }

  /** Implemented from the FilterFactory interface. */
  public String getDescription()
  {
    return "Handles the processing of TinyURLs rewritten requests. When a Navigation Manager rewritten URL contains the '" +
           Constants.getProperty("TINYURL_ID_PARAMETER") + "' marker, the URL and POST parameters associated with the value of this marker will be considered instead of the initial rewritten URL.";
  }

  /** Implemented from the FilterFactory interface. */
  public String[] getMuseMarkers()
  {
    // The marker name comes from configuration on every call, so a changed property shows up
    // without rebuilding the factory.
    return new String[]{Constants.getProperty("TINYURL_ID_PARAMETER")};
  }

  /** Implemented from the FilterFactory interface. */
  public String[] getMuseParameters()
  {
    // The markers and the parameters are the same single configured name.
    return getMuseMarkers();
  }

  /** Implemented from the FilterFactory interface. */
  public Filter resetFilter()
  {
    // a new filter is created rather than resetting this one
    return createFilter();
  }
}
