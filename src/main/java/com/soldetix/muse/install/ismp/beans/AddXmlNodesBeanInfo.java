/*
 * Describes AddXmlNodes to JavaBeans introspection: three properties bound to their named
 * accessors, with nodesValue hidden, plus a details text. Both the descriptor array and the bean
 * descriptor are built on first request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddXmlNodesBeanInfo extends SimpleBeanInfo {

  Class beanClass = AddXmlNodes.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors() {

    // Reuse the array built by an earlier call.
    if ( pds != null ) {
      return pds;
    }

    try {

      PropertyDescriptor _xmlFilePath =
      new PropertyDescriptor(
          "xmlFilePath",
          beanClass,
          "getXmlFilePath",
          "setXmlFilePath");

      PropertyDescriptor _nodesToBeAdded =
      new PropertyDescriptor(
          "nodesToBeAdded",
          beanClass,
          "getNodesToBeAdded",
          "setNodesToBeAdded");

      PropertyDescriptor _nodesValue =
      new PropertyDescriptor(
          "nodesValue",
          beanClass,
          "getNodesValue",
          "setNodesValue");
      // nodesValue is filled by build, so it is marked hidden.
      _nodesValue.setHidden( true );

      pds =  new PropertyDescriptor[] {
                _xmlFilePath,
                _nodesToBeAdded,
                _nodesValue
      };


      return pds;
    } catch(IntrospectionException ex) {
      // Returns null, and because pds stays null, the next call tries again.
      ex.printStackTrace();
      return null;
    }
  }

  public BeanDescriptor getBeanDescriptor() {
    if( bd==null ) {
      // Prefers the superclass descriptor and creates one only if that is null.
      bd = super.getBeanDescriptor();
      if( bd == null ) {
        bd = new BeanDescriptor( beanClass );
      }
      bd.setValue( "details", "Add nodes to an xml file." );
    }
    return bd;
  }

}
