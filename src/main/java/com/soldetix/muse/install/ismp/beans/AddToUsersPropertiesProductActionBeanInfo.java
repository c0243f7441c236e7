/*
 * Describes AddToUsersPropertiesProductAction to JavaBeans introspection: a visible productName, a
 * hidden adminUsersPropertiesUserEnties array, and a bean descriptor with a "details" text. Both
 * descriptor sets are built on the first request and cached. A failed property introspection
 * prints its trace, returns null and is retried on the next call.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddToUsersPropertiesProductActionBeanInfo extends SimpleBeanInfo {
   
  Class beanClass = AddToUsersPropertiesProductAction.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors() {

    if (pds != null) {
      return(pds);
    }

    try {
	  PropertyDescriptor _productName = new PropertyDescriptor("productName",  beanClass, "getProductName", "setProductName");
      PropertyDescriptor _adminUsersPropertiesUserEnties = new PropertyDescriptor("adminUsersPropertiesUserEnties",  beanClass, "getAdminUsersPropertiesUserEnties", "setAdminUsersPropertiesUserEnties");

      // The entries array is hidden, which marks it for tool use rather than for a user to edit.
      _adminUsersPropertiesUserEnties.setHidden(true);

      pds = new PropertyDescriptor[]  {
		  _productName,
          _adminUsersPropertiesUserEnties
     	};
     	return pds;
	  }
      catch(IntrospectionException ex) {
	    ex.printStackTrace();
	    return null;
      }
    
  }
  
  public BeanDescriptor getBeanDescriptor() {
    
    if (bd == null) {
      bd = super.getBeanDescriptor();

      // SimpleBeanInfo returns no descriptor, so one is created for the bean class before
      // "details" is set.
      if (bd == null) {
        bd = new BeanDescriptor(beanClass);
	  }

      bd.setValue ("details", "Handled Admin users.");
	}
    return(bd);
  }

}
