package com.soldetix.ice.util.sip2.messages;

import com.soldetix.ice.util.sip2.SIPConfiguration;
import com.soldetix.ice.util.sip2.SIPException;
import com.soldetix.ice.util.sip2.SIPField;
import com.soldetix.ice.util.sip2.SIPFixedField;
import com.soldetix.ice.util.sip2.SIPMessage;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * <p> The SC Status message. It carries the status code, the maximum print width
 *     and the protocol version.
 */
public class SIPSCStatus extends SIPMessage {

  /** the status code field */
  private SIPFixedField statusCode = new SIPFixedField(0);

  /** the max print width field */
  private SIPFixedField maxPrintWidth = new SIPFixedField(1);

  /** the protocol version field */
  private SIPFixedField protocolVersion = new SIPFixedField(4);

  /** the fields hash */
  private Hashtable fieldsHash = new Hashtable();

  /** This constructor creates an outgoing SCStatus message. The "AZ" 
   *  field is not implemented. The members of the class are initialized.
   *  The statusCode parameter allows the calling client to specify either a
   *  useful status or SC "out of paper" message (0), a system in "low paper" 
   *  status message (1), or a simple kiosk "on" status (2).
   *  @param configuration a SIPConfiguration object having the required properties.
   *  @param statusCode a String representing the ACS sign-on status
   *  @param maxPrintWidth a String representing the maximum number of chars the SC can support in a print line
   *  @param protocolVersion a String representing the max level of the SIP protocol support
   *  @exception SIPException if statusCode, maxPrintWidth or protocolVersion has
   *             incorrect length, or is null
   */
  public SIPSCStatus( SIPConfiguration configuration, String statusCode, String maxPrintWidth, String protocolVersion) throws SIPException {
    super(configuration, "99");

    // Only "0", "1" and "2" pass; the length check comes first so that an empty or two-char value
    // such as "01" is rejected even though indexOf would find it.
    if ( statusCode == null || statusCode.length() != 1 || "012".indexOf(statusCode) == -1)
      throw new SIPException( 5, SIPException.getMessage(5) + ": \"status code\" required field missing or bad formatted in constructor");

   // Only the length is checked here; the three chars are taken as they are, so "222" and "abc"
   // both pass.
   if ( maxPrintWidth == null || maxPrintWidth.length() != 3)
      throw new SIPException( 5, SIPException.getMessage(5) + ": \"maxPrintWidth\" required field missing or bad formatted in constructor");
   // The version must look like "2.00": a digit, a dot, then two digits, exactly four chars.
   if ( protocolVersion == null || protocolVersion.length() != 4 || !Character.isDigit(protocolVersion.charAt(0)) || protocolVersion.charAt(1) != '.' || !Character.isDigit(protocolVersion.charAt(2)) || !Character.isDigit(protocolVersion.charAt(3)) )
      throw new SIPException( 5, SIPException.getMessage(5) + ": \"maxPrintWidth\" required field missing or bad formatted in constructor");

    // Values are set only after all three checks pass, so a failing call leaves no field half
    // filled.
    this.statusCode.setValue( statusCode);
    this.maxPrintWidth.setValue( maxPrintWidth);
    this.protocolVersion.setValue( protocolVersion);

    // Registers the fields under the names getFieldValue looks up.
    this.fillHash( configuration);
    } // SCStatus constructor


