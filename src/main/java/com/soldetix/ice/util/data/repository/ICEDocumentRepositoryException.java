/*
 * Checked exception for document repository operations, built from a message, a cause, or both.
 */
package com.soldetix.ice.util.data.repository;

public class ICEDocumentRepositoryException extends Exception
{
    private static final long serialVersionUID = 7631071072123555097L;

    public ICEDocumentRepositoryException(String message)
    {
        super(message);
    }
 
    public ICEDocumentRepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
    
    /**
     * The message becomes the cause's toString.
     */
    public ICEDocumentRepositoryException(Throwable cause)
    {
        super(cause);
    }
}
