package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.muse.proxy.Constants;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * Management interface of the proxy handler; mBeanInfo describes the same attributes and
 * operations for a model MBean.
 */
public interface RequestHandlerProxyMBean {

    public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(

        "RequestHandlerProxy",
        "This class handles the requests addressed to the " + Constants.getProperty("PRODUCT_NAME") + " when it is running as a proxy server.",
        // attributes information
        new ModelMBeanAttributeInfo[] {

            new ModelMBeanAttributeInfo("AUTHENTICATION_TIMEOUT", "long", "The period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.", true, true, false, new DescriptorSupport("name=AUTHENTICATION_TIMEOUT", "descriptorType=attribute", "getMethod=getAuthenticationTimeout", "setMethod=setAuthenticationTimeout"))

        },
        // constructors information
        new ModelMBeanConstructorInfo[] {
        },
        // operations information
        new ModelMBeanOperationInfo[] {
            new ModelMBeanOperationInfo("saveToDisk", "Saves the current RequestHandlerProxy configuration to the disk.", null, "void", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("getAuthenticationTimeout", "Retrieves the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.", null, "long", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("setAuthenticationTimeout", "Specifies the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.",  new MBeanParameterInfo[] {
                    new MBeanParameterInfo("authenticationTimeout","long","The period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.",null)}, "void", ModelMBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("getRequestMappings", "Retrieves all the Request Mapping definitions. A Request Mapping defines the rules by which a proxy request is authenticated.", null,  "java.lang.String", ModelMBeanOperationInfo.INFO)
        },
        // notifications information
        new ModelMBeanNotificationInfo[] {
        },
        null
    );

    /**
     * Saves the current configuration to the disk.
     */
    public void saveToDisk();

    /**
     * Returns the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.
     * @return a long value representing the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.
     */
    public long getAuthenticationTimeout();

    /**
     * Specifies the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.
     * @param authenticationTimeout a long value representing the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated proxy request for that user was made.
     */
    public void setAuthenticationTimeout(long authenticationTimeout);

    /**
     * Retrieves all the Request Mapping definitions. A Request Mapping defines the rules by which a proxy request is authenticated.
     * @return a String value containing all the Request Mapping definitions.
     * @see RequestHandlerProxyConfiguration#getRequestMappings()
    */
    public String getRequestMappings();

}
