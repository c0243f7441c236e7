/*
 * Represents the message with command code "93", which carries two one-character algorithm codes,
 * a user id, a password and an optional location code. One constructor validates typed values for
 * sending and the other parses a received byte array. Both rely on fillHash to create the
 * identifier fields and register every field in fieldsHash before values are stored or looked up.
 * Parsing moves one cursor through the ASCII text: fixed characters, terminated fields, an
 * optional AY/AZ trailer, then a carriage return, ending with a check that required fields were
 * seen.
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

public class SIPLogin extends SIPMessage
{
    /**
     * Created at declaration and set after fillHash in the String constructor; neither constructor
     * limits them to particular characters, only to length 1 there.
     */
    private SIPFixedField uidAlgorithm     = new SIPFixedField(0);
    private SIPFixedField pwdAlgorithm     = new SIPFixedField(1);
    /**
     * Null until fillHash runs; CN and CO are created as required, CP as optional.
     */
    private SIPIDField    loginUserID;
    private SIPIDField    loginPassword;
    private SIPIDField    locationCode;

    /**
     * Maps the names "UID algorithm" and "PWD algorithm" and the ids CN, CO and CP to their field
     * objects; used by the parser, getFieldValue and the required-field check.
     */
    private Hashtable fieldsHash           = new Hashtable();

   //------------------------------------------------------------------
    /**
    * Constructor
    *
    * @param configuration
    * @param uidAlgorithm
    * @param pwdAlgorithm
    * @param loginUserID
    * @param loginPassword
    * @param locationCode
    *
    * @exception SIPException
    */
    //------------------------------------------------------------------
    public SIPLogin(
      SIPConfiguration configuration,
      String           uidAlgorithm,       // 1 char
      String           pwdAlgorithm,       // 1 char
      String           loginUserID,
      String           loginPassword,
      String           locationCode
         ) throws SIPException
    {
      super(configuration, "93");

      // Both algorithm codes must be exactly one character; any character is accepted.
      if (uidAlgorithm == null  || uidAlgorithm.length() != 1 )
      {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"UID algorithm\" required field missing or bad formatted in constructor");
      }

      if (pwdAlgorithm  == null  || pwdAlgorithm.length() != 1 )
      {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"PWD algorithm\" required field missing or bad formatted in constructor");
      }

      // User id and password are mandatory and checked only for null, so empty strings pass.
      if (loginUserID  == null)
      {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" required field missing or bad formatted in constructor");
      }

      if (loginPassword  == null)
      {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"nb due date\" required field missing or bad formatted in constructor");
      }

      // Creates the identifier fields that the setValue calls below write into.
      fillHash(configuration);

      this.uidAlgorithm.setValue(uidAlgorithm);
      this.pwdAlgorithm.setValue(pwdAlgorithm);
      this.loginUserID.setValue(loginUserID);
      this.loginPassword.setValue(loginPassword);

      // Location code is optional and stays unset when null.
      if (locationCode != null)
      {
        this.locationCode.setValue(locationCode);
      }
    }

    //------------------------------------------------------------------
    /**
    * Constructor
    *
    * @param configuration
    * @param source  the sequence of bytes to be converted to a SIPMessage object
    *
    * @exception SIPException
    */
    //------------------------------------------------------------------
    public SIPLogin(
      SIPConfiguration configuration,
      byte[]           source
         ) throws SIPException
    {
      super(configuration, "93");

      if (source == null)
      {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }

      // Registers fields before parsing so that ids found in the data resolve to field objects.
      fillHash(configuration);

      String stringSource           = "";
      int    position               = 0;

      try
      {
        // One byte per character, so string offsets match the byte offset passed to
        // SIPMessage.checkSum.
        stringSource  = new String(source, "US-ASCII");
        position      = 0;
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
      }

      try
      {
        // Fixed layout: two-character code, then one character for each algorithm, so variable
        // fields start at offset 4. A source shorter than four characters throws
        // IndexOutOfBoundsException, which is reported as a SIPException.
        String tmp = stringSource.substring(position, position + 2);
        position += 2;

        if (tmp.equals("93") == false)
        {
          throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
        }

		    // Unlike the String constructor, the parsed algorithm characters are stored without
		    // validation.
		    this.uidAlgorithm.setValue(stringSource.substring(position, position + 1));
        position += 1;

		    this.pwdAlgorithm.setValue(stringSource.substring(position, position + 1));
        position += 1;

	    }
      catch (IndexOutOfBoundsException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }

      // Runs while at least three characters remain, enough for a two-letter id plus data.
      while (stringSource.length() > (position + 2))
      {
            String fieldId  = stringSource.substring(position, position + 2);
            position += 2;

            // The trailer is AY, a one-character sequence number, AZ and four checksum characters,
            // with no field terminator in between.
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

                // Computed from the raw bytes with the offset just past "AZ"; the case-insensitive
                // comparison with the received four characters applies only in error detection
                // mode.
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

              continue;
            }

            // The value ends at the next configured terminator character. Example: CN at offset 4
            // with its terminator at 10 gives a value at offsets 6 to 9, length 4; more than 255
            // characters is rejected.
            int currentPosition = stringSource.indexOf(configuration.getFieldTerminatorAsChar(), position);

            if (currentPosition == -1)
            {
              throw new SIPException(2, "Field termitator missing after position: " + position +".");
            }

            int fieldLength = 0;

            if ((fieldLength = currentPosition - position) > 255)
            {
              throw new SIPException(2, "Field: " + fieldId +" is too long.");
            }

            SIPField field = (SIPField)this.fieldsHash.get(fieldId);

            SIPIDField simpleIdField = (SIPIDField)field;

            if (simpleIdField != null)
            {
              // A repeated CN, CO or CP throws instead of overwriting the first value.
              if (simpleIdField.isSet() == true)
              {
                throw new SIPException(5, "Invalid field in Login: \"" + fieldId +"\" at position: " + position + ".");
              }

              // The end argument also moves position onto the terminator, and position++ steps
              // past it; in the example position ends at 11.
              simpleIdField.setValue(stringSource.substring(position, position = (position + fieldLength)));
              position++;
            }
            else
            {
              // Unknown ids are skipped up to and past their terminator.
              position = currentPosition + 1;
            }
      }
      try
      {
        // The remainder must be one carriage return, byte 13, and nothing else.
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

      // CN and CO must both have been parsed; the Hashtable order decides which missing field is
      // named first.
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
        // Fixed fields are keyed by readable names for getFieldValue, identifier fields by their
        // two-letter ids; each SIPIDField gets the configured terminator.
        this.fieldsHash.put("UID algorithm", this.uidAlgorithm);
        this.fieldsHash.put("PWD algorithm", this.pwdAlgorithm);
        this.fieldsHash.put("CN",         this.loginUserID        = new SIPIDField("CN", true, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("CO",         this.loginPassword      = new SIPIDField("CO", true, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("CP",         this.locationCode       = new SIPIDField("CP", false, configuration.getFieldTerminatorAsChar()));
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
        // Fields are joined in a fixed order: both algorithm codes, then CN, CO and CP.
        return this.uidAlgorithm.getCompleteFieldAsString() +
                        this.pwdAlgorithm.getCompleteFieldAsString() +
                        this.loginUserID.getCompleteFieldAsString() +
                        this.loginPassword.getCompleteFieldAsString() +
                        this.locationCode.getCompleteFieldAsString();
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

      // Accepts either a two-letter id or one of the two readable names; unknown keys throw rather
      // than return null.
      SIPField field = (SIPField)this.fieldsHash.get(fieldId);

      if (field != null)
      {
        return field.getValue();
      }

      throw new SIPException(5, "Invalid field identifier: " + fieldId);
    }

}
