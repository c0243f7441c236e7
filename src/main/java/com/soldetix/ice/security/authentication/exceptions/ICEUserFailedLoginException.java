package com.soldetix.ice.security.authentication.exceptions;

import javax.security.auth.login.FailedLoginException;

/**
 * Thrown by a login module when the user's own data (missing user ID, wrong password, access
 * denied) makes the authentication fail, as opposed to an internal error of the module.
 */
public class ICEUserFailedLoginException extends FailedLoginException {

    /**
     * The message becomes the detail message of the FailedLoginException.
     */
    public ICEUserFailedLoginException(String message) {
        super(message);
    }
}
