package com.soldetix.ice.util.sip2;

/**
 * Exception thrown when an unknown or an not yet implemented message was found.
 */

public class SIPInvalidMessageException extends SIPException {
  /**
   * Category text covering both unknown and unimplemented messages.
   */
  public static final String INVALID_MESSAGE =
  "Unknown or not yet implemented message.";

  public SIPInvalidMessageException() {
    super(INVALID_MESSAGE, null);
  }

  public SIPInvalidMessageException(String errorMessage) {
    super(INVALID_MESSAGE, errorMessage);
  }
}
