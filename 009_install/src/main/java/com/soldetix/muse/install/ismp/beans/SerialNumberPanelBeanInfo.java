/*
 * Describes the serial number panel to the JavaBeans introspector. It exposes two read-write
 * properties, serialNumber and partnerCode, with serialNumber marked hidden. It also gives a bean
 * descriptor that carries a "details" value. Both results are built on the first request and kept
 * in fields for later calls.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SerialNumberPanelBeanInfo
    extends SimpleBeanInfo {

    Class beanClass = SerialNumberPanel.class;
    private BeanDescriptor bd = null;

    PropertyDescriptor[] pds = null;

    public PropertyDescriptor[] getPropertyDescriptors (

        ) {

        // A previous failure leaves pds null, so the next call tries to build the descriptors
        // again.
        if (pds != null) { return (pds);
        }

        try {
            PropertyDescriptor _serialNumber = new PropertyDescriptor("serialNumber",
                beanClass,
                "getSerialNumber",
                "setSerialNumber");
            PropertyDescriptor _partnerCode = new PropertyDescriptor("partnerCode",
                beanClass,
                "getPartnerCode",
                "setPartnerCode");
            _serialNumber.setHidden(true);
            pds = new PropertyDescriptor[] {_serialNumber, _partnerCode};
            return pds;
        }
        catch (IntrospectionException ex) {
            ex.printStackTrace();
            // Callers get null when a getter or setter can't be found on beanClass.
            return null;
        }
    }

    public BeanDescriptor getBeanDescriptor (
        ) {
        // Built only once. The superclass descriptor is used when it gives one, otherwise a new
        // descriptor for beanClass; the details value is set on whichever is kept.
        if (bd == null) {
            bd = super.getBeanDescriptor();
            if (bd == null) {
                bd = new BeanDescriptor(beanClass);
            }
            bd.setValue("details", "This is a custom wizard bean.");
        }
        return bd;
    }

}
