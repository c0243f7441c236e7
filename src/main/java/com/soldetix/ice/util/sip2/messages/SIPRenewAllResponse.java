/*
 * Builds or parses a Renew All response, command "66". It holds an ok flag, renewed and unrenewed
 * counts, a transaction date, and institution, item, screen message and print line fields. The
 * byte-array constructor reads the fixed part by position, then terminator-delimited tagged fields
 * up to an optional sequence/checksum block and the final carriage return. It then rejects the
 * message if a required field is unset. fillHash registers every field in fieldsHash, which the
 * parser, fieldsToString and getFieldValue all use.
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
 * Class representing RENEW ALL response
 */
public class SIPRenewAllResponse extends SIPMessage
{
   //--- fixed size fields
   private SIPFixedField ok = new SIPFixedField( 0);
   private SIPFixedField renewedCount = new SIPFixedField( 1);
   private SIPFixedField unrenewedCount = new SIPFixedField( 5);
   private SIPFixedField transactionDate  = new SIPFixedField( 9);


   //--- variable size fields
   private SIPIDField institutionID;
   private SIPIDField renewedItems;
   private SIPIDField unrenewedItems;
   private SIPIDField screenMessage;
   private SIPIDField printLine;

   /**
    * Maps two-letter identifiers and the descriptive keys of the fixed fields ("ok", "renewed
    * count", "unrenewed count", "transaction date") to their field objects.
    */
   private Hashtable fieldsHash = new Hashtable();


   /**
    * constructor building the response message from its field values
    */
   public SIPRenewAllResponse( SIPConfiguration config, String ok, String renewed, String unrenewed, String transaction, String institutionID, String renewedItems, String unrenewedItems, String screenMsg, String printLine)
      throws SIPException
   {
      // The parsing constructor checks that a received message starts with the same "66".
      super( config, "66");

      // ok must be exactly "0" or "1"; the length check stops "01" from passing as a substring
      // match.
      if( ok==null || ok.length()!=1 || "01".indexOf( ok)==-1)
      {
         throw new SIPException( 5, SIPException.getMessage( 5) + ": \"ok\" required field missing or bad formatted in constructor");
      }

      // Only the length of 4 is enforced; the characters are not checked to be digits, and the
      // unrenewed count below follows the same rule.
      if( renewed==null || renewed.length()!=4)
      {
         throw new SIPException( 5, SIPException.getMessage( 5) + ": \"renewed count\" required field missing or bad formatted in constructor");
      }

      if( unrenewed==null || unrenewed.length()!=4)
      {
         throw new SIPException( 5, SIPException.getMessage( 5) + ": \"unrenewd count\" required field missing or bad formatted in constructor");
      }

      if( transaction==null || transaction.length()!=18)
      {
         throw new SIPException( 5, SIPException.getMessage( 5) + ": \"transaction date\" required field missing or bad formatted in constructor");
      }

      //--mandatory fields
      if( institutionID==null)
      {
         throw new SIPException( 5, SIPException.getMessage( 5) + ": \"institution id\" required field missing in constructor");
      }

      //---setting values for the fixed fields
      this.ok.setValue( ok);
      this.renewedCount.setValue( renewed);
      this.unrenewedCount.setValue( unrenewed);
      this.transactionDate.setValue( transaction);

      // The variable-size fields only exist after fillHash, so it has to precede the setValue
      // calls that follow.
      fillHash( config);

      //---setting mandatory variable sized fields
      this.institutionID.setValue( institutionID);

      //---setting optional variable sized field
      if( renewedItems!=null) this.renewedItems.setValue( renewedItems);
      if( unrenewedItems!=null) this.unrenewedItems.setValue( unrenewedItems);
      if( screenMsg!=null) this.screenMessage.setValue( screenMsg);
      if( printLine!=null) this.printLine.setValue( printLine);
   }


   /**
    * Constructor parsing the response message from a byte array.
    */
   public SIPRenewAllResponse( SIPConfiguration config, byte[] msg) throws SIPException
   {
      super( config, "66");

      if( msg==null)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
      }

      fillHash( config);

