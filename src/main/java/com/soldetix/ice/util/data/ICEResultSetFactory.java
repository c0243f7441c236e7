package com.soldetix.ice.util.data;

import java.io.File;

/**
   An interface that must be implemented by factories of objects that implements the resultset specification
 */
public interface ICEResultSetFactory 
{
    /**
       Produces empty instances of the ICEResultSet specification implementation
    */
    public ICEResultSet createEmptyResultSet(); 

    /**
     * Builds a result set from an XML string and throws when the XML is not a valid result set.
     */
    public ICEResultSet createResultSet( String xml ) 
	throws ICEInvalidResultSetException;

    /**
     * Same as the single-argument form, with validate deciding whether the parser validates.
     */
    public ICEResultSet createResultSet( String xml, boolean validate ) 
	throws ICEInvalidResultSetException;

    /**
     * Reads the result set XML from a file rather than a string.
     */
    public ICEResultSet createResultSet( File xml, boolean validate ) 
	throws ICEInvalidResultSetException;

}
