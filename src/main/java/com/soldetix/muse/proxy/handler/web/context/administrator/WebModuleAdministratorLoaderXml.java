/*
 * Reads the administrator module's XML configuration. The shared loader in the parent class runs
 * first. Then this class walks the direct child elements of the configuration element looking for
 * PARAMETERS blocks, and copies each recognised child value into the module through its setters.
 * The module is held twice, as the inherited generic reference and as a typed administrator
 * reference, so common settings such as the root path and administrator-only settings land on the
 * same object. Numeric and enum values are checked while loading, and a bad value stops the load
 * with an exception that names the element and quotes the raw text.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleAdministratorLoaderXml extends WebModuleLoaderXml 
{

    /**
     * Same object as the inherited webModule, cast once in the constructor so the
     * administrator-only setters can be called without a cast at each use.
     */
    private WebModuleAdministrator administrator = null;

    //========================================================================
    /**
     * Creates an instance of WebModuleAdministratorLoaderXml for the module.
     *
     * @param webModule the {@linkplain WebModule} which wants to be loaded
     */

    public WebModuleAdministratorLoaderXml(WebModule webModule) 
    {
        super(webModule);
        // The cast throws ClassCastException when the module is not a WebModuleAdministrator, so
        // this loader can only be built for administrator modules.
        administrator = (WebModuleAdministrator)webModule;
    }

    //========================================================================
    /**
     * Loads the common module configuration, then the administrator specific parameters.
     */

    @Override
    public void load() throws Exception 
    {
        // Runs before the loop so the common module settings are in place first;
        // configurationElement is read only after this call returns.
        super.load();
    
        // Now process the PARAMETERS node	
        
        Node currentNode = configurationElement.getFirstChild();
        // Only direct children are visited, and the element-type check skips text, whitespace and
        // comment nodes. Other element names are ignored, and if there are several PARAMETERS
        // elements, each is processed in document order.
        while (currentNode != null) 
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) 
            {
                String currentNodeName = currentNode.getNodeName();
                if ("PARAMETERS".equals(currentNodeName)) 
                {
                    loadCustomAdministratorParameters((Element)currentNode);
                }
            }
            currentNode = currentNode.getNextSibling();
        }
    }
    
    /**
     * Matches each child element name exactly and case-sensitively against the known keys. Unknown
     * names are skipped without error, and a repeated key calls its setter again in document
     * order.
     */
    private void loadCustomAdministratorParameters(Element parametersElement) throws Exception 
    {
        Node currentNode = parametersElement.getFirstChild();
        while (currentNode != null) 
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) 
            {
                String currentNodeName = currentNode.getNodeName();
                if ("ROOT_PATH".equals(currentNodeName)) 
                {
                    // The root path is set through the generic module reference, unlike the
                    // administrator-specific keys below.
                    webModule.setRootPath(ICEXmlUtil.getNodeValue(currentNode));
                } 
                else if ("JAAS_CONTEXT_PRE_AUTHORIZE".equals(currentNodeName)) 
                {
                    administrator.setJaasContextPreAuthorize(ICEXmlUtil.getNodeValue(currentNode));
                } 
                else if ("JAAS_CONTEXT".equals(currentNodeName)) 
                {
                    administrator.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));
                } 
                else if ("JAAS_USER_GROUP".equals(currentNodeName)) 
                {
                    administrator.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));
                } 
                else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName)) 
                {
                    administrator.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));
                } 
                else if ("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName)) 
                {
                    administrator.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue(currentNode));
                } 
                else if ("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION".equals(currentNodeName)) 
                {
                    String authenticationTimeoutAlertWindowDurationString = ICEXmlUtil.getNodeValue(currentNode);
                    try 
                    {
                        // Long.parseLong rejects null, empty, decimal or out-of-range text. For
                        // example, "30000" parses, but "30s" or "9223372036854775808" throw, and
                        // every such failure is turned into the exception below.
                        administrator.setAuthenticationTimeoutAlertWindowDuration(Long.parseLong(authenticationTimeoutAlertWindowDurationString));
                    } 
                    catch (Exception e) 
                    {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION' contains an invalid long value '" 
                        + authenticationTimeoutAlertWindowDurationString + "'.");
                    }
                } 
                else if ("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE".equals(currentNodeName)) 
                {
                    String authenticationTimeoutAlertWindowTypeString = ICEXmlUtil.getNodeValue(currentNode);
                    // valueOf needs the exact constant name, letter case included, and throws for
                    // any other text or for null. Both cases are rethrown here with the offending
                    // value quoted.
                    try 
                    {
                        // check if it is a valid type
                        AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = AuthenticationTimeoutAlertWindowType.valueOf(authenticationTimeoutAlertWindowTypeString);
                        administrator.setAuthenticationTimeoutAlertWindowTypeEnum(authenticationTimeoutAlertWindowType);
                    } 
                    catch (Exception e) 
                    {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE' contains a value which is not allowed: '" 
                        		+ authenticationTimeoutAlertWindowTypeString + "'.");
                    }
                }
                else if ("DELETE_CLIENT_SESSION_ON_LOGOUT".equals(currentNodeName)) 
                {
                	String deleteClientSessionOnLogoutString = ICEXmlUtil.getNodeValue(currentNode);
                    try 
                    {
                        // Boolean.parseBoolean does not throw. Only "true", in any letter case,
                        // gives true; anything else, including null or "yes", gives false.
                        administrator.setDeleteClientSessionOnLogout(Boolean.parseBoolean(deleteClientSessionOnLogoutString));
                    } 
                    catch (Exception e) 
                    {
                        throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETER/DELETE_CLIENT_SESSION_ON_LOGOUT' contains an invalid boolean value '" 
                        + deleteClientSessionOnLogoutString + "'.");
                    }
                	
                }
            }
            currentNode = currentNode.getNextSibling();
        }
    }
}
