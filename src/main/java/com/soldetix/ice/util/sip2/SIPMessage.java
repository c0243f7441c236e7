package com.soldetix.ice.util.sip2;

import java.io.UnsupportedEncodingException;

/**
 * This class provides an abstract implementation for SIP Messages.
 * Note that all messages defined by the sip2 protocol extend this class.
 *
 */
 
//================================= SIP Message Abstract Class ========================================
public abstract class SIPMessage
{
    /**
     * All message bytes are produced with US-ASCII. Characters outside ASCII are replaced by '?'
     * during getBytes, which also changes the checksum.
     */
    public static final String US_ASCII_ENCODING = "US-ASCII";
    
    
    /** 
    * Required indicator used for all required fields */
    public static final boolean REQUIRED = true;
    
    /** 
    * Required indicator used for all optional fields */
    public static final boolean OPTIONAL = false;
    
	/** Current message identifier */
	protected String identifier;
	
	/** Current sequence number of the current message */
	protected String sequenceNumber;
	
	/** Current checksum of the current message */
	protected String checkSum = null;

	/** Current configuration object to be used for current message */
	protected SIPConfiguration configuration;
    
	
	/** Returns te byte array corresponding to the passed string */
    public final static byte [] stringToBytesArray(String source)
    {
        try
        {
            // A null source throws a NullPointerException. The catch below can only be reached if
            // the platform lacked US-ASCII, which Java guarantees to support, so the null return
            // is not expected in practice.
            return (source.getBytes(US_ASCII_ENCODING));
        }
        catch(UnsupportedEncodingException ex)
        {
            // Should never happen
            return null;
        }
    }
    
	/** Creates a new instance of type SIPMessage.
	   The method
		protected String fieldsToString();
		must be implemented by sub-classes and be sure to include
		the message identifier (str field)  
	 */
	protected SIPMessage(SIPConfiguration configuration, String identifier)   
	throws SIPException
	{
		super();
		this.identifier = identifier;
		this.configuration = configuration;
		
		// The identifier is stored before it is validated, but an invalid one throws before the
		// object is handed out. A null identifier throws a NullPointerException here rather than a
		// SIPException.
		if (identifier.length() != 2)
			 throw new SIPException(SIPException.INVALID_MESSAGE_IDENTIFIER);
	}

	/** Returns the message identifier for the current message. */
	public final String getIdentifier()
	{
		return identifier;
	}

	/** Converts the complete sip message into byte array */
	public final byte [] fieldsToByteArray()
	{
	    // The whole message, including any checksum the subclass appends, is encoded in a single
	    // pass.
	    return stringToBytesArray(this.fieldsToString());
	}
	
	// ================= Abstract methods that all messages must implement ========================

	/**
	* This is a mandatory method which must be overloaded by t sub-classes.
	* Returns the complete SIP message
	*/
	public abstract String fieldsToString();

	/**
	* This is a mandatory method which must be overloaded by sub-classes.
	* It returns the corresponding values for the given @param2 metadata.
	*/
	public abstract String getFieldValue(String field)
	throws SIPException;


	//===================== SIP Packets Utility classes ============================================

	/** 
	 * Returns the checksum of a message.
	 * The method returns a 4 digit hexadecimal string of
	 * the (2's complement) sum of the bytes of the packet
	 * before <i>index</i>.
	 * The call to this methos supposes that the checksum field starts at the end of the message.
	 * If this does not correspond to the reality, then the length of the message must be adjusted 
	 * by the length of the checksum field
	 * 
	 * @param message the message to compute the checksum for
	 * @param index number of bytes of <i>message</i>, counted from the start, that are summed
	 * @return string representation of the computed checksum 
	 */
	public static String checkSum(byte[] message, int index) 
	throws SIPException
	{
	    
		// index equal to message.length is allowed, and means the whole array is summed.
		if((index < 0) || (index > message.length))
			throw new SIPException(SIPException.INVALID_MESSAGE);
			
		// The sum is kept in a short, so it wraps modulo 65536, and each byte is sign-extended.
		// For example, byte 0xC8 adds -56, not 200.
		short sum = 0;
		int i;
		for (i=0; i < index; i++)
		{
			sum += (short)message[i];
		}
		// This is the two's complement: for a byte sum of 0x0102, the result is 0xFEFE. ORing with
		// 0x10000 forces five hex digits, and dropping the first keeps leading zeros, so 0x00A5
		// becomes "00A5".
		sum = (short)(~sum + 1);
		// Pad to exactly four hex digits
		String sumString = Integer.toHexString(0x10000 | (sum & 0xFFFF));
		return sumString.substring(1).toUpperCase();
	}

	/**
	 * Sums every byte, so the message passed in must not already contain the checksum value.
	 */
	public static String checkSum(byte[] message) 
	throws SIPException
	{
	    return checkSum(message, message.length);
	}
	
}
