package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesSaverXml;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.jmx.application.AuthenticationGroups;
import com.soldetix.muse.proxy.jmx.application.Sources;
import com.soldetix.muse.proxy.jmx.application.SourcesGroups;

import java.io.IOException;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the model for the Data Modules which
 * will be used in a web application context.
 */
public class DataModulesData implements DataModulesDataMBean {
	/**
	 * The parent data modules handler.
	 */
	private DataModulesHandler dataModulesHandler = null;
	
	/**
	 * The default data module type. A default type of module 
	 * which can be used and it is implicitly known which
	 * module to use. It is used in case a strict type
	 * is not specified for a specified operation. That operation
	 * will use the default data module type.
	 */
	private String defaultDataModuleType = null;
	
	/**
	 * The authentication groups data module map index.
	 */
	private AuthenticationGroupsDataModuleMapIndex authenticationGroups = null;
	/**
	 * The sources groups data module map index.
	 */
	private SourcesGroupsDataModuleMapIndex sourcesGroups = null;
	/**
	 * The sources data module map index.
	 */
	private SourcesDataModuleMapIndex sources = null;
	
	/**
	 * Stores the current MBean registration name for this
	 * data model.
	 */
	private String mBeanRegistrationName = null;
	
	/**
	 * The default constructor for a data modules data object.
	 */
	public DataModulesData() {
		// All three indexes exist from construction, so the selected-map getters fail through
		// their own checks rather than on a null field, unless a setter replaced an index with
		// null.
		this.authenticationGroups = new AuthenticationGroupsDataModuleMapIndex();
		this.sourcesGroups = new SourcesGroupsDataModuleMapIndex();
		this.sources = new SourcesDataModuleMapIndex();
	}
	
	/**
	 * Gets the parent data modules handler.
	 * 
	 * @return The parent data modules handler.
	 */
	public DataModulesHandler getDataModulesHandler() {
		return this.dataModulesHandler;
	}

	/**
	 * Sets the parent data modules handler.
	 * 
	 * @param dataModulesHandler The parent data modules handler.
	 */
	public void setDataModulesHandler(DataModulesHandler dataModulesHandler) {
		this.dataModulesHandler = dataModulesHandler;
	}

	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesDataMBean#getDefaultDataModuleType()
	 */
	public String getDefaultDataModuleType() {
		return this.defaultDataModuleType;
	}

	/**
	 * Sets a new value for the default data module type which will
	 * be used in the case a specific data module type is not
	 * specified for an operation.
	 * 
	 * @param defaultDataModuleType New value for the default 
	 * data module type.
	 */
	public void setDefaultDataModuleType(String defaultDataModuleType) {
		this.defaultDataModuleType = defaultDataModuleType;
	}

	/**
	 * Gets the authentication groups data module map index.
	 * 
	 * @return The authentication groups data module map index. 
	 */
	public AuthenticationGroupsDataModuleMapIndex getAuthenticationGroups() {
		return this.authenticationGroups;
	}

	/**
	 * Sets the authentication groups data module map index. 
	 * 
	 * @param authenticationGroups The authentication groups 
	 * data module map index.
	 */
	public void setAuthenticationGroups(AuthenticationGroupsDataModuleMapIndex authenticationGroups) {
		this.authenticationGroups = authenticationGroups;
	}

	/**
	 * Gets the sources groups data module map index. 
	 * 
	 * @return The sources groups data module map index. 
	 */
	public SourcesGroupsDataModuleMapIndex getSourcesGroups() {
		return this.sourcesGroups;
	}

	/**
	 * Sets the sources groups data module map index. 
	 * 
	 * @param sourcesGroups The sources groups 
	 * data module map index.
	 */
	public void setSourcesGroups(SourcesGroupsDataModuleMapIndex sourcesGroups) {
		this.sourcesGroups = sourcesGroups;
	}

	/**
	 * Gets the sources data module map index.
	 * 
	 * @return The sources data module map index.
	 */
	public SourcesDataModuleMapIndex getSources() {
		return this.sources;
	}

	/**
	 * Sets the sources data module map index.
	 * 
	 * @param sources The sources data module map index.
	 */
	public void setSources(SourcesDataModuleMapIndex sources) {
		this.sources = sources;
	}
	
	/**
	 * Each of these three getters delegates to getSelectedDataModuleMap, so each throws
	 * IOException when no usable map is found.
	 */
	public DataModuleMap getSelectedAuthenticationGroupsMap() throws Exception {
		return this.getSelectedDataModuleMap(this.authenticationGroups);
	}
	
	public DataModuleMap getSelectedSourcesGroupsMap() throws Exception {
		return this.getSelectedDataModuleMap(this.sourcesGroups);
	}
	
	public DataModuleMap getSelectedSourcesMap() throws Exception {
		return this.getSelectedDataModuleMap(this.sources);
	}
	
