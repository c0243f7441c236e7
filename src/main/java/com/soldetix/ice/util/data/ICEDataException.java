package com.soldetix.ice.util.data;

/**
   General exception implemented for usage with ICEccc data model.
 */
public class ICEDataException extends Exception
{
    
    /**
       Creates new ICEDataException object.
       @param message error message which will be the message of this exception
       @see java.lang.Exception
    */
    public ICEDataException( String message )
    {
	// The message is handed to Exception unchanged and is returned later by getMessage.
	super( message );
    }

}
