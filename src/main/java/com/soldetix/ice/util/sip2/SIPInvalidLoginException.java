package com.soldetix.ice.util.sip2;

/**
 * This exception is thrown in case of an invalid login name or password.
 */

public class SIPInvalidLoginException extends SIPException {

  /**
   * Category text. Any detail passed in is kept apart from this text.
   */
  public static final String INVALID_LOGIN_NAME_OR_PASSWORD =
  "An invalid login name or password was entered.";

  public SIPInvalidLoginException() {
    super(INVALID_LOGIN_NAME_OR_PASSWORD, null);
  }

  public SIPInvalidLoginException(String errorMessage) {
    super(INVALID_LOGIN_NAME_OR_PASSWORD, errorMessage);
  }
}
