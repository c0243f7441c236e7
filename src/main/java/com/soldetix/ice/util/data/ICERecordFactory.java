package com.soldetix.ice.util.data;

/**
   An interface that must be implemented by factories of objects that implements the ICERecord specification
 */
public interface ICERecordFactory 
{
    /**
       Produces instances of an empty ICERecord specification implementation
    */
    public ICERecord createEmptyRecord(); 

    /**
       Produces instance of ICERecord specification from a XML String
       @param xml XML representation for record
    */
    public ICERecord createRecord( String xml ) 
	throws ICEInvalidRecordException;

    /**
       Produces instances of ICErecord specification
       @param xml XML representation of a record
       @param validate is the flag which indicates if the parser should validate the xml
       <dt><code>false</code>
       <dd>it will doesn't validate and accept a parsed document 
       </dd>
       <dt><code>true</code>
       <dd>it will validate and accept a <code>.dtd</code> as the sole input argument 
       </dd>
       @return an ICErecord specification implementation object
       @exception ICEInvalidRecordException throws an exception when there are problems with the record
    */
    public ICERecord createRecord( String xml, boolean validate ) 
	throws ICEInvalidRecordException;

    
    /**
     * Sets the source information.
     * @param source a source
     */
    public void setDefaultSource(String source); 
    
    /**
     * Gets the source information.
     * @return source
     */
    public String getDefaultSource();
    
    /**
     * Sets the source ID.
     * @param sourceID source ID.
     */
    public void setDefaultSourceID(String sourceID);
    
    /**
     * Gets the source ID.
     * @return source id
     */
    public String getDefaultSourceID();
    
    /**
     * Sets the name of a class that creates the record.
     * @param creatingClass name of the class
     */
    public void setDefaultCreatingClass(String creatingClass);
    
    /**
     * Gets the name of the class that creates the record.
     * @return name of the class that creates the record
     */
    public String getDefaultCreatingClass();
    
    /**
     * Sets the date of creation.
     * @param date date of creation.
     */
    public void setDefaultDateCreated(String date);
    
    /**
     * Gets the creation date
     * @return a date of creation
     */
    public String getDefaultDateCreated();
    
    /** 
     * Sets the mark property.
     * @param mark mark property to set
     */
    public void setDefaultMark(String mark);
    
    /**
     * Gets the mark property
     * @return mark property
     */
    public String getDefaultMark();
   
    /**
     * Sets the syntax. This syntax will identify the data model of the values
     * of the keys and of the <code>rawData</code>
     * @param syntax syntax to set
     */
    public void setDefaultSyntax(String syntax);
    
    /**
     * Gets the syntax.
     * @return syntax
     */
    public String getDefaultSyntax(); 
    
    /**
     * Sets the default record hit
     * @param hit the default record hit
     */
    public void setDefaultHit(int hit);

    /**
     * Gets the default record hit
     * @return hit
     */
    public int getDefaultHit();
    
    /**
     * sets the default encoding for each record created
     * @param encoding
     */
    public void setDefaultEncoding(String encoding);

    /**
     * gets the default encoding for this ICERecordFactory
     * @return encoding code
     */
    public String getDefaultEncoding();

}
