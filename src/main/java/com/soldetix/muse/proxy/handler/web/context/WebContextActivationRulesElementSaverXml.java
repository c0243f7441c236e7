package com.soldetix.muse.proxy.handler.web.context;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WebContextActivationRulesElementSaverXml is responsible with
 * saving the configuration settings for Web Contexts into 
 * the "CONTEXT_ACTIVATION_RULES" xml element. 
 *
 */
public class WebContextActivationRulesElementSaverXml {

	/** Reference to the {@link WebContextActivationRulesElementHandlerXml} object parent.*/
	private WebContextActivationRulesElementHandlerXml elementHandlerXmlParent = null;
	
	/**
	 * Constructor of the {@link WebContextActivationRulesElementSaverXml} object
	 * 
	 * @param elementHandlerXmlParent a {@link WebContextActivationRulesElementHandlerXml} reference
	 */
	public WebContextActivationRulesElementSaverXml(WebContextActivationRulesElementHandlerXml elementHandlerXmlParent) {

		this.elementHandlerXmlParent = elementHandlerXmlParent;
	}

	/**
	 * Saves the configuration settings for Web Contexts into 
     * the "CONTEXT_ACTIVATION_RULES" xml element.
	 * 
	 * @param containerElement the container {@link org.w3c.dom.Element} in which to save 
	 * the configuration settings for Web Contexts
	 * 
	 * @throws Exception if the save process fails 
	 */
	public void save(Element containerElement) throws Exception {
		
		// Every node below is created from the container's owner document, because a DOM node made
		// by another Document cannot be appended to this tree.
		Document document = containerElement.getOwnerDocument();
		
		Element contextActivationRulesElement  = document.createElement("CONTEXT_ACTIVATION_RULES");
		containerElement.appendChild(contextActivationRulesElement);
		
		Element serverIPRulesElement  = document.createElement("SERVER_IP_RULES");			
		contextActivationRulesElement.appendChild(serverIPRulesElement);
		
		List<IPRule> serverIPRules = elementHandlerXmlParent.getWebContextActivationRules().getServerIpRules();
		for (IPRule ipRule : serverIPRules) {
			
			// The rule's type string is used as the element name, so it must be a legal XML name.
			// One child is written per rule, in list order, with the rule value as its text.
			Element ipRuleElement  = document.createElement(ipRule.getType());
			serverIPRulesElement.appendChild(ipRuleElement);
			
			ipRuleElement.appendChild(document.createTextNode(ipRule.getValue()));
		}
		
		Element urlRulesElement  = document.createElement("URL_RULES");			
		contextActivationRulesElement.appendChild(urlRulesElement);
		
		List<URLPattern> urlPatterns = elementHandlerXmlParent.getWebContextActivationRules().getUrlRules();
		for (URLPattern urlPattern : urlPatterns) {
					
			Element urlPatternElement  = document.createElement("URL_PATTERN");
			urlRulesElement.appendChild(urlPatternElement);
			
			urlPatternElement.appendChild(document.createTextNode(urlPattern.pattern));
			// rootPath is optional. The attribute is written only when it is set, so a pattern
			// without a root path has no attribute at all.
			if(urlPattern.rootPath != null) {
				urlPatternElement.setAttribute("rootPath", urlPattern.rootPath);
			}

		}
		
		String expiry = elementHandlerXmlParent.getWebContextActivationRules().getExpiry();
		// EXPIRY is written only when an expiry is set. SERVER_IP_RULES and URL_RULES are always
		// written, even when their lists are empty.
		if(expiry != null) {
			
			Element expiryElement = document.createElement("EXPIRY");
			contextActivationRulesElement.appendChild(expiryElement);
			
			expiryElement.appendChild(document.createTextNode(expiry));
		}
	}
}
