/*
 * Describes ProxyCustomisedFinishPanel to bean introspection. It exposes description and
 * pathToMuseProxyXml through their accessor names and caches the descriptor array after the first
 * successful build.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for ProxyCustomisedFinishPanel: declares its
 * editable properties and its bean descriptor.
 */
public class ProxyCustomisedFinishPanelBeanInfo extends SimpleBeanInfo {

	private Class beanClass = ProxyCustomisedFinishPanel.class;
	private BeanDescriptor bd = null;
		
	PropertyDescriptor []pds = null;
	
	public PropertyDescriptor[] getPropertyDescriptors() {						
		
		// On an IntrospectionException, pds stays null and null is returned, so a later call tries
		// again.
		if (pds != null) {
			return pds;
		}
		
		try {
		
			// The accessors are named as strings, so renaming them in the panel breaks
			// introspection at run time rather than compilation.
			PropertyDescriptor _description = 
					new PropertyDescriptor("description", beanClass, "getDescription", "setDescription");
			
			PropertyDescriptor _pathToMuseProxyXml = 
				new PropertyDescriptor("pathToMuseProxyXml", beanClass, "getPathToMuseProxyXml", "setPathToMuseProxyXml");							
			
			pds = new PropertyDescriptor[] { _description, 
					 _pathToMuseProxyXml
					};
		} catch(IntrospectionException ex) {
	    	ex.printStackTrace();
	    	return null;
	    }
	    return pds;
	  }	

	/**
	 * getBeanDescriptor() get bean descriptor
	 */
	public BeanDescriptor getBeanDescriptor() {
		if (bd == null) {
			// SimpleBeanInfo's default returns null, so the fallback creates the descriptor. The
			// details value is set only on this first build.
			bd = super.getBeanDescriptor();
			if (bd == null) {
				bd = new BeanDescriptor(beanClass);
			}
			bd.setValue("details", "This is a custom wizard bean.");
		}
		return bd;
	}
}
