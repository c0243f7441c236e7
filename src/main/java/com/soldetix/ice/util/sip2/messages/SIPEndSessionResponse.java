/*
 * Builds and parses the SIP2 message with identifier 36 (end session response). It holds an
 * end-session flag and a transaction date as fixed fields, and institution, patron, screen message
 * and print line as terminated variable fields. One constructor validates strings supplied by the
 * caller. The other decodes raw ASCII bytes: it reads the fixed header by position, then walks
 * two-character field ids and stores the values of known ids through fieldsHash. It then checks
 * the optional AY/AZ sequence and checksum trailer, requires a single carriage return at the end,
 * and rejects the message if a required field is unset. fillHash must run before any variable
 * field is touched, because it creates those field objects.
 */
package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPField;
import com.soldetix.ice.util.sip2.SIPFixedField;
import com.soldetix.ice.util.sip2.SIPIDField;
import com.soldetix.ice.util.sip2.SIPMessage;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SIPEndSessionResponse extends SIPMessage
{
	// fixed field
	private SIPFixedField endSession     = new SIPFixedField(0);
	/**
	 * Offsets 0 and 1 match where the decoder reads these values after the two-character message
	 * id: one flag character, then 18 date characters.
	 */
	private SIPFixedField transactionDate= new SIPFixedField(1);

	// variable-field
	private SIPIDField institutionID;
	private SIPIDField patronIdentifier;
	private SIPIDField screenMessage;
	private SIPIDField printLine;

	/**
	 * Maps each two-character variable field id to its field object; filled by fillHash and read
	 * by the decoder, the required-field check and getFieldValue.
	 */
	private Hashtable fieldsHash = new Hashtable();


	
	/**
	 * Rejects an end-session value other than a single Y, N, y or n, a date not exactly 18
	 * characters long, or a null institution or patron id; the screen message and print line stay
	 * unset when passed as null.
	 */
	public SIPEndSessionResponse(SIPConfiguration configuration,
					String         endSession, 
					String         transactionDate, 
					String         institutionID,
					String         patronIdentifier, 
					String         screenMessage,
					String         printLine
                   ) throws SIPException
	{
		super(configuration, "36");
		//verificari
		if( !(endSession != null && endSession.length() == 1 && "YNyn".indexOf(endSession) != -1) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"end session\" in constructor");
		if( !(transactionDate != null && transactionDate.length() == 18) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" in constructor");
		if( !(institutionID != null) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" in constructor");
		if( !(patronIdentifier != null) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"patron identifier\" in constructor");


		//seteaza campurile obligatorii
		this.endSession.setValue(endSession);
		this.transactionDate.setValue(transactionDate);

		// Must come before the setValue calls below, since the variable field objects are only
		// created here and would still be null before it.
		fillHash(configuration);
		this.institutionID.setValue(institutionID);
		this.patronIdentifier.setValue(patronIdentifier);

		//seteaza campurile optionale
		if( screenMessage != null )
		    this.screenMessage.setValue(screenMessage);
		if( printLine != null )
		    this.printLine.setValue(printLine);
	}

	// constructor used to decode a message
	public SIPEndSessionResponse(SIPConfiguration configuration,
				     byte[] source) throws SIPException
	{
		super(configuration, "36");
		// index is the read cursor into the decoded string; each step below advances it past what
		// it consumed.
		int index = 0, length = 0;
                String fieldID;

		if (source == null)
			throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		
		fillHash(configuration);

		String stringSource = "";
		try {
			stringSource = new String(source, "US-ASCII");
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
		}

		// The fixed header is 21 characters (id "36", one flag character, 18 date characters), so
		// variable fields start at index 21; a shorter input makes substring throw, which is
		// reported as a SIPException.
		try
		{

		    //get the message identifier
		    fieldID = stringSource.substring(index, index+2); index += 2;
		    if(!fieldID.equals("36"))
			    throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");


		    String item = null;

		    //get the end session
		    item = stringSource.substring(index, ++index);
		    if( "YNyn".indexOf(item) == -1 )
			    throw new SIPException(5, SIPException.getMessage(5) + ": \"end session\" bad formatted in the bytes array.");
		    endSession.setValue( item );

		    //get the transaction date
		    transactionDate.setValue(stringSource.substring(index, index+=18));

		}
		catch(IndexOutOfBoundsException ex)
		{
			throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		}

		// Loops while at least three characters remain, so a final lone carriage return is left
		// for the terminator check below.
		while( stringSource.length() > index + 2)
		{
		    fieldID = stringSource.substring(index, index+2); index += 2;

		    if (fieldID.equals("AY"))
		    {
			// "Sequence Number"
			try
			{
			    // The sequence number is one character and must be followed directly by AZ and a
			    // four-character checksum; the comparison ignores case and runs only when error
			    // detection is enabled in the configuration.
			    sequenceNumber = stringSource.substring(index, ++index);
			    fieldID = stringSource.substring(index, index+2); index += 2;
			    if (!fieldID.equals("AZ"))
				    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");

			    checkSum = SIPMessage.checkSum(source, index);
			    String receivedCheckSum = stringSource.substring( index, index += 4 );
			    if ( configuration.getErrorDetectionMode())
			    {
				if ( checkSum.compareToIgnoreCase(receivedCheckSum) != 0)
					throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
			    }
			 }
			 catch(IndexOutOfBoundsException ex)
			 {
			    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
			 }
		    }
		    else
		    {
			 // Example with terminator |: for "AOinst|" the id is read at 21-22 and index becomes
			 // 23; the terminator is at 27, so length is 4 and the stored value is "inst".
			 int position = stringSource.indexOf(configuration.getFieldTerminatorAsChar(), index);
			 if(position == -1)
				 throw new SIPException(2, "Field termitator missing after position: " + index + ".");

			 length = 0;
			 if ( (length = (position - index)) > 255 )
				 throw new SIPException(2, "Field: " + fieldID + " is too long.");


			 //ready with the parsing; acum se trateaza cazurile

			 SIPField field = (SIPField) fieldsHash.get(fieldID);

			 SIPIDField simpleIdField = (SIPIDField) field;
			 // A known id seen a second time is rejected; otherwise the value is stored and the
			 // cursor steps past the terminator.
			 if(simpleIdField != null)
			 {
				 if( simpleIdField.isSet() )
					 throw new SIPException(5, "Invalid field in Item Information Response: \"" + fieldID + "\" at position: " + index  + ".");
				 simpleIdField.setValue( stringSource.substring(index, index += length) );

				 ++index; //coteste field terminator
				 continue;
			 }
			 // Unknown ids are skipped by jumping past their terminator without storing anything.
			 index = position + 1;
		    } //end else
		}//while

		try
		{
		    //check to find if we have the message end ("\r")
		    String carriageReturn = stringSource.substring(index);
		    // Exactly one character, a carriage return (0x0D), must remain; extra trailing text or
		    // nothing at all fails.
		    if( carriageReturn.length() != 1 || !carriageReturn.equals(new String(new byte[] {0x0D}, "US-ASCII") ) )
			    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
		} catch(IndexOutOfBoundsException ex)
		{
		    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
		}

		// just to test all mandarory fields are set 
		for ( Enumeration hashKeys = fieldsHash.keys() ; hashKeys.hasMoreElements() ; )
		{
			String fieldIDKey = (String) hashKeys.nextElement();
			SIPField item = (SIPField) fieldsHash.get(fieldIDKey);
			// The fields marked required here are AO and AA; an unset one shows up as a null
			// value.
			if ( item.isRequired() && (item.getValue() == null) )
			{
				 throw new SIPException(6, "Required field missing: " + fieldIDKey + ".");
			}
		}
	}


	private void fillHash(SIPConfiguration configuration)
	{
	    fieldsHash.put("AO", institutionID      =  new SIPIDField("AO", true , configuration.getFieldTerminatorAsChar()));
	    fieldsHash.put("AA", patronIdentifier   =  new SIPIDField("AA", true , configuration.getFieldTerminatorAsChar()));
	    fieldsHash.put("AF", screenMessage      =  new SIPIDField("AF", false, configuration.getFieldTerminatorAsChar()));
	    fieldsHash.put("AG", printLine          =  new SIPIDField("AG", false, configuration.getFieldTerminatorAsChar()));
	}


    public String fieldsToString()
    {
	    String result;
	    // Fixed fields come first, in header order, followed by the variable fields.
	    result = endSession.getCompleteFieldAsString() +
		     transactionDate.getCompleteFieldAsString() +
		     institutionID.getCompleteFieldAsString() +
		     patronIdentifier.getCompleteFieldAsString() +
		     screenMessage.getCompleteFieldAsString() +
		     printLine.getCompleteFieldAsString();

	    return result;
	}
   
    /**
     * Looks a field up by its two-character id; null or unknown ids throw, while a known id
     * returns getValue(), which is null for a field that was never set.
     */
    public String getFieldValue( String fieldID)
	    throws SIPException
	{
	    if( fieldID == null )
		    throw new SIPException(5, "Invalid field identifier.");
	    
	    SIPField field = (SIPField) fieldsHash.get(fieldID);
	    if( field != null )
		return field.getValue();
	    throw new SIPException(5, "Invalid field identifier: " + fieldID );
	}


}
