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
 * Class representing the "30" message, called Renew Response in SIP2 specification.
 * This message, in response to a renew item request (which is represented by the
 * 29 message), gives the requestor information about the transaction for the
 * renewal.
 *
 * This message must respect the message construction specification decribed in SIPMessage
 * base class.
 *
 *   1. Fixed Fields
 *	 1. Two byte command code ("30")			required
 *
 *   5 byte sequence:
 *	 1. First field = OK 					required
 *	 1. Second field = Renewal OK 				required
 *	 1. Third field = Magnetic media
 *	 1. Fourth field = Desensitize
 *	 1. Fifth field = Transaction date 			required
 *
 *   2. Fields with IDs:
 *	 1. AO = Institution ID 					required
 *	 1. AA = Patron identifier 				required
 *	 1. AB = Item identifier 					required
 *	 1. AJ = Title identifier 				required
 *	 1. AH = Due date 					required
 *	 1. CH = Item properties 
 *	 1. AF = Screen message 
 *	 1. AG = Print line
 *
 *    Fields which have IDs can be optional and once only (ie. they can't be composite fields,
 *    like "AF" field, which comes in the form "AFString1/String2/.../Stringi/.../StringN/", where
 *    Stringi comes from a list pf Strings ie. values of a field which is repetitive, separated from
 *    one another by a '/' string. Thus, a Composite Field is a field of a message used to
 *    accopanie a complex phrase string in one sole field. Because this field is composite
 *    composite, it can appear recurrently in the same message (eg. "AF[]*") );
 *    on the other hand the value of a normal field can appear recurrently in the message
 *    (eg. the "AB" item identificator which can come recurrently in the same message).
 */
public class SIPRenewResponse extends SIPMessage {

 // Fixed fields
 private SIPFixedField ok = new SIPFixedField(0), renewalOk = new SIPFixedField(1),
                       magneticMedia = new SIPFixedField(2), desensitize = new SIPFixedField(3),
                       transactionDate = new SIPFixedField(4);
 // Fields with IDs
 private SIPIDField institutionID, patronIdentifier, itemIdentifier, titleIdentifier,
                    dueDate/*YYYYMMDDZZZZHHMMSS*/, feeType/*01-->99*/, securityInhibit/*Y/N*/,
                    currencyType/*3 char.*/, feeAmount, mediaType,
                    itemProperties, transactionID, screenMessage, printLine;

 // for message decoding facilities
 private Hashtable fieldsHash;


 /**
  * Constructor for constructing a message of this type, using the data provided
  * as parameters. The 5 fixed fields and the institution id, patron identifier, item identifier,
  * title identifier and due date fields are required; the other fields are optional and may be
  * passed as null. For details about message construction/contents see the message construction
  * standard in SIPMessage base class.
  * @param sipCfg the configuration parameters for SIP2 protocol.
  * @param ok the ok field, ie. on 1 byte.
  * @param renewalOk the renewal ok field, ie. on 1 byte.
  * @param magneticMedia the magnetic media field, ie. on 1 byte.
  * @param desensitize the desensitize field, ie. on 1 byte.
  * @param transactionDate the transaction date field, ie. on 18 bytes.
  * @param institutionID the institutionID field.
  * @param patronIdentifier the patron identifier field.
  * @param itemIdentifier the item identifier field.
  * @param titleIdentifier the title identifier field.
  * @param dueDate the due date field.
  * @param feeType the fee type field.
  * @param securityInhibit the security inhibit field.
  * @param currencyType the currency type field.
  * @param feeAmount the fee amount field.
  * @param mediaType the media type field.
  * @param itemProperties the item properties field.
  * @param transactionID the transaction ID field.
  * @param screenMessage the screen message field.
  * @param printLine the print line field.
  * @throws SIPException if some of the fields that are required by the construction of a message
  *		of this type are missing; this exception can also be thrown due to bad format of
  *		the values of some fields.
  */
 public SIPRenewResponse(SIPConfiguration sipCfg, String ok, String renewalOk, String magneticMedia, String desensitize,
                         String transactionDate, String institutionID, String patronIdentifier, String itemIdentifier,
                         String titleIdentifier, String dueDate, String feeType, String securityInhibit,
                         String currencyType, String feeAmount, String mediaType, String itemProperties,
                         String transactionID, String screenMessage, String printLine) throws SIPException {

  // The command code is fixed here; the byte constructor checks the decoded message starts with
  // the same "30".
  super(sipCfg, "30");

  // data validation
  if ((ok == null) || (ok.length() != 1) || ("01".indexOf(ok) == -1))
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"ok\" required field missing or bad formatted in constructor");

