package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.muse.proxy.handler.web.context.WebModuleMBean;

import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * This interface represents the management specification of the Web Module Tiny URL Generator. In
 * conformance with the JMX specification it creates the MBean for this class (based on this interface)
 * and registers it with the MBeanServer in order to be managed at runtime.
 *
 */
public interface WebModuleTinyURLGeneratorMBean extends WebModuleMBean {

      /**
     * Representation of the current web module MBean.
     */
    ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport("WebModuleTinyURLGenerator",
    "It implements the actions specific for the 'TinyURLGenerator' web module",
    new ModelMBeanAttributeInfo[] {
            new ModelMBeanAttributeInfo("IDENTIFIER", "java.lang.String",
            "The identifier of this web module.",
            true, false, false, new DescriptorSupport(
            "name=IDENTIFIER",
            "descriptorType=attribute",
            "getMethod=getIdentifier")),

            new ModelMBeanAttributeInfo("DESCRIPTION", "java.lang.String",
            "The description of this web module.",
            true, false, false, new DescriptorSupport(
            "name=DESCRIPTION",
            "descriptorType=attribute",
            "getMethod=getDescription")),

            new ModelMBeanAttributeInfo("ROOT_PATH", "java.lang.String",
            "The root path associated with this web module. It makes the web module aware of its URL.",
            true, false, false, new DescriptorSupport(
            "name=ROOT_PATH",
            "descriptorType=attribute",
            "getMethod=getRootPath")),

            new ModelMBeanAttributeInfo("JAAS_CONTEXT", "java.lang.String",
            "The JAAS context to be used in the request authentication process, by this particular web module.",
            true, false, false, new DescriptorSupport(
            "name=JAAS_CONTEXT",
            "descriptorType=attribute",
            "getMethod=getJAASContext")),

            new ModelMBeanAttributeInfo("JAAS_USER_GROUP", "java.lang.String",
            "The JAAS user group to be used in the request authentication process.",
            true, false, false, new DescriptorSupport(
            "name=JAAS_USER_GROUP",
            "descriptorType=attribute",
            "getMethod=getJAASUserGroup")),

            new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_NAME", "java.lang.String",
            "The default JAAS user name to be used. In case no other JAAS user name is specified by the request, this is the JAAS user name that will be used in the authentication process.",
            true, false, false, new DescriptorSupport(
            "name=DEFAULT_JAAS_USER_NAME",
            "descriptorType=attribute",
            "getMethod=getDefaultJAASUserName")),

            new ModelMBeanAttributeInfo("DEFAULT_JAAS_USER_PASSWORD", "java.lang.String",
            "The default JAAS user password to be used. In case no other JAAS user password is specified by the request, this is the JAAS user password that will be used in the authentication process.",
            true, false, false, new DescriptorSupport(
            "name=DEFAULT_JAAS_USER_PASSWORD",
            "descriptorType=attribute",
            "getMethod=getDefaultJAASUserPassword")),

            new ModelMBeanAttributeInfo("TINY_URL_CONFIGURATION_FILE", "java.lang.String",
            "The path of the configuration file that defines settings with regard to the Tiny URLs behavior.",
            true, false, false, new DescriptorSupport(
            "name=TINY_URL_CONFIGURATION_FILE",
            "descriptorType=attribute",
            "getMethod=getTinyURLConfigurationFile"))
},
new ModelMBeanConstructorInfo[] {},
new ModelMBeanOperationInfo[] {
            new ModelMBeanOperationInfo("getIdentifier",
            "Retrieves the name of this web module.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getDescription",
            "Retrieves the description of this web module.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getRootPath",
            "Retrieves the path of this web module.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getJAASContext",
            "Retrieves the JAAS context to be used in the request authentication process, by this particular web module.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getJAASUserGroup",
            "Retrieves the JAAS user group to be used in the request authentication process.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getDefaultJAASUserName",
            "Retrieves the default JAAS user name to be used. In case no other JAAS user name is specified by the request, this is the JAAS user name that will be used in the authentication process.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getDefaultJAASUserPassword",
            "Retrieves the default JAAS user password to be used. In case no other JAAS user password is specified by the request, this is the JAAS user password that will be used in the authentication process.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO),

            new ModelMBeanOperationInfo("getTinyURLConfigurationFile",
            "Retrieves the path of the configuration file that defines settings with regard to the TinyURLs behavior.",
            null, "java.lang.String", ModelMBeanOperationInfo.INFO)
},

new ModelMBeanNotificationInfo[] {
},
null);

    // ************************************************************************
    // JMX attributes
    // ************************************************************************

    /**
     * Retrieves the root path associated with this web module.
     *
     * @return the root path associated with this web module.
     */
    String getRootPath();

    /**
     * Retrieves the JAAS context to be used in the request authentication process, by this particular web module.
     *
     * @return the JAAS context of this web module.
     */
    String getJAASContext();

    /**
     * Retrieves the JAAS user group to be used in the request authentication process.
     *
     * @return the JAAS user group.
     */
    String getJAASUserGroup();

    /**
     * Retrieves the default JAAS user name to be used in the authentication process.
     *
     * @return the default JAAS user name.
     */
    String getDefaultJAASUserName();

    /**
     * Retrieves the default JAAS user password to be used in the authentication process.
     *
     * @return the default JAAS user password.
     */
    String getDefaultJAASUserPassword();

    /**
     * Retrieves the path of the configuration file that defines settings with regard to the Tiny URLs behavior.
     *
     * @return the path of the configuration file that defines settings with regard to the Tiny URLs behavior.
     */
    String getTinyURLConfigurationFile();

}
