/*
 * Preferences for the authentication token filter, exposed as an MBean. The timeout is read from
 * and written to the global MuseProxy options rather than this object's own values. saveToDisk
 * copies it into the AUTHENTICATION_TOKEN_TIMEOUT element of the file named by the
 * CONFIGURATION_FILE preference.
 */
package com.soldetix.muse.proxy.filter.prefs;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.jmx.MuseProxyAuthenticationTokenPrefsMBean;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MuseProxyAuthenticationTokenPrefs extends FilterPrefs implements MuseProxyAuthenticationTokenPrefsMBean
{

    //PUBLIC METHODS

    /**
     * Save the current values back to the disk
     *
     */
    public void saveToDisk() {
        // Unlike FilterPrefs, this takes the file path from its own CONFIGURATION_FILE value, and
        // a missing file or unparsable XML throws a RuntimeException instead of returning quietly.
        File webContextConfigurationFile = new File(getString("CONFIGURATION_FILE"));

        if (!webContextConfigurationFile.exists()) {
            throw new RuntimeException("Invalid MuseProxyAuthenticationToken filter configuration file: '" + webContextConfigurationFile.getAbsolutePath() + "'.");
        }

        Document configurationDocument = null;

        try {
            configurationDocument = ICEXmlUtil.createXmlDocument(webContextConfigurationFile, false);
        } catch (Exception e) {
            throw new RuntimeException("Invalid '" + webContextConfigurationFile.getAbsolutePath() + "' MuseProxyAuthenticationToken filter configuration File: " + e.getMessage());
        }

        // When the element is absent, the document is still written back unchanged.
        Element authenticationTokenTimeoutElement = ICEXmlUtil.getElementByTagName(configurationDocument, "AUTHENTICATION_TOKEN_TIMEOUT", 0);
        if (authenticationTokenTimeoutElement != null) {
            NodeList values = authenticationTokenTimeoutElement.getChildNodes();
            for (int j = values.getLength() - 1; j >= 0; j--) {
                authenticationTokenTimeoutElement.removeChild(values.item(j));
            }
            // The current global timeout is written as its decimal string, so a change made
            // through setAuthenticationTokenTimeout reaches the file only when this method runs.
            authenticationTokenTimeoutElement.appendChild(configurationDocument.createTextNode("" + getAuthenticationTokenTimeout()));
        }

        // A failed save is reported to the caller; only a successful one is logged.
        try {
            MuseProxyServerUtils.saveFileToDisk(webContextConfigurationFile, configurationDocument);
        } catch (Exception e) {
            throw new RuntimeException("Cannot save MuseProxyAuthenticationToken filter configuration: " + e.getMessage());
        }
        MuseProxy.log(ICELog.NOTICE, getClass().getName(), "MuseProxyAuthenticationToken filter configuration file \"" + webContextConfigurationFile.getAbsolutePath() + "\" was successfully saved.");

    }


    /**
     * Returns the authentication token timeout
     *
     * @return long
     */
    public long getAuthenticationTokenTimeout() {
        return MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
    }

    /**
     * Sets the authentication token timeout; negative values are ignored
     *
     * @param authenticationTokenTimeout the new timeout
     */
    public void setAuthenticationTokenTimeout(long authenticationTokenTimeout) {
        // Zero is accepted and only negatives are dropped. Setting the value already stored
        // returns before the options are touched, so no log entry appears.
        if (authenticationTokenTimeout < 0) {
            return;
        }

        long oldValue = getAuthenticationTokenTimeout();
        if (oldValue == authenticationTokenTimeout) {
            //nothing changed
            return;
        }

        MuseProxy.getOptions().put("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT", "" + authenticationTokenTimeout);

        // A change from -1 is made silently. For example, changing 3600 to 7200 stores "7200" and
        // logs both numbers, while changing -1 to 7200 stores it with no log line.
        if (oldValue != -1L) {
            MuseProxy.log(ICELog.NOTICE, getClass().getName(), "The value for the MuseProxyAuthenticationToken filter's AUTHENTICATION_TOKEN_TIMEOUT property was changed from \"" + oldValue + "\" to \"" + authenticationTokenTimeout + "\".");
        }
    }

}
