/*
 * Declares the JMX management contract for the navigation filter's settings: a constant model
 * MBean metadata object plus the getters and setters an implementing object supplies. Four
 * attributes are described, and each names its accessors through getMethod and, where writable,
 * setMethod descriptor fields. A model MBean resolves those names against the operation list, so
 * renaming any attribute accessor means changing its descriptor entry, its operation entry and the
 * Java method below together. NAVIGATION_SUPPORTED_FILTERS is read-only and holds the names from
 * which NAVIGATION_ENABLED_FILTERS is chosen.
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
* The <code>NavigationPrefsMBean</code> represents the JMX interfaces of the
* Navigation filter properties.
*/
public interface NavigationPrefsMBean
{
    /**
     * Implicitly public static final, so all implementers share this metadata. Arguments follow
     * the ModelMBeanInfoSupport order: class name, description, four attributes, no constructors,
     * seven operations, no notifications, and a null descriptor, which leaves the default MBean
     * descriptor in place. NAVIGATION_SUPPORTED_FILTERS is marked not writable and has no
     * setMethod field or set operation. Making it writable would need all three added together, or
     * writes through the attribute would have no method to reach. The other three attributes are
     * readable and writable, each with one get and one set operation.
     */
    ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport
    (
        "NavigationPrefs",
        "Represents the options set for the Navigation filter in its configuration file.",
        // Attributes 
        new ModelMBeanAttributeInfo[] 
        {
            new ModelMBeanAttributeInfo
            (
                "NAVIGATION_SUPPORTED_FILTERS",                                             // Name
                "java.lang.String",                                                         // Type
                "List of comma separated filter names. This list represents the list of available filters, from which the active (enabled) ones can be designated (using NAVIGATION_ENABLED_FILTERS).", 
                true,                                                                       // Readable
                false,                                                                      // Writable
                false,                                                                      // Is iS 
                new DescriptorSupport
                (
                    "name=NAVIGATION_SUPPORTED_FILTERS",                                    // Name
                    "descriptorType=attribute",
                    "getMethod=getNavigationSupportedFilters"                               // Readable 
                )
            ),
            new ModelMBeanAttributeInfo
            (
                "NAVIGATION_ENABLED_FILTERS",                                               // Name
                "java.lang.String",                                                         // Type
                "List of comma separated filter names. These filters will be made active.", 
                true,                                                                       // Readable
                true,                                                                       // Writable
                false,                                                                      // Is iS 
                new DescriptorSupport
                (
                    "name=NAVIGATION_ENABLED_FILTERS",                                      // Name
                    "descriptorType=attribute",
                    "getMethod=getNavigationEnabledFilters",                                // Readable 
                    "setMethod=setNavigationEnabledFilters"                                 // Writable 
                )
            ),
            new ModelMBeanAttributeInfo
            (
                "MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE",                              // Name
                "long",                                                                     // Type
                "The maximum size (in bytes) for which a response page having an UNKNOWN content type will be rewritten. If a page size is greater than this value, that page will not be rewritten.", 
                true,                                                                       // Readable
                true,                                                                       // Writable
                false,                                                                      // Is iS 
                new DescriptorSupport
                (
                    "name=MAX_REWRITTEN_SIZE_FOR_UNKNOWN_CONTENT_TYPE",                     // Name
                    "descriptorType=attribute",
                    "getMethod=getMaxRewrittenSizeForUnknownContentType",                   // Readable 
                    "setMethod=setMaxRewrittenSizeForUnknownContentType"                    // Writable 
                )
            ),
            new ModelMBeanAttributeInfo
            (
                "REMOVE_HTTP_HEADERS",                                                      // Name
                "java.lang.String",                                                         // Type
                "The column separated list of HTTP headers that will be removed when a Navigation Manager request will be processed.", 
                true,                                                                       // Readable
                true,                                                                       // Writable
                false,                                                                      // Is iS 
                new DescriptorSupport
                (
                    "name=REMOVE_HTTP_HEADERS",                                             // Name
                    "descriptorType=attribute",
                    "getMethod=getRemoveHTTPHeaders",                                       // Readable 
                    "setMethod=setRemoveHTTPHeaders"                                        // Writable 
                )
            )
        },
        new ModelMBeanConstructorInfo[] { },
        new ModelMBeanOperationInfo[] 
        {
            new ModelMBeanOperationInfo
            (
              "getNavigationSupportedFilters",
              "List of comma separated filter names. This list represents the list of available filters, from which the active (enabled) ones can be designated (using NAVIGATION_ENABLED_FILTERS).", 
              null,
              "java.lang.String",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "getNavigationEnabledFilters",
              "List of comma separated filter names. These filters will be made active.", 
              null,
              "java.lang.String",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "setNavigationEnabledFilters",
              "Sets the list of comma separated filter names. These filters will be made active.", 
              new MBeanParameterInfo[] 
              {
                  new MBeanParameterInfo ("navigationEnabledFilters", "java.lang.String", "List of enabled filters.")
              },
              "void",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "getMaxRewrittenSizeForUnknownContentType",
              "Retrieves the maximum size (in bytes) for which a response page having an UNKNOWN content type will be rewritten.", 
              null,
              "long",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "setMaxRewrittenSizeForUnknownContentType",
              "Sets the maximum size (in bytes) for which a response page having an UNKNOWN content type will be rewritten.", 
              new MBeanParameterInfo[] 
              {
                  new MBeanParameterInfo ("maxRewrittenSizeForUnknownContentType", "long", "The maximum size (in bytes) for which a response page having an UNKNOWN content type will be rewritten.")
              },
              "void",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "getRemoveHTTPHeaders",
              "Retrieves the column separated list of HTTP headers that will be removed when a Navigation Manager request will be processed.", 
              null,
              "java.lang.String",
              ModelMBeanOperationInfo.INFO
            ),
            new ModelMBeanOperationInfo
            (
              "setRemoveHTTPHeaders",
              "Sets the column separated list of HTTP headers that will be removed when a Navigation Manager request will be processed.", 
              new MBeanParameterInfo[] 
              {
                  new MBeanParameterInfo ("removeHTTPHeaders", "java.lang.String", "The column separated list of HTTP headers that will be removed when a Navigation Manager request will be processed.")
              },
              "void",
              ModelMBeanOperationInfo.INFO
            )
        },
        new ModelMBeanNotificationInfo[0],
        null
    );    
    
 
    /**
     * Read-only through JMX: management clients can fetch the comma-separated list of available
     * filter names but have no operation that changes it.
     */
    String getNavigationSupportedFilters();
    /**
     * Returns the comma-separated names of the filters made active; the attribute description ties
     * these names to the available list returned by getNavigationSupportedFilters.
     */
    String getNavigationEnabledFilters();
    /**
     * Replaces the whole enabled list with one comma-separated string, so enabling one more filter
     * means sending the full list again. The metadata imposes no format, so empty input, repeated
     * names or names outside the supported list are handled, if at all, by the implementation.
     */
    void setNavigationEnabledFilters(String navigationEnabledFilters);  
    /**
     * Returns the byte limit for rewriting responses of unknown content type; only pages larger
     * than the limit are skipped. For example, with a limit of 100000, a 150000-byte page of
     * unknown type is not rewritten, while a page of exactly 100000 bytes still qualifies.
     */
    Long getMaxRewrittenSizeForUnknownContentType();
    /**
     * Takes a primitive long, so a value of any size fits; the metadata sets no lower bound, and
     * the implementation decides what zero or a negative limit means.
     */
    void setMaxRewrittenSizeForUnknownContentType(long maxRewrittenSizeForUnknownContentType);      
    /**
     * Backs the readable side of REMOVE_HTTP_HEADERS; the headers named in this string are the
     * ones removed while a Navigation Manager request is processed.
     */
    String getRemoveHTTPHeaders();
    /**
     * Replaces the entire header list in one call; there is no operation for adding or removing a
     * single header, so callers send the complete list each time.
     */
    void setRemoveHTTPHeaders(String removeHTTPHeaders);      
}
