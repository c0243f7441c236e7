package com.soldetix.muse.proxy.authentication;

/**
 * <p>
 * AuthenticationLevel represents the possible authentication levels that an authentication module can have.
 * </p>  
 *
 */
public enum AuthenticationLevel {
    
    /**
     * Tells that if the module fails, the entire stack is considered a failure.
     */
    required,
    
    /**
     * Tells that if the module fails, the entire stack is considered a failure and login fails immediately.
     */
    requisite,
    
    /**
     * Tells that if the module succeeds, the stack is considered a success and login returns immediately.
     */
    sufficient,
    
    /**
     *  Tells that if the module fails, then the stack ignores this modules errors and moves on to the next LoginModule.
     */
    optional
}
