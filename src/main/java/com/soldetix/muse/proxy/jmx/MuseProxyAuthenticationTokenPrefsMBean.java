/*
 * Declares the JMX management contract for the authentication-token settings: a model MBean
 * metadata constant and the Java methods an implementing object supplies. The single attribute
 * AUTHENTICATION_TOKEN_TIMEOUT is not read directly. Its descriptor names
 * getAuthenticationTokenTimeout and setAuthenticationTokenTimeout, and a model MBean uses those
 * names to send attribute reads and writes to the matching operation entries. Those names must
 * stay identical across the descriptor, the operation list and the methods below. saveToDisk has
 * no attribute and is exposed only as an operation.
 */
package com.soldetix.muse.proxy.jmx;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
* The <code>MuseProxyAuthenticationTokenPrefsMBean</code> represents the JMX interfaces of the
* MuseProxy Authentication Token properties.
*/
public interface MuseProxyAuthenticationTokenPrefsMBean
{
    /**
     * Interface fields are implicitly public static final, so every implementer shares this one
     * metadata object. Arguments follow the ModelMBeanInfoSupport order: class name, description,
     * attributes, constructors (none), operations, notifications (none), and a null descriptor,
     * which leaves the default MBean descriptor in place.
     */
    ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport
    (
        "MuseProxyAuthenticationTokenPrefs",
        "Represents the options set for the MuseProxyAuthenticationToken filter in its configuration file.",
        // Attributes 
        new ModelMBeanAttributeInfo[] 
        {
            new ModelMBeanAttributeInfo
            (
                "AUTHENTICATION_TOKEN_TIMEOUT",              // Name
                "long",                                      // Type
                "The authentication token timeout represents the timeout value, in milliseconds, after which an authentication token will be dumped from memory.",
                true,                                        // Readable
                true,                                        // Writable
                false,                                       // Is iS 
                new DescriptorSupport
                (
                    "name=AUTHENTICATION_TOKEN_TIMEOUT",              // Name
                    "descriptorType=attribute",
                    "getMethod=getAuthenticationTokenTimeout",        // Readable 
                    "setMethod=setAuthenticationTokenTimeout"         // Writable 
                )
            )
        },
        new ModelMBeanConstructorInfo[] { },
        new ModelMBeanOperationInfo[] 
        {
            new ModelMBeanOperationInfo
            (
              "saveToDisk",
              "Saves the current MuseProxyAuthenticationToken filter configuration to the disk.", 
              null,
              "void",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "getAuthenticationTokenTimeout",
              "Retrieves the timeout value, in milliseconds, after which an authentication token will be dumped from memory.", 
              null,
              "long",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "setAuthenticationTokenTimeout",
              "Specifies the timeout value, in milliseconds, after which an authentication token will be dumped from memory.", 
              new MBeanParameterInfo[] 
              {
                  new MBeanParameterInfo ("authenticationTokenTimeout", "long", "The timeout value, in milliseconds, after which an authentication token will be dumped from memory.", null)
              },
              "void",
              ModelMBeanOperationInfo.INFO
            )
        },
        new ModelMBeanNotificationInfo[0],
        null
    );  
 
    /**
     * Backs the parameterless saveToDisk operation, whose signature is given as null; management
     * clients reach it only by invoking that operation.
     */
    void saveToDisk();
    long getAuthenticationTokenTimeout();
    /**
     * Target of the attribute's setMethod descriptor field, so a JMX write to
     * AUTHENTICATION_TOKEN_TIMEOUT arrives here in milliseconds; the metadata declares no range,
     * so bounds such as zero or negative values are left to the implementation.
     */
    void setAuthenticationTokenTimeout(long authenticationTokenTimeout);      
}
