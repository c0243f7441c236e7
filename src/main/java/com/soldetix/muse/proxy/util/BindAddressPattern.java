/*
 * Stores a pattern string with a list of IP strings collected for it; addIP appends each distinct
 * IP once, in the order added, and getIPs hands out that same list.
 */
package com.soldetix.muse.proxy.util;

import java.util.Vector;

public class BindAddressPattern {

    private String pattern = null;
    private Vector<String> IPs = null;

    public BindAddressPattern(String pattern) {
        this.pattern = pattern;
        this.IPs = new Vector<String>();
    }

    public void addIP(String IP) {
        if(IPs == null) {
            IPs = new Vector<String>();
        }
        if(!IPs.contains(IP)) {
            IPs.add(IP);
        }
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public Vector<String> getIPs() {
        return IPs;
    }
}
