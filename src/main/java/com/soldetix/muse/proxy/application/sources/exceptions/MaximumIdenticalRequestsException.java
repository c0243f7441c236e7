package com.soldetix.muse.proxy.application.sources.exceptions;

/**
 * This exception is used when too many identical requests are allowed by the system.
 *
 */
public class MaximumIdenticalRequestsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param message
	 *            the error message or <code>String</code> data
	 */
	public MaximumIdenticalRequestsException(String message) {

		// Unchecked, so it can travel through code paths that do not declare checked exceptions.
		super(message);
	}

} // MaximumIdenticalRequestsException
