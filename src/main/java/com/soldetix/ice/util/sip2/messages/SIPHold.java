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
 * This is the SIP classes associated with Hold messages.
 * <p><b>Hold<b>
  * <pre>
 * Message:  "15" fixed field
 * Hold Mode:  fixed field (string length 1) { +,-,* }
 * Transaction Date: fixed field
 *
 * Expiration Date optional[BW]:  (string),
 * Pickup Location optional[BS]:  (string)
 * Hold Type optional[BY]:  (string)
 * Institution ID [required][AO]:  (string)
 * Patron identfier [required][AA]:  (string, unique_id)
 * Patron Password [AD]:  (string)
 * Item Identifier [AB]:  (string, unique_id)
 * Title Identifier [AJ]:  (string, unique_id)
 * Terminal Password [AC]:  (string)
 * Fee Acknowledged [BO]:  (char)  {Y;N}
 * [optional][AY],[AZ]:  sequence number and checksum
 * </pre>
 * On output, The Hold Mode and Transaction Date are mandatory and a valid Institution ID,
 * Patron Identifier and Item/Title Identifier are required. All other fields are optional and
 * handled by the parameter values indicated above.
 */
public class SIPHold extends SIPMessage {

 /** fixed field mark */
 private SIPFixedField holdMode = new SIPFixedField(0);
 /** fixed field mark */
 private SIPFixedField transactionDate = new SIPFixedField(1);

 /**
  * Created by fillHash. Any constructor must call fillHash before setting these fields.
  */
 private SIPIDField expirationDate;
 private SIPIDField pickupLocation;
 private SIPIDField holdType;
 private SIPIDField institutionID;
 private SIPIDField patronIdentifier;
 private SIPIDField patronPassword;
 private SIPIDField itemIdentifier;
 private SIPIDField titleIdentifier;
 private SIPIDField terminalPassword;
 private SIPIDField feeAcknowledged;


 /**
  * Keyed by two-letter IDs. Hold mode and transaction date use descriptive names, so the parse
  * loop never matches them.
  */
 private Hashtable fieldsHash = new Hashtable();


 /**
  * Hold Constructor.
  * @param config - contains jSIP client configuration
  * @param holdMode - represents { +,-,* }
  * @param transactionDate - 18 chars
  * @param expirationDate - 18 chars [optional]
  * @param pickupLocation - up to 255 chars [optional]
  * @param holdType - one char [optional]
  * @param institutionID - up to 255 chars [required]
  * @param patronIdentifier - up to 255 chars [required]
  * @param patronPassword - up to 255 chars
  * @param itemIdentifier - up to 255 chars [required - but at least one identifier is required, either item or title]
  * @param titleIdentifier - up to 255 chars
  * @param terminalPassword - up to 255 chars
  * @param feeAcknowledged - one char { Y,N,y,n }
  * @exception SIPException
  */

 public SIPHold( SIPConfiguration config,
                            String holdMode,
                            String transactionDate,
                            String expirationDate,
                            String pickupLocation,
                            String holdType,
                            String institutionID,
                            String patronIdentifier,
                            String patronPassword,
                            String itemIdentifier,
                            String titleIdentifier,
                            String terminalPassword,
                            String feeAcknowledged
                             ) throws SIPException {

  // "15" is the Hold message code, which the parsing constructor also requires.
  super(config, "15");

  // test constructor parameters

  if(holdMode == null || holdMode.length() != 1 || "+-*".indexOf(holdMode) == -1) {
   // A single character from "+-*" is required. The length test stops "+-" from passing as a
   // substring.
   throw new SIPException(5, SIPException.getMessage(5) + ": \"hold mode\" required field missing or bad formatted in constructor");
  }

  if(transactionDate == null || transactionDate.length() != 18) {
   // Only the length of 18 is checked, not the date content.
   throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" required field missing or bad formatted in constructor");
  }

   //institution id
  if(institutionID == null) {
   throw new SIPException(5, SIPException.getMessage(5) + ": \"institution id\" required field missing in constructor");
  }

  //patron identifier
  if(patronIdentifier == null) {
   throw new SIPException(5, SIPException.getMessage(5) + ": \"patron identifier\" required field missing in constructor");
  }

  //item identfier or title identifier
  if(itemIdentifier == null && titleIdentifier == null) {
   // At least one of item or title identifier must be given. Both together are allowed.
   throw new SIPException(5, SIPException.getMessage(5) + ": \"item identifier\" and \"item identifier\" are both mmissing in constructor");
  }


  // set the fixed fields
  this.holdMode.setValue(holdMode);
  // The fixed fields exist from initialisation and can be set before fillHash.
  this.transactionDate.setValue(transactionDate);

  // fill our hashtable
  fillHash(config);

  // and set all the fields
  this.institutionID.setValue(institutionID);
  // Required and already null-checked. This must come after fillHash, which creates the field
  // objects.
  this.patronIdentifier.setValue(patronIdentifier);

