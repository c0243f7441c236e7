/*
 * Serializable holder that ties an authentication group id to a sources group id, a default-group
 * flag and the authenticated subject.
 */
package com.soldetix.muse.proxy.authentication.session;

import java.io.Serializable;

public class GroupAuthentication implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * fields
     */
    private boolean defaultAuthenticationGroup   = false;
    private String authenticationGroupID     = null;
    private String sourcesGroupID            = null;
    /**
     * Default serialization writes this field too, so serializing fails unless the subject's
     * runtime class is Serializable.
     */
    private AuthenticationSubject authenticationSubject = null;


    /**
     * Constructor
     *
     * @param defaultAuthenticationGroup boolean
     * @param authenticationGroupID String
     * @param sourcesGroupID String
     * @param authenticationSubject AuthenticationSubject
     */
    public GroupAuthentication(boolean defaultAuthenticationGroup, String authenticationGroupID, String sourcesGroupID, AuthenticationSubject authenticationSubject) {
        // The arguments are stored as given, with no null checks.
        this.defaultAuthenticationGroup = defaultAuthenticationGroup;
        this.authenticationGroupID = authenticationGroupID;
        this.sourcesGroupID = sourcesGroupID;
        this.authenticationSubject = authenticationSubject;
    }


    /**
     * Returns authenticationGroupID
     *
     * @return String
     */
    public String getAuthenticationGroupID() {
        return authenticationGroupID;
    }


    /**
     * Sets authenticationGroupID
     *
     * @param authenticationGroupID String
     */
    public void setAuthenticationGroupID(String authenticationGroupID) {
        // Changing the id does not re-key an ApplicationAuthentications map that already holds
        // this entry, because that map took its key when the entry was added.
        this.authenticationGroupID = authenticationGroupID;
    }


    /**
     * Returns sourcesGroupID
     *
     * @return String
     */
    public String getSourcesGroupID() {
        return sourcesGroupID;
    }


    /**
     * Sets sourcesGroupID
     *
     * @param sourcesGroupID String
     */
    public void setSourcesGroupID(String sourcesGroupID) {
        // The sources group id is plain state here, and nothing in this class keeps it in step
        // with the group id.
        this.sourcesGroupID = sourcesGroupID;
    }


    /**
     * Returns authenticationSubject
     *
     * @return AuthenticationSubject
     */
    public AuthenticationSubject getAuthenticationSubject() {
        return authenticationSubject;
    }


    /**
     * Sets authenticationSubject
     *
     * @param authenticationSubject AuthenticationSubject
     */
    public void setAuthenticationSubject(AuthenticationSubject authenticationSubject) {
        this.authenticationSubject = authenticationSubject;
    }


    /**
     * Returns defaultAuthenticationGroup
     *
     * @return boolean
     */
    public boolean isDefaultAuthenticationGroup() {
        return defaultAuthenticationGroup;
    }


    /**
     * Sets defaultAuthenticationGroups
     *
     * @param defaultAuthenticationGroup boolean
     */
    public void setDefaultAuthenticationGroup(boolean defaultAuthenticationGroup) {
        // The flag is independent of the group id, so more than one entry can be marked as the
        // default.
        this.defaultAuthenticationGroup = defaultAuthenticationGroup;
    }
}
