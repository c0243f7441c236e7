/*
 * Loads the web part of a request mapping. After the base loader's load, it walks the
 * configuration element's children, and for each PARAMETERS element it sets the mapping's web
 * context identifier from the WEB_CONTEXT_IDENTIFIER children.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestMappingWebLoaderXml extends RequestMappingLoaderXml {
	
	private RequestMappingWeb currentRequestMapping = null;
	
	public RequestMappingWebLoaderXml(RequestMappingWeb requestMapping) {
		super(requestMapping);
		this.currentRequestMapping = requestMapping;
	}

	@Override
	public void load() throws Exception {
		// The URL-pattern loader calls this load before reading its own patterns, so the
		// identifier is set first.
		super.load();
		Node currentNode = this.configurationElement.getFirstChild();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("PARAMETERS".equals(currentNodeName)) {
					this.loadCustomRequestMappingWebParametersElement((Element)currentNode);
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

	public void loadCustomRequestMappingWebParametersElement(Element customParametersElement) {
		Node currentNode = customParametersElement.getFirstChild();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				// Each match overwrites the field, so with several WEB_CONTEXT_IDENTIFIER elements
				// the last one read wins.
				if ("WEB_CONTEXT_IDENTIFIER".equals(currentNodeName)) {
					currentRequestMapping.setWebContextIdentifier(ICEXmlUtil.getNodeValue(currentNode));
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}
}
