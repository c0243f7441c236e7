/*
 * Mutable holder for one authentication group: identifier, name, linked sources group identifier,
 * login relative path, interface options and an ordered list of AuthenticationData. The
 * constructor and clear both install a fresh empty options object and an empty list. As a result,
 * those two getters return non-null until a setter passes null. clear lets the same instance be
 * refilled for another group.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationGroupData {

  private String identifier = null ;
  private String name = null ;
  private String sourcesGroupIdentifier = null ;
  private String loginRelativePath = null ;
  private AuthenticationGroupInterfaceOptionsData interfaceOption = null ;
  /**
   * The getter hands out this live list, so adding to the returned list changes the group.
   */
  private List<AuthenticationData> authenticationDataList = null ;



  public AuthenticationGroupData() {
    super();
    interfaceOption = new AuthenticationGroupInterfaceOptionsData() ;
    authenticationDataList = new ArrayList<AuthenticationData>() ;
  }



  public String getIdentifier() {
    return identifier ;
  }



  public void setIdentifier( String identifier ) {
    this.identifier = identifier ;
  }



  public String getName() {
    return name ;
  }



  public void setName( String name ) {
    this.name = name ;
  }



  public String getSourcesGroupIdentifier() {
    return sourcesGroupIdentifier ;
  }



  public void setSourcesGroupIdentifier( String sourcesGroupIdentifier ) {
    this.sourcesGroupIdentifier = sourcesGroupIdentifier ;
  }



  public String getLoginRelativePath() {
    return loginRelativePath ;
  }



  public void setLoginRelativePath( String loginRelativePath ) {
    this.loginRelativePath = loginRelativePath ;
  }



  public AuthenticationGroupInterfaceOptionsData getInterfaceOption() {
    return interfaceOption ;
  }



  /**
   * Replaces the options object; a null here is kept as is.
   */
  public void setInterfaceOption( AuthenticationGroupInterfaceOptionsData interfaceOption ) {
    this.interfaceOption = interfaceOption ;
  }



  public List<AuthenticationData> getAuthenticationDataList() {
    return authenticationDataList ;
  }



  public void setAuthenticationDataList( List<AuthenticationData> authenticationDataList ) {
    this.authenticationDataList = authenticationDataList ;
  }

  /**
   * Installs new option and list objects instead of emptying the old ones. References taken before
   * the call therefore keep their old content.
   */
  public void clear() {
    this.identifier = null ;
    this.name = null ;
    this.sourcesGroupIdentifier = null ;
    this.loginRelativePath = null ;
    this.interfaceOption = new AuthenticationGroupInterfaceOptionsData() ;
    this.authenticationDataList = new ArrayList<AuthenticationData>() ;
  }

}
