/*
 * Checked exception for a failed scan, carrying a message, a numeric error code and a status. The
 * Z39scan constructor copies errorMsg, errorCode and scanStatus from that result, while the other
 * constructors take their values from the caller.
 */
package com.soldetix.ice.util.z3950;

import ORG.oclc.z39.client.Z39scan;

public class ICEZ3950ScanException extends Exception {
    /**
     * -1 stands for a code or status the caller did not give.
     */
    private int errorCode = -1;
    private int status = -1;

    public ICEZ3950ScanException(String msg){
        super(msg);
        errorCode = -1;
        status = -1;
    }

    public ICEZ3950ScanException(String msg, int errorCode){
        super(msg);
        this.errorCode = errorCode;
        this.status = -1;
    }

    public ICEZ3950ScanException(String msg, int errorCode, int status){
        super(msg);
        this.errorCode = errorCode;
        this.status = status;
    }

    public ICEZ3950ScanException(Z39scan scan){
       super(scan.errorMsg);
       errorCode = scan.errorCode;
       status = scan.scanStatus;
    }

    public int getErrorCode(){
       return errorCode;
    }

    public int getStatus(){
       return status;
    }
}
