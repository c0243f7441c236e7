/*
 * Describes the XmlMergeProxyWeb bean to JavaBeans introspection. It exposes only the
 * xmlPathAtInstall property and a bean descriptor with a "details" text, each built on first
 * request and then cached.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for the XmlMergeProxyWeb ISMP bean.
 *
 */
public class XmlMergeProxyWebBeanInfo extends SimpleBeanInfo
{
  Class beanClass = XmlMergeProxyWeb.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    // A null pds, either on the first call or after a failed attempt, makes the descriptor be
    // built again.
    if(pds != null) return pds;

    try
    {
	    PropertyDescriptor _xmlPathAtInstall = new PropertyDescriptor("xmlPathAtInstall",
	                                                                    beanClass,
	                                                                    "getXmlPathAtInstall",
	                                                                    "setXmlPathAtInstall");
    	pds = new PropertyDescriptor[] { _xmlPathAtInstall };
		return pds;
    }
    catch(IntrospectionException ex)
    {
    	ex.printStackTrace();
    	// Returning null makes introspection analyse the bean class automatically instead.
    	return null;
    }
  }

  public BeanDescriptor getBeanDescriptor()
  {
    if(bd == null)
    {
      // The inherited SimpleBeanInfo method returns null, so a new BeanDescriptor is normally
      // created.
      bd = super.getBeanDescriptor();
      if(bd == null)
       bd = new BeanDescriptor(beanClass);
      bd.setValue("details", "Merge proxy web xml files.");
    }
    return bd;
  }
}
