package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.AuthenticationGroupsDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesGroupsDataModuleMapIndex;

/**
 * This class is responsible for loading and saving data modules configuration from file provided in 
 * ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE.
 */
public class DataModulesHandlerXml extends DataModulesHandler {
	/**
	 * Reset on each load and set again only once the file parses as XML.
	 */
	private ConfigurationFileMetadata configurationFileMetadata = null;
	private DataModulesLoaderXml dataModulesLoaderXml = null;
	private DataModulesSaverXml dataModulesSaverXml = null;

	/**
	 * Constructor for the DataModulesHandlerXml class reference variable, initializes the loader and the Saver 
	 * Xml instances.
	 * 
	 * @param dataModulesData the DataModulesData instance containing the configuration parameters loaded from 
	 * Application Context Configuration.
	 */
	public DataModulesHandlerXml(DataModulesData dataModulesData) {
		// The superclass keeps the data object that the loader fills with sources, groups and
		// defaults.
		super(dataModulesData);
		this.dataModulesLoaderXml = new DataModulesLoaderXml(this);
		this.dataModulesSaverXml = new DataModulesSaverXml(this);
	} // end of constructor
	
	/**
	 *  Loads the Data Modules configuration information 
	 * from the file provided in /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE
	 * from the Application Context Configuration.
	 * 
	 * @throws Exception error occurred while loading the data from CONFIGURATION_FILE
	 */
	@Override
	public void load() throws Exception {
		// CONFIGURATION_FILE must be a String; a missing entry reaches the loader as null and is
		// rejected there.
		String configurationFile = (String)this.getConfigurationParameter("CONFIGURATION_FILE");
		// Cleared first so metadata and data from an earlier load never survive a reload.
		this.configurationFileMetadata = null;
		this.getDataModulesData().setDefaultDataModuleType(null);
		this.getDataModulesData().setSources(new SourcesDataModuleMapIndex());
		this.getDataModulesData().setSourcesGroups(new SourcesGroupsDataModuleMapIndex());
		this.getDataModulesData().setAuthenticationGroups(new AuthenticationGroupsDataModuleMapIndex());
		this.dataModulesLoaderXml.load(configurationFile);
	} // end load method
	
	/**
	 * Saves the Data Modules configuration information 
	 * into the file provided in /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE
	 * from the Application Context Configuration.
	 * 
	 * @throws Exception error occurred while saving the data into Application Context Configuration.
	 */
	@Override
	public void save() throws Exception {
		this.dataModulesSaverXml.save();
	} // end save method
	
	/**
	 * Returns the DataModulesLoaderXml instance responsible for loading data modules configuration from file provided in 
	 * ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE.
	 * 
	 * @return the DataModulesLoaderXml instance responsible for loading data modules configuration from file provided in 
	 * ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE.
	 */
	public DataModulesLoaderXml getDataModulesLoaderXml() {
		return this.dataModulesLoaderXml;
	} // end getDataModulesLoaderXml method
	
	/**
	 * Returns the DataModulesSaverXml instance responsible for saving data modules configuration from file provided in 
	 * ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE.
	 * 
	 * @return the DataModulesSaverXml instance responsible for saving data modules configuration from file provided in 
	 * ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE.
	 */
	public DataModulesSaverXml getDataModulesSaverXml() {
		return this.dataModulesSaverXml;
	} // end getDataModulesSaverXml method

	/**
	 * Returns the ConfigurationFileMetadata instance having the metadata of data modules configuration file provided 
	 * in ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE. 
	 * 
	 * @return The ConfigurationFileMetadata instance having the metadata of data modules configuration file provided 
	 * in ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE.
	 */
	public ConfigurationFileMetadata getConfigurationFileMetadata() {
		return this.configurationFileMetadata;
	} // end getConfigurationFileMetadata method
	
	/**
	 * Sets the ConfigurationFileMetadata instance having the metadata of data modules configuration file provided 
	 * in ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE. 
	 * 
	 * @param configurationFileMetadata the ConfigurationFileMetadata instance having the metadata of data modules configuration file provided 
	 * in ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE.
	 */
	public void setConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata) {
		this.configurationFileMetadata = configurationFileMetadata;
	} // end setConfigurationFileMetadata method
	
} // end DataModulesHandlerXml class
