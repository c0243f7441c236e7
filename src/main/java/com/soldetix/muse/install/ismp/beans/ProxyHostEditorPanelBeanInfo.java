/*
 * Describes the ProxyHostEditorPanel bean to JavaBeans introspection: ten get/set properties, four
 * of them hidden, plus a bean descriptor that carries a "details" text. Both results are built
 * lazily on the first call and cached in fields for later calls.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxyHostEditorPanelBeanInfo extends SimpleBeanInfo
{
	/**
	 * Every descriptor below is resolved against this class by method name, so renaming an
	 * accessor on ProxyHostEditorPanel makes construction throw IntrospectionException.
	 */
	Class beanClass = ProxyHostEditorPanel.class;
	private BeanDescriptor bd = null;
	PropertyDescriptor[] pds = null;


	public PropertyDescriptor[] getPropertyDescriptors()
	{
		// The array is cached only after a successful build; a failure leaves pds null, so the
		// next call tries again.
		if ( pds != null)
			return pds;
		try{
			PropertyDescriptor _title = new PropertyDescriptor("title", beanClass,"getTitle","setTitle");
			PropertyDescriptor _userRuleID = new PropertyDescriptor("userRuleID",beanClass,"getUserRuleID","setUserRuleID");
			PropertyDescriptor _pathToXMLDoc = new PropertyDescriptor("pathToXMLDoc", beanClass,"getPathToXMLDoc","setPathToXMLDoc");
			PropertyDescriptor _pathToMuseProxyXml =
                new PropertyDescriptor("pathToMuseProxyXml", beanClass,"getPathToMuseProxyXml","setPathToMuseProxyXml");
			PropertyDescriptor _IPEntry = new PropertyDescriptor("IPEntry", beanClass,"getIPEntry","setIPEntry");
			PropertyDescriptor _proxyPort = new PropertyDescriptor("proxyPort", beanClass,"getProxyPort","setProxyPort");
			PropertyDescriptor _displayProxyPort = new PropertyDescriptor("displayProxyPort", beanClass,"getDisplayProxyPort","setDisplayProxyPort");
			PropertyDescriptor _hostsFileAtBuild = new PropertyDescriptor("hostsFileAtBuild", beanClass,"getHostsFileAtBuild","setHostsFileAtBuild");
			PropertyDescriptor _hostsAllowXmlEntries = new PropertyDescriptor("hostsAllowXmlEntries", beanClass,"getHostsAllowXmlEntries","setHostsAllowXmlEntries");
			PropertyDescriptor _sslProxyPort = new PropertyDescriptor("sslProxyPort", beanClass,"getSSLProxyPort","setSSLProxyPort");


			pds = new PropertyDescriptor[]
					{_title,_userRuleID,_pathToXMLDoc, _pathToMuseProxyXml, _IPEntry, _proxyPort, _displayProxyPort, _hostsFileAtBuild, _hostsAllowXmlEntries, _sslProxyPort};

			// The hidden flags are set after the array is built and still apply, because the array
			// holds these same descriptor objects.
			_IPEntry.setHidden(true);
			_proxyPort.setHidden(true);
			_hostsFileAtBuild.setHidden(true);
			_hostsAllowXmlEntries.setHidden(true);
			return pds;
		}
		catch(IntrospectionException ex){
			ex.printStackTrace();
			// Null tells the Introspector to fall back to its own reflection on the class.
			return null;
		}
	}

	public BeanDescriptor getBeanDescriptor()
	{
		if( bd==null){
			bd = super.getBeanDescriptor();
			// SimpleBeanInfo returns null here, so a plain descriptor for beanClass is created
			// instead.
			if( bd==null)
				bd = new BeanDescriptor(beanClass);
			bd.setValue("details", "This is a custom wizard bean for editing values of allowed IPs in hosts files.");
		}
		return bd;
	}
}
