package com.soldetix.muse.proxy.handler.web.context.services;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 *	This interface represents the required actions for managing the TinyURL Configuration through JMX.
 */
public interface TinyURLConfigurationMbean{

	/**
	 * The Java Model MBean Info, which represents the management interface of this MBean
	 */
	public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
		"TinyURLConfiguration",    // name
		"It implements actions with regard to the TinyURL Configuration",
		new ModelMBeanAttributeInfo[]	{
			new ModelMBeanAttributeInfo(
				"TINY_URLS_DIRECTORY", // name 
				"java.lang.String", 
				"The path of the directory where the TinyURLs are stored.",
				true,  
				false,
				false,                                
				new DescriptorSupport(
					"name=TINY_URLS_DIRECTORY",
					"descriptorType=attribute",
					"getMethod=getTinyURLsDirectory"
				)
			),
			new ModelMBeanAttributeInfo(
				"TINY_URLS_TIMEOUT", // name 
				"long", 
				"The timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.",
				true,  
				true, 
				false,                                
				new DescriptorSupport(
					"name=TINY_URLS_TIMEOUT",
					"descriptorType=attribute",
					"getMethod=getTinyURLsTimeout",
        		    	"setMethod=setTinyURLsTimeout"
				)
			)
		}, 
		new ModelMBeanConstructorInfo[]	{	
		}, 
		new ModelMBeanOperationInfo[] {
 			new ModelMBeanOperationInfo( 
 				"saveToDisk", 
 				"Saves the current TinyURL Configuration to the disk.", 
 				null,  
 				"void",  
	 			ModelMBeanOperationInfo.INFO
	 		),
			new ModelMBeanOperationInfo( 
				"getTinyURLsDirectory", 
				"Retrieves the path of the directory where the TinyURLs are stored.", 
				null,  
				"java.lang.String",  
				ModelMBeanOperationInfo.INFO
			),
			new ModelMBeanOperationInfo( 
				"getTinyURLsTimeout", 
				"Retrieves the timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.", 
				null,  
				"long",  
				ModelMBeanOperationInfo.INFO
			),
 			new ModelMBeanOperationInfo( 
 				"setTinyURLsTimeout", 
 				"Specifies the timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.", 
 				new MBeanParameterInfo[] {
		    		new MBeanParameterInfo(
		    			"tinyURLsTimeout",
		    			"long",
		    			"The timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.",
		    			null
		    		)
		    	},   
 				"void",  
	 			ModelMBeanOperationInfo.INFO
	 		)
		},
		new ModelMBeanNotificationInfo[] {	
		},
		null
	);
	
	/**
	 * Saves the current TinyURL Configuration to the disk.
	 */
	public void saveToDisk();

	/**
	 * Retrieves the path of the directory where the TinyURLs are stored.
	 */
	public String getTinyURLsDirectory();

	/**
	 * Retrieves the timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.
	 */
	public long getTinyURLsTimeout();

	/**
	 * Specifies the timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.
	 * @param tinyURLsTimeout the timeout value, in milliseconds, after the last access to a TinyURL, before removing it from the TinyURLs directory.
	 */
	public void setTinyURLsTimeout(long tinyURLsTimeout);
	
}
