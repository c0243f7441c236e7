/*
 * Holds the outcome of one request on one connection: the connection id, the request sent, and
 * either the server response or the error raised. The executor sets the response on success and
 * the exception on failure. If the server call returned null, both stay null. The constructor
 * accepts only an Exception, but setException takes any Throwable.
 */
package com.soldetix.muse.factory.infobase.util.validator;

import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.response.InfoBaseXmlResponse;

/**
 * Represents the result of a command executed on an InfoBase connection
 */
public class InfoBaseExecuteCommandResult {
    private String connectionID;
    private InfoBaseXmlRequest request = null;
    private InfoBaseXmlResponse response = null;
    private Throwable exception = null;

    public InfoBaseExecuteCommandResult(String connectionID, InfoBaseXmlRequest request,
                                        InfoBaseXmlResponse response, Exception exception) {
        this.connectionID = connectionID;

        this.request = request;
        this.response = response;
        this.exception = exception;
    }

    public String getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }


    public InfoBaseXmlRequest getRequest() {
        return request;
    }

    public void setRequest(InfoBaseXmlRequest request) {
        this.request = request;
    }

    public InfoBaseXmlResponse getResponse() {
        return response;
    }

    public void setResponse(InfoBaseXmlResponse response) {
        this.response = response;
    }
}
