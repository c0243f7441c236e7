/*
 * Describes ProxyInstallServicePanel to a JavaBeans-based wizard builder: which properties it
 * exposes, through which accessors, and how two of them are edited. getPropertyDescriptors builds
 * its descriptor list on first call and caches it in pds. getBeanDescriptor caches its result in
 * bd the same way. setupType and proxyServiceDefaultStatus get an enumeration editor, so they are
 * chosen from named options rather than typed as numbers.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class ProxyInstallServicePanelBeanInfo
   extends SimpleBeanInfo {
  /**
   * Class that every descriptor is built against; each named getter and setter must exist on it,
   * or construction throws IntrospectionException.
   */
  Class beanClass = ProxyInstallServicePanel.class;

    private BeanDescriptor bd = null;
    /**
     * Cache for getPropertyDescriptors; it stays null if building fails, so the next call tries
     * again.
     */
    PropertyDescriptor[] pds = null;

  public PropertyDescriptor[] getPropertyDescriptors() {
    if (pds != null)
      return pds;
    try {
      // Descriptors name their getter and setter explicitly rather than relying on default bean
      // naming, so a renamed or missing accessor makes the constructor throw.
      PropertyDescriptor _nonWindowsServicesFileName = new PropertyDescriptor("nonWindowsServicesFileName", beanClass, "getNonWindowsServicesFileName", "setNonWindowsServicesFileName");
      PropertyDescriptor _nonWindowsServicesFileNameNew = new PropertyDescriptor("nonWindowsServicesFileNameNew", beanClass, "getNonWindowsServicesFileNameNew", "setNonWindowsServicesFileNameNew");
      PropertyDescriptor _nonWindowsServicesFileNameNewLink = new PropertyDescriptor("nonWindowsServicesFileNameNewLink", beanClass, "getNonWindowsServicesFileNameNewLink", "setNonWindowsServicesFileNameNewLink");
      PropertyDescriptor _nonWindowsServicesLauncherFileName = new PropertyDescriptor("nonWindowsServicesLauncherFileName", beanClass, "getNonWindowsServicesLauncherFileName", "setNonWindowsServicesLauncherFileName");
      PropertyDescriptor _nonWindowsServicesStopperFileName = new PropertyDescriptor("nonWindowsServicesStopperFileName", beanClass, "getNonWindowsServicesStopperFileName", "setNonWindowsServicesStopperFileName");
      PropertyDescriptor _nonWindowsServicesLocalFileName = new PropertyDescriptor("nonWindowsServicesLocalFileName", beanClass, "getNonWindowsServicesLocalFileName", "setNonWindowsServicesLocalFileName");
      PropertyDescriptor _nonWindowsServicesLauncherAtBuildFileName = new PropertyDescriptor("nonWindowsServicesLauncherAtBuildFileName", beanClass, "getNonWindowsServicesLauncherAtBuildFileName", "setNonWindowsServicesLauncherAtBuildFileName");
      PropertyDescriptor _nonWindowsServicesStopperAtBuildFileName = new PropertyDescriptor("nonWindowsServicesStopperAtBuildFileName", beanClass, "getNonWindowsServicesStopperAtBuildFileName", "setNonWindowsServicesStopperAtBuildFileName");

      PropertyDescriptor _proxyServerFeatureUID = new PropertyDescriptor("proxyServerFeatureUID", beanClass, "getProxyServerFeatureUID", "setProxyServerFeatureUID");
      PropertyDescriptor _proxyServiceDefaultStatus = new PropertyDescriptor("proxyServiceDefaultStatus", beanClass, "getProxyServiceDefaultStatus", "setProxyServiceDefaultStatus");
      PropertyDescriptor _proxyServiceNonWindowsIdentifier = new PropertyDescriptor("proxyServiceNonWindowsIdentifier", beanClass, "getProxyServiceNonWindowsIdentifier", "setProxyServiceNonWindowsIdentifier");
      PropertyDescriptor _proxyServiceWindows9xCommand = new PropertyDescriptor("proxyServiceWindows9xCommand", beanClass, "getProxyServiceWindows9xCommand", "setProxyServiceWindows9xCommand");
      PropertyDescriptor _proxyServiceWindowsIdentifier = new PropertyDescriptor("proxyServiceWindowsIdentifier", beanClass, "getProxyServiceWindowsIdentifier", "setProxyServiceWindowsIdentifier");
      PropertyDescriptor _proxyServiceWindowsNon9xInstallCommand = new PropertyDescriptor("proxyServiceWindowsNon9xInstallCommand", beanClass, "getProxyServiceWindowsNon9xInstallCommand", "setProxyServiceWindowsNon9xInstallCommand");
      PropertyDescriptor _proxyServiceWindowsNon9xUninstallCommand = new PropertyDescriptor("proxyServiceWindowsNon9xUninstallCommand", beanClass, "getProxyServiceWindowsNon9xUninstallCommand", "setProxyServiceWindowsNon9xUninstallCommand");

      PropertyDescriptor _inittabFileLocation = new PropertyDescriptor("inittabFileLocation", beanClass, "getInittabFileLocation", "setInittabFileLocation");
      PropertyDescriptor _notAdminMessage = new PropertyDescriptor("notAdminMessage", beanClass, "getNotAdminMessage", "setNotAdminMessage");
      PropertyDescriptor _notAdminServicesInstructionsWindows = new PropertyDescriptor("notAdminServicesInstructionsWindows", beanClass, "getNotAdminServicesInstructionsWindows", "setNotAdminServicesInstructionsWindows");
      PropertyDescriptor _notAdminServicesInstructionsLinux = new PropertyDescriptor("notAdminServicesInstructionsLinux", beanClass, "getNotAdminServicesInstructionsLinux", "setNotAdminServicesInstructionsLinux");
      PropertyDescriptor _notAdminShouldEndSetup = new PropertyDescriptor("notAdminShouldEndSetup", beanClass, "isNotAdminShouldEndSetup", "setNotAdminShouldEndSetup");
      PropertyDescriptor _incorrectServicesInstallationMessage = new PropertyDescriptor("incorrectServicesInstallationMessage", beanClass, "getIncorrectServicesInstallationMessage", "setIncorrectServicesInstallationMessage");
      // A null setter makes this property read-only; it is also hidden from the builder further
      // down.
      PropertyDescriptor _foundInstalledMuseService = new PropertyDescriptor("foundInstalledMuseService", beanClass, "isFoundInstalledMuseService", null);       
      PropertyDescriptor _rc_local_FileName = new PropertyDescriptor("rc_local_FileName", beanClass, "getRc_local_FileName", "setRc_local_FileName");
      PropertyDescriptor _rc_local_update_lines = new PropertyDescriptor("rc_local_update_lines", beanClass, "getRc_local_update_lines", "setRc_local_update_lines");
      PropertyDescriptor _requiredClassNames = new PropertyDescriptor("requiredClassNames", beanClass, "getRequiredClassNames", "setRequiredClassNames");
      PropertyDescriptor _installServicesLabel = new PropertyDescriptor("installServicesLabel", beanClass, "getInstallServicesLabel", "setInstallServicesLabel");
      PropertyDescriptor _busyMessage = new PropertyDescriptor("busyMessage", beanClass, "getBusyMessage", "setBusyMessage");
      PropertyDescriptor _busyMessageAtServiceUninstall = new PropertyDescriptor("busyMessageAtServiceUninstall", beanClass, "getBusyMessageAtServiceUninstall", "setBusyMessageAtServiceUninstall");

      // Unlike the others, setupType relies on the standard accessor names that this
      // PropertyDescriptor constructor looks up on beanClass.
      PropertyDescriptor _setupType = new PropertyDescriptor("setupType", beanClass);

      // Each choice is a triple of display name, stored Integer value and an empty string. For
      // example, choosing "Preview Services" stores 3, the setup type the AWT panel handles
      // specially.
      Object setupTypeObject[] = {"Install Services", new Integer(1), "", "Modify Services", new Integer(2), "", "Preview Services", new Integer(3), "",};
      Object defaultStatusObject[] = {"Default", new Integer(0), "", "Set", new Integer(1), "", "Not Set", new Integer(2), ""};

      try{
        // The editor class is loaded by name at run time. If loading or any setValue call throws,
        // the exception is swallowed and the remaining editor settings are skipped, leaving
        // default editors.
        Class enumerationPropertyEditorClass = Class.forName("com.installshield.beans.editors.EnumerationPropertyEditor");
        _setupType.setPropertyEditorClass(enumerationPropertyEditorClass);
        _setupType.setValue("enumerationValues", setupTypeObject);

        _proxyServiceDefaultStatus.setPropertyEditorClass(enumerationPropertyEditorClass);
        _proxyServiceDefaultStatus.setValue("enumerationValues", defaultStatusObject);
      }catch(Exception ex){}

      _foundInstalledMuseService.setHidden(true);          

      // pds is assigned only after every constructor has succeeded, so it is never partly filled.
      pds = new PropertyDescriptor[] {_foundInstalledMuseService, _rc_local_FileName, _rc_local_update_lines, _requiredClassNames, _installServicesLabel, _busyMessage, _busyMessageAtServiceUninstall, _setupType, _nonWindowsServicesFileName, _nonWindowsServicesFileNameNew, _nonWindowsServicesFileNameNewLink, _nonWindowsServicesLauncherFileName, _nonWindowsServicesStopperFileName, _nonWindowsServicesLocalFileName, _nonWindowsServicesLauncherAtBuildFileName, _nonWindowsServicesStopperAtBuildFileName, _proxyServerFeatureUID, _proxyServiceDefaultStatus, _proxyServiceNonWindowsIdentifier, _proxyServiceWindows9xCommand, _proxyServiceWindowsIdentifier, _proxyServiceWindowsNon9xInstallCommand, _proxyServiceWindowsNon9xUninstallCommand, _inittabFileLocation, _notAdminMessage, _notAdminServicesInstructionsWindows, _notAdminServicesInstructionsLinux, _notAdminShouldEndSetup, _incorrectServicesInstallationMessage};
      return pds;

    }
    catch (IntrospectionException ex) {
      // Returning null lets java.beans.Introspector fall back to its own reflection for this
      // class's properties, and pds stays null.
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * SimpleBeanInfo.getBeanDescriptor returns null, so unless a subclass overrides it, the fallback
   * builds a plain descriptor for beanClass. The "details" attribute is added only when bd is
   * first built, and the cached object is returned afterwards.
   */
  public BeanDescriptor getBeanDescriptor() {

      if( bd==null ) {
            bd=super.getBeanDescriptor();
            if( bd==null ) {
                bd = new BeanDescriptor(beanClass);
            }

            bd.setValue( "details", "This is a custom wizard bean." );
        }

        return bd;
  }

}
