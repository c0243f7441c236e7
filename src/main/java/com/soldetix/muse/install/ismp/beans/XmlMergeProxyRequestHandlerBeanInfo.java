/*
 * Describes the XmlMergeProxyRequestHandler bean to JavaBeans introspection. It exposes the two
 * string properties xmlPathAtInstall and referenceFinalNodeName through their getter/setter pairs,
 * and a bean descriptor with a "details" text. Both are built on first request and cached in
 * fields, so later calls return the same objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * BeanInfo for the XmlMergeProxyRequestHandler ISMP bean.
 *
 */
public class XmlMergeProxyRequestHandlerBeanInfo extends SimpleBeanInfo
{
  Class beanClass = XmlMergeProxyRequestHandler.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    // Returns the cached array. After an IntrospectionException, pds stays null, so each later
    // call tries the construction again.
    if(pds != null) return pds;

    try
    {
	    // PropertyDescriptor finds the named accessors on beanClass by reflection and throws
	    // IntrospectionException if either one is missing.
	    PropertyDescriptor _xmlPathAtInstall = new PropertyDescriptor("xmlPathAtInstall",
	                                                                    beanClass,
	                                                                    "getXmlPathAtInstall",
	                                                                    "setXmlPathAtInstall");		  
	    PropertyDescriptor _referenceFinalNodeName = new PropertyDescriptor("referenceFinalNodeName",
	                                                                    beanClass,
	                                                                    "getReferenceFinalNodeName",
	                                                                    "setReferenceFinalNodeName");
    	pds = new PropertyDescriptor[] { _xmlPathAtInstall, _referenceFinalNodeName };
		return pds;
    }
    catch(IntrospectionException ex)
    {
    	ex.printStackTrace();
    	// Returning null lets introspection fall back to its automatic analysis of the bean class.
    	return null;
    }
  }

  public BeanDescriptor getBeanDescriptor()
  {
    if(bd == null)
    {
      // SimpleBeanInfo returns null here, so the fallback below normally creates the descriptor.
      bd = super.getBeanDescriptor();
      if(bd == null)
       bd = new BeanDescriptor(beanClass);
      bd.setValue("details", "Merge proxy RequestHandler files.");
    }
    return bd;
  }
}
