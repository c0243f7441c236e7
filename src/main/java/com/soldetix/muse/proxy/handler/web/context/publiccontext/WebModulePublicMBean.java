/*
 * Holds the JMX model MBean metadata for the public web module. WebModulePublic.registerMBean
 * registers it under objectNameKey plus ",name=" and the module identifier, with the module itself
 * as the managed object. Besides identifier and description it exposes the module's root path.
 * That is the value WebModulePublicLoaderXml passes to setRootPath when a PARAMETERS element
 * contains ROOT_PATH.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.handler.web.context.WebModuleMBean;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Extends WebModuleMBean; besides the metadata constant it declares getRootPath, so every
 * implementing module must supply the getter that the ROOT_PATH attribute reads.
 */
public interface WebModulePublicMBean extends WebModuleMBean {

    /**
     * The three attributes are read-only and not is-getters, and each descriptor's getMethod
     * matches an operation listed below. A model MBean resolves an attribute read through that
     * operation, so adding an attribute means adding both entries. The operations take no
     * arguments (null signature) and have INFO impact. The final null requests a default MBean
     * descriptor.
     */
    public static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport( "WebModulePublic",
        "It implements the actions specific for the 'public' web module",
        // Attributes
        new ModelMBeanAttributeInfo[] {
            new ModelMBeanAttributeInfo("IDENTIFIER", 
                                        "java.lang.String", 
                                        "The identifier of this web module.", 
                                        true, 
                                        false, 
                                        false, 
                                        new DescriptorSupport(new String[] {"name=IDENTIFIER", "descriptorType=attribute","getMethod=getIdentifier"})),
            new ModelMBeanAttributeInfo("DESCRIPTION", 
                                        "java.lang.String", 
                                        "The description of this web module.", 
                                        true, 
                                        false, 
                                        false,
                                        new DescriptorSupport(new String[] {"name=DESCRIPTION", "descriptorType=attribute","getMethod=getDescription"})),
            new ModelMBeanAttributeInfo("ROOT_PATH", 
                                        "java.lang.String", 
                                        "The root path associated with this web module. It makes the web module aware of its URL.", 
                                        true, 
                                        false, 
                                        false,
                                        new DescriptorSupport(new String[] {"name=ROOT_PATH", "descriptorType=attribute","getMethod=getRootPath"}))
        }, 
        // Constructors
        new ModelMBeanConstructorInfo[] {},
        // Methods (operations)
        new ModelMBeanOperationInfo[] { 
            new ModelMBeanOperationInfo("getIdentifier", 
                                        "Retrieves the name of this web module.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO), 
            new ModelMBeanOperationInfo("getDescription", 
                                        "Retrieves the description of this web module.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO), 
            new ModelMBeanOperationInfo("getRootPath", 
                                        "Retrieves the path of this web module.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO)
        },
        // Notifications
        new ModelMBeanNotificationInfo[0], 
        null
    );
    
    /**
     * Declared here so the getRootPath operation named in the metadata is part of the compile-time
     * contract of every implementing module.
     */
    public String getRootPath();    
}
