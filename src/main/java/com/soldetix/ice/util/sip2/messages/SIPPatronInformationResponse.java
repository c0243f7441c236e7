/*
 * Models one patron-information reply (message type "64"), either built from caller-supplied
 * values or decoded from received bytes, and turns it back into its field text. Both constructors
 * call fillHash, which creates the variable fields and maps each identifier to its field object
 * or, for repeatable fields, to a Vector. The decoding constructor reads nine fixed-width fields,
 * then walks identified fields through that map, checking the checksum trailer and the final
 * carriage return. Repeated values gathered in the Vectors are then copied into SIPIDField arrays,
 * which fieldsToString concatenates after the single fields in a fixed order. The getFieldValue
 * overloads read back through the same map.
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
import java.util.Vector;

/**
 * Holds the nine fixed fields first, then the identified fields, in the order fieldsToString
 * writes them. The number given to each SIPFixedField equals the total length of the fixed fields
 * before it, using the lengths the constructor checks: 0, then 0+14=14, 14+3=17, 17+18=35, and
 * then steps of 4 up to 55.
 */
public class SIPPatronInformationResponse extends SIPMessage
{
    /**
    * 'patron status' required fixed length field 
    */
    private SIPFixedField patronStatus = new SIPFixedField(0);
    
    /**
    * 'language ' required fixed length field 
    */
    private SIPFixedField language = new SIPFixedField(14);

    /**
    * 'transaction date' required fixed length field 
    */
    private SIPFixedField transactionDate = new SIPFixedField(17);


    /**
    * 'hold items count' length field 
    */
    private SIPFixedField holdItemsCount = new SIPFixedField(35);

    /**
    * 'overdue items count' required fixed length field 
    */
    private SIPFixedField overdueItemsCount = new SIPFixedField(39);
    
    /**
    * 'charged items count' required fixed length field 
    */
    private SIPFixedField chargedItemsCount = new SIPFixedField(43);

    /**
    * 'fine items count' required fixed length field 
    */
    private SIPFixedField fineItemsCount = new SIPFixedField(47);

    /**
    * 'recall items counte' required fixed length field 
    */
    private SIPFixedField recallItemsCount = new SIPFixedField(51);

    /**
    * 'unavailable holds count' required fixed length field 
    */
    private SIPFixedField unavailableHoldsCount = new SIPFixedField(55);

    /**
    * 'instituition Id' field
    */
    private SIPIDField institutionID;

    /**
    * 'patron identifier' field
    */
    private SIPIDField patronIdentifier;

    /**
    * 'personal name' field
    */
     private SIPIDField personalName;

    /**
    * 'hold items limit' 
    */
    private SIPIDField holdItemsLimit;

    /**
    * 'overdue items limit' 
    */
    private SIPIDField overdueItemsLimit;

    /**
    * 'charged items limit' 
    */
    private SIPIDField chargedItemsLimit;

    /**
    * 'valid patron' 
    */
    private SIPIDField validPatron;

    /**
    * 'valid patron password' 
    */
    private SIPIDField validPatronPassword;

    /**
    * 'currency type' 
    */
    private SIPIDField currencyType;

    /**
    * 'fee amount' 
    */
    private SIPIDField feeAmount;

    /**
    * 'fee limit' 
    */
    private SIPIDField feeLimit;

    /**
    * 'Hold Items ' field
    */
    private SIPIDField [] holdItems;

    /**
     * Collects decoded "AS" values in arrival order. It is the object registered under "AS" in
     * fieldsHash, so the parse loop appends to it and getFieldValue reads it; it is copied into
     * holdItems after parsing.
     */
    private Vector holdItemsVector;

    /**
    * 'Overdue Items ' field
    */
    private SIPIDField [] overdueItems;

    /**
     * Collects decoded "AT" values. It is registered under "AT" in fieldsHash and copied into
     * overdueItems once the whole message has been read.
     */
    private Vector overdueItemsVector;

    /**
    * 'Charged Items ' field
    */
    private SIPIDField [] chargedItems;

    /**
     * Collects decoded "AU" values. It is registered under "AU" in fieldsHash and copied into
     * chargedItems after parsing.
     */
    private Vector chargedItemsVector;

    /**
    * 'Fine Items ' field
    */
    private SIPIDField [] fineItems;

