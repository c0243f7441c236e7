package com.soldetix.ice.util.data;

/**
   Specific exception used in ICEccc data model. Here we have signaled an error within a result set object.
 */
public class ICEInvalidResultSetException extends ICEDataException
{
    /**
       Creates new ICEInvalidResultSetException object.
       @param message error message which will be the message of this exception
       @see java.lang.Exception
    */
    public ICEInvalidResultSetException( String message )
    {
	// The message is handed on to ICEDataException unchanged.
	super( message );
    }
}
