/*
 * Renders the administrator TinyURL page. constructPage reads the request parameters, echoes each
 * one as a PARAMETER element, lets the TinyURL manager add its information under the root element
 * using the same parameter map, and then transforms the document. getPage returns the UTF-8 bytes,
 * or null before constructPage has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TinyURLs extends WebModuleAdministratorPage {

	private static String PAGE_STYLESHEET = "ProxyAdminTinyURL.xsl";
	   
	private String pageContent = null;
	
	public TinyURLs(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
		super(webModuleAdministrator, handledRequest);
		this.handledRequest = handledRequest;
	}

	@Override
	public void constructPage() {
		// Read once and reused for both the echo and the TinyURL manager call, so both see the
		// same values.
		Map<String, List<String>> parameters = handledRequest.getParameters(true);

		Element parentElement = adminPageDocument.getDocumentElement();		
		parentElement.appendChild(
				ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/TinyURL"));

		Node parametersNode = adminPageDocument.createElement("PARAMETERS");
		if (parameters != null) {
			Set<String> keyParametersSet = parameters.keySet();
			for (Iterator<String> iterator = keyParametersSet.iterator(); iterator.hasNext();) {
				String key = iterator.next();
				List<String> values = parameters.get(key);
				// Only the first value of each parameter is echoed and keys without values are
				// skipped. For "sort" with values "date" and "name", one PARAMETER with name
				// "sort" and text "date" is written.
				if (values == null || values.isEmpty()) {
					continue;
				}
				String currentValue = values.get(0);
				Element parameterNode = (Element)ProxyUtil.createXmlNode(adminPageDocument, "PARAMETER", currentValue);
				parameterNode.setAttribute("name", key);
				parametersNode.appendChild(parameterNode);
			}
			// With no parameter map, no PARAMETERS element is added at all, yet the manager is
			// still called with null.
			parentElement.appendChild(parametersNode);
		}
		
		// add the TinyURL's information
		MuseProxy.getTinyURLManager().getTinyURLsInfo(parameters, parentElement);

		// Runs after the manager call, so the TinyURL information is part of the transformed
		// document.
		pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, 
				Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}

	@Override
	public byte[] getPage() {
		if (pageContent == null) {
			return null;
		}

		return pageContent.getBytes(Charset.forName("UTF-8"));
	}
}
