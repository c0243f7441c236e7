/*
 * JavaBeans introspection info for FindAndReplaceInFile that exposes its xmlFilePath, oldString
 * and newString properties and a bean descriptor, each built on first request and then cached in a
 * field.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class FindAndReplaceInFileBeanInfo extends SimpleBeanInfo {

        PropertyDescriptor[] pds = null;
        private final static Class beanClass = FindAndReplaceInFile.class;


        public PropertyDescriptor[] getPropertyDescriptors() {
            if ( pds == null ) {
                pds = new PropertyDescriptor[3];
                try {
                    // This constructor finds the getter and setter by naming convention, so
                    // renaming an accessor in FindAndReplaceInFile makes it throw, and the catch
                    // below turns that into an Error.
                    pds[0] = new PropertyDescriptor( "xmlFilePath", beanClass );
		                    pds[1] = new PropertyDescriptor( "oldString", beanClass );
		                    pds[2] = new PropertyDescriptor( "newString", beanClass );
                } catch ( IntrospectionException exc ) {
                    throw new Error();
                }//try
            }//if
            return pds;
        }//getPropertyDescriptors()



    private BeanDescriptor bd = null;


    public BeanDescriptor getBeanDescriptor() {
        if ( bd == null ) {
            bd = super.getBeanDescriptor();
            if ( bd == null ) {
                bd = new BeanDescriptor( beanClass );
            }//if
            bd.setValue( "Replaces a string in a file with another string", "Finds and replace" );
              
        }//if
        return bd;
    }//getBeanDescriptor()


}//FindAndReplaceInFileBeanInfo
