package com.soldetix.muse.proxy.jmx.application;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Title:        SourcesGroupsMBean
 * Description:  Interface containing the ModelMBeanInfo Object that provides the needed static meta-data for the 'SourcesGroups' MBean
 * Interface containing the Management Interface object for the ME's {@link SourcesGroupsMBean}.
 */
public interface SourcesGroupsMBean {

	/**
	*	The ModelMBeanInfo Object that provides the needed static meta-data for the 'SourcesGroups' MBean
	*/
	ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
	 		"SourcesGroups",
			"It implements the actions specific for the Sources Groups Data of this Application Web Module.",
			new ModelMBeanAttributeInfo[]{},
			new ModelMBeanConstructorInfo[]{},
			new ModelMBeanOperationInfo[]{
				new ModelMBeanOperationInfo(
					"getSourcesGroups",
					"Retrieves the list of Sources Group Data objects, as a String, defined for a certain Application Web Module.",
					null,
					"java.lang.String",
					ModelMBeanOperationInfo.INFO
				),
				new ModelMBeanOperationInfo(
					"getSourcesGroupsByIdentifier",
					"Retrieves a certain Sources Group Data object, as a String, specified by the given identifier, for a certain Application Web Module.",
					new MBeanParameterInfo[]{
						new MBeanParameterInfo(
							"groupIdentifier",
							"java.lang.String",
							"The identifier of the Sources Group Data to be retrieved.")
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
	* Retrieves the list of Sources Group Data objects, as a String, defined for a certain Application Web Module.
	*
	* @return           the String containing the list of Sources Group Data objects (displayed using a specific stylesheet)
	* @throws Exception if an error occurs during the operation. Its message contains the cause.
	*/
	String getSourcesGroups() throws Exception;

	/**
	* Retrieves a certain Sources Group Data object, as a String, specified by the given identifier, for a certain Application Web Module.
	*
	* @param groupIdentifier  the identifier of the Sources Group Data object to be retrieved
	* @return           the String containing the Sources Group Data (displayed using a specific stylesheet)
	* @throws Exception if an error occurs during the operation. Its message contains the cause.
	*/
	String getSourcesGroupsByIdentifier( String groupIdentifier) throws Exception;
}
