package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * Filter factory for storing the unrewritten and the rewritten version of the navigated pages.
 *
 * <pre><code>
 *
 *  &lt;filter&gt;
 *     &lt;name&gt;StorePages&lt;/name&gt;
 *  &lt;/filter&gt;
 *
 * </code></pre>
 */

public class StorePages implements FilterFactory
{
  FilterManager manager = null;

  Prefs prefs;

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

  public void shutdown()
  {

  }

  public Filter createFilter()
  {
    // Holds the concrete type; setPrefs passes on the Prefs held at creation time.
    StorePagesFilter f = new StorePagesFilter(this);
    f.setPrefs(prefs);

    return (f);
  }

  public String getDescription()
  {
    // Describes storing both the unrewritten and the rewritten page version on disk.
    return "Stores the unrewritten and the rewritten version of the navigated pages on disk, in order to be added to the Testing Framework repository.";
  }

  public String[] getMuseMarkers()
  {
    // Host, path and content-type keywords, which the stored pages use.
    return new String[] {
                          Constants.getProperty("MUSE_HOST_KEYWORD"),
                          Constants.getProperty("MUSE_PATH_KEYWORD"),
                          Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD")
                        };
  }
  public String[] getMuseParameters()
  {
    // Parameters are the same three keywords as the markers.
    return getMuseMarkers();
  }

  /**
   * Resets a Filter
   *
   * @return a new Filter
   */
  public Filter resetFilter()
  {
    // Resetting builds a new filter and keeps no earlier state.
    return createFilter();
  }
}
