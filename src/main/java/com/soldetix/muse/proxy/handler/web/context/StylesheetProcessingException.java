package com.soldetix.muse.proxy.handler.web.context;

/**
 * 
 * This class is used to indicate an error while processing a stylesheet.
 */
public class StylesheetProcessingException extends Exception
{
	/**
	 * Constructor with a message specified
	 *
	 * @param message the message of the exception
	 */
	public StylesheetProcessingException(String message)
	{
		super(message);
	}
	
	/**
	 * Constructor with a nested exception specified
	 *
	 * @param cause the cause of the exception
	 */
	public StylesheetProcessingException(Throwable cause) 
	{
		super(cause);
	}
	

	/**
	 * The serial version is taken from the clock at class load, so it differs on each run and
	 * serialized instances will not deserialize in another run.
	 */
	private static final long serialVersionUID = System.currentTimeMillis();
}
