package com.soldetix.muse.proxy.util.http.authorization;

/**
 * An NTLM authorization message could not be built or read.
 */
public class AuthorizationNTLMException extends Exception {

  private static final long serialVersionUID = 1L;

  public AuthorizationNTLMException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying cause, such as a base64 or cipher error, attached.
   */
  public AuthorizationNTLMException(String message, Throwable cause) {
    super(message, cause);
  }
}
