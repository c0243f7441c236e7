package com.soldetix.ice.util.sip2;

/**
 * Exception thrown when an invalid field is encountered or constructed.
 */

public class SIPInvalidFieldException extends SIPException {

  /**
   * Category text. An optional detail message is added by getDetailedMessage.
   */
  public static final String INVALID_FIELD = "Invalid field.";

  public SIPInvalidFieldException() {
    super(INVALID_FIELD, null);
  }

  public SIPInvalidFieldException(String errorMessage) {
    super(INVALID_FIELD, errorMessage);
  }
}
