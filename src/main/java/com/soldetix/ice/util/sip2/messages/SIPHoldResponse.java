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
 * <p><code>SIP2 Hold Response message</code>.</p>
 *
 * <p>The ILS replies to a hold request with the Hold Response message (16).</p>
 *
 * <p>  <b>Field Name    Status    SIP Field ID</b>
 *
 *   ok        required fixed      (1 char, "0" or "1")
 *
 *   available required fixed      (1 char, "Y" or "N")
 *
 *   transaction date required fixed    (18 chars)
 *
 *   expiration date   optional variable  BW (18 chars)
 *
 *   queue position   optional variable  BR
 *
 *   pickup location   optional variable  BS
 *
 *   institution id   required variable  AO
 *
 *   patron identifier   required variable  AA
 *
 *   item identifier  optional variable  AB
 *
 *   title identifier   optional variable  AJ
 *
 *   screen message   optional variable  AF
 *
 *   print line       optional variable  AG
 *
 * </p>
 */
public class SIPHoldResponse extends SIPMessage {

    private SIPFixedField ok       = new SIPFixedField(0);
    private SIPFixedField available       = new SIPFixedField(1);
    private SIPFixedField transactionDate       = new SIPFixedField(2);
    private SIPIDField expirationDate;
    private SIPIDField queuePosition;
    private SIPIDField pickupLocation;
    private SIPIDField institutionID;
    private SIPIDField patronIdentifier;
    private SIPIDField itemIdentifier;
    private SIPIDField titleIdentifier;
    private SIPIDField screenMessage;
    private SIPIDField printLine;

    private Hashtable  fieldsHash = new Hashtable();

