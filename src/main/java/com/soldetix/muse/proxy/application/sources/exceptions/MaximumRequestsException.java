package com.soldetix.muse.proxy.application.sources.exceptions;

/**
 * This exception is used when too many requests are allowed by the system.
 *
 */
public class MaximumRequestsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message
	 *            the error message or <code>String</code> data
	 */
	public MaximumRequestsException(String message) {

		// Unchecked, like MaximumIdenticalRequestsException, so callers are not forced to catch
		// it.
		super(message);
	}

} // MaximumRequestsException
