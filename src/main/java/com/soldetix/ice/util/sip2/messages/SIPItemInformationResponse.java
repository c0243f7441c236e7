/*
 * Builds and parses the SIP2 item information response, message ID "18", either from separate
 * string arguments or from a received byte array. Both constructors fill the same set of field
 * objects, and fillHash registers those objects in fieldsHash. In fieldsHash the four fixed fields
 * are keyed by descriptive names and the variable fields by their two-letter IDs. The byte parser
 * reads the fixed part by position, then loops over ID-prefixed fields until it reaches the
 * checksum and the carriage return. It finally checks that every field flagged as required
 * received a value. getFieldValue and fieldsToString read the shared field objects after
 * construction.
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
 * Keeps each protocol field in its own object, so encoding (fieldsToString) and lookup
 * (getFieldValue) both work from the same instances that parsing or validation filled.
 */
public class SIPItemInformationResponse extends SIPMessage
{
  /**
   * Fixed-position fields: on the wire they follow the two-character message ID, with no ID prefix
   * and no terminator.
   */
  private SIPFixedField   circulationStatus;
  private SIPFixedField   securityMarker;
  private SIPFixedField   feeType;
  private SIPFixedField   transactionDate;
  /**
   * Variable fields: each is identified by a two-letter code and is created only inside fillHash,
   * so it is null until fillHash runs.
   */
  private SIPIDField      holdQueueLength;
  private SIPIDField      dueDate;
  private SIPIDField      recallDate;
  private SIPIDField      holdPickupDate;
  private SIPIDField      itemIdentifier;
  private SIPIDField      titleIdentifier;
  private SIPIDField      owner;
  private SIPIDField      currencyType;
  private SIPIDField      feeAmount;
  private SIPIDField      mediaType;
  private SIPIDField      permanentLocation;
  private SIPIDField      currentLocation;
  private SIPIDField      itemProperties;
  private SIPIDField      screenMessage;
  private SIPIDField      printLine;
  /**
   * Maps both descriptive names and two-letter IDs to the field objects. It is used for ID lookup
   * while decoding, for the required-field check and for getFieldValue.
   */
  private Hashtable       fieldsHash;

