package com.soldetix.muse.proxy.core;

/**
 * Where proxy chaining details come from; the label is the value stored in the session's
 * PROXY_USED property.
 */
public enum ProxyChainingDetailsLevel
{
  NO_PROXY("NO_PROXY"),                                           // the system will use no proxy
  NAVIGATION_SESSION_LEVEL("NAVIGATION_SESSION_LEVEL"),           // using proxy details configured  at Navigation Session level
  SOURCE_LEVEL("SOURCE_LEVEL"),                                   // using proxy details configured at Source Level
  APPLICATION_LEVEL("APPLICATION_LEVEL"),                         // using proxy details configured at Application Level
  GLOBAL_LEVEL("GLOBAL_LEVEL");                                   // using proxy details configured at Global Level

  private String label = null;

  private ProxyChainingDetailsLevel(String label)
  {
    this.label = label;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  /**
   * Returns null for null, empty or unknown labels; matching is exact and case-sensitive.
   */
  public static ProxyChainingDetailsLevel getValueByLabel(String label)
  {
    if(label == null || label.length() == 0) return null;
    
    ProxyChainingDetailsLevel[] values = values();
    
    for(ProxyChainingDetailsLevel value : values)
    {
      if(value.getLabel().equals(label)) return value;
    }
    
    return null;
  }
}
