package com.soldetix.ice.interpreter;

/**
 * This is the exception thrown when a <tt>break</tt> statement is found.
 */
public class ICEScriptBreakException extends ICEScriptException
{
  /**
   * Constructs an <code>ICEScriptBreakException</code> with the specified detail message.
   *
   * @param   message   the detail message.
   */
  public ICEScriptBreakException(String message){super(message);}
  
}
