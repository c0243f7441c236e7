/*
 * Fills one WebContextFileSet from a configuration element. A TYPE child sets the set's type
 * through an identifier lookup, and INCLUDE and EXCLUDE children inside RULES are appended as
 * rules in document order. setConfigurationElement must be called before load. Errors are
 * IOExceptions that name the offending element by its path from the document root.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebContextFileSetLoaderXml
{
  private WebContextFileSet webContextFileSet = null;
  
  private Element configurationElement = null;
  
  
  public WebContextFileSetLoaderXml(WebContextFileSet webContextFileSet)
  {
    super();
    
    this.webContextFileSet = webContextFileSet;
  }
  
  
  /**
   * Child names other than TYPE and RULES are ignored; a repeated TYPE overwrites the earlier one.
   */
  public void load() throws IOException
  {
    for (Node currentNode=configurationElement.getFirstChild(); 
      currentNode!=null; 
        currentNode=currentNode.getNextSibling())
    {
      if (currentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        if ("TYPE".equals(currentNodeName))
        {
          loadTypeElement(currentNode);
        }
        else if ("RULES".equals(currentNodeName))
        {
          loadFileSetRules((Element) currentNode);
        }
      }
    }
  }
  
  
  private void loadTypeElement(Node typeNode) throws IOException
  {
    String typeString = ICEXmlUtil.getNodeValue(typeNode);
    
    // An empty TYPE is reported as missing, with the element's full path.
    if (typeString == null || typeString.length() == 0)
    {
      StringBuilder elementPath = new StringBuilder();
      getElementPath((Element) typeNode, elementPath);
      
      throw (new IOException("The mandatory '" + elementPath.toString() + "' node is missing."));
    }
    
    // The lookup is case-sensitive, so "Public" returns null and is rejected.
    WebContextFileSetType type = WebContextFileSetType.getByIdentifier(typeString);
    if (type == null)
    {
      StringBuilder elementPath = new StringBuilder();
      getElementPath((Element) typeNode, elementPath);
      
      throw (new IOException("The '" + elementPath.toString() + "' node must specify a valid File Set Type."));
    }
    
    webContextFileSet.setType(type);
  }
  
  
  private void loadFileSetRules(Element fileSetRulesElement) throws IOException
  {
    for (Node currentNode=fileSetRulesElement.getFirstChild(); 
      currentNode!=null; 
        currentNode=currentNode.getNextSibling())
    {
      if (currentNode.getNodeType()==Node.ELEMENT_NODE)
      {
        String currentNodeName = currentNode.getNodeName();
        
        // A rule element's name must equal the rule type's string form; any other name inside
        // RULES is skipped. The element's text becomes the rule value.
        if (WebContextFileSetRule.WebContextFileSetRuleType.INCLUDE.toString().equals(currentNodeName))
        {
          webContextFileSet.addFileSetRuleToList(new WebContextFileSetRule(
            WebContextFileSetRule.WebContextFileSetRuleType.INCLUDE, 
              ICEXmlUtil.getNodeValue(currentNode)));
        }
        else if (WebContextFileSetRule.WebContextFileSetRuleType.EXCLUDE.toString().equals(currentNodeName))
        {
          webContextFileSet.addFileSetRuleToList(new WebContextFileSetRule(
            WebContextFileSetRule.WebContextFileSetRuleType.EXCLUDE, 
              ICEXmlUtil.getNodeValue(currentNode)));
        }
      }
    }
  }

  
  public void setConfigurationElement(Element configurationElement)
  {
    this.configurationElement = configurationElement;
  }
  
  
  /**
   * recursively calculates the XPath to element.
   */
  private void getElementPath(Element currentElement, StringBuilder currentPath)
  {
    // The recursion climbs to the topmost element before appending anything, so names come out
    // root first. For example, TYPE under FILE_SET under FILE_SETS under root R gives
    // /R/FILE_SETS/FILE_SET/TYPE.
    if ((currentElement.getParentNode() == null) 
      || (currentElement.getParentNode() instanceof Document))
    {
      currentPath.append("/");
      currentPath.append(currentElement.getNodeName());
    }
    else
    {
      getElementPath((Element) currentElement.getParentNode(), currentPath);
      currentPath.append("/");
      currentPath.append(currentElement.getNodeName());
    }
  }
}
