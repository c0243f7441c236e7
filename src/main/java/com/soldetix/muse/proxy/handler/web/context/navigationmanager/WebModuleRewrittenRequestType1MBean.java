package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.handler.web.context.WebModuleMBean;

import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * MBean for WebModuleRewrittenRequestType1.
 */
public interface WebModuleRewrittenRequestType1MBean extends WebModuleMBean {
    /**
     * A MBeanInfo structure for the static interface.
     */
    static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
        // Class name
        "WebModuleRewrittenRequestType1",

        // Description
        "It implements the actions specific for the RewrittenRequestType1 web module",

        // Attributes
        new ModelMBeanAttributeInfo[] {
            new ModelMBeanAttributeInfo(
                // Name
                "IDENTIFIER",

                // Type
                "java.lang.String",

                // Description
                "The identifier of this web module.",

                // isReadable
                true,  // isWritable
                false, // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=IDENTIFIER",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getIdentifier"
                )
            ),

            new ModelMBeanAttributeInfo(
                // Name
                "DESCRIPTION",

                // Type
                "java.lang.String",

                // Description
                "The description of this web module.",

                // isReadable
                true,  // isWritable
                false, // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=DESCRIPTION",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getDescription"
                )
            ),

            new ModelMBeanAttributeInfo(
                // Name
                "JAAS_CONTEXT",

                // Type
                "java.lang.String",

                // Description
                "The JAAS context to be used in the request authentication process, by this particular web module.",

                // isReadable
                true,  // isWritable
                false, // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=JAAS_CONTEXT",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getJAASContext"
                )
            ),

            new ModelMBeanAttributeInfo(
                // Name
                "JAAS_USER_GROUP",

                // Type
                "java.lang.String",

                // Description
                "The JAAS user group to be used in the request authentication process.",

                // isReadable
                true,  // isWritable
                false, // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=JAAS_USER_GROUP",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getJAASUserGroup"
                )
            ),

            new ModelMBeanAttributeInfo(
                // Name
                "DEFAULT_JAAS_USER_NAME",

                // Type
                "java.lang.String",

                // Description
                "The default JAAS user name to be used. In case no other JAAS user name is specified by the request, " +
                "this is the JAAS user name that will be used in the authentication process.",

                // isReadable
                true,  // isWritable
                false, // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=DEFAULT_JAAS_USER_NAME",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getDefaultJAASUserName"
                )
            ),

            new ModelMBeanAttributeInfo(
                // Name
                "DEFAULT_JAAS_USER_PASSWORD",

                // Type
                "java.lang.String",

                // Description
                "The default JAAS user password to be used. In case no other JAAS user password is specified by the request, " +
                "this is the JAAS user password that will be used in the authentication process.",

                // isReadable
                true,  // isWritable
                false, // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=DEFAULT_JAAS_USER_PASSWORD",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getDefaultJAASUserPassword"
                )
            )
        },

        // Constructors
        new ModelMBeanConstructorInfo[] {
            /* Don't define any constructors, they would be misinterpreted as attributes. */
        },

        // Operations
        new ModelMBeanOperationInfo[] {
            // void saveToDisk (),
            // This operation is used to store the configuration of the current WebModule in the corresponding config file.
            new ModelMBeanOperationInfo(
                // Name
                "saveToDisk",

                // Description
                "Saves the current web module configuration to the disk.",

                // Parameters
                null,

                // Return value
                "void",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getIdentifier()
            new ModelMBeanOperationInfo(
                // Name
                "getIdentifier",

                // Description
                "Retrieves the name of this web module.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getDescription()
            new ModelMBeanOperationInfo(
                // Name
                "getDescription",

                // Description
                "Retrieves the description of this web module.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getJAASContext()
            new ModelMBeanOperationInfo(
                // Name
                "getJAASContext",

                // Description
                "Retrieves the JAAS context to be used in the request authentication process, by this particular web module.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getJAASUserGroup()
            new ModelMBeanOperationInfo(
                // Name
                "getJAASUserGroup",

                // Description
                "Retrieves the JAAS user group to be used in the request authentication process.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getDefaultJAASUserName ()
            new ModelMBeanOperationInfo(
                // Name
                "getDefaultJAASUserName",

                // Description
                    "Retrieves the default JAAS user name to be used. In case no other JAAS user name is specified by the request, " +
                    "this is the JAAS user name that will be used in the authentication process.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getDefaultJAASUserPassword ()
            new ModelMBeanOperationInfo(
                // Name
                "getDefaultJAASUserPassword",

                // Description
                    "Retrieves the default JAAS user password to be used. In case no other JAAS user password is specified by the request, " +
                    "this is the JAAS user password that will be used in the authentication process.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            )
        },

        // Notifications
        new ModelMBeanNotificationInfo[] {
            /* Don't define any notifications yet. */
        },

        // Descriptor
        null
    );


    /**
     * Retrieves the JAAS context to be used in the request authentication process, by this particular web module.
     *
     * @return a string representing the JAAS context to be used in the request authentication process, by this particular web module.
     */
    public String getJAASContext();


    /**
     * Retrieves the JAAS user group to be used in the request authentication process.
     *
     * @return the JAAS user group that is used for authenticating clients.
     */
    public String getJAASUserGroup();


    /**
     * Retrieves the default JAAS user name to be used. In case no other JAAS user name is specified by the request,
     * this is the JAAS user name that will be used in the authentication process.
     *
     * @return the default JAAS user name that will be used if no other JAAS user name is specified by the request.
     */
    public String getDefaultJAASUserName();


    /**
     * Retrieves the default JAAS user password to be used. In case no other JAAS user password is specified by the request,
     * this is the JAAS user password that will be used in the authentication process.
     *
     * @return the default JAAS user password to be used when no other JAAS user password is specified by the request.
     */
    public String getDefaultJAASUserPassword();
}
