/*
 * Builds or parses a Renew All request, command "65". One constructor checks and stores values
 * passed in by the caller. The other decodes a byte array: it reads the fixed transaction date,
 * then identifier-tagged fields up to an optional sequence and checksum block. It rejects a
 * message without a final carriage return or with a required field unset. Both constructors
 * register their fields in fieldsHash through fillHash, which serialisation and getFieldValue then
 * read.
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

/**
 * Class representing RENEW ALL Request message
 */
public class SIPRenewAll extends SIPMessage
{
   //--- fixes size fields
   private SIPFixedField transactionDate = new SIPFixedField( 0);

   //--- variable size, but required fields
   private SIPIDField institutionID;
   private SIPIDField patronIdentifier;


   //--- not required fields
   private SIPIDField patronPassword;
   private SIPIDField terminalPassword;
   private SIPIDField feeAcknowledged;


   /**
    * Keys are two-letter field identifiers, plus "transaction date" for the fixed field, so the
    * parser and getFieldValue share one lookup table.
    */
   private Hashtable fieldsHash = new Hashtable();

   public SIPRenewAll( SIPConfiguration config,
                       String transactionDate,
                       String instID,
                       String patronID,
                       String patronPassw,
                       String terminalPassw,
                       String fee
                      ) throws SIPException
   {
      // The parsing constructor rejects any message whose first two characters differ from this
      // same "65".
      super( config, "65");

      // Only the length of 18 is checked; the date's characters are not validated.
      if( transactionDate==null || transactionDate.length()!=18)
      {
         throw new SIPException( 5,  SIPException.getMessage( 5) + ": "
                                 + "\"transaction date\"" + " required field missing or bad formatted in constructor");
      }

      if( instID==null)
      {
         throw new SIPException( 5,  SIPException.getMessage( 5) + ": "
                                 + "\"institution id\"" + " required field missing in constructor");
      }
      if( patronID==null)
      {
         throw new SIPException( 5,  SIPException.getMessage( 5) + ": "
                                 + "\"patron identifier\"" + " required field missing in constructor");
      }

      //---- set the fixed fields values
      this.transactionDate.setValue( transactionDate);

      // The variable-size fields are created inside fillHash, so it must run before the setValue
      // calls below or they would hit null references.
      fillHash( config);


      //---- set the variable size good position fields values
      this.institutionID.setValue( instID);
      this.patronIdentifier.setValue( patronID);

      // Optional values passed as null leave their field unset.
      if( patronPassw!=null) this.patronPassword.setValue( patronPassw);
      if( terminalPassw!=null) this.terminalPassword.setValue( terminalPassw);

      if( fee!=null)
      {
         // Example: "Y" or "n" passes; "YN" fails the length test; "x" fails the lookup in "YNyn".
         if( fee.length()!=1 || "YNyn".indexOf(fee)==-1)
         {
            throw new SIPException( 5,  SIPException.getMessage( 5) + ": "
                                    + "\"fee acknowledged\"" + " in constructor");
         }
         else this.feeAcknowledged.setValue( fee);
      }
   }

   /*
   * This constructor will parse the supplied byte array as a SIP message.
   * It will throw the SIPException if any error occurs.
   *
   * @param    config       The configuration being used.
   * @param    msg          The byte array representing a SIP message.
   * @exception      SIPException   is thrown if any error occurs.
   */
   public SIPRenewAll( SIPConfiguration config, byte[] msg) throws SIPException
   {
      super( config, "65");

      if( msg==null)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
      }

      fillHash( config);

