package com.soldetix.ice.util.data;

/**
   An interface that must be implemented by factories of objects that implements the ICEList specification
 */
public interface ICEListFactory 
{
    /**
       Produces empty instances of the ICEList specification implementation
    */
    public ICEList createEmptyList();

    /**
       Produces instances of the ICEList specification implementation from a <code>String</code> containing XML.
       @param xml XML string representation 
    */
    public ICEList createList( String xml ) 
	throws ICEInvalidListException;

    /**
       Produces instances of the ICEList specification implementation.
       @param xml XML string representation
       @param validate flag for parsing the XML:
       <dt><code>true</code></dt>
       <dd>- validates, but should provide a DTD
       </dd>
       <dt><code>false</code></dt>
       <dd>- doesn't validate, accepts already parsed documents
       </dd>
       @return an ICEList object 
       @exception ICEInvalidListException if there is an error
    */
    public ICEList createList( String xml, boolean validate ) 
	throws ICEInvalidListException;

}
