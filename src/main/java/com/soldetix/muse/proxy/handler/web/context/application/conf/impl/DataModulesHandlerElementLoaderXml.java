package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements loading of /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/ data from Application Context Configuration.
 */
public class DataModulesHandlerElementLoaderXml {
	/**
	 * The handler whose data object receives the class name, parameters and built DataModulesData.
	 */
	private DataModulesHandlerElementHandlerXml parent = null;
	
	/**
	 * Constructor for the DataModulesHandlerElementLoaderXml class reference variable.
	 * 
	 * @param dataModulesHandlerElementHandlerXml DataModulesHandlerElementHandlerXml instance that will load data from Application Context Configuration
	 */
	public DataModulesHandlerElementLoaderXml (DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandlerXml) {
		this.parent = dataModulesHandlerElementHandlerXml;
	}
	
	/**
	 * Loads the Data Module specific configuration information 
	 * from Application Context Configuration available in the /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/ branch.
	 * <p>DATA_MODULES_HANDLER node contains:</p>
	 * <ul>
	 * <li>CLASS class name which implements Data Module logic</li>
     * <li>PARAMETERS Data Module Configuration</li>
	 * </ul>
	 * 
	 * @param element the source element to get the data from Application Context Configuration.
	 * @throws Exception error occurred while loading the data from Application Context Configuration.
	 */
	public void load(Element element)  throws Exception {
		if (element == null) {
			throw new Exception("The \"/ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/\" element cannot be loaded since the element sent for loading is \"null\".");
		} // end if

		// Only element children count; text, whitespace and comment nodes between them are
		// skipped.
		Node currentNode = element.getFirstChild();
		
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if("CLASS".equals(currentNodeName)) {
					String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
					// An empty CLASS value is rejected at once; a missing CLASS element is caught
					// after the loop.
					if (nodeValue.length() == 0) {
						throw new IOException("The \"/ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/CLASS\" field contains an invalid value.");
				   	} // end if
				   	this.parent.getDataModulesHandlerElementData().setClassName(nodeValue);
				} else if("PARAMETERS".equals(currentNodeName)) {
					// PARAMETERS are collected into the shared data object and later handed to the
					// created handler.
					this.loadDataModulesLoaderParameters((Element)currentNode);
				} // end if, else if
			} // end if
			currentNode=currentNode.getNextSibling();
		} // end while
		
		// Checked after the loop so CLASS and PARAMETERS may appear in either order.
		String className = this.parent.getDataModulesHandlerElementData().getClassName();
		if (className == null) {
			throw new IOException("The \"/ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/CLASS\" field from Application Context Configuration is missing.");
		} // end if
		
		DataModulesData dataModulesData = new DataModulesData();
		DataModulesHandler dataModulesHandler = null;
		Class<DataModulesHandler> dataModulesHandlerClass = null;
		try {
			@SuppressWarnings("unchecked")
			Class<DataModulesHandler> loadClass = (Class<DataModulesHandler>)java.lang.Class.forName(className);
			dataModulesHandlerClass = loadClass;
		} 
		catch (java.lang.ClassNotFoundException exception)
		{
			throw new IOException("The \"/ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/CLASS\" field from Application Context Configuration contains a class \"" + className + "\" that cannot be loaded: " + exception.getMessage());
		}
		try {
			/** prepare parameters array **/
			@SuppressWarnings("rawtypes")
			Class[] intArgsClass = new Class[] { DataModulesData.class };
			Object[] initHandlerParameters = new Object[] { dataModulesData };

			// Needs a public constructor with exactly one DataModulesData parameter.
			Constructor<?> intArgsConstructor = dataModulesHandlerClass.getConstructor(intArgsClass);
			dataModulesHandler = (DataModulesHandler)intArgsConstructor.newInstance(initHandlerParameters);
		}
		catch (Exception exception)
		{
			throw new IOException("The \"/ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/CLASS\" field from Application Context Configuration contains a class \"" + className + "\" that cannot be instantiated: " + exception.getMessage());
		}
		// The data object and handler reference each other, linking them before the handler loads.
		dataModulesData.setDataModulesHandler(dataModulesHandler);
		// Parameters and parent context must be set before load(), since the handler reads them
		// while loading.
		dataModulesHandler.setConfigurationParameters(this.parent.getDataModulesHandlerElementData().getConfigurationParameters());
		dataModulesHandler.setParentWebContext(this.parent.getParentWebContext());
		dataModulesHandler.load();
		// The data is published only after load() succeeds, so a failing handler leaves the
		// previous value in place.
		this.parent.getDataModulesHandlerElementData().setDataModulesData(dataModulesData);
	} // end load method
	
	/**
	 * -----------------------------------------------------------------------------------------------------------------------------------
	 * This method loads ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS data from Application Context Configuration.
	 * -----------------------------------------------------------------------------------------------------------------------------------
	 * @param element the source element to get the data from Application Context Configuration
	 * @throws Exception error occurred while loading the data from ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS
	 */
	private void loadDataModulesLoaderParameters(Element element) throws Exception {
		Node currentNode = element.getFirstChild();
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);
				// Every element child becomes a parameter keyed by its tag name; repeated tags go
				// to addConfigurationParameter each time.
				this.parent.getDataModulesHandlerElementData().addConfigurationParameter(currentNodeName, currentNodeValue);
			} // end if
			currentNode=currentNode.getNextSibling();
		} // end while
	} // end loadDataModulesLoaderParameters method
	
} // end DataModulesHandlerElementLoaderXml class
