/*
 * Describes AddAttributesToXMLNode's five bean properties and its descriptor, leaving
 * attributesValues as the only hidden property.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddAttributesToXMLNodeBeanInfo extends SimpleBeanInfo {

    Class beanClass = com.soldetix.muse.install.ismp.beans.AddAttributesToXMLNode.class;

    private BeanDescriptor bd = null;

    PropertyDescriptor[] pds = null;

    /**
     * Built once and cached in pds, in the order file path, XPath, names, values, overwrite. On
     * IntrospectionException the trace is printed and null is returned, leaving pds null so the
     * next call retries.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (pds != null) {
            return pds;
        }

        try {


            PropertyDescriptor _xmlFilePath = new PropertyDescriptor("xmlFilePath", beanClass, "getXmlFilePath", "setXmlFilePath");
            PropertyDescriptor _xpathToNodeStr = new PropertyDescriptor("xpathToNodeStr", beanClass, "getXpathToNodeStr", "setXpathToNodeStr");
            PropertyDescriptor _attributesNames = new PropertyDescriptor("attributesNames", beanClass, "getAttributesNames", "setAttributesNames");
            PropertyDescriptor _attributesValues = new PropertyDescriptor("attributesValues", beanClass, "getAttributesValues", "setAttributesValues");
            // The getter is named getOverwrite rather than isOverwrite, so both accessor names are
            // given explicitly.
            PropertyDescriptor _overwrite = new PropertyDescriptor("overwrite", beanClass, "getOverwrite", "setOverwrite");

            _attributesValues.setHidden(true);


            pds = new PropertyDescriptor[]{_xmlFilePath, _xpathToNodeStr, _attributesNames, _attributesValues,_overwrite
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
        // Built lazily from the superclass descriptor, or from a new one for beanClass if that is
        // null, with the details text set once.
        if (bd == null) {
            bd = super.getBeanDescriptor();
            if (bd == null) {
                bd = new BeanDescriptor(beanClass);
            }
            bd.setValue("details", "Add attributes to a node from an xml file.");
        }

        return bd;
    }


}
