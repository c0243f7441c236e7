package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPField;
import com.soldetix.ice.util.sip2.SIPFixedField;
import com.soldetix.ice.util.sip2.SIPIDField;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * Class <B>SIPPatronEnable</B> represents a patron enable message
 *
 **/
public class SIPPatronEnable extends com.soldetix.ice.util.sip2.SIPMessage {

    /**
     * Creates a new <code>SIPPatronEnable</code> instance.
     *
     * @param config a <code>SIPConfiguration</code> value
     * @param transactionDate a <code>String</code> value
     * @param institutionID a <code>String</code> value
     * @param patronIdentifier a <code>String</code> value
     * @param terminalPassword a <code>String</code> value
     * @param patronPassword a <code>String</code> value
     * @exception SIPException if an error occurs
     */
    public SIPPatronEnable(SIPConfiguration config,
            String transactionDate,
            String institutionID,
            String patronIdentifier,
            String terminalPassword,
            String patronPassword)
            throws SIPException {
        super(config, "25");
        // The transaction date is a fixed field and must be exactly 18 characters, so a length
        // check is the only format test made here. Institution and patron IDs may be empty but not
        // null.
        if ((transactionDate == null) || (transactionDate.length() != 18)) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" in constructor");
        }
        if (institutionID == null) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" in constructor");
        }
        if (patronIdentifier == null) {
            throw new SIPException(5, SIPException.getMessage(5) + ": \"patron identifier\" in constructor");
        }       
        this.transactionDate.setValue(transactionDate);
        // fillHash creates the variable-field objects, so no institutionID, patronIdentifier or
        // password field can be set before this call.
        fillHash(config);
        this.institutionID.setValue(institutionID);       
        this.patronIdentifier.setValue(patronIdentifier);       
        // The passwords are optional. A null one stays unset.
        if(terminalPassword != null){
            this.terminalPassword.setValue(terminalPassword);
        }             
        if(patronPassword != null){
            this.patronPassword.setValue(patronPassword);
        }
    }

    /**
     * Creates a new <code>SIPPatronEnable</code> instance.
     *
     * @param configuration a <code>SIPConfiguration</code> value
     * @param sequence an <code>array of byte</code> value
     * @exception SIPException if an error occurs
     */
    public SIPPatronEnable(SIPConfiguration configuration,
            byte[] sequence)
            throws SIPException {
        super(configuration, "25");
        if (sequence == null) {
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    "Invalid sequence of bytes passed to constructor.");
        }
        // The fields must exist before parsing, because the loop below looks each one up in
        // fieldsHash by its two-letter ID.
        fillHash(configuration);
        // check for mandatory fields and fill in values in hashTable
        String sequenceString = "";
        int index = 0;
        try {
            // Each byte becomes one char, so string offsets match the byte offsets that checkSum
            // is given below.
            sequenceString = new String(sequence, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    e.getMessage());
        }
        try {
            // first characters in sequence must be "25" as message id
            String messageIdentifier = sequenceString.substring(index, index += 2);
            if (!messageIdentifier.equals("25")) {
                // basic structure of message is invalid
                throw new SIPException(1,
                        SIPException.getMessage(5) +
                        ": wrong message received to decode!");
            }
            // the next 18 characters are fixed fields - transaction date
            this.transactionDate.setValue(sequenceString.substring(index, index += 18));
        } catch (IndexOutOfBoundsException e) {
            // A sequence shorter than 20 characters (2 for the ID plus 18 for the date) ends up
            // here.
            throw new SIPException(2,
                    SIPException.getMessage(2) +
                    "Invalid sequence of bytes passed to constructor.");
        }
        // The loop runs only while at least three characters remain. A final field ID followed by
        // just the CR is therefore never read as a field; the terminator check below handles those
        // characters.
        while (sequenceString.length() > (index + 2)) {
            // get field id
            String fieldID = sequenceString.substring(index, index += 2);
            // AY must be the last field. It carries one sequence-number character, then AZ and
            // four checksum characters. After it, only the CR may remain.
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
                            com.soldetix.ice.util.sip2.SIPMessage.checkSum(
                                    sequence, index);
                    String receivedCheckSum =
                            sequenceString.substring(index, index += 4);
                    // With error detection off, the received checksum is read and skipped but not
                    // compared.
                    if (configuration.getErrorDetectionMode()) {
                        if (this.checkSum.compareToIgnoreCase(receivedCheckSum)
                                != 0) {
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
                // A variable field runs up to the next configured field terminator, searching from
                // the current position. A field missing its terminator is rejected here.
                fieldEndIndex = sequenceString.indexOf(
                        configuration.getFieldTerminatorAsChar(),
                        index);
                if (fieldEndIndex == -1) {
                    // field terminator missing - throw exception
                    throw new SIPException(2,
                            "Field termitator missing after position: " +
                            index + ".");
                }
                int stringLength = 0;
                stringLength = fieldEndIndex - index;
                // At most 255 characters are allowed between the ID and the terminator.
                if (stringLength > 255) {
                    // field too long - throw exception
                    throw new SIPException(2,
                            "Field: " + fieldID + " is too long.");
                }
                SIPIDField simpleIdField = (SIPIDField) fieldsHash.get(fieldID);
                // Unknown field IDs are not stored, but index is still moved past their value and
                // terminator.
                if(simpleIdField != null)
                {
                    // A second occurrence of the same field is rejected rather than overwriting
                    // the first value.
                    if (simpleIdField.isSet()) {
                        throw new SIPException(5,
                                "Invalid field in Item Information Response: \"" + fieldID +
                                "\" at position: " + index +
                                ".");
                    }
                    String tmpValue =
                            sequenceString.substring(index, index += stringLength);
                    simpleIdField.setValue(tmpValue);
                    // Skips the field terminator.
                    ++index;
                } else {
                    index = fieldEndIndex + 1;
                }

            }
        }
        // now the index should be before the last field - message terminator(CR):
        try {
            // After the last field, exactly one CR (byte 13) must remain. Any trailing characters,
            // or none, fail.
            String messageTerminator = sequenceString.substring(index);
            if ((messageTerminator.length() != 1)
                    || (!messageTerminator.equals(new String(new
                            byte[]{13},
                            "US-ASCII")))) {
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
        // Only AO and AA are required here. An empty received value still counts as present,
        // because only null fails.
        while (fields.hasMoreElements()) {
            String fieldKey = (String) fields.nextElement();
            SIPField value = (SIPField) fieldsHash.get(fieldKey);
            if ((value.isRequired()) && (value.getValue() == null)) {
                throw new SIPException(6,
                        "Required field missing: " + fieldKey +
                        ".");
            }
        }
    }

    /**
     * Each field is created with the configured terminator. AO and AA are required, AC and AD are
     * optional.
     */
    private void fillHash(com.soldetix.ice.util.sip2.SIPConfiguration config) {
        // fill in fixed fields
        fieldsHash.put("transaction date", transactionDate);
        // fill in variable fields
        fieldsHash.put("AO", institutionID = new SIPIDField("AO", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AC", terminalPassword = new SIPIDField("AC", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AD", patronPassword = new SIPIDField("AD", false, config.getFieldTerminatorAsChar()));
    }

    /**
     * Returns the fields of the message concatenated in protocol order.
     *
     * @return a <code>String</code> value
     */
    public String fieldsToString() {
        // The order here is the output order: date, AO, AA, AC, AD.
        return transactionDate.getCompleteFieldAsString() +
                institutionID.getCompleteFieldAsString() +
                patronIdentifier.getCompleteFieldAsString() +
                terminalPassword.getCompleteFieldAsString() +
                patronPassword.getCompleteFieldAsString();
    }

    /**
     * Looks a field up by its two-letter ID, or by "transaction date" for the fixed field. An
     * unknown key throws instead of returning null.
     */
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
     * The transaction date starts at offset 0 because the fixed part of this message holds only
     * the date.
     */
    private SIPFixedField transactionDate = new SIPFixedField(0);
    private SIPIDField patronIdentifier;
    private SIPIDField institutionID;
    private SIPIDField terminalPassword;
    private SIPIDField patronPassword;
    
    private java.util.Hashtable fieldsHash = new java.util.Hashtable();
}
