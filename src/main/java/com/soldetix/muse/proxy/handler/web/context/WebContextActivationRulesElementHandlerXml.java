package com.soldetix.muse.proxy.handler.web.context;

import org.w3c.dom.Element;

/**
 * Loads and saves the Web Context Activation Rules element.
 */
public class WebContextActivationRulesElementHandlerXml {
	/**
	 * This will store the instance of the WebContextActivationRules which is configured
	 * by loading the corresponding Element
	 */
	private WebContextActivationRules webContextActivationRules = null;
	/**
	 * Reference to the Web Context's Activation Rules Element in the Web Context's
	 * resource configuration file.
	 */
	private Element webContextActivationRulesElement = null;
		
	/**
	 * The object used to load the context activation rules element of the Web Context's
	 * resource configuration file in the Web Context configuration.
	 */
	private WebContextActivationRulesElementLoaderXml webContextActivationRulesElementLoaderXml = null;
	/**
	 * The object used to save the context activation rules to the corresponding element in the Web Context's
	 * resource configuration file.
	 */
	private WebContextActivationRulesElementSaverXml webContextActivationRulesElementSaverXml = null;
	/**
	 * The value point to the configuration file from where the Context Activation Rules are loaded.
	 */
	private String configurationFilePath = null;
		
	
	/**
	 * The loader and saver get a reference back to this handler, so they read its element and
	 * rules through it.
	 */
	public WebContextActivationRulesElementHandlerXml(WebContextActivationRules webContextActivationRules) {
		this.webContextActivationRulesElementLoaderXml = new WebContextActivationRulesElementLoaderXml(this);
		this.webContextActivationRulesElementSaverXml = new WebContextActivationRulesElementSaverXml(this);
			
		this.webContextActivationRules = webContextActivationRules;				
	}
	
	
	public void setWebContextActivationRulesElement(Element webContextActivationRulesElement) {
		this.webContextActivationRulesElement = webContextActivationRulesElement;
	}

	
	/**
	 * @exception Exception If an exception has occured during the processing of the Element.   
	 */
	public void load() throws Exception {
		if(webContextActivationRulesElement == null) {
			return;
		}
						
		/* Load the Web Context Activation Rules Element */
		webContextActivationRulesElementLoaderXml.load(webContextActivationRulesElement);
		
		this.webContextActivationRulesElement = null;
	}
	
	
	/**
	 * The element is passed through even if it is null. It is cleared afterwards, so each save
	 * needs the element to be set again first.
	 */
	public void save() throws Exception {
		webContextActivationRulesElementSaverXml.save(webContextActivationRulesElement);

		this.webContextActivationRulesElement = null;
	}

	
	/**
	 * Returns the webContextActivationRules object.
	 * @return The webContextActivationRules which is represented by this.
	 */
	public WebContextActivationRules getWebContextActivationRules() {
		return webContextActivationRules;
	}


	public String getConfigurationFilePath() {
		return configurationFilePath;
	}


	public void setConfigurationFilePath(String configurationFilePath) {
		this.configurationFilePath = configurationFilePath;
	}
}