	/**
	 * Resolves which map of an index is active. The index's own type takes precedence, and the
	 * default type is used only when the index type is null or empty. For example, an index type
	 * of "" with a default of "xml" selects the first map whose type equals "xml".
	 */
	private DataModuleMap getSelectedDataModuleMap(DataModuleMapIndex dataModuleMapIndex) throws Exception {
		// A null index, a null list and an empty list are all rejected before any type is
		// resolved.
		if(dataModuleMapIndex == null ||
		   dataModuleMapIndex.getDataModuleMapList() == null ||
		   dataModuleMapIndex.getDataModuleMapList().size() == 0) {
			throw new IOException("The provided Data Modules Mapping Index is null!");
		}
		
		if(dataModuleMapIndex.getDataModuleMapList() == null ||
		   dataModuleMapIndex.getDataModuleMapList().size() == 0) {
			throw new IOException("The provided Data Modules Mapping Index: \"" + dataModuleMapIndex.getDataModuleType() + "\" do not contain any map!");
		}
		
		String selectedType = this.defaultDataModuleType;
		if(dataModuleMapIndex.getDataModuleType() != null &&
		   dataModuleMapIndex.getDataModuleType().length() > 0) {
			selectedType = dataModuleMapIndex.getDataModuleType();
		}
		
		// With neither an index type nor a default there is nothing to match against, so this
		// fails rather than return an arbitrary map.
		if(selectedType == null ||
		   selectedType.length() == 0) {
			throw new IOException("The provided Data Modules Mapping Index: \"" + dataModuleMapIndex.getDataModuleType() + "\" do not contains a selected type and also we do not have a default type either!");
		}
		
		// The comparison is exact and case-sensitive. Maps with a null type are skipped, and the
		// first match in list order wins.
		for(int i = 0; i < dataModuleMapIndex.getDataModuleMapList().size(); i++) {
			DataModuleMap currentAuthenticationGroupsMap = dataModuleMapIndex.getDataModuleMapList().get(i);
			if(currentAuthenticationGroupsMap.getType() != null &&
			   currentAuthenticationGroupsMap.getType().equals(selectedType)) {
				return currentAuthenticationGroupsMap;
			}
		}
		
		throw new IOException("The provided Data Modules Mapping Index: \"" + dataModuleMapIndex.getDataModuleType() + "\" does not contain the map with the type selected!");
	}
	
	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
		// The name is kept so unregisterMBean can rebuild the same names. The child names extend
		// this string, so both methods must build them the same way.
		this.mBeanRegistrationName = rootObjectName + ",  name=" + "DataModulesData";
		
		// The model itself is registered first, then one child MBean per index, each wrapping this
		// object.
		ProxyMBeanUtil.registerModelMBean(mbeanServer, DataModulesDataMBean.mBeanInfo, this, this.mBeanRegistrationName);

		ProxyMBeanUtil.registerModelMBean(mbeanServer, Sources.mBeanInfo, new Sources(this), this.mBeanRegistrationName + ",   name=" + "Sources");
		ProxyMBeanUtil.registerModelMBean(mbeanServer, SourcesGroups.mBeanInfo, new SourcesGroups(this), this.mBeanRegistrationName + ",   name=" + "SourcesGroups");
		ProxyMBeanUtil.registerModelMBean(mbeanServer, AuthenticationGroups.mBeanInfo, new AuthenticationGroups(this), this.mBeanRegistrationName + ",   name=" + "AuthenticationGroups");
	}
	
	public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
		// Nothing has been registered yet, so there is nothing to remove.
		if(this.mBeanRegistrationName == null) {
			return;
		}
		
		// Each name here must match exactly the one built in registerMBean, or the call targets a
		// different name.
		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName);

		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName + ",   name=" + "Sources");
		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName + ",   name=" + "SourcesGroups");
		ProxyMBeanUtil.unregisterModelMBean(mbeanServer, this.mBeanRegistrationName + ",   name=" + "AuthenticationGroups");
	}
	
	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesDataMBean#getSourcesIndex()
	 */
	public String getSourcesIndex() {
		return this.applyStylesheetOnDataModulesDataAsXmlDocument("DataModulesDataSources.xsl");
	}
	
	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesDataMBean#getSourcesGroupsIndex()
	 */
	public String getSourcesGroupsIndex() {
		return this.applyStylesheetOnDataModulesDataAsXmlDocument("DataModulesDataSourcesGroups.xsl");
	}
	
	/**
	 * @see com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesDataMBean#getAuthenticationGroupsIndex()
	 */
	public String getAuthenticationGroupsIndex() {
		return this.applyStylesheetOnDataModulesDataAsXmlDocument("DataModulesDataAuthenticationGroups.xsl");
	}
	
	/**
	 * Serializes the current model into a fresh XML document through the XML saver. Returns null
	 * if saving fails, so callers can report an error string instead of throwing.
	 */
	private Document getDataModulesDataAsXmlDocument() {
		DataModulesHandlerXml dataModulesHandler = new DataModulesHandlerXml(this);
		DataModulesSaverXml dataModulesSaverXml  = new DataModulesSaverXml(dataModulesHandler);
		
		Document tmpDocument = ICEXmlUtil.createXmlDocument();
		
		dataModulesSaverXml.setDocument(tmpDocument);
		
		try {
			dataModulesSaverXml.save();
		}
		catch(Exception e) {
			return null;
		}
		
		Element savedElement = dataModulesSaverXml.getSavedElement();
		
		// The saved element becomes the document root only after a successful save.
		tmpDocument.appendChild(savedElement);
		
		return tmpDocument;
	}
	
	/**
	 * Used by the JMX index getters, which return text. Every failure path yields the fixed error
	 * message rather than an exception.
	 */
	private String applyStylesheetOnDataModulesDataAsXmlDocument(String stylesheetName) {
		Document dataModulesDataAsXmlDocument = this.getDataModulesDataAsXmlDocument(); 
		
		if(dataModulesDataAsXmlDocument == null) {
			return "Error applying stylesheet.";
		}
		
		// Requires the parent handler and its web context to be set. The stylesheet name is
		// resolved through the context's JMX stylesheet location.
		String stylesheetLocation = this.dataModulesHandler.getParentWebContext().getJmxStylesheetLocation(stylesheetName);
		String result = ProxyUtil.applyXSLtoString(
		                                    ICEXmlUtil.documentToString(dataModulesDataAsXmlDocument) ,
		                                    stylesheetLocation,
		                                    Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE
		                                   );

		if(result == null) {
			result = "Error applying stylesheet.";
		}
		
		return result;
	}
}
