/*
 * Holds the JMX model MBean metadata that WebModuleNotFound.registerMBean registers, with the
 * module itself as the managed object, under objectNameKey plus ",name=" and the module
 * identifier. It declares two read-only attributes and the two getters that back them, with no
 * constructors and no notifications.
 */
package com.soldetix.muse.proxy.handler.web.context.notfound;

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
 * Extends WebModuleMBean and contributes only the static, final metadata constant below, shared by
 * every not-found module registration.
 */
public interface WebModuleNotFoundMBean extends WebModuleMBean 
{

    /**
     * IDENTIFIER reads through getIdentifier and DESCRIPTION through getDescription, as their
     * descriptors' getMethod fields state. Each getter also appears in the operation list, because
     * a model MBean resolves an attribute read through a listed operation. Renaming either getter
     * means editing both entries. The operations have a null signature, so they take no arguments,
     * and INFO impact, so they only read. The final null requests a default MBean descriptor.
     */
    public static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport( "WebModuleNotFound",
        "It implements the actions specific for the 'notFound' web module",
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
                                        new DescriptorSupport(new String[] {"name=DESCRIPTION", "descriptorType=attribute","getMethod=getDescription"}))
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
                                        MBeanOperationInfo.INFO)
        },
        // Notifications
        new ModelMBeanNotificationInfo[0], 
        null
    );    
}
