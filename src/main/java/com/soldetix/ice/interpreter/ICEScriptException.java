package com.soldetix.ice.interpreter;

/**
 * This is the superclass of all ICE framework Scripts Interpreter exceptions and errors.
 */
public class ICEScriptException extends Exception
{
  /**
   * Constructs an <code>ICEScriptException</code> with the specified detail message.
   *
   * @param   message   the detail message.
   */
  public ICEScriptException(String message){super(message);}
  
  /**
   * Constructs an <code>ICEScriptException</code> with the specified detail message 
   * and the specified cause.
   *
   * @param   message   the detail message.
   * @param   e         the exception which is causing this exception.
   */
  public ICEScriptException(String message, Throwable e)
  {
    super(message);
    // initCause throws when the cause was already set or is this object itself; that is ignored so
    // the constructor never fails.
    try {initCause(e);}
    catch(Exception ignore){}
  }
}
