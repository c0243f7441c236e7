/*
 * Builds and parses the SIP2 message with identifier 37 (fee paid). Transaction date, fee type,
 * payment type and currency type are fixed-width header fields; fee amount, institution, patron,
 * passwords, fee identifier and transaction id are terminated variable fields. The building
 * constructor validates the caller's strings and fills the fields. The decoding constructor reads
 * a 27-character header by position, consumes id-prefixed fields looked up in fieldsHash, handles
 * the AY/AZ sequence and checksum trailer, demands a closing carriage return, and finally checks
 * the required fields. fillHash creates the variable field objects, so both constructors run it
 * before setting them.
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

public class SIPFeePaid extends SIPMessage
{

	/** transaction date */
	private SIPFixedField transactionDate = new SIPFixedField( 0);

	/** fee type */
	private SIPFixedField feeType = new SIPFixedField( 18);

	/** payment type */
	private SIPFixedField paymentType = new SIPFixedField( 20);

	/** currency type */
	private SIPFixedField currencyType = new SIPFixedField( 22);

	/** fee amount - required */
	private SIPIDField feeAmount;

	/** institution id - required */
	private SIPIDField institutionID;

	/** patron identifier */
	private SIPIDField patronIdentifier;

	/** terminal password */
	private SIPIDField terminalPassword;

	/** patron password */
	private SIPIDField patronPassword;

	/** fee identifier */
	private SIPIDField feeIdentifier;

	/** transaction id */
	private SIPIDField transactionID;

	/**
	 * Holds the variable fields under their two-character ids and the four fixed fields as well:
	 * three under descriptive keys and currency type under BH. This lets getFieldValue and the
	 * required-field check reach every field.
	 */
	private Hashtable fieldsHash = new Hashtable();


	/**
	 * Rejects any of the following: a date not exactly 18 characters, a fee type outside "01" to
	 * "99", a payment type outside "00" to "99", a currency type not exactly three characters, or
	 * a null fee amount, institution id or patron identifier. The four optional variable fields
	 * stay unset when passed as null.
	 */
	public SIPFeePaid(SIPConfiguration configuration, 
				    String transactionDate,
					String feeType,
					String paymentType,
					String currencyType,
					String feeAmount,
					String institutionID,
					String patronIdentifier,
					String terminalPassword,
					String patronPassword,
					String feeIdentifier,
					String transactionID)
		throws SIPException
	{
		// The identifier given to the superclass is the same one the decoder expects at the start
		// of the bytes.
		super(configuration, "37");

		//Verificari
		if( !(transactionDate != null && transactionDate.length() == 18) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" field missing or bad formatted.");

		// The range test compares two-character strings lexicographically: "05" passes, "00" fails
		// because it sorts before "01", and a one-digit "5" fails the length test.
		if( !(feeType != null && feeType.length() == 2 && feeType.compareTo("01") >= 0 && feeType.compareTo("99") <= 0) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"fee type\" field missing or bad formatted.");

		if( !(paymentType != null && paymentType.length() == 2 && paymentType.compareTo("00") >= 0 && paymentType.compareTo("99") <= 0) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"payment type\" required field missing or bad formatted.");

		if( !(currencyType != null && currencyType.length() == 3) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"currency type\" required field missing or bad formatted.");

		if( !(feeAmount != null) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"fee amount\" required field missing");

		if( !(institutionID != null) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"institution ID\" required field missing");

		if( !(patronIdentifier != null) )
		    throw new SIPException(5, SIPException.getMessage(5) + ": \"patron identfier\" required field missing");

		//seteaza campurile fixed
		this.transactionDate.setValue(transactionDate);
		this.feeType.setValue(feeType);
		this.paymentType.setValue(paymentType);
		this.currencyType.setValue(currencyType);

		//seteaza campurile variabile obligatorii
		fillHash(configuration);
		// These objects were just created by fillHash; before that call they are null.
		this.feeAmount.setValue(feeAmount);
		this.institutionID.setValue(institutionID);
		this.patronIdentifier.setValue(patronIdentifier);

		//seteaza campurile variabile optionale
		if( terminalPassword != null)
		    this.terminalPassword.setValue(terminalPassword);
		if( patronPassword != null)
		    this.patronPassword.setValue(patronPassword);
		if( feeIdentifier != null)
		    this.feeIdentifier.setValue(feeIdentifier);
		if( transactionID != null)
		    this.transactionID.setValue(transactionID);
		
	}

	// constructor used to decode a message
	public SIPFeePaid(SIPConfiguration configuration,
				     byte[] source) throws SIPException
	{
		super(configuration, "37");
		// index is the read cursor into the decoded string; each step advances it past what it
		// consumed.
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

		// Header layout: id 0-1, date 2-19, fee type 20-21, payment type 22-23, currency 24-26, so
		// variable fields begin at index 27. The SIPFixedField offsets 0, 18, 20 and 22 are the
		// same positions counted after the id. A short input makes substring throw, which becomes
		// a SIPException.
		try
		{

		    //get the message identifier
		    fieldID = stringSource.substring(index, index+2); index += 2;
		    if(!fieldID.equals("37"))
			    throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");


		    //get the transaction date
		    transactionDate.setValue(stringSource.substring(index, index+=18));

		    String item = null;

		    //get the fee type
		    item = stringSource.substring(index, index+=2);
		    // Applies the same range as the building constructor; no length test is needed because
		    // substring yields exactly two characters or throws.
		    if( item.compareTo("01") < 0 || item.compareTo("99") > 0 )
			    throw new SIPException(5, SIPException.getMessage(5) + ": \"fee type\" bad formatted in the bytes array.");
		    feeType.setValue(item);

		    //get the payment type
		    item = stringSource.substring(index, index+=2);
		    if( item.compareTo("00") < 0 || item.compareTo("99") > 0 )
			    throw new SIPException(5, SIPException.getMessage(5) + ": \"payment type\" bad formatted in the bytes array.");
		    paymentType.setValue(item);

		    //get the currency type
		    currencyType.setValue(stringSource.substring(index, index+=3));

		}
		catch(IndexOutOfBoundsException ex)
		{
			throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		}

		// Loops while at least three characters remain, leaving a final lone carriage return for
		// the terminator check.
		while( stringSource.length() > index + 2)
		{
		    fieldID = stringSource.substring(index, index+2); index += 2;

		    if (fieldID.equals("AY"))
		    {
			// "Sequence Number"
			try
			{
			    // The sequence number is one character and must be followed directly by AZ and
			    // four checksum characters; the case-insensitive comparison runs only when error
			    // detection is enabled in the configuration.
			    sequenceNumber = stringSource.substring(index, ++index);
			    fieldID = stringSource.substring(index, index+2); index += 2;
			    if (!fieldID.equals("AZ"))
				    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");

			    // aici se face update la checksum
			    checkSum = SIPMessage.checkSum(source, index);
			    String receivedCheckSum = stringSource.substring( index, index += 4 );
			    if ( configuration.getErrorDetectionMode() ) 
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
			 // Example with terminator |: for "BV12.50|" starting at 27, the id is BV and index
			 // moves to 29; the terminator is at 34, so length is 5 and the value is "12.50".
			 int position = stringSource.indexOf(configuration.getFieldTerminatorAsChar(), index);
			 if(position == -1)
				 throw new SIPException(2, "Field termitator missing after position: " + index + ".");

			 length = 0;
			 // Values longer than 255 characters are rejected before the lookup, for known and
			 // unknown ids alike.
			 if ( (length = (position - index)) > 255 )
				 throw new SIPException(2, "Field: " + fieldID + " is too long.");

			 SIPField field = (SIPField) fieldsHash.get(fieldID);

			 SIPIDField simpleIdField = (SIPIDField) field;
			 if(simpleIdField != null)
			 {
				 // A repeated known id is rejected; otherwise the value is stored and the cursor
				 // moves past the terminator.
				 if( simpleIdField.isSet() )
					 throw new SIPException(5, "Invalid field in Item Information Response: \"" + fieldID + "\" at position: " + index  + ".");
				 simpleIdField.setValue( stringSource.substring(index, index += length) );

				 ++index; //coteste field terminator
				 continue;
			 }
			 // Unknown ids are skipped by jumping past their terminator without storing the value.
			 index = position + 1;
		    } //end else
		} //while

		try
		{
		    //check to find if we have the message end ("\r")
		    String carriageReturn = stringSource.substring(index);
		    // Exactly one character, a carriage return (0x0D), must remain after the last field.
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
			// This loop visits every entry in fieldsHash, fixed fields included, so each entry's
			// isRequired result counts; the variable fields created as required are BV and AO.
			if ( item.isRequired() && (item.getValue() == null) )
			{
				 throw new SIPException(6, "Required field missing: " + fieldIDKey + ".");
			}
		}
	}


	/**
	 * Only the two-character keys can match ids read by the decoder, since the descriptive keys
	 * are longer. AA is created as optional, so decoding accepts a message without a patron
	 * identifier.
	 */
	private void fillHash(SIPConfiguration configuration)
	{
		fieldsHash.put("transaction date"       ,  transactionDate); //obligatoriu
		fieldsHash.put("fee type"               ,  feeType); //obligatoriu
		fieldsHash.put("payment type"           ,  paymentType); //obligatoriu

		fieldsHash.put("BH", currencyType); //obligatoriu
		fieldsHash.put("BV", feeAmount          =  new SIPIDField("BV", true, configuration.getFieldTerminatorAsChar())); //obligatoriu
		fieldsHash.put("AO", institutionID      =  new SIPIDField("AO", true, configuration.getFieldTerminatorAsChar())); //obligatoriu
		fieldsHash.put("AA", patronIdentifier   =  new SIPIDField("AA", false, configuration.getFieldTerminatorAsChar()));
		fieldsHash.put("AC", terminalPassword   =  new SIPIDField("AC", false, configuration.getFieldTerminatorAsChar()));
		fieldsHash.put("AD", patronPassword     =  new SIPIDField("AD", false, configuration.getFieldTerminatorAsChar()));
		fieldsHash.put("CC", feeIdentifier      =  new SIPIDField("CC", false, configuration.getFieldTerminatorAsChar()));
		fieldsHash.put("BK", transactionID      =  new SIPIDField("BK", false, configuration.getFieldTerminatorAsChar()));
	}


    public String fieldsToString()
	{
	    String result;

	    // Fixed fields come first, in header order, then the variable fields; this matches the
	    // order the decoder reads the header.
	    result = transactionDate.getCompleteFieldAsString() +
		     feeType.getCompleteFieldAsString() +
		     paymentType.getCompleteFieldAsString() +
		     currencyType.getCompleteFieldAsString() +
		     feeAmount.getCompleteFieldAsString() +
		     institutionID.getCompleteFieldAsString() +
		     patronIdentifier.getCompleteFieldAsString() +
		     terminalPassword.getCompleteFieldAsString() +
		     patronPassword.getCompleteFieldAsString() +
		     feeIdentifier.getCompleteFieldAsString() +
		     transactionID.getCompleteFieldAsString();

	    return result;
	}
    
    /**
     * Accepts the two-character ids and also the descriptive keys "transaction date", "fee type"
     * and "payment type"; a null or unrecognised key throws.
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

};
