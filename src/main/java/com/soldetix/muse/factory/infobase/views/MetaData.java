package com.soldetix.muse.factory.infobase.views;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface of meta data.
 *  
 */
public interface MetaData {
  
	/**
	 * Loads the meta data from a DOM element.
	 */
	public void load(Element fieldElement) throws MuseInfoBaseException;
	
	/**
	 * Converts the metadata into its DOM representation. 
	 * 
	 * @param doc is the parent DOM that owns the metadata. 
	 *  
	 * @return the root element of the DOM representation.
	 */
	public Element toXMLNode(Document doc, UserViewsManager viewsManager);

  /**
   * Returns the tag name that identifies the kind of metadata, such as "PROPERTY" for a property.
   */
  public String getType();
}
