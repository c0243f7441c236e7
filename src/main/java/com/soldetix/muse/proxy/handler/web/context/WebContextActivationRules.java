package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the CONTEXT_ACTIVATION_RULES read from the configuration. The lists are created empty, are
 * never null, and are returned live, so callers see and make changes in place.
 */
public class WebContextActivationRules {
    /** the Server IP Rules */
    private List<IPRule> serverIpRules = null;

    /** the URL rules */
    private List<URLPattern> urlRules = null;

    /** the expiry date of the application */
    private String expiry = null;


    /** the WebContextActivationRulesElementHandlerXml */
    private WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = new WebContextActivationRulesElementHandlerXml(this);


    /**
     * Constructor.
     * 
     */
    public WebContextActivationRules() {
        serverIpRules = new ArrayList<IPRule>();
        urlRules = new ArrayList<URLPattern>();
    }


    /**
     * Returns a list with all the IP rules of this web context.
     * 
     * @return   The Server IP Rules.
     */
    public List<IPRule> getServerIpRules() {
        return serverIpRules;
    }
    

    /**
     * Returns the <b>UrlRules</b>.
     *
     * @return   The <b>UrlRules</b>.
     */
    public List<URLPattern> getUrlRules() {
        return urlRules;
    }


    /**
     * Returns the <code>WebContextActivationRulesElementHandlerXml</code> object.
     *
     * @return    The <code>WebContextActivationRulesElementHandlerXml</code> object.
     */
    public WebContextActivationRulesElementHandlerXml getWebContextActivationRulesElementHandlerXml() {
        return webContextActivationRulesElementHandlerXml;
    }


    /**
     * Returns the expiry date.
     *
     * @return   The expiry date.
     */
    public String getExpiry() {
        // This is null until loaded, "" when the date is empty or unparseable, and otherwise the
        // text as written in the file.
        return expiry;
    }


    /**
     * Sets a new expiry date.
     *
     * @param    expiry                 the expiry date
     */
    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }
}
