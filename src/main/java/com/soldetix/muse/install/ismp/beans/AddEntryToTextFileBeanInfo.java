/*
 * Exposes the two string properties of AddEntryToTextFile, productFileToBeModifiedPath and
 * entryToBeAdded, to JavaBeans introspection. It also supplies a bean descriptor whose "details"
 * value describes the action. Both results are built on the first call and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddEntryToTextFileBeanInfo extends SimpleBeanInfo {

  Class beanClass = AddEntryToTextFile.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors() {

    if (pds != null) {
      return(pds);
	}

      try {
        //properties
        PropertyDescriptor _productFileToBeModifiedPath = new PropertyDescriptor("productFileToBeModifiedPath", beanClass, "getProductFileToBeModifiedPath", "setProductFileToBeModifiedPath");
        PropertyDescriptor _entryToBeAdded = new PropertyDescriptor("entryToBeAdded", beanClass, "getEntryToBeAdded", "setEntryToBeAdded");

        pds = new PropertyDescriptor[] {
            //properties
            _productFileToBeModifiedPath,
            _entryToBeAdded,
       };
        return(pds);

      }
      catch(IntrospectionException ex) {
        // On IntrospectionException the trace is printed and null returned. pds is never set, so a
        // later call retries.
        ex.printStackTrace();
        return(null);
      }

  }

  public BeanDescriptor getBeanDescriptor() {

    if (bd == null) {
      bd = super.getBeanDescriptor();

      // SimpleBeanInfo supplies no descriptor, so one is made for the bean class. The "details"
      // value is set only on this first pass.
      if (bd == null) {
        bd = new BeanDescriptor(beanClass);
      }

      bd.setValue ("details", "Add entries to text file.");
    }
    return(bd);
  }

}
