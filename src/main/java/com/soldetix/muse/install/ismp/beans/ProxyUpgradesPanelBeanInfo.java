/*
 * A JavaBeans BeanInfo that exposes five properties of ProxyUpgradesPanel to the wizard tooling
 * and caches the descriptors once they have been built. getBeanDescriptor likewise caches a
 * descriptor whose "details" text describes the upgrade panel.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxyUpgradesPanelBeanInfo extends SimpleBeanInfo {
	Class beanClass = ProxyUpgradesPanel.class;
	private BeanDescriptor bd = null;
	PropertyDescriptor[] pds = null;

	public PropertyDescriptor[] getPropertyDescriptors() {
		// The cached array is returned once it exists. After a failure pds stays null, so the next
		// call tries again.
		if (pds != null)
						return pds;

				try {
										      
					// Only these five properties are listed, even though the panel also has a
					// getter and setter for upgradeText and for contentForUpgradeTxtFile.
					PropertyDescriptor _upgradesInfo = new PropertyDescriptor("upgradesInfo", beanClass, "getUpgradesInfo", "setUpgradesInfo");
					PropertyDescriptor _upgradesFile = new PropertyDescriptor("upgradesFile", beanClass, "getUpgradesFile", "setUpgradesFile");
					PropertyDescriptor _iceJarFile = new PropertyDescriptor("iceJarFile", beanClass, "getIceJarFile", "setIceJarFile");
					PropertyDescriptor _iceUtilJarFile = new PropertyDescriptor("iceUtilJarFile", beanClass, "getIceUtilJarFile", "setIceUtilJarFile");
					PropertyDescriptor _upgradeVersionIdentifier = new PropertyDescriptor("upgradeVersionIdentifier", beanClass, "getUpgradeVersionIdentifier", "setUpgradeVersionIdentifier");

					pds = new PropertyDescriptor[] { 
						_upgradesInfo,
						_upgradesFile,
						_iceJarFile,
						_iceUtilJarFile,
						_upgradeVersionIdentifier
					};
					return pds;
				} catch (IntrospectionException ex) {
						ex.printStackTrace();
						// Returning null lets the Introspector fall back to reflective analysis of
						// the class.
						return null;
				}
		}

	public BeanDescriptor getBeanDescriptor() {
				if (bd == null) {
						// SimpleBeanInfo returns null here, so the fallback constructs a new
						// descriptor.
						bd = super.getBeanDescriptor();
						if (bd == null)
										bd = new BeanDescriptor(beanClass);
						bd.setValue("details", "This custom wizard bean displays the upgrade procedure.");
				}
				return bd;
		}
}
