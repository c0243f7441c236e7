/*
 * Registers and unregisters objects with a JMX MBeanServer under a string ObjectName, exposing
 * each object through a given management interface.
 */
package com.soldetix.ice.util.mbeans;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class ICEMBeanUtil
{
  public static void registerMBean(MBeanServer mbeanServer, Class mbeanInterfaceClass, Object objectToRegister, String nameOfRegistration)
  throws Exception
  {
      // A null server or object makes the call do nothing; a malformed name throws from the
      // ObjectName constructor.
      if(mbeanServer != null && objectToRegister != null)
      {
          // Wrapping in StandardMBean lets the object be exposed through the given interface
          // without the usual Name/NameMBean naming pairing.
          StandardMBean wrapper = new StandardMBean(objectToRegister, mbeanInterfaceClass);
          ObjectName objectName = new ObjectName(nameOfRegistration);
          
          // A name already in use is left as it is, so a repeated call neither throws nor replaces
          // the existing MBean.
          if(!mbeanServer.isRegistered(objectName))
             mbeanServer.registerMBean(wrapper, objectName);
      }
  }
  
  public static void unregisterMBean(MBeanServer mbeanServer, String nameToUnregister)
  throws Exception
  {
      if(mbeanServer != null && nameToUnregister != null)
      {
          ObjectName objectName = new ObjectName(nameToUnregister);
          
          // Unregistering a name that is not registered does nothing.
          if(mbeanServer.isRegistered(objectName))
             mbeanServer.unregisterMBean(objectName);
      }
  }
}