      String msgStr="";
      int i=0;
      try
      {
         // US-ASCII keeps char positions equal to byte offsets, which the checksum call relies on.
         msgStr = new String( msg, "US-ASCII");
      }
      catch( UnsupportedEncodingException e)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + e.getMessage());
      }

      //---- Parse the fixed fields.
      try
      {
         String tmp = msgStr.substring( i, i+=2);
         if( !tmp.equals("66"))
         {
            throw new SIPException( 1,  SIPException.getMessage( 5) + ": wrong message received to decode!");
         }

         // Start is read before i++, so this takes the single character after the command code.
         tmp = msgStr.substring( i++, i);
         if( "01".indexOf(tmp)==-1)
         {
            throw new SIPException( 5,  SIPException.getMessage( 5) + ": \"ok\" required field is bad formatted in constructor");
         }
         else ok.setValue( tmp);

         // Counts are taken as exactly four characters; a shorter message throws IndexOutOfBounds,
         // which is turned into code 2.
         renewedCount.setValue( msgStr.substring( i, i+=4));

         unrenewedCount.setValue( msgStr.substring( i, i+=4));

         // After this step i is 2+1+4+4+18 = 29, the start of the first tagged field.
         transactionDate.setValue( msgStr.substring( i, i+=18));
      }
      catch( IndexOutOfBoundsException e)
      {
         throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
      }

      //-- more fields avaiable
      while( msgStr.length()>i+2)
      {
         // Looping stops once two or fewer characters remain, leaving the final carriage return
         // for the check below.
         String fieldID = msgStr.substring( i, i+=2);

         //--- sequence number or checksum field
         if( fieldID.equals("AY"))
         {
            try
            {
               sequenceNumber = msgStr.substring( i++, i);

               fieldID = msgStr.substring( i, i+=2);

               if( !fieldID.equals("AZ"))
               {
                  throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
               }

               // Computed over the raw bytes with i just past "AZ". The four received characters
               // are compared case-insensitively, and only in error detection mode.
               checkSum = SIPMessage.checkSum( msg, i);
               String receivedCheckSum = msgStr.substring( i, i+=4);

               if( config.getErrorDetectionMode() && checkSum.compareToIgnoreCase( receivedCheckSum)!=0)
               {
                  throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
               }
               // Goes back to the loop test, which normally exits because only the carriage return
               // remains.
               continue;
            }
            catch( IndexOutOfBoundsException e)
            {
               throw new SIPException( 2,  SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
            }
         }
         // Every field in this response is terminator-delimited, so there is no special
         // single-character case here.
         int idx = msgStr.indexOf( config.getFieldTerminatorAsChar(), i);
         if( idx==-1)
         {
            throw new SIPException( 2, "Field termitator missing after position: " + i + ".");
         }

         int lungime = 0;
         // Values longer than 255 characters up to the terminator are rejected.
         if(( lungime = (idx-i))>255)
         {
            throw new SIPException( 2, "Field: " + fieldID + " is too long.");
         }

         SIPField field = (SIPField) fieldsHash.get( fieldID);
         SIPIDField aField = (SIPIDField)field;

         if( aField!=null)
         {
            // A repeated known identifier is rejected rather than overwriting the earlier value.
            if( aField.isSet())
            {
               throw new SIPException( 5, "Invalid field in Item Information Response: \"" + fieldID + "\" at position: " + i + ".");
            }
            aField.setValue( msgStr.substring( i, i+=lungime));
            // Steps over the terminator unconditionally, since all identifier fields here are
            // built with one.
            i++;
         }
         else
         {
            // An unknown identifier's value and terminator are skipped. Example: "XYab|" with i at
            // 'a' gives idx at '|', so i moves past it.
            i = idx + 1;
         }

      }

      //--- to eliminate the last \r
      try
      {
         // What is left must be exactly one 0x0d character, or the message is rejected.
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
         // Enumeration order of a Hashtable is unspecified, so when several fields are missing,
         // which one is named may vary.
         String key = (String)e.nextElement();
         SIPField aField = (SIPField)fieldsHash.get( key);

         if( aField.isRequired() && aField.getValue()==null)
         {
            throw new SIPException( 6,
                                    "required field missing: " + key + ".");
         }
      }

   }

   /**
    * Only AO is built with true; BM, BN, AF and AG are built with false. The mandatory check in
    * the parser reads isRequired().
    */
   private void fillHash( SIPConfiguration config)
   {
      fieldsHash.put( "ok", ok);
      fieldsHash.put( "renewed count", renewedCount);
      fieldsHash.put( "unrenewed count", unrenewedCount);
      fieldsHash.put( "transaction date", transactionDate);

      fieldsHash.put( "AO", institutionID = new SIPIDField( "AO", true, config.getFieldTerminatorAsChar()));

      fieldsHash.put( "BM", renewedItems = new SIPIDField( "BM", false, config.getFieldTerminatorAsChar()));
      fieldsHash.put( "BN", unrenewedItems = new SIPIDField( "BN", false, config.getFieldTerminatorAsChar()));

      fieldsHash.put( "AF", screenMessage = new SIPIDField( "AF", false, config.getFieldTerminatorAsChar()));
      fieldsHash.put( "AG", printLine = new SIPIDField( "AG", false, config.getFieldTerminatorAsChar()));
   }

   /**
    * Unlike the request, this output ends with one extra field terminator after the print line.
    */
   public String fieldsToString()
   {
      return ok.getCompleteFieldAsString()
                      + renewedCount.getCompleteFieldAsString()
                      + unrenewedCount.getCompleteFieldAsString()
                      + transactionDate.getCompleteFieldAsString()

                      + institutionID.getCompleteFieldAsString()
                      + renewedItems.getCompleteFieldAsString()
                      + unrenewedItems.getCompleteFieldAsString()

                      + screenMessage.getCompleteFieldAsString()
                      + printLine.getCompleteFieldAsString()
                      + configuration.getFieldTerminatorAsChar();
   }

   /**
    * Keys may be two-letter identifiers or the descriptive fixed-field keys; null or unknown keys
    * throw code 5.
    */
   public String getFieldValue( String fieldIdentifier) throws SIPException
   {
      if( fieldIdentifier==null)
      {
         throw new SIPException( 5, "Invalid field identifier.");
      }
      SIPField aField = (SIPField)fieldsHash.get( fieldIdentifier);
      if( aField!=null) return aField.getValue();
      else throw new SIPException( 5, "Invalid field identifier: " + fieldIdentifier);
   }

}
