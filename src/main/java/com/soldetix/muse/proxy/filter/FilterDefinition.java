package com.soldetix.muse.proxy.filter;

/**
 * This class describes a filter
 *
 */
public class FilterDefinition {

  private String name = null;
  private String className = null;
  private String description = null;
  private String configurationFileName =  null;
  private boolean enabled = false;


  public FilterDefinition(String className, String description, String configurationFileName, boolean enabled) {
    this.className = className;
    // The name is derived once here; a null or empty class name stays as it is.
    this.name = getFilterShortClassName(this.className);
    this.description = description;
    this.configurationFileName = configurationFileName;
    this.enabled = enabled;
  }

  public String getName() {
    return name;
  }

  public String getClassName() {
    return className;
  }

  public String getDescription() {
    return description;
  }

  public String getConfigurationFileName() {
    return configurationFileName;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns the short class name of the specified filter.
   *
   * @param filterClassName  the provided filter class name
   *
   * @return  the short class name of the specified filter
   */
  private String getFilterShortClassName(String filterClassName) {
    // Null and empty input are returned unchanged.
    if (filterClassName == null || filterClassName.length() == 0) return filterClassName;

    // removing the package - getting class name only
    int lastDotIndex = filterClassName.lastIndexOf('.');
    // Keeps the text after the last dot, e.g. "a.b.MyFilter" gives "MyFilter"; a trailing dot as
    // in "a.b." or no dot returns the input whole.
    if (lastDotIndex != -1 && lastDotIndex + 1 < filterClassName.length())
      return filterClassName.substring(lastDotIndex + 1);
    else
      return filterClassName;
  }

  public String toString() {
    return className;
  }
}
