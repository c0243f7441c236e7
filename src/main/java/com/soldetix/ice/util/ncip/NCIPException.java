/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.soldetix.ice.util.ncip;

public class NCIPException extends RuntimeException {

    private static final long serialVersionUID = System.currentTimeMillis();

    public NCIPException(String message) {
        super(message);
    }
}
