package com.soldetix.muse.proxy.handler.web.context.application.conf.model;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * This interface defines the MBean specific operations for a
 * data model which holds data for the data modules in
 * the web application context handler.
 */
public interface DataModulesDataMBean {
	/**
	 * The Data Modules Data model mbean info.
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"DataModulesData", 
		"It implements the actions specific for the Data Modules Data.",
		new ModelMBeanAttributeInfo[]{
				new ModelMBeanAttributeInfo(
						"DEFAULT_DATA_MODULE_TYPE", 
						"java.lang.String", 
						"The default data module type. Will be used in case a specific data module type is not specified.", 
						true, 
						false, 
						false,  
						new DescriptorSupport(new String[]{
						 "name=DEFAULT_DATA_MODULE_TYPE",
						 "descriptorType=attribute",
						 "getMethod=getDefaultDataModuleType"
	})) }, 
		new ModelMBeanConstructorInfo[] {  }, 
		new ModelMBeanOperationInfo[] { 
				new ModelMBeanOperationInfo(
						"getDefaultDataModuleType",
						"Retrieves the default data module type. Will be used in case a specific data module type is not specified.",
						null,
						"java.lang.String",
						MBeanOperationInfo.INFO)
				,
				new ModelMBeanOperationInfo(
						"getSourcesIndex",
						"Retrieves the sources mapping index.",
						null,
						"java.lang.String",
						MBeanOperationInfo.INFO)
				,
				new ModelMBeanOperationInfo(
						"getSourcesGroupsIndex",
						"Retrieves the sources groups mapping index.",
						null,
						"java.lang.String",
						MBeanOperationInfo.INFO)
				,
				new ModelMBeanOperationInfo(
						"getAuthenticationGroupsIndex",
						"Retrieves the authentication groups mapping index.",
						null,
						"java.lang.String",
						MBeanOperationInfo.INFO)
		}, 
		new ModelMBeanNotificationInfo[] {  }, 
		null
	);
	
	/**
	 * The default data module type. A default type of module 
	 * which can be used and it is implicitly known which
	 * module to use. It is used in case a strict type
	 * is not specified for a specified operation. That operation
	 * will use the default data module type.
	 */
	public String getDefaultDataModuleType();
	
	/**
	 * Retrieves a string which represents the sources mapping 
	 * index.
	 * 
	 * @return A string which represents the the sources mapping 
	 * index.
	 */
	public String getSourcesIndex();
	/**
	 * Retrieves a string which represents the sources groups mapping 
	 * index.
	 * 
	 * @return A string which represents the the sources groups mapping 
	 * index.
	 */
	public String getSourcesGroupsIndex();
	/**
	 * Retrieves a string which represents the authentication groups mapping 
	 * index.
	 * 
	 * @return A string which represents the the authentication groups mapping 
	 * index.
	 */
	public String getAuthenticationGroupsIndex();
}
