/*
 * Checked exception whose only content is the message given to it.
 */
package com.soldetix.ice.util.z3950;

public class ICEZ3950TRCException extends Exception {

  public ICEZ3950TRCException(String msg){
      super(msg);
  }

}
