package com.soldetix.ice.util.sip2;

/**
 * Exception type representing an error caused by a SIP session that was not opened.
 *
 * @see SIPException
 */
public class SIPSessionNotOpenedException extends SIPException
{
  /**
   * A constant representing the message of this exception type.
   */
  public final static String SESSION_NOT_OPENED = "SIP session was not opened.";

  /**
   * Class constructor.
   */
  public SIPSessionNotOpenedException()
  {
    // Delegates with a null detail so both constructors pass the same fixed message to the base
    // class.
    this(null);
  }

   /**
    * Class constructor.
    *
    * @param errorMessage The message for exception's stack trace.
    */
  public SIPSessionNotOpenedException(String errorMessage)
  {
    // The fixed text always comes first; the detail, when given, goes along with it to
    // SIPException.
    super(SESSION_NOT_OPENED, errorMessage);
  }
}
