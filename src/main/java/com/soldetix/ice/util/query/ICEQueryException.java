package com.soldetix.ice.util.query;

/**
 *  This exception is thrown when a query cannot be processed and will contain the details 
 * 	about the exceptional behavior.
 */
public class ICEQueryException extends Exception
{
    /**
     * Constructs a ICEQueryException with the specified detail message.
     *
     * @param s The string generated when throwing the exception.
     */
	public ICEQueryException(String s)
	{
		// Only a message is carried; no cause is attached.
		super(s);
	}
}
