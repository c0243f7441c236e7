package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPField;
import com.soldetix.ice.util.sip2.SIPFixedField;
import com.soldetix.ice.util.sip2.SIPIDField;
import com.soldetix.ice.util.sip2.SIPMessage;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Block Patron message request/response
 */
public class SIPBlockPatron extends SIPMessage {
    /**
     * Has the card retained field
     */
    private SIPFixedField cardRetained = new SIPFixedField(0);

    /**
     * Has the transaction date field
     */
    private SIPFixedField transactionDate = new SIPFixedField(1);

    /**
     * Has the institution id field
     */
    private SIPIDField institutionID;

    /**
     * Has the blocked card msg field
     */
    private SIPIDField blockedCardMsg;

    /**
     * Has the patron identifier field
     */
    private SIPIDField patronIdentifier;

    /**
     * Has the terminal password
     */
    private SIPIDField terminalPassword;

    /**
     * Has the fields
     */
    private Hashtable fieldsHash = new Hashtable();

    /**
     * this constructor will be used from SIP client to send the Block patron
     * message request for server to process it
     *
     * @param configuration the configuration
     * @param cardRetained  the card retained
     * @param transactionDate  the transaction date
     * @param institutionID the institution id
     * @param blockedCardMsg the block card msg
     * @param patronIdentifier the patron identifier
     * @param terminalPassword the terminal password
     * @throws SIPException
     *             throws this exception if some of the fields is missing or bad formatted
     */
    public SIPBlockPatron(SIPConfiguration configuration, String cardRetained,
                          String transactionDate, String institutionID, String blockedCardMsg,
                          String patronIdentifier, String terminalPassword) throws SIPException {
        // must call superclass constructor first
        super(configuration, "01");

        // check if the parameter passed to constructor are ok
        // if null or are with bad format
        if (cardRetained == null
            || cardRetained.length() != 1
            || "ynYN".indexOf(cardRetained) == -1) {
            // The length check above is needed because indexOf matches any substring, so "" or
            // "yn" would pass the letter test on its own; together they accept exactly one of y,
            // n, Y or N.
            throw new SIPException(5,
                                   SIPException.getMessage(5) + ": \"card retained\" "
                                   + "required field missing or bad formatted in constructor");
        }
        // check fixed fields
        if (transactionDate == null
            || transactionDate.length() != 18) {
            // Only the length is checked, exactly 18 characters; the content of the date is not
            // validated here.
            throw new SIPException(5,
                                   SIPException.getMessage(5)
                                   + ": \"transaction date\" required field missing or bad formatted in constructor");
        }

        // check for other required fields present in the constructor
        if (institutionID == null) {
            // The variable fields are only checked for null, so an empty string passes.
            throw new SIPException(5,
                                   SIPException.getMessage(5)
                                   + ": \"institution id\" required field missing in constructor");
        }
        if (blockedCardMsg == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)
                                   + ": \"blocked card msg\" required field missing in constructor");
        }
        if (patronIdentifier == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)
                                   + ": \"patron identifier\" required field missing in constructor");
        }
        if (terminalPassword == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)
                                   + ": \"terminal password\" required field missing in constructor");
        }

        // The fixed fields exist from their declarations, so they can be set before fillHash runs.
        this.cardRetained.setValue(cardRetained);
        this.transactionDate.setValue(transactionDate);
        // fillHash creates the four SIPIDField objects, so the setValue calls below must follow
        // it; before this point those references are still null.
        fillHash(configuration);

        this.institutionID.setValue(institutionID);
        this.blockedCardMsg.setValue(blockedCardMsg);
        this.patronIdentifier.setValue(patronIdentifier);
        this.terminalPassword.setValue(terminalPassword);
    }

    /**
     * This constructor could be used both for to create a Block Patron
     * request or response. will be used internally also as the receiver for
     * both request and response received messages.
     *
     * @param configuration the configuration
     * @param source the source to parse
     * @throws SIPException
     *             throws this exception if the received message has bad data
     */
    public SIPBlockPatron(SIPConfiguration configuration, byte[] source)
        throws SIPException {

        // must call superclass constructor first
        super(configuration, "01");

        // check if the parameter passed to constructor are ok
        if (source == null) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)
                                   + "Invalid sequence of bytes passed to constructor.");
        }

        // The fields are registered before parsing so the loop can find them by their two-letter
        // ID. The ID fields are freshly created here, so none of them is already set when parsing
        // starts.
        fillHash(configuration);

        String stringSource = "";
        int index = 0;

        try {
            // get a String representation for easy parsing
            stringSource = new String(source, "US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)
                                   + e.getMessage());
        }

        // The fixed part is a 2-character message ID, 1 character for card retained and 18 for the
        // date, so variable fields start at index 21. A shorter source throws
        // IndexOutOfBoundsException, which is rethrown as code 2.
        try {
            String item = "";

            // decode message identifier
            index += 2;
            item = stringSource.substring(index - 2,
                                          index);
            // check for message id 01 for Block Patron info
            if (!item.equals("01")) {
                throw new SIPException(1,
                                       SIPException.getMessage(5)
                                       + ": wrong message received!");
            }

            // decode fixed fields

            // the card retained fixed field
            item = stringSource.substring(index, index
                                          + 1);
            index += 1;
            // item is always one character here, because a shorter source already failed in
            // substring.
            if ("ynYN".indexOf(item) == -1) {
                throw new SIPException(
                                      5,
                                      SIPException.getMessage(5)
                                      + ": \"card retained\""
                                      + " required bad formatted in bytes sequence");
            }
            cardRetained.setValue(item);

            // the transaction_date fixed field
            transactionDate.setValue(stringSource.substring(index, index
                                     + 18));
            index += 18;
        } catch (IndexOutOfBoundsException e) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)
                                   + "Invalid sequence of bytes passed to constructor.");
        }

        // start parsing the variable length fields
        while (stringSource.length() > index + 2) {
            SIPField field;

            // The loop runs while more than two characters remain, that is, an ID plus at least
            // one more character. The single trailing carriage return does not satisfy this, so it
            // ends the loop.
            String fieldID = stringSource
                .substring(index, index += 2);

            if (fieldID.equals("AY")) {
                try {
                    // The sequence number is the single character right after AY, and AZ must
                    // follow it immediately.
                    sequenceNumber = stringSource.substring(index, ++index);

                    fieldID = stringSource.substring(index, index += 2);

                    if (!fieldID.equals("AZ")) {
                        throw new SIPException(
                                              2,
                                              SIPException.getMessage(2)
                                              + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
                    }
                    // This must run while index points just past "AZ", before index is moved over
                    // the four received checksum characters.
                    checkSum = SIPMessage.checkSum(source, index);

                    String receivedCheckSum = stringSource.substring(index, index += 4);

                    // When error detection is off, the received checksum is read but never
                    // compared. The comparison ignores case.
                    if (configuration.getErrorDetectionMode()) {
                        if (checkSum.compareToIgnoreCase(receivedCheckSum) != 0) {
                            throw new SIPException(2,
                                                   SIPException.getMessage(2)
                                                   + "Invalid sequence of bytes passed to constructor - invalid checksum.");
                        }
                    }

                } catch (IndexOutOfBoundsException e) {
                    throw new SIPException(2, SIPException.getMessage(2)
                                           + "Invalid sequence of bytes passed to constructor.");
                }
            }

            else {
                // A value runs from index up to the next configured field terminator.
                int p = stringSource.indexOf(configuration.getFieldTerminatorAsChar(), index);

                if (p == -1) {
                    throw new SIPException(2,
                                           "Field termitator missing"
                                           + " after position: " + index + ".");
                }

                int length = 0;

                // Values of up to 255 characters are accepted. For example, with the ID at 21, the
                // value at 23 and the terminator at 30, length is 7.
                if ( (length = p - index) > 255) {
                    throw new SIPException(2,
                                           "Field: " + fieldID + " is too long.");
                }

                // An ID that is not registered gives null and is skipped together with its
                // terminator. A registered ID that appears twice is rejected.
                field = (SIPField) fieldsHash.get(fieldID);

                SIPIDField simpleIdField = (SIPIDField) field;
                if (simpleIdField != null) {
                    if (simpleIdField.isSet()) {
                        throw new SIPException(
                                              5,
                                              "Invalid field in Item Information Response: "
                                              + "\"" + fieldID + "\" at position: " + index + ".");
                    }
                    simpleIdField.setValue(stringSource.substring(
                        index,
                        index += length));
                    index++; // trec terminatorul de camp
                } else {
                    index = p + 1;
                }
            }
        } // while

        // check for last byte to be carriage return \r
        try {
            // Exactly one character, a carriage return, must be left after the loop. A source with
            // two characters left over, which also ends the loop, fails here.
            String carriageReturn = stringSource.substring(index);
            // 13 is carriage return
            if (carriageReturn.length() != 1
                || !carriageReturn.equals(new String(new byte[] {13},
                    "US-ASCII"))) {
                throw new SIPException(
                                      2,
                                      SIPException.getMessage(2)
                                      + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
            }
        } catch (IndexOutOfBoundsException e) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)
                                   + "Invalid sequence of bytes passed to constructor.");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)
                                   + e.getMessage());
        }

        // check for fields required that are not set
        for (Enumeration xset = fieldsHash.keys(); xset.hasMoreElements(); ) {
            // Every registered field, fixed or variable, whose isRequired is true must have a
            // value, so a message without AO, AL, AA or AC fails with code 6.
            String _fieldID = (String) xset.nextElement();

            SIPField field1 = (SIPField)fieldsHash.get(_fieldID);
            if (field1.isRequired()) {
                if (field1.getValue() == null) {
                    throw new SIPException(6,
                                           "Required field missing: "
                                           + _fieldID + ".");
                }
            }
        }

    }

    /**
     * init the fields from the hashtable and the configuration
     *
     * @param configuration the configuration
     */
    private void fillHash(SIPConfiguration configuration) {
        fieldsHash.put("card retained", cardRetained);
        fieldsHash.put("transaction date", transactionDate);

        // The fixed fields are keyed by names rather than two-letter IDs, so the parse loop never
        // matches them, but getFieldValue can still return them. All four ID fields are required
        // and end with the configured terminator.
        fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, configuration.getFieldTerminatorAsChar()));
        fieldsHash.put("AL", blockedCardMsg = new SIPIDField("AL", true, configuration.getFieldTerminatorAsChar()));
        fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true, configuration.getFieldTerminatorAsChar()));
        fieldsHash.put("AC", terminalPassword = new SIPIDField("AC", true, configuration.getFieldTerminatorAsChar()));
    }

    /**
     * From SIPMessage.
     *
     * @return String
     */
    @Override
    public String fieldsToString() {
        // The fixed fields come first, in the order and widths the parser reads them. The order of
        // the ID fields does not matter to the parser, because it looks them up by ID.
        return cardRetained.getCompleteFieldAsString()
                        + transactionDate.getCompleteFieldAsString()
                        + institutionID.getCompleteFieldAsString()
                        + blockedCardMsg.getCompleteFieldAsString()
                        + patronIdentifier.getCompleteFieldAsString()
                        + terminalPassword.getCompleteFieldAsString();
    }

    /**
     * From SIPMessage.
     *
     * @param fieldID String
     * @return String
     * @throws SIPException if fieldID is null or invalid
     */
    @Override
    public String getFieldValue(String fieldID) throws SIPException  {
        if (fieldID == null) {
            throw new SIPException(5, "Invalid field identifier.");
        }
        // Both two-letter IDs and the fixed-field names are accepted as keys. An unknown key
        // throws instead of returning null.
        SIPField field = (SIPField) fieldsHash.get(fieldID);
        if (field != null) {
            return field.getValue();
        } else {
            throw new SIPException(5, "Invalid field identifier: " + fieldID);
        }
    }
}
