package com.soldetix.muse.proxy.authentication;

/**
 * Abstract class used to store data about the used Authentication method 
 */
public abstract class ProxyLoginModuleData {

  /**
   * <p>LogUserID text defined in accessData node</p>
   */
  protected String logUserID = null;
  
  /**
   * <p>String which is placed inside of request attribute 'logUserID'. On which 
   * order it will be placed depends on this property value.</p>
   */
  protected LogUserIDMode logUserIDMode = LogUserIDMode.APPEND;
  
  
  public String getLogUserID()
  {
    return logUserID;
  }

  public void setLogUserID(String logUserID)
  {
    this.logUserID = logUserID;
  }

  public LogUserIDMode getLogUserIDMode()
  {
    return logUserIDMode;
  }

  public void setLogUserIDMode(LogUserIDMode logUserIDMode)
  {
    this.logUserIDMode = logUserIDMode;
  }

  /**
   * An unknown or null mode string keeps the current mode instead of resetting it.
   */
  public void setLogUserIDMode(String logUserIDModeStr)
  {
    LogUserIDMode mode = LogUserIDMode.getByIdentifier(logUserIDModeStr);
    
    if (mode != null)
    {
      this.logUserIDMode = mode;
    }
  }

  /**
   * <p>Used to reset all the properties to default value</p>
   */
  public void clear()
  {
    // Restores the same defaults as the field initializers.
    logUserID = null;
    logUserIDMode = LogUserIDMode.APPEND;
  }
}