    /**
     * Collects decoded "AV" values. It is registered under "AV" in fieldsHash and copied into
     * fineItems after parsing.
     */
    private Vector fineItemsVector;

    /**
    * 'Recall Items ' field
    */
    private SIPIDField [] recallItems;

    /**
     * Collects decoded "BU" values. It is registered under "BU" in fieldsHash and copied into
     * recallItems after parsing.
     */
    private Vector recallItemsVector;


    /**
    * 'Unavailable Hold Items ' field
    */
    private SIPIDField [] unavailableHoldItems;

    /**
     * Collects decoded "CD" values. It is registered under "CD" in fieldsHash and copied into
     * unavailableHoldItems after parsing.
     */
    private Vector unavailableHoldItemsVector;
    

    /**
    * 'home address' field
    */
    private SIPIDField homeAddress;

    /**
    * 'email address' field
    */
    private SIPIDField emailAddress;


    /**
    * 'home phone number' field
    */
    private SIPIDField homePhoneNumber;

    /**
    * 'screen message' field
    */
    private SIPIDField screenMessage;

    /**
    * 'print line' field
    */
    private SIPIDField printLine;

    /**
    * helper Hashtable mapping field identifiers to the object's fields
    */
    private Hashtable fieldsHash = new Hashtable();
    
