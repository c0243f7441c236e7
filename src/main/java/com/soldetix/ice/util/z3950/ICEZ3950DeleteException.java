/*
 * Checked exception carrying a message string and nothing else.
 */
package com.soldetix.ice.util.z3950;

public class ICEZ3950DeleteException extends Exception {
   public ICEZ3950DeleteException(String msg){
      super(msg);   
   }   
}
