/*
 * Describes RegistrationPreviewPanel to bean introspection through five named properties with
 * explicit getters and setters, and a bean descriptor carrying a "details" note. Both results are
 * built once and cached in fields for later calls.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/** * A custom bean info for the bean
 */
public class RegistrationPreviewPanelBeanInfo extends SimpleBeanInfo {

    Class beanClass = RegistrationPreviewPanel.class;
    private BeanDescriptor bd = null;
    PropertyDescriptor[] pds = null;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
		// The cache is filled only on success; after an IntrospectionException pds stays null, so
		// the next call tries again.
		if (pds != null) {
			return pds;
		}
		try {
	     	PropertyDescriptor _improperIPAddressErrorMessage = new PropertyDescriptor("improperIPAddressErrorMessage", beanClass, "getImproperIPAddressErrorMessage", "setImproperIPAddressErrorMessage");
	     	PropertyDescriptor _sendEmail = new PropertyDescriptor("sendEmail", beanClass, "isSendEmail", "setSendEmail");
	     	PropertyDescriptor _serialNumberFile = new PropertyDescriptor("serialNumberFile", beanClass, "getSerialNumberFile", "setSerialNumberFile");
	     	PropertyDescriptor _sendEmailNotice = new PropertyDescriptor("sendEmailNotice", beanClass, "getSendEmailNotice", "setSendEmailNotice");
	     	PropertyDescriptor _lifespan = new PropertyDescriptor("lifespan", beanClass, "getLifespan", "setLifespan");

	     	// use a special editor for the "improperIPAddressErrorMessage" property
	     	try {
            	// Loaded by name so that, when the class is missing, only the multi-line editor is
            	// skipped and the descriptors are still returned.
            	Class editorClass = Class.forName("com.installshield.beans.editors.StringMultiLineEditor");
				_improperIPAddressErrorMessage.setPropertyEditorClass(editorClass);
 	     } catch (Exception e) {
            /* the class was not found. Therefore, assume the product is not there, and ignore the error. */
            }
			
			pds = new PropertyDescriptor[] {_improperIPAddressErrorMessage, _sendEmail, _serialNumberFile, _sendEmailNotice, _lifespan };
	    	return pds;
				
		} catch (IntrospectionException ex) {
	   		// Introspection fails when a named getter or setter is missing; callers then get null
	   		// instead of an array.
	   		ex.printStackTrace();
			return null;
		}
    }

    @Override
    public BeanDescriptor getBeanDescriptor() {
        if (bd == null) {
			// SimpleBeanInfo yields null here, so the fallback builds a descriptor for the bean
			// class itself.
			bd = super.getBeanDescriptor();
			if (bd == null) {
				bd = new BeanDescriptor(beanClass);
			}
            bd.setValue("details", "This is a custom wizard bean.");
		}
		return bd;
    }
}
