package com.soldetix.muse.proxy.authentication.session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The subject built by the login modules while a request is authenticated. Its properties are
 * copied into the web context session properties once the authentication succeeds. It is kept in
 * the client session's GroupAuthentication, so it is written with the sessions when they persist.
 */
public class AuthenticationSubject implements Serializable {

    /**
     * A fixed value keeps earlier persisted sessions readable while the fields stay compatible.
     * All property values must be Serializable, or writing the session fails.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The properties gathered by the login modules, by name.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Returns the stored map itself, so login modules add their properties through it.
     *
     * @return Map
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

}
