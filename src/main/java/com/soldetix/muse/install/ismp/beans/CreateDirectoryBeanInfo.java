/*
 * Describes CreateDirectory to the installer's bean tooling as three properties. The creation flag
 * is marked hidden, while the directory path and required class names stay visible. The
 * descriptors are built on first request and cached.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This bean provides information to the installer about 
 * the properties of the CreateDirectory 
 * bean.  
 */
public class CreateDirectoryBeanInfo extends SimpleBeanInfo {
    Class beanClass = CreateDirectory.class;
    private BeanDescriptor bd = null;
    PropertyDescriptor [] pds = null;

    /**
     * Describes the bean properties, computing them on the first call.
     */
    public PropertyDescriptor [] getPropertyDescriptors() {
        if(pds != null) {
            return pds;
        }
        try {
            PropertyDescriptor directoryCreatedAtInstallTimeDescriptor = 
                    new PropertyDescriptor("directoryCreatedAtInstallTime", beanClass, "isDirectoryCreatedAtInstallTime", "setDirectoryCreatedAtInstallTime");
            // Hidden keeps the flag out of normal property editing while it still remains a
            // described bean property.
            directoryCreatedAtInstallTimeDescriptor.setHidden(true);
            PropertyDescriptor directoryPathDescriptor = 
                    new PropertyDescriptor("directoryPath", beanClass, "getDirectoryPath", "setDirectoryPath");       
            PropertyDescriptor requiredClassNamesDescriptor = 
                    new PropertyDescriptor("requiredClassNames", beanClass, "getRequiredClassNames", "setRequiredClassNames");
            pds = new PropertyDescriptor[]{directoryCreatedAtInstallTimeDescriptor, directoryPathDescriptor, requiredClassNamesDescriptor};
            return pds;
        } catch (IntrospectionException ex) {
            ex.printStackTrace();
            // A mismatched accessor name lands here; null leaves pds unset, so the next call
            // retries.
            return null;
        }
    }

    /**
     * This method provides top level information about the bean.
     */
    public BeanDescriptor getBeanDescriptor() {
        if (bd == null) {
            // SimpleBeanInfo returns null, so a new descriptor for beanClass is created and then
            // cached with its "details" value.
            bd = super.getBeanDescriptor();

            if (bd == null)
                bd = new BeanDescriptor(beanClass);

            bd.setValue("details", "This is a custom wizard bean.");
        }
        return bd;
    }
}
