/*
 * Describes the panel bean to the wizard builder: title and the hidden hostsXmlEntries as
 * properties, plus a bean descriptor carrying a details text.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AllowedIpPanelBeanInfo extends SimpleBeanInfo {

	  Class beanClass = AllowedIpPanel.class;
	  private BeanDescriptor bd = null;
	  PropertyDescriptor[] pds = null;
	  
	  /**
	   * Builds the descriptors once and caches them. On IntrospectionException nothing is cached
	   * and null is returned, so the next call tries again.
	   */
	  public PropertyDescriptor[] getPropertyDescriptors(){
	    if ( pds != null )
	      return pds;

	    try{
	    	PropertyDescriptor _title = new PropertyDescriptor("title", beanClass, "getTitle", "setTitle");
	      PropertyDescriptor _hostsXmlEntries = new PropertyDescriptor("hostsXmlEntries", beanClass, "getHostsXmlEntries", "setHostsXmlEntries");
	      pds = new PropertyDescriptor[]{
	      		_title,	          
	          _hostsXmlEntries,	          
	      };
	      // Marked hidden so tools don't offer it for editing; build fills it instead.
	      _hostsXmlEntries.setHidden(true);
	    }catch(IntrospectionException ex){
	      ex.printStackTrace();
	      return null;
	    }
	    
	    return pds; 
	  }	  
	  
	  public BeanDescriptor getBeanDescriptor(){
	    if ( bd == null ){
	      bd = super.getBeanDescriptor();
	      if (bd == null){
	        bd = new BeanDescriptor(beanClass );
	      }
	      bd.setValue( "details", "This is a custom wizard bean for editing values of allowed IPs in hosts files." );
	    }
	    return bd;
	  }  
}
