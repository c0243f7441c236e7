/*
 * Describes the single additionalBytes property of AddRequiredBytes and gives its bean descriptor
 * a "details" text. Each is built on the first call and cached.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddRequiredBytesBeanInfo extends SimpleBeanInfo {

  private PropertyDescriptor[] pds;

  private static final Class beanClass = AddRequiredBytes.class;

  private BeanDescriptor bd = null;

  public PropertyDescriptor[] getPropertyDescriptors() {
    if (pds == null) {
      pds = new PropertyDescriptor[1];
      try {
        // This two-argument constructor finds the accessors by naming convention, here
        // getAdditionalBytes and setAdditionalBytes. An IntrospectionException is turned into an
        // Error.
        pds[0] = new PropertyDescriptor("additionalBytes", beanClass);
      } catch (IntrospectionException exc) {
        throw new Error();
      }
    }
    return pds;
  }

  public BeanDescriptor getBeanDescriptor() {

    if (bd == null) {
        
      bd = super.getBeanDescriptor();

      if (bd == null) {
        bd = new BeanDescriptor(beanClass);
	  }

      bd.setValue ("details", "Add an additional number of bytes to the install size of a component.");
    }
    return(bd);
  }

}
