package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * Allows the using of a proxy chain.
 */

public class ProxyChain implements FilterFactory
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
    // The filter gets the Prefs held at creation time; a later setPrefs affects only filters
    // created afterwards.
    Filter f = new ProxyChainFilter(this);
    f.setPrefs(getPrefs());

    return (f);
  }

  /**
   * Returns the Filter description.
   * @return the Filter description
   */
  public String getDescription()
  {
    // The marker names come from configuration and are resolved each time this is called.
    return "Sets details about the next proxy a request must use, based on properties found in the markers " +
        "'"+Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER")+"', "+
        "'"+Constants.getProperty("PROXY_HOST_PARAMETER")+"', "+
        "'"+Constants.getProperty("PROXY_PORT_PARAMETER")+"' and "+
        "'"+Constants.getProperty("PROXY_PAC_PARAMETER")+"'.";
  }

  /**
   * Returns the array of Filter MUSE markers.
   * @return the array of Filter MUSE markers.
   */
  public String[] getMuseMarkers()
  {
    // Order matches the property names ProxyChainFilter stores: scheme, host, port, PAC.
    return new String[] { Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"),
                          Constants.getProperty("PROXY_HOST_PARAMETER"),
                          Constants.getProperty("PROXY_PORT_PARAMETER"),
                          Constants.getProperty("PROXY_PAC_PARAMETER")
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
