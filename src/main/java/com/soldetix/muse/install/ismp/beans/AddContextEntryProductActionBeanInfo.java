/*
 * Describes AddContextEntryProductAction to JavaBeans introspection. It exposes five read/write
 * properties, three of them hidden, and a bean descriptor carrying a "details" text. Both
 * descriptor sets are built on the first request and cached in fields, so later calls return the
 * same objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AddContextEntryProductActionBeanInfo extends SimpleBeanInfo {
   
  Class beanClass = AddContextEntryProductAction.class;
  private BeanDescriptor bd = null;
  PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors() {

    // A cached array is returned as is. After an IntrospectionException pds stays null, so the
    // next call tries again.
    if (pds != null) {
      return(pds);
    }

    try {
	  PropertyDescriptor _productName = new PropertyDescriptor("productName",  beanClass, "getProductName", "setProductName");
      PropertyDescriptor _productConfigurationDocumentFileName = new PropertyDescriptor("productConfigurationDocumentFileName",  beanClass, "getProductConfigurationDocumentFileName", "setProductConfigurationDocumentFileName");
      PropertyDescriptor _httpConfContextsXmlUserEntries = new PropertyDescriptor("httpConfContextsXmlUserEntries",  beanClass, "getHttpConfContextsXmlUserEntries", "setHttpConfContextsXmlUserEntries");
      PropertyDescriptor _tomcatServerXmlConnectorEntries = new PropertyDescriptor("tomcatServerXmlConnectorEntries", beanClass, "getTomcatServerXmlConnectorEntries", "setTomcatServerXmlConnectorEntries");
      PropertyDescriptor _tomcatServerXmlContextEntries = new PropertyDescriptor("tomcatServerXmlContextEntries", beanClass, "getTomcatServerXmlContextEntries", "setTomcatServerXmlContextEntries");

      // The three entry-list properties are flagged hidden, which in JavaBeans marks them for tool
      // use rather than for display to a user. Only productName and the document file name stay
      // visible.
      _httpConfContextsXmlUserEntries.setHidden(true);
      _tomcatServerXmlConnectorEntries.setHidden(true);
      _tomcatServerXmlContextEntries.setHidden(true);

      pds = new PropertyDescriptor[]  {
		  _productName,
          _productConfigurationDocumentFileName,
          _httpConfContextsXmlUserEntries,
          _tomcatServerXmlConnectorEntries,
          _tomcatServerXmlContextEntries
     	};
     	
     	return pds;
	  }
      catch(IntrospectionException ex) {
	    ex.printStackTrace();
	    return null;
      }
    
  }
  
  public BeanDescriptor getBeanDescriptor() {
    
    if (bd == null) {
      bd = super.getBeanDescriptor();

      // SimpleBeanInfo returns null from getBeanDescriptor, so this branch builds a descriptor for
      // the bean class itself. The "details" value below is set only on this first pass.
      if (bd == null) {
        bd = new BeanDescriptor(beanClass);
	  }

      bd.setValue ("details", "Handles products configuration entries.");
	}
    return(bd);
  }

}
