package com.soldetix.ice.util.sip2;

/**
 * Exception type representing an unexpected error.
 *
 * @see SIPException
 */
public class SIPUnexpectedException extends SIPException
{
  /**
   * A constant representing the message of this exception type.
   */
  public final static String UNEXPECTED_EXCEPTION = "Unexpected exception.";

  /**
   * Class constructor.
   */
  public SIPUnexpectedException()
  {
    // Delegates with a null detail so the fixed message alone describes the error.
    this(null);
  }

  /**
   * Class constructor.
   *
   * @param errorMessage The message for exception's stack trace.
   */
  public SIPUnexpectedException(String errorMessage)
  {
    // The fixed text is always passed on, even when the detail is null.
    super(UNEXPECTED_EXCEPTION, errorMessage);
  }  
}
