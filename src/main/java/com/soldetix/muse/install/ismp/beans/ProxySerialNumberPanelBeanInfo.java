package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The wizard bean info class.  Implement this class to customize the
 * way a bean is represented at design time.  This class is used only
 * at design time (it is not needed by the wizard at run time).
 */

public class ProxySerialNumberPanelBeanInfo extends SimpleBeanInfo {

Class beanClass = ProxySerialNumberPanel.class;
	
	private BeanDescriptor bd = null;
	PropertyDescriptor[] pds = null;
	
	/**
	 * The bean properties.  The serialNumber and tempFile
	 * properties are hidden.
	 *
	 * @return java.beans.PropertyDescriptor[]
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		
		// The descriptors are built once and cached; after an IntrospectionException pds stays
		// null, so the next call tries again.
		if ( pds != null )
			return pds;
		
		try {
			
	
			PropertyDescriptor _serialNumber = new PropertyDescriptor("serialNumber", beanClass, "getSerialNumber", "setSerialNumber");
			// The property is named "serialProperties" but is wired to the serialPropertiesPath
			// accessors, so options files use the accessor name.
			PropertyDescriptor _serialPropertiesPath = new PropertyDescriptor("serialProperties", beanClass, "getSerialPropertiesPath", "setSerialPropertiesPath");

            PropertyDescriptor _productID = new PropertyDescriptor("productID", beanClass, "getProductID", "setProductID");
			PropertyDescriptor _tempFile = new PropertyDescriptor("tempFile", beanClass, "getTempFile", "setTempFile");

			PropertyDescriptor _partnerCode = new PropertyDescriptor("partnerCode", beanClass, "getPartnerCode", "setPartnerCode");
	
			// don't show the serialNumber in the builder gui
			_serialNumber.setHidden(true);		
            _tempFile.setHidden(true);
	
			// This order is the order the properties appear in the builder.
			pds = new PropertyDescriptor[] { _serialNumber, _serialPropertiesPath, _productID, _tempFile, _partnerCode };
			
			return pds;
		
		}	catch( IntrospectionException ex ) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public BeanDescriptor getBeanDescriptor() {

		if ( bd == null ) {
			bd = super.getBeanDescriptor();
			
			if (bd == null) {
				bd = new BeanDescriptor(beanClass);
			}
			
			bd.setValue("details", "This is a custom wizard bean.");
		}

		return bd;
	}
}
