/*
 * Describes the serial-number panel to the wizard builder: it exposes serialNumber and productID
 * as bean properties, with serialNumber marked hidden.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxySerialNumberPanelBeanInfo extends SimpleBeanInfo
{
  Class beanClass = com.soldetix.muse.install.ismp.beans.ProxySerialNumberPanel.class;    
  private BeanDescriptor bd = null;

  PropertyDescriptor pds[] = null;  
  
  public ProxySerialNumberPanelBeanInfo()
  {
  }

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    // The descriptors are built on the first call and cached. If introspection fails, null is
    // returned and the cache stays empty, so the next call tries again.
    if (pds != null)
    {
      return pds;
    }
    try {            
      PropertyDescriptor _serialNumber = new PropertyDescriptor("serialNumber", beanClass, "getSerialNumber", "setSerialNumber");      
      PropertyDescriptor _productID = new PropertyDescriptor("productID", beanClass, "getProductID", "setProductID");      
    
      _serialNumber.setHidden(true);
                    
      pds = new PropertyDescriptor[] { _serialNumber, _productID };      
      return pds;
    } catch (IntrospectionException ex) {
          ex.printStackTrace();
          return null;
    }          
  }

  public BeanDescriptor getBeanDescriptor()
  {
    if (bd == null) 
    {
      // Falls back to a plain descriptor for the panel class when the superclass gives none; the
      // details value is set only once, when the descriptor is first cached.
      bd = super.getBeanDescriptor();
      if (bd == null) 
      {
        bd = new BeanDescriptor(beanClass);
      }
      bd.setValue("details","This is a custom wizard bean.");
    }
    return bd;
  }
  
}
