package com.soldetix.muse.proxy.application.sources.modules.impl;

import java.net.URL;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * The settings of an HTTP source, read from the source's own configuration file by
 * HttpModuleConfigurationHandlerXml.
 */
public class HttpModuleConfigurationData {

    /**
     * The URL the source starts at.
     */
    private URL url = null;

    /**
     * The rewriting patterns of the source, or null.
     */
    private String rewritingPatterns = null;

    /**
     * Whether the source is a link out.
     */
    private boolean linkOut = false;

    /**
     * The host mappings of the source (find to replace).
     */
    private BidiMap<String, String> hostMappings = new DualHashBidiMap<String, String>();

    public URL getUrl() {
        return url;
    }

    /**
     * Null until set; the handler's load throws if it is still null after reading the file.
     */
    public void setUrl(URL url) {
        this.url = url;
    }

    public String getRewritingPatterns() {
        return rewritingPatterns;
    }

    public void setRewritingPatterns(String rewritingPatterns) {
        this.rewritingPatterns = rewritingPatterns;
    }

    public boolean isLinkOut() {
        return linkOut;
    }

    public void setLinkOut(boolean linkOut) {
        this.linkOut = linkOut;
    }

    /**
     * Returns the map itself, and the handler puts into it directly. A BidiMap keeps values unique
     * as well as keys, so mapping a second find to the same replace drops the first find.
     */
    public BidiMap<String, String> getHostMappings() {
        return hostMappings;
    }
}
