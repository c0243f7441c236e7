package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.Prefs;

/**
 * This Filter factory is used to create a filter contained by
 * {@link Handler Handler<code>Handler</code>} filter list.
 * This filter is designed to handle data from POST requests and re-send them (from the Navigation Manager)
 * to the remote server each time a request for a URL with the POST_ID_KEYWORD marker appears.
 * @see MusePostIDFilter MusePostIDFilter
 */
public class MusePostID implements FilterFactory {

    /** Filter manager to handle all filter factories.*/
    FilterManager manager = null;

    /** Set of configurable options.*/
    private Prefs prefs;
    /**
     * Built once per factory instance, from the marker name configured at that moment.
     */
    private String description = "When a relative URL performs a POST request, this filter will generate a value for " +
        "the '" + Constants.getProperty("POST_ID_KEYWORD") + "' marker and will add it to the URL. It will associate " +
        "the generated value with the POST data, association which will be kept in the Navigation Session as " +
        "a pair (ID, POST_DATA). On the other hand, when a URL, which contains the '" + Constants.getProperty("POST_ID_KEYWORD") +
        "' marker, is received the filter will extract the POST data associated with the value of the marker and set it as " +
        "POST data in the URL's request.";


    /**
     * After the filter object is created, this method initialized it with the
     * options already created and set.
     * Creates a new filter with the same configuration.
     * @return a new filter;
     */
    public Filter createFilter()
    {
        // The new filter receives the factory's options at creation time.
        MusePostIDFilter filter = new MusePostIDFilter();
        filter.setPrefs( getPrefs() );
        return filter;
    }


    /**
     * @return Returns a short description of this filter factory.
     */
    public String getDescription() {return description;}


    /**
     * @return MuseProxy markers used by this filter
     */
    public String[] getMuseMarkers()
    {
        return new String[]{Constants.getProperty("POST_ID_KEYWORD")};
    }
    public String[] getMuseParameters() {return getMuseMarkers();}

    /**
     * Current set of options associated to this filter factory.
     * Using this object, filter factory can be instantiated with
     * a certain set of options.
     * @return set of configurable options
     */
    public Prefs getPrefs() { return prefs; }


    /**
     * Removes current filter instance and creates a new one, based on a
     * set of options already constructed for this factory. Be very careful
     * using this method, when current filter has options of its own.
     * @return a new filter.
     */
    public Filter resetFilter() { return createFilter(); }


    /**
     * Links the current filter factory with and external one.
     * @param manager the filter's manager
     */
    public void setManager(FilterManager manager) { this.manager = manager; }


    /**
     * Changes the current set of options for this factory.
     * @param prefs set of configurable options
     */
    public void setPrefs(Prefs prefs) {this.prefs = prefs;}


    /**
     * Nothing to be done in this implementation.
     */
    public void shutdown() {}

}
