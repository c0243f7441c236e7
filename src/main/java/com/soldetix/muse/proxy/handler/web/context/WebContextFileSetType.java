/*
 * Defines the four types a file set can have, each paired with the identifier written in
 * configuration XML. getByIdentifier maps such text back to a constant.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.EnumSet;

public enum WebContextFileSetType
{
  PUBLIC("public"),
  AUTHENTICATED("authenticated"),
  PRIVATE("private"),
  AUTHENTICATION_FLOW("authenticationFlow");
  
  
  private String identifier = null;
  
  
  private WebContextFileSetType(String identifier)
  {
    this.identifier = identifier;
  }
  
  
  public String getIdentifier()
  {
    return (identifier);
  }
  
  
  public static WebContextFileSetType getByIdentifier(String identifier)
  {
    // Linear scan with an exact, case-sensitive match; an unknown or null identifier returns null.
    for (WebContextFileSetType element : EnumSet.allOf(WebContextFileSetType.class))
    {
      if (element.getIdentifier().equals(identifier))
      {
        return (element);
      }
    }
    
    return (null);
  }
}
