/*
 * Exception for a result set that cannot be found, a RepositoryException offering no-argument,
 * message, and message-with-cause constructors.
 */
package com.soldetix.ice.util.data.xml;

public class ResultSetNotFoundException extends RepositoryException 
{
	
	
	private static final long serialVersionUID = -1212139720930837024L;

	public ResultSetNotFoundException() {
		super();
	}

	public ResultSetNotFoundException(String message) {
		super( message );
	}

	public ResultSetNotFoundException(String message, Throwable cause) {
		super( message, cause );
	}

}
