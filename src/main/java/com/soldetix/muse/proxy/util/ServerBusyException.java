package com.soldetix.muse.proxy.util;

/**
 * Exception raised when the Muse is already busy
 */
public class ServerBusyException extends Exception {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = System.currentTimeMillis ();

	/**
	 * Default constructor for ServerBusyException.
	 * @param message the exception's message.
	 */
	public ServerBusyException (String message) {
		// The serial version UID takes the class-load time, so it differs on every run and
		// serialized instances are not portable between runs.
		super (message);
	}
	
}
