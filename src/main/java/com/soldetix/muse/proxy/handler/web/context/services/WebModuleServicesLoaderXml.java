/*
 * Reads the configuration of a services web module. super.load handles the common module settings
 * first. load then walks the direct children of configurationElement and hands each PARAMETERS
 * element to loadCustomServicesParameters, which copies five known values into the module: the
 * root path, the JAAS context, the user group and the default user name and password. The
 * constructor stores the module twice: as the inherited webModule, which sets the root path, and
 * as webModuleServices, whose type exposes the JAAS setters.
 */
package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the configuration of a services web module: the common module settings, then its
 * PARAMETERS (ROOT_PATH, JAAS_CONTEXT, JAAS_USER_GROUP, DEFAULT_JAAS_USER_NAME,
 * DEFAULT_JAAS_USER_PASSWORD). Service modules with more parameters extend it.
 */
public class WebModuleServicesLoaderXml extends WebModuleLoaderXml {

    private WebModuleServices webModuleServices = null;

    public WebModuleServicesLoaderXml(WebModuleServices webModule) {
        super(webModule);
        this.webModuleServices = webModule;
    }

    @Override
    public void load() throws Exception {

        super.load();

        // Each top-level PARAMETERS element is handled in document order. A name repeated across
        // them calls its setter again, so the last one seen is applied last.
        for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE && "PARAMETERS".equals(currentNode.getNodeName())) {
                loadCustomServicesParameters((Element) currentNode);
            }
        }
    }

    /**
     * The method is private, so a subclass that reads extra parameter names has to make its own
     * pass over PARAMETERS. The names listed here are still applied by this class.
     */
    private void loadCustomServicesParameters(Element parametersElement) {

        // Non-element nodes such as whitespace text and comments are skipped. Element names not
        // listed below are ignored silently.
        for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String currentNodeName = currentNode.getNodeName();
            if ("ROOT_PATH".equals(currentNodeName)) {
                webModule.setRootPath(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("JAAS_CONTEXT".equals(currentNodeName)) {
                webModuleServices.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("JAAS_USER_GROUP".equals(currentNodeName)) {
                webModuleServices.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName)) {
                webModuleServices.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName)) {
                // The password is stored as the raw text of the element, read the same way as the
                // other values.
                webModuleServices.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue(currentNode));
            }
        }
    }
}