    /**
     * <p>Constructs an SIPHoldResponse message.</p>
     * @param config SIP2 messages configuration object;
     * @param ok See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param available See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param transactionDate See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param expirationDate See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param queuePos See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param pickupLocation See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param institutionID See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param patronIdentifier See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param itemIdentifier See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param titleIdentifier See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param screenMessage See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @param printLine See {@link SIPHoldResponse SIPHoldResponse class overview};
     * @exception SIPException On error.
     */
    public SIPHoldResponse (SIPConfiguration config,
                            String ok,
                            String available,
                            String transactionDate,
                            String expirationDate,
                            String queuePos,
                            String pickupLocation,
                            String institutionID,
                            String patronIdentifier,
                            String itemIdentifier,
                            String titleIdentifier,
                            String screenMessage,
                            String printLine) throws SIPException {
        // Every message built here carries command code 16; the bytes constructor checks that
        // incoming data starts with the same code.
        super (config, "16");

        // The ok flag must be exactly one character, "0" or "1". Checking the length first keeps
        // indexOf from accepting "" or "01", which are substrings of "01".
        if(ok == null || ok.length() != 1 || "01".indexOf(ok) == -1) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "ok"+
                                   "\" required field missing or bad formatted in constructor");
        }

        // Lower-case "y" and "n" pass as well as "Y" and "N", and the value is stored exactly as
        // given.
        if(available == null || available.length() != 1 || "YNyn".indexOf(available) == -1) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "available"+
                                   "\" required field missing or bad formatted in constructor");
        }

        // Only the length of the date is checked (18 chars), not its content.
        if(transactionDate == null || transactionDate.length() != 18) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "transaction date"+
                                   "\" required field missing or bad formatted in constructor");
        }

        // An empty string passes, since this check and the patron one only reject null.
        if(institutionID == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "institution id"+
                                   "\" required field missing in constructor");
        }

        if(patronIdentifier == null) {
            throw new SIPException(5,
                                   SIPException.getMessage(5)+": \""+
                                   "patron identifier"+
                                   "\" required field missing in constructor");
        }


        // The fixed fields are created with the object, so they can be set before fillHash; the
        // variable fields do not exist until fillHash creates them.
        this.ok.setValue(ok);
        this.available.setValue(available);
        this.transactionDate.setValue(transactionDate);

        // fillHash must run before any variable field is set. Before this call those fields are
        // still null, and a setValue on them would throw NullPointerException.
        fillHash(config);

        this.institutionID.setValue(institutionID);
        this.patronIdentifier.setValue(patronIdentifier);

        // The expiration date is optional, but when it is present it must be exactly 18 chars, the
        // same as the transaction date.
        if(expirationDate != null)
            if(expirationDate.length() == 18)
                this.expirationDate.setValue(expirationDate);
            else
                throw new SIPException(5,
                                       SIPException.getMessage(5)+": \""+
                                       "expiration date"+
                                       "\" optional field bad formatted in constructor");

        if(queuePos != null)
            this.queuePosition.setValue(queuePos);

        if(pickupLocation != null)
            this.pickupLocation.setValue(pickupLocation);

        if(itemIdentifier != null)
            this.itemIdentifier.setValue(itemIdentifier);

        if(titleIdentifier != null)
            this.titleIdentifier.setValue(titleIdentifier);

        if(screenMessage != null)
            this.screenMessage.setValue(screenMessage);

        if(printLine != null)
            this.printLine.setValue(printLine);

    }

    /**
     * <p>Constructs an SIPHoldResponse from a sequence of bytes.</p>
     * @param config SIP2 messages configuration object;
     * @param bytes hold response message array;
     * @exception SIPException On error.
     */
    public SIPHoldResponse (SIPConfiguration config, byte[] bytes) throws SIPException {

        // The superclass gets code 16 before any parsing happens, so a rejected byte array still
        // fails with a SIPException and not a partly built message.
        super (config, "16");

        int  index = 0;
        String barray = "";

        if(bytes == null)
            throw new SIPException(2,
                                   SIPException.getMessage(2)+
                                   "Invalid sequence of bytes passed to constructor.");

        // fillHash runs before parsing so that every field ID read from the bytes can be found in
        // fieldsHash.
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

            // Header layout: 2-char code, 1-char ok, 1-char available, 18-char date, so variable
            // fields start at index 22. Any input shorter than that lands in the IndexOutOfBounds
            // catch below.
            String tmp = barray.substring(index, index+2);
            index += 2;
            // The wrong-command error takes code 1, but its text comes from message 5.
            if (!tmp.equals("16"))
                throw new SIPException(1,
                                       SIPException.getMessage(5)+
                                       ": wrong message received to decode!");


            tmp = barray.substring(index, index + 1);
            index += 1;
            if("01".indexOf(tmp) == -1)
                throw new SIPException(5,
                                       SIPException.getMessage(5)+": \""+
                                       "ok"+
                                       "\" required field bad formatted in bytes sequence");

            ok.setValue(tmp);

            tmp = barray.substring(index, index + 1);
            index += 1;
            if("YNyn".indexOf(tmp) == -1)
                throw new SIPException(5,
                                       SIPException.getMessage(5)+": \""+
                                       "available"+
                                       "\" required field bad formatted in bytes sequence");

            available.setValue(tmp);

            // The date is taken as-is. Only its 18 chars are reserved, and their content is not
            // checked.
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

            // The loop needs more than two chars left, the 2-char ID plus at least one more. A
            // trailing lone carriage return ends the loop and is checked below.
            String fieldIdentifier = barray.substring(index, index+2);

            index += 2;

            if (fieldIdentifier.equals("AY")) { // sequence number


                try {
                    // The sequence number is a single char: with ++index the substring takes
                    // exactly index..index+1.
                    sequenceNumber = barray.substring(index, ++index);

                    fieldIdentifier = barray.substring(index, index+2);
                    index += 2;
                    if(!fieldIdentifier.equals("AZ"))
                        throw new SIPException(2,
                                               SIPException.getMessage(2)+
                                               "Invalid sequence of bytes passed to constructor - Checksum field missing.");

                    // The checksum is computed over bytes up to and including "AZ", which is why
                    // index already points past it. Even with error detection off, the received
                    // value is still read and skipped.
                    checkSum = SIPMessage.checkSum(bytes,index);

                    String recChkSum = barray.substring(index, index+4);
                    index += 4;

                    // A mismatch only fails when error detection is on. The comparison ignores
                    // case, so "ABCD" and "abcd" match.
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

                // The value runs up to the next configured terminator. If there is no terminator,
                // the remaining data cannot be split into fields.
                int pf = barray.indexOf(config.getFieldTerminatorAsChar(), index);

                if (pf == -1)
                    throw new SIPException(2,
                                           "Field termitator missing after position: "+ index +".");
                int fieldLength = 0;
                // Values longer than 255 chars are rejected. For example, a terminator found 300
                // chars after index makes fieldLength 300.
                if ((fieldLength = pf - index) > 255)
                    throw new SIPException(2,
                                           "Field: "+ fieldIdentifier +" is too long.");

                SIPField sipf = (SIPField)fieldsHash.get(fieldIdentifier);

                // A variable ID maps to a SIPIDField. The fixed-field keys ("ok", "available",
                // "transaction date") are longer than 2 chars, so they can never match an ID read
                // here.
                SIPIDField sipfi = (SIPIDField)sipf;

                if (sipfi != null) {

                    // A repeated field ID is an error, not an overwrite.
                    if (sipfi.isSet())
                        throw new SIPException(5,
                                               "Invalid field: \""+ fieldIdentifier +"\" at position: "+ index +".");

                    // Inside the substring call, index advances to the terminator; index++ then
                    // steps past it.
                    sipfi.setValue(barray.substring(index, index+=fieldLength));
                    index ++;
                }
                else
                    index = pf + 1; // unknown field: skip its value and terminator

            } // other fields parsing


        } // while


        try {

            // terminated by carriage return
            String transCheck = barray.substring(index);

            // After the fields, exactly one carriage return must remain. Any extra trailing chars,
            // or none at all, fail here.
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
        // Required fields must have a value after parsing. This covers AO, AA and the fixed
        // fields.
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            SIPField sipf = (SIPField)fieldsHash.get(key);

            if(sipf.isRequired() &&
               sipf.getValue() == null)
                throw new SIPException(6,
                                       "Required field missing: "+key+".");

        }

    } // constructor



    /**
     * Each call creates new variable-field objects and replaces the map entries. Values set before
     * the call would be lost, so it must come before any setValue on them.
     */
    private void fillHash (SIPConfiguration config) {

        fieldsHash.put("ok",ok);
        fieldsHash.put("available",available);
        fieldsHash.put("transaction date",transactionDate);
        fieldsHash.put("BW",expirationDate = new SIPIDField("BW", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("BR",queuePosition = new SIPIDField("BR", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("BS",pickupLocation = new SIPIDField("BS", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AO",institutionID = new SIPIDField("AO", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AA",patronIdentifier = new SIPIDField("AA", true, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AB",itemIdentifier = new SIPIDField("AB", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AJ",titleIdentifier = new SIPIDField("AJ", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AF",screenMessage = new SIPIDField("AF", false, config.getFieldTerminatorAsChar()));
        fieldsHash.put("AG",printLine = new SIPIDField("AG", false, config.getFieldTerminatorAsChar()));

    } // fillHash


    @Override
    public String fieldsToString () {

        // The output order follows the protocol layout. It appears to rely on
        // getCompleteFieldAsString handling unset optional fields, since all of them are included.
        return ok.getCompleteFieldAsString()+
            available.getCompleteFieldAsString()+
            transactionDate.getCompleteFieldAsString()+
            expirationDate.getCompleteFieldAsString()+
            queuePosition.getCompleteFieldAsString()+
            pickupLocation.getCompleteFieldAsString()+
            institutionID.getCompleteFieldAsString()+
            patronIdentifier.getCompleteFieldAsString()+
            itemIdentifier.getCompleteFieldAsString()+
            titleIdentifier.getCompleteFieldAsString()+
            screenMessage.getCompleteFieldAsString()+
            printLine.getCompleteFieldAsString();

    }

    /**
     * <p>Gets values of some fields.</p>
     * @param fieldSIPId the 2-char SIP fields identifier.
     * The exceptions to the fields identifiers rule are the
     * "ok", "available" and "transaction date" fields, because they are
     * fixed fields of this message;
     * @return <code>String</code> field value, null if the
     * field has NO value,<code>SIPException</code> is thrown
     * if the field identifier is not correct or the field doesn't
     * belong to the current object.
     * @exception SIPException On error.
     */
    @Override
    public String getFieldValue (String fieldSIPId) throws SIPException {

        if(fieldSIPId == null)
            throw new SIPException(5,
                                   "Invalid field identifier.");

        // Keys are exact and case-sensitive: 2-char IDs, or "ok", "available" and "transaction
        // date".
        SIPField sipf = (SIPField)fieldsHash.get(fieldSIPId);
        if(sipf != null)
            return sipf.getValue();
        else
            throw new SIPException(5,
                                   "Invalid field identifier: "+fieldSIPId);

    } // getFieldValue


}
