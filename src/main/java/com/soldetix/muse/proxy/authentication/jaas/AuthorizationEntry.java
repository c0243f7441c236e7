/*
 * One cached authorization: the subject, its creation time in ms, which AuthorizedCacheProxy uses
 * for expiry, and a set of UIDs.
 */
package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.security.ICESubject;

import java.util.HashSet;

public class AuthorizationEntry {
  private ICESubject subject = null ;
  private long time = 0 ;
  private HashSet<String> uids = null ;

  public AuthorizationEntry( ICESubject subject ) {
    super() ;
    this.subject = subject ;
    // Fixed at construction with no setter, so an entry's age always counts from its creation.
    this.time = System.currentTimeMillis() ;
    this.uids = new HashSet<String>() ;
  }

  public void addUID( String uid ) {
    uids.add( uid ) ;
  }

  public boolean hasUID( String givenUID ) {
    return uids.contains( givenUID ) ;
  }

  /**
   * True once any UID has been added.
   */
  public boolean uidSet() {
    return ( uids.size() != 0 ) ;
  }

  public ICESubject getSubject() {
    return subject ;
  }

  public long getTime() {
    return time ;
  }
}