 if(expirationDate != null) {
   // The expiration date is optional, but when present it must be exactly 18 characters, like the
   // transaction date.
   if(expirationDate.length() == 18) {
    this.expirationDate.setValue(expirationDate);
   }
   else {
    throw new SIPException(5, SIPException.getMessage(5) + ": \"expiration date\" optional field bad formatted in constructor");
   }
  }

 if(pickupLocation != null) {
   this.pickupLocation.setValue(pickupLocation);
  }

 if(holdType != null) {
   // The hold type is a single character. Its value is not checked against a set here.
   if(holdType.length() == 1) {
    this.holdType.setValue(holdType);
   }
   else {
    throw new SIPException(5, SIPException.getMessage(5) + ": \"hold type\" optional field bad formatted in constructor");
   }
  }

  if(patronPassword != null) {
   this.patronPassword.setValue(patronPassword);
  }

  if(itemIdentifier != null) {
   this.itemIdentifier.setValue(itemIdentifier);
  }

  if(titleIdentifier != null) {
   this.titleIdentifier.setValue(titleIdentifier);
  }

  if(terminalPassword != null) {
   this.terminalPassword.setValue(terminalPassword);
  }

  if(feeAcknowledged != null) {
   // A non-null fee acknowledgement must be exactly one of Y, N, y or n. Any other value fails
   // construction.
   if(feeAcknowledged.length() == 1 && "YNyn".indexOf(feeAcknowledged) != -1) {
    this.feeAcknowledged.setValue(feeAcknowledged);
   }
   else {
    throw new SIPException(5, SIPException.getMessage(5) + ": \"fee acknowledged\" in constructor");
   }
  }

 }

 /**
  * Hold Constructor. This constructor parses a raw message from the server and creates a Hold object.
  * @param config - contains jSIP client configuration
  * @param source byte[] array of characters from the server (that should represent a "hold")
  * @exception SIPException
  */
 public SIPHold(SIPConfiguration config, byte[]  source) throws SIPException {
  // populate common fields: message code and
  // AY (sequence number) and AZ (checksum) fields
  super(config, "15");

  // Rejected before any fields are created.
  if(source == null) {
   throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
  }

  fillHash(config);

  String stringSource = "";

  try {
   // ASCII keeps character positions equal to byte offsets, which the checksum call depends on.
   stringSource = new String(source, "US-ASCII");
   }
   catch(UnsupportedEncodingException uee) {
    throw new SIPException(2, SIPException.getMessage(2) + uee.getMessage());
   }


  // The fixed part is 2 + 1 + 18 = 21 characters before the first field ID.
  int index = 0;
  // and for each of the fields
   String item;

  // first, the fixed fields.
  try {
   item = stringSource.substring(index, index+=2);
   if(!item.equals("15")) {
    // A different message code means these bytes are not a Hold message.
    throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
   }

   // hold mode		(char 1)
   item = stringSource.substring(index++, index);
   // The substring is always one character, so this is a membership test against "+-*".
   if("+-*".indexOf(item) == -1) {
    throw new SIPException(5, SIPException.getMessage(5) + ": \"SC renewal policy\" required field bad formatted in bytes sequence");
   }
   holdMode.setValue(item);

   // transaction date			(18 char)
   transactionDate.setValue(stringSource.substring(index, index+=18));
  }
  catch(IndexOutOfBoundsException ioobe) {
   // Input shorter than the 21 fixed characters ends up here.
   throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
  }

  // next, the variable length
  // while there are still fields left (as indiciated by the length of the string remaining)
  int position = 0;
  int length = 0;
  String fieldID="";
  String receivedCheckSum;

  // Fields are read while more than two characters remain. Only the CR terminator should be left
  // after the last field.
  while(stringSource.length() > index + 2) {
   // two character ID identifies each field
   fieldID = stringSource.substring(index, index+=2);

   // AY/AZ carry no terminators: one character for the sequence number, "AZ", then four checksum
   // characters.
   if (fieldID.equals("AY")) {
    try {
     // sequence number
     sequenceNumber = stringSource.substring(index++, index);

     // check sum
     fieldID = stringSource.substring(index, index+=2);
     if(!fieldID.equals("AZ")) {
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
     }

     // The checksum covers the bytes before the checksum value, up to and including "AZ".
     checkSum = SIPMessage.checkSum(source, index);
     receivedCheckSum = stringSource.substring(index, index+=4);

     // Enforced only in error detection mode. The case-insensitive compare accepts hex in either
     // case.
     if(config.getErrorDetectionMode() && checkSum.compareToIgnoreCase(receivedCheckSum) != 0) {
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
     }
    }
    catch(IndexOutOfBoundsException ioobe) {
     throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
    }

    // index is past the checksum. Normally only the CR remains, which ends the loop.
    continue;
   }

   // move the index to the end of the field (and the end of this loop)
/* fixed length fields */

  if(fieldID.equals("BW")) {
    position = index + 18;
   }

  if(fieldID.equals("BY") || fieldID.equals("BO")) {
    // BY and BO carry one character with no terminator after it.
    position = index + 1;
   }

 else {
  position = stringSource.indexOf(config.getFieldTerminatorAsChar(), index);
 }

   //Field termitator not found
   if(position == -1) {
    // Variable fields must end with the configured terminator.
    throw new SIPException(2, "Field termitator missing after position: " + index + ".");
   }

   // The value length excludes the ID and the terminator. Example: "BSdesk|" gives 4.
   if ((length = position - index) > 255) {
    throw new SIPException(2, "Field: " + fieldID + " is too long.");
   }


   // try to fill the field
   SIPField field = (SIPField)fieldsHash.get(fieldID);  //can use a simple SIPField, but it doesn't matter

   // found a valid field identifier?
   if(field != null) {
    // a field may appear only once
    if(((SIPIDField)field).isSet()) {
     // A field ID may appear at most once in a message.
     throw new SIPException(5, "Invalid field: \"" + fieldID + "\" at position: " + index + ".");
    }

    item = stringSource.substring(index, index+=length);

   if(fieldID.equals("BO") && "ynYN".indexOf(item) == -1) {
    throw new SIPException(5, "Invalid field: \"" + fieldID + "\" at position: " + index + ".");
    }
    ((SIPIDField)field).setValue(item);

    // ignore the terminator
    if(((SIPIDField)field).hasTerminator()) {
    // Only terminated fields skip a separator. BO is created without a terminator, so index
    // already points at the next ID.
    index++;
    }
   }
   else {
    // skip the value and terminator of an unrecognised field
    index = position + 1;
   }
  }

  try {
   item = stringSource.substring(index);
   // Exactly one carriage return (byte 13) must remain after the fields.
   if(item.length() != 1 || !item.equals(new String(new byte[] {13},"US-ASCII"))) {
    throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
   }
  }
  catch(IndexOutOfBoundsException ioobe) {
   throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
  }
  catch(UnsupportedEncodingException uee) {
   throw new SIPException(2, SIPException.getMessage(2) + uee.getMessage());
  }

  // Checks the required flags set in fillHash, so missing AO or AA fails the parse.
  Enumeration fields = fieldsHash.keys();
  while(fields.hasMoreElements()) {
   fieldID = (String)fields.nextElement();
   SIPField field_aux = (SIPField)fieldsHash.get(fieldID);

   // has the required flag been set
   if(field_aux.isRequired() && field_aux.getValue() == null) {
    throw new SIPException(6, "Required field missing: " + fieldID + ".");
   }
  }
 }

 /**
  * Method fillHash.
  */
 private void fillHash(SIPConfiguration config) {
  fieldsHash.put("hold mode", holdMode);
  fieldsHash.put("transaction date", transactionDate);
  fieldsHash.put("BW", expirationDate = new SIPIDField("BW", false,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("BS", pickupLocation = new SIPIDField("BS", false,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("BY", holdType = new SIPIDField("BY", false,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("AO", institutionID = new SIPIDField("AO", true,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("AD", patronPassword = new SIPIDField("AD", false,   config.getFieldTerminatorAsChar()));
  fieldsHash.put("AB", itemIdentifier = new SIPIDField("AB", false,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("AJ", titleIdentifier = new SIPIDField("AJ", false,  config.getFieldTerminatorAsChar() ));
  fieldsHash.put("AC", terminalPassword = new SIPIDField("AC", false,  config.getFieldTerminatorAsChar() ));
  // BO is built without a terminator character, matching its one-character, unterminated layout in
  // parsing.
  fieldsHash.put("BO", feeAcknowledged = new SIPIDField("BO", false));
 }

 /**
  * Converts the fields of this message into a string for transmission to the server.
  * @return  String representing the fields of the message (not including the terminator)
  */
 public String fieldsToString() {
  // Fixed fields come first, then the ID fields in the declared message order.
  return holdMode.getCompleteFieldAsString() +
                  transactionDate.getCompleteFieldAsString() +
                  expirationDate.getCompleteFieldAsString() +
                  pickupLocation.getCompleteFieldAsString() +
                  holdType.getCompleteFieldAsString() +
                  institutionID.getCompleteFieldAsString() +
                  patronIdentifier.getCompleteFieldAsString() +
                  patronPassword.getCompleteFieldAsString() +
                  itemIdentifier.getCompleteFieldAsString() +
                  titleIdentifier.getCompleteFieldAsString() +
                  terminalPassword.getCompleteFieldAsString() +
                  feeAcknowledged.getCompleteFieldAsString();
 }

 /**
  * Method getFieldValue.
  * @param fieldID
  * @return String
  * @throws SIPException
  */
 public String getFieldValue(String fieldID) throws SIPException {
  // Valid keys are the two-letter IDs plus "hold mode" and "transaction date".
  if(fieldID == null) {
   throw new SIPException(5, "Invalid field identifier.");
  }

  SIPField field = (SIPField)fieldsHash.get(fieldID);
  if(field != null) {
   // Returns null for an optional field that was never set.
   return field.getValue();
  }
  else {
   throw new SIPException(5, "Invalid field identifier: " + fieldID);
  }
 }
}
