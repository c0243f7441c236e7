package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.mapping.RequestMapping;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.util.List;
import java.util.Set;

/**
 * Abstract class that provides methods for classes that map requests for web contexts.
 */
public abstract class RequestMappingWeb extends RequestMapping<WebContext>{

    /**
     * Instance of {@link WebContexts}.
     */
    protected WebContexts webContexts = null;

    /**
     * The identifier of the {@link WebContext web context} for which this request mapper was created and will always return requests.
     */
    protected String webContextIdentifier = null;

    /**
     * Constructor.
     * @param webContexts Instance of {@link WebContexts}
     */
    public RequestMappingWeb(WebContexts webContexts){
        this.webContexts = webContexts;
    }

    /**
     * Sets the web context identifier.
     * @param webContextIdentifier The identifier of the {@link WebContext web context} for which this request mapper will be used.
     */
    public void setWebContextIdentifier(String webContextIdentifier){
        this.webContextIdentifier = webContextIdentifier;
    }

    /**
     * Checks if a host is valid for Muse Proxy. A host is invalid for Muse Proxy if it's different from proxy's host name but it's child host name.
     * For example if PROXY_NAME is mp.example.org: lib.example.org is valid and oaw.mp.example.org is invalid.
     * @param request The request whose Host header is checked
     * @return true if the host is valid, false otherwise
     */
    protected boolean validateHost(Request request){
        String host = request.getHeaderField("Host");
        //Only if the host is not empty there is a check to be performed
        if (host != null && host.length() > 0){
            // Only the part before the first colon is compared, so "lib.example.org:8080" is
            // checked as "lib.example.org"; a bracketed IPv6 literal would be cut at its first
            // colon.
            int col = host.indexOf(":");
            //Check if there's the : symbol in the name. If not, there's no port number so there's no need to do anything
            if (col != -1){
                host = host.substring(0, col);
            }
            @SuppressWarnings("unchecked")
            List<String> proxyFQDNs = (List<String>) MuseProxy.getOptions().get("SERVER_NAMES_SPLIT");
            @SuppressWarnings("unchecked")
            Set<String> proxyFQDNSet = (Set<String>) MuseProxy.getOptions().get("SERVER_NAMES_SET");
            // An exact proxy name is accepted first, so a proxy name that is itself a subdomain of
            // another configured proxy name still passes the suffix loop below.
            if (proxyFQDNSet.contains(host)) {
                return true;
            } else {
                for (String proxyFQDN : proxyFQDNs) {
                    // The leading dot makes only child names match: with mp.example.org,
                    // "oaw.mp.example.org" is rejected but "xmp.example.org" is not.
                    if (host.endsWith("." + proxyFQDN)) {
                        return false;
                    }
                }
            }
        }
        // A missing or empty Host header, or one unrelated to any proxy name, is treated as valid.
        return true;
    }
}
