/*
 * Describes ProxyDeleteDirPanel to bean introspection. It declares only the notAdminMessage
 * property plus a bean descriptor, and builds and caches both lazily.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean information for ProxyDeleteDirPanel: declares its
 * editable properties and its bean descriptor.
 */
public class ProxyDeleteDirPanelBeanInfo extends SimpleBeanInfo {

	private Class beanClass = ProxyDeleteDirPanel.class;
	private BeanDescriptor bd = null;
		
	PropertyDescriptor []pds = null;
	
	public PropertyDescriptor[] getPropertyDescriptors() {						
		
		if (pds != null) {
			return pds;
		}	
				
		try {
			
			PropertyDescriptor _notAdminMessage = 
					new PropertyDescriptor("notAdminMessage", beanClass, "getNotAdminMessage", "setNotAdminMessage");
			
			// deleteFlag, deleteAllMessage and nonWindowsServicesFileNameNew have accessors on the
			// panel but are not listed here.
			pds = new PropertyDescriptor[] {  _notAdminMessage };
		
		}catch(IntrospectionException ex) {
	    	ex.printStackTrace();
	    	// pds stays null, so the next call retries the build.
	    	return null;
	    }
	    return pds;
	  }	

	/**
	 * getBeanDescriptor() get bean descriptor
	 */
	public BeanDescriptor getBeanDescriptor() {
		if ( bd == null ) {
			// SimpleBeanInfo's default yields null, so a fresh descriptor is made. The details
			// value is written only on this first build.
			bd = super.getBeanDescriptor();
			if ( bd == null ) {
				bd = new BeanDescriptor( beanClass );
			}
			bd.setValue("details", "This is a custom wizard bean.");
		}
		return bd;
	}
}
