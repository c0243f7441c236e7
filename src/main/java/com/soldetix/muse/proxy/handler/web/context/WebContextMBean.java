package com.soldetix.muse.proxy.handler.web.context;

/**
 * This interface defines the management bean methods for the WebContext
 */
public interface WebContextMBean {

  /**
   * Save to disk the current object state
   */
  public void saveToDisk();

  /**
   * Return the current web context name
   * @return String - the current web context name
   */
  public String getName();

  /**
   * Return a description for the current web context
   * @return String - a description for the current web context
   */
  public String getDescription();

  /**
   * Retrun a string containing all web context's web module authenticatiom relations as
   * WebModuleID ->> allowedWebContextsCommaSeparatedList (the '->' string defines a n to n relationship)
   * @return String - a string containing all web context's web module authenticatiom relations as
   * WebModuleID ->> allowedWebContextsCommaSeparatedList (the '->' string defines a n to n relationship)
   */
  public String getWebModuleAuthenticationRelations();

  /**
   * Return a string containing all the declared rights to the web context's web modules as
   * WEB_MODULE_RIGHT_TYPE (FileSets), 'ACCESS_TYPE (RO or RW)'
   * @return String - a string containing all the declared rights to the web context's web modules as
   * WEB_MODULE_RIGHT_TYPE (FileSets), 'ACCESS_TYPE (RO or RW)'
   */
  public String getFileSets();

  /**
   * Return a string composed of all the extension type associations as extension name -
   * 'MIME_TYPE' (MIME mappings)
   * @return String - a string composed of all the extension type associations as extension name -
   * 'MIME_TYPE' (MIME mappings)
   */
  public String getMimeMappings();

  /**
   * Return the time in seconds used to controll the web context authentication remove.
   * If for this interval time the web context was not accessed then user authenticated by
   * web context will be remove
   * @return long - the time in seconds used to controll the web context authentication remove.
   */
  public long getAuthenticationTimeout();

  /**
   * Set the time in seconds used to controll the web context authentication remove.
   * If for this interval time the web context was not accessed the user authenticated by
   * web context will be remove
   */
  public void setAuthenticationTimeout(long authenticationTimeout);

}
