package com.soldetix.ice.util.net;

/**
 * Signals an IP address, network mask or address pattern that cannot be used.
 */
public class MalformedIPAddressException extends Exception
{
    /**
     * A fixed value, so serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 1L;

    public MalformedIPAddressException()
    {
        super();
    }

    public MalformedIPAddressException(String message)
    {
        super(message);
    }
}
