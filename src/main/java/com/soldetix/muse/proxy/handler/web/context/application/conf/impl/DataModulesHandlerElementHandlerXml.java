package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.DataHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesHandlerElementData;

import org.w3c.dom.Element;

/**
 * This class is responsible for loading and saving /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/ data from Application Context Configuration.
 */
public class DataModulesHandlerElementHandlerXml extends DataHandler {
	/**
	 * Both helpers keep a back reference to this handler and read its data, parent context and
	 * element through it.
	 */
	private DataModulesHandlerElementLoaderXml dataModulesHandlerElementHandlerLoaderXml = null;
	private DataModulesHandlerElementSaverXml dataModulesHandlerElementHandlerSaverXml = null;
	private DataModulesHandlerElementData dataModulesHandlerElementData = null;
	private WebContext parentWebContext = null;
	/**
	 * Holds the element only between setSourceElement and load; load clears it afterwards.
	 */
	private Element sourceElement = null;

	/**
	 * Constructor for the DataModulesHandlerElementHandlerXml class reference variable.
	 * 
	 * @param dataModulesHandlerElementData reference variable to the DataModulesHandlerElementData instance to be populated with 
	 * the configuration information loaded from Application Context Configuration.
	 */
	public DataModulesHandlerElementHandlerXml(DataModulesHandlerElementData dataModulesHandlerElementData) {
		// Helpers are built before the data is set, but they only read it later through the
		// getter, so this order is harmless.
		this.dataModulesHandlerElementHandlerLoaderXml = new DataModulesHandlerElementLoaderXml(this);
		this.dataModulesHandlerElementHandlerSaverXml = new DataModulesHandlerElementSaverXml(this);
		this.setDataModulesHandlerElementData(dataModulesHandlerElementData);
	} // end of constructor

	/**
	 * Loads the Data Module specific configuration information 
	 * from Application Context Configuration available in the /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/ branch.
	 * <p>DATA_MODULES_HANDLER node contains:</p>
	 * <ul>
	 * <li>CLASS class name which implements Data Module logic</li>
     * <li>PARAMETERS Data Module Configuration</li>
	 * </ul>
	 * 
	 * @throws Exception error occurred while loading the data from Application Context Configuration.
	 */
	@Override
	public void load() throws Exception {
		// The element must be set first; a null element makes the loader throw.
		dataModulesHandlerElementHandlerLoaderXml.load(this.sourceElement);
		// Cleared after loading so the DOM subtree is not kept alive by this handler; a second
		// load without a new setSourceElement call fails.
		this.sourceElement = null;
	} // end load method
	
	/**
	 * Saves the Data Module specific configuration information into Application Context Configuration available in 
	 * the /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/ branch.
	 * <p>DATA_MODULES_HANDLER node contains:</p>
	 * <ul>
	 * <li>CLASS class name which implements Data Module logic</li>
     * <li>PARAMETERS Data Module Configuration</li>
	 * </ul>
	 * 
	 * @throws Exception error occurred while saving the data into Application Context Configuration.
	 */
	@Override
	public void save() throws Exception {
		// Receives null once load has run, because load clears the source element.
		dataModulesHandlerElementHandlerSaverXml.save(this.sourceElement);
	} // end save method
	
	/**
	 * Returns the DataModulesHandlerElementData instance to be populated with 
	 * the configuration information loaded from Application Context Configuration.
	 * 
	 * @return the DataModulesHandlerElementData instance to be populated with 
	 * the configuration information loaded from Application Context Configuration.
	 */
	public DataModulesHandlerElementData getDataModulesHandlerElementData() {
		return this.dataModulesHandlerElementData;
	}

	/**
	 * Sets the DataModulesHandlerElementData instance to be populated with 
	 * the configuration information loaded from Application Context Configuration.
	 * 
	 * @param dataModulesHandlerElementData DataModulesHandlerElementData instance to be populated with 
	 * the configuration information loaded from Application Context Configuration.
	 */
	public void setDataModulesHandlerElementData(
			DataModulesHandlerElementData dataModulesHandlerElementData) {
		this.dataModulesHandlerElementData = dataModulesHandlerElementData;
	}
	
	/**
	 * Returns the WebContext instance that the DataModulesHandlerElementHandlerXml handles mappings.
	 *
	 * @return the WebContext instance that the DataModulesHandlerElementHandlerXml handles mappings.
	 */
	public WebContext getParentWebContext() {
		return this.parentWebContext;
	} // end getParentWebContext method
	
	/**
	 * Sets the WebContext instance that the DataModulesHandlerElementHandlerXml handles mappings.
	 *
	 * @param parentWebContext the WebContext instance that the DataModulesHandlerElementHandlerXml handles mappings.
	 */
	public void setParentWebContext(WebContext parentWebContext) {
		this.parentWebContext = parentWebContext;
	}

	/**
	 * Sets the source element to get the data from Application Context Configuration.
	 * 
	 * @param sourceElement the source element to get the data from Application Context Configuration.
	 */
	public void setSourceElement(Element sourceElement) {
		this.sourceElement = sourceElement;
	} // end setSourceElement method

}// end class DataModulesHandlerElementHandlerXml
