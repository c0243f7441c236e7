/*
 * Bean metadata for CalculateWindowsDriveLetter that exposes driveLetter as a hidden, read-only
 * property and adds a details text to the bean descriptor.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class CalculateWindowsDriveLetterBeanInfo extends SimpleBeanInfo {
    Class beanClass = CalculateWindowsDriveLetter.class;

    private BeanDescriptor bd = null;
    PropertyDescriptor[] pds = null;


    /**
     * Builds the descriptor array once and caches it. On IntrospectionException it prints the
     * trace and returns null, leaving pds unset so the next call tries again.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (pds != null)
            return pds;

        try {
            // The null setter name makes the property read-only, which matches the getter-only
            // bean.
            PropertyDescriptor driveLetterDescriptor = new PropertyDescriptor("driveLetter", beanClass, "getDriveLetter", null);
            driveLetterDescriptor.setHidden(true);

            pds = new PropertyDescriptor[]{driveLetterDescriptor};

            return pds;

        }
        catch (IntrospectionException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public BeanDescriptor getBeanDescriptor() {
        if (bd == null) {
            bd = super.getBeanDescriptor();
            if (bd == null)
                bd = new BeanDescriptor(beanClass);

            bd.setValue("details", "This is a custom wizard bean.");
        }

        return bd;
    }

}
