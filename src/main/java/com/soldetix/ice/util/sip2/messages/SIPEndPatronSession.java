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

/**
 * A class for the End Patron Session message.
 *
 */
public class SIPEndPatronSession extends SIPMessage
{

	//fixed fields
	/** Static length of 18 characters; The date and time of the transaction */
	private SIPFixedField transactionDate = new SIPFixedField(0);

	//variable fields
	/** Institution ID; Required */
	private SIPIDField institutionID;
	/** Patron ID; Required */
	private SIPIDField patronIdentifier;
	/** Terminal password; Optional */
	private SIPIDField terminalPassword;
	/** Patron password; Optional */
	private SIPIDField patronPassword;
	
    //table containing the fields
    private Hashtable fieldsHash = new Hashtable();

   /**
    * Constructor that builds an EndPatronSession message from the specified values
    * @param conf			  configuration object
	* @param transactionDate  date of the transaction must be 18 chars long
    * @param institutionID 	  ID of the institution
    *                         required
    * @param patronIdentifier patron ID
    *                         required
    * @param terminalPassword terminal's password
    * @param patronPassword   patron's password
    * @exception SIPException one or more required fields are missing or bad formatted
    * @see com.soldetix.ice.util.sip2.SIPMessage#SIPMessage
    */
   public SIPEndPatronSession(SIPConfiguration conf,
					    String transactionDate,
					    String institutionID,    
                        String patronIdentifier,
                        String terminalPassword,
                        String patronPassword
   ) throws SIPException
   {
	    // Message identifier "35"; the byte constructor expects these two characters first.
	    super(conf, "35");
   		
   		//check some fields
		if(transactionDate==null || transactionDate.length()!= 18)
		throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" in constructor");
		
