package com.soldetix.muse.proxy.handler.web.freemarker;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;

/**
 * Contains the http response message for freemarker templates.<br>
 * This includes (usually) the redirect page (with parameters initial url), etc<br>
 * <br>
 * Usually NOT thread safe.
 */
public class FreemarkerResponse {

    /**
     * Public as well as exposed through accessors, so it can be set directly.
     */
    public String errorMessage = null;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public String getConstantsProperty(String propertyID) {
        // A null id returns null without consulting Constants.
        if (propertyID == null) {
            return null;
        } else {
            return Constants.getProperty(propertyID);
        }
    }
    
    public String getProductVersion() {
        return MuseProxy.getVersion();
    }
    
    public String getNavigationManagerVersion() {
        try {
            return MuseProxyServerUtils.getMNMVersion(MuseProxy.getFilterManager().getClassLoader());
        } catch (IOException e) {
            // An empty string, not null, is returned when the version cannot be read, so templates
            // can print it without a null check.
            return "";
        }
    }
    
}
