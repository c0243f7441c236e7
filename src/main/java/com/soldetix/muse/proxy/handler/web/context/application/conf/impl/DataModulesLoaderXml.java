package com.soldetix.muse.proxy.handler.web.context.application.conf.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.HandledException;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.AuthenticationGroupsDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesDataModuleMapIndex;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.SourcesGroupsDataModuleMapIndex;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for loading Data Modules configuration information from file provided in
 * /ICE-CONFIG/WEB_MODULES/WEB_MODULE/PARAMETERS/DATA_MODULES_HANDLER/PARAMETERS/CONFIGURATION_FILE from Application Context Configuration.
 */
public class DataModulesLoaderXml {
    /**
     * Source of the configuration file path context and target for the parsed data and file
     * metadata.
     */
    private DataModulesHandlerXml parent = null;

    /**
     * Constructor for the DataModulesLoaderXml class
     * 
     * @param dataModulesHandlerXml
     *            DataModulesHandlerXml instance to store Data Modules configuration information.
     */
    public DataModulesLoaderXml (DataModulesHandlerXml dataModulesHandlerXml) {
        this.parent = dataModulesHandlerXml;
    }

    /**
     * Loads the Data Modules configuration information from <strong>configurationFile</strong> provided as parameter.
     * <p>
     * ICE-CONFIG node from <strong>configurationFile</strong> must contain:
     * </p>
     * <ul>
     * <li>SOURCES</li>
     * <li>SOURCES_GROUPS</li>
     * <li>AUTHENTICATION_GROUPS</li>
     * <li>DEFAULT_DATA_MODULE_TYPE - non mandatory if DATA_MODULE_TYPE is specified in SOURCES, SOURCES_GROUPS and
     * AUTHENTICATION_GROUPS branches.</li>
     * </ul>
     * 
     * @throws Exception
     *             error occurred while loading the data from CONFIGURATION_FILE
     */
	public void load(String configurationFilePath) throws Exception {
		if (configurationFilePath == null) {
			throw new HandledException("Invalid Data Modules configuration file: \"" + configurationFilePath + "\".");			
		} // end of if
		
		// Variables in the path are resolved through the parent web context, which must be set
		// before load.
		File configurationFile = new File(this.parent.getParentWebContext().resolveVariables(configurationFilePath));
		
		// Only existence is checked; a directory or unreadable file fails at parsing instead.
		if (configurationFile == null || (!configurationFile.exists())) {
			throw new HandledException("Invalid Data Modules configuration file: \"" + configurationFilePath + "\".");			
		} // end of if
		
		Document configurationDocument = null;
		try {
			// Parse errors are rewrapped as HandledException carrying the configured, unresolved
			// path.
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} // end of try
		catch(Exception exception) {
			throw new HandledException("Invalid \"" + configurationFilePath + "\" XML Data Modules configuration file: " + exception.getMessage());			
		} // end of catch
		
		// populate the metadata of the loaded configuration file
		this.parent.setConfigurationFileMetadata(ConfigurationFileMetadata.getConfigurationFileMetadata(configurationFile));
		
		Element documentRootElement = configurationDocument.getDocumentElement();
		// Metadata is recorded before parsing the content, so it is set even if validation of the
		// contents fails.
		this.parseRootElement(documentRootElement);
	} // end of load method
    
