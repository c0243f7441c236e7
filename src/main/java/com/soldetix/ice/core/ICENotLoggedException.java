package com.soldetix.ice.core;

/**
 * Thrown with a detail message when an action needs a logged-on session.
 */
public class ICENotLoggedException extends ICEException {

	/**
	 * Constructs an instance of <code>ICENotLoggedException</code> with the specified detail message.
	 * 
	 * @param cause
	 *            the detailed message.
	 */
	public ICENotLoggedException(String cause) {
		super(cause);
	}
}
