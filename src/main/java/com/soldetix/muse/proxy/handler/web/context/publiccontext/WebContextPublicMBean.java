/*
 * Holds the JMX model MBean metadata that WebContextPublic.registerMBean hands to
 * ProxyMBeanUtil.registerModelMBean, with the public context itself as the managed object. Every
 * getter and operation named here must therefore exist on that context as a public, no-argument,
 * String-returning method. Its content mirrors the not-found context's metadata: two read-only
 * attributes and five informational operations, with no constructors and no notifications.
 */
package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.muse.proxy.handler.web.context.WebContextMBean;

import javax.management.MBeanOperationInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Extends WebContextMBean and adds no methods; the constant below is implicitly static and final
 * and is shared by every public context registration.
 */
public interface WebContextPublicMBean extends WebContextMBean {

    /**
     * NAME and DESCRIPTION are readable, not writable and not is-getters, and each descriptor's
     * getMethod points at an operation further down. A RequiredModelMBean looks the getMethod up
     * among these operations, so a descriptor whose getMethod has no matching operation entry
     * cannot be read. The remaining operations return the authentication relations, file sets and
     * MIME mappings as Strings. All of them have a null signature and INFO impact, so they take no
     * arguments and only read state. The closing null leaves the MBean descriptor at its default.
     */
    public static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport( "WebContextPublic",
        "It implements the actions specific for the Public web context",
        // Attributes
        new ModelMBeanAttributeInfo[] { 
            new ModelMBeanAttributeInfo("NAME", 
                                        "java.lang.String", 
                                        "The name of this web context.", 
                                        true, 
                                        false, 
                                        false, 
                                        new DescriptorSupport(new String[] {"name=NAME", "descriptorType=attribute","getMethod=getName"})),
            new ModelMBeanAttributeInfo("DESCRIPTION", 
                                        "java.lang.String", 
                                        "The description of this web context.", 
                                        true, 
                                        false, 
                                        false,
                                        new DescriptorSupport(new String[] {"name=DESCRIPTION", "descriptorType=attribute","getMethod=getDescription"}))
        }, 
        // Constructors
        new ModelMBeanConstructorInfo[] {},
        // Methods (operations)
        new ModelMBeanOperationInfo[] { 
            new ModelMBeanOperationInfo("getName", 
                                        "Retrieves the name of this web context.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO), 
            new ModelMBeanOperationInfo("getDescription", 
                                        "Retrieves the description of this web context.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("getWebModuleAuthenticationRelations", 
                                        "Retrieves the list of web module authentication relations as a String.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("getFileSets", 
                                        "Retrieves the file sets defined for this web context as a String.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("getMimeMappings", 
                                        "Retrieves the MIME Mappings defined for this web context as a String.", 
                                        null, 
                                        "java.lang.String", 
                                        MBeanOperationInfo.INFO)
        },
        // Notifications
        new ModelMBeanNotificationInfo[0], 
        null
    );    
}
