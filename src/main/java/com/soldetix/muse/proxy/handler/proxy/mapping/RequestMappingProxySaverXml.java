package com.soldetix.muse.proxy.handler.proxy.mapping;

import com.soldetix.muse.proxy.handler.mapping.RequestMappingSaverXml;

import org.w3c.dom.Element;

/** 
 * This class is the saver to xml file for the <i>RequestMappingProxy</i> object.
 *
 */
public class RequestMappingProxySaverXml extends RequestMappingSaverXml
{
  // the current loaded request mapping
  private RequestMappingProxy currentRequestMapping = null;



  /**
   * The constructor of this class
   *
   * @param requestMapping the saved request mapping
   */
  public RequestMappingProxySaverXml(RequestMappingProxy requestMapping)
  {
    super(requestMapping);

    // Kept as the narrower type so the authentication context can be read without casting.
    currentRequestMapping = requestMapping;
  }


  /** 
   * This method saves the values of the current request mapping into the xml element
   *
   */
  public void save() throws Exception
  {
    super.save();

    
    // The element is appended after whatever the base save wrote, and subclasses find it again by
    // name.
    Element parametersElement = configurationDocument.createElement("PARAMETERS");
    savedElement.appendChild(parametersElement);

    
    saveCustomRequestMappingProxyParametersElement(parametersElement);
    
  }        



  /** 
   * This method saves the PARAMETERS element values of the current request mapping
   *
   */
  private void saveCustomRequestMappingProxyParametersElement(Element customParametersElement) throws Exception
  {
    // create the JAAS_CONTEXT element
    Element jaasContextElement = configurationDocument.createElement("JAAS_CONTEXT");
    customParametersElement.appendChild(jaasContextElement);
    // The order here, JAAS_CONTEXT then JAAS_USER_GROUP, is relied on by the user-id saver, which
    // inserts PROXY_USER_ID before JAAS_CONTEXT.
    jaasContextElement.appendChild(configurationDocument.createTextNode(currentRequestMapping.getRequestAuthenticationContext().getJaasContext()));

    // create the JAAS_USER_GROUP element
    Element jaasUserGroupElement = configurationDocument.createElement("JAAS_USER_GROUP");
    customParametersElement.appendChild(jaasUserGroupElement);
    // The default user name and password are not written here; the user-id saver adds them.
    jaasUserGroupElement.appendChild(configurationDocument.createTextNode(currentRequestMapping.getRequestAuthenticationContext().getJaasUserGroup()));
  }

}
