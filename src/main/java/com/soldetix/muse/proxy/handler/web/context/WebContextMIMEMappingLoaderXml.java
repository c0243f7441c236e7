package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used to load from XML the MIME mappings
 */
public class WebContextMIMEMappingLoaderXml{

  //It defines the web context MIME mapping
  private WebContextMIMEMapping webContextMIMEMapping = null;

  // This element is used to read the configuration from xml
  private Element configurationElement = null;

  /**
   * Creates a WebContextMIMEMappingLoaderXml instance
   */
  public WebContextMIMEMappingLoaderXml(WebContextMIMEMapping webContextMIMEMapping){
    this.webContextMIMEMapping = webContextMIMEMapping;
  }

  /**
   * This method reads the configuration from xml
   */
  public void load() throws Exception{

    // load needs setConfigurationElement first; without it this throws instead of leaving the
    // mapping unchanged.
    if(configurationElement == null)
      throw new IOException("Invalid configuration element '" + null + "'.");

    // Parsing configuration
    Node currentNode = configurationElement.getFirstChild();

    while(currentNode != null){

      // Only element children count; text and comment nodes between tags are skipped.
      if(currentNode.getNodeType() == Node.ELEMENT_NODE){

        String currentNodeName = currentNode.getNodeName();

        // Other element names are ignored, and if a tag repeats, the last occurrence wins for that
        // field.
        if("EXTENSION".equals(currentNodeName))
          this.webContextMIMEMapping.setExtension(ICEXmlUtil.getNodeValue(currentNode));
        else if("MIME_TYPE".equals(currentNodeName))
          this.webContextMIMEMapping.setType(ICEXmlUtil.getNodeValue(currentNode));

      }

      currentNode = currentNode.getNextSibling();

    }

  }

  /**
   * Set the configuration element to be read
   * @param configurationElement - the configuration element
   */
  public void setConfigurationElement(Element configurationElement){

    this.configurationElement = configurationElement;

  }

}
