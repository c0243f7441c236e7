/*
 * Builds and decodes SIP2 checkin response messages, whose command code is "10". The first
 * constructor checks caller-supplied values and stores them in field objects. The second
 * constructor parses raw bytes in stages: a fixed header, a loop over two-letter field codes
 * (including the AY/AZ sequence and checksum trailer), the trailing carriage return, and finally a
 * check for required fields. Both constructors call fillHash before touching any variable field,
 * because fillHash creates those fields and registers every field in fieldsHash. The parse loop
 * and getFieldValue then share fieldsHash.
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

public class SIPCheckinResponse extends SIPMessage
{

   /**
    * Fixed-position fields, created when the object is constructed, so they exist before fillHash
    * runs.
    */
   private SIPFixedField ok = new SIPFixedField(0);
   private SIPFixedField resensitize = new SIPFixedField(3);
   private SIPFixedField magneticMedia = new SIPFixedField(2);
   private SIPFixedField alert = new SIPFixedField(3);
   private SIPFixedField transactionDate = new SIPFixedField(4);

   /**
    * Variable fields stay null until fillHash creates them, so setting one before fillHash would
    * throw a NullPointerException.
    */
   private SIPIDField institutionID = null;
   private SIPIDField itemIdentifier = null;
   private SIPIDField permanentLocation = null;
   private SIPIDField titleIdentifier = null;
   private SIPIDField sortBin = null;
   private SIPIDField patronIdentifier = null;
   private SIPIDField mediaType = null;
   private SIPIDField itemProperties = null;
   private SIPIDField screenMessage = null;
   private SIPIDField printLine = null;

   /**
    * Maps descriptive names (for fixed fields) and two-letter codes (for variable fields) to the
    * same field objects. The parse loop, the required-field check and getFieldValue all look
    * fields up here.
    */
   private Hashtable fieldsHash = new Hashtable();

   public SIPCheckinResponse(SIPConfiguration conf,
                             String ok,
                             String resensitize,
                             String magneticMedia,
                             String alert,
                             String transactionDate,
                             String institutionID,
                             String itemIdentifier,
                             String permanentLocation,
                             String titleIdentifier,
                             String sortBin,
                             String patronIdentifier,
                             String mediaType,
                             String itemProperties,
                             String screenMessage,
                             String printLine
                             ) throws SIPException
   {
      super(conf, "10");

      // Exception for required fixed fields
      if(ok == null || ok.length() != 1 || "01".indexOf(ok) == -1)
        throw new SIPException(5, SIPException.getMessage(5) + ": \"ok\" required field missing or bad formatted in constructor");

      // Each single-character check tests the length before indexOf, because indexOf matches
      // substrings: "YN" would otherwise pass against "YNyn".
      if(resensitize == null || resensitize.length() != 1 || "YNyn".indexOf(resensitize) == -1 )
         throw new SIPException(5, SIPException.getMessage(5) + ": \"resensitize\" required field missing or bad formatted in constructor");

      if(magneticMedia == null  || magneticMedia.length() != 1 || "YNUynu".indexOf(magneticMedia) == -1 )
         throw new SIPException(5, SIPException.getMessage(5) + ": \"magneticMedia\" required field missing or bad formatted in constructor");

      if(alert == null || alert.length() != 1 || "YNyn".indexOf(alert) == -1 )
        throw new SIPException(5, SIPException.getMessage(5) + ": \"alert\" required field missing or bad formatted in constructor");

      // Only the length of the date is checked, exactly 18 characters; its contents are not
      // validated.
      if(transactionDate == null || transactionDate.length() != 18 )
        throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" required field missing or bad formatted in constructor");

      // Exception for mandatory non fixed fields
      if(institutionID == null)
        throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" required field missing in constructor");

      if(itemIdentifier == null)
        throw new SIPException(5, SIPException.getMessage(5) + ": \"item identifier\" required field missing in constructor");

      if(permanentLocation == null)
        throw new SIPException(5, SIPException.getMessage(5) + ": \"permanent location\" required field missing in constructor");

      // Set field values
      this.ok.setValue(ok);
      this.resensitize.setValue(resensitize);
      this.magneticMedia.setValue(magneticMedia);
      this.alert.setValue(alert);
      this.transactionDate.setValue(transactionDate);
      // Must come after the fixed fields are set and before any variable field is set, since it
      // creates the variable field objects.
      fillHash(conf);
      this.institutionID.setValue(institutionID);
      this.itemIdentifier.setValue(itemIdentifier);
      this.permanentLocation.setValue(permanentLocation);
      // Optional fields left null stay unset rather than being given an empty value.
      if(titleIdentifier != null)
         this.titleIdentifier.setValue(titleIdentifier);
      if(sortBin != null)
         this.sortBin.setValue(sortBin);
      if(patronIdentifier != null)
         this.patronIdentifier.setValue(patronIdentifier);
      if(mediaType != null)
      {
         // The media type must be exactly three characters because the parser reads it as three
         // characters after "CK", with no terminator.
         if(mediaType.length()!=3)
            throw new SIPException(5, SIPException.getMessage(5) + ": \"media type\" in constructor");
         this.mediaType.setValue(mediaType);
      }
      if(itemProperties != null)
         this.itemProperties.setValue(itemProperties);
      if(screenMessage != null)
         this.screenMessage.setValue(screenMessage);
      if(printLine != null)
         this.printLine.setValue(printLine);
   }

   /**
    * Decodes a received message; each stage advances the shared cursor index.
    */
   public SIPCheckinResponse(SIPConfiguration conf, byte[] msgBytes) throws SIPException
   {
      super(conf, "10");

      if(msgBytes == null)
         throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");

      // Registers the field codes before parsing so the loop can look them up.
      fillHash(conf);

      String response = "";
      String value = "";
      int index = 0;

      try
      {
         // US-ASCII decoding maps each byte to one char, so string positions line up with the byte
         // positions that the checksum uses.
         response = new String(msgBytes, "US-ASCII");
      }
      catch(UnsupportedEncodingException ex)
      {
         throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
      }

      try
      {
         // The arguments are evaluated left to right, so this reads substring(0, 2) and leaves
         // index at 2.
         value = response.substring(index, index+=2);
         if(!value.equals("10"))
            throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");

         // The pattern substring(index++, index) reads one character and advances the cursor by
         // one.
         value = response.substring(index++, index);
         if(("01".indexOf(value)) == -1)
            throw new SIPException(5, SIPException.getMessage(5) + ": \"ok\" required field is bad formatted in constructor");
         ok.setValue(value);

         value = response.substring(index++, index);
         if((("YNyn").indexOf(value)) == -1)
            throw new SIPException(5, SIPException.getMessage(5) + ": \"resensitize\" required field is bad formatted in constructor");
         resensitize.setValue(value);

         value = response.substring(index++, index);
         if((("YNUynu").indexOf(value)) == -1)
            throw new SIPException(5, SIPException.getMessage(5) + ": \"magnetic media\" required field is bad formatted in constructor");
         magneticMedia.setValue(value);

         value = response.substring(index++, index);
         if((("YNyn").indexOf(value)) == -1)
            throw new SIPException(5, SIPException.getMessage(5) + ": \"alert\" required field is bad formatted in constructor");
         alert.setValue(value);

         // The header is 2 + 4 + 18 = 24 characters, so variable fields start at index 24.
         transactionDate.setValue(response.substring(index, (index+=18)));
      }
      catch(IndexOutOfBoundsException ex)
      {
         throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }

      // The loop continues while more than two characters remain. The final character is expected
      // to be the carriage return, which is checked after the loop.
      while(response.length() > (index + 2))
      {
         // substring(index++, ++index) reads the two-character field code and advances the cursor
         // by 2.
         value = response.substring(index++, ++index);

         if(value.equals("AY"))
         {
            try
            {
               // The sequence number is read as a single character.
               sequenceNumber = response.substring(index++, index);

               value = response.substring(index++, ++index);
               if(!value.equals("AZ"))
                  throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");

               // The checksum is computed from msgBytes up to the position just after "AZ". It is
               // compared case-insensitively with the next four characters, and only when error
               // detection mode is on.
               checkSum = SIPMessage.checkSum(msgBytes, index);
               // Reading the four characters moves the cursor past the checksum, leaving only the
               // terminator.
               String checkSumInCheckout = response.substring(index, index+=4);

               if(conf.getErrorDetectionMode() &&
                  checkSum.compareToIgnoreCase(checkSumInCheckout) != 0)
               {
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
            int longueur = 0;
            int fern = 0;
            // media type is a fixed-length field with no terminator
            if(value.equals("CK"))
               fern = index + 3;
            else 
               fern = response.indexOf(conf.getFieldTerminatorAsChar(), index);

            // If no terminator appears before the end, the field cannot be delimited.
            if (fern == -1)
               throw new SIPException(2, "Field termitator missing after position: " + index + ".");
            // longueur is the value length, excluding the terminator; values longer than 255
            // characters are rejected.
            longueur = fern - index;
            if (longueur > 255)
               throw new SIPException(2, "Field: " + value + " is too long.");
            // Unknown codes return null and are skipped in the else branch.
            SIPIDField idf = (SIPIDField) fieldsHash.get(value);
            if(idf != null)
            {
               // A code that appears twice is rejected rather than overwritten.
               if(idf.isSet())
               {
                  throw new SIPException(5 , "Invalid field in Item Information Response: \"" + value + "\" at position: " + index + ".");
               }
               else
               {
                  // The cursor advances past the value, then past the terminator only for fields
                  // built with one. For CK, the cursor lands right after the three characters.
                  idf.setValue(response.substring(index, index+=longueur));
                  if(idf.hasTerminator())
                     index++;
               }
            }
            else
            {
               // Skip the value and terminator of a field code not in the table.
               index += longueur + 1;
            }
         }
      }

      try
      {
         // After the fields, exactly one character must remain: the carriage return (byte 13).
         value = response.substring(index);
         if(value.length() != 1 ||
            !value.equals((new String((new byte[]{13}), "US-ASCII"))))
            throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
      }
      catch(IndexOutOfBoundsException ex)
      {
         throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }
      catch (UnsupportedEncodingException ex)
      {
         throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
      }

      // Required fields that the message never supplied are reported by their key, for example
      // "Required field missing: AB.".
      Enumeration fields = fieldsHash.keys();
      while (fields.hasMoreElements())
      {
         String field = (String)fields.nextElement();
         SIPField fieldValue = (SIPField)fieldsHash.get(field);

         if(fieldValue.isRequired() && fieldValue.getValue() == null)
            throw new SIPException(6, "Required field missing: " + field + ".");
      }
   }

   /**
    * Creates new ID field objects and registers them; each constructor calls it once. AO, AB and
    * AQ are marked required and the rest optional.
    */
   private void fillHash(SIPConfiguration conf)
   {
      // Fixed fields are stored under readable names so that getFieldValue("ok") works.
      fieldsHash.put("ok",  ok);
      fieldsHash.put("resensitize",  resensitize);
      fieldsHash.put("magnetic media",  magneticMedia);
      fieldsHash.put("alert",  alert);
      fieldsHash.put("transaction date",  transactionDate);
      fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, conf.getFieldTerminatorAsChar()));
      fieldsHash.put("AB", itemIdentifier = new SIPIDField("AB", true, conf.getFieldTerminatorAsChar()));
      fieldsHash.put("AQ", permanentLocation = new SIPIDField("AQ", true, conf.getFieldTerminatorAsChar()));
      fieldsHash.put("AJ", titleIdentifier = new SIPIDField("AJ", false, conf.getFieldTerminatorAsChar()));
      fieldsHash.put("CL", sortBin = new SIPIDField("CL", false, conf.getFieldTerminatorAsChar()));
      fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", false, conf.getFieldTerminatorAsChar()));
      // Unlike the other fields, media type is created without a terminator argument, matching the
      // three-character read in the parse loop.
      fieldsHash.put("CK", mediaType = new SIPIDField("CK", false));
      fieldsHash.put("CH", itemProperties = new SIPIDField("CH", false, conf.getFieldTerminatorAsChar()));
      fieldsHash.put("AF", screenMessage = new SIPIDField("AF", false, conf.getFieldTerminatorAsChar()));
      fieldsHash.put("AG", printLine = new SIPIDField("AG", false, conf.getFieldTerminatorAsChar()));
   }

   /**
    * Joins the fields' complete string forms in a fixed order: the fixed fields in header order,
    * then the variable fields as declared.
    */
   public String fieldsToString()
   {
      return this.ok.getCompleteFieldAsString() +
             this.resensitize.getCompleteFieldAsString() +
             this.magneticMedia.getCompleteFieldAsString() +
             this.alert.getCompleteFieldAsString() +
             this.transactionDate.getCompleteFieldAsString() +
             this.institutionID.getCompleteFieldAsString() +
             this.itemIdentifier.getCompleteFieldAsString() +
             this.permanentLocation.getCompleteFieldAsString() +
             this.titleIdentifier.getCompleteFieldAsString() +
             this.sortBin.getCompleteFieldAsString() +
             this.patronIdentifier.getCompleteFieldAsString() +
             this.mediaType.getCompleteFieldAsString() +
             this.itemProperties.getCompleteFieldAsString() +
             this.screenMessage.getCompleteFieldAsString() +
             this.printLine.getCompleteFieldAsString();
   }

   /**
    * Accepts either a fixed-field name such as "transaction date" or a code such as "AB". A null
    * or unknown key throws error 5.
    */
   public String getFieldValue(String field) throws SIPException
   {
      if(field == null)
         throw new SIPException(5, "Invalid field identifier.");

      SIPField sipField = (SIPField) fieldsHash.get(field);
      if( sipField != null)
         return sipField.getValue();
      else
         throw new SIPException(5, "Invalid field identifier: " + field);
   }
}
