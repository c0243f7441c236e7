/*
 * Supplies JavaBeans introspection data for RegistrationPreviewPanel: nine read/write properties
 * and a bean descriptor with a short details text. Each descriptor is built on the first request
 * and cached in a field, so later calls return the same objects.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class RegistrationPreviewPanelBeanInfo extends SimpleBeanInfo
{
	/**
	 * The bean class whose named getter and setter methods the property descriptors below must
	 * find.
	 */
	Class beanClass = RegistrationPreviewPanel.class;

	private BeanDescriptor bd = null;

	/**
	 * Each descriptor names an explicit getter and setter. If any of them is missing from the bean
	 * class, the IntrospectionException is printed and null is returned. Because pds stays null in
	 * that case, the build is tried again on the next call.
	 */
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		if(pds != null)
		{
			return pds;
		}

		try
		{
			PropertyDescriptor improperIPAddressErrorMessageDescriptor = new PropertyDescriptor("improperIPAddressErrorMessage", beanClass, "getImproperIPAddressErrorMessage", "setImproperIPAddressErrorMessage");

			PropertyDescriptor	sendEmailDescriptor = new PropertyDescriptor("sendEmail", beanClass, "isSendEmail", "setSendEmail");
			PropertyDescriptor	serialNumberFileDescriptor = new PropertyDescriptor("serialNumberFile", beanClass, "getSerialNumberFile", "setSerialNumberFile");
			PropertyDescriptor	sendEmailNoticeDescriptor = new PropertyDescriptor("sendEmailNotice", beanClass, "getSendEmailNotice", "setSendEmailNotice");
			PropertyDescriptor	lifespanDescriptor = new PropertyDescriptor("lifespan", beanClass, "getLifespan", "setLifespan");
			PropertyDescriptor	existingICEJarsDirDescriptor = new PropertyDescriptor("existingICEJarsDir", beanClass, "getExistingICEJarsDir", "setExistingICEJarsDir");

         PropertyDescriptor	hostRegistrationDescriptor = new PropertyDescriptor("hostRegistration", beanClass, "getHostRegistration", "setHostRegistration");
         PropertyDescriptor	userRegistrationDescriptor = new PropertyDescriptor("userRegistration", beanClass, "getUserRegistration", "setUserRegistration");
         PropertyDescriptor	passRegistrationDescriptor = new PropertyDescriptor("passRegistration", beanClass, "getPassRegistration", "setPassRegistration");

			// set the property editor
			Class editorClass = null;
			// The multi-line string editor is loaded by name; if it cannot be loaded, the
			// error-message property keeps its default editor.
			try
			{
				editorClass = Class.forName("com.installshield.beans.editors.StringMultiLineEditor");
				improperIPAddressErrorMessageDescriptor.setPropertyEditorClass(editorClass);
			} catch(Exception e)
			{

			}

			pds = new PropertyDescriptor[] {	improperIPAddressErrorMessageDescriptor,
																sendEmailDescriptor,
																serialNumberFileDescriptor,
																sendEmailNoticeDescriptor,
																lifespanDescriptor,
																existingICEJarsDirDescriptor,
                                                hostRegistrationDescriptor,
                                                userRegistrationDescriptor,
                                                passRegistrationDescriptor
                                            };
			return pds;
		} catch(IntrospectionException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	PropertyDescriptor[] pds = null;


	/**
	 * Starts from the inherited SimpleBeanInfo descriptor, which is null by default, so a new
	 * descriptor for the bean class is created. The "details" attribute is set only on that first
	 * call, since later calls return the cached object.
	 */
	public BeanDescriptor getBeanDescriptor()
	{
		if(bd != null)
		{
			return bd;
		}

		bd = super.getBeanDescriptor();
		if(bd == null)
		{
			bd = new BeanDescriptor(beanClass);
		}

		bd.setValue("details", "This is a custom wizard bean.");

		return bd;
	}
}
