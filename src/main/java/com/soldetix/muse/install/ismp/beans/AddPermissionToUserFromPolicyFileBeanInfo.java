/*
 * Describes AddPermissionToUserFromPolicyFile to JavaBeans introspection: three string properties
 * bound to their getter and setter names, plus a bean descriptor carrying a "details" text. The
 * property array and the descriptor are each built on first request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddPermissionToUserFromPolicyFileBeanInfo extends SimpleBeanInfo {

    Class beanClass = AddPermissionToUserFromPolicyFile.class;
    private BeanDescriptor bd = null;
    PropertyDescriptor[] pds = null;

    public PropertyDescriptor[] getPropertyDescriptors() {
        // The array is built once and reused on later calls.
        if(pds != null)
            return pds;
        try {
                PropertyDescriptor _filePathAtInstall = new PropertyDescriptor("filePathAtInstall", beanClass,"getFilePathAtInstall", "setFilePathAtInstall");
		PropertyDescriptor _userID = new PropertyDescriptor("userID", beanClass,"getUserID", "setUserID");
                PropertyDescriptor _grantData = new PropertyDescriptor("grantData", beanClass,"getGrantData","setGrantData");

		pds = new PropertyDescriptor[] {  _filePathAtInstall, _userID, _grantData};

                return pds;

        } catch(IntrospectionException ex) {
            ex.printStackTrace();
            // A null result from a BeanInfo tells introspection to fall back to reflection on the
            // bean class.
            return null;
        }
    }

    public BeanDescriptor getBeanDescriptor() {
        if(bd == null) {
            // Starts from SimpleBeanInfo's descriptor and creates one for the bean class only if
            // that is null.
            bd = super.getBeanDescriptor();
            if (bd == null)
            {
                bd = new BeanDescriptor(beanClass);
            }
            bd.setValue ("details", "Add attributes to a node from an xml file.");
        }
        return bd;
    }

}
