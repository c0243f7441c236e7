/*
 * Writes a navigation session configuration into a DOM tree. The caller supplies a Document with
 * setDocument, calls save to build an ICE-CONFIG element holding one child per setting, then takes
 * that element with getSavedElement and attaches it where needed. reset drops the built element so
 * the saver can be reused.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NavigationSessionConfigurationSaverXml implements Cloneable {

    private NavigationSessionConfiguration navigationSessionConfiguration = null;

    /**
     * Owner document for every node that save creates; it must be set before save, or the first
     * createElement call throws a NullPointerException.
     */
    private Document document = null;
    private Element savedElement = null;

    public NavigationSessionConfigurationSaverXml(NavigationSessionConfiguration navigationSessionConfiguration) {
        this.navigationSessionConfiguration = navigationSessionConfiguration;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Element getSavedElement() {
        return savedElement;
    }

    /**
     * Builds a new root on every call and never attaches it to the document itself; the children
     * come in a fixed order: timeout, expiry, missing ID, URL match fail, content encoding. The
     * timeout becomes text through string concatenation, for example 1800000, and the boolean
     * becomes true or false.
     */
    public void save() throws Exception {
        savedElement = document.createElement("ICE-CONFIG");

        Element navigationSessionTimeoutElement = document.createElement("NAVIGATION_SESSION_TIMEOUT");
        savedElement.appendChild(navigationSessionTimeoutElement);
        navigationSessionTimeoutElement.appendChild(document.createTextNode("" + navigationSessionConfiguration.getNavigationSessionTimeout()));

        Element onExpiryElement = document.createElement("ON_EXPIRY");
        savedElement.appendChild(onExpiryElement);
        onExpiryElement.appendChild(document.createTextNode(navigationSessionConfiguration.getOnExpiry()));

        Element onMissingIDElement = document.createElement("ON_MISSING_ID");
        savedElement.appendChild(onMissingIDElement);
        onMissingIDElement.appendChild(document.createTextNode(navigationSessionConfiguration.getOnMissingID()));

        Element onUrlMatchFail = document.createElement("ON_URL_MATCH_FAIL");
        savedElement.appendChild(onUrlMatchFail);
        onUrlMatchFail.appendChild(document.createTextNode(navigationSessionConfiguration.getOnUrlMatchFail()));

        Element useContentEncoding = document.createElement("USE_CONTENT_ENCODING");
        savedElement.appendChild(useContentEncoding);
        useContentEncoding.appendChild(document.createTextNode(Boolean.toString(navigationSessionConfiguration.isUseContentEncoding())));
        
    }

    /**
     * Returns a fresh saver bound to the same configuration but with no document and no saved
     * element, so the copy needs setDocument before save.
     */
    protected Object clone() throws CloneNotSupportedException {
        return new NavigationSessionConfigurationSaverXml(this.navigationSessionConfiguration);
    }

    public void reset() {
        savedElement = null;
    }
}