    /**
     * Builds a reply from separate values. The nine fixed fields are required and are checked only
     * for null and exact length before anything is stored. Optional single fields are skipped when
     * null, and some are length-checked. Each non-empty Vector becomes an array of SIPIDField with
     * its own identifier. The Vectors must hold Strings, since each element is cast. Empty or null
     * Vectors leave the array null, so fieldsToString writes nothing for them.
     */
    public SIPPatronInformationResponse(SIPConfiguration configuration,
    String patronStatus, String language, String transactionDate, 
    String holdItemsCount,
    String overdueItemsCount,
    String chargedItemsCount,
    String fineItemsCount,
    String recallItemsCount,
    String unavailableHoldsCount,
    String institutionID,
    String patronIdentifier,
    String personalName,
    String holdItemsLimit,
    String overdueItemsLimit,
    String chargedItemsLimit,
    String validPatron,
    String validPatronPassword,
    String currencyType,
    String feeAmount,
    String feeLimit,
    Vector holdItems,
    Vector overdueItems,
    Vector chargedItems,
    Vector fineItems,
    Vector recallItems,
    Vector unavailableHoldItems,
    String homeAddress,
    String emailAddress,
    String homePhoneNumber,
    String screenMessage,
    String printLine
    
    ) throws SIPException
    {
        // Passes the two-character type code "64", the same code the decoding constructor requires
        // at the start of received bytes.
        super(configuration, "64");

        // These checks all run before any value is stored, so a bad argument throws before any
        // field is written.
        if(patronStatus == null || patronStatus.length() != 14) 
        {
            // "patron status" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"patron status\" required field missing or bad formatted in constructor");
        }


        // This is a lexicographic String comparison. For three-character values it accepts "000"
        // through "027", so "012" passes while "028" and "100" are rejected.
        if(language == null || language.length() != 3 ||
           language.compareTo("000") < 0 || language.compareTo("027") > 0)
        {
            // "language" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"language\" required field missing or bad formatted in constructor");
        }


        // The eighteen characters here match the 18-character slice the decoder takes for this
        // field.
        if(transactionDate == null || transactionDate.length() != 18)
        {
            // "transaction date" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" required field missing or bad formatted in constructor");
        }


        // Each of the six count fields must be exactly four characters, mirroring the
        // four-character slices in the decoder.
        if(holdItemsCount == null || holdItemsCount.length() != 4)
        {
            // "hold items count" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"hold items count\" required field missing or bad formatted in constructor");
        }


        if(overdueItemsCount == null || overdueItemsCount.length() != 4)
        {
            // "overdue items count" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"overdue items count\" required field missing or bad formatted in constructor");
        }

        if(chargedItemsCount == null || chargedItemsCount.length() != 4)
        {
            // "charged items count" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"charged items count\" required field missing or bad formatted in constructor");
        }

         if(fineItemsCount == null || fineItemsCount.length() != 4)
        {
            // "fine items count" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"fine items count\" required field missing or bad formatted in constructor");
        }

        if(recallItemsCount == null || recallItemsCount.length() != 4)
        {
            // "recall items count" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"recall items count\" required field missing or bad formatted in constructor");
        }

        if(unavailableHoldsCount == null || unavailableHoldsCount.length() != 4)
        {
            // "unavailable holds count" required field missing or bad formatted
            throw new SIPException(5, SIPException.getMessage(5) + ": \"unavailable holds count\" required field missing or bad formatted in constructor");
        }

        // done sanity check
        
        this.patronStatus.setValue(patronStatus);
        // The fixed field objects exist from field initialisation, so they can be filled before
        // fillHash runs.
        this.language.setValue(language);
        this.transactionDate.setValue(transactionDate);
        this.holdItemsCount.setValue(holdItemsCount);
        this.holdItemsCount.setValue(holdItemsCount);
        this.overdueItemsCount.setValue(overdueItemsCount);
        this.chargedItemsCount.setValue(chargedItemsCount);
        this.fineItemsCount.setValue(fineItemsCount);
        this.recallItemsCount.setValue(recallItemsCount);
        this.unavailableHoldsCount.setValue(unavailableHoldsCount);

        // fill helper hash
        fillHash(configuration);

        // These three are set whatever their value, unlike the optional fields below that are
        // skipped on null. In fillHash they are the ones created with the required flag true.
        this.institutionID.setValue(institutionID);
        this.patronIdentifier.setValue(patronIdentifier);
        this.personalName.setValue(personalName);

        // The optional limits must be four characters when given. A null simply leaves the field
        // unset.
        if(holdItemsLimit != null)
        {
            if(holdItemsLimit.length() != 4)
                throw new SIPException(5, SIPException.getMessage(5) + ": \"hold items limit\" in constructor");
            this.holdItemsLimit.setValue(holdItemsLimit);
        }

        if(overdueItemsLimit != null)
        {
            if(overdueItemsLimit.length() != 4)
                throw new SIPException(5, SIPException.getMessage(5) + ": \"overdue items limit\" in constructor");
            this.overdueItemsLimit.setValue(overdueItemsLimit);
        }

        if(chargedItemsLimit != null)
        {
            if(chargedItemsLimit.length() != 4)
                throw new SIPException(5, SIPException.getMessage(5) + ": \"charged items limit\" in constructor");
            this.chargedItemsLimit.setValue(chargedItemsLimit);
        }
        
        // Valid-patron and valid-password flags must be a single character. Unlike the decoder,
        // this path does not restrict the character to y or n.
        if(validPatron != null)
        {
            if(validPatron.length() != 1)
                throw new SIPException(5, SIPException.getMessage(5) + ": \"valid patron\" in constructor");
            this.validPatron.setValue(validPatron);
        }

        if(validPatronPassword != null)
        {
            if(validPatronPassword.length() != 1)
                throw new SIPException(5, SIPException.getMessage(5) + ": \"valid patron password\" in constructor");
            this.validPatronPassword.setValue(validPatronPassword);
        }

        // Currency type must be three characters when supplied. The decoder also reads exactly
        // three characters for "BH".
        if(currencyType != null)
        {
            if(currencyType.length() != 3)
                throw new SIPException(5, SIPException.getMessage(5) + ": \"currency type\" in constructor");
            this.currencyType.setValue(currencyType);
        }

        // Fee amount and fee limit take any length here. The decoder reads them up to the field
        // terminator instead.
        if(feeAmount != null) this.feeAmount.setValue(feeAmount);

        if(feeLimit != null)  this.feeLimit.setValue(feeLimit);
        
        // The variable size is reused across all six blocks. The assignment inside each condition
        // stores the Vector size before testing it for zero.
        int size = 0;

        if(holdItems != null && (size = holdItems.size()) != 0)
        {
            this.holdItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                // Each occurrence gets a fresh field with the identifier "AS" and required set to
                // false, so repeated values are written one after another with their own
                // identifiers.
                this.holdItems[i] = new SIPIDField("AS", false, configuration.getFieldTerminatorAsChar());
                this.holdItems[i].setValue((String)holdItems.elementAt(i));
            }                
        }

