package com.soldetix.muse.factory.infobase.views;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A single name and value pair read from a PROPERTY element.
 */
public class MetaDataProperty implements MetaData {
  private String name;
  private String value;

  public MetaDataProperty(Element element) throws MuseInfoBaseException {
    load(element);
  }

  public void load(Element fieldElement) throws MuseInfoBaseException {
    // An element of another name, or a PROPERTY without a name attribute, is quietly ignored and
    // leaves name and value null.
    if (fieldElement.getNodeName().equals("PROPERTY")) {
      Element propertyElement = fieldElement;
      if (propertyElement.hasAttribute("name")) {
        this.name = propertyElement.getAttribute("name");
        this.value = ICEXmlUtil.getNodeValue(propertyElement);
      }

    }
  }

  /**
   * Converts the metadata into its DOM representation. 
   * 
   * @param doc is the parent DOM that owns the metadata. 
   *  
   * @return the root element of the DOM representation.
   */
  public Element toXMLNode(Document doc, UserViewsManager viewsManager) {
    Element propertyElement =   ICEXmlUtil.createNode(doc, "PROPERTY", value);
    // name may be null when load found nothing to read.
    propertyElement.setAttribute("name",name);
    return propertyElement;
  }

  public String getType() {
    return "PROPERTY";
  }
}