      String msgStr="";
      int i=0;
      try
      {
         // US-ASCII maps one byte to one char, so string index i is also the byte offset later
         // handed to checkSum.
         msgStr = new String( msg, "US-ASCII");
      }
      catch( UnsupportedEncodingException e)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + e.getMessage());
      }

      //---- Parse the "transaction date" fixed fields.
      try
      {
         // Java evaluates the start index before i+=2 runs, so with i=0 this reads chars 0..1 and
         // leaves i=2; the date read then covers chars 2..19 and leaves i=20.
         String tmp = msgStr.substring( i, i+=2);
         if( !tmp.equals("65"))
         {
            throw new SIPException( 1,  SIPException.getMessage( 5) + ": wrong message received to decode!");
         }

         transactionDate.setValue( msgStr.substring( i, i+=18));

      }
      catch( IndexOutOfBoundsException e)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
      }

      //-- more fields avaiable
      while( msgStr.length()>i+2)
      {
         // The loop runs while more than two characters remain after i, so a lone trailing
         // carriage return ends it.
         String fieldID = msgStr.substring( i, i+=2);

         //--- sequence number or checksum field
         if( fieldID.equals("AY"))
         {
            try
            {
               // i++ supplies i as start and i+1 as end, giving the one-character sequence number.
               sequenceNumber = msgStr.substring( i++, i);

               fieldID = msgStr.substring( i, i+=2);

               if( !fieldID.equals("AZ"))
               {
                  throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
               }

               // The checksum is computed from the raw bytes with i just past "AZ". The four
               // received characters are compared case-insensitively, and only when error
               // detection mode is on.
               checkSum = SIPMessage.checkSum( msg, i);

               String receivedCheckSum = msgStr.substring( i, i+=4);

               if( config.getErrorDetectionMode() && checkSum.compareToIgnoreCase( receivedCheckSum)!=0)
               {
                  throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
               }
               // Returns to the loop test; in a well-formed message only the terminator is left,
               // so the loop exits.
               continue;
            }
            catch( IndexOutOfBoundsException e)
            {
               throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
            }
         }
         int idx=0;
         // BO has no terminator, so idx=i+1 makes its length exactly one character.
         if( fieldID.equals("BO")) idx = i+1; //-- treat 1 char *field* <BO>
         else idx = msgStr.indexOf( config.getFieldTerminatorAsChar(), i);
         if( idx==-1)
         {
            throw new SIPException( 2, "Field termitator missing after position: " + i + ".");
         }

         int lungime = 0;
         // lungime is the value length up to the terminator; values over 255 characters are
         // rejected.
         if(( lungime = (idx-i))>255)
         {
            throw new SIPException( 2, "Field: " + fieldID + " is too long.");
         }

         SIPField field = (SIPField) fieldsHash.get( fieldID);

         SIPIDField aField = (SIPIDField)field;

         if( aField!=null)
         {
            // A known identifier appearing twice is rejected instead of overwriting the first
            // value.
            if( aField.isSet())
            {
               throw new SIPException( 5, "Invalid field: \"" + fieldID + "\" at position: " + i+ ".");
            }

            String str = msgStr.substring( i, i+=lungime);
            // For BO, str is a single character here, so indexOf only matches y, n, Y or N.
            if( fieldID.equals("BO") && "ynYN".indexOf( str)==-1)//-- validate 1 char *field* <BO>
            {
               throw new SIPException( 5, "Invalid field: \"" + fieldID + "\" at position: " + i + ".");
            }
            aField.setValue( str);

            // After the value, i stands where a terminator would be, and it is stepped over only
            // for fields that report having one.
            if( aField.hasTerminator()) i++;
         }
         else i = idx+1; //-- skip the value and terminator of a field not known here

      }

      //--- to eliminate the last \r
      try
      {
         // Everything after the loop must be exactly one 0x0d char; "" or "x\r" are rejected.
         String last = msgStr.substring( i);
         if( last.length()!=1 || !last.equals( new String( new byte[]{0x0d}, "US-ASCII")))
         {
            throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
         }
      }
      catch( IndexOutOfBoundsException e)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
      }
      catch( UnsupportedEncodingException e)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + e.getMessage());
      }


      //--- checking if all the required fields are set
      for( Enumeration e=fieldsHash.keys(); e.hasMoreElements();)
      {
         // Hashtable enumeration order is unspecified, so when several required fields are
         // missing, which one is reported can vary.
         String key = (String)e.nextElement();
         SIPField aField = (SIPField)fieldsHash.get( key);

         if( aField.isRequired() && aField.getValue()==null)
         {
            throw new SIPException( 6,
                                    "Mandatory field missing: " + key + ".");
         }
      }

   }

   /**
    * AO and AA are built with true and the other identifier fields with false; the final mandatory
    * check reads isRequired(). BO is built without a terminator character.
    */
   private void fillHash( SIPConfiguration config)
   {
      fieldsHash.put( "transaction date", transactionDate);

      fieldsHash.put( "AO", institutionID = new SIPIDField(
                         "AO", true, config.getFieldTerminatorAsChar()));
      fieldsHash.put( "AA", patronIdentifier = new SIPIDField(
                         "AA", true, config.getFieldTerminatorAsChar()));

      fieldsHash.put( "AD", patronPassword = new SIPIDField(
                         "AD", false, config.getFieldTerminatorAsChar()));

      fieldsHash.put( "AC", terminalPassword = new SIPIDField(
                         "AC", false, config.getFieldTerminatorAsChar()));

      fieldsHash.put( "BO", feeAcknowledged = new SIPIDField( "BO", false ));
   }

   /**
    * Concatenation order here fixes the order of the fields in the outgoing text.
    */
   public String fieldsToString()
   {
      return transactionDate.getCompleteFieldAsString() +
      institutionID.getCompleteFieldAsString() +
      patronIdentifier.getCompleteFieldAsString() +
      patronPassword.getCompleteFieldAsString() +
      terminalPassword.getCompleteFieldAsString() +
      feeAcknowledged.getCompleteFieldAsString();
   }

   /**
    * Accepts the two-letter identifiers or "transaction date". A null or unregistered key throws
    * code 5 rather than returning null.
    */
   public String getFieldValue( String fieldIdentifier) throws SIPException
   {
      if( fieldIdentifier==null)
      {
         throw new SIPException( 5, "Invalid field identifier.");
      }
      SIPField aField = (SIPField)fieldsHash.get( fieldIdentifier);
      if( aField!=null)
      {
         return aField.getValue();
      }
      else
      {
         throw new SIPException( 5, "Invalid field identifier: " + fieldIdentifier);
      }
   }
}
