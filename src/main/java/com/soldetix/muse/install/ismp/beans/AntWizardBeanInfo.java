/*
 * Describes the AntWizard bean for the builder. Eleven property descriptors are built on the first
 * request and cached per instance, two of them are shown as enumerations, and the bean descriptor
 * carries a details text.
 */
package com.soldetix.muse.install.ismp.beans;

import com.installshield.beans.editors.EnumerationPropertyEditor;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Describes the properties of the Ant wizard of the Muse Products setup to the builder.
 */
public class AntWizardBeanInfo extends SimpleBeanInfo
{
  PropertyDescriptor[] pds = null;
  private static final Class beanClass = AntWizard.class;

  public PropertyDescriptor [] getPropertyDescriptors()
  {
    if (pds == null)
    {
      // The array size must match the eleven entries filled below. Each PropertyDescriptor needs
      // matching get/set methods on AntWizard, otherwise IntrospectionException is thrown and
      // rethrown as an Error.
      pds = new PropertyDescriptor[11];
      try
      {
        pds[0] = new PropertyDescriptor("scriptFile", beanClass);
        pds[1] = new PropertyDescriptor("upgradeJarPath", beanClass);
        pds[2] = new PropertyDescriptor("upgradeXmlPath", beanClass);
        pds[3] = new PropertyDescriptor("upgradetxtXmlPath", beanClass);
        pds[4] = new PropertyDescriptor("museHome", beanClass);
        pds[5] = new PropertyDescriptor("installedICEVersion", beanClass);
        pds[6] = new PropertyDescriptor("currentICEVersion", beanClass);
        pds[7] = new PropertyDescriptor("serialNumber", beanClass);
        pds[8] = new PropertyDescriptor("operationType", beanClass);
        pds[9] = new PropertyDescriptor("productType", beanClass);
        pds[10] = new PropertyDescriptor("antProperties", beanClass);

        pds[8].setPropertyEditorClass(EnumerationPropertyEditor.class);
        pds[9].setPropertyEditorClass(EnumerationPropertyEditor.class);
        // Each enumeration entry is a triple that starts with the label shown and the Integer
        // value stored, so choosing "PreInstall" sets operationType to 0.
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
        throw new Error(exc);
      }
    }
    return pds;
  }

  private BeanDescriptor bd = null;

  public BeanDescriptor getBeanDescriptor() {
    if (bd == null) {
      // Uses the superclass descriptor when there is one, else builds one for AntWizard; the
      // details text is added once.
      bd = super.getBeanDescriptor();
      if (bd == null) {
        bd = new BeanDescriptor(beanClass);
      }
      bd.setValue("details", "Executes the upgrade Ant targets.");
    }
    return bd;
  }
}
