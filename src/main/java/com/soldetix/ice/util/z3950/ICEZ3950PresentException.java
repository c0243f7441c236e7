/*
 * Checked exception for a failed present step, carrying a message, a numeric error code and a
 * status. The Z39present constructor copies errorMsg, errorCode and presentStatus from that
 * result, while the other constructors take their values from the caller.
 */
package com.soldetix.ice.util.z3950;

import ORG.oclc.z39.client.Z39present;

public class ICEZ3950PresentException extends Exception {
  /**
   * -1 marks a code or status that was not supplied.
   */
  private int errorCode = -1;
  private int status = -1;

  public ICEZ3950PresentException(String msg) {
    super(msg);
    errorCode = -1;
    status = -1;
  }

  public ICEZ3950PresentException(String msg, int errorCode) {
    super(msg);
    this.errorCode = errorCode;
    this.status = -1;
  }

  public ICEZ3950PresentException(String msg, int errorCode, int status) {
    super(msg);
    this.errorCode = errorCode;
    this.status = status;
  }

  public ICEZ3950PresentException(Z39present present){
     super(present.errorMsg);
     errorCode = present.errorCode;
     status = present.presentStatus;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public int getStatus() {
    return status;
  }
}
