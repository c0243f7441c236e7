package com.soldetix.muse.proxy.application.sources.exceptions;

/**
 * This exception is used for any errors met in the module responsable with
 * providing the applicative sources for web authentications. A source is a
 * place from where login pages are gathered (be it HTML, XML or others) and
 * where the client looks authenticate before entering the main application's
 * page.
 */
public class ApplicationSourcesException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param e
	 *            the exception
	 */
	public ApplicationSourcesException(Exception e) {

		// The original exception becomes the cause, so its message and stack trace stay reachable
		// through getCause().
		super(e);
	}
}