  /** This constructor is used for re-building a SIPSCStatus message received over the network.
   *  Once constructed, the internal members of the class will be filled with the information
   *  decoded from the bytes passed in.
   *  @param configuration a SIPConfiguration object used for constructing the object
   *  @param message a byte sequence containing the message to be constructed
   *  @exception SIPException if cannot build the message
   */
  public SIPSCStatus( SIPConfiguration configuration, byte[] message) throws SIPException {
    // calls the super constructor
    super( configuration, "99");

    if ( message == null) {
      throw new SIPException( 2,
                              SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
    } // if ( message == null)

    String tempMessage = "";
    try {
      // SIP is read as single-byte ASCII, so each char index matches its byte offset in message,
      // which checkSum relies on.
      tempMessage = new String( message, "US-ASCII");
    } catch( UnsupportedEncodingException e) {
      throw new SIPException( 2,
                              SIPException.getMessage( 2) + e.getMessage());
    } // catch
    int currentIndex = 0;
    // Any short message makes substring throw IndexOutOfBoundsException, which is turned into
    // error 2 below.
    try {
      // the message id
      String temp = tempMessage.substring( currentIndex, currentIndex + 2);
      currentIndex += 2;
      // Only a message whose id is "99" is decoded here; any other id is rejected at once.
      if ( !temp.equals ( "99") )
        throw new SIPException( 1, SIPException.getMessage( 5) + ": wrong message received to decode!");

      // the status code
      temp = tempMessage.substring( currentIndex, currentIndex + 1);
      currentIndex += 1;
      if ( "012".indexOf( temp) == -1) // if the status code is not valid ...
        throw new SIPException( 5, SIPException.getMessage( 5) + ": \"status code\" required bad formatted in bytes sequence");
      this.statusCode.setValue( temp);

      // the max print width
      this.maxPrintWidth.setValue( tempMessage.substring( currentIndex, currentIndex + 3));
      // Fixed layout: id at 0-1, status at 2, print width at 3-5, version at 6-9, so the optional
      // part starts at offset 10.
      currentIndex += 3;

      // the protocol version
      temp = tempMessage.substring( currentIndex, currentIndex + 4);
      currentIndex += 4;
      if ( !Character.isDigit(temp.charAt(0)) || temp.charAt(1) != '.' || !Character.isDigit(temp.charAt(2)) || !Character.isDigit(temp.charAt(3)) )
        throw new SIPException( 5, SIPException.getMessage( 5) + ": \"status code\" required bad formatted in bytes sequence");
      this.protocolVersion.setValue( temp);

      // The hash is filled before the tail is checked, so it is complete even when a later check
      // throws.
      this.fillHash( configuration);

      // the optional AZ field -> only if it exists we can compute the checkSum
      if ( tempMessage.length() > currentIndex + 2) {
        // Anything after the version other than "AZ" fails the message.
        String temp3 = tempMessage.substring( currentIndex, currentIndex + 2);
        currentIndex += 2;
        if ( temp3.equals( "AZ")) {
          try {
            // The checksum is computed over the bytes up to and including "AZ", offset 12 for a
            // message with no extra fields.
            this.checkSum = SIPMessage.checkSum( message, currentIndex);
            String receivedCheckSum = tempMessage.substring( currentIndex, currentIndex + 4);
            currentIndex += 4;
            // The received checksum is compared without regard to case, and a mismatch only fails
            // when error detection is switched on.
            if ( configuration.getErrorDetectionMode() && this.checkSum.compareToIgnoreCase(receivedCheckSum) != 0)
            throw new SIPException( 2, SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor - invalid checksum.");
          } catch ( IndexOutOfBoundsException e) {
            throw new SIPException( 2, SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
          }
        } else {
          throw new SIPException( 2, SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
        }
      }
      // check the last char - the CR
      String temp2 = tempMessage.substring( currentIndex);
      // Exactly one char, a CR, must follow; trailing bytes after it also fail the message.
      if ( temp2.length() != 1 || !temp2.equals( new String( new byte[] { 13}, "US-ASCII")))
        throw new SIPException( 2, SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor - Message terminator missing.");
    } catch( IndexOutOfBoundsException e) {
      throw new SIPException( 2, SIPException.getMessage( 2) + "Invalid sequence of bytes passed to constructor.");
    } catch( UnsupportedEncodingException e) {
      throw new SIPException( 2, SIPException.getMessage( 2) + e.getMessage());
    } // catch
  } // SIPSCStatus( byte[] message)


  /** This method fills the fields hash
   *  @param configuration the SIPConfiguration to be used for customizations
   */
  private void fillHash( SIPConfiguration configuration) {
    this.fieldsHash.put( "status code", this.statusCode);
    this.fieldsHash.put( "max print width", this.maxPrintWidth);
    this.fieldsHash.put( "protocol version", this.protocolVersion);
  }

  /** @return the String representation of the fields contained by SIPSCStatus class
   */
  public String fieldsToString() {
    // The three fixed fields are joined in wire order: status, print width, version.
    return this.statusCode.getCompleteFieldAsString() + this.maxPrintWidth.getCompleteFieldAsString() + this.protocolVersion.getCompleteFieldAsString();
  } // fieldsToString


  /** This method is used to return the value of a specified field. It is the bridge
   *  between the system and the user application.
   *  @param fieldID a String representing a field identifier of the message
   *  @return a String representing the current value of the field
   *  @exception SIPException If there is no such field.
   */
  public String getFieldValue( String fieldID) throws SIPException {
      if ( fieldID == null)
        throw new SIPException( 5, "Invalid field identifier.");
      // Keys are the names used in fillHash, such as "status code", not SIP field ids.
      SIPField tempField = (SIPField)this.fieldsHash.get( fieldID);
      if ( tempField != null) 
        return tempField.getValue();
      else
        throw new SIPException( 5, "Invalid field identifier: " + fieldID);
  } // getFieldValue( String fieldID)

} // class SIPSCStatus
