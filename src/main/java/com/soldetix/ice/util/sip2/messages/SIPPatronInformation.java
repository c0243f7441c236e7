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

Patron Information

63

D

Request Patron Information
	Communicates the patron ID and password (if any) and must also
	indicate which item sequence(s) the patron wants to receive
	details about (via Start and End Item fields).


Start where a response has to begin; end where the response ends;
summary is used to know what information is requested

Request Patron Information is used to request patron status
information from the ILS.  It includes the summary field to indicate
what categories of patron information are being requested.  Included
also are Start Item and End Item fields, to control how many item
detail lines should be returned.
*/

/**
 * After the summary field, all the other fields and their associated field
 * identifier will be written in the format: [fd][fv][fs] where fd=field identifier,
 * fv=field value, fs=field separator(usually | )
 */

public class SIPPatronInformation extends SIPMessage {

  private SIPFixedField language;
  private SIPFixedField transactionDate;
  private SIPFixedField summary;
  private SIPIDField institutionID;
  private SIPIDField patronIdentifier;
  private SIPIDField terminalPassword;
  private SIPIDField patronPassword;
  private SIPIDField startItem;
  private SIPIDField endItem;
  private Hashtable fieldsHash;

  /**
   * Constructor
   *
   * @param config - the SIPConfiguration Object
   * @param language - three digit language code, "000" to "027"
   * @param transactionDate - 18 character transaction date
   * @param summary - 10 character summary of the requested information
   * @param institutionID - the institution id
   * @param patronIdentifier - the patron identifier
   * @param terminalPassword - the terminal password, may be null
   * @param patronPassword - the patron password, may be null
   * @param startItem - the first item to return, may be null
   * @param endItem - the last item to return, may be null
   * @exception SIPException - if an error occurs. A message will be provided
   */

  public SIPPatronInformation(SIPConfiguration config, String language, String transactionDate, String summary,
      String institutionID, String patronIdentifier, String terminalPassword, String patronPassword,
      String startItem, String endItem) throws SIPException {

    super(config, "63");
    fieldsHash = new Hashtable();

    // Offsets in the encoded message after the two-character command code: language at 0 (3
    // chars), transaction date at 3 (18 chars), summary at 21 (10 chars), so variable fields begin
    // at offset 31.
    this.language = new SIPFixedField(0);
    this.transactionDate = new SIPFixedField(3);
    this.summary = new SIPFixedField(21);

    // Language must be exactly three characters that sort between "000" and "027". The comparison
    // is lexicographic, so a value such as "02A" also passes.
    if (language != null && language.length() == 3 && language.compareTo("000") >= 0
        && language.compareTo("027") <= 0) {
      if (transactionDate == null || transactionDate.length() != 18) {
        throw new SIPException(5, SIPException.getMessage(5)
            + ": \"transaction date\" required field missing or bad formatted in constructor");
      }
      if (summary == null || summary.length() != 10) {
        throw new SIPException(5, SIPException.getMessage(5)
            + ": \"summary\" required field missing or bad formatted in constructor");
      }

      if (institutionID == null) {
        throw new SIPException(5, SIPException.getMessage(5)
            + ": \"institution id\" required field missing in constructor");
      }
      if (patronIdentifier == null) {
        throw new SIPException(5, SIPException.getMessage(5)
            + ": \"patron identifier\" required field missing in constructor");
      }

      this.language.setValue(language);
      this.transactionDate.setValue(transactionDate);
      this.summary.setValue(summary);
      // fillHash creates the variable-field objects, so it must run before any of them is assigned
      // below; before this call those fields are still null.
      fillHash(config);

      this.institutionID.setValue(institutionID);
      this.patronIdentifier.setValue(patronIdentifier);

      // Optional fields stay unset when null, which lets the required-field check and the output
      // tell absent fields from empty ones.
      if (terminalPassword != null)
        this.terminalPassword.setValue(terminalPassword);
      if (patronPassword != null)
        this.patronPassword.setValue(patronPassword);
      if (startItem != null)
        this.startItem.setValue(startItem);
      if (endItem != null)
        this.endItem.setValue(endItem);

    } else {
      throw new SIPException(5, SIPException.getMessage(5)
          + ": \"language\" required field missing or bad formatted in constructor");
    }

  }

