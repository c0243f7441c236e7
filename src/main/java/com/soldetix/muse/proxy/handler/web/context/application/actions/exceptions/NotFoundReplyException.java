package com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions;

/**
 * A not found reply exception.
 */
public class NotFoundReplyException extends Exception{

  private static final long serialVersionUID = 1l;
  
  private String logMessage = null;
  private String resource = null;

	/**
	 * Constructs a new exception with the specified detail message. 
	 *
	 * @param logMessage message the detail message for the logs
   * @param resource the resource that was requested
	 */
	public NotFoundReplyException(String logMessage, String resource){
    // The log message doubles as the exception message; resource holds the path reported as not
    // found.
    super(logMessage);
    this.logMessage = logMessage;
    this.resource = resource;
  }
  
  /**
   * Returns the logMessage.
   * @return Returns the logMessage.
   */
  public String getLogMessage() {
    return logMessage;
  }
  
  /**
   * Returns the resource.
   * @return Returns the resource.
   */
  public String getResource() {
    return resource;
  }

}
