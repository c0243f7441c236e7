/*
 * Keeps an in-memory map of authorizations, keyed by user name, client address and password
 * digest, with expiry driven by the PROXY_AUTHENTICATION_TIMEOUT option. Entries are not timed out
 * in the background: isAuthorized removes an expired entry when it is looked up. addEntry never
 * overwrites an existing key, so replacing an entry needs remove first. getValidity reports the
 * remaining lifetime from the same timestamp.
 */
package com.soldetix.muse.proxy.authentication.jaas;

import com.soldetix.ice.util.ICEPasswordUtil;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;

import java.util.Hashtable;

public class AuthorizedCacheProxy {
  private Hashtable<String,AuthorizationEntry> cache = null ;

  public AuthorizedCacheProxy() {
    super() ;
    cache = new Hashtable<String,AuthorizationEntry>( 100 ) ;
  }

  public AuthorizationEntry remove( String key ) {
    if ( key == null )
      return null ;
    return cache.remove( key ) ;
  }

  /**
   * Remaining lifetime in ms is timeout minus age: with a timeout of 600000 and an entry made
   * 100000 ms ago it returns 500000; it turns negative after expiry and is -1 when no entry
   * exists.
   */
  public long getValidity( String key ) {
    AuthorizationEntry hashEntry = cache.get( key ) ;
    if ( hashEntry == null )
      return -1 ;

    return ( ( getAuthenticationTimeout() - System.currentTimeMillis() ) + hashEntry.getTime() );
  }

  public long getAuthenticationTimeout() {
    // Read on every call, so a changed option applies at once to entries already cached.
    return MuseProxy.getOptions().getLong( "PROXY_AUTHENTICATION_TIMEOUT" ) ;
  }

  public boolean isAuthorized( String key ) {

    AuthorizationEntry hashEntry = cache.get( key ) ;

    if ( hashEntry == null )
      return false ;

    long lastValidated = hashEntry.getTime() ;
    long now = System.currentTimeMillis() ;

    // Check whether the authorization is still valid
    if ( ( now - lastValidated ) > getAuthenticationTimeout() ) {
      remove( key ) ;
      return false ;
    }

    return true ;
  }

  public void addEntry( String key,
                        AuthorizationEntry entry ) {
    if ( ( key == null ) || ( entry == null ) )
      return ;

    // The first entry for a key wins; later entries for it are ignored.
    if ( cache.containsKey( key ) )
      return ;

    cache.put( key, entry ) ;
  }

  public AuthorizationEntry getEntry( String key ) {
    if ( key == null )
      return null ;

    return cache.get( key ) ;
  }

  /**
   * Builds "user-address-digest": a null user appears as "null" and a missing socket leaves the
   * address empty, as in "alice--" followed by the digest.
   */
  public String computeCacheKey( RequestHandlerAuthenticatorProxy requestHandlerAuthenticator,
                                 Request request ) {
    String user = ( String ) request.getAttribute( "ThisProxyAuthorizationUserName" );

    String pass = ( String ) request.getAttribute( "ThisProxyAuthorizationUserPassword" );

    String clientAddress = "";
    if ( ( request.getClient() != null ) && ( request.getClient().getSocket() != null ) && ( request.getClient().getSocket().getInetAddress() != null ) )
      clientAddress = request.getClient().getSocket().getInetAddress().getHostAddress();

    StringBuilder result = new StringBuilder();
    result.append( user );
    result.append( "-" );
    result.append( clientAddress );
    result.append( "-" );
    // the key is logged, so the password enters it only as a digest
    try {
      result.append( ICEPasswordUtil.encodeToString( pass == null ? "" : pass, "SHA-256", false ) );
    } catch ( Exception e ) {
      // Any digest failure is rethrown unchecked, so callers get no key.
      throw new IllegalStateException( e );
    }

    return result.toString();
  }

  public int getNumberOfEntries() {
    return cache.size() ;
  }
}
