/*
 * Declares the JMX management interface for authentication group data together with its model
 * MBean metadata. The three methods return strings, and mBeanInfo describes one readable
 * attribute, DEFAULT_AUTHENTICATION_GROUP, plus three operations with the same names as these
 * methods. The descriptors refer to the methods by name (for example
 * "getMethod=getDefaultAuthenticationGroup"), so renaming a method requires changing the matching
 * strings in mBeanInfo as well.
 */
package com.soldetix.muse.proxy.jmx.application;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * It implements the actions specific for the Authentication Groups Data of this Application Web Module.
 */
public interface AuthenticationGroupsMBean {


  /**
   * Serves both the DEFAULT_AUTHENTICATION_GROUP attribute, through its getMethod descriptor
   * entry, and its own listed operation.
   */
  public String getDefaultAuthenticationGroup() throws Exception;


  /**
   * Returns every group as stylesheet-rendered text, or a message string when no group exists.
   */
  public String getAuthenticationGroups() throws Exception;


  /**
   * A null or empty identifier returns all groups, the same as getAuthenticationGroups().
   */
  public String getAuthenticationGroupByIdentifier(String authenticationGroupIdentifier) throws Exception;



  /**
   * As an interface field this is implicitly static and final, built once and shared by every
   * implementation. The attribute is readable but not writable, so its descriptor has no
   * setMethod; the empty constructor and notification arrays declare none of either, and the final
   * null leaves ModelMBeanInfoSupport to create its default MBean descriptor. The single String
   * parameter of getAuthenticationGroupByIdentifier is declared with a null descriptor, and the
   * two operations without parameters pass null for their parameter arrays.
   */
  static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
                "AuthenticationGroups",                   // bean name
                "It implements the actions specific for the Authentication Groups Data of this Application Web Module.",                 // description
                new ModelMBeanAttributeInfo[] {
                    new ModelMBeanAttributeInfo(
                            "DEFAULT_AUTHENTICATION_GROUP",                                 // attribute name
                            "java.lang.String",                                             // attribute type
                            "The default authentication group identifier that will be used when no other authentication group is explicitly provided in the request to proxy.",  // description
                            true,                                                           // isReadable
                            false,                                                          // isWritable
                            false,                                                          // isIs ?
                            new DescriptorSupport(
                                "name=DEFAULT_AUTHENTICATION_GROUP",                        // descriptor: name
                                "descriptorType=attribute",
                                "getMethod=getDefaultAuthenticationGroup"
                            )
                        )
                },
                new ModelMBeanConstructorInfo[] {},
                new ModelMBeanOperationInfo[] {
                    new ModelMBeanOperationInfo(
                            "getDefaultAuthenticationGroup",
                            "Retrieves the default authentication group identifier that will be used when no other authentication group is explicitly provided in the request to proxy.",
                            null,
                            "java.lang.String",
                            ModelMBeanOperationInfo.INFO
                        ),
                    new ModelMBeanOperationInfo(
                            "getAuthenticationGroups",
                            "Retrieves the list of Authentication Group objects, as a String, defined for a certain Application Web Module.",
                            null,
                            "java.lang.String",
                            ModelMBeanOperationInfo.INFO
                        ),
                    new ModelMBeanOperationInfo(
                            "getAuthenticationGroupByIdentifier",
                            "Retrieves a certain Authentication Group object, as a String, specified by the given identifier, for a certain Application Web Module.",
                            new MBeanParameterInfo[] {
                                new MBeanParameterInfo(
                                        "authenticationGroupIdentifier",
                                        "java.lang.String",
                                        "The identifier of the Authentication Group to be retrieved.",
                                        null
                                    )
                            },
                            "java.lang.String",
                            ModelMBeanOperationInfo.INFO
                        )
                },
                new ModelMBeanNotificationInfo[] {},
                null
             );

}
