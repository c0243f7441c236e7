package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One MAP of the data modules configuration: the data module type it serves, the class of the
 * handler and the handler's configuration parameters.
 */
public class DataModuleMap {
	/**
	 * The data module type (the MAP/TYPE value).
	 */
	private String type = null;

	/**
	 * Class name of the handler (the MAP/CLASS value).
	 */
	private String className = null;

	/**
	 * The configuration parameters (the MAP/PARAMETERS children), in document order.
	 */
	private Map<String, Object> configurationParameters = new LinkedHashMap<String, Object>();

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		// Stored as given; null is accepted.
		this.type = type;
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		// Stored as given; no check that the class exists is made here.
		this.className = className;
	}

	/**
	 * Returns the map itself; the handlers are given this map as their configuration parameters.
	 *
	 * @return The configuration parameters map.
	 */
	public Map<String, Object> getConfigurationParameters() {
		// No copy is made, so changes a handler makes through this map change this MAP's
		// parameters too.
		return this.configurationParameters;
	}

	/**
	 * Adds a configuration parameter; a repeated name replaces the earlier value.
	 *
	 * @param configurationParameterName The configuration parameter name.
	 * @param configurationParameterValue The configuration parameter value.
	 */
	public void addConfigurationParameter(String configurationParameterName, Object configurationParameterValue) {
		// In a LinkedHashMap a replaced name keeps its first position, so the order follows the
		// first occurrence of each name.
		this.configurationParameters.put(configurationParameterName, configurationParameterValue);
	}
}
