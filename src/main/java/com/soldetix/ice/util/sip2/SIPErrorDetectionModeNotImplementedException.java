package com.soldetix.ice.util.sip2;

/**
 * This exception is thrown when the error detection mode is not implemented.
 */

public class SIPErrorDetectionModeNotImplementedException extends SIPException {

  /**
   * Fixed category text, returned by getMessage. Any caller-supplied text is kept only as the
   * detail message.
   */
  public static final String ERROR_DETECTION_MODE_NOT_IMPLEMENTED =
  "Error detection mode not implemented.";

  public SIPErrorDetectionModeNotImplementedException() {
    super(ERROR_DETECTION_MODE_NOT_IMPLEMENTED, null);
  }

  public SIPErrorDetectionModeNotImplementedException(String errorMessage) {
    super(ERROR_DETECTION_MODE_NOT_IMPLEMENTED, errorMessage);
  }
}
