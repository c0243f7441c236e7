package com.soldetix.muse.install.utils;

import com.soldetix.muse.install.configurations.ConfigurationException;

/**
 * One configuration item (for example an XMLDB URL) that may occur several times in a
 * configuration file. Its values are read one after another with startSearchConfigurationItems()
 * and getNextConfigurationItemValue(); after startChanging() each value read is written back
 * through changeLastConfigurationItemValue(), and commitChanges() replaces the file.
 */
public abstract class ConfigurationItem {

  /**
   * The configuration file.
   */
  protected String configFilePath;

  /**
   * The item name; several alternatives may be given separated by '|'.
   */
  protected String configItemName;

  /**
   * Line separator used when rewriting the file.
   */
  protected String newline = System.getProperty("line.separator");

  /**
   * Only the path and the name are stored; this constructor never throws the declared
   * ConfigurationException itself.
   */
  public ConfigurationItem(String configFilePath, String configItemName) throws ConfigurationException {
    this.configFilePath = configFilePath;
    // Stored unsplit, so any '|' alternatives stay in the string as given.
    this.configItemName = configItemName;
  }

  /** All the values of the item in the file. */
  public abstract String[] getConfigurationItemValues() throws ConfigurationException;

  /** Starts reading the file from its beginning. */
  public abstract void startSearchConfigurationItems() throws ConfigurationException;

  /** The next value of the item, or null at the end of the file. */
  public abstract String getNextConfigurationItemValue() throws ConfigurationException;

  /** Writes the new value in place of the value last read. */
  public abstract void changeLastConfigurationItemValue(String newValue) throws ConfigurationException;

  /** Starts writing the changed file. */
  public abstract void startChanging() throws ConfigurationException;

  /** Copies the rest of the file and replaces the file with the changed one. */
  public abstract void commitChanges() throws ConfigurationException;
}
