/*
 * Reads a configuration element holding several WEB_MODULE_AUTHENTICATION_RELATION children. It
 * creates one relation per child, in document order, and hands that child to the relation's own
 * loader. setConfigurationElement must be called before load.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleAuthenticationRelationsLoaderXml
{
  private WebModuleAuthenticationRelations webModuleAuthenticationRelations = null;
  private Element configurationElement = null;

  public WebModuleAuthenticationRelationsLoaderXml(WebModuleAuthenticationRelations webModuleAuthenticationRelations)
  {
    this.webModuleAuthenticationRelations = webModuleAuthenticationRelations;
  }

  public void load() throws IOException
  {
    if (configurationElement == null)
    {
      // Fails at once with an IOException when no element was set.
      throw new IOException("Invalid configuration element 'null'.");
    }

    for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("WEB_MODULE_AUTHENTICATION_RELATION".equals(currentNodeName))
        {
          WebModuleAuthenticationRelation webModuleAuthenticationRelation = new WebModuleAuthenticationRelation();
          // The relation is added before it is loaded, so if its load throws, a partly filled
          // relation stays in the container.
          this.webModuleAuthenticationRelations.addWebModuleAuthenticationRelation(webModuleAuthenticationRelation);
          webModuleAuthenticationRelation.getWebModuleAuthenticationRelationLoaderXml().setConfigurationElement((Element) currentNode);
          webModuleAuthenticationRelation.getWebModuleAuthenticationRelationLoaderXml().load();
        }
      }
    }
  }

  public void setConfigurationElement(Element configurationElement)
  {
    this.configurationElement = configurationElement;
  }

}
