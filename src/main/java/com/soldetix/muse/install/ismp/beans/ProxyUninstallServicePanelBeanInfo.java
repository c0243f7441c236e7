/*
 * A JavaBeans BeanInfo that tells the wizard tooling which properties of
 * ProxyUninstallServicePanel it exposes and how to reach them. getPropertyDescriptors builds one
 * descriptor per property on its first successful call and caches the array in pds.
 * getBeanDescriptor likewise builds and caches a descriptor carrying a "details" text.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxyUninstallServicePanelBeanInfo extends SimpleBeanInfo
{
        /**
         * Every PropertyDescriptor below resolves its named getter and setter by reflection on
         * this class.
         */
        Class beanClass = ProxyUninstallServicePanel.class;
        private BeanDescriptor bd = null;
        PropertyDescriptor[] pds = null;

        public PropertyDescriptor[] getPropertyDescriptors() {
			// The array is cached only after every descriptor has been created. After an
			// IntrospectionException pds stays null, so the next call tries again.
			if(pds != null) return pds;
			
			try {
            		    //begin PropertyDescriptors
                PropertyDescriptor _nonWindowsServicesFileName = new PropertyDescriptor("nonWindowsServicesFileName", beanClass, "getNonWindowsServicesFileName", "setNonWindowsServicesFileName");				
                PropertyDescriptor _nonWindowsServicesLauncherFileName = new PropertyDescriptor("nonWindowsServicesLauncherFileName", beanClass, "getNonWindowsServicesLauncherFileName", "setNonWindowsServicesLauncherFileName");				
                PropertyDescriptor _nonWindowsServicesStopperFileName = new PropertyDescriptor("nonWindowsServicesStopperFileName", beanClass, "getNonWindowsServicesStopperFileName", "setNonWindowsServicesStopperFileName");				

                PropertyDescriptor _proxyServerFeatureUID = new PropertyDescriptor("proxyServerFeatureUID", beanClass, "getProxyServerFeatureUID", "setProxyServerFeatureUID");
                PropertyDescriptor _proxyServiceNonWindowsIdentifier = new PropertyDescriptor("proxyServiceNonWindowsIdentifier", beanClass, "getProxyServiceNonWindowsIdentifier", "setProxyServiceNonWindowsIdentifier");
                PropertyDescriptor _proxyServiceWindows9xCommand = new PropertyDescriptor("proxyServiceWindows9xCommand", beanClass, "getProxyServiceWindows9xCommand", "setProxyServiceWindows9xCommand");
                PropertyDescriptor _proxyServiceWindowsIdentifier = new PropertyDescriptor("proxyServiceWindowsIdentifier", beanClass, "getProxyServiceWindowsIdentifier", "setProxyServiceWindowsIdentifier");
                PropertyDescriptor _proxyServiceWindowsNon9xInstallCommand = new PropertyDescriptor("proxyServiceWindowsNon9xInstallCommand", beanClass, "getProxyServiceWindowsNon9xInstallCommand", "setProxyServiceWindowsNon9xInstallCommand");
                PropertyDescriptor _proxyServiceWindowsNon9xUninstallCommand = new PropertyDescriptor("proxyServiceWindowsNon9xUninstallCommand", beanClass, "getProxyServiceWindowsNon9xUninstallCommand", "setProxyServiceWindowsNon9xUninstallCommand");
                PropertyDescriptor _inittabFileLocation = new PropertyDescriptor("inittabFileLocation", beanClass, "getInittabFileLocation", "setInittabFileLocation");
                PropertyDescriptor _notAdminMessage = new PropertyDescriptor("notAdminMessage", beanClass, "getNotAdminMessage", "setNotAdminMessage");
                PropertyDescriptor _notAdminServicesInstructionsWindows = new PropertyDescriptor("notAdminServicesInstructionsWindows", beanClass, "getNotAdminServicesInstructionsWindows", "setNotAdminServicesInstructionsWindows");
                PropertyDescriptor _notAdminServicesInstructionsLinux = new PropertyDescriptor("notAdminServicesInstructionsLinux", beanClass, "getNotAdminServicesInstructionsLinux", "setNotAdminServicesInstructionsLinux");
                // This property is read-only: the write method is null and the read method uses
                // the "is" prefix of a boolean getter.
                PropertyDescriptor _foundInstalledMuseService = new PropertyDescriptor("foundInstalledMuseService", beanClass, "isFoundInstalledMuseService", null);				
                PropertyDescriptor _rc_local_FileName = new PropertyDescriptor("rc_local_FileName", beanClass, "getRc_local_FileName", "setRc_local_FileName");
                PropertyDescriptor _rc_local_update_lines = new PropertyDescriptor("rc_local_update_lines", beanClass, "getRc_local_update_lines", "setRc_local_update_lines");				
                PropertyDescriptor _requiredClassNames = new PropertyDescriptor("requiredClassNames", beanClass, "getRequiredClassNames", "setRequiredClassNames");
                PropertyDescriptor _uninstallServicesLabel = new PropertyDescriptor("uninstallServicesLabel", beanClass, "getUninstallServicesLabel", "setUninstallServicesLabel");
                PropertyDescriptor _busyMessage = new PropertyDescriptor("busyMessage", beanClass, "getBusyMessage", "setBusyMessage");
                
                // Marking the property hidden keeps tools that honour the flag from offering it
                // for editing, while it stays readable.
                _foundInstalledMuseService.setHidden(true);

            		    //end 

            		    pds = new PropertyDescriptor[]{
                    _foundInstalledMuseService,
                    _rc_local_FileName,
                    _rc_local_update_lines,
								_requiredClassNames,
								_uninstallServicesLabel,
								_busyMessage,
                    _nonWindowsServicesFileName,
                    _nonWindowsServicesLauncherFileName,
                    _nonWindowsServicesStopperFileName,
                    _proxyServerFeatureUID,
                    _proxyServiceNonWindowsIdentifier,
                    _proxyServiceWindows9xCommand,
                    _proxyServiceWindowsIdentifier,
                    _proxyServiceWindowsNon9xInstallCommand,					 
                    _proxyServiceWindowsNon9xUninstallCommand,					 
                    _inittabFileLocation,
                    _notAdminMessage,
                    _notAdminServicesInstructionsWindows,
                    _notAdminServicesInstructionsLinux
                };
				return pds;
			}
			catch(IntrospectionException ex) {
            ex.printStackTrace();
				// Under the BeanInfo contract, returning null means the Introspector falls back to
				// its own reflective analysis of the class.
				return null;
			}
    }

        public BeanDescriptor getBeanDescriptor() {
			if (bd == null) {
					// SimpleBeanInfo's default returns null, so in practice the fallback below
					// creates the descriptor.
					bd = super.getBeanDescriptor();
					if (bd == null)
						bd = new BeanDescriptor(beanClass);
					// The "details" attribute is stored once, when the descriptor is first built,
					// and cached along with it.
					bd.setValue("details", "This is a custom wizard bean.");
			}
			return bd;
    }
}
