package com.soldetix.ice.interpreter;

/**
 * This exception is thrown when a script thread is interrupted.
 */
public class ICEScriptInterruptedException extends ICEScriptException
{
  /**
   * Constructs an <code>ICEScriptInterruptedException</code> with the specified detail message.
   *
   * @param   message   the detail message.
   */
  public ICEScriptInterruptedException(String message){super(message);}
  
}
