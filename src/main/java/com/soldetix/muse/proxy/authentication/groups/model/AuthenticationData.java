package com.soldetix.muse.proxy.authentication.groups.model;

import com.soldetix.muse.proxy.authentication.AuthenticationLevel;

/**
 * One AUTHENTICATION of an authentication group: its identifier, its level, the class of its
 * proxy login module and the module's data handler.
 */
public class AuthenticationData {

  private String identifier = null ;
  private AuthenticationLevel level = null ;
  private String className = null ;
  /**
   * Never null: it is created in the constructor, and no setter replaces it.
   */
  private AuthenticationModuleHandlerData handler = null ;



  /**
   * The handler starts empty and non-null, so the loaders fill in its class and parameters
   * directly.
   */
  public AuthenticationData() {
    super();
    handler = new AuthenticationModuleHandlerData() ;
  }



  public String getIdentifier() {
    return identifier ;
  }



  public void setIdentifier( String identifier ) {
    this.identifier = identifier ;
  }



  public AuthenticationLevel getLevel() {
    return level ;
  }



  /**
   * The saver writes this with toString, so it must be set before a save.
   */
  public void setLevel( AuthenticationLevel level ) {
    this.level = level ;
  }



  public String getClassName() {
    return className ;
  }



  /**
   * Must name a class that the proxy login modules manager's class loader can load, with the
   * public six-argument constructor that the saver calls.
   */
  public void setClassName( String className ) {
    this.className = className ;
  }



  public AuthenticationModuleHandlerData getHandler() {
    return handler ;
  }

}
