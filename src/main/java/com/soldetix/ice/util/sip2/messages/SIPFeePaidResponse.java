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
 * This is the SIP classes associated with Fee Paid Response message.
 * <p><b>Fee Paid Response<b>
  * <pre>
 * Message:  "38" fixed field
 * Payment Accepted:  fixed field (string length 1) { Y,y,N,n }
 * Transaction Date: fixed field
 *
 * Institution ID[AO]:  (string, required)
 * Patron identfier[AA]:  (string required, unique_id)
 * Transaction ID[BK]:  (string, optional, computer_id)
 * Screen Message[AF]:  (string optional)
 * Print Line[AG]:  (string optional)
 * [AY],[AZ]:  sequence number and checksum
 * </pre>
 * All fixed fields along with the "AO" (institution ID) and "AA" (patron identifier) fields must be included in
 * each message.
 */
public class SIPFeePaidResponse extends SIPMessage {

 /** fixed field mark */
 private SIPFixedField paymentAccepted = new SIPFixedField(0);
 /** fixed field mark */
 private SIPFixedField transactionDate = new SIPFixedField(1);

 /**
  * Created by fillHash rather than here, so each constructor must call fillHash before setting any
  * of these fields.
  */
 private SIPIDField institutionID;
 private SIPIDField patronIdentifier;
 private SIPIDField transactionID;
 private SIPIDField screenMessage;
 private SIPIDField printLine;


 /**
  * Maps the two-letter field IDs to their field objects. The fixed fields are stored under
  * descriptive names, so the parse loop never matches them as a two-letter ID.
  */
 private Hashtable fieldsHash = new Hashtable();


 /**
  * Fee Paied Constructor.
  * All fixed fields along with the "AO" (institution ID) and "AA" (patron identifier) fields must be included in
  * each message.
  * @param config - contains jSIP client configuration
  * @param paymentAccepted - represents { Y,y,N,n }
  * @param transactionDate - 18 chars
  * @param institutionID - up to 255 chars [required]
  * @param patronIdentifier - up to 255 chars [required]
  * @param transactionID - up to 255 chars
  * @param screenMessage - up to 255 chars
  * @param printLine - up to 255 chars
  * @exception SIPException
  */
 public SIPFeePaidResponse(SIPConfiguration config,
                             String paymentAccepted,
                             String transactionDate,
                             String institutionID,
                             String patronIdentifier,
                             String transactionID,
                             String screenMessage,
                             String printLine
                           )
                           throws SIPException {
  // The message code "38" is passed up, and the parsing constructor checks for the same code.
  super(config, "38");

  // test constructor parameters
  if(paymentAccepted == null || paymentAccepted.length() != 1 || "YNyn".indexOf(paymentAccepted) == -1) {
   // The length check comes first so that a multi-character string like "YN" is not accepted just
   // because it is a substring of "YNyn".
   throw new SIPException(5, SIPException.getMessage(5) + ": \"payment accepted\" field missing or bad formatted.");
  }

  // Only the length is checked. The content of the 18 characters is not validated.
  if(transactionDate == null || transactionDate.length() != 18) {
   throw new SIPException(5, SIPException.getMessage(5) + ": \"transaction date\" field missing or bad formatted.");
  }

  //institution ID
  if(institutionID == null) {
   throw new SIPException(5, SIPException.getMessage(5) + ": \"institution ID\" required field missing");
  }

  //patron identfier
  if(patronIdentifier == null) {
   throw new SIPException(5, SIPException.getMessage(5) + ": \"patron identfier\" required field missing");
  }

  // set the fixed fields
  this.paymentAccepted.setValue(paymentAccepted);
  // The fixed fields exist from field initialisation, so they can be set before fillHash runs.
  this.transactionDate.setValue(transactionDate);

  // fill our hashtable
  fillHash(config);

  // and set all the fields
  this.institutionID.setValue(institutionID);
  // These two required fields were null-checked above. Setting them before fillHash would fail
  // because the field objects do not exist yet.
  this.patronIdentifier.setValue(patronIdentifier);

  // A null optional field stays unset and is left out of getFieldValue results as null.
  if(transactionID != null) {
   this.transactionID.setValue(transactionID);
  }

  if(screenMessage != null) {
   this.screenMessage.setValue(screenMessage);
  }

  if(printLine != null) {
   this.printLine.setValue(printLine);
  }
 }

