/*
 * Checked exception carrying a message, declared by the serial factory's creation methods.
 */
package com.soldetix.muse.proxy.util.serial;

public class InvalidMuseProxySerialException extends Exception 
{
    private static final long serialVersionUID = 1L;

    public InvalidMuseProxySerialException(String message) 
    {
        super(message);
    }
}
