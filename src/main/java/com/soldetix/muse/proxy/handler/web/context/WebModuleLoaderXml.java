/*
 * Sets a web module's identifier and description from the IDENTIFIER and DESCRIPTION children of
 * its configuration element and ignores any other children. setConfigurationElement must come
 * first. Both fields are protected, so a subclass's load can reach the module and element too.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleLoaderXml
{
  protected  WebModule webModule = null;
  protected Element configurationElement = null;

  public WebModuleLoaderXml(WebModule webModule)
  {
    this.webModule =  webModule;
  }

  public void load() throws Exception
  {
    if (configurationElement == null)
    {
      throw new IOException("Invalid configuration element 'null'.");
    }

    for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        // A repeated IDENTIFIER or DESCRIPTION overwrites the earlier value, so the last one wins.
        if ("IDENTIFIER".equals(currentNodeName))
        {
          this.webModule.setIdentifier(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if ("DESCRIPTION".equals(currentNodeName))
        {
          this.webModule.setDescription(ICEXmlUtil.getNodeValue(currentNode));
        }
      }
    }
  }

  public void setConfigurationElement(Element configurationElement)
  {
    this.configurationElement = configurationElement;
  }

}
