package com.soldetix.muse.install.ismp.beans;

import com.installshield.beans.editors.EnumerationPropertyEditor;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class is part of the Muse ISMP installer.
 * It provides information on the properties of the Proxy specific version
 * of the Ant wizard.
 */
public class ProxyAntWizardBeanInfo extends SimpleBeanInfo
{
  PropertyDescriptor[] pds = null;
  private static final Class beanClass =  ProxyAntWizard.class;

  /**
   * Initializes the property descriptors with the descriptions provided
   * here. This is used mostly by the display text for the properties and
   * to restrict the options for certain properties (e.g. operation type which
   * can either be pre or post install).
   * @return PropertyDescriptor[] the property descriptions
   */
  public PropertyDescriptor [] getPropertyDescriptors()
  {
    // The descriptors are built once on first call and cached; later calls return the same array,
    // so callers share and can alter it.
    if (pds == null)
    {
      // The array size must match the number of descriptors filled in below; a slot left empty
      // would be returned as null.
      pds = new PropertyDescriptor[10];
      try
      {
        pds[0] = new PropertyDescriptor("scriptFile", beanClass);
        pds[1] = new PropertyDescriptor("upgradeJarPath", beanClass);
        pds[2] = new PropertyDescriptor("upgradeXmlPath", beanClass);
        pds[3] = new PropertyDescriptor("upgradetxtXmlPath", beanClass);
        pds[4] = new PropertyDescriptor("museHome", beanClass);
        pds[5] = new PropertyDescriptor("installedProxyVersion", beanClass);
        pds[6] = new PropertyDescriptor("currentProxyVersion", beanClass);
        pds[7] = new PropertyDescriptor("serialNumber", beanClass);
        pds[8] = new PropertyDescriptor("operationType", beanClass);
        pds[9] = new PropertyDescriptor("productType", beanClass);

        // Only operationType and productType get an enumeration editor, so only these two are
        // limited to the listed choices.
        pds[8].setPropertyEditorClass(EnumerationPropertyEditor.class);
        pds[9].setPropertyEditorClass(EnumerationPropertyEditor.class);

        // Each choice takes three entries: display name, stored value and an empty third field.
        // PostInstall stores 1 and PreInstall stores 0.
        pds[8].setValue("enumerationValues", new Object[] {
                        "PostInstall", new Integer(1), "",
                        "PreInstall", new Integer(0), ""
                        });
        pds[9].setValue("enumerationValues", new Object[] {
            "Muse Products", new Integer(0), "",
            "Muse Proxy Server", new Integer(1), "",
            "Muse Applications", new Integer(2), ""
            });


      } catch (IntrospectionException exc)
      {
        // A property name with no matching accessor on ProxyAntWizard ends up here, and the error
        // is raised on the first call.
        throw new Error();
      }
    }
    return pds;
  }

  private BeanDescriptor bd = null;

  /**
   * Returns the BeanDescriptor of the Wizard
   * @return BeanDescriptor
   */
   public BeanDescriptor getBeanDescriptor() {
    if (bd == null) {
      // The superclass descriptor is reused when there is one; a new descriptor for the wizard
      // class is created only if none is returned.
      bd = super.getBeanDescriptor();
      if (bd == null) {
        bd = new BeanDescriptor(beanClass);
      }
      // The long description text is used as the attribute key and the short text as its value.
      bd.setValue(
          "Ant Processor - This wizard depends on destination panel to get type of install clean/upgrade",
          "Execute ant targets.");
    }
    return bd;
  }
}
