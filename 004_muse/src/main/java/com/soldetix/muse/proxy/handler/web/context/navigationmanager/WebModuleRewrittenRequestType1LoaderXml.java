package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModuleLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used for the loading process of a webmodule of type RewrittenRequestType1 from xml.
 */

public class WebModuleRewrittenRequestType1LoaderXml extends WebModuleLoaderXml {
    /**
     * The web module of type RewrittenRequestType1 that creates this objects.
     */
    private WebModuleRewrittenRequestType1 webModuleRewrittenRequestType1 = null;


    /**
     * Basic constructor.
     *
     * @param webModuleRewrittenRequestType1 the web module of type rewritten request type1 that creates this objects.
     */
    public WebModuleRewrittenRequestType1LoaderXml(WebModuleRewrittenRequestType1 webModuleRewrittenRequestType1) {
        // The base loader handles the common elements; this reference keeps the concrete type so
        // the type 1 setters can be called.
        super(webModuleRewrittenRequestType1);
        this.webModuleRewrittenRequestType1 = webModuleRewrittenRequestType1;
    }


    /**
     * Configures this web module based on the Document that has been loaded.
     *
     * @exception Exception if loading fails.
     */
    public void load() throws Exception {
        // Configure the basic web module's elements.
        super.load();

        // Get the parameters specific to this type of web module.
        for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            // Text, comment and whitespace nodes between elements are skipped.
            if (currentNode.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String currentNodeName = currentNode.getNodeName();

            // Parameters.
            if ("PARAMETERS".equals(currentNodeName)) {
                // If several PARAMETERS elements exist, each is read in order and later values
                // overwrite earlier ones.
                loadCustomRewrittenRequestType1Parameters((Element) currentNode);
            }
        }
    }


    /**
     * Configures this web module's elements specific to this type of web module.
     *
     * @param parametersElement the parameters that are specific to webmodule of type rewritten request type1.
     */
    private void loadCustomRewrittenRequestType1Parameters(Element parametersElement) {
        // Unknown child elements are ignored without error, and a missing child leaves the
        // matching setting unchanged.
        for (Node currentNode = parametersElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String currentNodeName = currentNode.getNodeName();

            // JAAS parameters.
            if ("JAAS_CONTEXT".equals(currentNodeName)) {
                // Values are taken as the node text as returned by the utility, with no trimming
                // or validation here.
                webModuleRewrittenRequestType1.setJaasContext(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("JAAS_USER_GROUP".equals(currentNodeName)) {
                webModuleRewrittenRequestType1.setJaasUserGroup(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("DEFAULT_JAAS_USER_NAME".equals(currentNodeName)) {
                webModuleRewrittenRequestType1.setDefaultJaasUserName(ICEXmlUtil.getNodeValue(currentNode));
            } else if ("DEFAULT_JAAS_USER_PASSWORD".equals(currentNodeName)) {
                webModuleRewrittenRequestType1.setDefaultJaasUserPassword(ICEXmlUtil.getNodeValue(currentNode));
            }
        }
    }
}
