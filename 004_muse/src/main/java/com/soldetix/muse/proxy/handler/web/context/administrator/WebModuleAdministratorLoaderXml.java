package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used as a loader for loading XML configurations
 * for a certain Web Module Administrator.
 *
 */
public class WebModuleAdministratorLoaderXml extends WebModuleLoaderXml
{
  private WebModuleAdministrator administrator = null;

  /**
   * A mandatory constructor, which initializes the class structure.
   *
   * @param  webModule  the WebModuleAdministrator to be set up.
   */
  public WebModuleAdministratorLoaderXml(WebModule webModule)
  {
    super(webModule);
    // The cast fails unless the module passed in is a WebModuleAdministrator, so this loader works
    // only for that type.
    administrator = (WebModuleAdministrator) webModule;
  } // end of WebModuleAdministratorLoaderXml()

  /**
   * This method is used to load the WebModuleAdministrator configuration from the XML configuration object.
   */
  @Override
  public void load() throws Exception
  {
    // Base module settings are loaded first, then PARAMETERS children are scanned again for
    // administrator settings.
    super.load();
    String currentNodeName = null;
    // For each child node from the parent XML element node, try to extract the specific configuration parameters, if any
    Node currentNode = configurationElement.getFirstChild();
    while(currentNode != null)
    {
      if(currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();
        if("PARAMETERS".equals(currentNodeName))
        {
          loadCustomAdministratorParameters((Element)currentNode);
        }
      } // end if element
      currentNode = currentNode.getNextSibling();
    }// end while
  } // end of load()

  /**
   * This method is used to load the administrator custom parameters from the XML configuration object.
   */
  private void loadCustomAdministratorParameters(Element parametersElement) throws Exception
  {
    String currentNodeName = null;
    // For each child node from the parent XML element node, try to extract the specific configuration parameters, if any
    Node currentNode = parametersElement.getFirstChild();
    // Unknown element names are skipped; when a name repeats, the last value read wins.
    while(currentNode != null)
    {
      if(currentNode.getNodeType() == Node.ELEMENT_NODE)
      {
        currentNodeName = currentNode.getNodeName();
        if("ROOT_PATH".equals(currentNodeName))
        {
          // ROOT_PATH is set through the base module reference rather than the administrator one.
          webModule.setRootPath(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if("JAAS_CONTEXT".equals(currentNodeName))
        {
          administrator.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if("JAAS_USER_GROUP".equals(currentNodeName))
        {
          administrator.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if("DEFAULT_JAAS_USER_NAME".equals(currentNodeName))
        {
          administrator.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName))
        {
          administrator.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue(currentNode));
        }
        else if("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION".equals(currentNodeName))
        {
          String authenticationTimeoutAlertWindowDurationString = ICEXmlUtil.getNodeValue(currentNode);
          try
          {
            // the duration of the authentication timeout alert window
            administrator.setAuthenticationTimeoutAlertWindowDuration(Long.parseLong(authenticationTimeoutAlertWindowDurationString));
          }
          catch(Exception e)
          {
            throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION' contains an invalid long value '" + authenticationTimeoutAlertWindowDurationString + "'.");
          }
        }
        else if("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE".equals(currentNodeName))
        {
          String authenticationTimeoutAlertWindowTypeString = ICEXmlUtil.getNodeValue(currentNode);
          try
          {
            // valueOf is case sensitive and needs an exact enum constant name; anything else, or a
            // null, stops the load.
            administrator.setAuthenticationTimeoutAlertWindowTypeEnum(AuthenticationTimeoutAlertWindowType.valueOf(authenticationTimeoutAlertWindowTypeString));
          }
          catch(Exception e)
          {
            throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE' contains a value which is not allowed: '" + authenticationTimeoutAlertWindowTypeString + "'.");
          }
        }
        else if("DELETE_CLIENT_SESSION_ON_LOGOUT".equals(currentNodeName))
        {
          final String deleteClientSessionOnLogoutString = ICEXmlUtil.getNodeValue(currentNode);
          try
          {
            // parseBoolean never throws: only "true", in any letter case, gives true, and any
            // other value, including null, gives false, so this catch is not reached for bad text.
            administrator.setDeleteClientSessionOnLogout(Boolean.parseBoolean(deleteClientSessionOnLogoutString));
          }
          catch(Exception e)
          {
            throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/DELETE_CLIENT_SESSION_ON_LOGOUT' contains an invalid boolean value '" + deleteClientSessionOnLogoutString + "'.");
          }
        }
      } // end if element
      currentNode = currentNode.getNextSibling();
    }// end while
  } // end of loadCustomAdministratorParameters()

} // end class WebModuleAdministratorLoaderXml