        // The same conversion is repeated for "AT", "AU", "AV", "BU" and "CD". Only the identifier
        // and the target array differ.
        if(overdueItems != null && (size = overdueItems.size()) != 0)
        {
            this.overdueItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.overdueItems[i] = new SIPIDField("AT", false, configuration.getFieldTerminatorAsChar());
                this.overdueItems[i].setValue((String)overdueItems.elementAt(i));
            }                
        }

        if(chargedItems != null && (size = chargedItems.size()) != 0)
        {
            this.chargedItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.chargedItems[i] = new SIPIDField("AU", false,configuration.getFieldTerminatorAsChar());
                this.chargedItems[i].setValue((String)chargedItems.elementAt(i));
            }                
        }

        if(fineItems != null && (size = fineItems.size()) != 0)
        {
            this.fineItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.fineItems[i] = new SIPIDField("AV", false, configuration.getFieldTerminatorAsChar());
                this.fineItems[i].setValue((String)fineItems.elementAt(i));
            }                
            
        }

        if(recallItems != null && (size = recallItems.size()) != 0)
        {
            this.recallItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.recallItems[i] = new SIPIDField("BU", false, configuration.getFieldTerminatorAsChar());
                this.recallItems[i].setValue((String)recallItems.elementAt(i));
            }                
        }

        if(unavailableHoldItems != null && (size = unavailableHoldItems.size()) != 0)
        {
            this.unavailableHoldItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.unavailableHoldItems[i] = new SIPIDField("CD", false, configuration.getFieldTerminatorAsChar());
                this.unavailableHoldItems[i].setValue((String)unavailableHoldItems.elementAt(i));
            }                
        }

        // The trailing optional text fields are set only when non-null. Otherwise they stay unset,
        // which the decoder uses to detect duplicates.
        if(homeAddress != null) this.homeAddress.setValue(homeAddress);

        if(emailAddress != null) this.emailAddress.setValue(emailAddress);

        if(homePhoneNumber != null) this.homePhoneNumber.setValue(homePhoneNumber);

        if(screenMessage != null) this.screenMessage.setValue(screenMessage);

        if(printLine != null) this.printLine.setValue(printLine);
    }


    /**
    * Builds up a SIPPatronInformationResponse object from the parameter byte array.
    *
    * @param source the byte array from which the SIPPatronInformationResponse object is created
    * @exception SIPException thrown when any kind of error occours. See the {@link SIPException exceptiion's} message for more details
    */

    public SIPPatronInformationResponse(SIPConfiguration configuration, byte [] source)
            throws SIPException
    {
        // Decodes a received reply. Order matters here: the map is filled first so the parse loop
        // can look up fields, fixed fields are sliced at known offsets, and identified fields are
        // then read until only the terminator remains. The Vectors are converted to arrays only
        // after the whole message has been read, and required fields are checked last.
        super(configuration, "64");
        // Check for parameters sanity

        if(source == null)
            throw new SIPException(2, SIPException.getMessage(2) +
                                   "Invalid sequence of bytes passed to constructor.");

        // Fill helper hash table
        fillHash(configuration);

        // pozInit is the read cursor into message. pozFinal marks the end of the current field
        // value.
        int pozInit = 0, pozFinal = 0;
        String message = "", receivedChkSum = "";

        // try to convert byte array to string

        try
        {
           // Decoding as US-ASCII keeps one character per byte, so character offsets in message
           // line up with byte offsets in source, which the checksum call relies on.
           message = new String(source, "US-ASCII");
        }
        catch(UnsupportedEncodingException e) // can't occour because the encoding is set
        {
            // US-ASCII is an encoding every Java platform must support, so this branch only
            // rewraps the exception.
            throw new SIPException(2, SIPException.getMessage(2) + e.getMessage());
        }

        // The fixed part is read by slicing at running offsets. A message shorter than the fixed
        // part triggers IndexOutOfBoundsException, which is turned into a SIPException below.
        try
        {

            String item;

            // Decode message type (first 2 bytes)

            item = message.substring(pozInit, (pozInit += 2));
System.out.println(">>>item= "+item);
            // Rejects bytes that carry a different message type.
            if(!item.equals("64"))
            {
                throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
            }

            // Decode fixed length fields

            this.patronStatus.setValue(message.substring(pozInit,(pozInit+=14)));

            // After these slices pozInit has moved through 2+14+3+18+4*6 = 61, the offset where
            // the identified fields begin.
            this.language.setValue(message.substring(pozInit,(pozInit+=3)));

            this.transactionDate.setValue(message.substring(pozInit,(pozInit+=18)));

            this.holdItemsCount.setValue(message.substring(pozInit,(pozInit+=4)));
 
            this.overdueItemsCount.setValue(message.substring(pozInit,(pozInit+=4)));
       
            this.chargedItemsCount.setValue(message.substring(pozInit,(pozInit+=4)));

            this.fineItemsCount.setValue(message.substring(pozInit,(pozInit+=4)));

            this.recallItemsCount.setValue(message.substring(pozInit,(pozInit+=4)));

            this.unavailableHoldsCount.setValue(message.substring(pozInit,(pozInit+=4)));
 
        } catch(IndexOutOfBoundsException e)
        {
            // Any truncation inside the fixed part is reported the same way, without naming the
            // field that was cut short.
            throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
        }

        // Decode optional fields


        while(message.length() > pozInit+2)
        {
            // jump over field identifier
            String fieldID = message.substring(pozInit, (pozInit += 2));

            // "AY" starts the trailer: one sequence-number character, then "AZ" and a
            // four-character checksum. The trailer is handled here rather than through fieldsHash.
            if(fieldID.equals("AY"))
            {
                try
                {
                    // The post-increment takes exactly one character, the one at pozInit, and
                    // leaves the cursor on the next identifier.
                    sequenceNumber = message.substring(pozInit++, pozInit);
                    fieldID = message.substring(pozInit, (pozInit += 2));
                    if(!fieldID.equals("AZ"))
                    {
                        throw new SIPException(2, SIPException.getMessage(2) +
                                   "Invalid sequence of bytes passed to constructor - Checksum field missing.");
                    }
                    // The checksum is computed before the received value is read, passing the
                    // position just after the "AZ" identifier.
                    checkSum = checkSum(source, pozInit);

                    receivedChkSum = message.substring(pozInit, (pozInit += 4));

                    // The case-insensitive comparison is done only when the configuration enables
                    // error detection. Otherwise a mismatched checksum is accepted.
                    if(configuration.getErrorDetectionMode() && checkSum.compareToIgnoreCase(receivedChkSum) != 0)
                    {
                        throw new SIPException(2, SIPException.getMessage(2) +
                                   "Invalid sequence of bytes passed to constructor - invalid checksum.");
                    }

                } catch(IndexOutOfBoundsException e)
                {
                    throw new SIPException(2,
                            SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
                }

                // After the trailer the cursor sits on the last character. For a well-formed
                // message the loop condition then fails and the carriage-return check runs.
                continue;
            }

            // determine field's length

            if(fieldID.equals("BZ") ||
                    fieldID.equals("CA") ||
                    fieldID.equals("CB") )
            {
                // These limits are read as exactly four characters instead of up to a terminator.
                // For example, with pozInit at 70 the value spans 70 to 74.
                pozFinal = pozInit + 4;
            }
            else if(fieldID.equals("BL") ||
                    fieldID.equals("CQ") )
            {
                // The valid-patron and valid-password flags are one character long.
                pozFinal = pozInit + 1;
            }
            else if(fieldID.equals("BH"))
            {
                // Currency type is three characters.
                pozFinal = pozInit + 3;
            }
            else
            {
                 // All other identifiers, including unknown ones, run to the next configured field
                 // terminator. indexOf returns -1 when no terminator follows.
                 pozFinal = message.indexOf(configuration.getFieldTerminatorAsChar(), pozInit);
            }

            // The length check catches fixed-width reads that would run past the end of the
            // message. The -1 check catches a variable field with no terminator.
            if (pozFinal == -1 || pozFinal > message.length())
            {
                throw new SIPException(2, "Field termitator missing after position: "+ pozInit +".");
            }

            int length = 0;
            // Values longer than 255 characters are rejected before being stored.
            if((length = pozFinal-pozInit)>255)
            {
                throw new SIPException(2, "Field: "+ fieldID +  " is too long.");
            }

            Object fieldObject = this.fieldsHash.get(fieldID);
System.out.println("fieldID="+fieldID);
            // An identifier missing from fieldsHash is skipped by jumping past its terminator.
            // pozFinal is the terminator index for such ids because none of them get a fixed
            // width.
            if(fieldObject == null)
            {
                pozInit = pozFinal + 1;
                continue;
            }

            // The cursor now stands right after the value, on the terminator if there is one.
            String item = message.substring(pozInit, (pozInit += length));

            if (fieldObject instanceof SIPIDField)
            {
                SIPIDField sipIDField = (SIPIDField) fieldObject;

                // A single field may appear only once. A second occurrence finds the field already
                // set and fails.
                if(sipIDField.isSet())
                {
                    throw new SIPException(5, "Invalid field in Item Information Response: \""+ fieldID +  "\" at position: "+ pozInit +".");
                }
                // check special params if they were validated 'Y' or 'N'

                if((fieldID.equals("BL") || fieldID.equals("CQ")) && "ynYN".indexOf(item) == -1)
                {
                    throw new SIPException(5, "Invalid field in Patron Information Response: \""+ fieldID +  "\" at position: "+ pozInit +".");
                }



                sipIDField.setValue(item);

                // The cursor skips a terminator only when the field reports that it has one, so
                // fixed-width values and terminated values both leave the cursor on the next
                // identifier.
                if(sipIDField.hasTerminator())
                    pozInit++;

                continue;
            }// SIPIDField check

            // Repeatable fields accumulate in their Vector, and the terminator after each value is
            // always skipped.
            if (fieldObject instanceof Vector)
            {
                ((Vector)fieldObject).add(item);
                pozInit++;
            }
        }

        // chack for a complete message in order to discover about missing cr - ... in message

        try
        {
            // Exactly one character must remain, and it must be a carriage return (byte 13).
            // Trailing bytes, or a missing terminator, make the message invalid.
            String carriageReturn = message.substring(pozInit);
   
            if(!(carriageReturn.length() == 1 && carriageReturn.equals((new String(new byte [] {13}, "US-ASCII")))))
            {
                throw new SIPException(2,
                            SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
            }
        } catch(IndexOutOfBoundsException e)
        {
            throw new SIPException(2,
                            SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
        }
        catch(UnsupportedEncodingException e) // can't occour because the encoding is set
        {
            throw new SIPException(2, SIPException.getMessage(2) + e.getMessage());
        }
                
        // The collected Vectors are turned into arrays the same way the value constructor does, so
        // both paths leave fieldsToString the same kind of state.
        int size = 0;

        if((size = this.holdItemsVector.size()) != 0)
        {
            this.holdItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.holdItems[i] = new SIPIDField("AS", false, configuration.getFieldTerminatorAsChar());
                this.holdItems[i].setValue((String)this.holdItemsVector.elementAt(i));
            }
        }

        if((size = this.overdueItemsVector.size()) != 0)
        {
            this.overdueItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.overdueItems[i] = new SIPIDField("AT", false, configuration.getFieldTerminatorAsChar());
                this.overdueItems[i].setValue((String)this.overdueItemsVector.elementAt(i));
            }
        }

        if((size = this.chargedItemsVector.size()) != 0)
        {
            this.chargedItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.chargedItems[i] = new SIPIDField("AU", false, configuration.getFieldTerminatorAsChar());
                this.chargedItems[i].setValue((String)this.chargedItemsVector.elementAt(i));
            }
        }

        if((size = this.fineItemsVector.size()) != 0)
        {
            this.fineItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.fineItems[i] = new SIPIDField("AV", false, configuration.getFieldTerminatorAsChar());
                this.fineItems[i].setValue((String)this.fineItemsVector.elementAt(i));
            }
        }

        if((size = this.recallItemsVector.size()) != 0)
        {
            this.recallItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.recallItems[i] = new SIPIDField("BU", false, configuration.getFieldTerminatorAsChar());
                this.recallItems[i].setValue((String)this.recallItemsVector.elementAt(i));
            }
        }

        if((size = this.unavailableHoldItemsVector.size()) != 0)
        {
            this.unavailableHoldItems = new SIPIDField[size];

            for(int i=0; i<size; i++)
            {
                this.unavailableHoldItems[i] = new SIPIDField("CD", false, configuration.getFieldTerminatorAsChar());
                this.unavailableHoldItems[i].setValue((String)this.unavailableHoldItemsVector.elementAt(i));
            }
        }

        SIPField field;

        // The hash is walked to confirm that every field flagged as required received a value. The
        // identifier is included in the error.
        Enumeration hashKeys = this.fieldsHash.keys();

        String item;

        while(hashKeys.hasMoreElements())
        {
            item = (String) hashKeys.nextElement();

            try
            {
                // Vector entries fail this cast, and the catch below skips them, so only SIPField
                // entries are checked.
                field = (SIPField) this.fieldsHash.get(item);
                if(!field.isRequired())
                {
                    continue;
                }
                if(field.getValue() == null)
                {
                    throw new SIPException(6, "Required field missing: "+ item +".");
                }
            } catch(ClassCastException e)
            {
                continue;
            }
        }
    }
    
    /**
    * Fills in helper hash
    */
    private void fillHash( SIPConfiguration configuration)
    {
        
        // Fixed fields are keyed by descriptive names, not identifiers, so the parse loop never
        // looks them up. getFieldValue can still reach them by those names.
        this.fieldsHash.put("patron status", this.patronStatus);
        this.fieldsHash.put("language", this.language);
        this.fieldsHash.put("transaction date", this.transactionDate);
        this.fieldsHash.put("hold items count", this.holdItemsCount);
        this.fieldsHash.put("overdue items count", this.overdueItemsCount);
        this.fieldsHash.put("charged items count", this.chargedItemsCount);
        this.fieldsHash.put("fine items count", this.fineItemsCount);
        this.fieldsHash.put("recall items count", this.recallItemsCount);
        this.fieldsHash.put("unavailable holds count", this.unavailableHoldsCount);

        // identified fields

        this.fieldsHash.put("AO", this.institutionID  = new SIPIDField("AO", true, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("AA", this.patronIdentifier  = new SIPIDField("AA", true, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("AE", this.personalName  = new SIPIDField("AE", true, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("BZ", this.holdItemsLimit  = new SIPIDField("BZ", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("CA", this.overdueItemsLimit  = new SIPIDField("CA", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("CB", this.chargedItemsLimit  = new SIPIDField("CB", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("BL", this.validPatron  = new SIPIDField("BL", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("CQ", this.validPatronPassword  = new SIPIDField("CQ", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("BH", this.currencyType = new SIPIDField("BH", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("BV", this.feeAmount = new SIPIDField("BV", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("CC", this.feeLimit = new SIPIDField("CC", false, configuration.getFieldTerminatorAsChar()));

        // Repeatable identifiers map to Vectors instead of fields. Code that reads the map must
        // handle both types, as the parse loop and getFieldValue do.
        this.fieldsHash.put("AS", this.holdItemsVector = new Vector());
        this.fieldsHash.put("AT", this.overdueItemsVector = new Vector());
        this.fieldsHash.put("AU", this.chargedItemsVector = new Vector());
        this.fieldsHash.put("AV", this.fineItemsVector = new Vector());
        this.fieldsHash.put("BU", this.recallItemsVector = new Vector());
        this.fieldsHash.put("CD", this.unavailableHoldItemsVector = new Vector());

        this.fieldsHash.put("BD", this.homeAddress  = new SIPIDField("BD", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("BE", this.emailAddress  = new SIPIDField("BE", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("BF", this.homePhoneNumber  = new SIPIDField("BF", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("AF", this.screenMessage  = new SIPIDField("AF", false, configuration.getFieldTerminatorAsChar()));
        this.fieldsHash.put("AG", this.printLine  = new SIPIDField("AG", false, configuration.getFieldTerminatorAsChar()));
    }

    /**
    * Returns a <code>String</code> representing the message's fields
    *
    * @return a text representation of the message's fields
    */
    @Override
    public String fieldsToString()
    {
    System.out.println("overdueItemsCount="+this.overdueItemsCount.getCompleteFieldAsString());
             System.out.println("chargedItemsLimit="+this.chargedItemsLimit.getCompleteFieldAsString());
        // The order here is the wire order: fixed fields, single identified fields, repeated
        // groups, then the text fields.
        return this.patronStatus.getCompleteFieldAsString() +
                    this.language.getCompleteFieldAsString() +
                    this.transactionDate.getCompleteFieldAsString() +
                    this.holdItemsCount.getCompleteFieldAsString() +
                    this.overdueItemsCount.getCompleteFieldAsString() +
                    this.chargedItemsCount.getCompleteFieldAsString() +
                    this.fineItemsCount.getCompleteFieldAsString() +
                    this.recallItemsCount.getCompleteFieldAsString() +
                    this.unavailableHoldsCount.getCompleteFieldAsString() +
                    this.institutionID.getCompleteFieldAsString() +
                    this.patronIdentifier.getCompleteFieldAsString() +
                    this.personalName.getCompleteFieldAsString() +
                    this.holdItemsLimit.getCompleteFieldAsString() +
                    this.overdueItemsLimit.getCompleteFieldAsString()+
                    this.chargedItemsLimit.getCompleteFieldAsString() +
                    this.validPatron.getCompleteFieldAsString() +
                    this.validPatronPassword.getCompleteFieldAsString() +
                    this.currencyType.getCompleteFieldAsString() +
                    this.feeAmount.getCompleteFieldAsString() +
                    this.feeLimit.getCompleteFieldAsString() +
                    getCompleteFieldAsString(this.holdItems) +
                    getCompleteFieldAsString(this.overdueItems) +
                    getCompleteFieldAsString(this.chargedItems) +
                    getCompleteFieldAsString(this.fineItems) +
                    getCompleteFieldAsString(this.recallItems) +
                    getCompleteFieldAsString(this.unavailableHoldItems)+
                    this.homeAddress.getCompleteFieldAsString() +
                    this.emailAddress.getCompleteFieldAsString() +
                    this.homePhoneNumber.getCompleteFieldAsString() +
                    this.screenMessage.getCompleteFieldAsString() +
                    this.printLine.getCompleteFieldAsString();
    }

    /**
    * Helper method
    */
    private String getCompleteFieldAsString(SIPIDField [] multipleField)
    {
        // Concatenates every occurrence in array order and returns an empty string for a null
        // array, which is what both constructors leave when there are no values.
        String result = "";

        if(multipleField != null)
        {
            for(int i= 0; i<multipleField.length; i++)
            {
                result += multipleField[i].getCompleteFieldAsString();
            }
        }

        return result;
    }

    /**
    * Returns the <code>String</code> represented value of one of the message's field.
    * For a repeatable field the values of all occurrences are concatenated.
    *
    * @param fieldID the identifier of the requested field
    * @exception SIPException is thrown if the <code>fieldID</code> is wrong
    */
    @Override
    public String getFieldValue(String fieldID) throws SIPException
    {
        // Looks the identifier up in fieldsHash. A field entry returns its value, a Vector entry
        // returns all collected values joined with no separator, and an unknown identifier throws.
        if(fieldID == null)
        {
            throw new SIPException(5, "Invalid field identifier.");
        }

        SIPField field = null;
        try
        {
            field = (SIPField)this.fieldsHash.get(fieldID);
        } catch(ClassCastException e)
        {
            // Reached only for repeatable identifiers. The Vectors are filled only by decoding, so
            // on the value-constructor path this returns an empty string.
            Vector fields = (Vector)this.fieldsHash.get(fieldID);
            String tmp = "";
            for(int i = 0; i < fields.size(); i++)
            {
                tmp += (String)fields.elementAt(i);
            }
            return tmp;
        }

        if(field != null)
        {
            return field.getValue();
        }
        else
        {
            throw new SIPException(5, "Invalid field identifier: "+ fieldID);
        }
    }

    /*
    * Returns the <code>String</code> represented value of one of the message's field
    * that can appear more the one time. Use this method to retrieve subsequent
    * occurrences of a repeatable field (field that appears more the one time)
    *
    * @param fieldID the identifier of the requested field
    * @param index the one based index of the requested field
    * @exception SIPException is thrown if the <code>fieldID</code> is wrong or is not a repeatable field
    */
    public String getFieldValue(String fieldID, int index) throws SIPException
    {
        // Reads one occurrence of a repeatable field, with index counted from 1. For example,
        // index 1 returns element 0 and index 2 returns element 1.
        Vector fields=null;

        if(fieldID == null)
        {
            throw new SIPException(5, "Invalid field identifier.");
        }

        try
        {
            // A field entry fails this cast and is reported as not repeatable. An unknown
            // identifier yields null and falls to the final else.
            fields = (Vector)this.fieldsHash.get(fieldID);
        } catch(ClassCastException e)
        {
            throw new SIPException(5, "Not a multiple field!");
        }

        if(fields != null)
        {
            try
            {
                // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index below zero
                // or at or past the size, so index 0 or a value above the count ends up here.
                return (String)fields.elementAt(index-1);
            } catch (ArrayIndexOutOfBoundsException e)
            {
                throw new SIPException(5, "Index out of bound:"+index+ "Index should be 1 based");
            }
        }
        else
        {
            throw new SIPException(5, "Invalid field identifier: "+ fieldID);
        }
    }
}
