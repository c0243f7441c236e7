/*
 * Top-level container for all authentication groups, the identifier of the default group and a
 * reference to the AuthenticationGroupsHandler. Groups are kept in the order they are added.
 * addAuthenticationGroup does no duplicate check, and nothing here checks the default identifier
 * against the list.
 */
package com.soldetix.muse.proxy.authentication.groups.model;

import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationGroupsData {

  /**
   * Set only through its setter; null until then.
   */
  private AuthenticationGroupsHandler authenticationGroupsHandler = null ;

  private String defaultAuthenticationGroupIdentifier = null ;
  private List<AuthenticationGroupData> authenticationGroupDataList = null ;



  public AuthenticationGroupsData() {
    setAuthenticationGroupDataList( new ArrayList<AuthenticationGroupData>() ) ;
  }



  /**
   * Adds to whatever list is currently set; after setAuthenticationGroupDataList(null) this throws
   * a NullPointerException.
   */
  public void addAuthenticationGroup( AuthenticationGroupData authenticationGroupData ) {
    authenticationGroupDataList.add( authenticationGroupData ) ;
  }



  public List<AuthenticationGroupData> getAuthenticationGroupDataList() {
    return authenticationGroupDataList ;
  }



  public void setAuthenticationGroupDataList( List<AuthenticationGroupData> authenticationGroupDataList ) {
    this.authenticationGroupDataList = authenticationGroupDataList ;
  }



  public AuthenticationGroupsHandler getAuthenticationGroupsHandler() {
    return authenticationGroupsHandler ;
  }



  public void setAuthenticationGroupsHandler( AuthenticationGroupsHandler authenticationGroupsHandler ) {
    this.authenticationGroupsHandler = authenticationGroupsHandler ;
  }



  public String getDefaultAuthenticationGroupIdentifier() {
    return defaultAuthenticationGroupIdentifier ;
  }



  public void setDefaultAuthenticationGroupIdentifier( String defaultAuthenticationGroupIdentifier ) {
    this.defaultAuthenticationGroupIdentifier = defaultAuthenticationGroupIdentifier ;
  }

}