 /**
  * Fee Paid Response Constructor. This constructor parses a raw message from the server and creates a Fee Paid Response object.
  * @param config jSIP 'protocol' configuration
  * @param source byte[] array of characters from the server (that should represent a "fee paid response")
  * @exception SIPException
  */
 public SIPFeePaidResponse(SIPConfiguration  config, byte[]  source) throws SIPException {
  // populate common fields: message code and
  // AY (sequence number) and AZ (checksum) fields
  super(config, "38");

  // Rejected before fillHash, so an invalid call leaves no field objects behind.
  if(source == null) {
   throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
  }

  fillHash(config);

  String stringSource = "";

  try {
   // SIP2 is an ASCII protocol. Character positions here match byte offsets in source, which the
   // checksum call relies on.
   stringSource = new String(source, "US-ASCII");
   }
   catch(UnsupportedEncodingException uee) {
    throw new SIPException(2, SIPException.getMessage(2) + uee.getMessage());
   }


  // index always points at the next unread character and advances through the fixed part: 2 (code)
  // + 1 (payment accepted) + 18 (date) = 21.
  int index = 0;
  // and for each of the fields

  String item;

  // first, the fixed fields.
  try {
   item = stringSource.substring(index, index+=2);
   if(!item.equals("38")) {
    // Any other code means the bytes belong to a different message type.
    throw new SIPException(1, SIPException.getMessage(5) + ": wrong message received to decode!");
   }

   // (electronic) payment accepted		(char 1)
   item = stringSource.substring(index++, index);
   // The substring is always exactly one character or the call throws, so this test is a plain
   // membership test.
   if("YNyn".indexOf(item) == -1) {
    throw new SIPException(5, SIPException.getMessage(5) + ": \"payment accepted\" bad formatted in the bytes array.");
   }
   paymentAccepted.setValue(item);

   // transaction date			(18 char)
   transactionDate.setValue(stringSource.substring(index, index+=18));
  }
  catch(IndexOutOfBoundsException ioobe) {
   // Input shorter than 21 characters ends up here instead of throwing an unchecked exception.
   throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
  }

  // next, the variable length
  // while there are still fields left (as indiciated by the length of the string remaining)

  int position = 0;
  int length = 0;
  String fieldID="";
  String receivedCheckSum;

  // The loop keeps reading while more than two characters remain. After the last field, only the
  // single CR terminator is expected to be left.
  while(stringSource.length() > index + 2) {
   // two character ID identifies each field
   fieldID = stringSource.substring(index, index+=2);

   // AY/AZ have a fixed layout: a one-character sequence number, then "AZ" and four checksum
   // characters, with no field terminators.
   if (fieldID.equals("AY")) {
    try {
     // sequence number
     sequenceNumber = stringSource.substring(index++, index);

     // check sum
     fieldID = stringSource.substring(index, index+=2);
     if(!fieldID.equals("AZ")) {
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - Checksum field missing.");
     }

     // The checksum is computed over the bytes before the checksum value, meaning everything up to
     // and including "AZ".
     checkSum = SIPMessage.checkSum(source, index);
     receivedCheckSum = stringSource.substring(index, index+=4);

     // A mismatch is fatal only when error detection is enabled. The comparison ignores case, so
     // hex digits in either case match.
     if(config.getErrorDetectionMode() && checkSum.compareToIgnoreCase(receivedCheckSum) != 0) {
      throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
     }
    }
    catch(IndexOutOfBoundsException ioobe) {
     throw new SIPException(2, SIPException.getMessage(2) + "Invalid sequence of bytes passed to constructor.");
    }

    // index now sits just past the checksum, so the next step is normally the terminator check
    // after the loop.
    continue;
   }

   // move the index to the end of the field (and the end of this loop)
   position = stringSource.indexOf(config.getFieldTerminatorAsChar(), index);

   //Field termitator not found
   if(position == -1) {
    // Every variable field must end with the configured terminator, including the last one before
    // AY or CR.
    throw new SIPException(2, "Field termitator missing after position: " + index + ".");
   }

   // The length is measured from the start of the value to the terminator, excluding the ID.
   // Example: "AOlib|" gives 3.
   if ((length = position - index) > 255) {
    throw new SIPException(2, "Field: " + fieldID + " is too long.");
   }


   // try to fill the field
   SIPField field = (SIPField)fieldsHash.get(fieldID);  //can use a simple SIPField, but it doesn't matter

   // found a valid field identifier?
   if(field != null) {
    // a field may appear only once
    if(((SIPIDField)field).isSet()) {
     // A field ID may appear only once. A repeated ID is rejected rather than overwriting the
     // earlier value.
     throw new SIPException(5, "Invalid field in Item Information Response: \"" + fieldID + "\" at position: " + index + ".");
    }

    ((SIPIDField)field).setValue(stringSource.substring(index, index+=length));

    // ignore the terminator
    index++;
   }
   else {
    // skip the value and terminator of a field that is not registered
    index += length + 1;
   }
  }

  try {
   item = stringSource.substring(index);
   // Exactly one character, a carriage return (byte 13), must remain. Trailing data or a missing
   // CR is rejected.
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

  // Enforces the required flags set in fillHash, so a message without AO or AA is rejected after
  // parsing.
  Enumeration fields = fieldsHash.keys();
  while(fields.hasMoreElements()) {
   fieldID = (String)fields.nextElement();
   SIPField field_aux = (SIPField)fieldsHash.get(fieldID);

   // has the required flag been set
   if(field_aux.isRequired() && field_aux.getValue() == null) {
    //mandatory field missing
    throw new SIPException(6, "Required field missing: " + fieldID + ".");
   }
  }
 }

 /**
  * Method fillHash.
  */
 private void fillHash(SIPConfiguration config) {
  // The fixed fields are registered so getFieldValue can return them under these names.
  fieldsHash.put("payment accepted", paymentAccepted);
  fieldsHash.put("transaction date", transactionDate);
  // The boolean marks the field as required, which the parsing constructor checks at the end.
  fieldsHash.put("AO", institutionID = new SIPIDField("AO", true,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("AA", patronIdentifier = new SIPIDField("AA", true,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("BK", transactionID = new SIPIDField("BK", false,  config.getFieldTerminatorAsChar()));
  fieldsHash.put("AF", screenMessage = new SIPIDField("AF", false,   config.getFieldTerminatorAsChar()));
  fieldsHash.put("AG", printLine = new SIPIDField("AG", false,  config.getFieldTerminatorAsChar() ));
 }

 /**
  * Converts the fields of this message into a string for transmission to the server.
  * @return  String representing the fields of the message (not including the terminator)
  */
 public String fieldsToString() {
  // Fixed fields come first, then the ID fields in the message layout order. Unset optional fields
  // are assumed to contribute nothing.
  return paymentAccepted.getCompleteFieldAsString() +
                  transactionDate.getCompleteFieldAsString() +
                  institutionID.getCompleteFieldAsString() +
                  patronIdentifier.getCompleteFieldAsString() +
                  transactionID.getCompleteFieldAsString() +
                  screenMessage.getCompleteFieldAsString() +
                  printLine.getCompleteFieldAsString();
 }

 /**
  * Method getFieldValue.
  * @param fieldID
  * @return String
  * @throws SIPException
  */
 public String getFieldValue(String fieldID) throws SIPException {
  // Valid keys are the two-letter IDs plus "payment accepted" and "transaction date".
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
