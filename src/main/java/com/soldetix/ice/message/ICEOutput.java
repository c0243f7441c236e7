package com.soldetix.ice.message;

import java.io.Serializable;

/**
 * Result handed back to the caller; the reference correlates it with the originating request and
 * the error fields only matter when getError is true.
 */
public interface ICEOutput extends Serializable{
   /**
   * Gets a string representation of the ICE output.
   * @return the string representation of the ICE output 
   */
   public String toString();
   
   /**
   * Gets the output data.
   * @return the output data 
   */
   public String getData();
   
   /**
   * Gets the reference identifier used to correlate the output with a request.
   * @return reference identifier that is used to correlate the output with a request
   */
   public String getReference();  
   
   /**
   * Gets the ICE output type.
   * @return the ICE output type
   */
   public String getType();
   
   /**
   * The result of the operation.
   * <p><b>true</b> - the operation was erroneous.
   * <p><b>false</b> - the operation was succesful.
   * @return the result of the operation
   */
   public boolean getError();    
   
   /**
   * Gets the error of the operation if the output is an error output.
   * @return error information about the operation 
   */
   public String getErrorMessage();
   
   /**
   * Gets the error key if the output is an error output.
   * @return error information about the operation 
   */
   public String getErrorKey();
   
   /**
   * Gets the error source if the output is an error output.
   * @return error information about the operation
   */
   public String getErrorSource();
   
   /**
   * Gets the status of the operation
   * @return the status of the operation
   */
   public int getStatus();
   
   /**
   * Gets the identifier of the output.
   * @return identifier of the output 
   */
   public String getID();
}
