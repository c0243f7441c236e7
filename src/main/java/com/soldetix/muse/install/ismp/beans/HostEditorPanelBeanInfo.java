/*
 * Supplies the JavaBeans introspection data for HostEditorPanel: seven property descriptors, each
 * tied to an explicit getter and setter pair, and a bean descriptor that carries a "details" text.
 * Each is built on first request and kept in a field, so later calls return the same objects.
 * IPEntry and proxyPort are flagged hidden, so tools that honour that flag leave them out of the
 * editable list.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Control which properties are exposed in HostEditorPanel
 */
public class HostEditorPanelBeanInfo extends SimpleBeanInfo {
    
    Class beanClass = HostEditorPanel.class;
    
    private BeanDescriptor bd = null;
    PropertyDescriptor pds[] = null;
    
    public PropertyDescriptor [] getPropertyDescriptors() {
        // The array is built only once; after a successful build every call returns this cached
        // array.
        if (pds != null) return pds;
        
        try {
			PropertyDescriptor _title = new PropertyDescriptor("title", beanClass, "getTitle", "setTitle");
            PropertyDescriptor _userRuleID = new PropertyDescriptor("userRuleID", beanClass, "getUserRuleID", "setUserRuleID");
            PropertyDescriptor _pathToXMLDoc = new PropertyDescriptor("pathToXMLDoc", beanClass, "getPathToXMLDoc", "setPathToXMLDoc");
            PropertyDescriptor _pathToMuseProxyXml = new PropertyDescriptor("pathToMuseProxyXml", beanClass, "getPathToMuseProxyXml", "setPathToMuseProxyXml");
            PropertyDescriptor _IPEntry = new PropertyDescriptor("IPEntry", beanClass, "getIPEntry", "setIPEntry");
            PropertyDescriptor _proxyPort = new PropertyDescriptor("proxyPort", beanClass, "getProxyPort", "setProxyPort");
            PropertyDescriptor _displayProxyPort = new PropertyDescriptor("displayProxyPort", beanClass, "getDisplayProxyPort", "setDisplayProxyPort");
            
            // The array is assigned before the hidden flags are set, but it holds the same
            // descriptor objects, so the flags still show through the cached array.
            pds = new PropertyDescriptor[] {_title, _userRuleID, _pathToXMLDoc, _pathToMuseProxyXml, _IPEntry, _proxyPort, _displayProxyPort};
            
            _IPEntry.setHidden(true);
            _proxyPort.setHidden(true);
            
        } catch (IntrospectionException ex) {
            // Reached when a named getter or setter is missing on HostEditorPanel; pds is still
            // null here, so the next call tries the whole build again.
            ex.printStackTrace();
            return null;
        }
        
        return pds;
    }
    
    /**
	 * Returns the bean descriptor values.
	 */
    public BeanDescriptor getBeanDescriptor() {
        if (bd == null) {
            // Starts from the superclass descriptor and falls back to a new one for
            // HostEditorPanel when the superclass gives none.
            bd = super.getBeanDescriptor();
            if (bd == null)
                bd = new java.beans.BeanDescriptor(beanClass);
            
            bd.setValue("details", "This is a custom wizard bean for editing values of allowed IPs in hosts files.");
            
        }
        
        return bd;
    }
    
}
