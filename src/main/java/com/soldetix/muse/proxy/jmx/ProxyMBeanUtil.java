package com.soldetix.muse.proxy.jmx;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * Class used as an utility class when using MBeans.
 */
public class ProxyMBeanUtil
{


    /**
     * Encapsulate an objet in a ModelMBean and then register it to specified MBean Server.
     *
     * @param  mbeanServer          the MBeanServer to register ModelMBean to
     * @param  mBeanInfo            ModelMBeanInfo object to use when creating the ModelMBean
     * @param  objectToRegister     the object that will be encapsulated in the ModelMBean
     * @param  nameOfRegistration   the name used when registering the ModelMBean
     */
    public static void registerModelMBean(MBeanServer mbeanServer, ModelMBeanInfo mBeanInfo, Object objectToRegister,
            String nameOfRegistration) throws Exception
    {

        // nothing to register without a server or an object
        if ((mbeanServer == null) || objectToRegister == null)
        {
            // Returns silently instead of throwing, so callers cannot tell this case apart from a
            // successful registration.
            return;
        }

        // create managed connector instance
        RequiredModelMBean wrapper = new RequiredModelMBean(mBeanInfo);

        // "ObjectReference" is the only resource type RequiredModelMBean is required to support;
        // operations are invoked on objectToRegister by name.
        wrapper.setManagedResource(objectToRegister, "ObjectReference");

        // register managed connector
        ObjectName objectName = new ObjectName(nameOfRegistration);

        // If the name is already registered, the new wrapper is dropped without notice and the
        // earlier object stays bound to that name.
        if (!mbeanServer.isRegistered(objectName))
        {
            mbeanServer.registerMBean(wrapper, objectName);
        }
    }

    /**
     * Unregisters a ModelMBean from an MBean Server.
     *
     * @param  mbeanServer              the MBeanServer from which the ModelMBean to be unregistered
     * @param  mBeanRegistrationName    name used when registering ModelMBean
     *
     * @return  true if MBean was unregistered
     */
    public static boolean unregisterModelMBean(MBeanServer mbeanServer, String mBeanRegistrationName) throws Exception
    {

        if (mbeanServer == null)
        {
            return false;
        }

        if ((mBeanRegistrationName == null) || (mBeanRegistrationName.length() == 0))
        {

            return false;
        }

        // unregister managed connector
        ObjectName objectName = new ObjectName(mBeanRegistrationName);

        // An unregistered name returns false instead of throwing InstanceNotFoundException.
        if (!mbeanServer.isRegistered(objectName))
        {
            return false;
        }

        mbeanServer.unregisterMBean(objectName);

        return true;
    }

    /**
     * Returns the absolute path of the stylesheet which name is received as parameter.<BR>
     *
     * @param   stylesheetName  name of the stylesheet to load (must be absolutely identical with the filename).
     *
     * @return  the absolute path of the stylesheet, or an empty string if no stylesheets directory is set.<BR>
     */
    public static String getJmxStylesheetLocation(String stylesheetName)
    {

        String stylesheetLocation = "";

        Object jmxStylesheetsDirectory = MuseProxy.getOptions().get("JMX_STYLESHEETS_DIRECTORY");

        // The instanceof test already rejects null. A missing or non-String option yields "", and
        // the stylesheet step then gets no path.
        if (jmxStylesheetsDirectory == null || !(jmxStylesheetsDirectory instanceof String))
        {
            return stylesheetLocation;
        }

        String jmxStylesheetsDirectoryString = (String) jmxStylesheetsDirectory;

        // A relative directory is resolved against the process working directory by
        // getAbsolutePath.
        File stylesheetFile = new File(new File(jmxStylesheetsDirectoryString), stylesheetName);

        return stylesheetFile.getAbsolutePath();
    }


}
