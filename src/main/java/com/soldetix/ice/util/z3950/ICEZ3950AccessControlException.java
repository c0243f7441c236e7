/*
 * Checked exception that carries only a message, with no code or status.
 */
package com.soldetix.ice.util.z3950;

public class ICEZ3950AccessControlException extends Exception {
   public ICEZ3950AccessControlException(String msg){
      super(msg);   
   }   
}
