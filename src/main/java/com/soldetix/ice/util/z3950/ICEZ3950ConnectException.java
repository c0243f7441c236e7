/*
 * Message-only checked exception, so callers must catch it or declare it.
 */
package com.soldetix.ice.util.z3950;

public class ICEZ3950ConnectException extends Exception {
   public ICEZ3950ConnectException(String msg){
      super(msg);   
   }   
}
