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
 * <p><code>"Item Information" SIP2 message</code>.</p>
 *
 * <p>The SC sends the Item Information message (17) to
 * request information about a specific item. The message must
 * include a transaction date, an institution id and an item
 * identifier; it may also include a terminal password.</p>
 *
 * <p><b>"Item Information" message fields</b></p>
 *
 * <p>All fields marked as required must be included in the message in order
 * to be parsed properly and decoded to an intelligible "Item Information"
 * object.</p>
 *
 * <p><b>Field Name  Status  SIP Field ID</b>
 *
 * sip transaction date  required fixed  (18 chars)
 *
 * institution id   required variable  AO
 *
 * item identifier  required variable  AB
 *
 * terminal password optional variable  AC
 *
 * </p>
 * <p>Example:</p>
 * <p><pre>
 * // returned values can be accessed calling getFieldValue method
 * SIPConfiguration config = new SIPConfiguration();
 * String transactionDate = "20010102    130000";
 * String institutionId = "Sample Library";
 * String itemIdentifier = "E-7/138G";
 * String terminalPswd = "456789";
 * SIPItemInformation sipPatron = new SIPItemInformation(config, transactionDate, institutionId, itemIdentifier, terminalPswd);
 * byte[] messageArray = sipPatron.getMessageBytes();
 * </pre></p>
 */

public class SIPItemInformation extends SIPMessage {

    private SIPFixedField transactionDate       = new SIPFixedField(0);
    private SIPIDField institutionID;
    private SIPIDField itemIdentifier;
    private SIPIDField terminalPassword;

    private Hashtable  fieldsHash = new Hashtable();

    /**
     * <p>Constructs an <code>SIPItemInformation</code> message.</p>
     * @param config SIP2 messages configuration object;
     * @param sipTransDate See {@link SIPItemInformation SIPItemInformation class overview};
     * @param institutionID See {@link SIPItemInformation SIPItemInformation class overview};
     * @param itemIdentifier See {@link SIPItemInformation SIPItemInformation class overview};
     * @param terminalPswd See {@link SIPItemInformation SIPItemInformation class overview};
     * @exception SIPException On error.
     */
    public SIPItemInformation (SIPConfiguration config,
                               String sipTransDate,
                               String institutionID,
                               String itemIdentifier,
                               String terminalPswd) throws SIPException {

        // Command code 17. The bytes constructor expects incoming data to start with this same
        // code.
        super (config, "17");

        // Only the length of the transaction date is checked; it must be exactly 18 chars.
        if(sipTransDate == null || sipTransDate.length() != 18)
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "transaction date"+
                                   "\" required field missing or bad formatted in constructor");

