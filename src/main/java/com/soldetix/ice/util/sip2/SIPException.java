package com.soldetix.ice.util.sip2;

import java.util.Hashtable;

/**
 * Signals an exception that originates from the sip protocol.
*/
public class SIPException extends Exception {
	
	/** Error code of this exception */
	private int errorCode;

	/** More specific details about the error that has occurred */
	private String detailedErrorMessage;
	
	/** Static store for error messages */
	private static Hashtable hashMessages = new Hashtable();

	/** Error code */
	public static final int INVALID_MESSAGE_IDENTIFIER = 1;

	/** Error code */
	public static final int INVALID_SIP_MESSAGE = 2;
	
	/** Error code */
	public static final int INVALID_MESSAGE = 3;
	
	/** Error code */
	public static final int ERROR_DETECTION_MODE_NOT_IMPLEMENTED = 4;

	/** Error code */
	public static final int INVALID_FIELD = 5;
	
	/** Error code */
	public static final int REQUIRED_FIELD_MISSING = 6;

	/** Error code */
	public static final int COMMUNICATION_FAILURE = 7;
    
    /** Error code */
    public static final int INVALID_LOGIN_NAME_OR_PASSWORD = 8;

	/** Error code */
    public static final int SESSION_NOT_OPENED = 9;
    
    /** Error code */
    public static final int ERROR_READING_INPUT_STREAM = 10;
    
    /** Error code */
    public static final int UNEXPECTED_EXCEPTION = 11;

	/** Creates a new exception with a default error message.  */
	public SIPException (int errorCode) {
		// The default text becomes the detailed message. getMessage still returns the text looked
		// up from the code.
		this (errorCode, "No message available.");
	}
	
	/** Creates a new exception.  */
    public SIPException (int errorCode, String detailedErrorMessage) 
    {
        // The superclass message is looked up before the table is filled below. On the first
        // SIPException ever created, that lookup therefore returns null. getMessage() is
        // overridden and reads the table at call time, so it is not affected; only the stored
        // super message is.
        super(SIPException.getMessage(errorCode));

		// Fill the shared message store
		hashMessages.put(new Integer(INVALID_MESSAGE_IDENTIFIER), "Invalid message identifier.");
		hashMessages.put(new Integer(INVALID_SIP_MESSAGE), "Not a valid message.");
		hashMessages.put(new Integer(INVALID_MESSAGE), "Unknown or not yet implemented message.");
		hashMessages.put(new Integer(ERROR_DETECTION_MODE_NOT_IMPLEMENTED), "Error detection mode not implementated.");
		hashMessages.put(new Integer(INVALID_FIELD), "Invalid field.");
		hashMessages.put(new Integer(REQUIRED_FIELD_MISSING), "Required field missing.");
		hashMessages.put(new Integer(COMMUNICATION_FAILURE), "A communication failure has occurred.");
		hashMessages.put(new Integer(INVALID_LOGIN_NAME_OR_PASSWORD), "An invalid login name or password was entered.");
        hashMessages.put(new Integer(SESSION_NOT_OPENED), "SIP session was not opened.");
        hashMessages.put(new Integer(ERROR_READING_INPUT_STREAM), "Error reading input stream.");
        hashMessages.put(new Integer(UNEXPECTED_EXCEPTION), "Unexpected exception.");
		
        this.errorCode = errorCode;
        this.detailedErrorMessage = detailedErrorMessage;
    }

	/** Creates a new exception with a fixed message text instead of an error code (the code stays 0).  */
	public SIPException (String message, String detailedErrorMessage)
	{
		super(message);
		this.detailedErrorMessage = detailedErrorMessage;
	}

	/** Returns the error message for this specific code */
	public static String getMessage(int errorCode)
	{
		// An error code with no entry, such as 0, returns null rather than a default text.
		return (String)hashMessages.get(new Integer(errorCode));	
	}
	
	/** Returns the error message for this specific exception */
	public String getMessage()
	{
		// The text is looked up on each call rather than taken from Throwable, so it reflects the
		// table's contents at the time of the call. Without a known code, the fixed text given to
		// the constructor is returned.
		String message = SIPException.getMessage(errorCode);
		return (message != null) ? message : super.getMessage();
	}
		
	/** Returns the detailed error message for this specific exception */
	public String getDetailedMessage()
	{
		return detailedErrorMessage;
	}
	
    /** Gets the value of errorCode */
    public int getErrorCode()
    {
        return this.errorCode;
    }
    
}
