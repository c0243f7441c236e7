package com.soldetix.ice.util.data.xml;

/**
 * Signals that an item cannot be found in, read from or written to a workroom repository.
 */
public class RepositoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument form leaves both message and cause null, so getMessage returns null.
	 */
	public RepositoryException() {
		super();
	}

	public RepositoryException(String message) {
		super( message );
	}

	public RepositoryException(String message, Throwable cause) {
		super( message, cause );
	}
}
