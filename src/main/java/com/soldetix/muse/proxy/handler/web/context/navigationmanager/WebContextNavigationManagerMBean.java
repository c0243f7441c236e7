package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.muse.proxy.handler.web.context.WebContextMBean;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * MBean for WebContextNavigationManager.
 */
public interface WebContextNavigationManagerMBean extends WebContextMBean {
    /**
     * A MBeanInfo structure for the static interface.
     */
    static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
        // Class name
        "WebContextNavigationManager",

        // Description
        "It implements the actions specific for the Navigation Manager web context",

        // Attributes
        new ModelMBeanAttributeInfo[] {
            new ModelMBeanAttributeInfo(
                // Name
                "NAME",

                // Type
                "java.lang.String",

                // Description
                "The name of this web context.",

                // isReadable
                true,  // isWritable
                false, // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=NAME",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getName"
                )
            ),

            new ModelMBeanAttributeInfo(
                // Name
                "DESCRIPTION",

                // Type
                "java.lang.String",

                // Description
                "The description of this web context.",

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
                "AUTHENTICATION_TIMEOUT",

                // Type
                "long",

                // Description
                "The period of time, in milliseconds, while an authenticated user is still valid after the last authenticated web request for that user was made.",

                // isReadable
                true,  // isWritable
                true,  // isIs
                false, // Descriptor
                new DescriptorSupport(
                    // name
                    "name=AUTHENTICATION_TIMEOUT",

                    // descriptorType
                    "descriptorType=attribute",

                    // getMethod
                    "getMethod=getAuthenticationTimeout",

                    // setMethod
                    "setMethod=setAuthenticationTimeout"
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
            // This operation is used to store the configuration of the current WebContext in the corresponding config file.
            new ModelMBeanOperationInfo(
                // Name
                "saveToDisk",

                // Description
                "Saves the current web context configuration to the disk.",

                // Parameters
                null,

                // Return value
                "void",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getName()
            new ModelMBeanOperationInfo(
                // Name
                "getName",

                // Description
                "Retrieves the name of this web context.",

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
                "Retrieves the description of this web context.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // long getAuthenticationTimeout ()
            new ModelMBeanOperationInfo(
                // Name
                "getAuthenticationTimeout",

                // Description
                    "Retrieves the period of time, in milliseconds, while an authenticated user is " +
                    "still valid after the last authenticated web request for that user was made.",

                // Parameters
                null,

                // Return value
                "long",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // void setAuthenticationTimeout(long authenticationTimeout),
            new ModelMBeanOperationInfo(
                // Name
                "setAuthenticationTimeout",

                // Description
                    "Specifies the period of time, in milliseconds, while an authenticated user is " +
                    "still valid after the last authenticated web request for that user was made.",

                // Parameters
                new MBeanParameterInfo[] {
                    new MBeanParameterInfo(
                        // Name
                        "authenticationTimeout",

                        // Type
                        "long",

                        // Description
                        "The period of time, in milliseconds, while an authenticated user is " +
                        "still valid after the last authenticated web request for that user was made.",

                        // Descriptor
                        null
                    )
                },

                // Return value
                "void",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getWebModuleAuthenticationRelations ()
            new ModelMBeanOperationInfo(
                // Name
                "getWebModuleAuthenticationRelations",

                // Description
                "Retrieves the list of web module authentication relations as a String.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getFileSets ()
            new ModelMBeanOperationInfo(
                // Name
                "getFileSets",

                // Description
                "Retrieves the file sets defined for this web context as a String.",

                // Parameters
                null,

                // Return value
                "java.lang.String",

                // Impact
                ModelMBeanOperationInfo.INFO
            ),

            // java.lang.String getMimeMappings ()
            new ModelMBeanOperationInfo(
                // Name
                "getMimeMappings",

                // Description
                "Retrieves the MIME Mappings defined for this web context as a String.",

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
}
