/*
 * Loads a URL-pattern mapping from XML. After the inherited load has read the web settings, it
 * scans the configuration element's PARAMETERS children and adds the text of each URL_PATTERN
 * child to the mapping's pattern list, in document order.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestMappingURLPatternLoaderXml extends RequestMappingWebLoaderXml {

	private RequestMappingURLPattern currentRequestMapping = null;

	public RequestMappingURLPatternLoaderXml(RequestMappingURLPattern requestMapping) {
		super(requestMapping);
		this.currentRequestMapping = requestMapping;
	}

	@Override
	public void load() throws Exception {
		super.load();
		// Patterns are appended, so loading again into the same mapping adds duplicate entries.
		this.loadCustomParameters(this.configurationElement);
	}


	private void loadCustomParameters(Element customParametersElement) {
		Node currentNode = customParametersElement.getFirstChild();
		// Every PARAMETERS element is read, not just the first, so patterns from several such
		// blocks accumulate.
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("PARAMETERS".equals(currentNodeName)) {
					this.loadCustomRequestMappingWebURLPatternParametersElement((Element)currentNode);
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

	private void loadCustomRequestMappingWebURLPatternParametersElement(Element customParametersElement) {
		Node currentNode = customParametersElement.getFirstChild();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("URL_PATTERN".equals(currentNodeName)) {
					currentRequestMapping.addUrlPatternToList(ICEXmlUtil.getNodeValue(currentNode));
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

}
