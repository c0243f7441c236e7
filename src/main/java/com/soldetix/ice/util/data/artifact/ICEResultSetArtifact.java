package com.soldetix.ice.util.data.artifact;

import com.soldetix.ice.util.data.ICEDataException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An interface for plugin artifacts used in ResultSets
 * 
 */
public interface ICEResultSetArtifact {
	
	/**
	 * Name of the XML section where the information is stored
	 */
	public static final String SECTION_NAME = "ARTIFACTS";
	
	/**
	 * Returns the type of the current artifact
	 * 
	 * @return the type of the current artifact
	 */
	public ICEResultSetArtifactType getType();

	/**
	 * The identifier for this artifact. Must be unique within the interface
	 * implementation.
	 * 
	 * @return The string identifier of the current implementation
	 */
	public String getIdentifier();
	
	/**
	 * Sets an attribute of the artifact
	 * 
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the attribute value
	 */
	public void setAttribute(final String name, final String value);
	
	/**
	 * Retrieves the value of the specified attribute
	 * 
	 * @param name
	 *            the attribute name
	 * @return the attribute value, null if the attribute does not exist
	 */
	public String getAttribute(final String name);
	/**
	 * Initialize the object with the specified XML
	 * 
	 * @param section
	 *            the XML section containing the object info
	 * @throws ICEDataException
	 *             if the XML is invalid or invalid
	 */
	public void init(final Element section) throws ICEDataException;
	
	/**
	 * Returns the XML representation of the current object
	 * 
	 * @return the XML representation of the current object
	 */
	public Document toXML();
}
