package com.soldetix.ice.util.data;

/**
   Specific exception used in ICEccc data model. Here we have signaled an error within a list object.
 */
public class ICEInvalidListException extends ICEDataException	
{
	 /**
       Creates new ICEInvalidListException object.
       @param message error message which will be the message of this exception
       @see java.lang.Exception
    */
    public ICEInvalidListException( String message )
    {
	// The message is handed on to ICEDataException unchanged.
	super( message );
    }
}
