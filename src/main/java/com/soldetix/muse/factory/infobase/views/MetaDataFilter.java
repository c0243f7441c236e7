package com.soldetix.muse.factory.infobase.views;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Meta data of type filter.
 * 
 * @see MetaData
 * @see MetaDataField
 * @see MetaDataFieldXML
 */
public class MetaDataFilter extends  MetaDataFieldXML {
	
	/**
	 * Same parsing and output as a field, but with FILTER as the root tag.
	 */
	static private String FILTER_METADATA_TAG_NAME = "FILTER"; 
	
	public MetaDataFilter( Element element) throws MuseInfoBaseException {
		// Calls the overridden load, so the root must be FILTER and a FIELD element is rejected.
		load( element);
	}	
	
	/**
	 * @see MetaDataFieldXML#load( Element)
	 */
	public void load( Element element) throws MuseInfoBaseException {
    load( element, FILTER_METADATA_TAG_NAME);
	}
  
  /**
   * @see MetaDataFieldXML#toXMLNode( Document, UserViewsManager)
   */
  public Element toXMLNode( Document doc, UserViewsManager viewsManager) {
    return toXMLNode( doc, viewsManager, FILTER_METADATA_TAG_NAME);
  }
  
  public String getType() {
    return FILTER_METADATA_TAG_NAME;
  }


}
