package com.soldetix.muse.proxy.jmx;

import com.soldetix.muse.proxy.Constants;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * The operation names in mBeanInfo must match the method names of ServerIPs exactly, because
 * RequiredModelMBean invokes by name and signature. Operations listed there are the only ones
 * remote clients can call.
 */
public interface ServerIPsMBean {

    /**
     * Model MBean Info
     */
    public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport("ServerIPs",
        "This class publishes information about bindAddress IP(s) patterns " +
        "and IP(s). It also offers support for adding|editing|removing|reloading IP(s) patterns.",
        (ModelMBeanAttributeInfo[])null, (ModelMBeanConstructorInfo[])null,
        new ModelMBeanOperationInfo[]{
                new ModelMBeanOperationInfo("getServerIPsInfo",
                    "getServerIPsInfo(): Retrieves the list of server IP(s) on which " + Constants.getProperty("PRODUCT_NAME") + " listens.",
                    (MBeanParameterInfo[])null, "java.lang.String", MBeanOperationInfo.INFO),
                new ModelMBeanOperationInfo("addIPsPattern",
                    "addIPsPattern(): Adds a new server IP(s) pattern to the list and saves the change " +
                    "in the configuration file. Reloads the list of server IP(s).",
                    new MBeanParameterInfo[] { new MBeanParameterInfo("IPsPattern",
                    "java.lang.String", "IP(s) pattern to be added.") }, "void", MBeanOperationInfo.ACTION),
                new ModelMBeanOperationInfo("removeIPsPattern",
                    "removePattern(String): Removes the specified IP(s) pattern from the list and " +
                    "saves the change in the configuration file. Reloads the list of server IP(s).",
                    new MBeanParameterInfo[] { new MBeanParameterInfo("IPsPattern",
                    "java.lang.String", "IP(s) pattern to be removed.") }, "void", MBeanOperationInfo.ACTION),
                    new ModelMBeanOperationInfo("updateIPsPattern",
                    "updateIPsPattern(String, String): Updates a certain server IP(s) pattern from the bindaddress list " +
                    "of server IP(s) patterns and saves the change in the configuration file.",
                    new MBeanParameterInfo[] { new MBeanParameterInfo("oldIPsPattern", "java.lang.String",
                    "IP(s) pattern to be replaced."),
                    new MBeanParameterInfo("newIPsPattern", "java.lang.String",
                    "New IP(s) pattern.")}, "void", MBeanOperationInfo.ACTION),
                 new ModelMBeanOperationInfo("reloadIPsPatterns",
                    "reloadIPsPatterns(): Reloads the list of server IP(s).",
                    (MBeanParameterInfo[])null, "void", MBeanOperationInfo.ACTION)
        },(ModelMBeanNotificationInfo[])null);

    /**
     * Returns the bindAddress IP(s) patterns and the IP(s) they match, formatted with a stylesheet.
     *
     * @return a string describing the server IP(s)
     */
    public String getServerIPsInfo();

    /**
     * Adds a new pattern to the list and then saves the configuration file
     *
     * @param IPsPattern string representing the pattern to be added
     */
    public void addIPsPattern(String IPsPattern);

    /**
     * Removes an existing pattern from the bindAddress list, then saves the config file.
     *
     * @param IPsPattern bindaddress to be removed from the list
     */
    public void removeIPsPattern(String IPsPattern);

    /**
     * Modifies a certain pattern in the config file and in the bindaddresses list.
     * @param oldIPsPattern Pattern to be changed
     * @param newIPsPattern the new pattern
     */
    public void updateIPsPattern(String oldIPsPattern, String newIPsPattern);

    /**
     * Reloads the list of server IP(s) matched by the current bindAddress patterns.
     */
    public void reloadIPsPatterns();
}
