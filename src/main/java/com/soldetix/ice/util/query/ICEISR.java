package com.soldetix.ice.util.query;

import org.w3c.dom.Document;

/**
 * 
 * ICEISR (intermediate search representation) is the result of a search request. In INCE the search query
 * is first converted to this intermediate format before it gets processed.
 *  
 */

public interface ICEISR 
{

	/**
	 * This method shall remap the query, so that the search can be conducted in the specified adaptation package Metadata. 
	 * If ISR checking is enabled, the remapped query shall be validated.
	 *
	 * @param cpb the document describing the supported attributes (may be null).
	 * @param pmf the document holding the mappings.
	 * @throws ICEQueryException: If any errors is produced when running the remap of the query.
	 */
	public void remap(Object cpb, Object pmf) throws ICEQueryException; //the params should be defined to org.w3c.dom.Document

    /**
     * Returns a textual representation of this object.
     *
     * @return string the String generated from the query.
     */
	public String toString();                                                                                             

	/**
     * Returns a xml representation of this object. 
     *
     * @return the query as a Document.
     */
	public Document toXml();
}
