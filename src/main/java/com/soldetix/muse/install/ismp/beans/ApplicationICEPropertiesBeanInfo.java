/*
 * Describes ApplicationICEProperties to JavaBeans introspection. It exposes the seven entry arrays
 * as hidden properties and id as a visible one, and supplies a bean descriptor that carries a
 * details text. Both descriptors are built on the first request and cached in fields, so later
 * calls return the same objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ApplicationICEPropertiesBeanInfo extends SimpleBeanInfo{

  /**
   * Class that all descriptors refer to; each property's getter and setter names must exist on it,
   * or the PropertyDescriptor constructor throws IntrospectionException.
   */
  Class beanClass = ApplicationICEProperties.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  /**
   * Returns the cached array when present; otherwise builds it, caches it and returns it.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    if (pds != null) {
      return pds;
    }
    try {
      PropertyDescriptor _useIceJassPolicyAppEntries = new PropertyDescriptor("useIceJassPolicyAppEntries", beanClass, "getUseIceJassPolicyAppEntries", "setUseIceJassPolicyAppEntries");
      PropertyDescriptor _useIceJaasConfigAppEntries = new PropertyDescriptor("useIceJaasConfigAppEntries", beanClass, "getUseIceJaasConfigAppEntries", "setUseIceJaasConfigAppEntries");
      PropertyDescriptor _aasJaasConfigAppEntries = new PropertyDescriptor("aasJaasConfigAppEntries", beanClass, "getAasJaasConfigAppEntries", "setAasJaasConfigAppEntries");
      PropertyDescriptor _homeApplicationsXmlAppEntries = new PropertyDescriptor("homeApplicationsXmlAppEntries", beanClass, "getHomeApplicationsXmlAppEntries", "setHomeApplicationsXmlAppEntries");
      PropertyDescriptor _useIceProfilesPasswordsXmlAppEntries = new PropertyDescriptor("useIceProfilesPasswordsXmlAppEntries", beanClass, "getUseIceProfilesPasswordsXmlAppEntries", "setUseIceProfilesPasswordsXmlAppEntries");
      PropertyDescriptor _useIceProfilesHostsXmlAppEntries = new PropertyDescriptor("useIceProfilesHostsXmlAppEntries", beanClass, "getUseIceProfilesHostsXmlAppEntries", "setUseIceProfilesHostsXmlAppEntries");
      PropertyDescriptor _useIceProfilesAuthorityXmlAppEntries = new PropertyDescriptor("useIceProfilesAuthorityXmlAppEntries",beanClass, "getUseIceProfilesAuthorityXmlAppEntries", "setUseIceProfilesAuthorityXmlAppEntries");

      PropertyDescriptor _id = new PropertyDescriptor("id", beanClass, "getId", "setId");

      // Hiding the entry arrays keeps them out of property editors, while id stays editable.
      _useIceJassPolicyAppEntries.setHidden(true);
      _useIceJaasConfigAppEntries.setHidden(true);
      _aasJaasConfigAppEntries.setHidden(true);
      _homeApplicationsXmlAppEntries.setHidden(true);
      _useIceProfilesPasswordsXmlAppEntries.setHidden(true);
      _useIceProfilesHostsXmlAppEntries.setHidden(true);
      _useIceProfilesAuthorityXmlAppEntries.setHidden(true);




      pds = new PropertyDescriptor[]
         {
           _useIceJassPolicyAppEntries,
           _useIceJaasConfigAppEntries,
           _aasJaasConfigAppEntries,
           _homeApplicationsXmlAppEntries,
           _homeApplicationsXmlAppEntries,
           _useIceProfilesPasswordsXmlAppEntries,
           _useIceProfilesHostsXmlAppEntries,
           _useIceProfilesAuthorityXmlAppEntries,
           _id

         };

      return pds;
    }
    catch (IntrospectionException ex) {
      // On an introspection failure the stack trace is printed and null is returned; pds stays
      // null, so the next call tries again.
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * SimpleBeanInfo returns null here, so the first call creates a descriptor for the bean class
   * and attaches the details value; later calls return the cached one.
   */
  public BeanDescriptor getBeanDescriptor() {
    if (bd == null) {
      bd = super.getBeanDescriptor();
      if (bd == null) {
        bd = new BeanDescriptor(beanClass);
      }
      bd.setValue("details", "Handles application entries.");
    }
    return bd;
  }

}
