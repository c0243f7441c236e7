package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;

/**
 * Chooses the configuration item reader for a file: XML files hold the item as element text
 * (&lt;XMLDB&gt;value&lt;/XMLDB&gt;), the other files (jaas.config, ...) as name="value".
 */
public class ConfigurationItemFactory {

  public static ConfigurationItem getConfigurationItem(String configFilePath, String configItemName) throws ConfigurationException {
    // The extension test ignores case, so ".XML" also gets the element reader. Any other
    // extension, or none, gets the name="value" reader.
    if (configFilePath.toLowerCase().endsWith(".xml")) {
      return new XmlElementConfigurationItem(configFilePath, configItemName);
    }
    return new PropertiesConfigurationItem(configFilePath, configItemName);
  }
}
