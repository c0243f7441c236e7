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

/*

Patron Status Request

23

Request Patron Status
Verifies patron status and identity


Patron ID, terminal password, patron password required

Request Patron Status is used to verify that a patron ID and password
are valid/correct.

*/


public class SIPPatronStatusRequest extends SIPMessage {


   private SIPFixedField language;
   private SIPFixedField transactionDate;
   private SIPIDField institutionID;
   private SIPIDField patronIdentifier;
   private SIPIDField terminalPassword;
   private SIPIDField patronPassword;
   private Hashtable fieldsHash;


   /**
    * Constructor
    *
    * @param config - the SIPConfiguration Object
    * @param language                - three digit language code, "000" to "027"
    * @param transactionDate         - 18 character transaction date
    * @param institutionID           - the institution id
    * @param patronIdentifier        - the patron identifier
    * @param terminalPassword        - the terminal password, may be null
    * @param patronPassword          - the patron password, may be null
    * @exception SIPException        - if an error occurs. A message will be provided
    */

   public SIPPatronStatusRequest(SIPConfiguration config,
         String language,
         String transactionDate,
          String institutionID,
          String patronIdentifier,
                                 String terminalPassword,
                                 String patronPassword) throws SIPException {

      super(config, "23");
      fieldsHash = new Hashtable();

      // Fixed-field offsets after the command code: language at 0 (3 chars), transaction date at 3
      // (18 chars); there is no summary in this message.
      this.language = new SIPFixedField(0);
      this.transactionDate = new SIPFixedField(3);

      // Lexicographic range check on a three-character string, so non-digit values like "01Z" also
      // pass.
      if ( language == null || language.length() != 3 || language.compareTo("000") < 0 || language.compareTo("027") > 0 )
         throw new SIPException(5, SIPException.getMessage(5)
            +": \"language\" required field missing or bad formatted in constructor");

      if ( transactionDate == null || transactionDate.length() != 18 ) {

         throw new SIPException(5, SIPException.getMessage(5)
            +": \"transaction date\" required field missing or bad formatted in constructor");
      }

      if ( institutionID == null ) {
         throw new SIPException(5, SIPException.getMessage(5)
            +": \"institution id\" required field missing in constructor");
      }
      if ( patronIdentifier == null ) {
         throw new SIPException(5, SIPException.getMessage(5)
            +": \"patron identifier\" required field missing in constructor");
      }

      this.language.setValue(language);
      this.transactionDate.setValue(transactionDate);
      // fillHash creates the ID-field objects, so it must run before they are assigned below.
      fillHash(config);

      this.institutionID.setValue(institutionID);
      this.patronIdentifier.setValue(patronIdentifier);

      // Both passwords are marked required in fillHash, yet this constructor allows null and
      // leaves them unset; only the byte decoder enforces them.
      if ( terminalPassword != null )
        this.terminalPassword.setValue(terminalPassword);
      if ( patronPassword != null )
        this.patronPassword.setValue(patronPassword);

   }

   /**
    * Constructor
    *
    * @param config - the SIPConfiguration Object
    * @param message - the raw bytes of the message to decode
    * @exception SIPException        - if an error occurs. A message will be provided
    */

