package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPField;
import com.soldetix.ice.util.sip2.SIPFixedField;
import com.soldetix.ice.util.sip2.SIPIDField;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Class <B>SIPPatronEnableResponse</B> represents a patron enable response message
 *
 **/
public class SIPPatronEnableResponse extends com.soldetix.ice.util.sip2.SIPMessage {

    /**
     * Creates a new <code>SIPPatronEnableResponse</code> instance.
     *
     * @param config a <code>SIPConfiguration</code> value
     * @param patronStatus a <code>String</code> value
     * @param language a <code>String</code> value
     * @param transactionDate a <code>String</code> value
     * @param institutionID a <code>String</code> value
     * @param patronIdentifier a <code>String</code> value
     * @param personalName a <code>String</code> value
     * @param validPatron a <code>String</code> value
     * @param validPatronPassword a <code>String</code> value
     * @param screenMessage a <code>String</code> value
     * @param printLine a <code>String</code> value
     * @exception SIPException if an error occurs
     */
    public SIPPatronEnableResponse(SIPConfiguration config,
            String patronStatus,
            String language,
            String transactionDate,
            String institutionID,
            String patronIdentifier,
            String personalName,
            String validPatron,
            String validPatronPassword,
            String screenMessage,
            String printLine)
            throws SIPException {
        super(config, "26");
        if ((patronStatus == null) || (patronStatus.length() != 14)) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"patronStatus\" required field missing or bad formatted in constructor");
        }
        // The language must be three characters in the range "000" to "027". This is a string
        // comparison, so it works because the length is fixed at 3.
        if ((language == null) || (language.length() != 3) || (language.compareTo("000") < 0) || (language.compareTo("027") > 0)) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"language\" required field missing or bad formatted in constructor");
        }
        if ((transactionDate == null) || (transactionDate.length() != 18)) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" required field missing or bad formatted in constructor");
        }
        if (institutionID == null) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" required field missing in constructor");
        }
        if (patronIdentifier == null) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"patron identifier\" required field missing in constructor");
        }
        this.patronStatus.setValue(patronStatus);
        this.language.setValue(language);
        this.transactionDate.setValue(transactionDate);
        // Must run before any variable field is set, because it creates those field objects.
        fillHash(config);
        this.institutionID.setValue(institutionID);
        this.patronIdentifier.setValue(patronIdentifier);
        // Unlike the other optional values, personalName is set even when it is null. AE is also
        // marked required in fillHash, so a parsed message must carry it.
        this.personalName.setValue(personalName);
        if (validPatron != null) {
            // BL and CQ take one character from Y, N, y or n. The length check is needed because
            // indexOf would also accept substrings such as "YN" or "".
            if((validPatron.length() != 1) || ("YNyn".indexOf(validPatron) == -1)){
                throw new SIPException(5, SIPException.getMessage(5) + ": \"valid patron\" in constructor");    
            }
            this.validPatron.setValue(validPatron);
        }
        if (validPatronPassword != null) {
            if((validPatronPassword.length() != 1) || ("YNyn".indexOf(validPatronPassword) == -1)){
                throw new SIPException(5, SIPException.getMessage(5) + ": \"valid patron password\" in constructor");    
            }
            this.validPatronPassword.setValue(validPatronPassword);
        }
        if (screenMessage != null) {
            this.screenMessage.setValue(screenMessage);
        }
        if (printLine != null) {
            this.printLine.setValue(printLine);
        }
    }

    /**
     * Creates a new <code>SIPPatronEnableResponse</code> instance.
     *
     * @param configuration a <code>SIPConfiguration</code> value
     * @param sequence an <code>array of byte</code> value
     * @exception SIPException if an error occurs
     */
    public SIPPatronEnableResponse(SIPConfiguration configuration,
            byte[] sequence)
            throws SIPException {
        super(configuration, "26");
        if (sequence == null) {
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    "Invalid sequence of bytes passed to constructor.");
        }
        fillHash(configuration);
        // check for mandatory fields and fill in values in hashTable
        String sequenceString = "";
        int index = 0;
        try {
            sequenceString = new String(sequence, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    e.getMessage());
        }        
        try {
            // first characters in sequence must be "26" as message id
            String messageIdentifier = sequenceString.substring(index, index += 2);
            if (!messageIdentifier.equals("26")) {
                // basic structure of message is invalid
                throw new SIPException(1,
                        SIPException.getMessage(5) +
                        ": wrong message received to decode!");
            }
            // The fixed fields follow the ID directly: 14 status, 3 language, 18 date. The message
            // ID plus the fixed fields come to 37 characters minimum.
            this.patronStatus.setValue(sequenceString.substring(index, index += 14));
            this.language.setValue(sequenceString.substring(index, index += 3));
            // the next 18 characters are fixed fields - transaction date
            this.transactionDate.setValue(sequenceString.substring(index, index += 18));

        } catch (IndexOutOfBoundsException e) {
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    "Invalid sequence of bytes passed to constructor.");
        }
        while (sequenceString.length() > (index + 2)) {
            // get field id
            String fieldID = sequenceString.substring(index, index += 2);
            if (fieldID.equals("AY")) {
                // get the sequence number of the message, if sequence number scheme
                // is on.
                try {
                    this.sequenceNumber =
                            sequenceString.substring(index, ++index);
                    // the checksum field id follows the sequence number
                    fieldID = sequenceString.substring(index, index += 2);
                    if (!fieldID.equals("AZ")) {
                        throw new SIPException(2,
                                SIPException.getMessage(2) +
                                "Invalid sequence of bytes passed to constructor - Checksum field missing.");
                    }
                    // get a local checksum on the message and compare with received
                    this.checkSum =
                            com.soldetix.ice.util.sip2.SIPMessage.checkSum(sequence, index);
                    String receivedCheckSum = sequenceString.substring(index, index += 4);
                    if (configuration.getErrorDetectionMode()) {
                        if (this.checkSum.compareToIgnoreCase(receivedCheckSum) != 0) {
                            // bad checksum in message - throw exception
                            throw new SIPException(2,
                                    SIPException.getMessage(2) +
                                    "Invalid sequence of bytes passed to constructor - invalid checksum.");
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    throw new SIPException(2,
                            SIPException.getMessage(2) +
                            "Invalid sequence of bytes passed to constructor.");
                }
            } else // we fill in the right field with the received value
            {
                
                int fieldEndIndex = 0;
                // BL and CQ have no terminator, so their length is set here instead of found by
                // searching. BH gets 3 characters, but it has no entry in fieldsHash; its value is
                // skipped like any other field not in the table.
                if (fieldID.equals("BL") || fieldID.equals("CQ")) {
                    // single character Y/N flag
                    fieldEndIndex = index + 1;
                } else if (fieldID.equals("BH")) {
                    // fixed length of three characters
                    fieldEndIndex = index + 3;
                } else {
                    fieldEndIndex = sequenceString.indexOf(
                            configuration.getFieldTerminatorAsChar(),
                            index);
                }
                // Only the terminator search can return -1. The fixed widths never can, though
                // they may point past the end of the string.
                if (fieldEndIndex == -1) {
                    // field terminator missing - throw exception
                    throw new SIPException(2,
                            "Field termitator missing after position: " +
                            index + ".");
                }
                int stringLength = 0;
                stringLength = fieldEndIndex - index;
                if (stringLength > 255) {
                    // field too long - throw exception
                    throw new SIPException(2,
                            "Field: " + fieldID + " is too long.");
                }
                SIPIDField simpleIdField = (SIPIDField) fieldsHash.get(fieldID);
                if(simpleIdField != null)
                {
                    if (simpleIdField.isSet()) {
                        throw new SIPException(5,
                                "Invalid field in Item Information Response: \"" + fieldID +
                                "\" at position: " + index +
                                ".");
                    }
                    String tmpValue =
                            sequenceString.substring(index, index += stringLength);
                    // For a one-character substring, indexOf on "ynYN" is a simple membership
                    // test. A substring cut short at the end of the string would throw before
                    // reaching this check.
                    if ((fieldID.equals("BL") || fieldID.equals("CQ")) && ("ynYN".indexOf(tmpValue) == -1)){
                        throw new SIPException(5, "Invalid field: \"" +
                                fieldID + "\" at position: " + index  + ".");    
                    }   
                    simpleIdField.setValue(tmpValue);
                    // Only fields created with a terminator consume one. BL and CQ are followed
                    // directly by the next field ID.
                    if (simpleIdField.hasTerminator()) {
                        ++index;
                    }
                } else {
                    // field not used by this message - skip its value and terminator
                    index = fieldEndIndex;
                    if (!fieldID.equals("BH")) {
                        ++index;
                    }
                }

            }
        }
        // now the index should be before the last field - message terminator(CR):
        try {
            String messageTerminator = sequenceString.substring(index);
            if ((messageTerminator.length() != 1) ||
                (!messageTerminator.equals(new String(new byte[]{13},"US-ASCII")))) {
                throw new SIPException(2,
                        SIPException.getMessage(2) +
                        "Invalid sequence of bytes passed to constructor - Message terminator missing.");
            }
        } catch (IndexOutOfBoundsException e) {
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    "Invalid sequence of bytes passed to constructor.");
        } catch (UnsupportedEncodingException e) {
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    e.getMessage());
        }
        // now just check that all mandatory fields are present
        Enumeration fields = fieldsHash.keys();
        while (fields.hasMoreElements()) {
            String fieldKey = (String) fields.nextElement();
            SIPField value = (SIPField) fieldsHash.get(fieldKey);
            // AO, AA and AE are required. The fixed fields are also checked, since they are stored
            // in the same table.
            if ((value.isRequired()) && (value.getValue() == null)) {
                throw new SIPException(6,
                        "Required field missing: " + fieldKey +
                        ".");
            }
        }
    }

    private void fillHash(com.soldetix.ice.util.sip2.SIPConfiguration config) {
        // fill in fixed fields
        fieldsHash.put("patron status", patronStatus);
        fieldsHash.put("language", language);
        fieldsHash.put("transaction date", transactionDate);
        // fill in variable fields
        fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AE", personalName = new SIPIDField("AE", true, config.getFieldTerminatorAsChar()));
        // These fields are created without a terminator, which matches the fixed one-character
        // widths in the parser.
        fieldsHash.put("BL", validPatron = new SIPIDField("BL", false));
        fieldsHash.put("CQ", validPatronPassword = new SIPIDField("CQ", false));
        fieldsHash.put("AF", screenMessage = new SIPIDField("AF", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AG", printLine = new SIPIDField("AG", false, config.getFieldTerminatorAsChar()));
    }

    /**
     * Returns the fields of the message concatenated in protocol order.
     *
     * @return a <code>String</code> value
     */
    public String fieldsToString() {
        // Fixed fields first, in their offset order, then the variable fields in the order shown.
        return patronStatus.getCompleteFieldAsString() +
                language.getCompleteFieldAsString() +
                transactionDate.getCompleteFieldAsString() +
                institutionID.getCompleteFieldAsString() +
                patronIdentifier.getCompleteFieldAsString() +
                personalName.getCompleteFieldAsString() +
                validPatron.getCompleteFieldAsString() +
                validPatronPassword.getCompleteFieldAsString() +
                screenMessage.getCompleteFieldAsString() + 
                printLine.getCompleteFieldAsString();
    }

    public String getFieldValue(String fieldID) throws SIPException {
        if (fieldID == null) {
            throw new SIPException(5,
                    "Invalid field identifier.");
        }
        SIPField tmpField = (SIPField) fieldsHash.get(fieldID);
        if (tmpField != null) {
            return tmpField.getValue();
        } else {
            // field is not valid in this instance of the message class
            throw new SIPException(5,
                    "Invalid field identifier: " + fieldID);
        }
    }

    /**
     * The offsets count from the start of the fixed part: status 0 to 13, language 14 to 16, date
     * from 17.
     */
    private SIPFixedField patronStatus = new SIPFixedField(0);
    private SIPFixedField language = new SIPFixedField(14);
    private SIPFixedField transactionDate = new SIPFixedField(17);
    private SIPIDField patronIdentifier;
    private SIPIDField institutionID;
    private SIPIDField personalName;    
    private SIPIDField validPatron;
    private SIPIDField validPatronPassword;
    private SIPIDField screenMessage;
    private SIPIDField printLine;
    private java.util.Hashtable fieldsHash =
            new java.util.Hashtable();
}
