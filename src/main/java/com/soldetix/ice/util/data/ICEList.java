package com.soldetix.ice.util.data;

import java.util.HashMap;

import org.w3c.dom.Document;

/**
   Represents an ICE List (Hits List) type data structure. It acts as an <code>ArrayList</code> in java.

   @see java.util.ArrayList
 */
public interface ICEList 
{
    /**
       Appends the specified element to the end of this list.
       @param record an ICERecord object
    */
    public void addRecord( ICERecord record );

    /**
       Inserts the specified element at the specified position in this list.
       @param record an ICERecord object
       @param index position of the inserted record
    * @throws ICEDataException - if there is no record at index
    * @see java.util.List
    */
    public void insertRecord( ICERecord record, int index )
	throws ICEDataException;

    /**
       Returns the record stored at first position in the list.
       @return an ICERecord object
       @throws ICEDataException - if there are no records
    */
    public ICERecord getFirstRecord() 
	throws ICEDataException;

   /** 
       Returns the record stored at specified position in the list.
       @param i index position of the desired record
       @return an ICERecord object
       @throws ICEDataException if there are no records
    */
    public ICERecord getRecord( int i )
	throws ICEDataException;

    /**
       Returns the record stored at last position in the list.
       @return an ICERecord object
       @throws ICEDataException if there are no records
    */
    public ICERecord getLastRecord() 
	throws ICEDataException;

    /**
       Removes the record stored at the specified position in this list.
       @param i index position of the removed record
       @return an ICERecord object
       @throws ICEDataException if there is no record at i
    */
    public ICERecord removeRecord( int i ) 
	throws ICEDataException;

    /**
       Returns the hit property of this list.
       @return hit property of this list
    */
    public int getHits();

    /**
     * Sets the creation date, stored as a String, so its format is set by the caller.
     */
    public void setDateCreated(String creationDate);

    public String getDateCreated();

    /**
       Replaces the record stored at the specified position in this list with the specified record.
       @param i index position of the replaced record
       @param rec ICERecord object
       @throws ICEDataException if there is no record stored at i
    */
    public void replaceRecord( int i, ICERecord rec ) 
	throws ICEDataException;

    /**
       Returns a view of the portion of this list between the specified <code>fromIndex</code>, inclusive, and <code>toIndex</code>, exclusive.
       @param fromIndex low endpoint (inclusive) of the subList 
       @param toIndex high endpoint (exclusive) of the subList
       @return an ICEList object holding a subList of this list
    */
    public ICEList getSubList( int fromIndex, int toIndex );

    /**
     * Returns the list identifier, which ICEResultSet.getList(String) and update(ICEList) match
     * against.
     */
    public String getIdentifier();
    /**
       Adds a property to this list. Property is represented as a (name,value) pair.
       @param name property name 
       @param value property value
       @see java.util.Hashtable
    */
    public void addKey( String name, String value );

    /**
     * Removes the list property with this name.
     */
    public void removeKey( String name );

    /**
     * Sets the list property with this name, replacing its value.
     */
    public void setKey( String name, String value );

    /**
     * Returns the value of the list property with this name.
     */
    public String getKey( String name );

    /**
     * Updates the hits number.
     * @param hits number of hits
     */
    public void updateHits(int hits);

    /**
     * Each property name maps to an array of values, so one name can hold several values.
     */
    public HashMap<String, String[]>  getKeys();

    /**
     * Returns per-record metadata without the full record bodies.
     */
    public ICERecordMetadata [] getRecordMetadata();

    /**
     * Returns the list serialised as a DOM document.
     */
    public Document toXml();

}
