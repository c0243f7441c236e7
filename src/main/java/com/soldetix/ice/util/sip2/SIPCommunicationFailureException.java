package com.soldetix.ice.util.sip2;

/**
 * SIPCommunicationFailureException occurs when
 * it has problems with communication (e.g. not
 * receiving a response from ACS when expecting one).
 *
 *
 */

public  class SIPCommunicationFailureException extends SIPException {

  /**
   * a static string representing the exception's message.
  **/
  public static final String COMMUNICATION_FAILURE = "A communication failure has occurred.";

  /**
   * default constructor
  **/
  public SIPCommunicationFailureException() {
    // A null detail leaves only the fixed COMMUNICATION_FAILURE text as the message.
    this(null);
  }

  /**
   * Constructor SIPCommunicationFailureException(String errorMessage)
   * @param errorMessage - the error message which occurred.
  **/
  public SIPCommunicationFailureException(String errorMessage) {
    // The fixed text is passed together with the caller's detail, which may be null.
    super(COMMUNICATION_FAILURE, errorMessage);
  }

}
