/*
 * Describes SerialNumberPanel to bean tooling: a single hidden serialNumber property and a bean
 * descriptor tagged with a details text, each built on first request and then cached.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SerialNumberPanelBeanInfo extends SimpleBeanInfo {
  Class beanClass = SerialNumberPanel.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors() {
    // Cached after the first success; a failed build stores nothing, so the next call tries again.
    if (pds != null) return pds;

    try {

      PropertyDescriptor _serialNumber = new PropertyDescriptor("serialNumber", beanClass, "getSerialNumber", "setSerialNumber");
      _serialNumber.setHidden(true);

      pds = new PropertyDescriptor[] {
                                    _serialNumber,
                                    };
      return pds;
    } catch (IntrospectionException ex) {
      // On an introspection failure the stack trace is printed and null is returned.
      ex.printStackTrace();
    }
    return null;
  }

  public BeanDescriptor getBeanDescriptor() {
    if (bd == null) {
      bd = super.getBeanDescriptor();
      // Falls back to a plain descriptor for the bean class when the superclass supplies none.
      if (bd == null) bd = new BeanDescriptor(beanClass);
      bd.setValue("details", "This is a custom wizard bean.");
    }
    return bd;
  }
}