  // Renewal OK accepts Y or N in either case; a single character is required so indexOf cannot
  // match a substring such as "YN".
  if ((renewalOk == null) || (renewalOk.length() != 1) || ("YNyn".indexOf(renewalOk) == -1))
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"renewalOk\" required field missing or bad formatted in constructor");

  // Magnetic media and desensitize also allow U (unknown), in either case, unlike the renewal OK
  // flag.
  if ((magneticMedia == null) || (magneticMedia.length() != 1) || ("YNUynu".indexOf(magneticMedia) == -1))
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"magneticMedia\" required field missing or bad formatted in constructor");

  if ((desensitize == null) || (desensitize.length() != 1) || ("YNUynu".indexOf(desensitize) == -1))
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"desensitize\" required field missing or bad formatted in constructor");

  // Only the length of the transaction date is checked (18 characters, the YYYYMMDDZZZZHHMMSS
  // layout); its content is not validated.
  if ((transactionDate == null) || (transactionDate.length() != 18))
   throw new SIPException(5,
                          SIPException.getMessage(5)+
                          ": \"transaction date\" required field missing or bad formatted in constructor");

  if (institutionID == null)
   throw new SIPException(5,
                          SIPException.getMessage(5)+
                          ": \"institution id\" required field missing in constructor");

  if (patronIdentifier == null)
   throw new SIPException(5,
                          SIPException.getMessage(5)+
                          ": \"patron identifier\" required field missing in constructor");

  if (itemIdentifier == null)
   throw new SIPException(5,
                          SIPException.getMessage(5)+
                          ": \"item identifier\" required field missing in constructor");

  if (titleIdentifier == null)
   throw new SIPException(5,
                          SIPException.getMessage(5)+
                          ": \"title identifier\" required field missing in constructor");

  if (dueDate == null)
   throw new SIPException(5,
                          SIPException.getMessage(5)+
                          ": \"due date\" required field missing in constructor");

  // initialisations on required fields
  this.ok.setValue(ok);
  // The fixed fields are filled before fillHash, which only registers them in the table and does
  // not replace them.
  this.renewalOk.setValue(renewalOk);
  this.magneticMedia.setValue(magneticMedia);
  this.desensitize.setValue(desensitize);
  this.transactionDate.setValue(transactionDate);

  // fillHash creates the ID fields, so it must run before any of them is given a value; calling
  // setValue earlier would dereference null.
  fillHash(sipCfg);

  this.institutionID.setValue(institutionID);
  this.patronIdentifier.setValue(patronIdentifier);
  this.itemIdentifier.setValue(itemIdentifier);
  this.titleIdentifier.setValue(titleIdentifier);
  this.dueDate.setValue(dueDate);

  // validation and initialisaton on optional fields
  if (feeType != null) {
   // String comparison works here only because the length is fixed at 2: "01" through "99" pass,
   // while "00" fails.
   if ((feeType.length() != 2) || (feeType.compareTo("01") < 0) || (feeType.compareTo("99") > 0))
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"fee type\" in constructor");
   else
    this.feeType.setValue(feeType);
  }
  // Security inhibit accepts Y or N in either case, the same rule the decoder applies to the CI
  // field.
  if (securityInhibit != null) {
   if ((securityInhibit.length() != 1) || ("YNyn".indexOf(securityInhibit) == -1))
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"security inhibit\" in constructor");
   else
    this.securityInhibit.setValue(securityInhibit);
  }
  if (currencyType != null) {
   // Currency type and media type are checked only for length 3, matching the fixed 3-byte widths
   // the decoder uses for BH and CK.
   if (currencyType.length() != 3)
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"currency type\" in constructor");
   else
    this.currencyType.setValue(currencyType);
  }
  // Fee amount has no format check and is stored as given.
  if (feeAmount != null) {
   this.feeAmount.setValue(feeAmount);
  }
  if (mediaType != null) {
   if (mediaType.length() != 3)
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"media type\" in constructor");
   else
    this.mediaType.setValue(mediaType);
  }
  // Null optional fields are left unset, so their getValue stays null.
  if (itemProperties != null) this.itemProperties.setValue(itemProperties);
  if (transactionID != null) this.transactionID.setValue(transactionID);
  if (screenMessage != null) this.screenMessage.setValue(screenMessage);
  if (printLine != null) this.printLine.setValue(printLine);
 }


 /**
  * Constructor for instantiation and decoding of a message of this type from an array
  * of bytes.
  * @param sipCfg the configuration parameters for SIP2 protocol.
  * @param source an array of bytes to be decoded into a message of this type.
  * @throws SIPException if the array of bytes passed to constructor cannot be convert into
  *	a message of this type due to some problems.
  */
 public SIPRenewResponse(SIPConfiguration sipCfg, byte[] source) throws SIPException
 {
  // Checks on the byte source begin only after the base message exists, so a null source is
  // rejected here rather than in the decoding below.
  super(sipCfg, "30");

  if (source == null)
   throw new SIPException(2, SIPException.getMessage(2)+
                          "Invalid sequence of bytes passed to constructor.");

  // The ID fields must exist before decoding, because the field loop looks each ID up in
  // fieldsHash.
  fillHash(sipCfg);

  String string = "";
  // Decoding as US-ASCII keeps one character per byte, so string indexes match the byte offsets
  // passed to checkSum.
  try { string = new String(source, "US-ASCII");}
  catch (UnsupportedEncodingException ex) {
   throw new SIPException(2, SIPException.getMessage(2)+ex.getMessage());
  }

  // verify if the command of the message to be decoded matches the command of this message
  int i = 0;
  String subStr = "";
  try {
   // A source shorter than 2 bytes throws IndexOutOfBoundsException here, which is reported as an
   // invalid sequence below.
   if (!(subStr = string.substring(i, i+2)).equals("30"))
    throw new SIPException(1, SIPException.getMessage(5)+
                           ": wrong message received to decode!");
   // The fixed part always takes 24 characters after the command code: four 1-byte flags plus an
   // 18-byte date, so ID fields start at index 24.
   i += 2;

   // decoding fixed fields
   // ---> first field = "Ok"
   if ("01".indexOf(subStr = string.substring(i, ++i)) == -1)
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"ok\" required field is bad formatted in constructor");
   // Each substring(i, ++i) takes exactly one character and moves i past it.
   this.ok.setValue(subStr);

   // ---> second required field = "Renewal ok"
   if ("YNyn".indexOf(subStr = string.substring(i, ++i)) == -1)
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"renewal ok\" required field is bad formatted in constructor");
   this.renewalOk.setValue(subStr);

   // ---> 3rd field = "Magnetic Media"
   if ("YNUynu".indexOf(subStr = string.substring(i, ++i)) == -1)
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"magnetic media\" required field is bad formatted in constructor");
   this.magneticMedia.setValue(subStr);

   // ---> 4th field = "Desensitize"
   if ("YNUynu".indexOf(subStr = string.substring(i, ++i)) == -1)
    throw new SIPException(5,
                           SIPException.getMessage(5)+
                           ": \"desensitize\" required field is bad formatted in constructor");
   this.desensitize.setValue(subStr);

   // ---> 5th required field = "Transaction Date"
   this.transactionDate.setValue(string.substring(i, (i += 18)));
  }
  catch (IndexOutOfBoundsException ex) {
   // Any message too short to hold the full fixed part ends here instead of leaking
   // IndexOutOfBoundsException.
   throw new SIPException(2, SIPException.getMessage(2)+
                          "Invalid sequence of bytes passed to constructor.");
  }

  //-----------------------------------------------------
  // decoding fields
  // for each field of the message:
  //   1. extract field ID (first 2 bytes of each field, which represent ID fields)  and field value,
  //   2. verify for each field if it is one-shot.
  //   3. verify that each field is known in the hash table of fields that
  //      makes part of this type of message, ie. if it is a valid field for this type of message,
  //   4. fill the slots associated with the field identified by the ID with the field value.
  // be aware that changing the order of the fields will make the fields to be not recognized
  //   (ie. extracted incorrectly)
  int pos = 0, k = 0;
  String fieldID = "";
  // At least three characters must remain for another field to be read; otherwise only the
  // terminator is expected.
  while (string.length() > (i+2)) { // the check on checksum field to be made below

   fieldID = string.substring(i, (i += 2));
   // AY must be followed directly by a 1-character sequence number and then AZ with 4 checksum
   // characters, with no field terminators between them.
   if (fieldID.equals("AY")) { // sequence number field

    try {

     // sequenceNumber field
     this.sequenceNumber = string.substring(i, ++i);

     // "checksum" field
     // the "AZ" field must follow the sequence number field; its value is compared
     //   with the computed checksum when error detection is enabled.
     fieldID = string.substring(i, (i += 2));
     if (!fieldID.equals("AZ"))
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             "Invalid sequence of bytes passed to constructor - Checksum field missing.");

     // The checksum is computed over the source up to and including "AZ", because i already points
     // past the AZ identifier.
     checkSum = checkSum(source, i);
     subStr = string.substring(i, (i += 4));
     // A checksum mismatch is rejected only when error detection is on; otherwise the value is
     // read and ignored.
     if (sipCfg.getErrorDetectionMode() && checkSum.compareToIgnoreCase(subStr) != 0)
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             "Invalid sequence of bytes passed to constructor - invalid checksum.");
    }
    catch (IndexOutOfBoundsException ex) {
     throw new SIPException(2,
                            SIPException.getMessage(2)+
                            "Invalid sequence of bytes passed to constructor.");
    }
   }
   else { // ordinar fields are decoded here:
          //   problems on the field position is excluded from treatment

    if (fieldID.equals("CI")) // Security Inhibit field
     pos = i+1;// field that contains a one byte value, with no field terminator
    else {
     // BT, CI, BH and CK have fixed widths and no terminator; every other field runs up to the
     // configured terminator character.
     if (fieldID.equals("BT")) // fee type field
      pos = i+2;// field that contains a two bytes value, with no field terminator
     else {
      if (fieldID.equals("BH") || fieldID.equals("CK")) // currency type field or media type field
       pos = i+3;// field that contains a three bytes value, with no field terminator
      else
       pos = string.indexOf(sipCfg.getFieldTerminatorAsChar(), i);
     }
    }

    // Only the terminator search can return -1; fixed-width positions may overrun the string,
    // which then makes substring throw.
    if (pos == -1)
     throw new SIPException(2, "Field termitator missing after position: "+i+".");

    // Field values longer than 255 characters are rejected.
    k = 0;
    // field length check
    if ((k = (pos-i)) > 255)
     throw new SIPException(2, "Field: "+fieldID+" is too long.");

    // Unknown IDs are skipped together with their value and terminator, so decoding resumes at the
    // next field.
    SIPField field = (SIPField)fieldsHash.get(fieldID);
    if (field != null) {
     // problem with field?
     SIPIDField sipField = (SIPIDField)field;
     // A second occurrence of an already set field is rejected, including repeated AF or AG.
     if (sipField.isSet())
      throw new SIPException(5,
                             "Invalid field in Item Information Response: "+
                             "\""+fieldID+"\" at position: "+i+".");

     // For fixed-width fields this substring can throw IndexOutOfBoundsException, which no handler
     // here catches.
     subStr = string.substring(i, (i += k));

     // problem with field?
     if (fieldID.equals("CI") && ("ynYN".indexOf(subStr) == -1))
      throw new SIPException(5,
                             "Invalid field: "+
                             "\""+fieldID+"\" at position: "+i+".");
     // problem with field?
     if (fieldID.equals("BT") && ((subStr.compareTo("01") < 0) || (subStr.compareTo("99") > 0)))
      throw new SIPException(5,
                             "Invalid field: "+
                             "\""+fieldID+"\" at position: "+i+".");

     sipField.setValue(subStr);
     // Only terminated fields skip their terminator; fixed-width fields have none to skip.
     if (sipField.hasTerminator()) i++;
    }
    else
     i = pos+1;
   }
  }

  // verify message terminator
  try {
   // Exactly one carriage return (byte 13) must remain; anything extra or missing rejects the
   // message.
   if (!((subStr = string.substring(i)).length() == 1) ||
       !subStr.equals(new String(new byte[] {13}, "US-ASCII")))
    throw new SIPException(2,
                            SIPException.getMessage(2)+
                            "Invalid sequence of bytes passed to constructor - Message terminator missing.");
  }
  catch (IndexOutOfBoundsException ex) {
   throw new SIPException(2, SIPException.getMessage(2)+
                          "Invalid sequence of bytes passed to constructor.");
  }
  catch (UnsupportedEncodingException ex) {
   throw new SIPException(2, SIPException.getMessage(2)+ex.getMessage());
  }

   // verify if all required field were supplied
   fieldID = "";
   
   // Fixed fields are also in the table, so a required fixed field left null would be reported
   // here too.
   for (Enumeration e = fieldsHash.keys(); e.hasMoreElements(); ) {
   fieldID = (String)e.nextElement();

   SIPField field = (SIPField)fieldsHash.get(fieldID);
   if (field.isRequired() && (field.getValue() == null))
    throw new SIPException(6,
                           "required field missing: "+fieldID+".");
   }
 }


 /**
  * Fill the hash 'fieldsHash' which contains all the known fields in a message of this type.
  */
 private void fillHash(SIPConfiguration sipCfg) {
  // The table is keyed by wire ID for ID fields and by descriptive names for fixed fields; only
  // 2-character keys can collide with wire IDs.
  fieldsHash = new Hashtable();

  fieldsHash.put("ok", ok);
  fieldsHash.put("renewal ok", renewalOk);
  fieldsHash.put("magnetic media", magneticMedia);
  fieldsHash.put("desensitize", desensitize);
  fieldsHash.put("transaction date", transactionDate);

  // Fields built with a terminator character are variable length; those built without one use the
  // fixed widths the decoder assumes.
  fieldsHash.put("AO", (institutionID = new SIPIDField("AO", true, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("AA", (patronIdentifier = new SIPIDField("AA", true, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("AB", (itemIdentifier = new SIPIDField("AB", true, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("AJ", (titleIdentifier = new SIPIDField("AJ", true, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("AH", (dueDate = new SIPIDField("AH", true, sipCfg.getFieldTerminatorAsChar())));

  fieldsHash.put("BT", (feeType = new SIPIDField("BT", false)));
  fieldsHash.put("CI", (securityInhibit = new SIPIDField("CI", false)));
  fieldsHash.put("BH", (currencyType = new SIPIDField("BH", false)));
  fieldsHash.put("BV", (feeAmount = new SIPIDField("BV", false, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("CK", (mediaType = new SIPIDField("CK", false)));
  fieldsHash.put("CH", (itemProperties = new SIPIDField("CH", false, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("BK", (transactionID = new SIPIDField("BK", false, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("AF", (screenMessage = new SIPIDField("AF", false, sipCfg.getFieldTerminatorAsChar())));
  fieldsHash.put("AG", (printLine = new SIPIDField("AG", false, sipCfg.getFieldTerminatorAsChar())));
 }


 /**
  * Get a string which represents all fields, included required and non-required fields
  * (except fieldID fields, which are already supplied by the equivalent field value stored
  * in the corresponding variable).
  * @return a string representing all the fields in a message of this type.
  */
 public String fieldsToString() {
  // The concatenation order sets the wire order, with fixed fields first and then ID fields in
  // this sequence.
  return ok.getCompleteFieldAsString()+
               renewalOk.getCompleteFieldAsString()+
               magneticMedia.getCompleteFieldAsString()+
               desensitize.getCompleteFieldAsString()+
               transactionDate.getCompleteFieldAsString()+
               institutionID.getCompleteFieldAsString()+
               patronIdentifier.getCompleteFieldAsString()+
               itemIdentifier.getCompleteFieldAsString()+
               titleIdentifier.getCompleteFieldAsString()+
               dueDate.getCompleteFieldAsString()+
               feeType.getCompleteFieldAsString()+
               securityInhibit.getCompleteFieldAsString()+
               currencyType.getCompleteFieldAsString()+
               feeAmount.getCompleteFieldAsString()+
               mediaType.getCompleteFieldAsString()+
               itemProperties.getCompleteFieldAsString()+
               transactionID.getCompleteFieldAsString()+
               screenMessage.getCompleteFieldAsString()+
               printLine.getCompleteFieldAsString();
 }


 /**
  * Provide  access to the value of a  particular field of this message.
  * @param fieldID the ID of the field whose value is requested.
  * @return a string representing the value of the field with the given ID. Null value
  *		is returned if the field is empty.
  * @throws SIPException if this field ID is invalid or unknown.
  */
 public String getFieldValue(String fieldID) throws SIPException {
  if ((fieldID == null) || (fieldID.length() != 2))
   throw new SIPException(5, "Invalid field identifier.");
  SIPIDField sipFieldID;
  // Two-character fixed-field names do not exist, so only ID fields can be reached here.
  if ((sipFieldID = (SIPIDField)fieldsHash.get(fieldID)) != null) {
   return sipFieldID.getValue();
  }
  else throw new SIPException(5, "Invalid field identifier.");
 }
}
