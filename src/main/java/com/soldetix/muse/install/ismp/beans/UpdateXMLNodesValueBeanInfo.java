/*
 * Describes UpdateXMLNodesValue to the JavaBeans introspector. It exposes xmlFilePath,
 * xpathToNodeStr and newNodeValue as editable properties and supplies a bean descriptor with a
 * "details" text. Both are built on first call and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class UpdateXMLNodesValueBeanInfo extends SimpleBeanInfo {




	   Class beanClass = UpdateXMLNodesValue.class;


	   private BeanDescriptor bd = null;

	   PropertyDescriptor[] pds = null;

	   public UpdateXMLNodesValueBeanInfo() {
	      super();
	   }

	   public PropertyDescriptor[] getPropertyDescriptors( ) {

	      // A cached array is returned as is; after an IntrospectionException nothing is cached,
	      // so the next call tries again.
	      if( pds != null )
	         return pds;

	      try {
	          // Accessor names are given explicitly; if one is renamed in the bean, construction
	          // throws IntrospectionException and null is returned.
	          PropertyDescriptor _xmlFilePath = new PropertyDescriptor( "xmlFilePath", beanClass, "getXmlFilePath", "setXmlFilePath" );
	          PropertyDescriptor _xpathToNodeStr = new PropertyDescriptor( "xpathToNodeStr", beanClass, "getXpathToNodeStr", "setXpathToNodeStr" );
	          PropertyDescriptor _newNodeValue=new PropertyDescriptor( "newNodeValue", beanClass, "getNewNodeValue", "setNewNodeValue" );
	          
	         
	         pds = new PropertyDescriptor[]{
	        		 _xmlFilePath,
	        		 _xpathToNodeStr,
	        		 _newNodeValue};
	         return pds;
	      }
	      catch( IntrospectionException ex ) {
	         ex.printStackTrace();
	         return null;
	      }
	   }

	   public BeanDescriptor getBeanDescriptor( ) {
	      if( bd == null ) {
	         // When the superclass supplies no descriptor, one is created for beanClass before the
	         // details text is attached.
	         bd = super.getBeanDescriptor();
	         if( bd == null )
	            bd = new BeanDescriptor( beanClass );
	         
	         bd.setValue( "details", "Add attributes to a node from an xml file." );
	      }
	      return bd;
	   }

	}
