package com.soldetix.muse.proxy.handler.proxy.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the saver to xml file for the <i>RequestMappingProxyUserId</i> object.
 *
 */
public class RequestMappingProxyUserIdSaverXml extends RequestMappingProxySaverXml
{
  // the current loaded request mapping
  private RequestMappingProxyUserId currentRequestMapping = null;



  /**
   * The constructor of this class
   *
   * @param requestMapping the saved request mapping
   */
  public RequestMappingProxyUserIdSaverXml(RequestMappingProxy requestMapping)
  {
    super(requestMapping);

    // The cast fails at construction if a different RequestMappingProxy subtype is passed.
    currentRequestMapping = (RequestMappingProxyUserId)requestMapping;
  }


  
  /**
   * This method saves the values of the current request mapping into the xml element
   *
   */
  public void save() throws Exception
  {
    // The parent save creates PARAMETERS; this method then adds to the first such child it finds.
    super.save();

    // the current node from proxy element
    Node currentNode = savedElement.getFirstChild();
    // this node contain the name of the current node
    String currentNodeName = null;

    for (; currentNode != null; currentNode = currentNode.getNextSibling())
    {
      if (currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();

        if ("PARAMETERS".equals(currentNodeName))
        {
          saveCustomParameters((Element)currentNode);
          // we found the PARAMETER element so we not continue
          return;
        }
      }
    }
  }        



  private void saveCustomParameters(Element parametersElement)
  {

    // add the default JAAS user name and password
    String defaultJaasUserName = currentRequestMapping.getRequestAuthenticationContext().getDefaultJaasUserName();
    
    // The password is written only when a non-empty user name exists; a null password becomes an
    // empty element.
    if ((defaultJaasUserName != null) && (defaultJaasUserName.length() > 0))
    {
      Element defaultJaasUserNameElement = configurationDocument.createElement("DEFAULT_JAAS_USER_NAME");
      parametersElement.appendChild(defaultJaasUserNameElement);
      defaultJaasUserNameElement.appendChild(configurationDocument.createTextNode(defaultJaasUserName));

      String defaultJaasUserPassword = currentRequestMapping.getRequestAuthenticationContext().getDefaultJaasUserPassword();

      if (defaultJaasUserPassword == null)
      {
        defaultJaasUserPassword = "";
      }

      Element defaultJaasUserPasswordElement = configurationDocument.createElement("DEFAULT_JAAS_USER_PASSWORD");
      parametersElement.appendChild(defaultJaasUserPasswordElement);
      defaultJaasUserPasswordElement.appendChild(configurationDocument.createTextNode(defaultJaasUserPassword));
    }


    // add the proxy user id
    String proxyId = currentRequestMapping.getProxyUserId();

    if ((proxyId != null) && (proxyId.length() > 0))
    {
      // If JAAS_CONTEXT is absent, getChild is expected to return null, and insertBefore with null
      // appends at the end.
      Element jaasContextElement = ICEXmlUtil.getChild(parametersElement, "JAAS_CONTEXT");

      Element proxyUserIdElement = configurationDocument.createElement("PROXY_USER_ID");
      // PROXY_USER_ID is placed first among the parent-written elements, ahead of JAAS_CONTEXT.
      parametersElement.insertBefore(proxyUserIdElement, jaasContextElement);
      proxyUserIdElement.appendChild(configurationDocument.createTextNode(proxyId));
    }
  } 
}
