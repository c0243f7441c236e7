package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * This Filter factory creates instances of the {@link HeaderMuseRefererFilter HeaderMuseRefererFilter<code>HeaderMuseRefererFilter</code>} filter.
 */
public class HeaderMuseReferer implements FilterFactory {

    /**
     * Filter manager.
     */
    FilterManager manager;
    /**
     * Set of configurable options.
     */
    Prefs prefs;

    /**
     * Stores the manager that owns this factory.
     */
    public void setManager(FilterManager manager) {
        this.manager = manager;
    }

    /**
     * Set the configuration for the filter factory
     * @param prefs set of configurable options
     */
    public void setPrefs(Prefs prefs) { this.prefs = prefs; }

    /**
     * Returns the options that every created filter receives.
     */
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
      Filter f= new HeaderMuseRefererFilter(this);
      f.setPrefs(prefs);
      return f;
    }


    /**
     * @return Returns a short description of this filter factory.
     */
    public String getDescription() {
        return "Makes use of '" +
            Constants.getProperty("REFERER_PARAMETER")+
            "' marker in the requests. Uses it as value for 'Referer' HTTP header in the current request.";
    }

    /**
     * @return MuseProxy markers used by this filter
     */
    public String[] getMuseMarkers() {
        return new String[] {
            Constants.getProperty("REFERER_PARAMETER")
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
