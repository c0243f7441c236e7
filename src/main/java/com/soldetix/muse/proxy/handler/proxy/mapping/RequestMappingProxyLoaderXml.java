package com.soldetix.muse.proxy.handler.proxy.mapping;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.proxy.RequestAuthenticationContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the loader from xml for the <i>RequestMappingProxy</i> object.
 *
 */
public class RequestMappingProxyLoaderXml extends RequestMappingLoaderXml
{
  // the current loaded request mapping
  private RequestMappingProxy currentRequestMapping = null;



  /**
   * The constructor of this class
   *
   * @param requestMapping the loaded request mapping
   */
  public RequestMappingProxyLoaderXml(RequestMappingProxy requestMapping)
  {
    super(requestMapping);

    // Kept as the narrower type so the PARAMETERS values can be pushed into the mapping without
    // casting.
    currentRequestMapping = requestMapping;
  }


  
  /** 
   * This method initialize the current request mapping with the values from the xml file
   *
   */
  public void load() throws Exception
  {
    // The base loader runs first, so configurationElement is set before it is walked here.
    super.load();
    
    // the current Node from the xml file 
    Node currentNode  = configurationElement.getFirstChild();
    // the name of the current Node from the xml file
    String currentNodeName = null;

    // Only direct children are scanned; text and comment nodes are skipped by the type check.
    for (; currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();
          
        if ("PARAMETERS".equals(currentNodeName))
        {
          loadCustomRequestMappingProxyParametersElement((Element)currentNode);
        }
      }

    }

  }        



  /** 
   * This method initialize the current request mapping with the PARAMETERS element values from the xml file
   *
   */
  private void loadCustomRequestMappingProxyParametersElement(Element customParametersElement)
  {
    // the current Node from the xml file 
    Node currentNode  = customParametersElement.getFirstChild();
    // the name of the current Node from the xml file
    String currentNodeName                     = null;
    // the const value
    String jaasContext                         = null;    
    // the const value
    String jaasUserGroup                       = null;
    // the const value
    String defaultJaasUserName                 = null;    
    // the const value
    String defaultJaasUserPassword             = null;


    for (; currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();
          
        if ("JAAS_CONTEXT".equals(currentNodeName))
        {
          jaasContext = ICEXmlUtil.getNodeValue(currentNode);
        }
        else if ("JAAS_USER_GROUP".equals(currentNodeName))
        {
          jaasUserGroup = ICEXmlUtil.getNodeValue(currentNode);
        }  
        else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName))
        {
          defaultJaasUserName = ICEXmlUtil.getNodeValue(currentNode);
        }  
        else if ("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName))
        {
          defaultJaasUserPassword = ICEXmlUtil.getNodeValue(currentNode);
        }            

      }

    }

    // A context is built even when some elements are absent, with those values left null. With
    // several PARAMETERS elements, the last one wins.
    currentRequestMapping.setRequestAuthenticationContext(new RequestAuthenticationContext(jaasContext, jaasUserGroup, defaultJaasUserName, defaultJaasUserPassword));
  }        

}
