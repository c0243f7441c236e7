package com.soldetix.ice.util.data.resolver;

/**
 * Exception thrown on ICESavedSearch field resolutions errors.
 */
public class ICESanityException extends Exception
{
	/**
	 * Carries a field resolution failure as its message.
	 */
	public ICESanityException(String message)
	{
		super(message);
	}
	
	/**
	 * Wraps another failure as the cause.
	 */
	public ICESanityException(Throwable cause)
	{
		super(cause);
	}
}
