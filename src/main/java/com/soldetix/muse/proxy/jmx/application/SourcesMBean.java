package com.soldetix.muse.proxy.jmx.application;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Title:        SourcesMBean
 * Description:  Interface containing the ModelMBeanInfo Object that provides the needed static meta-data for the 'Sources' MBean
 * Interface containing the Management Interface object for the ME's {@link SourcesMBean}.
 */
public interface SourcesMBean {

	/**
	*	The ModelMBeanInfo Object that provides the needed static meta-data for the 'Sources' MBean
	*/
	ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
	 		"Sources",
			"It implements the actions specific for the Sources Data of this Application Web Module.",
			new ModelMBeanAttributeInfo[]{},
			new ModelMBeanConstructorInfo[]{},
			new ModelMBeanOperationInfo[]{
				new ModelMBeanOperationInfo(
					"getSources",
					"Retrieves the list of Source Data objects, as a String, defined for a certain Application Web Module.",
					null,
					"java.lang.String",
					ModelMBeanOperationInfo.INFO
				),
				new ModelMBeanOperationInfo(
					"getSourceByIdentifier",
					"Retrieves a certain Source Data object, as a String, specified by the given identifier, for a certain Application Web Module.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo(
							"sourceDataIdentifier",
							"java.lang.String",
							"The identifier of the Source Data to be retrieved.")
					},
					"java.lang.String",
					ModelMBeanOperationInfo.INFO
				),
				new ModelMBeanOperationInfo(
					"getSourceConfigurationFileByIdentifier",
					"Retrieves the configuration file of a Source specified by the given identifier as a String.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo(
							"sourceIdentifier",
							"java.lang.String",
							"The identifier of the Source for which the configuration file will be retrieved.")
					},
					"java.lang.String",
					ModelMBeanOperationInfo.INFO
				)
			},
			new ModelMBeanNotificationInfo[]{},
			null
	);


	// OPERATIONS

	/**
	* Retrieves the list of Source Data objects, as a String, defined for a certain Application Web Module.
	*
	* @return           the String containing the list of Source Data objects (displayed using a specific stylesheet)
	* @throws Exception if an error occurs during the operation. Its message contains the cause.
	*/
	String getSources() throws Exception;

	/**
	* Retrieves a certain Source Data object, as a String, specified by the given identifier, for a certain Application Web Module.
	*
	* @param sourceDataIdentifier  the identifier of the Source Data object to be retrieved
	* @return           the String containing the Source Data (displayed using a specific stylesheet)
	* @throws Exception if an error occurs during the operation. Its message contains the cause.
	*/
	String getSourceByIdentifier( String sourceDataIdentifier) throws Exception;

	/**
	* Retrieves the configuration file of a Source specified by the given identifier as a String.
	*
	* @param sourceIdentifier  the identifier of the Source for which the configuration file will be retrieved
	* @return           the String containing the Source configuration file
	* @throws Exception if an error occurs during the operation. Its message contains the cause.
	*/
	String getSourceConfigurationFileByIdentifier( String sourceIdentifier) throws Exception;
}
