/*
 * Factory for MuseProxyAuthenticationTokenFilter that also loads the authentication token timeout
 * when prefs are set. setPrefs looks up CONFIGURATION_FILE, loads that file if it exists, and
 * writes its AUTHENTICATION_TOKEN_TIMEOUT into the global MuseProxy options as
 * NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT. The token parameter name serves as both marker
 * and parameter. createFilter passes on the stored prefs, so setPrefs should run first.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterFactory;
import com.soldetix.muse.proxy.core.FilterManager;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.filter.authenticationtoken.MuseProxyAuthenticationTokenFilter;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

public class MuseProxyAuthenticationToken implements FilterFactory {

    /**
     * 1000 * 60 * 30 = 1,800,000 milliseconds.
     */
    public static final long DEFAULT_AUTHENTICATION_TOKEN_TIMEOUT = 1000 * 60 * 30; // half an hour

    private Prefs prefs;
    private FilterManager manager = null;

    private String description = "Authenticates a user by means of an authentication token generated " +
                                 "by " + Constants.getProperty("PRODUCT_NAME") + " and passed in the '" +
                                         Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER") +
                                 "' CGI parameter of the rewritten links.";

    public Filter createFilter() {
        Filter filter = new MuseProxyAuthenticationTokenFilter();
        filter.setPrefs(getPrefs());
        return filter;
    }

    public String getDescription() {
        return description;
    }

    public String[] getMuseMarkers() {
        return new String[]{ Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER")};
    }

    public String[] getMuseParameters() {
        return getMuseMarkers();
    }

    public Prefs getPrefs() {
        return prefs;
    }

    public void setManager(FilterManager manager) {
       this.manager = manager;
    }

    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;

        // prefs must be non-null here. Without a CONFIGURATION_FILE entry the prefs are kept but
        // the timeout is not loaded.
        String configFile = prefs.getString("CONFIGURATION_FILE");

        if(configFile == null)
            return;

        ICEConfiguration configuration = null;
        File file = new File(configFile);

        // A path that does not exist leaves configuration null, so the method returns quietly
        // below.
        if(file.exists()) {
            try {
                configuration = ICEConfigurationFactory.makeConfiguration();
                configuration.load(configFile);
                MuseProxy.log(ICELog.DEBUG, this, "Loading configuration file '" + file.getAbsolutePath() + "' from disk.");
            }
            catch(Exception ex) {
                MuseProxy.log(ICELog.ERROR, this, "Could not load configuration file: '" + file.getAbsolutePath() + "'.");
                MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(ex));
                // A load failure is logged with its stack trace, and the options are left as they
                // were.
                return;
            }
        }

        if (configuration == null)
            return;

        // load the authentication token timeout
        String authenticationTokenTimeoutString = configuration.getValue("AUTHENTICATION_TOKEN_TIMEOUT");

        // A blank or missing value keeps whatever timeout the options already hold.
        if (authenticationTokenTimeoutString != null &&
            authenticationTokenTimeoutString.length() > 0) {

            try {
                // Parsing and reprinting normalises the value: "0900000" is stored as "900000",
                // while " 900000" fails to parse. The options are global, so the value applies to
                // the whole proxy.
                MuseProxy.getOptions().put("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT",
                                           "" + Long.parseLong(authenticationTokenTimeoutString));
            }
            catch (NumberFormatException e) {
                // On a bad number, the log reports the option's current value, which stays in
                // force.
                MuseProxy.log(ICELog.ERROR, this, "Cannot load AUTHENTICATION_TOKEN_TIMEOUT value: "+ e.getMessage() +
                                             ". Default value " + MuseProxy.getOptions().get("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT") +
                                             " will be used.");
            }
        }
    }

    public void shutdown() {
    }

    public Filter resetFilter() {
        return createFilter();
    }

}
