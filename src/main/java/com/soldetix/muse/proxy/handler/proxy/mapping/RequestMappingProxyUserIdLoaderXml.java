package com.soldetix.muse.proxy.handler.proxy.mapping;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the loader from xml for the <i>RequestMappingProxyUserId</i> object.
 *
 */
public class RequestMappingProxyUserIdLoaderXml extends RequestMappingProxyLoaderXml
{
  // the current loaded request mapping
  private RequestMappingProxyUserId currentRequestMapping = null;



  /**
   * The constructor of this class <BR>
   *
   * @param requestMapping the currently loaded request mapping
   */
  public RequestMappingProxyUserIdLoaderXml(RequestMappingProxyUserId requestMapping)
  {
    super(requestMapping);

    currentRequestMapping = requestMapping;
  }


  
  /**
	 * This method initializes configuration parameters of this request mapping
   *
   */
  public void load() throws Exception
  {
    super.load();

    // This runs after the parent load, which has already created the authentication context from
    // the same PARAMETERS element.
    loadCustomParameters(configurationElement);
  }



  /**
	 * This method initializes the custom parameters of this request mapping
   *
   */
  private void loadCustomParameters(Element configurationElement)
  {
    // the current Node from the xml file
    Node currentNode  = configurationElement.getFirstChild();
    // the name of the current Node from the xml file
    String currentNodeName = null;

    for (; currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();

        if ("PARAMETERS".equals(currentNodeName))
        {
          loadCustomRequestMappingProxyUserIdParametersElement((Element)currentNode);
        }
      }
    }
  }



  /**
	 * This method initializes the custom parameters of this request mapping (proxy_user_id)
   *
   */
  private void  loadCustomRequestMappingProxyUserIdParametersElement(Element customParametersElement)
  {
    // the current Node from the xml file
    Node currentNode  = customParametersElement.getFirstChild();
    // the name of the current Node from the xml file
    String currentNodeName = null;

    for (; currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();

        if ("PROXY_USER_ID".equals(currentNodeName))
        {
          // Variables are resolved when loading, so the saver writes the resolved value, not the
          // original expression.
          currentRequestMapping.setProxyUserId(ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode)));
        }
      }
    }
  }

}
