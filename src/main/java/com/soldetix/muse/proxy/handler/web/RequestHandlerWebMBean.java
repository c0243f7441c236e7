package com.soldetix.muse.proxy.handler.web;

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
 * JMX Interface.
 */

public interface RequestHandlerWebMBean {

    /**
     * This is the internal structure representing all the MBean exported info for this class.
     * In it you can find the name assigned to elements, their styles, datatypes, description, etc.
     */
    public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
            "RequestHandlerWeb",
            "This class handles the requests addressed to the " + Constants.getProperty("PRODUCT_NAME") + " when it is running as a web server.",
            new ModelMBeanAttributeInfo[]{
                    new ModelMBeanAttributeInfo(
                            "CLIENT_SESSION_TIMEOUT",
                            "long",
                            "The timeout value, in milliseconds, after which a client session will be dumped from memory.",
                            true,
                            true,
                            false,
                            new DescriptorSupport(
                                    "name=CLIENT_SESSION_TIMEOUT",
                                    "descriptorType=attribute",
                                    "getMethod=getClientSessionTimeout",
                                    "setMethod=setClientSessionTimeout")),

                    new ModelMBeanAttributeInfo(
                            "AUTHENTICATION_TIMEOUT",
                            "long",
                            "The period of time, in milliseconds, while an authenticated user is still valid after the last authenticated web request for that user was made.",
                            true,
                            true,
                            false,
                            new DescriptorSupport(
                                    "name=AUTHENTICATION_TIMEOUT",
                                    "descriptorType=attribute",
                                    "getMethod=getAuthenticationTimeout",
                                    "setMethod=setAuthenticationTimeout"))
            },
            new ModelMBeanConstructorInfo[]{},
            new ModelMBeanOperationInfo[]{
                    new ModelMBeanOperationInfo(
                            "saveToDisk",
                            "Saves the current RequestHandlerWeb configuration to the disk.",
                            null,
                            "void",
                            ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo(
                            "getClientSessionTimeout",
                            "Retrieves the timeout value, in milliseconds, after which a client session will be dumped from memory.",
                            null,
                            "long",
                            ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo(
                            "setClientSessionTimeout",
                            "Specifies the timeout value, in milliseconds, after which a client session will be dumped from memory.",
                            new MBeanParameterInfo[]{
                                    new MBeanParameterInfo(
                                            "clientSessionTimeout",
                                            "long",
                                            "The timeout value, in milliseconds, after which a client session will be dumped from memory.",
                                            null)
                            },
                            "void",
                            ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo(
                            "getAuthenticationTimeout",
                            "Retrieves the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated web request for that user was made.",
                            null,
                            "long",
                            ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo(
                            "setAuthenticationTimeout",
                            "Specifies the period of time, in milliseconds, while an authenticated user is still valid after the last authenticated web request for that user was made.",
                            new MBeanParameterInfo[]{
                                    new MBeanParameterInfo(
                                            "authenticationTimeout",
                                            "long",
                                            "The period of time, in milliseconds, while an authenticated user is still valid after the last authenticated web request for that user was made.",
                                            null)
                            },
                            "void",
                            ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo(
                            "getRequestMappings",
                            "Retrieves all the Request Mapping definitions. A Request Mapping defines the rules by which a web request is processed.",
                            null,
                            "java.lang.String",
                            ModelMBeanOperationInfo.INFO),

                    new ModelMBeanOperationInfo(
                            "refreshApplications",
                            "Performs the action of refreshing the applications at this exact moment.",
                            null,
                            "java.lang.String",
                            ModelMBeanOperationInfo.INFO),
            },
            new ModelMBeanNotificationInfo[]{},
            null);

    /**
     * Saves the current {@link com.soldetix.muse.proxy.handler.web.RequestHandlerWeb} configuration to the disk.
     */
    public void saveToDisk();

    /**
     * Retrieves the timeout value, in milliseconds, after which a client session will be dumped from memory.
     *
     * @return the timeout value, in milliseconds, after which a client session will be dumped from memory
     * @see RequestHandlerWebConfiguration#getClientSessionTimeout()
     */
    public long getClientSessionTimeout();

    /**
     * Specifies the timeout value, in milliseconds, after which a client session will be dumped from memory.
     *
     * @param clientSessionTimeout the timeout value, in milliseconds, after which a client session will be dumped from memory
     * @see RequestHandlerWebConfiguration#setClientSessionTimeout(long)
     */
    public void setClientSessionTimeout(long clientSessionTimeout);

    /**
     * Retrieves the period of time, in milliseconds, while an authenticated
     * user is still valid after the last authenticated web request for that user was made.
     *
     * @return the period of time, in milliseconds, while an authenticated user is still valid
     * after the last authenticated web request for that user was made.
     * @see RequestHandlerWebConfiguration#getAuthenticationTimeout()
     */
    public long getAuthenticationTimeout();

    /**
     * Specifies the period of time, in milliseconds, while an authenticated
     * user is still valid after the last authenticated web request for that user was made.
     *
     * @param authenticationTimeout the period of time, in milliseconds, while an authenticated user is still valid
     *                              after the last authenticated web request for that user was made.
     * @see RequestHandlerWebConfiguration#setAuthenticationTimeout(long)
     */
    public void setAuthenticationTimeout(long authenticationTimeout);

    /**
     * Retrieves all the Request Mapping definitions. A Request Mapping
     * defines the rules by which a web request is processed.
     *
     * @return all the Request Mapping definitions (as an unstructured string)
     * @throws Exception if a problem occurs during the running of this method
     */
    public String getRequestMappings() throws Exception;

    /**
     * Performs the action of refreshing the applications at this exact moment.
     *
     * @return the result of the refresh operation
     * @throws Exception if a problem occurs during the running of this method
     */
    public String refreshApplications() throws Exception;

} // end of interface RequestHandlerWebMBean