		if(institutionID == null)
    	throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" in constructor");
    	
    	if(patronIdentifier == null)
     	throw new SIPException(5, SIPException.getMessage(5) + ": \"patron identifier\" in constructor");

  	    // set the values for the fixed fields
		this.transactionDate.setValue(transactionDate);
  	    
		// fill the hashtable with the content of the message
		fillHash(conf);
				
		// These fields exist only after fillHash, so the setValue calls must follow it.
		this.institutionID.setValue(institutionID);
		this.patronIdentifier.setValue(patronIdentifier);
		if(terminalPassword!=null)			
    		this.terminalPassword.setValue(terminalPassword);
		if(patronPassword!=null)			
    		this.patronPassword.setValue(patronPassword);
    	
   }

    
   /**
    * Constructor that builds an EndPatronSession message from a string of bytes.
    * @param conf configuration object
    * @param asciiData an array of bytes to be decoded
    * @exception SIPException one or more required fields are missing
    * @see com.soldetix.ice.util.sip2.SIPMessage#SIPMessage
    */
   public SIPEndPatronSession(SIPConfiguration conf, byte[] asciiData) throws SIPException
   {
       super(conf, "35");
       
       int pos;
       String sPos, temp;
       
       if(asciiData == null) {
         throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
       }
              		
		// fill the hashtable with the content of the message
		fillHash(conf);

	   sPos = "";
       pos = 0;
	   
	   // parse the asciiData
	   try {
        // Decoding as US-ASCII keeps string positions equal to byte offsets, which checkSum relies
        // on.
        sPos = new String(asciiData, "US-ASCII");
        
		//parse the fixed fields
		temp = sPos.substring(pos, pos+2);
		pos += 2;
	
		//check the command type
		if(!temp.equals("35"))
		throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");

		//parse transaction date fixed field
		this.transactionDate.setValue(sPos.substring(pos, pos+18));
		// The variable fields start at position 20, after 2 characters of command and 18 of date.
		pos += 18;
	   } catch (UnsupportedEncodingException usee) {
	     throw new SIPException(2, SIPException.getMessage(2) + usee.getMessage());
	   } catch (IndexOutOfBoundsException ioobE) {
	     throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
	   }	
		
       //parse the variable fields of the message
       while(sPos.length() > pos+2)
       {
            temp = sPos.substring(pos, pos+2);
            pos += 2;
        	if(temp.equals("AY")) {
               try {
                //sequence number
                sequenceNumber = sPos.substring(pos, pos+1);
                pos++;
                //check sum
                temp = sPos.substring(pos, pos+2);
                pos += 2;
                if(!temp.equals("AZ")) {
                    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
                }
                // check the sum
                checkSum = checkSum(asciiData, pos);
	            pos += 4;
		   	    temp = sPos.substring(pos-4, pos);
	          	if(conf.getErrorDetectionMode() && checkSum.compareToIgnoreCase(temp) != 0) {
                    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
          	    }
               } catch (IndexOutOfBoundsException ioobE) {
                 throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
               }	
           		continue;
            }           		
			// Every field in this message ends with the terminator, so there are no fixed-width
			// cases.
			int pos1 = sPos.indexOf(conf.getFieldTerminatorAsChar(), pos);
			if(pos1 == -1) {
				throw new SIPException(2, 
							   		   "Field termitator missing after position: " + pos + ".");
			}else {
				int size =0;
				// A value longer than 255 characters is rejected.
				if((size = (pos1-pos)) > 255)
					throw new SIPException(2, 
							   			   "Field: " + temp + " is too long.");
			}     		           	  	

           SIPField tempField   = (SIPField)fieldsHash.get(temp);
		   SIPIDField tempIDField = (SIPIDField) tempField;
           // An unknown identifier is skipped together with its value and terminator.
           if(tempIDField != null) {
         	 // A field that repeats is rejected. The message text names another message type.
         	 if(tempIDField.isSet())
              	throw new SIPException(5, "Invalid field in Item Information Response: \"" + temp + "\" at position: " + pos + ".");
		 	 // This moves pos to the terminator and extracts the value in one step; pos++ then
		 	 // steps past the terminator.
		 	 temp = sPos.substring(pos, pos+=(pos1-pos));
		 	      
		 	 tempIDField.setValue(temp);
		 	 pos++;			 	      
           } else
             pos = pos1 + 1;
       }
       
       //parse the message terminator
		try {
	       temp = sPos.substring(pos);
		   // After the fields, exactly one carriage return (byte 13) must remain.
		   if(temp.length() != 1 || !temp.equals(new String(new byte[]{(byte)13}, "US-ASCII")))
				throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
		} catch (IndexOutOfBoundsException ioobE) {
		  throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
		} catch (UnsupportedEncodingException usee) {
		  throw new SIPException(2, SIPException.getMessage(2) + usee.getMessage());
		}
		
        //check if the all of required fields are set
        for(Enumeration e = fieldsHash.keys(); e.hasMoreElements();) {
        	String key = (String)e.nextElement();
        	SIPField obj = (SIPField)fieldsHash.get(key);
        	// Only AO and AA are required among the variable fields.
        	if(obj.isRequired() && obj.getValue() == null)
        	  throw new SIPException(6, "Required field missing: " + key + ".");
        }
   }

   /**
    * Method that stores references to the fields.     
	* @param conf configuration
    */ 
   private void fillHash(SIPConfiguration conf){    
		//fixed fields
		fieldsHash.put("transaction date", transactionDate);

		//variable fields
		fieldsHash.put("AO", institutionID=new SIPIDField("AO", true, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AA", patronIdentifier=new SIPIDField("AA", true, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AC", terminalPassword=new SIPIDField("AC", false, conf.getFieldTerminatorAsChar()));
		fieldsHash.put("AD", patronPassword=new SIPIDField("AD", false, conf.getFieldTerminatorAsChar()));        								
   }

   /**
    * Method that returns all fields of the message as a string.
    * @return the string containing all the fields
    * @see com.soldetix.ice.util.sip2.SIPMessage#fieldsToString
    */
 	@Override
 	public String fieldsToString()
	{
        // The output order is the date, then AO, AA, AC and AD.
        return transactionDate.getCompleteFieldAsString() + 
			         institutionID.getCompleteFieldAsString()   +
			         patronIdentifier.getCompleteFieldAsString()+ 
			         terminalPassword.getCompleteFieldAsString()+
			         patronPassword.getCompleteFieldAsString();
	}

 	/**
	* Method that returns the value of a specific field.
	* @param fieldIdentifier identifier of the field
	* @return the value of the field
	* @exception SIPException field was not found in the message
	* @see com.soldetix.ice.util.sip2.SIPMessage#getFieldValue
	*/
 	@Override
 	public String getFieldValue(String fieldIdentifier) throws SIPException 
	{
   	 	if(fieldIdentifier == null)
   	 	throw new SIPException(5, "Invalid field identifier.");
   	 		
   	 	SIPField obj = (SIPField)fieldsHash.get(fieldIdentifier);

   	 	if(obj != null)
   	 		return obj.getValue();
   	 	else 
	 		throw new SIPException(5, "Invalid field identifier: " + fieldIdentifier);
	}
   
}
