package com.soldetix.muse.proxy.handler.web.freemarker;

import com.soldetix.muse.proxy.handler.web.context.WebContextSesssionProperties;

import java.util.Hashtable;

/**
 * Contains the session for freemarker templates.<br>
 * This includes session properties<br>
 * <br>
 * Usually NOT thread safe.
 */
public class FreemarkerSession {
    /**
     * Must be set through setSessionProperties before either session property getter is called,
     * since both dereference it.
     */
    private WebContextSesssionProperties sessionProperties = null;
    private String webContextIdentifier = null;
    private String webContextName = null;
    private String webContextDescription = null;
    /**
     * Kept as a decimal string, e.g. setAuthenticationTimeout(1800) stores "1800". It is null
     * until set.
     */
    private String authenticationTimeout = null;

    /**
     * Returns all the session properties
     * @return a table (can be null if there are no session properties) of 'property' - 'property value' pairs
     */
    public Hashtable<String,String> getSessionProperties() {
        // Delegates without a null check; see the field rule above.
        return sessionProperties.getSessionProperties();
    }

    /**
     * Returns the session properties's value for property 'name'
     * @param name
     * @return The session properties's value for property 'name'
     */
    public String getSessionProperty(String name) {
        return sessionProperties.getSessionProperty(name);
    }
    
    /**
     * Add session properties to the FreemarkerSession instance 
     * @param sessionProperties
     */
    public void setSessionProperties(WebContextSesssionProperties sessionProperties) {
        this.sessionProperties = sessionProperties;
    }
    
    /**
     * Returns the web context identifier used for the session
     * @return a string with the identifier (can be null)
     */
    public String getWebContextIdentifier() {
        return webContextIdentifier;
    }
    
    /**
     * Add web context identifier to the FreemarkerSession instance 
     * @param webContextIdentifier
     */
    public void setWebContextIndentier(String webContextIdentifier) {
        this.webContextIdentifier = webContextIdentifier;
    }
    
    /**
     * Returns the web context name used for the session
     * @return a string with the web context name (can be null)
     */
    public String getWebContextName() {
        return webContextName;
    }
    
    /**
     * Add web context name to the FreemarkerSession instance 
     * @param webContextName
     */
    public void setWebContextName(String webContextName) {
        this.webContextName = webContextName;
    }

    /**
     * Returns the web context description used for the session
     * @return a string with the web context description (can be null)
     */
    public String getWebContextDescription() {
        return webContextDescription;
    }
    
    /**
     * Add web context description to the FreemarkerSession instance 
     * @param webContextDescription
     */
    public void setWebContextDescription(String webContextDescription) {
        this.webContextDescription = webContextDescription;
    }

    /**
     * Returns the authentication timeout for the session
     * @return a string with the authentication timeout (can be null)
     */
    public String getAuthenticationTimeout() {
        return authenticationTimeout;
    }

    /**
     * Add authentication timeout to the FreemarkerSession instance 
     * @param authenticationTimeout
     */
    public void setAuthenticationTimeout(long authenticationTimeout) {
        // Concatenation with "" converts the long to its decimal text.
        this.authenticationTimeout = "" + authenticationTimeout;
    }

}
