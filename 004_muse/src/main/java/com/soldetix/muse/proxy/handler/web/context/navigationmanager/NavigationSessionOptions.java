/*
 * Holds the tunable settings for navigation sessions: a timeout in milliseconds, three
 * NavigationSessionProcessor actions chosen when a session has expired, when its ID is missing or
 * when its URL patterns fail to match, and a flag for compressed responses. Each field starts at
 * the matching public DEFAULT constant, so a new instance is usable without any setter calls, and
 * each setter replaces one value.
 */
package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

public class NavigationSessionOptions {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes; the product is computed in int, which it fits
     * well within, before widening to long.
     */
    public static final long DEFAULT_NAVIGATION_SESSION_TIMEOUT = 30 * 60 * 1000;//ms
    public static final NavigationSessionProcessor.OnExpiry DEFAULT_ON_EXPIRY = NavigationSessionProcessor.OnExpiry.REDIRECT;
    public static final NavigationSessionProcessor.OnMissingID DEFAULT_ON_MISSING_ID = NavigationSessionProcessor.OnMissingID.REDIRECT;
    public static final NavigationSessionProcessor.OnUrlMatchFail DEFAULT_ON_URL_MATCH_FAIL = NavigationSessionProcessor.OnUrlMatchFail.REDIRECT;
    public static final boolean USE_CONTENT_ENCODING = false;

    private long navigationSessionTimeout = DEFAULT_NAVIGATION_SESSION_TIMEOUT;
    private NavigationSessionProcessor.OnExpiry onExpiry = DEFAULT_ON_EXPIRY;
    private NavigationSessionProcessor.OnMissingID onMissingID = DEFAULT_ON_MISSING_ID;
    private NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail = DEFAULT_ON_URL_MATCH_FAIL;
    /**
     * Starts false, so compression stays off until setUseContentEncoding(true) is called.
     */
    private boolean useContentEncoding = USE_CONTENT_ENCODING;

    public long getNavigationSessionTimeout() {
        return navigationSessionTimeout;
    }

    /**
     * Setters are synchronized on this instance while getters read the field directly; no range
     * check is made, so a zero or negative timeout is stored as given.
     */
    public synchronized void setNavigationSessionTimeout(long navigationSessionTimeout) {
        this.navigationSessionTimeout = navigationSessionTimeout;
    }

    public NavigationSessionProcessor.OnExpiry getOnExpiry() {
        return onExpiry;
    }

    public synchronized void setOnExpiry(NavigationSessionProcessor.OnExpiry onExpiry) {
        this.onExpiry = onExpiry;
    }

    public NavigationSessionProcessor.OnMissingID getOnMissingID() {
        return onMissingID;
    }

    public synchronized void setOnMissingID(NavigationSessionProcessor.OnMissingID onMissingID) {
        this.onMissingID = onMissingID;
    }

    public NavigationSessionProcessor.OnUrlMatchFail getOnUrlMatchFail() {
        return onUrlMatchFail;
    }

    public synchronized void setOnUrlMatchFail(NavigationSessionProcessor.OnUrlMatchFail onUrlMatchFail) {
        this.onUrlMatchFail = onUrlMatchFail;
    }

    public boolean isUseContentEncoding() {
        return useContentEncoding;
    }

    public synchronized void setUseContentEncoding(boolean useContentEncoding) {
        this.useContentEncoding = useContentEncoding;
    }
}
