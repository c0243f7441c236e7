package com.soldetix.muse.proxy.jmx;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * No class in this package refers to this interface or its mBeanInfo. Operation names in mBeanInfo
 * must match the implementing methods for RequiredModelMBean to dispatch calls.
 */
public interface ServersMBean {

    /**
     * Retrieves a list of patterns and the servers they match.
     *
     * @return a string describing the patterns and their servers
     */
    public String getServersInfo();

    /**
     * Adds a new pattern to the list and then saves the configuration file
     *
     * @param pattern string representing the pattern to be added
     */
    public void addPattern(String pattern);

    /**
     * Removes an existing pattern from the bindAddress list, then saves the config file.
     *
     * @param pattern bindaddress to be removed from the list
     */
    public void removePattern(String pattern);

    /**
     * Modifies a certain pattern in the config file and in the bindaddresses list.
     * @param oldPattern Pattern to be changed
     * @param newPattern the new pattern
     */
    public void updatePattern(String oldPattern, String newPattern);

    /**
     * Reloads the list of servers.
     */
    public void reloadPatterns();

    /**
     * Model MBean Info
     */
    public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport("Servers",
        "This class publishes information about bindAddress patterns " +
            "and IPs. It also offers support for adding|editing|removing a pattern.",
        (ModelMBeanAttributeInfo[])null, (ModelMBeanConstructorInfo[])null,
        new ModelMBeanOperationInfo[]{
            new ModelMBeanOperationInfo("getServersInfo",
                "getServersInfo(): Retrieves a list of patterns and the servers they match.",
                (MBeanParameterInfo[])null, "java.lang.String", MBeanOperationInfo.INFO),
            new ModelMBeanOperationInfo("addPattern",
                "addPattern(): Adds new pattern to the list and saves the change " +
                "in the configuration file. Reloads the list of servers.",
                new MBeanParameterInfo[] { new MBeanParameterInfo("pattern",
                "java.lang.String", "Pattern to be added.") }, "void", MBeanOperationInfo.ACTION),
            new ModelMBeanOperationInfo("removePattern",
                "removePattern(String): Removes the specified pattern from the list and " +
                "saves the change in the configuration file. Reloads the list of servers.",
                new MBeanParameterInfo[] { new MBeanParameterInfo("pattern",
                "java.lang.String", "Pattern to be removed.") }, "void", MBeanOperationInfo.ACTION),
                new ModelMBeanOperationInfo("updatePattern",
                "updatePattern(String, String): Updates a certain pattern from the bindaddress list " +
                "of patterns and saves the change on the configuration file.",
                new MBeanParameterInfo[] { new MBeanParameterInfo("oldPattern", "java.lang.String",
                "Pattern to be replaced."),
                new MBeanParameterInfo("newPattern", "java.lang.String",
                "New pattern.")}, "void", MBeanOperationInfo.ACTION),
                 new ModelMBeanOperationInfo("reloadPatterns", "reloadPatterns(): Reloads the list of servers.",
                 (MBeanParameterInfo[])null, "void", MBeanOperationInfo.ACTION)
        }, (ModelMBeanNotificationInfo[])null);
}
