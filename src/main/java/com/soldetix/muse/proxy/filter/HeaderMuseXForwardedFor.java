package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * This Filter factory create instances of the {@link HeaderMuseXForwardedForFilter HeaderMuseXForwardedForFilter<code>HeaderMuseXForwardedForFilter</code>} filter.
 */
public class HeaderMuseXForwardedFor implements FilterFactory {
    /**
     * Filter manager that owns this factory.
     */
    FilterManager manager;
    Prefs prefs;

    public void setManager(FilterManager manager) {
        this.manager = manager;
    }

    /**
     * Set the configuration for the filter factory
     * @param prefs set of configurable options
     */
    public void setPrefs(Prefs prefs) { this.prefs = prefs; }

    public Prefs getPrefs() {
      return prefs;
    }

    /**
     * Nothing to be done in this implementation.
     */
    public void shutdown() {

    }

    /**
     * Creates a new filter with the same configuration.
     * @return a new filter;
     */
    public Filter createFilter() {
      // Each filter gets the factory's current options, so a change to the options only affects
      // filters created after it.
      Filter f= new HeaderMuseXForwardedForFilter(this);
      f.setPrefs(prefs);
      return f;
    }


    /**
     * @return Returns a short description of this filter factory.
     */
    public String getDescription() {
        return "Makes use of '" +
            Constants.getProperty("X_FORWARDED_FOR_PARAMETER")+
            "' marker in the requests. Uses it as value for 'Referer' HTTP header in the current request.";
    }

    /**
     * @return MuseProxy markers used by this filter
     */
    public String[] getMuseMarkers() {
        return new String[] {
            Constants.getProperty("X_FORWARDED_FOR_PARAMETER")
        };
    }

    /**
     * The markers and the parameters are the same single name.
     */
    public String[] getMuseParameters() {
        return getMuseMarkers();
    }


    /**
     * Builds a fresh filter, so any state held by the old filter is discarded.
     */
    public Filter resetFilter() {
        return createFilter();
    }

}
