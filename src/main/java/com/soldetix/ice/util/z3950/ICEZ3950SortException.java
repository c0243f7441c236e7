/*
 * Checked exception for a failed sort, carrying a message, a numeric error code and a status. The
 * Z39sort constructor copies errorMsg, errorCode and sortStatus from that result, while the other
 * constructors take their values from the caller.
 */
package com.soldetix.ice.util.z3950;

import ORG.oclc.z39.client.Z39sort;

public class ICEZ3950SortException extends Exception {
    /**
     * -1 stands for a code or status that was not given.
     */
    private int errorCode = -1;
    private int status = -1;

    public ICEZ3950SortException(String msg){
        super(msg);
        errorCode = -1;
        status = -1;
    }

    public ICEZ3950SortException(String msg, int errorCode){
        super(msg);
        this.errorCode = errorCode;
        this.status = -1;
    }

    public ICEZ3950SortException(String msg, int errorCode, int status){
        super(msg);
        this.errorCode = errorCode;
        this.status = status;
    }

    public ICEZ3950SortException(Z39sort sort){
       super(sort.errorMsg);
       errorCode = sort.errorCode;
       status = sort.sortStatus;
    }

    public int getErrorCode(){
       return errorCode;
    }

    public int getStatus(){
       return status;
    }
}
