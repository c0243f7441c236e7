/*
 * Builds and parses the SIP2 item status update message, ID "19", which carries a transaction date
 * plus institution, item, optional terminal password and item property fields. Both constructors
 * fill the same field objects registered by fillHash in fieldsHash. The byte parser reads the
 * 18-character date by position, then terminator-delimited fields by ID until the checksum and
 * carriage return, and finally checks the required fields. fieldsToString and getFieldValue read
 * those field objects.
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

public class SIPItemStatusUpdate extends SIPMessage
{
  /**
   * The only fixed-position field; it follows the two-character message ID directly.
   */
  private SIPFixedField transactionDate;
  private SIPIDField    institutionID;
  private SIPIDField    itemIdentifier;
  private SIPIDField    terminalPassword;
  private SIPIDField    itemProperties;
  private Hashtable     fieldsHash;

  /******************************************************
   *        SIPItemStatusUpdate Constructor                *
   ******************************************************/
  public SIPItemStatusUpdate (SIPConfiguration configuration, String transactionDate, String institutionID, String itemIdentifier, String terminalPassword, String itemProperties)
      throws SIPException
  {
    // Passes message ID "19" to SIPMessage.
    super(configuration, "19");
    this.transactionDate = new SIPFixedField(0);
    this.fieldsHash = new Hashtable();

    // test transactionDate
    if (transactionDate == null || transactionDate.length() != 18) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" in constructor");
    }
    // test institution id
    if (institutionID == null) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" in constructor");
    }
    // test item identifier
    if (itemIdentifier == null) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"item identifier\" in constructor");
    }
    // test item properties
    if (itemProperties==null) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"itemProperties\" in constructor");
    }

    this.transactionDate.setValue(transactionDate);
    // The ID fields are created only by fillHash, so they can be set only after this call.
    this.fillHash(configuration);
    this.institutionID.setValue(institutionID);
    this.itemIdentifier.setValue(itemIdentifier);

    // The password is set only when given, so an omitted password stays unset.
    if (terminalPassword != null) {
      this.terminalPassword.setValue(terminalPassword);
    }

    this.itemProperties.setValue(itemProperties);
  }

  /*******************************************************************
   * Method: SIPItemStatusUpdate Constructor
   * Description: Constructor SIPItemStatusUpdate receives a sequence of bytes that will be decoded and set in
   * SIPItemStatusUpdate data structure.
   * Notes: None
   *******************************************************************/
  public SIPItemStatusUpdate (SIPConfiguration configuration, byte[] source)
      throws SIPException
  {
    super(configuration, "19");
    // Rejects a null array before any field or table is built.
    if (source == null) {
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
    }

    this.transactionDate = new SIPFixedField(0);
    this.fieldsHash = new Hashtable();

    // Populates the lookup table that the field loop uses to find each field object by its
    // two-letter ID.
    this.fillHash(configuration);

    String stringSource = "";

    try {
      stringSource = new String(source, "US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new SIPException(2, SIPException.getMessage(2) + e.getMessage());
    }

    int i = 0;

    String item, fieldID;

    // decoding fixed fields
    try {
      //message ID
      item = stringSource.substring(i, i += 2);
      // The message ID check throws with code 1 on any other message type.
      if (!item.equals("19")) {
        throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
      }

      //transaction date
      item = stringSource.substring(i, i += 18);
      // The fixed part is 2+18 = 20 characters, so the first variable field ID starts at index 20.
      this.transactionDate.setValue(item);

    } catch (IndexOutOfBoundsException e) {
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
    }

    // decoding others fields
    int j = 0;

    // Continues while at least three characters remain; after the checksum only the carriage
    // return is left, which ends the loop.
    while (stringSource.length() > i + 2) {
      fieldID = stringSource.substring(i, i += 2);
      if (fieldID.equals("AY")) {
        try {
          // Reads the one-character sequence number after "AY" and advances by one.
          sequenceNumber = stringSource.substring(i++, i);

          //eat up the checksum field.
          fieldID = stringSource.substring(i, i += 2);

          if (!fieldID.equals("AZ")) {
            throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
          } else {
            // The checksum covers the raw bytes up to just past "AZ"; it is compared
            // case-insensitively with the next four characters, and only when error detection is
            // enabled.
            checkSum = SIPMessage.checkSum(source, i);

            String receivedCheckSum = stringSource.substring(i, i += 4);

            if (configuration.getErrorDetectionMode() && checkSum.compareToIgnoreCase(receivedCheckSum) != 0) {
              throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
            }
          }
        } catch (IndexOutOfBoundsException e) {
          throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
        }

      } else {
        int intj = -1;
        // Every field in this message ends with the configured terminator, so there are no
        // fixed-width cases here.
        intj = stringSource.indexOf(configuration.getFieldTerminatorAsChar(), i);

        if (intj == -1) {
          throw new SIPException(2, "Field termitator missing after position: " + i + ".");
        } else {
          j = 0;

          // j is the value length without the terminator; values over 255 characters are rejected.
          if ( (j = (intj - i)) > 255) {
            throw new SIPException(2, "Field: " + fieldID + " is too long.");
          }
          SIPField field = (SIPField) fieldsHash.get(fieldID);
          SIPIDField idField = (SIPIDField) field;

          // An unknown ID is skipped together with its value and its terminator.
          if (idField != null) {
            // A repeated field ID is rejected instead of replacing the earlier value.
            if (idField.isSet()) {
              throw new SIPException(5, "Invalid field in Item Information Response: \"" + fieldID + "\" at position: " + i + ".");
            }

            item = stringSource.substring(i, i += j);
            idField.setValue(item);
            // Skips the terminator unconditionally, since every ID field here is built with one.
            // For example, "AO" + "LIB|" read at i=22 leaves i at 26.
            i++;
          } else {
            i += j + 1;
          }
        }
      }
    }

    try {
      // Whatever follows the last field must be exactly a single carriage return (byte 13).
      String carriageReturn = stringSource.substring(i);
      if ( (carriageReturn.length() != 1) || !carriageReturn.equals(new String(new byte[] {
          13}, "US-ASCII"))) {
        throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
      }
    } catch (IndexOutOfBoundsException e) {
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
    } catch (UnsupportedEncodingException e) {
      throw new SIPException(2, SIPException.getMessage(2) + e.getMessage());
    }

    //verify required fields
    String key;
    SIPField sipField;
    // Runs after parsing. AO, AB and CH are created as required and fail if absent, and the
    // transaction date fails too if its isRequired is true and its value is null.
    for (Enumeration hashKeys = fieldsHash.keys(); hashKeys.hasMoreElements(); ) {
      key = (String) hashKeys.nextElement();
      sipField = (SIPField) fieldsHash.get(key);

      if (sipField.isRequired() && sipField.getValue() == null) {
        throw new SIPException(6, "Required field missing: " + key + ".");
      }
    }
  }

  /*******************************************************************
   * Method: fillHash()
   * Description: fill hash with fields to decode
   * Notes: None
   *******************************************************************/
  private void fillHash (SIPConfiguration configuration)
  {
    // The transaction date is stored under a descriptive name; the ID fields are stored under the
    // codes read from the wire.
    fieldsHash.put("transaction date", this.transactionDate);
    fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("AB", itemIdentifier = new SIPIDField("AB", true, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("AC", terminalPassword = new SIPIDField("AC", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("CH", itemProperties = new SIPIDField("CH", true, configuration.getFieldTerminatorAsChar()));
  }

  /******************************************************
   *        fieldsTo String()                            *
   ******************************************************/
  public String fieldsToString ()
  {
    // Concatenates the date, institution, item, password and properties in that order.
    String result = this.transactionDate.getCompleteFieldAsString() + this.institutionID.getCompleteFieldAsString() + this.itemIdentifier.getCompleteFieldAsString() + this.terminalPassword.getCompleteFieldAsString() + this.itemProperties.getCompleteFieldAsString();
    return (result);
  }

  /******************************************************
   * @param fieldID the identifier of required field     *
   * @return the value of the required field             *
   * If the fieldID param is null or "fieldID" field
   * is not a valid field, a SIPException is thrown.
   ******************************************************/
  public String getFieldValue (String fieldID)
      throws SIPException
  {
    if (fieldID == null) {
      throw new SIPException(5, "Invalid field identifier.");
    }

    // Accepts "transaction date" or one of the four two-letter IDs; any other key throws.
    SIPField sipField = (SIPField) fieldsHash.get(fieldID);
    if (sipField != null) {
      return sipField.getValue();
    } else {
      throw new SIPException(5, "Invalid field identifier: " + fieldID);
    }
  }

}
