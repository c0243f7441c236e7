package com.soldetix.ice.message;

import java.io.Serializable;

/**
 * A routed ICE message; the error flag, status, source and destination are read from fields of the
 * message itself.
 */
public interface ICEMessage extends Serializable{
   /**
   * The result of the operation.
   * <p><b>true</b> - the operation was erroneous.
   * <p><b>false</b> - the operation was succesful.
   * @return the result of the operation
   */
   public boolean getError();
   
   /**
   * Error key. 
   * @return the error key
   */
   public String getErrorKey();
   
   /**
   * Error source. 
   * @return the error source
   */
   public String getErrorSource();
      
   /**
   * Gets the priority of the message.
   * @return the priority of the message
   */
   public boolean getPriority();
   
   /**
   * Gets the status of the operation
   * @return the status of the operation
   */
   public int getStatus();
      
   /**
   * Gets the data of the message.
   * @return the data of the message
   */
   public String getData();   

   /**
   * Gets the error of the operation if the message is an error message.
   * @return error information about the operation 
   */
   public String getErrorMessage();
   
   /**
   * Gets the RECV_FROM field value.
   * @return the RECV_FROM field value
   */
   public String getMessageSource();
   
   /**
   * Gets the SEND_TO field value.
   * @return the SEND_TO field value
   */
   public String getMessageDestination();
   
   /**
   * Gets a string representation of the message XML input.
   * @return the string representation of the message XML input
   */
   public String toString();
   
   /**
   * Gets the reference identifier used to correlate the message with a request.
   * @return reference identifier that is used to correlate the message with a request
   */
   public String getReference();   
   
   /**
   * Gets the message type.
   * @return the message type
   */
   public String getType();   
   
   /**
   * Gets the message label.
   * @return the message label
   */
   public String getLabel();   
   
   /**
   * Sets the message label.
   * This operation is not supported for all message types.
   * @param label the message label
   */
   public void setLabel(String label);  
}
