package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the activation rules of a web context: the server IP rules,
 * the URL rules and the expiry.
 */
public class WebContextActivationRules {
	/**
	 * The list of IPRules.
	 */
	private List<IPRule> serverIpRules = null;


	/**
	 * The list containing the URL rules of the Web Context.
	 */
	private List<String> urlRules = null;

	/**
	 * The expiry of the Web Context.
	 */
	private String expiry = null;
	

	/**
	 * The Handler used to load and save the activation rules from and to
	 * the configuration file of the Web Context.
	 */
	private WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = new WebContextActivationRulesElementHandlerXml(this);


	/**
	 * Both lists start empty and are never null; callers receive the lists themselves, not copies.
	 */
	public WebContextActivationRules() {
		serverIpRules = new ArrayList<IPRule>();
		urlRules = new ArrayList<String>();		
	}
	
	
	/**
	 * Returns the list containing the server IP rules of the Web Context.
	 */
	public List<IPRule> getServerIpRules() {
		return this.serverIpRules;
	}
	
	
	/**
	 * Returns the list containing the URL rules of the Web Context.
	 *
	 * @return The list of URL rules.
	 */
	public List<String> getUrlRules() {
		return this.urlRules;
	}
	
	

	/**
	 * The Handler used to load and save the Context Activation Rules from and to
	 * the configuration file of the Web Context.
	 */
	public WebContextActivationRulesElementHandlerXml getWebContextActivationRulesElementHandlerXml() {
		return this.webContextActivationRulesElementHandlerXml;
	}
	
	/**
	 * May be null when no expiry has been set.
	 */
	public String getExpiry() {
		return expiry;
	}
	
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}		
}
