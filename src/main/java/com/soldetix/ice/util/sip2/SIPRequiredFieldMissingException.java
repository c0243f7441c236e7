package com.soldetix.ice.util.sip2;

/**
 * Exception type representing an error caused by the absence of a required field.
 *
 * @see SIPException
 */
public class SIPRequiredFieldMissingException extends SIPException
{
  /**
   * A constant representing the message of this exception type.
   */
  public final static String REQUIRED_FIELD_MISSING = "Required field missing: ";

  /**
   * Class constructor.
   */
  public SIPRequiredFieldMissingException()
  {
    // With no detail, the message is only the fixed prefix that the base class receives.
    this(null);
  }

  /**
   * Class constructor.
   *
   * @param errorMessage The message for exception's stack trace.
   */
  public SIPRequiredFieldMissingException(String errorMessage)
  {
    // The fixed prefix ends in ": " so the field identifier given as detail reads as a suffix, for
    // example "Required field missing: AB.".
    super(REQUIRED_FIELD_MISSING, errorMessage);
  }  
}
