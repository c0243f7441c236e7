/*
 * Factory that makes HeaderMuseCookieFilter instances and describes the one cookie marker they
 * read. Every filter gets a reference to this factory and the Prefs current at creation. The
 * marker name is read from the COOKIE_PARAMETER configuration property on each call rather than
 * cached.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 *   {@link FilterFactory FilterFactory} implementation for HeaderMuseCookie
 */

public class HeaderMuseCookie implements FilterFactory
{
    Prefs                    prefs   = null;            ///< prefs for this filter
    FilterManager            manager = null;            ///< filter manager
    //------------------------------------------------------------------------------------

    public void setManager(FilterManager manager)
    {
        this.manager = manager;
    }
    //------------------------------------------------------------------------------------

    public void setPrefs(Prefs prefs)
    {
        this.prefs = prefs;
    }
    //------------------------------------------------------------------------------------

    public Prefs getPrefs()
    {
        return prefs;
    }
    //------------------------------------------------------------------------------------

    public Filter createFilter()
    {
        // A new filter is built on each call, so the cookie list and host data kept in a filter
        // start out empty for each instance.
        Filter f = new HeaderMuseCookieFilter(this);
        // Prefs are passed at creation, so a later setPrefs on the factory does not reach filters
        // that already exist.
        f.setPrefs(prefs);

        return f;
    }
    //------------------------------------------------------------------------------------

    public void shutdown() {}
    //------------------------------------------------------------------------------------

    public String getDescription()
    {
      // Built on every call, so the text follows the configured marker name.
      return "Makes use of '"+Constants.getProperty("COOKIE_PARAMETER")+
             "' marker in the requests. It will decode the value of this marker and will use it as value for 'Cookie' HTTP header in the current request." +
             " All the values are stored in the current Navigation Session.";

    }
    //------------------------------------------------------------------------------------

    public String[] getMuseMarkers()
    {
      return new String[]
             {
               Constants.getProperty("COOKIE_PARAMETER"),
             };
    }
    //------------------------------------------------------------------------------------

    public String[] getMuseParameters()
    {
      // Parameters and markers are the same configured name, and each call returns a fresh
      // one-element array.
      return getMuseMarkers();
    }
    //------------------------------------------------------------------------------------

    public Filter resetFilter()
    {
      // Resetting yields a brand-new filter from createFilter, so the accumulated cookies of the
      // old instance are not carried over.
      return createFilter();
    }
    //------------------------------------------------------------------------------------

}
