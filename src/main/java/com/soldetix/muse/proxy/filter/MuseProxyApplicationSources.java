/*
 * Factory that creates MuseProxyApplicationSourcesFilter instances, handing each one the factory
 * itself and the current prefs. It declares no markers or parameters, returning empty arrays, and
 * resetFilter simply creates a new filter.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

public class MuseProxyApplicationSources implements FilterFactory {

    private Prefs prefs;
    private FilterManager manager = null;
    /**
     * The PLATFORM_ID value is read into the text once, when the factory is constructed.
     */
    private String description = "Handles the processing of " + Constants.getProperty("PLATFORM_ID") + " Proxy Applications rewritten requests.";

    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;
    }

    public void setManager(FilterManager manager) {
       this.manager = manager;
    }

    public Prefs getPrefs() {
        return prefs;
    }

    public Filter createFilter() {
        Filter f = new MuseProxyApplicationSourcesFilter(this);
        f.setPrefs(prefs);
        return f;
    }

    public void shutdown() {
    }

    public String getDescription() {
        return description;
    }

    public String[] getMuseMarkers() {
        return new String[0];
    }

    public String[] getMuseParameters() {
        return new String[0];
    }

    public Filter resetFilter() {
        return createFilter();
    }
}
