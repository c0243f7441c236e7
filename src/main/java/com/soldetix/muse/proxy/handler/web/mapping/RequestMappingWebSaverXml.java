/*
 * Saves the web part of a request mapping. After the base save fills savedElement, it appends a
 * PARAMETERS element holding a WEB_CONTEXT_IDENTIFIER element.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.handler.mapping.RequestMappingSaverXml;

import org.w3c.dom.Element;

public class RequestMappingWebSaverXml extends RequestMappingSaverXml {

	private RequestMappingWeb currentRequestMapping = null;
	
	public RequestMappingWebSaverXml(RequestMappingWeb requestMapping) {
		super(requestMapping);
		this.currentRequestMapping = requestMapping;
	}

	@Override
	public void save() throws Exception {
		super.save();
		// The URL-pattern saver searches savedElement for this PARAMETERS child to place its
		// patterns, so it must be appended here.
		Element parametersElement = this.configurationDocument.createElement("PARAMETERS");
		this.savedElement.appendChild(parametersElement);
		this.saveCustomRequestMappingProxyParametersElement(parametersElement);
	}

	private void saveCustomRequestMappingProxyParametersElement(Element customParametersElement) throws Exception {

		Element webContextIdentifierElement = this.configurationDocument.createElement("WEB_CONTEXT_IDENTIFIER");
		customParametersElement.appendChild(webContextIdentifierElement);
		// The text is the mapping's getIdentifier() value.
		webContextIdentifierElement.appendChild(this.configurationDocument.createTextNode(this.currentRequestMapping.getIdentifier()));
	}
}
