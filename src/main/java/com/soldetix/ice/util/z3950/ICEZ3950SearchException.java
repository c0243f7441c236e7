/*
 * Checked exception for a failed search, carrying a message, a numeric error code and a status.
 * The Z39search constructor copies errorMsg, errorCode and searchStatus from that result, while
 * the other constructors take their values directly from the caller.
 */
package com.soldetix.ice.util.z3950;

import ORG.oclc.z39.client.Z39search;

public class ICEZ3950SearchException extends Exception {
    /**
     * -1 means the code or status was not supplied by the caller.
     */
    private int errorCode = -1;
    private int status = -1;

    public ICEZ3950SearchException(String msg){
        super(msg);
        errorCode = -1;
        status = -1;
    }

    public ICEZ3950SearchException(String msg, int errorCode){
        super(msg);
        this.errorCode = errorCode;
        this.status = -1;
    }

    public ICEZ3950SearchException(String msg, int errorCode, int status){
        super(msg);
        this.errorCode = errorCode;
        this.status = status;
    }

    public ICEZ3950SearchException(Z39search search){
       super(search.errorMsg);
       errorCode = search.errorCode;
       status = search.searchStatus;
    }

    public int getErrorCode(){
       return errorCode;
    }

    public int getStatus(){
       return status;
    }
}
