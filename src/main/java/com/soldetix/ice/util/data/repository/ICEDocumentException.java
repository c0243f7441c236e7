package com.soldetix.ice.util.data.repository;

/**
 * Exception thrown when problems occur when trying to create or get the data from an
 * {@link ICEDocument} object.
 */
public class ICEDocumentException extends Exception
{
    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -1950068403295352571L;

    /**
     * Create a new {@link ICEDocumentException} object.
     * 
     * @param message the reason why this exception occurred.
     */
    public ICEDocumentException(String message)
    {
        super(message);
    }

}