  /******************************************************
   *        SIPItemInformation Constructor                *
   ******************************************************/
  public SIPItemInformationResponse (SIPConfiguration configuration, String circulationStatus, String securityMarker, String feeType, String transactionDate, String holdQueueLength, String dueDate, String recallDate, String holdPickupDate,
                                     String itemIdentifier, String titleIdentifier, String owner, String currencyType, String feeAmount, String mediaType, String permanentLocation, String currentLocation, String itemProperties, String screenMessage, String printLine)
      throws SIPException
  {
    // Passes the message ID "18" to SIPMessage together with the configuration.
    super(configuration, "18");
    this.circulationStatus = new SIPFixedField(0);
    this.securityMarker = new SIPFixedField(2);
    this.feeType = new SIPFixedField(4);
    this.transactionDate = new SIPFixedField(6);
    // The table must exist before fillHash is called, because fillHash only puts entries into it.
    this.fieldsHash = new Hashtable();

    // test circulation status
    if (circulationStatus == null || circulationStatus.length() != 2 || circulationStatus.compareTo("00") < 0 || circulationStatus.compareTo("99") > 0) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"circulation status\" required field missing or bad formatted in constructor");
    }
    // test security marker
    if (securityMarker == null || securityMarker.length() != 2 || securityMarker.compareTo("00") < 0 || securityMarker.compareTo("99") > 0) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"circulation status\" required field missing or bad formatted in constructor");
    }
    // test fee type 
    if (feeType == null || feeType.length() != 2 || feeType.compareTo("01") < 0 || feeType.compareTo("99") > 0) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"circulation status\" required field missing or bad formatted in constructor");
    }
    // test transactionDate 
    if (transactionDate == null || transactionDate.length() != 18) {
      throw new SIPException(5, SIPException.getMessage(5) + ": " + "\"transaction date\" required field missing or bad formatted in constructor");
    }
    // test item identifier
    if (itemIdentifier == null) {
      throw new SIPException(5, SIPException.getMessage(5) + ": \"item identifier\" required field missing");
    }

    // All fixed fields are set only after every check has passed, so a failed check leaves none of
    // them set.
    this.circulationStatus.setValue(circulationStatus);
    this.securityMarker.setValue(securityMarker);
    this.feeType.setValue(feeType);
    this.transactionDate.setValue(transactionDate);
    //insert fields into hash table
    this.fillHash(configuration);
    // The ID fields are first created by fillHash above; calling setValue on them any earlier
    // would hit a null reference.
    this.itemIdentifier.setValue(itemIdentifier);
    this.titleIdentifier.setValue(titleIdentifier);

    // Optional fields are set only when supplied, so an omitted field stays unset for
    // fieldsToString and for the required-field check.
    if (holdQueueLength != null) {
      this.holdQueueLength.setValue(holdQueueLength);
    }

    if (dueDate != null) {
      this.dueDate.setValue(dueDate);
    }

    if (recallDate != null) {
      // 18 characters matches the fixed width the byte parser uses for the CJ field.
      if (recallDate.length() != 18) {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"recall date\" in constructor");
      }
      this.recallDate.setValue(recallDate);
    }

    if (holdPickupDate != null) {
      if (holdPickupDate.length() != 18) {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"hold pickup date\" in constructor");
      }

      this.holdPickupDate.setValue(holdPickupDate);
    }

    if (owner != null) {
      this.owner.setValue(owner);
    }

    if (currencyType != null) {
      // Three characters matches the fixed width the byte parser uses for BH; mediaType below is
      // checked the same way to match CK.
      if (currencyType.length() != 3) {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"currency type\" in constructor");
      }
      this.currencyType.setValue(currencyType);
    }

    if (feeAmount != null) {
      this.feeAmount.setValue(feeAmount);
    }

    if (mediaType != null) {
      if (mediaType.length() != 3) {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"media type\" in constructor");
      }
      this.mediaType.setValue(mediaType);
    }

    if (permanentLocation != null) {
      this.permanentLocation.setValue(permanentLocation);
    }

    if (currentLocation != null) {
      this.currentLocation.setValue(currentLocation);
    }

    if (itemProperties != null) {
      this.itemProperties.setValue(itemProperties);
    }

    if (screenMessage != null) {
      this.screenMessage.setValue(screenMessage);
    }

    if (printLine != null) {
      this.printLine.setValue(printLine);
    }
  }

  /*******************************************************************
   * Method: SIPItemInformationResponse Constructor
   * Description: Constructor SIPItemInformationResponse receives a sequence of bytes that will be decoded and set in
   * SIPItemInformationResponse data structure.
   * Notes: None
   *******************************************************************/
  public SIPItemInformationResponse (SIPConfiguration configuration, byte[] source)
      throws SIPException
  {
    // Decodes a received message. The fixed part is read by position, then fields are read by ID
    // until the checksum, and the message must end with exactly one carriage return.
    super(configuration, "18");
    this.circulationStatus = new SIPFixedField(0);
    this.securityMarker = new SIPFixedField(2);
    this.feeType = new SIPFixedField(4);
    this.transactionDate = new SIPFixedField(6);
    this.fieldsHash = new Hashtable();

    // Fills the lookup table before decoding, because the field loop finds each field object
    // through fieldsHash by its two-letter ID.
    this.fillHash(configuration);

    // This decodes as US-ASCII, like SIPItemStatusUpdate, so each byte maps to one character.
    // The checksum is computed on the raw bytes.
    String stringSource;
    try {
      stringSource = new String(source, "US-ASCII");
    } catch (UnsupportedEncodingException e) {
      throw new SIPException(2, SIPException.getMessage(2) + e.getMessage());
    }
    // i is the single read cursor. Each substring(i, i += n) both extracts n characters and
    // advances past them.
    int i = 0;

    String item, fieldID;

    // decoding fixed fields
    try {
      //message ID
      item = stringSource.substring(i, i += 2);
      // The message ID check throws with code 1 and stops decoding before any other field is read.
      if (!item.equals("18")) {
        throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
      }

      //circulation status
      item = stringSource.substring(i, i += 2);
      if (item.compareTo("00") < 0 || item.compareTo("99") > 0) {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"payment type\" bad formatted in the bytes array.");
      }

      this.circulationStatus.setValue(item);

      //security marker
      item = stringSource.substring(i, i += 2);
      if (item.compareTo("00") < 0 || item.compareTo("99") > 0) {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"payment type\" bad formatted in the bytes array.");
      }

      this.securityMarker.setValue(item);

      //fee type
      item = stringSource.substring(i, i += 2);
      if (item.compareTo("01") < 0 || item.compareTo("99") > 0) {
        throw new SIPException(5, SIPException.getMessage(5) + ": \"fee type\" bad formatted in the bytes array.");
      }

      this.feeType.setValue(item);

      //transaction date
      item = stringSource.substring(i, i += 18);

      // The fixed part occupies 2+2+2+2+18 = 26 characters, so the first variable field ID is
      // expected at index 26.
      this.transactionDate.setValue(item);
    } catch (IndexOutOfBoundsException e) {
      // Input shorter than the fixed part surfaces as an IndexOutOfBoundsException from substring
      // and is converted into a SIPException.
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
    }

    // decoding others fields
    int j = 0;

    // The loop runs while at least three characters remain, which is an ID plus at least one more
    // character. After the checksum only the carriage return is left, so the loop ends there.
    while (stringSource.length() > i + 2) {
      fieldID = stringSource.substring(i, i += 2);
      if (fieldID.equals("AY")) {
        try {
          // The sequence number is the single character after "AY"; i++ reads it and advances by
          // one.
          sequenceNumber = stringSource.substring(i++, i);

          //eat up the checksum field.
          fieldID = stringSource.substring(i, i += 2);

          if (!fieldID.equals("AZ")) {
            throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
          } else {
            // The checksum is computed over the raw bytes up to index i, which now points just
            // past "AZ", and is then compared with the four characters that follow.
            checkSum = SIPMessage.checkSum(source, i);

            String receivedCheckSum = stringSource.substring(i, i += 4);

            // A mismatch is rejected only when the configuration enables error detection, and the
            // comparison ignores case.
            if (configuration.getErrorDetectionMode() && checkSum.compareToIgnoreCase(receivedCheckSum) != 0) {
              throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
            }
          }
        } catch (IndexOutOfBoundsException e) {
          throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
        }

      } else {
        int intj = -1;
        // Works out where the value ends. CJ and CM are 18 characters wide and BH and CK 3
        // characters wide, none with a terminator; every other ID ends at the next field
        // terminator. For example, after "BH" at i=40, intj = 43.
        if (fieldID.equals("CJ")||fieldID.equals("CM"))
        {
          intj = i + 18;
        } else {
          if (fieldID.equals("BH") || fieldID.equals("CK")) {
            intj = i + 3;
          } else {
            intj = stringSource.indexOf(configuration.getFieldTerminatorAsChar(), i);
          }
        }

        // For the fixed-width IDs, intj can run past the end of the input; this check rejects that
        // before substring would fail.
        if (intj == -1 || intj > stringSource.length()) {
          throw new SIPException(2, "Field termitator missing after position: " + i + ".");
        } else {
          j = 0;

          // j is the value length, excluding the terminator. Values longer than 255 characters are
          // rejected.
          if ( (j = (intj - i)) > 255) {
            throw new SIPException(2, "Field: " + fieldID + " is too long.");
          }
          // Lookup uses the two-letter ID, so the descriptive keys of the fixed fields can never
          // be matched by a field read here.
          SIPField field = (SIPField) fieldsHash.get(fieldID);
          SIPIDField idField = (SIPIDField) field;

          // An unknown field ID is skipped together with its value and terminator.
          if (field != null) {
            // A field ID seen a second time in the same message is rejected instead of overwriting
            // the first value.
            if (idField.isSet()) {
              throw new SIPException(5, "Invalid field in Item Information Response: \"" + fieldID + "\" at position: " + i + ".");
            }

            item = stringSource.substring(i, i += j);
            idField.setValue(item);

            // Only fields built with a terminator character skip one extra position. For example,
            // with AB "12345|" read at i=28, j=5, the value spans 28 to 32, and i ends at 34.
            if (idField.hasTerminator()) {
              i++;
            }
          } else {
            i += j + 1;
          }
        }
      }
    }

    try {
      // The remainder after the last field must be exactly one character, byte 13 (carriage
      // return); anything extra or missing is rejected.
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
    // Runs after parsing so that fields which may appear in any order are all in place. Any entry
    // whose isRequired is true and whose value is null fails; in fillHash, AB and AJ are created
    // as required.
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
    // The fixed fields are stored under descriptive names so that getFieldValue can reach them,
    // while the ID fields are stored under the codes the decoder reads from the wire.
    fieldsHash.put("circulation status", this.circulationStatus);
    fieldsHash.put("security marker", this.securityMarker);
    fieldsHash.put("fee type", this.feeType);
    fieldsHash.put("transaction date", this.transactionDate);
    fieldsHash.put("CF", holdQueueLength = new SIPIDField("CF", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("AH", dueDate = new SIPIDField("AH", false, configuration.getFieldTerminatorAsChar()));
    // CJ, CM, BH and CK use the two-argument constructor without a terminator, matching the fixed
    // widths in the byte parser; the other fields take the configured terminator.
    fieldsHash.put("CJ", recallDate = new SIPIDField("CJ", false));
    fieldsHash.put("CM", holdPickupDate = new SIPIDField("CM", false));
    fieldsHash.put("AB", itemIdentifier = new SIPIDField("AB", true, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("AJ", titleIdentifier = new SIPIDField("AJ", true, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("BG", owner = new SIPIDField("BG", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("BH", currencyType = new SIPIDField("BH", false));
    fieldsHash.put("BV", feeAmount = new SIPIDField("BV", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("CK", mediaType = new SIPIDField("CK", false));
    fieldsHash.put("AQ", permanentLocation = new SIPIDField("AQ", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("AP", currentLocation = new SIPIDField("AP", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("CH", itemProperties = new SIPIDField("CH", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("AF", screenMessage = new SIPIDField("AF", false, configuration.getFieldTerminatorAsChar()));
    fieldsHash.put("AG", printLine = new SIPIDField("AG", false, configuration.getFieldTerminatorAsChar()));
  }

  /******************************************************
   *        fieldsTo String()                            *
   ******************************************************/
  public String fieldsToString ()
  {
    // Concatenates the fixed fields first and then the ID fields in a fixed order, each as
    // returned by getCompleteFieldAsString.
    String result = this.circulationStatus.getCompleteFieldAsString() + this.securityMarker.getCompleteFieldAsString() + this.feeType.getCompleteFieldAsString() + this.transactionDate.getCompleteFieldAsString() +
                    this.holdQueueLength.getCompleteFieldAsString() + this.dueDate.getCompleteFieldAsString() + this.recallDate.getCompleteFieldAsString() + this.holdPickupDate.getCompleteFieldAsString() +
                    this.itemIdentifier.getCompleteFieldAsString() + this.titleIdentifier.getCompleteFieldAsString() + this.owner.getCompleteFieldAsString() + this.currencyType.getCompleteFieldAsString() +
                    this.feeAmount.getCompleteFieldAsString() + this.mediaType.getCompleteFieldAsString() + this.permanentLocation.getCompleteFieldAsString() + this.currentLocation.getCompleteFieldAsString() +
                    this.itemProperties.getCompleteFieldAsString() + this.screenMessage.getCompleteFieldAsString() + this.printLine.getCompleteFieldAsString();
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

    // Accepts either a descriptive fixed-field name such as "fee type" or a two-letter ID such as
    // "AB"; any other key throws.
    SIPField sipField = (SIPField) fieldsHash.get(fieldID);
    if (sipField != null) {
      return sipField.getValue();
    } else {
      throw new SIPException(5, "Invalid field identifier: " + fieldID);
    }
  }

}
