/*
 * Thrown by createTermsExtracted; it carries only a message, and handlers for ICEDataException
 * also catch it.
 */
package com.soldetix.ice.util.data;

public class ICETermsExtractedException extends ICEDataException {

    public ICETermsExtractedException(String message) {
        super(message);
    }

}
