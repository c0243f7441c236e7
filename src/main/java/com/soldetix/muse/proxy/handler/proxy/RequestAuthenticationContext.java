/*
 * Holds the JAAS login context name, a user group and a default user name and password as a value
 * object: the constructor fixes all four fields, and they are only read afterwards through the
 * getters.
 */
package com.soldetix.muse.proxy.handler.proxy;

public class RequestAuthenticationContext {

    private String jaasContext         = null;
    private String jaasUserGroup       = null;
    private String defaultJaasUserName  = null;
    private String defaultJaasUserPassword = null;

    /**
     * Arguments are stored as given, with no null or empty checks, so any getter may return null.
     */
    public RequestAuthenticationContext(String jaasContext, String jaasUserGroup, String defaultJaasUserName, String defaultJaasUserPassword) {

        this.jaasContext        = jaasContext;
        this.jaasUserGroup      = jaasUserGroup;
        this.defaultJaasUserName = defaultJaasUserName;
        this.defaultJaasUserPassword = defaultJaasUserPassword;
    }

    /**
     * @return the jaasContext
     */
    public String getJaasContext() {
        return jaasContext;
    }

    /**
     * @return the jaasUserGroup
     */
    public String getJaasUserGroup() {
        return jaasUserGroup;
    }

    /**
     * @return the defaultJaasUserName
     */
    public String getDefaultJaasUserName() {
        return defaultJaasUserName;
    }

    /**
     * @return the defaultJaasUserPassword
     */
    public String getDefaultJaasUserPassword() {
        return defaultJaasUserPassword;
    }
}
