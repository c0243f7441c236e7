/*
 * Describes CopyInstalledFileProductAction to the installer's bean tooling as four properties:
 * oldName, newName, operationTime and requiredClassNames. operationTime is offered as named
 * choices when the enumeration editor class can be loaded. The property and bean descriptors are
 * built on first request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This bean provides information to the installer about 
 * the properties of the CopyInstalledFileProductAction 
 * bean.  
 */
public class CopyInstalledFileProductActionBeanInfo extends SimpleBeanInfo {
    Class beanClass = CopyInstalledFileProductAction.class;
    private BeanDescriptor bd = null;
    PropertyDescriptor [] pds = null;

    /**
     * Describes the bean properties, computing them on the first call.
     */
    public PropertyDescriptor [] getPropertyDescriptors() {
        // A cached array is returned as-is, so the same descriptors are handed out on every later
        // call.
        if(pds != null) {
            return pds;
        }
        try {
            PropertyDescriptor oldNameDescriptor = 
                    new PropertyDescriptor("oldName", beanClass, "getOldName", "setOldName");
            PropertyDescriptor newNameDescriptor = 
                    new PropertyDescriptor("newName", beanClass, "getNewName", "setNewName");
            PropertyDescriptor operationTimeDescriptor = 
                    new PropertyDescriptor("operationTime", beanClass, "getOperationTime", "setOperationTime");
            PropertyDescriptor requiredClassNamesDescriptor = 
                    new PropertyDescriptor("requiredClassNames", beanClass, "getRequiredClassNames", "setRequiredClassNames");
            
            // Each choice takes three elements: a label, its Integer value and an empty string.
            // For example, "Install and Uninstall" maps to 3.
            Object [] operationTimeObject = 
                    new Object[] {"Install", new Integer(CopyInstalledFileProductAction.INSTALL_TIME), "",
                                  "Uninstall", new Integer(CopyInstalledFileProductAction.UNINSTALL_TIME), "",
                                  "Install and Uninstall", new Integer(CopyInstalledFileProductAction.INSTALL_AND_UNINSTALL_TIME), ""};
            try {
                // The editor class is loaded by name, so a missing class only leaves operationTime
                // without an editor class instead of failing the whole description.
                Class enumerationPropertyEditorClass = Class.forName("com.installshield.beans.editors.EnumerationPropertyEditor");
                operationTimeDescriptor.setPropertyEditorClass(enumerationPropertyEditorClass);
                operationTimeDescriptor.setValue("enumerationValues", operationTimeObject);
            } catch(Exception ex) {
                // the enumeration editor is optional; ignore if unavailable
            }
            pds = new PropertyDescriptor[]{oldNameDescriptor, newNameDescriptor, operationTimeDescriptor, requiredClassNamesDescriptor};
            return pds;
        } catch (IntrospectionException ex) {
            ex.printStackTrace();
            // An IntrospectionException comes from an accessor that does not match the bean.
            // Returning null leaves pds unset, so the next call tries again.
            return null;
        }
    }

    /**
     * This method provides top level information about the bean.
     */
    public BeanDescriptor getBeanDescriptor() {
        if (bd == null) {
            // SimpleBeanInfo returns null here, so a plain descriptor for beanClass is created,
            // tagged with "details", and then cached.
            bd = super.getBeanDescriptor();

            if (bd == null)
                bd = new BeanDescriptor(beanClass);

            bd.setValue("details", "This is a custom wizard bean.");
        }
        return bd;
    }
}
