package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPMessage;

import java.io.UnsupportedEncodingException;

/**
 * Class representing the "96" message, called Request SC Resend, which is
 * send to the terminal module in order to resend the last message it has transmited.
 *
 * This message is of simple type, because it coms only with required fields (ie.
 * no optional fields):
 *	1. two bytes command code, 				required
 *
 * This message must respect the message construction specification decribed in SIPMessage
 * base class.
 */
public class SIPRequestSCResend extends SIPMessage {

 /**
  * Constructor for creating a message of this type. For more details about message
  * construction/contents see the message construction standard in SIPMessage base class.
  * @param sipCfg the configuration parameters for SIP2 protocol.
  * @throws SIPException if the base message cannot be created.
  */
 public SIPRequestSCResend(SIPConfiguration sipCfg) throws SIPException {
  // This message has only a command code, so no fields are set.
  super(sipCfg, "96");
 }


 /**
  * Constructor for instantiation and decoding of a message of this type from an array
  * of bytes.
  * @param sipCfg the configuration parameters for SIP2 protocol.
  * @param source an array of bytes to be decoded into a message of this type.
  * @throws SIPException if the array of bytes passed to constructor cannot be convert into
  *	a message of this type due to some problems..
  */
 public SIPRequestSCResend(SIPConfiguration sipCfg, byte[] source) throws SIPException {
  super(sipCfg, "96");

  String string = "";
  try {
   // A null source is not checked first, so it fails in the String constructor instead of giving a
   // SIPException.
   string = new String(source, "US-ASCII");
  }
  catch (UnsupportedEncodingException ex) {
   throw new SIPException(2, SIPException.getMessage(2)+ex.getMessage());
  }

  // A source shorter than 2 characters makes the command-code substring throw outside any handler.
  int i = 0;
  // verify if the command of the message to be decoded matches the command of this message
  if (!string.substring(i, (i += 2)).equals("96"))
   throw new SIPException(1,
                          SIPException.getMessage(5)+
                          ": wrong message received to decode!");

  // decode the optional checksum field ("AZ"); its value is compared with the
  //   computed checksum when error detection is enabled.
  try {
   // The checksum is optional: it is read only when more than one character follows the command
   // code, and then it must start with AZ.
   if (string.length() > (i + 2)) {
    if (!string.substring(i, (i += 2)).equals("AZ"))
     throw new SIPException(2,
                            SIPException.getMessage(2)+
                            "Invalid sequence of bytes passed to constructor.");
    else {
     // The checksum covers the bytes up to and including "AZ"; i is already past AZ at this call.
     checkSum = checkSum(source, i);
     String subStr = string.substring(i, (i += 4));
     // A mismatch is fatal only when error detection is enabled.
     if (sipCfg.getErrorDetectionMode() && checkSum.compareToIgnoreCase(subStr) != 0)
      throw new SIPException(2,
                             SIPException.getMessage(2)+
                             "Invalid sequence of bytes passed to constructor - invalid checksum.");
    }
   }
  }
  catch (IndexOutOfBoundsException ex) {
   throw new SIPException(2,
                          SIPException.getMessage(2)+
                          "Invalid sequence of bytes passed to constructor.");
  }

  // verify message terminator
  String subStr = "";
  try {
   // After the optional checksum, exactly one carriage return (byte 13) must remain.
   if (!((subStr = string.substring(i)).length() == 1) ||
       !subStr.equals(new String(new byte[] {13}, "US-ASCII"))
      )
    throw new SIPException(2,
                            SIPException.getMessage(2)+
                            "Invalid sequence of bytes passed to constructor - Message terminator missing.");
  }
  catch (IndexOutOfBoundsException ex) {
   throw new SIPException(2, SIPException.getMessage(2)+
                          "Invalid sequence of bytes passed to constructor.");
  }
  catch(UnsupportedEncodingException ex) {
   throw new SIPException(2,  SIPException.getMessage(2)+ex.getMessage());
  }
 }


 /**
  * Get a string which represents all fields, included required and non-required fields
  * (except fieldID fields, which are already supplied by the equivalent field value stored
  * in the corresponding variable).
  * @return a string representing all the fields in a message of this type.
  */
 public String fieldsToString() {
  // Having no fields, this message contributes nothing beyond the command code.
  return "";
 }


 /**
  * Provide  access to the value of a  particular field of this message.
  * This message has no fields, so every field ID is rejected.
  * @param fieldID the ID of the field whose value is requested.
  * @return never returns normally.
  * @throws SIPException always, since this field ID is unknown.
  */
 public String getFieldValue(String fieldID) throws SIPException {
  throw new SIPException(5,
                         "Invalid field identifier.");
 }
}
