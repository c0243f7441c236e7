/*
 * Checked exception that wraps a message string and adds no state.
 */
package com.soldetix.ice.util.z3950;

public class ICEZ3950ExtendedServiceException extends Exception {

  public ICEZ3950ExtendedServiceException(String msg){
     super(msg);
  }

}
