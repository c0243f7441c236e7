package com.soldetix.muse.proxy.authentication;

/**
 * <p>
 * RequestAuthenticationException is the base exception class used for 
 * all encapsulated failures within authentication application module.
 * </p>
 *
 */
public class RequestAuthenticationException extends Exception {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = System.currentTimeMillis();

    /**
     * Constructs a <code>RequestAuthenticationException</code> with the 
     * specified detail message.
     * 
     * @param  message the detail message
     */
    public RequestAuthenticationException(String message) {
	
        // The serial UID is taken from the clock at class load. It changes on each run, so
        // serialized instances will not deserialize in another run.
        super(message);
    }
}
