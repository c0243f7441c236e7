package com.soldetix.ice.util.data.workroom;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * This interface is a representation of an item object (e.g. collection,
 * result set, saved search, etc.) in workroom.
 * 
 */
public interface ICEWorkroomItem
{
	/**
	 * Returns the string representation of the object.
	 * 
	 * @return object string representation
	 */
	public String toString();
	
	/**
	 * The <code>toXml</code> method is responsible for converting the
	 * workroom item object to an XML document.
	 * 
	 * @return the XML document
	 */
	public Document toXml();
	
	/**
	 * Serializes this object.
	 * 
	 * @param os the output stream
	 * @throws Exception
	 */
	public void serialize(OutputStream os) throws Exception;
	
	/**
	 * Sets the name identifier for the item.
	 * 
	 * @param name identifier of the item
	 */
	public void setName(String name);
	
	/**
	 * Returns the unique identifier of the item.
	 * 
	 * @return name identifier
	 */
	public String getName();
	
	/**
	 * Returns <code>true</code> if the item is temporary or <code>false</code>
	 * otherwise.
	 * 
	 * @return item's temporary flag
	 */
	public boolean isTemporary();
	
	/**
	 * Sets the temporary flag.
	 * 
	 * @param isTemporary <code>true</code> if the item is temporary, <code>false</code>
	 *                    otherwise.
	 */
	public void setTemporary(boolean isTemporary);
	
	/**
	 * Returns <code>true</code> if the item was modified (updated) or <code>false</code>
	 * otherwise.
	 * 
	 * @return item's modified flag
	 */
	public boolean isModified();
	
	/**
	 * Sets the modified flag.
	 * 
	 * @param isModified  <code>true</code> if the item is modified, <code>false</code>
	 *                    otherwise.
	 */
	public void setModified(boolean isModified);
	
	/**
	 * Returns the query string which corresponds to the selected items
	 * 
	 * @return query string
	 */
	public String getQuery();
	
	/** 
	 * Returns item's meta data
	 * @return meta data
	 */
	public ICEWorkroomItemMetaData getMetaData();
	
	/**
	 * Returns the visibility flag of the item.
	 * 
	 * @return item visible flag
	 */
	public boolean isVisible();
	
	/**
	 * Sets the visible flag.
	 * 
	 * @param isVisible  <code>true</code> if the item is visible, <code>false</code>
	 *                    otherwise.
	 */
	public void setVisible(boolean isVisible);

	/**
	 * Returns an identifier that can be used to retrieve this object from
	 * ICE too.
	 * @return identifier 
	 */
	public String getIdentifier();
}