   public SIPPatronStatusRequest(SIPConfiguration config, byte[] message) throws SIPException {

      super(config, "23");

      if(message == null) {
         throw new SIPException(2, SIPException.getMessage(2)
            +"Invalid sequence of bytes passed to constructor.");
      }
      fieldsHash = new Hashtable();
      this.language = new SIPFixedField(0);
      this.transactionDate = new SIPFixedField(3);
      fillHash(config);

      String m = "";
     int p = 0;
      try {

         m = new String(message, "US-ASCII");

         // Go through fixed fields
         int  previousPos = p;
         // Variable fields start at position 23: the 2-char code, then 3 for language and 18 for
         // the date.
         String tmp = m.substring(previousPos, (p+=2));
         if ( tmp.equals("23") ) {
            previousPos = p;
            this.language.setValue(m.substring(previousPos, (p += 3)));
            previousPos = p;
            this.transactionDate.setValue(m.substring(previousPos, (p += 18)));
         } else throw new SIPException(1, SIPException.getMessage(5)
            +": wrong message received to decode!");

      } catch(IndexOutOfBoundsException e) {
          throw new SIPException(2, SIPException.getMessage(2)+"Invalid sequence of bytes passed to constructor.");
      } catch(UnsupportedEncodingException e) {
         throw new SIPException(2, SIPException.getMessage(2)+e.getMessage());
      }

      // The loop leaves at least the final terminator character unread, for the check after it.
      while (m.length() > p+2) {
         int previousPos=p;
         String tmp = m.substring(previousPos, (p+=2));

         if ( tmp.equals("AY") ) {
            try {
               sequenceNumber = m.substring(p++, p);
               previousPos = p;
               tmp = m.substring(previousPos, (p+=2));
               if ( tmp.equals("AZ") ) {
                  // Checksum covers the bytes up to and including "AZ"; it is enforced only in
                  // error detection mode, and the case of the hex digits is ignored.
                  checkSum = SIPMessage.checkSum(message, p);
                  previousPos = p;
                  tmp = m.substring(previousPos, (p+=4));
                  if( config.getErrorDetectionMode() && (checkSum.compareToIgnoreCase(tmp) != 0) )
                     throw new SIPException(2, SIPException.getMessage(2)+"Invalid sequence of bytes passed to constructor - invalid checksum.");
               } else
                  throw new SIPException(2, SIPException.getMessage(2)+"Invalid sequence of bytes passed to constructor - Checksum field missing.");
            } catch(IndexOutOfBoundsException e) {
               throw new SIPException(2, SIPException.getMessage(2)+"Invalid sequence of bytes passed to constructor.");
            }
            continue;
         }

         int nextDelimiterPos = m.indexOf(config.getFieldTerminatorAsChar(), p);
         if ( nextDelimiterPos == -1 )
            throw new SIPException(2, "Field termitator missing after position: "+p+".");
         int fieldLength = 0;
         if ( (fieldLength = nextDelimiterPos-p) > 255 )
            throw new SIPException(2, "Field: "+tmp+" is too long.");

         SIPIDField f = (SIPIDField)fieldsHash.get(tmp);
         // Unrecognised identifiers are skipped together with their value and delimiter.
         if ( f != null ) {
            if ( f.isSet() )
               throw new SIPException(5, "Invalid field in Item Information Response: "+"\""+tmp+"\" at position: "+p+".");
            previousPos = p;
            p += fieldLength;
            f.setValue(m.substring(previousPos, p));
            p++;  // advance to the next character, bypassing the delimiter
         } else {
            p += fieldLength + 1;
         }

      }

      try {
         String lastItem = m.substring(p);

         // Exactly one trailing carriage return (byte 13) must be left after the fields.
         if ( (lastItem.length() != 1) || !lastItem.equals(new String(new byte[] { 13 }, "US-ASCII")) ) {
            throw new SIPException(2, SIPException.getMessage(2)
               +"Invalid sequence of bytes passed to constructor - Message terminator missing.");
         }
      } catch(IndexOutOfBoundsException e) {
          throw new SIPException(2, SIPException.getMessage(2)+"Invalid sequence of bytes passed to constructor.");
      }catch(UnsupportedEncodingException e) {
         throw new SIPException(2, SIPException.getMessage(2)+e.getMessage());
      }

      // verify if all required fields have been set

      Enumeration en = fieldsHash.keys();
      while(en.hasMoreElements()) {
          String key = (String)en.nextElement();
          SIPField value = (SIPField)fieldsHash.get(key);
          if((value.isRequired()) && value.getValue() == null) {
             throw new SIPException(6, "Required field missing: "+key+".");
          }
      }
   }

   /**
    * fill the fields hash with all known types of fields for the current message.
    *
    * @param c - the SIPConfiguration Object
    */
   private void fillHash(SIPConfiguration c) {

      fieldsHash.put("language", language);
      fieldsHash.put("transaction date", transactionDate);
      fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, c.getFieldTerminatorAsChar()) );
      fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true, c.getFieldTerminatorAsChar()) );
      // Unlike Patron Information, both passwords are required here.
      fieldsHash.put("AC", terminalPassword = new SIPIDField("AC", true, c.getFieldTerminatorAsChar()) );
      fieldsHash.put("AD", patronPassword = new SIPIDField("AD", true, c.getFieldTerminatorAsChar()) );

   }


   /**
    * @return the fields of the message as a string
    */

   public String fieldsToString() {
      String fieldsPresent = "";

      // Output order is fixed: language, date, AO, AA, AC, AD.
      fieldsPresent = language.getCompleteFieldAsString() + transactionDate.getCompleteFieldAsString()
         + institutionID.getCompleteFieldAsString()
         + patronIdentifier.getCompleteFieldAsString()
         + terminalPassword.getCompleteFieldAsString()
         + patronPassword.getCompleteFieldAsString();

      return fieldsPresent;
   }

   /**
    * @param fieldIdentifier         - the identifier of the field
    * @return                        the value of a certain field with the given fieldIdentifier
    */

   public String getFieldValue(String fieldIdentifier) throws SIPException {

      if ( fieldIdentifier == null ){
         throw new SIPException(5, "Invalid field identifier.");
      } else {
         SIPField f = (SIPField)fieldsHash.get(fieldIdentifier);
         if ( f != null ) {
            return f.getValue();
         }
      }

      throw new SIPException(5, "Invalid field identifier: "+fieldIdentifier);
   }
}
