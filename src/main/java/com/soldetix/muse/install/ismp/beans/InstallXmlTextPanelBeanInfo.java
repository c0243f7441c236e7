/*
 * Describes the bean's single property, message, for JavaBeans introspection; the descriptor array
 * is built on the first request and cached, and any failure while building it becomes an Error.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class InstallXmlTextPanelBeanInfo extends SimpleBeanInfo {
	private PropertyDescriptor[] pds = null;

	public InstallXmlTextPanelBeanInfo() {
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		if (pds == null) {
			try {
				pds = new PropertyDescriptor[1];
				pds[0] = new PropertyDescriptor("message",InstallXmlTextPanel.class);
			} catch (Exception ex) {
				throw new Error();
			}
		}
		return pds;
	}
}
