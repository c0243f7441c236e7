/*
 * Reads the configuration of the root web module. super.load handles the common module settings
 * first. load then scans the direct children of configurationElement and passes each PARAMETERS
 * element to loadCustomRootParameters, which copies four known values into the module. The
 * constructor keeps the module under two references to the same object: the inherited webModule,
 * used for the root path, and webModuleRoot, typed so it can reach the JAAS setters.
 */
package com.soldetix.muse.proxy.handler.web.context.root;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the configuration of the root web module: the common module settings, then its
 * PARAMETERS (ROOT_PATH, JAAS_CONTEXT, JAAS_USER_GROUP, DEFAULT_JAAS_USER_NAME).
 */
public class WebModuleRootLoaderXml extends WebModuleLoaderXml {

    private WebModuleRoot webModuleRoot = null;

    public WebModuleRootLoaderXml(WebModuleRoot webModule) {
        super(webModule);
        this.webModuleRoot = webModule;
    }

    @Override
    public void load() throws Exception {

        super.load();

        // Every top-level PARAMETERS element is processed in document order. When a name appears
        // in more than one, its setter is called once per occurrence, and the last call comes from
        // the last element.
        for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE && "PARAMETERS".equals(currentNode.getNodeName())) {
                loadCustomRootParameters((Element) currentNode);
            }
        }
    }

    private void loadCustomRootParameters(Element parametersElement) {

        // Text and comment nodes are skipped, and unrecognised element names fall through every
        // branch without error. For example,
        // <PARAMETERS><ROOT_PATH>/</ROOT_PATH><OTHER/></PARAMETERS> sets only the root path.
        for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String currentNodeName = currentNode.getNodeName();
            if ("ROOT_PATH".equals(currentNodeName)) {
                // The root path setter is reached through the inherited webModule reference, while
                // the JAAS settings below use webModuleRoot.
                webModule.setRootPath(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("JAAS_CONTEXT".equals(currentNodeName)) {
                webModuleRoot.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("JAAS_USER_GROUP".equals(currentNodeName)) {
                webModuleRoot.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName)) {
                webModuleRoot.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));
            }
        }
    }
}
