package com.soldetix.muse.proxy.core;

/**
 * Thrown to restart the processing of a request.
 */
public class RetryRequestException extends Exception
{
  private static final long serialVersionUID = System.currentTimeMillis();

  /**
   * Package-private constructors, so only classes in this package create it.
   */
  RetryRequestException()
  {
  }

  RetryRequestException(String msg)
  {
    super(msg);
  }

}
