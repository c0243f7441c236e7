/*
 * Checked exception with a message only; it adds no fields or methods.
 */
package com.soldetix.ice.util.z3950;

public class ICEZ3950CloseException extends Exception {
   public ICEZ3950CloseException(String msg){
      super(msg);   
   }   
}
