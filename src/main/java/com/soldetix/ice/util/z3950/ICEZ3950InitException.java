/*
 * Checked exception for a failed init step, holding a message and an error code; the Z39init
 * constructor copies failureMsg and failureCode from that object.
 */
package com.soldetix.ice.util.z3950;

import ORG.oclc.z39.client.Z39init;

public class ICEZ3950InitException extends Exception {

  /**
   * Stays -1 when no code is given.
   */
  private int errorCode=-1;

  public ICEZ3950InitException(String msg){
     super(msg);
     errorCode=-1;
  }

  public ICEZ3950InitException(String msg, int errorCode){
     super(msg);
     this.errorCode = errorCode;
  }

  public ICEZ3950InitException(Z39init init) {
      super(init.failureMsg);
      errorCode = init.failureCode;
  }

  public int getErrorCode(){
    return errorCode;
  }

}
