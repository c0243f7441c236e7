package com.soldetix.muse.proxy.filter.prefs;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.NavigationPrefsMBean;

import java.security.InvalidParameterException;
import java.util.StringTokenizer;

/**
 * Preferences of the Navigation filter, exposed through NavigationPrefsMBean.
 */
public class NavigationPrefs extends FilterPrefs implements NavigationPrefsMBean
{

    //PUBLIC METHODS

    /**
     * Returns the coma separated list of Navigation Enabled Filters
     *
     * @return String
     */
    public String getNavigationEnabledFilters() {
        return getString("NAVIGATION_ENABLED_FILTERS");
    }


    /**
     * Returns the coma separated list of Navigation Supported Filters
     *
     * @return String
     */
    public String getNavigationSupportedFilters() {
        return getString("NAVIGATION_SUPPORTED_FILTERS");
    }

    /**
     * Sets the coma separated list of Navigation Enabled Filters
     *
     * @param navigationEnabledFilters the coma separated list of navigation filter class names
     */
    public void setNavigationEnabledFilters(String navigationEnabledFilters) {
        String navigationPropertyName = "NAVIGATION_ENABLED_FILTERS";
        String navigationPropertyValue = navigationEnabledFilters;

        // A null list is ignored and leaves the stored value as it is.
        if (navigationPropertyValue != null) {

            //first check param (navigation Enabled Filters)
            //validity before passing it to the putString method
            boolean isValid = true;

            // Each entry must be a class the filter manager's class loader can load, and it must
            // be assignable to MuseNavigationFilter. An empty string has no tokens and is
            // accepted.
            StringTokenizer st = new StringTokenizer(navigationPropertyValue, ",");
            while (st.hasMoreTokens()) {
                String filterClassName = st.nextToken().trim();
                ICEClassLoader classLoader = MuseProxy.getFilterManager().getClassLoader();

                Class classLoaded = null;
                try {
                    classLoaded = classLoader.loadClass(filterClassName);
                    if (classLoaded == null) {
                        isValid = false;
                        break;
                    } else {
                        Class navigationFilterClass = classLoader.loadClass("com.soldetix.muse.proxy.filter.navigation.MuseNavigationFilter");
                        if (navigationFilterClass == null || !navigationFilterClass.isAssignableFrom(classLoaded)) {
                            isValid = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A class that cannot be loaded marks the list invalid, but checking goes on
                    // with the remaining entries; the result is the same rejection.
                    isValid = false;
                    continue;
                }

            }//end while

            if (!isValid) {
                throw new InvalidParameterException("Invalid Parameter: The value you are trying to set is not a coma separated list of navigation filters.");
            }

            // The list is stored exactly as given, spaces included, only after every entry has
            // passed the check.
            putString(navigationPropertyName, navigationPropertyValue);
        }
    }

    /**
     * Returns the configured max rewritten size
     * for unknown type of content that will be permitted to be rewritten;
     * @return Long
     */
    public Long getMaxRewrittenSizeForUnknownContentType() {
        // A missing or non-numeric value is reported as -1.
        try {
            return getLong("MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE");
        } catch (Throwable th) {
            //value not available
        }
        return new Long(-1);
    }

    /**
     * Sets the configured max rewritten size
     * for unknown type of content that will be permitted to be rewritten;
     *
     * @param maxRewrittenSizeForUnknownContentType the max rewritten size
     */
    public void setMaxRewrittenSizeForUnknownContentType(long maxRewrittenSizeForUnknownContentType) {
        // No range check is made, so -1 or any other negative value is stored as given.
        putString("MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE", String.valueOf(maxRewrittenSizeForUnknownContentType));
    }

    /**
     * Returns the names of HTTP Headers to be removed <br>
     * Syntax: Header_Name1, Header_Name2, .., Header_Namen
     *
     *
     * @return HTTP Headers Names to be removed, separated by coma
     */
    public String getRemoveHTTPHeaders() {
        return getString("REMOVE_HTTP_HEADERS");
    }

    /**
     * Sets the names of HTTP Headers to be removed <br>
     * Syntax: Header_Name1, Header_Name2, .., Header_Namen
     *
     * @param removeHTTPHeaders HTTP Headers Names to be removed, separated by coma
     */
    public void setRemoveHTTPHeaders(String removeHTTPHeaders) {
        putString("REMOVE_HTTP_HEADERS", removeHTTPHeaders);
    }


}
