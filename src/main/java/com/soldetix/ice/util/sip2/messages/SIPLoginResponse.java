/*
 * Represents the message with command code "94", whose only data is a one-character ok flag. One
 * constructor validates the flag for sending; the other parses received bytes, reads the flag,
 * accepts an optional AY/AZ sequence and checksum trailer, and requires a final carriage return.
 * No field table is kept, so getFieldValue answers only for "ok", and sucessfullLogin reports the
 * flag as decoded by the byte-array constructor.
 */
package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPFixedField;
import com.soldetix.ice.util.sip2.SIPMessage;

import java.io.UnsupportedEncodingException;

public class SIPLoginResponse extends SIPMessage
{
    /**
     * Set only by the byte-array constructor; an object built from the String constructor keeps
     * false whatever ok holds.
     */
    private boolean sucessfullLogin = false;
    private SIPFixedField ok        = new SIPFixedField(0);

   //------------------------------------------------------------------
    /**
    * Constructor
    *
    * @param configuration
    * @param ok
    *
    * @exception SIPException threw if something is wrong
    */
    //------------------------------------------------------------------
    public SIPLoginResponse(
      SIPConfiguration configuration,
      String           ok               // 1 char
         ) throws SIPException
    {
      super(configuration, "94");

      // The flag must be exactly one character found in "01"; the length test keeps "01" itself
      // out, which indexOf alone would accept.
      if (ok  == null  || ok.length() != 1 || "01".indexOf(ok) == -1)
      {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"ok\" required field missing or bad formatted in constructor");
      }

      this.ok.setValue(ok);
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
    public SIPLoginResponse(
      SIPConfiguration configuration,
      byte[]           source
         ) throws SIPException
    {
      super(configuration, "94");

      if (source == null)
      {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }

      // With a single fixed field, no fillHash step or field table is needed before parsing.
      String stringSource           = "";
      int    position               = 0;

      try
      {
        stringSource  = new String(source, "US-ASCII");
        position      = 0;
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + ex.getMessage());
      }

      try
      {
        // Layout: two-character code, then the flag at offset 2, so anything optional starts at
        // offset 3.
        String tmp = stringSource.substring(position, position + 2);
        position += 2;
        if (tmp.equals("94") == false)
        {
        throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
        }

        tmp = stringSource.substring(position, position + 1);
        position += 1;

        if ("01".indexOf(tmp) == -1)
        {
          throw new SIPException(5, SIPException.getMessage(5) + ": \"ok\" required field is bad formatted in constructor");
        }

        this.ok.setValue(tmp);

        // "1" marks success and "0" failure; no other value gets past the check above.
        if (tmp.equals("1") == true)
        {
          sucessfullLogin = true;
        }
        else
        {
          sucessfullLogin = false;
        }

        // At most one optional element is read here, not a loop: only the AY trailer is parsed. If
        // the two characters are another id, only they are consumed and the terminator check below
        // decides.
        if (stringSource.length() > position + 2)
        {
          String fieldId  = stringSource.substring(position, position + 2);
          position += 2;

          if (fieldId.equals("AY") == true)
          {

            // Example: "941AY0AZxxxx" then a carriage return puts the sequence number at offset 5,
            // AZ at 6 and 7, and the checksum at 8 to 11, leaving position at 12.
            sequenceNumber = stringSource.substring(position, position + 1);
            position++;

            fieldId  = stringSource.substring(position, position + 2);
            position += 2;

            if (fieldId.equals("AZ")   == false)
            {
                throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
            }

            // Computed from the raw bytes with the offset just past "AZ"; it is compared
            // case-insensitively with the received characters only in error detection mode.
            this.checkSum = SIPMessage.checkSum(source, position);
            tmp = stringSource.substring(position, position + 4);
            position += 4;

            if (configuration.getErrorDetectionMode() == true && checkSum.compareToIgnoreCase(tmp) != 0)
            {
                throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
            }
          }

        }
      }
      catch (IndexOutOfBoundsException ex)
      {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
      }

      try
      {
        // Exactly one character, a carriage return (byte 13), may remain; in the example that is
        // offset 12.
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
        // The message has only the ok field to serialize.
        return this.ok.getCompleteFieldAsString();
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
      // Only the id "ok" is recognised; any other id returns null here instead of throwing.
      if (fieldId.equals("ok") == true)
      {
        return this.ok.getValue();
      }

      return null;
    }

    //------------------------------------------------------------------
    /**
    * Returns true if the login was sucessful and false if not.
    *
    * @return boolean
    */
    //------------------------------------------------------------------
    public boolean sucessfullLogin()
    {
      // Reflects the flag decoded from bytes, true only for "1".
      return sucessfullLogin;
    }
}
