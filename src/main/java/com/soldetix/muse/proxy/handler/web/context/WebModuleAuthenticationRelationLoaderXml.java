/*
 * Fills a WebModuleAuthenticationRelation from its DOM configuration element.
 * setConfigurationElement must be called before load, which walks the element's direct children:
 * WEB_MODULE_IDENTIFIER sets the relation's main module, and AUTHENTICATED_BY starts a nested walk
 * that adds each listed identifier. Children with other names are ignored, and so are non-element
 * nodes such as whitespace text and comments.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleAuthenticationRelationLoaderXml
{

  /**
   * The relation being filled. It is the object that created this loader, so load writes straight
   * into it.
   */
  private WebModuleAuthenticationRelation webModuleAuthenticationRelation = null;
  private Element configurationElement = null;

  public WebModuleAuthenticationRelationLoaderXml(WebModuleAuthenticationRelation webModuleAuthenticationRelation)
  {
    this.webModuleAuthenticationRelation = webModuleAuthenticationRelation;
  }

  public void load() throws IOException
  {
    /*
    ...
    <WEB_MODULE_AUTHENTICATION_RELATION>
         <WEB_MODULE_IDENTIFIER>___BROKER___</WEB_MODULE_IDENTIFIER>
         <AUTHENTICATED_BY>
           <WEB_MODULE_IDENTIFIER>___FED___</WEB_MODULE_IDENTIFIER>
           <WEB_MODULE_IDENTIFIER>___FED1___</WEB_MODULE_IDENTIFIER>
         </AUTHENTICATED_BY>
    </WEB_MODULE_AUTHENTICATION_RELATION>
    ...
     */
    for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      // Whitespace text and comment nodes between elements are skipped, and only element nodes are
      // matched by name.
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("WEB_MODULE_IDENTIFIER".equals(currentNodeName))
        {
          // If WEB_MODULE_IDENTIFIER appears more than once, the last one wins, because each call
          // overwrites the relation's identifier.
          loadWebModuleIndentifierElement((Element) currentNode);

        }
        else if ("AUTHENTICATED_BY".equals(currentNodeName))
        {
          loadAuthenticatedByIdentifierElement((Element) currentNode);
        }
      }
    }
  }

  private void loadWebModuleIndentifierElement(Element webModuleIdentifierElement) throws IOException
  {
      /*
       <WEB_MODULE_IDENTIFIER>___BROKER___</WEB_MODULE_IDENTIFIER>
      */
    String webModuleIdentifierString = ICEXmlUtil.getNodeValue(webModuleIdentifierElement);
    this.webModuleAuthenticationRelation.setWebModuleIdentifier(webModuleIdentifierString);
  }

  /**
   * Only WEB_MODULE_IDENTIFIER children are read. An AUTHENTICATED_BY with no such children leaves
   * the set unchanged.
   */
  private void loadAuthenticatedByIdentifierElement(Element authenticatedByElement) throws IOException
  {
    /*
    <AUTHENTICATED_BY>
            <WEB_MODULE_IDENTIFIER>___FED___</WEB_MODULE_IDENTIFIER>
            <WEB_MODULE_IDENTIFIER>___FED1___</WEB_MODULE_IDENTIFIER>
    </AUTHENTICATED_BY>
     */
    for (Node currentNode = authenticatedByElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        if ("WEB_MODULE_IDENTIFIER".equals(currentNodeName))
        {
          String webModuleIdentifier = ICEXmlUtil.getNodeValue(currentNode);
          // The relation stores these in a LinkedHashSet. Document order is kept, and an
          // identifier listed twice is stored once.
          this.webModuleAuthenticationRelation.addAuthenticatedByWebModuleIdentifier(webModuleIdentifier);
        }
      }
    }

  }

  public void setConfigurationElement(Element configurationElement)
  {
    this.configurationElement = configurationElement;
  }
}
