package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerElementHandlerXml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This object represents the model for the Data Modules Handler Element 
 * which will be used in the configuration for the data modules handler. 
 * It contains the Data Modules Handler Element Handler used to load 
 * the configuration from the underlying configuration facility.
 */
public class DataModulesHandlerElementData {
	/**
	 * Handler object associated with this model. It is used 
	 * to load configuration data associated with the model.
	 */
	private DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandler = null;
	
	/**
	 * Class name implementing this Data Modules Handler Element.
	 */
	private String className = null;
	
	/**
	 * The configuration parameters of this Data Modules Handler Element.
	 */
	private Map<String, Object> configurationParameters = null;
	
	/**
	 * Parent Data Modules Data object.
	 */
	private DataModulesData dataModulesData = null;

	/**
	 * Default constructor for the Data Modules Handler Element Data model.
	 */
	public DataModulesHandlerElementData() {
		// A LinkedHashMap keeps parameters in the order they were added, so iteration follows
		// insertion order.
		this.configurationParameters = new LinkedHashMap<String, Object>();
		// The handler is built with a reference back to this model, so it exists as soon as the
		// model does.
		this.dataModulesHandlerElementHandler = new DataModulesHandlerElementHandlerXml(this);
	}
	
	/**
	 * Gets the Data Modules Handler Element Handler object.
	 * 
	 * @return The Data Modules Handler Element Handler object.
	 */
	public DataModulesHandlerElementHandlerXml getDataModulesHandlerElementHandler() {
		return this.dataModulesHandlerElementHandler;
	}

	/**
	 * Sets a new reference to the Data Modules Handler Element Handler 
	 * object.
	 *  
	 * @param dataModulesHandlerElementHandler The new Data Modules
	 * Handler Element Handler object to be set into this model.
	 */
	public void setDataModulesHandlerElementHandler(DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandler) {
		this.dataModulesHandlerElementHandler = dataModulesHandlerElementHandler;
	}
	
	/**
	 * Retrieves the class name of the data modules handler element.
	 * 
	 * @return The data modules handler element class name.
	 */
	public String getClassName() {
		return this.className;
	}
	
	/**
	 * Sets the class name of this data modules handler element.
	 * 
	 * @param className The new class name of this data modules
	 * handler element.
	 */
	public void setClassName(String className) {
		this.className = className;
	}
	
	/**
	 * Gets a map with all the configuration parameters registered
	 * so far.
	 * 
	 * @return The configuration parameters map.
	 */
	public Map<String, Object> getConfigurationParameters() {
		// The map itself is returned. Entries added through it are visible to
		// getConfigurationParameter.
		return this.configurationParameters;
	}
	
	/**
	 * Sets a new value for the configuration parameters
	 * map.
	 * 
	 * @param configurationParameters The new value for the configuration
	 * parameters map.
	 */
	public void setConfigurationParameters(Map<String, Object> configurationParameters) {
		this.configurationParameters = configurationParameters;
	}
	
	/**
	 * Gets a certain configuration with the specific provided
	 * name. If a configuration with the specified name cannot be
	 * found a null value will be returned.
	 * 
	 * @param configurationParameterName The configuration parameter
	 * name whose value we want to retrieve.
	 * 
	 * @return A reference to the requested configuration parameter. 
	 * If the configuration parameter with the specified name cannot
	 * be found a null value will be returned.
	 */
	public Object getConfigurationParameter(String configurationParameterName) {
		// A null name returns null, the same as an unknown name, so callers cannot tell the two
		// cases apart from the result.
		if(configurationParameterName == null) {
			return null;
		}
		
		return this.configurationParameters.get(configurationParameterName);
	}
	
	/**
	 * Adds a new configuration parameter based on the provided name
	 * and value.
	 * 
	 * @param configurationParameterName The new configuration parameter
	 * name.
	 * @param configurationParameterValue The new configuration parameter
	 * value.
	 */
	public void addConfigurationParameter(String configurationParameterName, Object configurationParameterValue) {
		// Null names are ignored without notice. A repeated name replaces the earlier value and
		// keeps its original position in iteration order.
		if(configurationParameterName == null) {
			return;
		}
		
		// Null values are accepted, and getConfigurationParameter then returns null just as it
		// does for a missing name.
		this.configurationParameters.put(configurationParameterName, configurationParameterValue);
	}

	/**
	 * Gets the parent Data Modules Data.
	 * 
	 * @return The parent Data Modules Data.
	 */
	public DataModulesData getDataModulesData() {
		return this.dataModulesData;
	}

	/**
	 * Sets the parent Data Modules Data.
	 * 
	 * @param dataModulesData The parent Data Modules Data.
	 */
	public void setDataModulesData(DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	}
}
