package com.soldetix.ice.core;

/**
 * ICE exception thrown by the ICE system.
 *
 */
public class ICEException extends Exception {
    /**
     * This is a checked exception that carries only a message.
     */
    public ICEException(String message) {
        super(message);
    }
}
