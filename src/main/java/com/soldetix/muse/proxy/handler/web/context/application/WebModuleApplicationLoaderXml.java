/*
 * Reads the PARAMETERS section of a web module's XML configuration into a WebModuleApplication,
 * after the base loader has handled the common settings. load runs the base load, finds the first
 * PARAMETERS element under the configuration element, and hands it to
 * loadCustomApplicationParameters. That method dispatches each child element by its name to a
 * setter on the application and skips any name it does not know. Four parameters are mandatory,
 * and a missing one ends loading with an exception. The application's updateShortcutSources runs
 * only after all four are present.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationTimeoutAlertWindowType;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerElementHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesHandlerElementData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebModuleApplicationLoaderXml extends WebModuleLoaderXml {

    /**
     * The same object as the base class's webModule, held under its concrete type so the
     * application-specific setters can be called without casting each time.
     */
    private WebModuleApplication webModuleApplication = null;

    public WebModuleApplicationLoaderXml(WebModule webModule) {
        super(webModule);
        // A module that is not a WebModuleApplication fails here with a ClassCastException, before
        // any loading starts.
        webModuleApplication = (WebModuleApplication) webModule;
    }

    @Override
    public void load() throws Exception {
        // The base load runs first, and the loop below reads configurationElement from the base
        // class.
        super.load();

        boolean parametersNodeFound = false;

        // Only element children are examined. The break stops at the first PARAMETERS element, so
        // any later PARAMETERS siblings are ignored.
        for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                final String currentNodeName = currentNode.getNodeName();
                if ("PARAMETERS".equals(currentNodeName)) {
                    loadCustomApplicationParameters((Element) currentNode);
                    parametersNodeFound = true;
                    break;
                }
            }
        }

        if (!parametersNodeFound) {
            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS' is missing from the Application Context Configuration file.");
        }
    }


    /**
     * Walks the direct children of PARAMETERS in document order. A name that appears twice calls
     * its setter twice, so the later value replaces the earlier one. Names not listed below fall
     * through every branch and are silently ignored.
     */
    private void loadCustomApplicationParameters(Element parametersElement) throws Exception {
        for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            final String currentNodeName = currentNode.getNodeName();
            if ("REQUEST_AUTHENTICATION_MANAGER".equals(currentNodeName)) {
                // If REQUEST_AUTHENTICATION_MANAGER has several CLASS children, each non-blank one
                // overwrites the last, so the final CLASS wins.
                for (Node currentNodeChild = currentNode.getFirstChild(); currentNodeChild != null; currentNodeChild = currentNodeChild.getNextSibling()) {
                    if (currentNodeChild.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    final String currentNodeChildName = currentNodeChild.getNodeName();
                    if ("CLASS".equals(currentNodeChildName)) {
                        String nodeValue = ICEXmlUtil.getNodeValue(currentNodeChild);
                        // A value of only whitespace counts as empty and is rejected. A non-blank
                        // value is stored untrimmed.
                        if (nodeValue.trim().length() == 0) {
                            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_AUTHENTICATION_MANAGER/CLASS' contains an empty value.");
                        }
                        webModuleApplication.setRequestAuthenticationManagerClassName(nodeValue);
                    }
                }

                // This check catches an element that has no CLASS child. The check after the loop
                // catches the case where the element itself is absent.
                if (webModuleApplication.getRequestAuthenticationManagerClassName() == null) {
                    throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_AUTHENTICATION_MANAGER/CLASS' node is missing from the Application Context Configuration file.");
                }
            } else
            if ("REQUEST_SOURCE_MANAGER".equals(currentNodeName)) {
                // Same rules as the authentication manager: the last non-blank CLASS wins, a blank
                // one is rejected, and a missing one is caught just below.
                for (Node currentNodeChild = currentNode.getFirstChild(); currentNodeChild != null; currentNodeChild = currentNodeChild.getNextSibling()) {
                    if (currentNodeChild.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    final String currentNodeChildName = currentNodeChild.getNodeName();
                    if ("CLASS".equals(currentNodeChildName)) {
                        String nodeValue = ICEXmlUtil.getNodeValue(currentNodeChild);
                        if (nodeValue.trim().length() == 0) {
                            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_SOURCE_MANAGER/CLASS' contains an empty value.");
                        }
                        webModuleApplication.setRequestSourceManagerClassName(nodeValue);
                    }
                }

                if (webModuleApplication.getRequestSourceManagerClassName() == null) {
                    throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_SOURCE_MANAGER/CLASS' node is missing from the Application Context Configuration file.");
                }
            } else
            if ("DATA_MODULES_HANDLER".equals(currentNodeName)) {
                DataModulesHandlerElementData dataModulesHandlerElementData = new DataModulesHandlerElementData();

                // The handler gets the parent web context and its source element before load is
                // called. The data object is stored on the application only after load returns
                // without throwing.
                DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandler = dataModulesHandlerElementData.getDataModulesHandlerElementHandler();
                dataModulesHandlerElementHandler.setParentWebContext(webModuleApplication.getParentWebContext());
                dataModulesHandlerElementHandler.setSourceElement((Element) currentNode);
                dataModulesHandlerElementHandler.load();

                webModuleApplication.setDataModulesHandlerElementData(dataModulesHandlerElementData);
            } else
            if ("ROOT_PATH".equals(currentNodeName)) {
                webModuleApplication.setRootPath(ICEXmlUtil.getNodeValue(currentNode));
            } else
            if ("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION".equals(currentNodeName)) {
                // The text is parsed as it stands, without trimming. For example, "30000" gives
                // 30000, while " 30000" or "30s" is rejected with the message below.
                String authenticationTimeoutAlertWindowDurationString = ICEXmlUtil.getNodeValue(currentNode);

                try {
                    webModuleApplication.setAuthenticationTimeoutAlertWindowDurationLong(Long.parseLong(authenticationTimeoutAlertWindowDurationString));
                } catch (Exception e) {
                    throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_DURATION'" +
                                                " contains an invalid long value '" + authenticationTimeoutAlertWindowDurationString + "'.");
                }
            } else
            if ("AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE".equals(currentNodeName)) {
                String authenticationTimeoutAlertWindowTypeString = ICEXmlUtil.getNodeValue(currentNode);
                try {
                    // valueOf matches only an exact constant name, letter case included. Any
                    // mismatch, or a null value, is turned into the "not allowed" message.
                    AuthenticationTimeoutAlertWindowType authenticationTimeoutAlertWindowType = AuthenticationTimeoutAlertWindowType.valueOf(authenticationTimeoutAlertWindowTypeString);
                    webModuleApplication.setAuthenticationTimeoutAlertWindowTypeEnum(authenticationTimeoutAlertWindowType);
                } catch (Exception e) {
                    throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/AUTHENTICATION_TIMEOUT_ALERT_WINDOW_TYPE'" +
                                                " contains a value which is not allowed: '" + authenticationTimeoutAlertWindowTypeString + "'.");
                }
            } else
            if ("INDEX_PAGE_RELATIVE_PATH".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                // A blank value leaves the application's current index path untouched instead of
                // clearing it. The logout path below follows the same rule.
                if (nodeValue.trim().length() != 0) {
                    webModuleApplication.setIndexPageRelativePath(ICEXmlUtil.getNodeValue(currentNode));
                }
            } else
            if ("LOGOUT_PAGE_RELATIVE_PATH".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                if (nodeValue.trim().length() != 0) {
                    webModuleApplication.setLogoutPageRelativePath(ICEXmlUtil.getNodeValue(currentNode));
                }
            } else
            if ("INTERFACE_OPTIONS_CONFIGURATION_FILE".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                // Unlike the page paths, a blank value here is an error. The element is mandatory,
                // as the final check after the loop enforces.
                if (nodeValue.trim().length() == 0) {
                    throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/INTERFACE_OPTIONS_CONFIGURATION_FILE' contains an empty value.");
                }
                webModuleApplication.setInterfaceOptionsConfigurationFile(ICEXmlUtil.getNodeValue(currentNode));
            } else
            if ("PROXY_HOST".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                // A blank host is skipped, and a non-blank host is stored untrimmed.
                if ((nodeValue != null) && (nodeValue.trim().length() > 0)) {
                    webModuleApplication.setProxyHost(nodeValue);
                }
            } else
            if ("PROXY_PORT".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                if ((nodeValue != null) && (nodeValue.trim().length() > 0)) {
                    int proxyPort = -1;
                    try {
                        // Integer.parseInt does not trim, so "8080" gives 8080, while "8080 " or
                        // "80a" raises the invalid-port error. A blank value skips the whole
                        // branch, and -1 is never stored.
                        proxyPort = Integer.parseInt(nodeValue);
                    } catch (Exception e) {
                        throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/PROXY_PORT' contains an invalid port value.");
                    }
                    webModuleApplication.setProxyPort(proxyPort);
                }
            } else
            if ("PROXY_PAC".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                // The assignment inside the condition trims the value, so the placeholder
                // resolution below sees the text without surrounding whitespace.
                if ((nodeValue != null) && ((nodeValue = nodeValue.trim()).length() > 0)) {
                    // Variables are expanded through the parent web context, for example a value
                    // written with a ${WEB_CONTEXT_HOME} placeholder like the constants in
                    // ApplicationConstants. This is the same context that
                    // webModuleApplication.getParentWebContext returns, because both fields refer
                    // to one object.
                    String proxyPac = this.webModule.getParentWebContext().resolveVariables(nodeValue);
                    webModuleApplication.setProxyPac(proxyPac);
                }
            } else
            if ("PROXY_AUTHORIZATION_USER_NAME".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                // The user name and password are each stored only when non-blank and are not
                // trimmed.
                if ((nodeValue != null) && (nodeValue.trim().length() > 0)) {
                    webModuleApplication.setProxyAuthorizationUserName(nodeValue);
                }
            } else
            if ("PROXY_AUTHORIZATION_USER_PASSWORD".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                if ((nodeValue != null) && (nodeValue.trim().length() > 0)) {
                    webModuleApplication.setProxyAuthorizationUserPassword(nodeValue);
                }
            } else
            if ("PROXY_AUTHORIZATION_SCHEME".equals(currentNodeName)) {
                String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
                if ((nodeValue != null) && (nodeValue.trim().length() > 0)) {
                    // Any exception from the setter is replaced by a message naming the accepted
                    // schemes, so the setter's own message is lost.
                    try {
                        webModuleApplication.setProxyAuthorizationScheme(nodeValue);
                    } catch (Exception ex) {
                        throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/PROXY_AUTHORIZATION_SCHEME' contains an invalid value. " +
                                            "It must have one of the following values: \"Basic\"" +
                                            " or \"Digest\" without quotes.");
                    }
                }
            } else
            if ("DELETE_CLIENT_SESSION_ON_LOGOUT".equals(currentNodeName)) {
                String deleteClientSessionOnLogoutString = ICEXmlUtil.getNodeValue(currentNode);

                try {
                    // parseBoolean returns true only for "true" in any letter case. For example,
                    // "TRUE" gives true, while "yes", "1" or an empty value gives false.
                    webModuleApplication.setDeleteClientSessionOnLogout(Boolean.parseBoolean(deleteClientSessionOnLogoutString));
                } catch (Exception e) {
                    throw new Exception("'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DELETE_CLIENT_SESSION_ON_LOGOUT'" +
                                                " contains an invalid boolean value '" + deleteClientSessionOnLogoutString + "'.");
                }
            }
        }

        // These post-loop checks catch mandatory elements that were absent altogether. Missing
        // CLASS children were already reported inside the loop.
        if (webModuleApplication.getRequestAuthenticationManagerClassName() == null) {
            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_AUTHENTICATION_MANAGER" +
                                "' node is not present in the Application Context Configuration file.");
        }

        if (webModuleApplication.getRequestSourceManagerClassName() == null) {
            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/REQUEST_SOURCE_MANAGER" +
                                "' node is not present in the Application Context Configuration file.");
        }

        // This is set only when a DATA_MODULES_HANDLER element was loaded successfully above, so
        // null means the element never appeared.
        if (webModuleApplication.getDataModulesHandlerElementData() == null) {
            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER" +
                                "' node is not present in the Application Context Configuration file.");
        }

        if (webModuleApplication.getInterfaceOptionsConfigurationFile() == null) {
            throw new Exception("The 'ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/INTERFACE_OPTIONS_CONFIGURATION_FILE" +
                                "' node is not present in the Application Context Configuration file.");
        }

        // Runs only after every mandatory parameter has passed the checks above.
        webModuleApplication.updateShortcutSources();
    }
}
