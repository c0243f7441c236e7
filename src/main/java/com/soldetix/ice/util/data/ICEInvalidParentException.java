package com.soldetix.ice.util.data;

/**
 * This exception is throws when a methods has an invalid parent element.
 *
 */
public class ICEInvalidParentException extends Exception
{
    /**
     * Constructs a new exception.
     * @param message the message
     */
    public ICEInvalidParentException(String message)
    {
        // Only a message is kept; no cause is attached.
        super(message);
    }
}
