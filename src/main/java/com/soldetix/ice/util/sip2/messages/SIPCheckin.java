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
 * Checkin item information message request/response
 */
public class SIPCheckin extends SIPMessage {

    /**
     * Has the no block field
     */
    private SIPFixedField noBlock = new SIPFixedField(0);

    /**
     * Has the transaction date field
     */
    private SIPFixedField transactionDate = new SIPFixedField(1);

    /**
     * Has the return date field
     */
    private SIPFixedField returnDate = new SIPFixedField(19);

    /**
     * Has the current location field
     */
    private SIPIDField currentLocation;

    /**
     * Has the institution id field
     */
    private SIPIDField institutionID;

    /**
     * Has the item identifier field
     */
    private SIPIDField itemIdentifier;

    /**
     * Has the terminal password
     */
    private SIPIDField terminalPassword;

    /**
     * Has the item properties
     */
    private SIPIDField itemProperties;

    /**
     * Has the cancel
     */
    private SIPIDField cancel;

    /**
     * Has the fields from above
     */
    private Hashtable fieldsHash = new Hashtable();

    /**
     * this constructor will be used from SIP client to send the Checkin
     * request for server to process it
     *
     * @param configuration the configuration
     * @param noBlock the no block
     * @param transactionDate the transaction date
     * @param returnDate the return date
     * @param currentLocation the current location
     * @param institutionID the institution id
     * @param itemIdentifier the item identifier
     * @param terminalPassword the terminal password
     * @param itemProperties the properties of the item
     * @param cancel the cancel flag
     * @throws SIPException if some of the fields is missing or bad formatted
     */
    public SIPCheckin(SIPConfiguration configuration, String noBlock,
                      String transactionDate, String returnDate, String currentLocation,
                      String institutionID, String itemIdentifier,
                      String terminalPassword, String itemProperties,
                      String cancel) throws SIPException {
        // must call superclass constructor first
        super(configuration, "09");

        // check if the parameter passed to constructor are ok
        // if null or are with bad format
        if (noBlock == null || noBlock.length() != 1
                || "YNyn".indexOf(noBlock) == -1) {
            // The length check is needed because indexOf accepts any substring, such as "" or
            // "YN". Together they allow exactly one of Y, N, y or n.
            throw new SIPException(5,
                                   SIPException.getMessage(5) + ": \"no block\""
                                   + " in constructor");
        }
        if (transactionDate == null
                || transactionDate.length() != 18) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)
                                   + ": \"transaction date\" in constructor");
        }
        if (returnDate == null
                || returnDate.length() != 18) {
            // Like the transaction date, the return date is checked only for a length of exactly
            // 18.
            throw new SIPException(5,
                                   SIPException.getMessage(5) + ": \"return date\""
                                   + " in constructor");
        }

        // check for other required fields present in the constructor
        if (currentLocation == null) {
            // The four required ID fields are only checked for null, so empty strings pass.
            throw new SIPException(5,
                                   SIPException.getMessage(5) + ": \"current location\""
                                   + " in constructor");
        }
        if (institutionID == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5) + ": \"institution id\""
                                   + " in constructor");
        }
        if (itemIdentifier == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5) + ": \"item identifier\""
                                   + " in constructor");
        }
        if (terminalPassword == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5) + ": \"terminal password\""
                                   + " in constructor");
        }

        // continue and fill the fields
        this.noBlock.setValue(noBlock);
        this.transactionDate.setValue(transactionDate);
        // The fixed fields exist from their declarations, so they can be set before fillHash.
        this.returnDate.setValue(returnDate);
        // init the fields values
        fillHash(configuration);

        // These references are created by fillHash, so the calls must come after it.
        this.currentLocation.setValue(currentLocation);
        this.institutionID.setValue(institutionID);
        this.itemIdentifier.setValue(itemIdentifier);
        this.terminalPassword.setValue(terminalPassword);

        // optional fields
        if (itemProperties != null) {
            // Optional: a null leaves the field unset.
            this.itemProperties.setValue(itemProperties);
        }

        if (cancel != null) {
            // check for bad formatted value
            if (cancel.length() != 1
                    || "YNyn".indexOf(cancel) == -1) {
                // cancel goes out as a one-character field, so it gets the same single-letter
                // check as no block.
                throw new SIPException(5,
                                       SIPException.getMessage(5) + ": \"cancel\""
                                       + " in constructor");
            }
            this.cancel.setValue(cancel);
        }

    }

    /**
     * This constructor could be used both for to create a Checkin
     * request or response. will be used internally also as the receiver for
     * both request and response received messages.
     *
     * @param configuration the configuration
     * @param source the source to parse
     * @throws SIPException if the received message has bad data
     */
    public SIPCheckin(SIPConfiguration configuration, byte[] source) throws SIPException {
        // must call superclass constructor first
        super(configuration, "09");

        // check if the parameter passed to constructor are ok
        if (source == null) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)
                                   + "Invalid sequence of bytes passed to constructor.");
        }

        // init fields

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

        // The fixed part is 2 + 1 + 18 + 18 characters, so variable fields start at index 39.
        // Anything shorter throws IndexOutOfBoundsException and becomes code 2.
        try {
            String item = "";

            // decode message identifier
            index += 2;
            item = stringSource.substring(index - 2,
                                          index);
            // check for message id 09 for checkin
            if (!item.equals("09")) {
                throw new SIPException(1,
                                       SIPException.getMessage(5)
                                       + ": wrong message received to decode!");
            }

            // decode fixed fields

            // the no block fixed field
            item = stringSource.substring(index, index
                                          + 1);
            index += 1;
            // item is always one character here, because a shorter source already failed in
            // substring.
            if ("ynYN".indexOf(item) == -1) {
                throw new SIPException(
                                      5,
                                      SIPException.getMessage(5) + ": \"no block\""
                                      + " required bad formatted in bytes sequence");
            }
            noBlock.setValue(item);

            // the transaction_date fixed field
            transactionDate.setValue(stringSource.substring(index, index
                                     + 18));
            index += 18;

            // the return_date fixed field
            returnDate.setValue(stringSource.substring(index, index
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

            // The loop continues only while an ID plus at least one more character remains. The
            // lone carriage return at the end stops it.
            String fieldID = stringSource
                .substring(index, index += 2);

            if (fieldID.equals("AY")) {
                try {
                    // The sequence number is the single character after AY, and AZ must follow
                    // immediately.
                    sequenceNumber = stringSource.substring(index, ++index);

                    fieldID = stringSource
                        .substring(index, index += 2);

                    if (!fieldID.equals("AZ")) {
                        throw new SIPException(
                                              2,
                                              SIPException.getMessage(2)
                                              + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
                    }
                    // This is computed while index still points just past "AZ", before the four
                    // received characters are skipped.
                    checkSum = SIPMessage.checkSum(source, index);

                    String receivedCheckSum = stringSource.substring(index, index += 4);

                    // When error detection is off, the received checksum is not compared. The
                    // comparison ignores case.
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
                int p;
                if (fieldID.equals("BI")){ // BI is a one-character field without terminator
                    // This makes length 1 for BI, so p is never -1 here and the terminator check
                    // below only applies to other IDs.
                    p = index + 1;
                } else {
                    p = stringSource.indexOf (configuration.getFieldTerminatorAsChar(), index);
                }

                if (p == -1) {
                    throw new SIPException(2,
                                           "Field termitator missing"
                                           + " after position: " + index + ".");
                }

                int length = 0;

                // Values of up to 255 characters pass; 256 or more are rejected.
                if ( (length = p - index) > 255) {
                    throw new SIPException(2,
                                           "Field: " + fieldID + " is too long.");
                }

                // Unregistered IDs give null and are skipped. A registered ID that appears a
                // second time is rejected.
                field = (SIPField) fieldsHash.get(fieldID);

                SIPIDField simpleIdField = (SIPIDField) field;
                if (simpleIdField != null) {
                    if (simpleIdField.isSet()) {
                        throw new SIPException(
                                              5,
                                              "Invalid field in Item Information Response: "
                                              + "\"" + fieldID + "\" at position: " + index + ".");
                    }
                    String item = stringSource
                        .substring(index, index += length);
                    // BI must be one of y, n, Y or N.
                    if (fieldID.equals("BI")) {
                        if ("ynYN".indexOf(item) == -1) {
                            throw new SIPException(5,
                                                   "Invalid field: " + "\"" + fieldID + "\" at position: " + index + ".");
                        }
                    }
                    simpleIdField.setValue(item);
                    // BI is built without a terminator, so index stays right after its one
                    // character. The other IDs step over their terminator.
                    if (simpleIdField.hasTerminator()){
                        index++; // trec terminatorul de camp
                    }
                } else {
                    index = p + 1; // skip unknown field value and its terminator
                }
            }
        } // while

        // check for last byte to be carriage return \r
        try {
            // Exactly one character must remain, and it must be a carriage return.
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
            // AP, AO, AB and AC are registered as required, so a message that lacks any of them
            // fails with code 6. CH and BI are optional.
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
     * init the fields
     *
     * @param configuration the configuration
     */
    private void fillHash(SIPConfiguration configuration) {
        // init the fields from the hashtable and the configuration
        fieldsHash.put("no block", noBlock);
        fieldsHash.put("transaction date", transactionDate);
        fieldsHash.put("return date", returnDate);

        fieldsHash.put("AP", currentLocation = new SIPIDField("AP", true, configuration.getFieldTerminatorAsChar()));
        fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, configuration.getFieldTerminatorAsChar()));
        fieldsHash.put("AB", itemIdentifier = new SIPIDField("AB", true, configuration.getFieldTerminatorAsChar()));
        fieldsHash.put("AC", terminalPassword = new SIPIDField("AC", true, configuration.getFieldTerminatorAsChar()));
        fieldsHash.put("CH", itemProperties = new SIPIDField("CH", false, configuration.getFieldTerminatorAsChar()));
        // BI is the only field created without a terminator. The parser's special case for "BI"
        // depends on this, so the two must be changed together.
        fieldsHash.put("BI", cancel = new SIPIDField("BI", false));

    }

    /**
     * From SIPMessage.
     *
     * @return String
     */
    @Override
    public String fieldsToString() {
        // The fixed fields are written first, at the widths the parser expects. The order of the
        // ID fields only matters to a reader that does not look them up by ID.
        return noBlock.getCompleteFieldAsString()
                        + transactionDate.getCompleteFieldAsString()
                        + returnDate.getCompleteFieldAsString()
                        + currentLocation.getCompleteFieldAsString()
                        + institutionID.getCompleteFieldAsString()
                        + itemIdentifier.getCompleteFieldAsString()
                        + terminalPassword.getCompleteFieldAsString()
                        + itemProperties.getCompleteFieldAsString()
                        + cancel.getCompleteFieldAsString();
    }

    /**
     * From SIPMessage.
     *
     * @param fieldID String
     * @return String
     * @throws SIPException if fieldID is null or invalid
     */
    @Override
    public String getFieldValue(String fieldID) throws SIPException {
        if (fieldID == null) {
            throw new SIPException(5, "Invalid field identifier.");
        }
        // Keys are the two-letter IDs and the fixed-field names. An unknown key throws rather than
        // returning null.
        SIPField field = (SIPField) fieldsHash.get(fieldID);
        if (field != null) {
            return field.getValue();
        } else {
            throw new SIPException(5, "Invalid field identifier: " + fieldID);
        }
    }

}
