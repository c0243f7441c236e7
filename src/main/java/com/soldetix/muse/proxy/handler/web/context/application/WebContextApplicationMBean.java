/*
 * Describes, as a JMX ModelMBeanInfo constant, what an application web context exposes for
 * management: three attributes and nine operations, with no constructors and no notifications.
 * WebContextApplication passes this constant with itself to ProxyMBeanUtil.registerModelMBean.
 * Each attribute descriptor names its getMethod and, for the timeout, its setMethod; these names
 * must match operations listed in the same info, so renaming a method means changing both places.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.muse.proxy.handler.web.context.WebContextMBean;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Extends WebContextMBean; the object registered with this info must provide every method the
 * operations name, because a model MBean invokes them by name and type.
 */
public interface WebContextApplicationMBean extends WebContextMBean {

    /**
     * Implicitly public static final. NAME and DESCRIPTION are read-only strings;
     * AUTHENTICATION_TIMEOUT is a readable and writable long in milliseconds, backed by
     * getAuthenticationTimeout and setAuthenticationTimeout. Operations with a null signature take
     * no arguments, while setAuthenticationTimeout takes one long. Every operation is marked INFO
     * impact, including saveToDisk and setAuthenticationTimeout. Type names are written as
     * primitive names or fully qualified class names. The final null leaves ModelMBeanInfoSupport
     * to build a default MBean descriptor.
     */
    static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
            "WebContextApplication",
            "It implements the actions specific for the Application web context",
            new ModelMBeanAttributeInfo[]{
        new ModelMBeanAttributeInfo(
        "NAME",
        "java.lang.String",
        "The name of this web context.",
        true,
        false,
        false,
        new DescriptorSupport(
        "name=" + "NAME",
        "descriptorType=attribute",
        "getMethod=" + "getName")),
        new ModelMBeanAttributeInfo(
        "DESCRIPTION",
        "java.lang.String",
        "The description of this web context.",
        true,
        false,
        false,
        new DescriptorSupport(
        "name=" + "DESCRIPTION",
        "descriptorType=attribute",
        "getMethod=" + "getDescription")),
        new ModelMBeanAttributeInfo(
        "AUTHENTICATION_TIMEOUT",
        "long",
        "The period of time, in milliseconds, while an authenticated user "
        + "is still valid after the last authenticated web request for that user was made.",
        true,
        true,
        false,
        new DescriptorSupport(
        "name=" + "AUTHENTICATION_TIMEOUT",
        "descriptorType=attribute",
        "getMethod=" + "getAuthenticationTimeout",
        "setMethod=" + "setAuthenticationTimeout"))
    },
            new ModelMBeanConstructorInfo[]{},
            new ModelMBeanOperationInfo[]{
        new ModelMBeanOperationInfo(
        "saveToDisk",
        "Saves the current web context configuration to the disk.",
        null,
        "void",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "getName",
        "Retrieves the name of this web context.",
        null,
        "java.lang.String",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "getDescription",
        "Retrieves the description of this web context.",
        null,
        "java.lang.String",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "getAuthenticationTimeout",
        "Retrieves the period of time, in milliseconds, while an authenticated user "
        + "is still valid after the last authenticated web request for that user was made.",
        null,
        "long",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "setAuthenticationTimeout",
        "Specifies the period of time, in milliseconds, while an authenticated user "
        + "is still valid after the last authenticated web request for that user was made.",
        new MBeanParameterInfo[]{
            new MBeanParameterInfo(
            "authenticationTimeout",
            "long",
            "The period of time, in milliseconds, while an authenticated user "
            + "is still valid after the last authenticated web request for that user was made.",
            null)
        },
        "void",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "getWebModuleAuthenticationRelations",
        "Retrieves the list of web module authentication relations as a String.",
        null,
        "java.lang.String",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "getFileSets",
        "Retrieves the file sets defined for this web context as a String.",
        null,
        "java.lang.String",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "getMimeMappings",
        "Retrieves the MIME Mappings defined for this web context as a String.",
        null,
        "java.lang.String",
        MBeanOperationInfo.INFO),
        new ModelMBeanOperationInfo(
        "getContextActivationRules",
        "Retrieves the Context Activation Rules defined for this web context as a String.",
        null,
        "java.lang.String",
        MBeanOperationInfo.INFO)
    },
            new ModelMBeanNotificationInfo[]{},
            null);
}
