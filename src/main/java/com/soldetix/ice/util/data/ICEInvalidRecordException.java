package com.soldetix.ice.util.data;

/** 
    Specific exception used in ICEccc data model. Here we have signaled an error within a record object.
 */
public class ICEInvalidRecordException extends ICEDataException 
{
    
    /**
       Creates new ICEInvalidRecordException object.
       @param message error message which will be the message of this exception
       @see java.lang.Exception
    */
    public ICEInvalidRecordException( String message )
    {
	// The message is handed on to ICEDataException unchanged.
	super( message );
    }

}
