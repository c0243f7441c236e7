package com.soldetix.muse.proxy.handler.web.context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to save in XML the MIME mapings
 */
public class WebContextMIMEMappingSaverXml implements Cloneable{

  //It defines the web context MIME mapping
  private WebContextMIMEMapping webContextMIMEMapping = null;

  //Used to create saver's element
  private Document document = null;

  //It creates the element
  private Element savedElement = null;

  /**
   * Creates a WebContextMIMEMappingSaverXml instance
   */
  public WebContextMIMEMappingSaverXml(WebContextMIMEMapping webContextMIMEMapping){

    this.webContextMIMEMapping = webContextMIMEMapping;

  }

  /**
   * Set the document used to create the element
   * @param document - the document
   */
  public void setDocument(Document document){

    this.document = document;

  }

  /**
   * Returns the new saved element
   * @return Element - the saved element
   */
  public Element getSavedElement(){

    return this.savedElement;

  }

  /**
   * Creates the new element
   */
  public void save() throws Exception{

    // Creating new element
    savedElement = document.createElement("MIME_MAPPING");

    // EXTENSION is appended before MIME_TYPE, the order the loader reads back, though the loader
    // does not depend on it.
    Element extensionElement = document.createElement("EXTENSION");
    savedElement.appendChild(extensionElement);
    extensionElement.appendChild(document.createTextNode(this.webContextMIMEMapping.getExtension()));

    // A null type from the mapping still yields an empty MIME_TYPE element through a text node.
    Element typeElement = document.createElement("MIME_TYPE");
    savedElement.appendChild(typeElement);
    typeElement.appendChild(document.createTextNode(this.webContextMIMEMapping.getType()));

  }

  /**
   * Method which creates a copy for this object
   * @return Object - The copy
   * @exception CloneNotSupportedException
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {

    //Builds a new WebContextMIMEMappingSaverXml for the same MIME mapping
    WebContextMIMEMappingSaverXml clone = new WebContextMIMEMappingSaverXml(this.webContextMIMEMapping);

    // The clone shares the mapping but not the document or saved element, so setDocument must be
    // called on it before save.
    return clone;

  }

  /**
   * Resets the saver
   */
  public void reset(){

    // Only the saved element is dropped; the document and mapping stay set for the next save.
    this.savedElement = null;

  }

}
