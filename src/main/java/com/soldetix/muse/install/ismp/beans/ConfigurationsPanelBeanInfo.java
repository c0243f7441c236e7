/*
 * Bean metadata for ConfigurationsPanel: it exposes the panel's three caption properties through
 * their explicit getter and setter names and gives the bean a details description.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ConfigurationsPanelBeanInfo extends SimpleBeanInfo {

	Class beanClass = ConfigurationsPanel.class;
	private BeanDescriptor bd = null;
	PropertyDescriptor[] pds = null;

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Descriptors are cached after the first success. On IntrospectionException, null is
		// returned and the cache stays empty, so the next call tries again.
		if (pds != null) return pds;

		try {
			PropertyDescriptor _panelCaption = new PropertyDescriptor("panelCaption", beanClass, "getPanelCaption", "setPanelCaption");
			PropertyDescriptor _listCaption = new PropertyDescriptor("listCaption", beanClass, "getListCaption", "setListCaption");
			PropertyDescriptor _initialDescriptionCaption = new PropertyDescriptor("initialDescriptionCaption", beanClass, 
				"getInitialDescriptionCaption", "setInitialDescriptionCaption");
			pds = new PropertyDescriptor[] { _panelCaption, _listCaption, _initialDescriptionCaption};
			return pds;
		}
		catch (IntrospectionException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public BeanDescriptor getBeanDescriptor() {
		// Built once, from the inherited descriptor, or from a new one for ConfigurationsPanel
		// when that is null.
		if (bd == null) {
			bd = super.getBeanDescriptor();
			if (bd == null)
				bd = new BeanDescriptor(beanClass);
			bd.setValue("details", "This custom wizard bean displays the list of configurations.");
		}

		return bd;
	}
}
