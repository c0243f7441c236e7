/*
 * Describes AddAASUserProductAction's bean properties and descriptor for the installer tooling,
 * exposing productName and hiding the four entry arrays that build fills in.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddAASUserProductActionBeanInfo extends SimpleBeanInfo {

    Class beanClass = com.soldetix.muse.install.ismp.beans.AddAASUserProductAction.class;

    private BeanDescriptor bd = null;

    PropertyDescriptor[] pds = null;

    /**
     * Builds the five descriptors on the first call and caches them in pds. If introspection
     * fails, the trace is printed and null is returned, and pds stays null, so a later call tries
     * again.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (pds != null) {
            return pds;
        }

        try {


            PropertyDescriptor _productName = new PropertyDescriptor("productName", beanClass, "getProductName", "setProductName");
            PropertyDescriptor _aasJaasConfigEntries = new PropertyDescriptor("aasJaasConfigEntries", beanClass, "getAasJaasConfigEntries", "setAasJaasConfigEntries");
            PropertyDescriptor _aasJaasPolicyEntries = new PropertyDescriptor("aasJaasPolicyEntries", beanClass, "getAasJaasPolicyEntries", "setAasJaasPolicyEntries");
            PropertyDescriptor _aasPasswordsXMLEntries = new PropertyDescriptor("aasPasswordsXMLEntries", beanClass, "getAasPasswordsXMLEntries", "setAasPasswordsXMLEntries");
            PropertyDescriptor _aasHostsXmlEntries = new PropertyDescriptor("aasHostsXmlEntries", beanClass, "getAasHostsXmlEntries", "setAasHostsXmlEntries");


            // The entry arrays are filled by build, so they are marked hidden and only productName
            // is left unhidden.
            _aasJaasConfigEntries.setHidden(true);
            _aasJaasPolicyEntries.setHidden(true);
            _aasPasswordsXMLEntries.setHidden(true);
            _aasHostsXmlEntries.setHidden(true);



            pds = new PropertyDescriptor[]{_productName, _aasJaasConfigEntries, _aasJaasPolicyEntries, _aasPasswordsXMLEntries, _aasHostsXmlEntries
            };

            return pds;
        } catch (IntrospectionException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     *  BeanDescriptor
    */
    public BeanDescriptor getBeanDescriptor() {
        // Created once from the superclass descriptor, or from a new one for beanClass when that
        // is null, and the details text is attached before it is cached.
        if (bd == null) {
            bd = super.getBeanDescriptor();
            if (bd == null) {
                bd = new BeanDescriptor(beanClass);
            }
            bd.setValue("details", "Handled Admin users." );
        }

        return bd;
    }


}
