/*
 * Checked exception for filter errors, built with or without a message.
 */
package com.soldetix.muse.proxy.core;

/**
 * Filter related exception.
 **/
public class FilterException extends Exception {

	private static final long serialVersionUID = System.currentTimeMillis();


	public FilterException() {
		super();
	}

	public FilterException(String message) {
		super(message);
	}

}
