package com.soldetix.ice.util.sip2;

/**
 * This exception is thrown in case of an read error.
 */

public class SIPErrorReadingInputStreamException extends SIPException {

  /**
   * Category text. Optional caller detail is appended only by getDetailedMessage.
   */
  public static final String ERROR_READING_INPUT_STREAM =
  "Error reading input stream.";

  public SIPErrorReadingInputStreamException() {
    super(ERROR_READING_INPUT_STREAM, null);
  }

  public SIPErrorReadingInputStreamException(String errorMessage) {
    super(ERROR_READING_INPUT_STREAM, errorMessage);
  }
}
