/*
 * Turns a tiny-URL ID, carried as a request attribute, back into the stored URL and rewrites the
 * request to target it; requests handled in proxy mode are left alone. filter() looks up the
 * stored context through MuseProxy's tiny-URL manager, trims scheme and host when they match the
 * request's Host header, unrewrites the rest into a plain URL plus parameters, and copies selected
 * parameters, the URL and any post data onto the request. An unknown or expired ID instead tags
 * the request with attributes and reports a 410 through the handler set by setHandler;
 * canHandleRequest later recognises such requests by the Reason attribute.
 */
package com.soldetix.muse.proxy.filter.tinyurl;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.filter.TinyURL;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.util.HashMap;

/**
 * TinyURLFilter class is responsible to find the original url from a tiny url ( http://tinyurl-server/tinyurlID ).
 *
 * @see com.soldetix.muse.proxy.filter.TinyURL
 */
public class TinyURLFilter implements RequestFilter {

    Handler handler;
    TinyURL factory;
    Prefs prefs;

    Request request = null;

    public void setPrefs(Prefs prefs) {
        this.prefs = prefs;
    }

    /**
     * sets TinyURL factory
     * @param factory a TinyURL instance
     */
    public TinyURLFilter(TinyURL factory) {
        this.factory = factory;
    }

    public void filter(Request request) throws FilterException {
        // With no handler set the check is skipped, so filtering goes on.
        if (handler != null && handler.forProxy()) {
            return;
        }
        String tinyURLID = (String)request.getAttribute(Constants.getProperty("TINYURL_ID_PARAMETER"));
        // A missing or empty ID means the request is not a tiny-URL request.
        if (tinyURLID == null || tinyURLID.length() <= 0) {
            return;
        }
        TinyURLContext urlContext = MuseProxy.getTinyURLManager().getURLContext(tinyURLID);
        if (urlContext != null) {
            String originalURL = urlContext.getURL();
            String host = request.getHeaderField("Host");
            if (host != null) {
                String[] supportedProtocols = {"http://", "https://"};
                for (int i=0; i < supportedProtocols.length; i++) {
                    String currentSupportedProtocol = supportedProtocols[i];
                    if (originalURL.indexOf(currentSupportedProtocol + host) != -1) {
                        int pos = originalURL.indexOf("/", (currentSupportedProtocol + host).length());
                        if (pos != -1) {
                            originalURL = originalURL.substring(pos);
                        }
                        else {
                            originalURL = originalURL.substring((currentSupportedProtocol + host).length());
                        }
                        break;
                    }
                }
            }

            HashMap<String,String> museParameters = new HashMap<String,String>();
            // museParameters is handed to the unrewrite call and read below for parameter values.
            String url = MuseProxyServerUtils.unrewriteURLFromType1(originalURL,museParameters,null);

            for (int i=0; i<Constants.PREPEND_PARAMETERS.length; i++) {
                // The prepend parameter whose property value equals that of MUSE_FIRST_KEYWORD is
                // never copied.
                if (!Constants.getProperty(Constants.PREPEND_PARAMETERS[i]).equals(Constants.getProperty("MUSE_FIRST_KEYWORD"))) {
                    String value = museParameters.get(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]));
                    // Only non-empty values become attributes, so empty ones keep any existing
                    // attribute.
                    if (value != null && value.length() > 0) {
                        request.setAttribute(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]), value);
                    }
                }
            }
            for (int i=0; i<Constants.APPEND_PARAMETERS.length; i++) {
                String value = museParameters.get(Constants.getProperty(Constants.APPEND_PARAMETERS[i]));
                if (value != null && value.length() > 0) {
                    request.setAttribute(Constants.getProperty(Constants.APPEND_PARAMETERS[i]), value);
                }
            }
            request.setURL(url);
            String postData = urlContext.getPostData();
            // Data is replaced even when the stored post data is null, which clears any request
            // body.
            request.setData(postData);
            if (postData != null) {
                // A form content type is set so the stored post data is sent as a form submission.
                request.setHeaderField("Content-Type","application/x-www-form-urlencoded");
            }
        }
        else {
            // These attributes let canHandleRequest pick this request up afterwards.
            request.setAttribute("TinyURLID", tinyURLID);
            request.setAttribute("Reason", "TINYURL_EXPIRED");
            request.setAttribute("Source", this.getClass().getName());
            handler.error(410, "The URL requested by TinyURL ID: \"" + tinyURLID + "\" has expired.");
            request.setAttribute("FatalErrorEncountered", "true");
        }
    }
    
    /**
     * method that is called to test if a specific request handler can handle a request.
     * @param request      the request to be handled
     * @return             true if the handler can handle it
     */
    public boolean canHandleRequest(Request request) {
        // startsWith also matches any Reason that only begins with TINYURL_EXPIRED.
        if (request.getAttribute("Reason") != null && ((String)request.getAttribute("Reason")).startsWith("TINYURL_EXPIRED")) {
            return true;
        }
        return false;
    }


    public void setHandler(Handler handler) {
        this.handler = handler;
    }    
}
