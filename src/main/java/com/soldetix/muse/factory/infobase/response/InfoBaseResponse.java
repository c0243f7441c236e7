package com.soldetix.muse.factory.infobase.response;

import java.util.Vector;

/**
 * This is a MUSE-INFOBASE-RESPONSE.
 *
 * 
 */


public class InfoBaseResponse {
    /**
     * These codes are indexes into levelNames and must stay 0, 1 and 2 in that order.
     */
    public static final int DONE = 0;
    public static final int WARNING = 1;
    public static final int ERROR = 2;
    
    /**
     * The spelling SUCESS is matched against the status attribute when parsing, so changing it
     * breaks reading of existing responses.
     */
    public static final String[] levelNames = {"SUCESS", "WARNING", "ERROR"};
    
    // possible errors in processing the request.
    // instances = MuseInfoBaseException or String.
    protected Vector errors;
    // the response status (SUCESS, WARNING, ERROR)
    protected int status; 
    // the response message.
    protected String responseMessage = null;
    // the reference element value
    protected String referenceID;    
    
    public InfoBaseResponse() {
        responseMessage = null;
        errors = new Vector();    
    }
    public InfoBaseResponse(int status) {
        this();
        // Any int is accepted; getStatusName and the XML writer throw an index error for values
        // outside 0 to 2.
        this.status = status;      
    }
    /**
     * @param errorMessage - String or MuseInfoBaseException -> these should be serializable objects 
     */
    public InfoBaseResponse(int status, String message, Object errorMessage) {
        this(status);
        responseMessage = message;
        // A null error is skipped, so the list stays empty rather than holding a null.
        if (errorMessage!=null) errors.add(errorMessage);
    }
    /**
     * 
     * @param errors - array of Strings
     */
    public InfoBaseResponse(int status, String message, String[] errors) {
        this(status);
        responseMessage = message;
        if (errors!=null){
            for (int i=0;i<errors.length;i++){
                this.errors.add(errors[i]);
            }
        }
    }
    /**
     * 
     * @param errors - Vector of Strings or instances of MuseInfoBaseException -> these should be serializable objects
     */
    public InfoBaseResponse(int status, String message, Vector errors) {
        this(status);
        responseMessage = message;
        // The caller's Vector is used directly, not copied; a null argument keeps the empty Vector
        // made by this().
        if (errors!=null)   this.errors = errors;
    }
    /**
     * @return Vector of Strings and/or instances of MuseInfoBaseException
     */
    public Vector getErrors(){
        return errors;
    }
    public void setErrors(Vector errors){
        this.errors = errors;
    }
    
    /**
     * 
     * @return The content stored in the responseMessage (BODY) field as a
     *         String value.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Sets the responseMessage field.
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    /**
     * @return status id for the InfoBase Reponse
     */
    public int getStatus() {
        return status;
    }
    /**
     * 
     * @return status name for the InfoBase Reponse
     */
    public String getStatusName() {
        // Throws ArrayIndexOutOfBoundsException if status is not 0, 1 or 2.
        return levelNames[status];
    }

    public void setStatus(int status) {
        this.status = status;
    }
    
    public String getReference(){
        return referenceID;
    }
    
    public void setReference(String referenceID){
        this.referenceID = referenceID;
    }
}
