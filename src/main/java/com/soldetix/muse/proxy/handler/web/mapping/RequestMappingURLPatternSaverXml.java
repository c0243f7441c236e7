/*
 * Writes a URL-pattern mapping to XML. The inherited save builds a PARAMETERS block holding
 * WEB_CONTEXT_IDENTIFIER. This class then finds the first PARAMETERS child of savedElement and
 * inserts one URL_PATTERN element per pattern.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.ICEXmlUtil;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestMappingURLPatternSaverXml extends RequestMappingWebSaverXml {

	private RequestMappingURLPattern currentRequestMapping = null;

	public RequestMappingURLPatternSaverXml(RequestMappingURLPattern requestMapping) {
		super(requestMapping);
		this.currentRequestMapping = requestMapping;
	}

	@Override
	public void save() throws Exception {
		super.save();

		Node currentNode = this.savedElement.getFirstChild();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if ("PARAMETERS".equals(currentNodeName)) {
					this.saveCustomParameters((Element)currentNode);
					// Only the first PARAMETERS block receives patterns, so each pattern is
					// written once.
					break;
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

	private void saveCustomParameters(Element parametersElement) {
		Element webContextIdentifierElement = ICEXmlUtil.getChild(parametersElement, "WEB_CONTEXT_IDENTIFIER");

		Element urlPatternElement = null;
		List<String> urlPatternsList = currentRequestMapping.getUrlPatternsList();
		for (String urlPattern : urlPatternsList) {
			urlPatternElement = this.configurationDocument.createElement("URL_PATTERN");
			// Inserting before the identifier keeps list order: patterns A and B give URL_PATTERN
			// A, URL_PATTERN B, WEB_CONTEXT_IDENTIFIER. Under DOM rules a null reference node
			// appends at the end.
			parametersElement.insertBefore(urlPatternElement, webContextIdentifierElement);
			urlPatternElement.appendChild(this.configurationDocument.createTextNode(urlPattern));
		}
	}

}
