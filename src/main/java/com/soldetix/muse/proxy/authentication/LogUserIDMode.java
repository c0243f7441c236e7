package com.soldetix.muse.proxy.authentication;

import java.util.EnumSet;

/**
 * Chose how a log user ID result (what will be set inside 'logUserID' request attribute) will be handled. 
 * If will be appended to existence one or will overwrite it or 
 * it will set the value only if there is no a value set before.
 */
public enum LogUserIDMode
{
  APPEND("append"), OVERWRITE("overwrite"), PUT_IF_ABSENT("putIfAbsent");
  
  private String identifier = null;
  
  private LogUserIDMode(String identifier)
  {
    this.identifier = identifier;
  }
  
  public String getIdentifier()
  {
    return identifier;
  }

  /**
   * Matches the exact, case-sensitive identifier and returns null for unknown or null input.
   */
  public static LogUserIDMode getByIdentifier(String identifier)
  {
    for (LogUserIDMode element : EnumSet.allOf(LogUserIDMode.class))
    {
      if (element.getIdentifier().equals(identifier))
      {
        return element;
      }
    }
    return null;
  }
}
