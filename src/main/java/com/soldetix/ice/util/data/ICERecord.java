package com.soldetix.ice.util.data;

import java.util.Hashtable;

/**
   ICErecord represents a basic container for the record data model. This is each
   ICE data model implementation must provide methods for manipulations of a record
   structure. There are described methods for adding, removing, settings keys and fields
   within a record, and there are defined also operations for adding idrs.
   Also it is provided getters for most of the record structural elements. The record
   structural elements are field, key, idr, syntax, encoding, markset.
 */
public interface ICERecord 
{

    /**
       Appends a field (duplicate allowed: there can exist more
       pairs with the same name).
       @param name field name
       @param value field value
    */
    public void addField( String name, String value );

    /**
       Removes a field, if exist.
       @param name field name
       @see ICERecord#addField(String, String)
    */
    public void removeField( String name );

    /**
       Changes a field: the first occurence with the specified name 
       will be changed (no nested fields included), or if not exists will be added.
       @param name field name
       @param value field value
    */
    public void setField( String name, String value );

    /**
     * The meaning of selected depends on the implementation.
     */
    public void setField( String name, String value, int selected );

    /**
     * Sets an attribute on the field with this name.
     */
    public void setFieldAttribute(String name, String attr, String value);
    /**
       Returns the first field with a specified name
       @param name field name
       @return field value, if name exists, otherwise <code>null</code> is returned
    */
    public String getField( String name );

    /**
    * Returns the <code>attr</code> attribute of the field <code>name</code>.
    * @param name the field
    * @param attr the attribute name
    * @return if <code>attr</code> is <code>null</code> it returns the value of the field, else the value of
    * <code>attr</code> attribute
    */
    public String getFieldAttribute(String name, String attr);
    /**
       Return multiple appearences of a field. A special syntax for searching is used:
       <ul>
       <li> A search pattern could be: "fieldName", "prefix.fieldName", "prefix1.defaultPrefix.fieldName"</li>
       <li> For "fieldName" search pattern AND pattern ("<code>defaultPrefix.pred1</code>", ..) ARE EXCLUDED
       </li>
       <li> For "prefix.fieldName" search pattern AND pattern ("<code>defaultPrefix.pred1</code>", ..) 
       are INCLUDED
       </li>
       <li>For "pref1.defaultPrefix.fieldName" search pattern AND pattern ("<code>defaultPrefix.pred1</code>", ..) ARE EXCLUDED
       </li>
       </ul>
       @param name search pattern
       @return a field values which match the search pattern
    */
    public String[] getFields( String name );

    /**
       Returns the names of all fields. If there are duplicates, all fields will give the same result.
       @return holding all the field names
       @see ICERecord#getFields(String)
    */
    public String[] getFieldNames();

    /**
       Returns the names of this and all nested fields that begin with <code>prefix</code> (including <code>prefix</code>).
       If <code>prefix</code> is an empty String or <code>null</code>, it returns {@link #getFieldNames()}
       If there are duplicates, all fields will give the same result.
       @param prefix prefix string
       @return a String[] containing the matching field names
    */
    public String[] getFieldNames( String prefix );

    /**
       Gets the names of fields matching <code>prefix</code>
       @param prefix prefix string
       @param allLevels flag for selection:
       <dt><code>false</code>
       <dd>searches only on the first level of the pairs
       </dd>
       <dt><code>true</code>
       <dd>searches on on all levels
       </dd>
       @return a String[] containing the matching field names
       @see java.lang.String
    */
    public String[] getFieldNames( String prefix, boolean allLevels );

    /**
       Returns all qualified fieldNames for a fieldName.
       @param fieldName fieldName
       @return a String[] containing all qualified names for the specified field
    */
    public String[] getQualifiedFieldNames( String fieldName );

    /**
       Returns the marks value.
       @return the marks value
    */
    public String getMark();

    /**
        Adds a key as a <code>(String, String)</code> pair.
       @param name key name
       @param value key value
    */
    public void addKey( String name, String value );

    /**
       Removes a key, if exist.
       @param name key name
    */
    public void removeKey( String name );

    /**
     * Adds a key under the given register.
     */
    public void addKey( String keynameRegister, String keyname, String contents );
    
    /**
     * Adds a key whose name is qualified by keyns and namespace.
     */
    public void addKey(String keyns, String keyname, String contents, String namespace);
    /**
       Changes a key: it will be added if the name doesn't exist.
       @param name key name
       @param value key value
    */
    public void setKey( String name, String value );

    /**
     * Sets a key, using defNamespace when the key has no namespace of its own.
     */
    public void setKey( String keyname, String contents, String defNamespace );
    
    /**
     * Sets a key whose name is qualified by keyns and namespace.
     */
    public void setKey(String keyns, String keyname, String contents, String namespace);
    /**
       Returns a key's value.
       @param name key name
       @return the key's value
    */
    public String getKey( String name );
    
    /**
     * Returns the key with this name in the given namespace.
     */
    public String getKey( String namespace, String name );
    
    /**
     * Looks up a key by local name and namespace, with defNamespace as the fallback.
     */
    public String getKey( String localname, String namespace, String defNamespace);
    /**
       Returns all key values having the same key name.
       @param name key name
       @return a String[] containing all keys's values having the same key name
    */
    public String[] getKeyNames( String name );

