/*
 * Represents the message with command code "20", built either from typed values for sending or by
 * parsing a received byte array. Both constructors register the field objects in fieldsHash
 * through fillHash, which creates the identifier fields and so must run before any of them is set.
 * The byte parser moves one position cursor through the ASCII text: two fixed fields, then
 * variable fields found by the configured terminator, an optional AY/AZ sequence and checksum
 * trailer, and a final carriage return. getFieldValue reads values back through the same table,
 * and fieldsToString joins the fields in a fixed order.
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

public class SIPItemStatusUpdateResponse extends SIPMessage
{
    /**
     * Fixed fields exist as soon as the object is built, so they can be set before fillHash runs,
     * unlike the identifier fields below.
     */
    private SIPFixedField itemPropertiesOk           = new SIPFixedField(0);
    private SIPFixedField transactionDate            = new SIPFixedField(1);

    /**
     * Null until fillHash assigns a new SIPIDField; only itemIdentifier is created as required,
     * the other identifier fields as optional.
     */
    private SIPIDField itemIdentifier;
    private SIPIDField titleIdentifier;

    private SIPIDField itemProperties;
    private SIPIDField screenMessage;
    private SIPIDField printLine;

   /**
    * Maps descriptive names for the two fixed fields and two-letter ids for the rest to their
    * field objects. The parser, getFieldValue and the final required-field check all go through
    * it; it is a raw Hashtable, so values are cast on the way out.
    */
   private Hashtable fieldsHash                   = new Hashtable();

   //------------------------------------------------------------------
    /**
    * Constructor
    *
    * @param configuration
    * @param itemPropertiesOk
    * @param transactionDate : YYYYMMDDZZZZHHMMSS
    * @param itemIdentifier : ID
    * @param titleIdentifier : Title
    * @param itemProperties
    * @param screenMessage : Mesaj
    * @param printLine
    *
    * @exception SIPException threw if something is wrong
    */
    //------------------------------------------------------------------
    public SIPItemStatusUpdateResponse(
      SIPConfiguration configuration,
      String           itemPropertiesOk,
      String           transactionDate,
      String           itemIdentifier,
      String           titleIdentifier,
      String           itemProperties,
      String           screenMessage,
      String           printLine
         ) throws SIPException
    {
      super(configuration, "20");

      // Accepts exactly one character found in "01"; the length test matters because indexOf would
      // also accept the two-character string "01" itself.
      if (itemPropertiesOk == null || itemPropertiesOk.length() != 1 || "01".indexOf(itemPropertiesOk) == -1)
	    {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"item properties ok\" field missing or bad formatted.");
      }

	    // Only the length of 18 is checked; the characters are stored as given.
	    if (transactionDate == null || transactionDate.length() != 18)
      {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" field missing or bad formatted.");
      }

      if (itemIdentifier  == null)
      {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"item identifier\" required field missing");
      }

      this.itemPropertiesOk.setValue(itemPropertiesOk);
      this.transactionDate.setValue(transactionDate);

   	  // Creates the identifier field objects, so it has to come before the setValue calls below,
   	  // which would otherwise act on null fields.
   	  fillHash(configuration);

      this.itemIdentifier.setValue(itemIdentifier);

      // Optional fields stay unset when their argument is null.
      if (titleIdentifier != null)
      {
        this.titleIdentifier.setValue(titleIdentifier);
      }

      if (itemProperties != null)
      {
        this.itemProperties.setValue(itemProperties);
      }

      if (screenMessage != null)
      {
        this.screenMessage.setValue(screenMessage);
      }

      if (printLine != null)
      {
        this.printLine.setValue(printLine);
      }
    }

    //------------------------------------------------------------------
    /**
    * Constructor
    *
    * @param configuration
    * @param source  the sequence of bytes to be converted to a SIPMessage object
    *
    * @exception SIPException threw if something is wrong
    */
    //------------------------------------------------------------------
    public SIPItemStatusUpdateResponse(
      SIPConfiguration configuration,
      byte[]           source
         ) throws SIPException
    {
      super(configuration, "20");

      if (source == null)
      {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }

			// Registers the fields before parsing so that ids read from the data can be looked up.
			fillHash(configuration);

      String stringSource           = "";
      int    position               = 0;

      try
      {
        // US-ASCII decoding maps each byte to one character, so string offsets equal the byte
        // offsets later passed to SIPMessage.checkSum.
        stringSource  = new String(source, "US-ASCII");
        position      = 0;
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
      }

      try
      {
        // Fixed layout: a two-character code, one flag character, then an 18-character date, so
        // variable fields start at offset 21. A source too short for any of these substrings
        // throws IndexOutOfBoundsException, which is turned into a SIPException below.
        String tmp = stringSource.substring(position, position + 2);
        position += 2;
        if (tmp.equals("20") == false)
        {
          throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
        }

        tmp = stringSource.substring(position, position + 1);
        position += 1;

        // Like the String constructor, the parser accepts only 0/1.
        if ("01".indexOf(tmp) == -1)
			  {
          throw new SIPException(5, SIPException.getMessage(5) + ": \"payment accepted\" bad formatted in the bytes array.");
        }

        this.itemPropertiesOk.setValue(tmp);

		    this.transactionDate.setValue(stringSource.substring(position, position+18));
        position += 18;

	    }
      catch (IndexOutOfBoundsException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }

      // Loops while at least three characters remain. When it stops, at most two characters are
      // left for the terminator check after the loop.
      while (stringSource.length() > (position + 2))
      {
            String fieldId  = stringSource.substring(position, position + 2);
            position += 2;

            // AY carries a one-character sequence number, which must be followed directly by AZ
            // and four checksum characters.
            if (fieldId.equals("AY") == true)
            {
              try
              {
                sequenceNumber = stringSource.substring(position, position + 1);
                position++;

                fieldId  = stringSource.substring(position, position + 2);
                position += 2;

                if (fieldId.equals("AZ")   == false)
                {
                  throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
                }

                // The checksum is computed from the raw bytes with the offset just past "AZ". It
                // is compared case-insensitively with the four received characters only when error
                // detection is enabled; otherwise the computed value is still kept in checkSum.
                this.checkSum = SIPMessage.checkSum(source, position);
                String tmp = stringSource.substring(position, position + 4);
                position += 4;

                if (configuration.getErrorDetectionMode() == true && checkSum.compareToIgnoreCase(tmp) != 0)
                {
                  throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
                }
              }
              catch (IndexOutOfBoundsException ex)
              {
                throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
              }

              // The trailer has no field terminator, so the terminator search below is skipped.
              continue;
            }

            // A value runs from position up to the next terminator character; a terminator right
            // after the id gives an empty value of length 0.
            int currentPosition = stringSource.indexOf(configuration.getFieldTerminatorAsChar(), position);

            if (currentPosition == -1)
            {
              throw new SIPException(2, "Field termitator missing after position: " + position +".");
            }

            int fieldLength = 0;

            // Example: an id at offset 21 puts the value start at 23, and a terminator at 29 gives
            // fieldLength 6. Values longer than 255 characters are rejected.
            if ((fieldLength = currentPosition - position) > 255)
            {
              throw new SIPException(2, "Field: " + fieldId +" is too long.");
            }

            // An id that is not in fieldsHash yields null, nothing is stored for it, and its value
            // and terminator are skipped.
            SIPField field = (SIPField)this.fieldsHash.get(fieldId);

            // The fixed-field keys are longer than two characters and cannot match a parsed id, so
            // any hit here is a SIPIDField.
            SIPIDField simpleIdField = (SIPIDField)field;

            if (simpleIdField != null)
            {
              // Each identifier may appear once; a second occurrence of a field that is already
              // set throws.
              if (simpleIdField.isSet() == true)
              {
                throw new SIPException(5, "Invalid field in Item Information Response: \"" + fieldId +"\" at position: " + position + ".");
              }

              // Arguments are evaluated left to right, so substring receives the old start and the
              // new end, and position is left on the terminator. position++ then steps past it; in
              // the example the value is offsets 23 to 28 and position ends at 30.
              simpleIdField.setValue(stringSource.substring(position, position = (position + fieldLength)));
              position++;
            }
            else
            {
              // For an id not in the table, parsing resumes just past its terminator.
              position = currentPosition + 1;
            }
      }
	  try
      {
        // Whatever remains must be exactly one carriage return, byte 13. Extra trailing characters
        // or an empty remainder fail.
        String carriageReturn = stringSource.substring(position);

        if (carriageReturn.length() != 1 || carriageReturn.equals(new String(new byte[]{13}, "US-ASCII")) == false)
        {
          throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
 	      }
      }
      catch (IndexOutOfBoundsException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
      }

      // Every table entry is checked, in the Hashtable's unspecified order, so which missing field
      // gets reported first is not fixed. Among the identifier fields only AB is created as
      // required.
      Enumeration hashKeys = this.fieldsHash.keys();
      while (hashKeys.hasMoreElements())
      {
        String fieldIdKey  = (String)hashKeys.nextElement();
        SIPField item       = (SIPField)this.fieldsHash.get(fieldIdKey);
        if (item.isRequired() == true && item.getValue() == null)
        {
          throw new SIPException(6, "Required field missing: " + fieldIdKey + ".");
        }
      }
 }

   //------------------------------------------------------------------
    /**
    * Fills the hash containing fields
    *
    * @param configuration
    */
    //------------------------------------------------------------------
    private void fillHash(SIPConfiguration configuration)
    {
        // The descriptive keys let getFieldValue return the fixed fields by name. The two-letter
        // keys match the ids read from the data, and each SIPIDField gets the configured
        // terminator character.
        this.fieldsHash.put("item properties ok", this.itemPropertiesOk);
        this.fieldsHash.put("transaction date", this.transactionDate);

        this.fieldsHash.put("AB", this.itemIdentifier        = new SIPIDField("AB", true, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("AJ", this.titleIdentifier       = new SIPIDField("AJ", false, configuration.getFieldTerminatorAsChar()));

        this.fieldsHash.put("CH", this.itemProperties        = new SIPIDField("CH", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("AF", this.screenMessage         = new SIPIDField("AF", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("AG", this.printLine             = new SIPIDField("AG", false, configuration.getFieldTerminatorAsChar()));
    }

    //------------------------------------------------------------------
    /**
    * Returns fields of this message in a String format
    *
    * @returns fields of this message in a String format
    */
    //------------------------------------------------------------------
    public String fieldsToString()
    {
        // Fixed fields come first, then the identifier fields in this order, whatever order they
        // were parsed in.
        return this.itemPropertiesOk.getCompleteFieldAsString() +
                        transactionDate.getCompleteFieldAsString() +
                        itemIdentifier.getCompleteFieldAsString() +
                        titleIdentifier.getCompleteFieldAsString() +
                        itemProperties.getCompleteFieldAsString() +
                        screenMessage.getCompleteFieldAsString() +
                        printLine.getCompleteFieldAsString();
    }

    //------------------------------------------------------------------
    /**
    * Returns the value of a given field.
    *
    * @param fieldId
    * @returns field's value.
    *
    * @exception SIPException threw if something is wrong
    */
    //------------------------------------------------------------------
    public String getFieldValue(String fieldId) throws SIPException
    {
      if (fieldId == null)
      {
        throw new SIPException(5, "Invalid field identifier.");
      }

      // Accepts a two-letter id or one of the names "item properties ok" and "transaction date".
      // An unknown key throws rather than returning null, while a known but unset field returns
      // whatever its getValue gives.
      SIPField field = (SIPField)this.fieldsHash.get(fieldId);

      if (field != null)
      {
        return field.getValue();
      }

      throw new SIPException(5, "Invalid field identifier: " + fieldId);
    }

}
