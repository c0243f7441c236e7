package com.soldetix.ice.util.data;

/**
   An interface that must be implemented by factories of objects that implements the ICERecordUpdate specification
 */
public interface ICERecordUpdateFactory 
{
    /**
       Produces empty instances of the ICErecordUpdate specification implementation
    */
    public ICERecordUpdate createEmptyRecordUpdate(); 

    /**
       Produces instances of the ICERecordUpdate specification implementation from a <code>String</code> containing XML.
       @param xml a String containing XML
       @return an instance of an ICErecordUpdate specification implementation
    */
    public ICERecordUpdate createRecordUpdate( String xml ) 
	throws ICEInvalidRecordException;

    /**
       Produces instances of ICErecordUpdate specification.
       @param xml XML string representation
       @param validate flag for parsing the XML:
       <dt><code>true</code></dt>
       <dd>- validates, but should provide a DTD
       </dd>
       <dt><code>false</code></dt>
       <dd>- doesn't validate, accepts already parsed documents
       </dd>
       @return an ICERecordUpdate object 
       @exception ICEInvalidRecordException if there is an error
    */
    public ICERecordUpdate createRecordUpdate( String xml, boolean validate ) 
	throws ICEInvalidRecordException;

}
