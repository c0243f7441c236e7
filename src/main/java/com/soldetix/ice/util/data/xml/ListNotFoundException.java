package com.soldetix.ice.util.data.xml;

/**
 * A RepositoryException for a list that cannot be found.
 */
public class ListNotFoundException extends RepositoryException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Catching RepositoryException also catches this one, so a handler meant only for lists must
	 * come first.
	 */
	public ListNotFoundException() {
		super();
	}

	public ListNotFoundException(String message) {
		super( message );
	}

	public ListNotFoundException(String message, Throwable cause) {
		super( message, cause );
	}
}