	/**
	 * ------------------------------------------------------------------------
	 * This method parse the ICE-CONFIG node for Data Module configuration file
	 * ------------------------------------------------------------------------
	 */
	private void parseRootElement(Element element) throws Exception {
		
		// Branches are accepted in any order; unknown elements are ignored.
		Node currentNode = element.getFirstChild();
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if("SOURCES".equals(currentNodeName)) {
					loadDataModuleMapIndex((Element)currentNode, this.parent.getDataModulesData().getSources());
				} else if("SOURCES_GROUPS".equals(currentNodeName)) {
					loadDataModuleMapIndex((Element)currentNode, this.parent.getDataModulesData().getSourcesGroups());
				} else if("AUTHENTICATION_GROUPS".equals(currentNodeName)) {
					loadDataModuleMapIndex((Element)currentNode, this.parent.getDataModulesData().getAuthenticationGroups());
				} else if("DEFAULT_DATA_MODULE_TYPE".equals(currentNodeName)) {
					// DEFAULT_DATA_MODULE_TYPE may be empty here; only a missing element leaves it
					// null.
					this.parent.getDataModulesData().setDefaultDataModuleType(ICEXmlUtil.getNodeValue(currentNode));
				} // end of if else  
			} // end of if
			currentNode=currentNode.getNextSibling();
		} // end of while
		
		// verify for mandatory fields
		String defaultDataModuleType = this.parent.getDataModulesData().getDefaultDataModuleType();
		
		SourcesDataModuleMapIndex sourcesDataModule = this.parent.getDataModulesData().getSources();
		// Catches a missing SOURCES branch: loadDataModuleMapIndex already rejects a present
		// branch with no MAP.
		if (sourcesDataModule.getDataModuleType() == null && (sourcesDataModule.getDataModuleMapList() == null || sourcesDataModule.getDataModuleMapList().isEmpty())) {
			throw new HandledException("The 'ICE-CONFIG/SOURCES' node is missing from the XML Data Modules configuration file.");			
		} // end of if
		// A branch without its own DATA_MODULE_TYPE takes the default, so afterwards every branch
		// has a non-null type.
		if (sourcesDataModule.getDataModuleType() == null) {
			if (defaultDataModuleType == null) {
				throw new HandledException("The 'ICE-CONFIG/SOURCES/DATA_MODULE_TYPE' node has an invalid value in the XML Data Modules configuration file and the 'ICE-CONFIG/DEFAULT_DATA_MODULE_TYPE' node is missing.");							
			} // end of if
			// populate the sources data modules with the defaultDataModuleType value
			sourcesDataModule.setDataModuleType(defaultDataModuleType);
		} // end of if

		SourcesGroupsDataModuleMapIndex sourcesGroupsDataModule = this.parent.getDataModulesData().getSourcesGroups();
		if (sourcesGroupsDataModule.getDataModuleType() == null && (sourcesGroupsDataModule.getDataModuleMapList() == null || sourcesGroupsDataModule.getDataModuleMapList().isEmpty())) {
			throw new HandledException("The 'ICE-CONFIG/SOURCES_GROUPS' node is missing from the XML Data Modules configuration file.");			
		} // end of if
		if (sourcesGroupsDataModule.getDataModuleType() == null) {
			if (defaultDataModuleType == null) {
				throw new HandledException("The 'ICE-CONFIG/SOURCES_GROUPS/DATA_MODULE_TYPE' node has an invalid value in the XML Data Modules configuration file and the 'ICE-CONFIG/DEFAULT_DATA_MODULE_TYPE' node is missing.");									
			} // end of if
			// populate the sources groups data modules with the defaultDataModuleType value
			sourcesGroupsDataModule.setDataModuleType(defaultDataModuleType);
		} // end of if
		
		AuthenticationGroupsDataModuleMapIndex authenticationGroupsDataModule = this.parent.getDataModulesData().getAuthenticationGroups();
		if (authenticationGroupsDataModule.getDataModuleType() == null && (authenticationGroupsDataModule.getDataModuleMapList() == null || authenticationGroupsDataModule.getDataModuleMapList().isEmpty())) {
			throw new HandledException("The 'ICE-CONFIG/AUTHENTICATION_GROUPS' node is missing from the XML Data Modules configuration file.");			
		} // end of if
		if (authenticationGroupsDataModule.getDataModuleType() == null) {
			if (defaultDataModuleType == null) {
				throw new HandledException("The 'ICE-CONFIG/AUTHENTICATION_GROUPS/DATA_MODULE_TYPE' node has an invalid value in the XML Data Modules configuration file and the 'ICE-CONFIG/DEFAULT_DATA_MODULE_TYPE' node is missing.");									
			} // end of if
			// populate the authentication groups data modules with the defaultDataModuleType value
			authenticationGroupsDataModule.setDataModuleType(defaultDataModuleType);
		} // end of if
	} // end of parseRootElement method

	/**
	 * ----------------------------------------------------
	 * This method load the SOURCES, the SOURCES_GROUPS and the AUTHENTICATION_GROUPS branch 
	 * ----------------------------------------------------
	 */
	private void loadDataModuleMapIndex(Element element, DataModuleMapIndex dataModuleMapIndex) throws Exception {
		// Shared by the three branches; MAP entries are appended to the given index in document
		// order.
		Node currentNode = element.getFirstChild();
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if("MAP".equals(currentNodeName)) {
					DataModuleMap dataModuleMap = new DataModuleMap();
					this.loadMap((Element)currentNode, dataModuleMap);
					dataModuleMapIndex.addDataModuleMapList(dataModuleMap);
				} else if("DATA_MODULE_TYPE".equals(currentNodeName)) {
					String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
					// An empty DATA_MODULE_TYPE is ignored, leaving the type null so the file
					// default applies.
					if (nodeValue.length() > 0) {
						dataModuleMapIndex.setDataModuleType(nodeValue);
					} // end of if
				} // end of if else  
			} // end of if
			currentNode=currentNode.getNextSibling();
		} // end of while
		
		// Each branch present needs at least one MAP, even when DATA_MODULE_TYPE is given.
		if (dataModuleMapIndex.getDataModuleMapList() == null || dataModuleMapIndex.getDataModuleMapList().isEmpty()) {
			throw new HandledException("The 'ICE-CONFIG/" + element.getNodeName() +"/MAP' node is missing from the XML Data Modules configuration file.");
		} // end of if
	} // end of loadDataModuleMapIndex method
	
	/**
	 * ----------------------------------------------------
	 * This method load a MAP from SOURCES, SOURCES_GROUPS or AUTHENTICATION_GROUPS branches 
	 * ----------------------------------------------------
	 */	
	private void loadMap(Element element, DataModuleMap dataModuleMap) throws Exception {
		Node currentNode = element.getFirstChild();
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				if("TYPE".equals(currentNodeName)) {
					String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
					if (nodeValue.length() == 0) {
					    // The element is a MAP, so its parent names the branch, e.g. SOURCES in
					    // the message.
					    String parentElementName = element.getParentNode().getNodeName();
						throw new HandledException("The 'ICE-CONFIG/"+ parentElementName + "/MAP/TYPE' node has an invalid value in the XML Data Modules configuration file.");
					} // end of if
					dataModuleMap.setType(nodeValue);
				} else if("CLASS".equals(currentNodeName)) {
					String nodeValue = ICEXmlUtil.getNodeValue(currentNode);
					if (nodeValue.length() == 0) {
                        String parentElementName = element.getParentNode().getNodeName();
						throw new HandledException("The 'ICE-CONFIG/"+ parentElementName+ "/MAP/CLASS' node has an invalid value in the XML Data Modules configuration file.");
					} // end of if
					dataModuleMap.setClassName(nodeValue);
				} else if("PARAMETERS".equals(currentNodeName)) {
					loadParameters((Element)currentNode, dataModuleMap);
				} // end of if else
			} // end of if
			currentNode=currentNode.getNextSibling();
		} // end of while

		// TYPE, CLASS and a non-empty PARAMETERS set are all required for every MAP.
		if (dataModuleMap.getType() == null) {
            String parentElementName = element.getParentNode().getNodeName();
			throw new HandledException("The 'ICE-CONFIG/" + parentElementName + "/MAP/TYPE' node is missing from the XML Data Modules configuration file.");
		} // end of if
		if (dataModuleMap.getClassName() == null) {
			String parentElementName = element.getParentNode().getNodeName();
			throw new HandledException("The 'ICE-CONFIG/" + parentElementName + "/MAP/CLASS' node is missing from the XML Data Modules configuration file.");
		} // end of if
		if (dataModuleMap.getConfigurationParameters() == null || dataModuleMap.getConfigurationParameters().isEmpty()) {
			String parentElementName = element.getParentNode().getNodeName();
			throw new HandledException("The 'ICE-CONFIG/" + parentElementName + "/MAP/PARAMETERS' node is missing from the XML Data Modules configuration file.");
		} // end of if
	} // end of loadMap method

	/**
	 * ----------------------------------------------------
	 * This method load the parameters from a MAP of a SOURCES, SOURCES_GROUPS or AUTHENTICATION_GROUPS branch 
	 * ----------------------------------------------------
	 */		
	private void loadParameters(Element element, DataModuleMap dataModuleMap) throws Exception {
		Node currentNode = element.getFirstChild();
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				String currentNodeName = currentNode.getNodeName();
				String currentNodeValue = ICEXmlUtil.getNodeValue(currentNode);
				// Each element child becomes a parameter keyed by its tag name; text, whitespace
				// and comment nodes are skipped.
				dataModuleMap.addConfigurationParameter(currentNodeName, currentNodeValue);
			} // end of if
			currentNode=currentNode.getNextSibling();
		} // end of while
	} // end of loadParameters method

} // end of DataModulesLoaderXml class
