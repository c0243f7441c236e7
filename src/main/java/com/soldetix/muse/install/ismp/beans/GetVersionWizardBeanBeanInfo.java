/*
 * Supplies JavaBeans introspection data for GetVersionWizardBean: two hidden properties,
 * ICEVersion and proxyVersion, and a bean descriptor carrying a details value. Both results are
 * built on first request and cached in fields.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class GetVersionWizardBeanBeanInfo extends SimpleBeanInfo {

	private BeanDescriptor bd = null;

	Class beanClass = GetVersionWizardBean.class;
    PropertyDescriptor[] pds = null;
	/**
	 * Creates a GetVersionWizardBean bean info.
	 */
	public GetVersionWizardBeanBeanInfo() {}


	/**
	 * On IntrospectionException, as when an accessor is missing, the trace is printed and null is
	 * returned. pds stays null, so the next call tries again.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		if (pds != null) {
			return pds;
		}
		
		try {

			PropertyDescriptor _ICEVersionProperty = new PropertyDescriptor("ICEVersion", beanClass, "getICEVersion", "setICEVersion");
			PropertyDescriptor _proxyVersionProperty = new PropertyDescriptor("proxyVersion", beanClass, "getProxyVersion", "setProxyVersion");

			_ICEVersionProperty.setHidden(true);
			_proxyVersionProperty.setHidden(true);


			pds = new PropertyDescriptor[]{
				_ICEVersionProperty,
				_proxyVersionProperty
			};

			return pds;
		}
		catch (IntrospectionException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * SimpleBeanInfo supplies no descriptor, so one is created for beanClass.
	 */
	public BeanDescriptor getBeanDescriptor() {
		if (bd == null) {
			bd = super.getBeanDescriptor();
			if (bd == null) {
				bd = new BeanDescriptor(beanClass);
			}
			bd.setValue("details", "This is a custom wizard bean.");
		}
		return bd;
	}
}
