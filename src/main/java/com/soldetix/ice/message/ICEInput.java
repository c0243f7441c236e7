package com.soldetix.ice.message;

import java.io.Serializable;

/**
 * Contract for an inbound ICE request; the type names the request and the reference ties later
 * messages back to it.
 */
public interface ICEInput extends Serializable {
   /**
   * Gets a string representation of the ICE input.
   * @return the string representation of the ICE input 
   */
   public String toString();
   
   /**
   * Gets the reference identifier used to correlate the input with a request.
   * @return reference identifier that is used to correlate the input with a request
   */
   public String getReference();  
   
   /**
   * Gets the ICE input type.
   * @return the ICE input type
   */
   public String getType();   
}
