package com.soldetix.muse.proxy.handler.web.context.root;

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
 * This is the exported interface for accessing (through JMX) specific properties of the 'root' web module.
 *
 * @see com.soldetix.muse.proxy.handler.web.context.WebModuleMBean
 */
public interface WebModuleRootMBean extends WebModuleMBean {

    /**
     * Metadata handed to the JMX server when this module is registered as a model MBean. Each
     * attribute is read-only (readable, not writable, not an "is" getter), and its descriptor's
     * getMethod must name an operation listed below. Renaming a getter therefore means changing
     * both the descriptor and the matching operation entry, or attribute reads will fail at
     * runtime. Only saveToDisk is exposed as an operation beyond the getters. No constructors or
     * notifications are published, and the trailing null leaves the MBean descriptor to its
     * default.
     */
    static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
                "WebModuleRoot",
                "It implements the actions specific for the 'root' web module",
                new ModelMBeanAttributeInfo[] {
                    new ModelMBeanAttributeInfo("IDENTIFIER", "java.lang.String", "The identifier of this web module.",
                        true, false, false,
                        new DescriptorSupport ("name=IDENTIFIER",
                                         "descriptorType=attribute",
                                         "getMethod=getIdentifier")
                        ),
                    new ModelMBeanAttributeInfo("DESCRIPTION", "java.lang.String", "The description of this web module.",
                        true, false, false,
                        new DescriptorSupport ("name=DESCRIPTION",
                                         "descriptorType=attribute",
                                         "getMethod=getDescription")
                        ),
                    new ModelMBeanAttributeInfo("ROOT_PATH",
                        "java.lang.String",
                        "The root path associated with this web module. It makes the web module aware of its URL.",
                        true, false, false,
                        new DescriptorSupport ("name=ROOT_PATH",
                                         "descriptorType=attribute",
                                         "getMethod=getRootPath")
                        ),
                    new ModelMBeanAttributeInfo("JAAS_CONTEXT",
                        "java.lang.String",
                        "The JAAS context to be used in the request authentication process, by this particular web module.",
                        true, false, false,
                        new DescriptorSupport ("name=JAAS_CONTEXT",
                                         "descriptorType=attribute",
                                         "getMethod=getJAASContext")
                        ),
                    new ModelMBeanAttributeInfo("JAAS_USER_GROUP",
                        "java.lang.String",
                        "The JAAS user group to be used in the request authentication process.",
                        true, false, false,
                        new DescriptorSupport ("name=JAAS_USER_GROUP",
                                         "descriptorType=attribute",
                                         "getMethod=getJAASUserGroup")
                        ),
                    new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_NAME",
                        "java.lang.String",
                        "The default JAAS user name to be used. In case no other JAAS user name is specified by the request, this is the JAAS user name that will be used in the authentication process.",
                        true, false, false,
                        new DescriptorSupport ("name=DEFAULT_JAAS_USER_NAME",
                                         "descriptorType=attribute",
                                         "getMethod=getDefaultJAASUserName")
                        )
                },
                new ModelMBeanConstructorInfo[] {},
                new ModelMBeanOperationInfo[] {
                     new ModelMBeanOperationInfo("saveToDisk", "Saves the current web module configuration to the disk.",
                          null, "void", MBeanOperationInfo.INFO),
                     new ModelMBeanOperationInfo("getIdentifier", "Retrieves the name of this web module.",
                          null, "java.lang.String", MBeanOperationInfo.INFO),
                     new ModelMBeanOperationInfo("getDescription", "Retrieves the description of this web module.",
                          null, "java.lang.String", MBeanOperationInfo.INFO),
                     new ModelMBeanOperationInfo("getRootPath", "Retrieves the path of this web module.",
                          null, "java.lang.String", MBeanOperationInfo.INFO),
                     new ModelMBeanOperationInfo("getJAASContext",
                          "Retrieves the JAAS context to be used in the request authentication process, by this particular web module.",
                          null, "java.lang.String", MBeanOperationInfo.INFO),
                     new ModelMBeanOperationInfo("getJAASUserGroup",
                          "Retrieves the JAAS user group to be used in the request authentication process.",
                          null, "java.lang.String", MBeanOperationInfo.INFO),
                     new ModelMBeanOperationInfo("getDefaultJAASUserName",
                          "Retrieves the default JAAS user name to be used. In case no other JAAS user name is specified by the request, this is the JAAS user name that will be used in the authentication process.",
                          null, "java.lang.String", MBeanOperationInfo.INFO)
                },
                new ModelMBeanNotificationInfo[] {},
                null);

    /**
      * Retrieves the path associated with this web module.
      *
      * @return The path associated with this web module.
      */
     public String getRootPath();

     /**
      * Retrieves the JAAS context to be used in the request authentication process, by this particular web module.
      *
      * @return The JAAS context to be used in the request authentication process, by this particular web module.
      */
     public String getJAASContext();

     /**
      * Retrieves the JAAS user group to be used in the request authentication process.
      *
      * @return The JAAS user group to be used in the request authentication process.
      */
     public String getJAASUserGroup();

     /**
      * Retrieves the default JAAS user name to be used. In case no other JAAS user name is
      * specified by the request, this is the JAAS user name that will be used in the
      * authentication process.
      *
      * @return The default JAAS user name to be used.
      */
     public String getDefaultJAASUserName();

}
