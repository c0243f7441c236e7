package com.soldetix.muse.proxy.handler.web.context.application.conf;

import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.util.Map;

/**
 * This abstract class groups most common information necessary for the Data Module configuration. 
 */
public abstract class DataModulesHandler extends DataHandler {
	private DataModulesData dataModulesData = null;
	/**
	 * Filled by the loader from the DATA_MODULES_HANDLER/PARAMETERS entries before load() runs;
	 * subclasses read CONFIGURATION_FILE from here.
	 */
	private Map<String, Object> configurationParameters = null;
	/**
	 * Set by the loader before load() runs, so subclasses can resolve variables in configured
	 * paths against this context.
	 */
	private WebContext parentWebContext = null;
	
	/**
	 * Constructor for the DataModulesHandler class reference variable.
	 *
	 * @param dataModulesData reference variable to the DataModulesData instance containing the configuration parameters loaded from Application Context Configuration.
	 */	
	public DataModulesHandler(DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	} // end of constructor
	
	/**
	 * Returns the DataModulesData instance containing the configuration parameters 
	 * loaded from Application Context Configuration. 
	 * 
	 * @return the DataModulesData instance containing the configuration parameters 
	 * loaded from Application Context Configuration.
	 */
	public DataModulesData getDataModulesData() {
		return this.dataModulesData;
	}
	
	/**
	 * Sets the DataModulesData instance containing the configuration parameters 
	 * loaded from Application Context Configuration.
	 * 
	 * @param dataModulesData reference to DataModulesData class containing the configuration parameters 
	 * loaded from Application Context Configuration.
	 */
	public void setDataModulesData(DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	}
	
	/**
	 * Returns a map containing the non NULL values with key name represented 
	 * by the Module Configuration parameter names and key content represented by Module Configuration parameter values. 
	 * 
	 * @return a map containing the non NULL values with key name represented 
	 * by the Module Configuration parameter names and key content represented by Module Configuration parameter values. 
	 */
	public Map<String, Object> getConfigurationParameters() {
		return this.configurationParameters;
	}
	
	/**
	 * Returns the value corresponding to the processed parameter.
	 *  
	 * @param parameterName parameter name processed.
	 * @return the value corresponding to the processed parameter.
	 */
	public Object getConfigurationParameter(String parameterName) {
		// A null name gives null without consulting the map.
		if (parameterName == null) return null;
		// Requires setConfigurationParameters to have been called first; no map is created here.
		return this.configurationParameters.get(parameterName);
	}
	
	/**
	 * Sets a map containing the non NULL values with key name represented 
	 * by the Module Configuration parameter names and key content represented by Module Configuration parameter values. 
	 * 
	 * @param configurationParameters a map containing the non NULL values with key name represented 
	 * by the Module Configuration parameter names and key content represented by Module Configuration parameter values.  
	 */
	public void setConfigurationParameters(Map<String, Object> configurationParameters) {
		this.configurationParameters = configurationParameters;
	}
	
	/**
	 * Returns the WebContext instance that the DataModulesHandler handles mappings.
	 *
	 * @return the WebContext instance that the DataModulesHandler handles mappings.
	 */
	public WebContext getParentWebContext() {
		return this.parentWebContext;
	}
	
	/**
	 * Sets the WebContext instance that the DataModulesHandler handles mappings.
	 *
	 * @param parentWebContext the WebContext instance that the DataModulesHandler handles mappings.
	 */
	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}
	
} // end of DataModulesHandler class
