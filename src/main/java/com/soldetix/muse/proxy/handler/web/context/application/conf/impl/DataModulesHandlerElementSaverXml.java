package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import org.w3c.dom.Element;

/**
 * This class implements saving data into /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/ branch from Application Context Configuration.
 */
public class DataModulesHandlerElementSaverXml {
	/**
	 * Back reference to the handler whose data is to be written.
	 */
	private DataModulesHandlerElementHandlerXml parent = null;
	
	/**
	 * Constructor for the DataModulesHandlerElementSaverXml class reference variable.
	 * 
	 * @param dataModulesHandlerElementHandlerXml DataModulesHandlerElementHandlerXml instance that will save data into Application Context Configuration
	 */
	public DataModulesHandlerElementSaverXml (DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandlerXml) {
		this.parent = dataModulesHandlerElementHandlerXml;
	}
	
	/**
	 * Saves the Data Module specific configuration information 
	 * into Application Context Configuration available in the /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/ branch.
	 * <p>DATA_MODULES_HANDLER node contains</p>
	 * <ul>
	 * <li>CLASS class name which implements Data Module logic</li>
     * <li>PARAMETERS Data Module Configuration</li>
	 * </ul>
	 * 
	 * @param element the source element to get the data from Application Context Configuration.
	 */
	public void save(Element element) {
		/* TO DO */
	} // end save method
	
} // end DataModulesHandlerElementSaverXml class
