/*
 * Describes FactoryUsersProductAction to JavaBeans introspection: six properties for its entry
 * arrays, each marked hidden, plus a bean descriptor carrying a "details" text. The hidden flag
 * keeps tools that respect it from showing the arrays, while the named getter and setter pairs
 * stay known. Both results are built on first request and cached.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class FactoryUsersProductActionBeanInfo extends SimpleBeanInfo {
    Class beanClass = FactoryUsersProductAction.class;
    private BeanDescriptor bd = null;

    /**
     * Cached after the first successful call; on IntrospectionException, null is returned and
     * nothing is cached, so the next call tries again.
     */
    PropertyDescriptor[] pds = null;

    public PropertyDescriptor[] getPropertyDescriptors() {
          if (pds != null)
              return pds;
          try {
              // Each descriptor checks that the named getter and setter exist on
              // FactoryUsersProductAction with matching types; renaming an accessor there makes
              // this throw IntrospectionException.
              PropertyDescriptor factoryUsersPropertiesUserEnties = new
                      PropertyDescriptor(
                      "factoryUsersPropertiesUserEnties", beanClass,
                      "getFactoryUsersPropertiesUserEnties",
                      "setFactoryUsersPropertiesUserEnties");
              PropertyDescriptor aasJaasConfigEntries = new PropertyDescriptor(
                      "aasJaasConfigEntries", beanClass,
                      "getAasJaasConfigEntries", "setAasJaasConfigEntries");
              PropertyDescriptor aasJaasPolicyEntries = new PropertyDescriptor(
                      "aasJaasPolicyEntries", beanClass,
                      "getAasJaasPolicyEntries", "setAasJaasPolicyEntries");
              PropertyDescriptor aasPasswordsXMLEntries = new
                      PropertyDescriptor(
                      "aasPasswordsXMLEntries", beanClass,
                      "getAasPasswordsXMLEntries", "setAasPasswordsXMLEntries");
              PropertyDescriptor aasHostsXmlEntries = new PropertyDescriptor(
                      "aasHostsXmlEntries", beanClass,
                      "getAasHostsXmlEntries", "setAasHostsXmlEntries");
              PropertyDescriptor factoryProfilesGroupsXmlEntries =
                      new PropertyDescriptor(
                      "factoryProfilesGroupsXmlEntries", beanClass,
                      "getFactoryProfilesGroupsXmlEntries",
                      "setFactoryProfilesGroupsXmlEntries");

              factoryUsersPropertiesUserEnties.setHidden(true);
              aasJaasConfigEntries.setHidden(true);
              aasJaasPolicyEntries.setHidden(true);
              aasPasswordsXMLEntries.setHidden(true);
              aasHostsXmlEntries.setHidden(true);
              factoryProfilesGroupsXmlEntries.setHidden(true);

            // The array order is the order introspection reports the properties in.
            pds = new PropertyDescriptor[] {
                    factoryUsersPropertiesUserEnties,
                    aasJaasConfigEntries,
                    aasJaasPolicyEntries,
                    aasPasswordsXMLEntries,
                    aasHostsXmlEntries,
                    factoryProfilesGroupsXmlEntries
                  };
            return pds;
          } catch (IntrospectionException ex) {
            ex.printStackTrace();
            return null;
          }
    }

    public BeanDescriptor getBeanDescriptor() {
       if (bd == null) {
           // SimpleBeanInfo's default returns null, so the descriptor is always created below and
           // then tagged with the details value.
           bd = super.getBeanDescriptor();
          if (bd == null) {
             bd = new BeanDescriptor(beanClass);
           }
          bd.setValue("details", "Handled Factory users.");
         }
         return bd;
   }


}
