/*
 * Fills a request mapping's identifier and description from the child elements of a
 * REQUEST_MAPPING DOM element, which must be supplied through setConfigurationElement before load
 * is called. Other child elements, such as CLASS, are passed over, and loading fails unless a
 * non-blank identifier results.
 */
package com.soldetix.muse.proxy.handler.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestMappingLoaderXml {

    protected RequestMapping<?> requestMapping    = null;
    protected Element configurationElement        = null;

    public RequestMappingLoaderXml(RequestMapping<?> requestMapping) {
        this.requestMapping = requestMapping;
    }

    /**
     * Walks only the direct element children, so text, comments and deeper descendants are
     * ignored; each IDENTIFIER or DESCRIPTION found is handed to the mapping's setter in document
     * order.
     */
    public void load() throws Exception {

        if (configurationElement==null) {
            throw new IOException("Invalid Request Mapping configuration element '" + configurationElement + "'.");
        }

        // process elements of this node
        for (Node currentNode = configurationElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String currentNodeName = currentNode.getNodeName();

            //<IDENTIFIER>  myId  </IDENTIFIER>
            if ("IDENTIFIER".equals(currentNodeName)) {
                requestMapping.setIdentifier(ICEXmlUtil.getNodeValue(currentNode));

            //<DESCRIPTION>  my description </DESCRIPTION>
            } else if ("DESCRIPTION".equals(currentNodeName)) {
                requestMapping.setDescription(ICEXmlUtil.getNodeValue(currentNode));
            }
        }

        // This check runs after the walk, so an IDENTIFIER made only of spaces, or no IDENTIFIER
        // at all, fails the whole load.
        if (requestMapping.getIdentifier()==null || requestMapping.getIdentifier().trim().length()==0) {
            throw new Exception("The Request Mapping configuration element has an empty/missing \"/REQUEST_MAPPINGS/REQUEST_MAPPING/IDENTIFIER\" node.");
        }
    }

    /**
     * @param configurationElement the configurationElement to set
     */
    public void setConfigurationElement(Element configurationElement) {
        this.configurationElement = configurationElement;
    }


}
