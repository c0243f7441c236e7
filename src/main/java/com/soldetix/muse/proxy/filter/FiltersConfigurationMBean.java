/*
 * Defines the JMX management interface for the filters configuration. The static model MBean
 * metadata declares two String attributes and five operations. Each attribute descriptor maps the
 * attribute name to the Java methods declared below through `getMethod`/`setMethod` entries. Those
 * entries and operation names must match the implementing methods exactly, or JMX calls cannot
 * reach them.
 */
package com.soldetix.muse.proxy.filter;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
 * This class implements actions with regard to the Filters Configuration.
 */
public interface FiltersConfigurationMBean {

  /**
   * The three booleans after each attribute description are readable, writable and is-getter. So
   * `SUPPORTED_FILTERS` is read-only and `ENABLED_FILTERS` is read-write. The constructor and
   * notification arrays are empty, and the final null leaves the MBean-level descriptor unset. As
   * an interface field it is implicitly static and final.
   */
  public static ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
    "FiltersConfiguration",
    "It implements actions with regard to the Filters Configuration",
    new ModelMBeanAttributeInfo[] {
    new ModelMBeanAttributeInfo("SUPPORTED_FILTERS", "java.lang.String", "The list of all the defined filters which are supported at the current moment of time.", true, false, false, new DescriptorSupport(new String[] {
        "name=SUPPORTED_FILTERS", "descriptorType=attribute", "getMethod=getSupportedFilters"
      })),
    new ModelMBeanAttributeInfo("ENABLED_FILTERS", "java.lang.String", "The list of all the defined filters which are enabled at the current moment of time.", true, true, false, new DescriptorSupport(new String[] {
        "name=ENABLED_FILTERS", "descriptorType=attribute", "getMethod=getEnabledFilters", "setMethod=setEnabledFilters"
      }))
    },
    new ModelMBeanConstructorInfo[] {
    },
    new ModelMBeanOperationInfo[] {
    new ModelMBeanOperationInfo("saveToDisk", "Saves the current Filters Configuration to the disk.", null, "void", MBeanOperationInfo.INFO),
    new ModelMBeanOperationInfo("getSupportedFilters", "Retrieves the list of all the defined filters which are supported at the current moment of time.", null, "java.lang.String", MBeanOperationInfo.INFO),
    new ModelMBeanOperationInfo("getEnabledFilters", "Retrieves the list of all the defined filters which are enabled at the current moment of time.", null, "java.lang.String", MBeanOperationInfo.INFO),
    new ModelMBeanOperationInfo("setEnabledFilters", "Specifies the list of all the defined filters which are enabled at the current moment of time.", new MBeanParameterInfo[] {
      new MBeanParameterInfo("enabledFilters", "java.lang.String", "The list of all the defined filters which are enabled at the current moment of time.", (javax.management.Descriptor)null)
    }, "void", MBeanOperationInfo.INFO),
    new ModelMBeanOperationInfo("getFiltersDefinitions", "Retrieves the list of all the defined filters which are supported at the current moment of time, along with all their details.", null, "java.lang.String", MBeanOperationInfo.INFO)
    },
    new ModelMBeanNotificationInfo[] {
    },
    null
  );

  /**
   * Declared as an operation with a null signature, meaning it takes no arguments.
   */
  public void saveToDisk();

  /**
   * Reached both as the `SUPPORTED_FILTERS` attribute getter and as a separate operation.
   */
  public String getSupportedFilters();

  public String getEnabledFilters();

  /**
   * Serves as the `ENABLED_FILTERS` setMethod and as an operation taking one String. The declared
   * Exception lets a rejected list be reported to the JMX caller.
   */
  public void setEnabledFilters(String enabledFilters) throws Exception;

  /**
   * Exposed only as an operation; no attribute maps to it.
   */
  public String getFiltersDefinitions();
}
