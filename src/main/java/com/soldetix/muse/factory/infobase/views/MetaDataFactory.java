package com.soldetix.muse.factory.infobase.views;

import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import org.w3c.dom.Element;

/**
 * Factory for the meta data instances. 
 * 
 */
public class MetaDataFactory {
  
  public MetaDataFactory() {
  }
  
  /**
   * Creates the MetaData object for a given DOM element.
   * The creator MetaData creator discriminates according to the name of the element (node's name).
   * 
   * @param element 
   * @return
   * @exception MuseInfoBaseException <ul>
   *   <li> if the element's names is not known.
   *   <li> if the element's content does not comply to the MetaData defitition.
   *         
   *   </ul>
   */
  static public MetaData createMetaData( Element element) throws MuseInfoBaseException {
    // Dispatch is on the exact, case-sensitive node name, so "field" in lower case falls through
    // to the exception.
    String name = element.getNodeName();
    if( name.equals( "FIELD")) {
      return new MetaDataFieldXML( element);
    } else if( name.equals( "FILTER")) {
      // A FILTER is parsed with the same rules as a FIELD, differing only in its root tag name.
      return new MetaDataFilter( element);
  } else if( name.equals( "PROPERTY")) {
      return new MetaDataProperty( element);
    } else {
      throw new MuseInfoBaseException( "Unkown Metadata type");
    }
  }

}
