package com.soldetix.ice.util.sip2;

/**
 * Exception thrown when an invalid SIP message is encountered.
 */

public class SIPInvalidSIPMessageException extends SIPException {

  /**
   * Category text. A caller's detail is shown only by getDetailedMessage.
   */
  public static final String INVALID_SIP_MESSAGE =
  "Not a valid message.";

  public SIPInvalidSIPMessageException() {
    super(INVALID_SIP_MESSAGE, null);
  }

  public SIPInvalidSIPMessageException(String errorMessage) {
    super(INVALID_SIP_MESSAGE, errorMessage);
  }
}
