package com.soldetix.muse.factory.infobase.response;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

/**
 * Builds an InfoBaseResponse from its string form.
 * 
 */
public interface InfoBaseResponseFactory {

    /**
     * Implementations turn the string form into a response and report bad input as
     * MuseInfoBaseException.
     */
    public InfoBaseResponse makeInfoBaseResponse(String infobaseResponseString) throws MuseInfoBaseException;
    
}
