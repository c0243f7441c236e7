/*
 * Checked exception for a failure while a key computes a record's value.
 */
package com.soldetix.ice.util.data.key;

public class ICEKeyProcessingException extends Exception
{
    public ICEKeyProcessingException(String error)
    {
        super(error);
    }
}