    /**
       Adds a record identifier as the provided argument.
       @param identifier a record identifier as a String
       @exception ICEDataException the identifier is not valid
    ICEDataException is thrown when the identifier is not correct. This usually means
    that it is not a URI or URN.
     */
    public void addIDR( String identifier )
	throws ICEDataException;

    /**
       Creates a record identifier and adds as prefix the source id.
       @param identifier a record identifier as a String
       @param identifierKey a key to the identifier value
       @exception ICEDataException the identifier is not valid
    ICEDataException is thrown when the identifier is not correct. This usually means
    that it is not a URI or URN.
     @see java.lang.String
     */
    public void addIDR( String identifier, Object identifierKey )
	throws ICEDataException;

  
     /**
       Notifies object that the returned id is not unique. The new 
       identifier will be composed of source + ID + multrel number. 
       The record can also include iff.id value, which is present just 
       for the storing purposes.
       @param identifierKey a key to the identifier value. 
       Currently is uses as iffID a vector of object that can contain in order: 
       dbIndex, iffIndex and the iffID
     */
    public void isMultiLevel(Object identifierKey);


    /**
     * Returns the first field value that matches the selector.
     */
    public String getFieldBySelector(String selector); 
    
    /**
     * Returns every field value that matches the selector.
     */
    public String[] getFieldsBySelector(String selector);
    /**
       Gets the identifier.
       @return identifier
    */
    public String getIdentifier();

    /**
     * Returns the record version, which ICERecordMetadata also carries.
     */
    public String getVersion();

    /**
     * Returns a section matched by namespace and attribute values.
     */
    public ICERecordSection getSection(String namespace, Hashtable<String, String> attributes);
    
    /**
     * Returns every section matched by namespace and attribute values.
     */
    public ICERecordSection[] getSections(String namespace, Hashtable<String, String> attributes);
    
    /**
     * Returns the default section of the record.
     */
    public ICERecordSection getDefaultSection();
    
    /**
     * Removes the sections matched by namespace and attribute values.
     */
    public void removeSection(String namespace, Hashtable<String, String> attributes);
    
    /**
     * Creates a new section with this name in the given namespace.
     */
    public ICERecordSection createSection(String sectionName, String namespace);

	/**
	 * Sets the hit number.
	 * @param hit hit number
	 */
	public void setHit(int hit); 
	/**
	 * Gets the hit number.
	 * @return hit number
	 */
	public int getHit();
	/**
	 * Sets the source information.
	 * @param source source information
	 */
	public void setSource(String source);
	/**
	 * Gets the information about source.
	 * @return source
	 */
	public String getSource();
	/**
	 * Sets the source ID.
	 * @param sourceID source ID.
	 */
	public void setSourceID(String sourceID);
	/**
	 * Gets the source ID.
	 * @return source id
	 */
	public String getSourceID();
	
	/**
	 * Sets the name of a class that creates the record.
	 * @param creatingClass name of the class
	 */
	public void setCreatingClass(String creatingClass);
	
	/**
	 * Gets the name of the class that creates the record.
	 * @return name of the class that creates the record
	 */
	public String getCreatingClass();
	
	/**
	 * Sets the date of creation.
	 * @param date date of creation.
	 */
	public void setDateCreated(String date);
	
	/**
	 * Gets the creation date
	 * @return a date of creation
	 */
	public String getDateCreated();
	
	/**
	 * Sets the raw data together with its syntax.
	 */
	public void setRawData(String syntax, String data);
	
	/**
	 * Sets the raw data with its type and namespace.
	 */
	public void setRawData(String rawData, String rawDataType, String namespace);
	
	/**
	 * Gets the <code>rawData</code> of this record.
	 * @return the <code>rawData</code> of this record.
	 */
	public String getRawData();
	
	/**
	 * Sets the encoding. This code will be used when outputting 
	 * this record.
	 * @param encoding encoding code to set
	 */
	public void setEncoding(String encoding);
	
	/**
	 * Sets the mark property.
	 * @param mark mark property to set
	 */
	public void setMark(String mark);
	
	/**
	 * Gets the encoding.
	 * @return encoding
	 */
	public String getEncoding();
	
	/**
	 * Sets the syntax. This syntax will identify the data model of the values
	 * of the keys and of the <code>rawData</code>
	 * @param syntax syntax to set
	 */
	public void setSyntax(String syntax);
	
	/**
	 * Gets the syntax.
	 * @return syntax
	 */
	public String getSyntax();

	/**
	 * Adds one DataModel for scoping the field set. 
	 * @param dataModel data model to be added
	 */
	public void addDataModel(String dataModel);

	/**
	 * Declared to throw when the data model cannot be removed.
	 */
	public void removeDataModel(String dataModel) throws ICEDataException;

	/**
	 * Returns the data models scoping this record's fields.
	 */
	public String[] getDataModels();
	
	/**
	 * Tells whether this record carries the given data model.
	 */
	public boolean hasDataModel(String dataModel);

	/**
	 * Returns the default data model of the record.
	 */
	public String getDefaultDataModel();

	/**
	 * Sets the default data model of the record.
	 */
	public void setDefaultDataModel(String dataModel);

	/**
	 * Returns a lightweight summary of this record.
	 */
	public ICERecordMetadata getMetadata();
}