  /**
   * Constructor
   *
   * @param config - the SIPConfiguration Object
   * @param message - the raw bytes of the message to decode
   * @exception SIPException - if an error occurs. A message will be provided
   */

  public SIPPatronInformation(SIPConfiguration config, byte[] message) throws SIPException {

    super(config, "63");

    if (message == null) {
      throw new SIPException(2, SIPException.getMessage(2)
          + "Invalid sequence of bytes passed to constructor.");
    }
    fieldsHash = new Hashtable();
    this.language = new SIPFixedField(0);
    this.transactionDate = new SIPFixedField(3);
    this.summary = new SIPFixedField(21);
    fillHash(config);

    String m = "";
    int p = 0;
    try {

      // Decoding as US-ASCII keeps one char per byte, so string positions line up with the byte
      // offsets that checkSum(message, p) expects.
      m = new String(message, "US-ASCII");

      // Go through fixed fields
      int previousPos = p;
      // Fixed fields are read at absolute offsets: 2 + 3 + 18 + 10 means the variable fields start
      // at position 33 of the message.
      String tmp = m.substring(previousPos, (p += 2));
      if (tmp.equals("63")) {
        previousPos = p;
        this.language.setValue(m.substring(previousPos, (p += 3)));
        previousPos = p;
        this.transactionDate.setValue(m.substring(previousPos, (p += 18)));
        previousPos = p;
        this.summary.setValue(m.substring(previousPos, (p += 10)));
      } else
        throw new SIPException(1, SIPException.getMessage(5)
            + ": wrong message received to decode!");

    } catch (IndexOutOfBoundsException e) {
      throw new SIPException(2, SIPException.getMessage(2)
          + "Invalid sequence of bytes passed to constructor.");
    } catch (UnsupportedEncodingException e) {
      throw new SIPException(2, SIPException.getMessage(2) + e.getMessage());
    }

    // Each pass reads a two-character identifier. The loop stops once at most two characters
    // remain, leaving the terminator for the check below.
    while (m.length() > p + 2) {
      int previousPos = p;
      String tmp = m.substring(previousPos, (p += 2));

      if (tmp.equals("AY")) {
        try {
          // Sequence number is a single character; p++ both captures it and moves past it.
          sequenceNumber = m.substring(p++, p);
          previousPos = p;
          tmp = m.substring(previousPos, (p += 2));
          if (tmp.equals("AZ")) {
            // The checksum is computed up to and including "AZ", before the four hex digits that
            // follow. The comparison ignores case, and a mismatch is only an error when error
            // detection mode is on.
            checkSum = SIPMessage.checkSum(message, p);
            previousPos = p;
            tmp = m.substring(previousPos, (p += 4));
            if (config.getErrorDetectionMode() && (checkSum.compareToIgnoreCase(tmp) != 0))
              throw new SIPException(2, SIPException
                  .getMessage(2)
                  + "Invalid sequence of bytes passed to constructor - invalid checksum.");
          } else
            throw new SIPException(2, SIPException
                .getMessage(2)
                + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
        } catch (IndexOutOfBoundsException e) {
          throw new SIPException(2, SIPException
              .getMessage(2)
              + "Invalid sequence of bytes passed to constructor.");
        }
        // After the checksum p sits just before the terminator, so the loop condition fails and
        // parsing moves on to the terminator check.
        continue;
      }

      int nextDelimiterPos = m.indexOf(config.getFieldTerminatorAsChar(), p);
      if (nextDelimiterPos == -1)
        throw new SIPException(2, "Field termitator missing after position: " + p + ".");
      int fieldLength = 0;
      // Field values longer than 255 characters are rejected. The length excludes the terminator.
      if ((fieldLength = nextDelimiterPos - p) > 255) {
        throw new SIPException(2, "Field: " + tmp + " is too long.");
      }

      SIPIDField f = (SIPIDField) fieldsHash.get(tmp);
      // Unknown identifiers are skipped together with their value and delimiter.
      if (f != null) {
        // A repeated known field is an error, not an overwrite.
        if (f.isSet())
          throw new SIPException(5, "Invalid field in Item Information Response: " + "\"" + tmp
              + "\" at position: " + p + ".");
        previousPos = p;
        p += fieldLength;
        f.setValue(m.substring(previousPos, p));
        p++; // advance to the next character, bypassing the delimiter
      } else {
        p = nextDelimiterPos + 1;
      }

    }

    try {
      String lastItem = m.substring(p);

      // Exactly one carriage return (byte 13) must remain; any trailing data or a missing
      // terminator fails.
      if ((lastItem.length() != 1)
          || !lastItem.equals(new String(new byte[] { 13 }, "US-ASCII"))) {
        throw new SIPException(2, SIPException
            .getMessage(2)
            + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
      }
    } catch (IndexOutOfBoundsException e) {
      throw new SIPException(2, SIPException
          .getMessage(2)
          + "Invalid sequence of bytes passed to constructor.");
    } catch (UnsupportedEncodingException e) {
      throw new SIPException(2, SIPException
          .getMessage(2)
          + e.getMessage());
    }

    // verify if all required fields have been set

    Enumeration en = fieldsHash.keys();
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      SIPField value = (SIPField) fieldsHash.get(key);
      if ((value.isRequired()) && value.getValue() == null) {
        throw new SIPException(6, "Required field missing: " + key + ".");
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
    fieldsHash.put("summary", summary);
    // Only AO and AA are required here; the passwords and the start/end item range are optional.
    // Keys double as lookup names for getFieldValue.
    fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, c.getFieldTerminatorAsChar()));
    fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true, c.getFieldTerminatorAsChar()));
    fieldsHash.put("AC", terminalPassword = new SIPIDField("AC", false, c.getFieldTerminatorAsChar()));
    fieldsHash.put("AD", patronPassword = new SIPIDField("AD", false, c.getFieldTerminatorAsChar()));
    fieldsHash.put("BP", startItem = new SIPIDField("BP", false, c.getFieldTerminatorAsChar()));
    fieldsHash.put("BQ", endItem = new SIPIDField("BQ", false, c.getFieldTerminatorAsChar()));

  }

  /**
   * @return the fields of the message as a string
   */

  public String fieldsToString() {
    String fieldsPresent = "";

    // Order is fixed: fixed fields first, then AO, AA, AC, AD, BP, BQ. Unset optional fields
    // contribute whatever getCompleteFieldAsString returns for them.
    fieldsPresent = language.getCompleteFieldAsString() + transactionDate.getCompleteFieldAsString()
        + summary.getCompleteFieldAsString() + institutionID.getCompleteFieldAsString()
        + patronIdentifier.getCompleteFieldAsString()
        + terminalPassword.getCompleteFieldAsString()
        + patronPassword.getCompleteFieldAsString()
        + startItem.getCompleteFieldAsString()
        + endItem.getCompleteFieldAsString();

    return fieldsPresent;
  }

  /**
   * @param fieldIdentifier - the identifier of the field
   * @return the value of a certain field with the given fieldIdentifier
   */

  public String getFieldValue(String fieldIdentifier) throws SIPException {

    if (fieldIdentifier == null) {
      throw new SIPException(5, "Invalid field identifier.");
    } else {
      // Fixed fields are looked up by the names "language", "transaction date" and "summary";
      // variable fields by their two-letter identifiers.
      SIPField f = (SIPField) fieldsHash.get(fieldIdentifier);
      if (f != null) {
        return f.getValue();
      }
    }

    // An unknown identifier throws. A known but unset field instead returns its value, which may
    // be null.
    throw new SIPException(5, "Invalid field identifier: " + fieldIdentifier);
  }

}
