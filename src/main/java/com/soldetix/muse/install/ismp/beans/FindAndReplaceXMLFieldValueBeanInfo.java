/*
 * Introspection info for FindAndReplaceXMLFieldValue that describes its four string properties
 * with explicit accessor names and gives a bean descriptor with a "details" text. Both results are
 * built on first request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class FindAndReplaceXMLFieldValueBeanInfo extends SimpleBeanInfo {    

    Class beanClass = FindAndReplaceXMLFieldValue.class;

    private BeanDescriptor bd = null;

    PropertyDescriptor[] pds = null;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {

        // After the first successful build, the cached array is returned.
        if ( pds != null ) {
            return pds;
        }//if          

        try {

            // The accessor names are given explicitly, so renaming a getter or setter in
            // FindAndReplaceXMLFieldValue makes this constructor throw IntrospectionException.
            PropertyDescriptor _xmlFilePath = new PropertyDescriptor( "xmlFilePath",
                                                               beanClass,
                                                               "getXmlFilePath",
                                                               "setXmlFilePath" );
            
            
            
            PropertyDescriptor _newFieldValue = new PropertyDescriptor( "newFieldValue",
                                                               beanClass,
                                                               "getNewFieldValue",
                                                               "setNewFieldValue" );


            
             PropertyDescriptor _oldFieldValue = new PropertyDescriptor( "oldFieldValue",
                                                               beanClass,
                                                               "getOldFieldValue",
                                                               "setOldFieldValue" );            

            
             PropertyDescriptor _fieldToUpdate = new PropertyDescriptor( "fieldToUpdate",
                                                               beanClass,
                                                               "getFieldToUpdate",
                                                               "setFieldToUpdate" );



            // Tools see the properties in this array order, which differs from the order of the
            // bean's field declarations.
            pds = new PropertyDescriptor[] {
                    _xmlFilePath,
                    _newFieldValue,
                    _oldFieldValue,
                    _fieldToUpdate
            };//init pds

            return pds;

        } catch ( IntrospectionException ex ) {
            // don't expect this
            ex.printStackTrace();
        }//try            

        // After an introspection failure null is returned and pds stays null, so the next call
        // tries again; java.beans reads a null here as "use automatic analysis".
        return null;

    }//getPropertyDescriptors()



    public BeanDescriptor getBeanDescriptor() {

        if ( bd == null ) {
            // SimpleBeanInfo returns null here, so the fallback below normally creates the
            // descriptor.
            bd = super.getBeanDescriptor();

            if ( bd == null ) {
                bd = new BeanDescriptor( beanClass );
            }//if

            // The description is stored under the "details" attribute key of the descriptor.
            bd.setValue( "details", "Replaces node value in an xml file." );
        }//if

        return bd;

    }//getBeanDescriptor()
}//FindAndReplaceXMLFieldValueBeanInfo
