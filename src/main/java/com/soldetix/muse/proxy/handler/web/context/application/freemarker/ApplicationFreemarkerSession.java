package com.soldetix.muse.proxy.handler.web.context.application.freemarker;

import com.soldetix.muse.proxy.handler.web.freemarker.FreemarkerSession;

/**
 * Application-module specialization of the template session object. It adds the current
 * authentication group, the current sources group and the settings of the authentication timeout
 * alert window.
 */
public class ApplicationFreemarkerSession extends FreemarkerSession {

    /**
     * The identifier of the current authentication group (can be null)
     */
    private String groupID = null;

    /**
     * The identifier and the name of the sources group being listed (can be null)
     */
    private String sourcesGroupIdentifier = null;
    /**
     * Set separately from the identifier, so nothing keeps the two in step; either may be null
     * while the other is set.
     */
    private String sourcesGroupName = null;

    /**
     * The period of time, in milliseconds, before the authentication expires, when the alert
     * window appears
     */
    private long authenticationTimeoutAlertWindowDuration = 0;

    /**
     * The type of the authentication timeout alert window
     */
    private String authenticationTimeoutAlertWindowType = null;

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getSourcesGroupIdentifier() {
        return sourcesGroupIdentifier;
    }

    public void setSourcesGroupIdentifier(String sourcesGroupIdentifier) {
        // Does not change the group name, which must be set with setSourcesGroupName.
        this.sourcesGroupIdentifier = sourcesGroupIdentifier;
    }

    public String getSourcesGroupName() {
        return sourcesGroupName;
    }

    public void setSourcesGroupName(String sourcesGroupName) {
        this.sourcesGroupName = sourcesGroupName;
    }

    public long getAuthenticationTimeoutAlertWindowDuration() {
        return authenticationTimeoutAlertWindowDuration;
    }

    /**
     * Stored as given, with no check for zero or negative values; the field starts at 0.
     */
    public void setAuthenticationTimeoutAlertWindowDuration(long authenticationTimeoutAlertWindowDuration) {
        this.authenticationTimeoutAlertWindowDuration = authenticationTimeoutAlertWindowDuration;
    }

    public String getAuthenticationTimeoutAlertWindowType() {
        return authenticationTimeoutAlertWindowType;
    }

    /**
     * Stored as given; no check against a set of known types is made here.
     */
    public void setAuthenticationTimeoutAlertWindowType(String authenticationTimeoutAlertWindowType) {
        this.authenticationTimeoutAlertWindowType = authenticationTimeoutAlertWindowType;
    }

}
