/*
 * Checked exception carrying an optional message and cause, built through the four standard
 * Exception constructors.
 */
package com.soldetix.ice.security.authentication;

public class ICELoginRecoveryException extends Exception
{
  public ICELoginRecoveryException() 
  {
    super();
  }
  
  public ICELoginRecoveryException(String message)
  {
    super(message);
  }
  
  public ICELoginRecoveryException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public ICELoginRecoveryException(Throwable cause)
  {
    super(cause);
  }

}
