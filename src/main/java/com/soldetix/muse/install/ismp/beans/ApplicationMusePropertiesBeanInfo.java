/*
 * Describes ApplicationMuseProperties to JavaBeans introspection, exposing the entry array as a
 * hidden property and id as a visible one, and caching both descriptors after the first call.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ApplicationMusePropertiesBeanInfo extends SimpleBeanInfo {
    Class beanClass = ApplicationMuseProperties.class;
    private BeanDescriptor bd = null;
    PropertyDescriptor[] pds = null;

    /**
     * Builds the two descriptors once; if introspection fails it prints the trace and returns
     * null, leaving pds unset so a later call retries.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (pds != null) {
            return pds;
        }
        try {

            PropertyDescriptor _webusersPropertiesAppEntries = new PropertyDescriptor("webUsersPropertiesAppEntries", beanClass, "getWebUsersPropertiesAppEntries", "setWebUsersPropertiesAppEntries");
            PropertyDescriptor _id = new PropertyDescriptor("id", beanClass, "getId", "setId");

            _webusersPropertiesAppEntries.setHidden(true);

            pds = new PropertyDescriptor[]
                    {
                            _webusersPropertiesAppEntries,
                            _id

                    };

            return pds;
        }
        catch (IntrospectionException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The superclass yields null, so a descriptor for the bean class is created once and given the
     * details text.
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
