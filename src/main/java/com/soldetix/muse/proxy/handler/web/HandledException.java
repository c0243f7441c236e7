/*
 * Checked exception that carries only a message and has no cause attached.
 */
package com.soldetix.muse.proxy.handler.web;

public class HandledException extends Exception {

	private static final long serialVersionUID = 1L;

	public HandledException(String message) {
		super(message);
	}

}