        // The institution and item checks only reject null, so empty strings are accepted.
        if(institutionID == null)
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "institution id"+
                                   "\" required field missing in constructor");

        if(itemIdentifier == null)
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "item identifier"+
                                   "\" required field missing in constructor");


        // The fixed date field exists from object creation. The variable fields stay null until
        // fillHash creates them, so it must run before lines that set them.
        transactionDate.setValue(sipTransDate);

        fillHash(config);

        this.institutionID.setValue(institutionID);
        this.itemIdentifier.setValue(itemIdentifier);

        if(terminalPswd != null)
            this.terminalPassword.setValue(terminalPswd);

    }

    /**
     * <p>Constructs an <code>SIPItemInformation</code> from a sequence of bytes.</p>
     * @param config SIP2 messages configuration object;
     * @param bytes message array;
     * @exception SIPException On error.
     */
    public SIPItemInformation (SIPConfiguration config, byte[] bytes) throws SIPException {

        super (config, "17");

        int  index = 0;
        String barray = "";

        if(bytes == null)
            throw new SIPException(2,
                                   SIPException.getMessage(2)+
                                   "Invalid sequence of bytes passed to constructor.");

        fillHash(config);

        try {
            barray = new String(bytes, "US-ASCII");
        }
        catch (UnsupportedEncodingException UEE) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)+
                                   UEE.getMessage());
        }

        try {

            // Header layout: 2-char code, then an 18-char date, so variable fields start at index
            // 20. Shorter input ends in the catch below.
            String tmp = barray.substring(index, index+2);
            index += 2;
            if (!tmp.equals("17"))
                throw new SIPException(1,
                                       SIPException.getMessage(5)+
                                       ": wrong message received to decode!");

            // The date is taken without any check on its content.
            transactionDate.setValue(barray.substring(index, index+18));
            index += 18;

        }
        catch (IndexOutOfBoundsException IOOBE) {

            throw new SIPException(2,
                                   SIPException.getMessage(2)+
                                   "Invalid sequence of bytes passed to constructor.");
        }

        // fields parsing

        while (barray.length() > index+2) {

            int tmpIndex = index;
            index +=2;

            String fieldIdentifier = barray.substring(tmpIndex, index);

            if (fieldIdentifier.equals("AY")) { // sequence number


                try {
                    // The sequence number is exactly one char. After it, "AZ" must follow, or the
                    // checksum is treated as missing.
                    sequenceNumber = barray.substring(index, ++index);

                    fieldIdentifier = barray.substring(index, index+2);
                    index += 2;
                    if(!fieldIdentifier.equals("AZ"))
                        throw new SIPException(2,
                                               SIPException.getMessage(2)+
                                               "Invalid sequence of bytes passed to constructor - Checksum field missing.");

                    // The checksum is computed over the bytes up to and including "AZ", before the
                    // four received hex chars.
                    checkSum = SIPMessage.checkSum(bytes,index);

                    String recChkSum = barray.substring(index, index+4);
                    index += 4;

                    // The received checksum is always read, but it is only compared when error
                    // detection is on, and case is ignored.
                    if (config.getErrorDetectionMode())
                        if (checkSum.compareToIgnoreCase(recChkSum) != 0)
                            throw new SIPException(2,
                                                   SIPException.getMessage(2)+
                                                   "Invalid sequence of bytes passed to constructor - invalid checksum.");

                }
                catch (IndexOutOfBoundsException IOOBE) {
                    throw new SIPException(2,
                                           SIPException.getMessage(2)+
                                           "Invalid sequence of bytes passed to constructor.");
                }

            } // sequence number parsing
            else { // other fields parsing

                int pf = barray.indexOf(config.getFieldTerminatorAsChar(), index);

                if (pf == -1)
                    throw new SIPException(2,
                                           "Field termitator missing after position: "+ index +".");
                int fieldLength = 0;
                // A value longer than 255 chars before its terminator is rejected.
                if ((fieldLength = pf - index) > 255)
                    throw new SIPException(2,
                                           "Field: "+ fieldIdentifier +" is too long.");

                SIPField sipf = (SIPField)fieldsHash.get(fieldIdentifier);

                SIPIDField sipfi = (SIPIDField)sipf;

                if (sipfi != null) {

                    // Each known field may appear once; a second occurrence fails rather than
                    // replacing the first.
                    if (sipfi.isSet())
                        throw new SIPException(5,
                                               "Invalid field: \""+ fieldIdentifier +"\" at position: "+ index +".");

                    // index moves to the terminator inside the call, and index++ skips the
                    // terminator itself.
                    String recFieldValue = barray.substring(index, index+=fieldLength);
                    sipfi.setValue(recFieldValue);
                    index ++;
                }
                else
                    index = pf + 1; // unknown field: skip its value and terminator

            } // other fields parsing


        } // while


        try {

            // terminated by carriage return
            String transCheck = barray.substring(index);

            // Exactly one trailing carriage return must remain once all fields are consumed.
            if (transCheck.length() != 1 ||
                ! transCheck.equals(new String(new byte [] {0x0D}, "US-ASCII")))
                throw new SIPException(2,
                                       SIPException.getMessage(2)+
                                       "Invalid sequence of bytes passed to constructor - Message terminator missing.");

        }
        catch (IndexOutOfBoundsException IOOBE) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)+
                                   "Invalid sequence of bytes passed to constructor.");
        }
        catch (UnsupportedEncodingException UEE) {
            throw new SIPException(2,
                                   SIPException.getMessage(2)+
                                   UEE.getMessage());
        }

        // verify req fields in hash
        Enumeration keys = fieldsHash.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            SIPField sipf = (SIPField)fieldsHash.get(key);

            // The transaction date, AO and AB are required. AC may be absent.
            if(sipf.isRequired() &&
               sipf.getValue() == null)
                throw new SIPException(6,
                                       "Required field missing: "+key+".");
        }


    } // constructor


    /**
     * This creates fresh field objects every time it is called. It must run before values are set,
     * or those values would be discarded.
     */
    private void fillHash (SIPConfiguration config) {

        fieldsHash.put("transaction date",transactionDate);
        fieldsHash.put("AO",institutionID = new SIPIDField("AO", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AB",itemIdentifier = new SIPIDField("AB", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AC",terminalPassword = new SIPIDField("AC", false, config.getFieldTerminatorAsChar()));

    }

    @Override
    public String fieldsToString () {

        // Fields are written in protocol order: the date, then AO, AB and AC.
        return transactionDate.getCompleteFieldAsString()+
            institutionID.getCompleteFieldAsString()+
            itemIdentifier.getCompleteFieldAsString()+
            terminalPassword.getCompleteFieldAsString();

    }

    /**
     * <p>Gets values of some fields.</p>
     * @param fieldSIPId the 2-char SIP fields identifier.
     * The exception to the fields identifiers rule is the
     * "transaction date" field, because it is a fixed field
     * of this message;
     * @return <code>String</code> field value, null if the
     * field has NO value,<code>SIPException</code> is thrown
     * if the field identifier is not correct or the field doesn't
     * belong to the current object;
     * @exception SIPException On error.
     */
    @Override
    public String getFieldValue (String fieldSIPId) throws SIPException {

        if(fieldSIPId == null)
            throw new SIPException(5,
                                   "Invalid field identifier.");

        SIPField sipf = (SIPField)fieldsHash.get(fieldSIPId);
        if(sipf != null)
            return sipf.getValue();
        else
            throw new SIPException(5,
                                   "Invalid field identifier: "+fieldSIPId);

    } // getFieldValue


}
