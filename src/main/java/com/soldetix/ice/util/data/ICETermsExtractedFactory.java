package com.soldetix.ice.util.data;

public interface ICETermsExtractedFactory {

    /**
     * Creates an empty instance of an object implementing ICETermsExtracted
     */
    public ICETermsExtracted createEmptyTermsExtracted();

    /**
     * Creates an instance of an object implementing ICETermsExtracted and saves
     * the selections sets contained in the given string parameter.
     * @throws com.soldetix.ice.util.data.ICETermsExtractedException
     */
    public ICETermsExtracted createTermsExtracted(String termsDescription)
        throws ICETermsExtractedException;
}
