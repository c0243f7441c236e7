/*
 * Describes the applications merge action to bean tools: xmlPathAtInstall is its only exposed
 * property, and the descriptor carries a short details text.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class XmlMergeProxyApplicationsBeanInfo extends SimpleBeanInfo {
	Class beanClass = XmlMergeProxyApplications.class;
	private BeanDescriptor bd = null;
	PropertyDescriptor pds[] = null;

	/**
	 * Descriptors are built once and cached; on introspection failure null is returned, which
	 * makes the Introspector fall back to reflection.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		if (pds != null)
			return pds;
		try {
			PropertyDescriptor _xmlPathAtInstall = new PropertyDescriptor(
					"xmlPathAtInstall", beanClass, "getXmlPathAtInstall",
					"setXmlPathAtInstall");
			pds = new PropertyDescriptor[] { _xmlPathAtInstall };
			return pds;
		} catch (IntrospectionException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public BeanDescriptor getBeanDescriptor() {
		if (bd == null) {
			bd = super.getBeanDescriptor();
			if (bd == null)
				bd = new BeanDescriptor(beanClass);
			bd.setValue("details", "Merge proxy Applications files.");
		}
		return bd;
	}
}
