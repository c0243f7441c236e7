/*
 * Describes AdminUserProductAction to JavaBeans introspection: six entry-array properties bound to
 * their named accessors, all marked hidden, plus a details text. The descriptor array and the bean
 * descriptor are built on first request and cached in fields, so later calls return the same
 * objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AdminUserProductActionBeanInfo
	extends SimpleBeanInfo {

	Class beanClass = AdminUserProductAction.class;
	private BeanDescriptor bd = null;
	PropertyDescriptor[] pds = null;

	public PropertyDescriptor[] getPropertyDescriptors() {

		// Return the cached descriptors when an earlier call built them.
		if ( pds != null ) {
		  return pds;
		}

		try {

			PropertyDescriptor _adminUsersPropertiesUserEnties =
			new PropertyDescriptor(
					"adminUsersPropertiesUserEnties",
					beanClass,
					"getAdminUsersPropertiesUserEnties",
					"setAdminUsersPropertiesUserEnties");

			PropertyDescriptor _aasJaasConfigEntries =
			new PropertyDescriptor(
					"aasJaasConfigEntries",
					beanClass,
					"getAasJaasConfigEntries",
					"setAasJaasConfigEntries");

			PropertyDescriptor _aasJaasPolicyEntries =
			new PropertyDescriptor(
							"aasJaasPolicyEntries",
							beanClass,
							"getAasJaasPolicyEntries",
							"setAasJaasPolicyEntries");

			PropertyDescriptor _aasPasswordsXMLEntries =
			new PropertyDescriptor(
							"aasPasswordsXMLEntries",
							beanClass,
							"getAasPasswordsXMLEntries",
							"setAasPasswordsXMLEntries");

			PropertyDescriptor _aasHostsXmlEntries =
			new PropertyDescriptor(
							"aasHostsXmlEntries",
							beanClass,
							"getAasHostsXmlEntries",
							"setAasHostsXmlEntries");

			PropertyDescriptor _adminWwwIndexHtmlEntries =
			new PropertyDescriptor(
							"adminWwwIndexHtmlEntries",
							beanClass,
							"getAdminWwwIndexHtmlEntries",
							"setAdminWwwIndexHtmlEntries");

			// All six properties are marked hidden.
			_adminUsersPropertiesUserEnties.setHidden ( true );
			_aasJaasConfigEntries.setHidden ( true );
			_aasJaasPolicyEntries.setHidden ( true );
			_aasPasswordsXMLEntries.setHidden ( true );
			_aasHostsXmlEntries.setHidden ( true );
			_adminWwwIndexHtmlEntries.setHidden ( true );

			pds =  new PropertyDescriptor[] {
						_adminUsersPropertiesUserEnties,
						_aasJaasConfigEntries,
                  _aasJaasPolicyEntries,
                  _aasPasswordsXMLEntries,
                  _aasHostsXmlEntries,
                  _adminWwwIndexHtmlEntries
			};

			return pds;

		} catch( IntrospectionException ex ) {
			// On failure it returns null and leaves pds unset, so a later call builds the
			// descriptors again.
			ex.printStackTrace();
			return null;
		}
	}

	public BeanDescriptor getBeanDescriptor() {

		if( bd == null ) {

			// The superclass descriptor is used when available, and a new one is made for
			// beanClass only when it is null.
			bd = super.getBeanDescriptor();
			if ( bd == null ) {
		  		bd = new BeanDescriptor( beanClass );
			}
			bd.setValue( "details", "Handled Admin users." );
		}
		return bd;
	}

}
