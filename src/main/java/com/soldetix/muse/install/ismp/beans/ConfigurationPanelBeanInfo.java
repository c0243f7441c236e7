/*
 * Bean info for ConfigurationPanel that exposes exactly two properties, configurationName and
 * configurationDescription, and a bean descriptor with a "details" text. Both results are built on
 * the first request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ConfigurationPanelBeanInfo extends SimpleBeanInfo {

  Class beanClass = ConfigurationPanel.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors() {
    // If an IntrospectionException occurs, null is returned and pds stays null, so the next call
    // tries again.
    if (pds != null) return pds;
    try{
      PropertyDescriptor _configurationName = new PropertyDescriptor("configurationName", beanClass, "getConfigurationName", "setConfigurationName");
      PropertyDescriptor _configurationDescription = new PropertyDescriptor("configurationDescription", beanClass, "getConfigurationDescription", "setConfigurationDescription");
      pds =  new PropertyDescriptor[] {_configurationName, _configurationDescription};
    }catch(IntrospectionException ex) {
      ex.printStackTrace();
      return null;
    }
    return pds;
  }

  public BeanDescriptor getBeanDescriptor() {
    // The descriptor is built once; when the superclass supplies none, one is created for
    // ConfigurationPanel before the details text is added.
    if (bd == null){
      bd = super.getBeanDescriptor();
      if (bd == null){
        bd = new BeanDescriptor(beanClass);
      }
      bd.setValue("details", "This custom wizard bean displays a configuration panel.");
    }
    return bd;
  }

}
