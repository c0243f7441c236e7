package com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions;

/**
 * The exception that declares it's message as being clean interface information.
 */
public class CleanInterfaceMessageException extends Exception{

  /**
   * Fixed serial version so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 1l;

  /**
	 * Constructs a new exception with the specified detail message. 
	 *
	 * @param message message the detail message
	 */
	public CleanInterfaceMessageException(String message){
    // The message itself is meant to be shown in the interface as is.
    super(message);
  }

}
