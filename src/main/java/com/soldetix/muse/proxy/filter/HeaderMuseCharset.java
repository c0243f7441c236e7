/*
 * Factory that makes HeaderMuseCharsetFilter instances and describes the single request marker
 * they consume. Each created filter receives this factory and the Prefs held at creation time. The
 * marker name comes from the ENCODING_PARAMETER configuration property and is read again on every
 * call.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 *   {@link FilterFactory FilterFactory} implementation for HeaderMuseCharsetFilter
 */

public class HeaderMuseCharset implements FilterFactory
{
    Prefs         prefs;                ///< prefs for this filter
    FilterManager manager = null;       ///< filter manager


    //-------------------------------------------------------------------------
    //-- FilterFactory interface implementation
    //-------------------------------------------------------------------------

    public void setPrefs(Prefs prefs)
    {
        this.prefs = prefs;
    }
   //------------------------------------------------------------------------------------

    public void setManager(FilterManager manager)
    {
        this.manager = manager;
    }
   //------------------------------------------------------------------------------------

    public Prefs getPrefs()
    {
        return prefs;
    }
   //------------------------------------------------------------------------------------

    public Filter createFilter()
    {
        // Each call builds a separate filter, so per-filter state such as its current domain is
        // never shared between filters.
        Filter f = new HeaderMuseCharsetFilter(this);
        // The Prefs reference is handed over at creation, so filters made before a later setPrefs
        // keep the Prefs they were given.
        f.setPrefs(prefs);

        return f;
    }
   //------------------------------------------------------------------------------------

    public void shutdown()
    {}
   //------------------------------------------------------------------------------------

    public String getDescription()
    {
      // Built on every call, so a change to the configured property shows up in the next
      // description.
      return "Makes use of '"+ Constants.getProperty("ENCODING_PARAMETER")+
             "' marker in the requests. The charset value from this marker will be used to encode/decode the content of the reply.";
    }
    //------------------------------------------------------------------------------------

    public String[] getMuseMarkers()
    {
      return new String[]
             {
               Constants.getProperty("ENCODING_PARAMETER"),
             };
    }
    //------------------------------------------------------------------------------------

    public String[] getMuseParameters()
    {
      // Parameters and markers are the same single configured name, and each call returns a new
      // array.
      return getMuseMarkers();
    }
    //------------------------------------------------------------------------------------

    public Filter resetFilter()
    {
      // Resetting discards nothing from the old filter; it simply returns a fresh filter from
      // createFilter.
      return createFilter();
    }
    //------------------------------------------------------------------------------------

}
