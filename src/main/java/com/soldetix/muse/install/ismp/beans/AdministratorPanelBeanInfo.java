/*
 * Describes AdministratorPanel's properties for JavaBeans introspection. It tells a builder tool
 * which getter and setter pairs exist, which properties to hide from property sheets, and which
 * text properties use a multi-line editor. The descriptor array is built on the first successful
 * getPropertyDescriptors call and cached in pds. The bean descriptor is built once and cached in
 * bd.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class AdministratorPanelBeanInfo extends SimpleBeanInfo {
    /**
     * Every property descriptor and the fallback bean descriptor bind to this class's accessor
     * methods.
     */
    private Class beanClass = AdministratorPanel.class;
    private BeanDescriptor bd = null;
    /**
     * Holds null until a build succeeds. After a failed build it stays null, so the next call
     * tries introspection again.
     */
    PropertyDescriptor[] pds = null;

    public PropertyDescriptor[] getPropertyDescriptors() {
        // A cached array is returned as the same instance, so callers share one array across
        // calls.
        if (pds != null) {
            return pds;
        }

        try {
            // The PropertyDescriptor constructor looks up the named getter and setter on
            // beanClass. If any pair is missing or mismatched, an IntrospectionException skips
            // straight to the outer catch and no descriptors are returned.
            PropertyDescriptor confirmPassword = new PropertyDescriptor("confirmPassword",
                    beanClass, "getConfirmPassword", "setConfirmPassword");
            PropertyDescriptor encryption = new PropertyDescriptor("encryption",
                    beanClass, "getEncryption", "setEncryption");
            PropertyDescriptor hostName = new PropertyDescriptor("hostName",
                    beanClass, "getHostName", "setHostName");
            PropertyDescriptor hostPanelDescription = new PropertyDescriptor("hostPanelDescription",
                    beanClass, "getHostPanelDescription", "setHostPanelDescription");
            PropertyDescriptor hostsFile = new PropertyDescriptor("hostsFile",
                    beanClass, "getHostsFile", "setHostsFile");
            PropertyDescriptor password = new PropertyDescriptor("password",
                    beanClass, "getPassword", "setPassword");
            PropertyDescriptor passwordPanelDescription = new PropertyDescriptor("passwordPanelDescription",
                    beanClass, "getPasswordPanelDescription", "setPasswordPanelDescription");
            PropertyDescriptor passwordsFile = new PropertyDescriptor("passwordsFile",
                    beanClass, "getPasswordsFile", "setPasswordsFile");
            PropertyDescriptor userName = new PropertyDescriptor("userName",
                    beanClass, "getUserName", "setUserName");

            // These build-time and XML-entry properties are all marked hidden further down.
            PropertyDescriptor hostsFileAtBuild = new PropertyDescriptor("hostsFileAtBuild",
                    beanClass, "getHostsFileAtBuild", "setHostsFileAtBuild");
            PropertyDescriptor hostsXmlEntries = new PropertyDescriptor("hostsXmlEntries",
                    beanClass, "getHostsXmlEntries", "setHostsXmlEntries");
            PropertyDescriptor passwordsFileAtBuild = new PropertyDescriptor("passwordsFileAtBuild",
                    beanClass, "getPasswordsFileAtBuild", "setPasswordsFileAtBuild");
            PropertyDescriptor passwordsXmlEntries = new PropertyDescriptor("passwordsXmlEntries",
                    beanClass, "getPasswordsXmlEntries", "setPasswordsXmlEntries");

            // The multi-line editor class is loaded by name. If loading fails, the exception is
            // swallowed and both description properties keep their default editor.
            try {
                Class editorClass = Class.forName("com.installshield.beans.editors.StringMultiLineEditor");
                passwordPanelDescription.setPropertyEditorClass(editorClass);
                hostPanelDescription.setPropertyEditorClass(editorClass);
            } catch (Exception e) {
            }

            // setHidden only keeps these properties off property sheets; they remain readable and
            // writable through the bean's accessors.
            hostName.setHidden(true);
            hostsFileAtBuild.setHidden(true);
            hostsXmlEntries.setHidden(true);
            passwordsFileAtBuild.setHidden(true);
            passwordsXmlEntries.setHidden(true);

            //Do not show confirmPassword. For internal use only:
            confirmPassword.setHidden(true);

            // The array is stored in pds before it is returned, so this build happens only once
            // per BeanInfo instance. Tools receive the descriptors in this order.
            pds = new PropertyDescriptor[]{confirmPassword, encryption, hostName
                                                   , hostPanelDescription, hostsFile, password
                                                   , confirmPassword, passwordPanelDescription, passwordsFile
                                                   , userName, hostsFileAtBuild, hostsXmlEntries
                                                   , passwordsFileAtBuild, passwordsXmlEntries};

            return pds;
        } catch (IntrospectionException ex) {
            // On introspection failure the stack trace is printed, null is returned and pds stays
            // unset.
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * SimpleBeanInfo's own getBeanDescriptor returns null, so the fallback creates a descriptor
     * for beanClass. The result is cached in bd.
     */
    public BeanDescriptor getBeanDescriptor() {
        if (bd == null) {
            bd = super.getBeanDescriptor();
            if (bd == null) {
                bd = new BeanDescriptor(beanClass);
            }
            // Adds a named "details" attribute that introspecting tools can read. It is set only
            // when the descriptor is first created.
            bd.setValue("details", "This is a custom wizard bean.");
        }
        return bd;
    }
}
