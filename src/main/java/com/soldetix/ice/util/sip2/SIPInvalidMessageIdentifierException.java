/*
 * Signals an invalid message identifier; each constructor gives SIPException the fixed
 * INVALID_MESSAGE_IDENTIFIER text, plus either null or a detail message from the caller.
 */
package com.soldetix.ice.util.sip2;

/**
 * Exception thrown when an invalid message identifier is encountered.
 */

public class SIPInvalidMessageIdentifierException extends SIPException {

  public static final String INVALID_MESSAGE_IDENTIFIER =
  "Invalid message identifier.";

  public SIPInvalidMessageIdentifierException() {
    super(INVALID_MESSAGE_IDENTIFIER, null);
  }

  public SIPInvalidMessageIdentifierException(String errorMessage) {
    super(INVALID_MESSAGE_IDENTIFIER, errorMessage);
  }
}
