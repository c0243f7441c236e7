package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.Cleanable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * This class represents a Authentication Tokens Manager object.
 *
 */
public class AuthenticationTokensManager implements Cleanable
{
  /**
   * Object used for storing the Authentication tokens across multiple redirect requests.
   */
  private Hashtable<String, AuthenticationToken> authenticationTokensMap = new Hashtable<String, AuthenticationToken>();

  /** Authentication token factory. */
  private AuthenticationTokenFactory authenticationTokenFactory = null;

  /** Synchronization object. */
  private Object lock = new Object();

  /**
   * Constructs an empty "Authentication tokens manager", that maps Authentication token ids with tokens.
   */
  public AuthenticationTokensManager()
  {
    this.authenticationTokenFactory = new AuthenticationTokenFactory();

    // register itself to the janitor
    MuseProxy.getJanitor().add(this);

    // Registering with the janitor means clean() is called periodically to expire tokens.
    MuseProxy.log(4, this, "Started Authentication Tokens Manager.");
  }

  /**
   * Gets the <code>AuthenticationToken</code> associated with the specified id.
   *
   * @param     authenticationTokenId        the key whose associated <code>AuthenticationToken</code> is to be returned.
   * @return                                 the <code>AuthenticationToken</code> to which this map maps the specified key, or null if the map contains no mapping for this key.
   */
  public AuthenticationToken getAuthenticationToken(String authenticationTokenId)
  {
    // A null id always yields null, so callers need no separate null check.
    if(authenticationTokenId == null)
    {
      return null;
    }

    AuthenticationToken authenticationToken = null;

    synchronized(lock)
    {
      authenticationToken = authenticationTokensMap.get(authenticationTokenId);
    }

    return authenticationToken;
  }

  /**
   * Sets an "Authentication Token" object.
   *
   * @param     authenticationTokenId        the "Authentication Token" id.
   * @param     authenticationToken          the "Authentication Token" object.
   */
  public void setAuthenticationToken(String authenticationTokenId, AuthenticationToken authenticationToken)
  {
    // A null id is ignored silently; a null token is still stored under a non-null id.
    if(authenticationTokenId == null)
    {
      return;
    }

    synchronized(lock)
    {
      authenticationTokensMap.put(authenticationTokenId, authenticationToken);
    }
  }

  /**
   * Removes an "Authentication Token" object.
   *
   * @param     authenticationTokenId        the "Authentication Token" id.
   */
  public void removeAuthenticationToken(String authenticationTokenId)
  {
    if(authenticationTokenId == null)
    {
      return;
    }

    synchronized(lock)
    {
      if(authenticationTokensMap.containsKey(authenticationTokenId) == true)
      {
        authenticationTokensMap.remove(authenticationTokenId);
      }
    }
  }

  /**
   * Removes expired authentication tokens.
   */
  public void clean()
  {
    long currentTime = System.currentTimeMillis();
    // The timeout is read on every pass, so a changed option takes effect on the next clean.
    long expiryPeriod = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");

    List<Object> removedAuthenticationTokenIDs = new ArrayList<Object>();
    List<AuthenticationToken> removedAuthenticationTokensValues = new ArrayList<AuthenticationToken>();
    Object currentKey = null;
    AuthenticationToken currentAuthenticationToken = null;

    synchronized(lock)
    {
      Set<String> currentAuthenticationTokensKeys = authenticationTokensMap.keySet();

      // Expired keys are collected first and removed afterwards; removing during this iteration
      // would break the key set iterator.
      for(String currentAuthenticationTokenKey : currentAuthenticationTokensKeys)
      {
        currentAuthenticationToken = authenticationTokensMap.get(currentAuthenticationTokenKey);

        if(currentAuthenticationToken != null)
        {
          // Strictly greater: with a timeout of 60000 ms, a token idle exactly 60000 ms survives
          // this pass.
          if(currentTime - currentAuthenticationToken.getLastAccessedTime()  > expiryPeriod)
          {
            removedAuthenticationTokenIDs.add(currentAuthenticationTokenKey);
            removedAuthenticationTokensValues.add(currentAuthenticationToken);
          }
        }
      }

      int removedSessionIDsSize = removedAuthenticationTokenIDs.size();
      for(int i = 0; i < removedSessionIDsSize; i++)
      {
        currentKey = removedAuthenticationTokenIDs.get(i);
        authenticationTokensMap.remove(currentKey);
      }
    }

    // log the expired tokens outside the synchronized block
    int removedAuthenticationTokensValuesSize = removedAuthenticationTokensValues.size();
    // Logging happens outside the lock so slow logging does not block lookups and inserts.
    for(int i = 0; i < removedAuthenticationTokensValuesSize; i++)
    {
      currentAuthenticationToken = removedAuthenticationTokensValues.get(i);
      // false keeps the access time unchanged while the expired token is logged.
      String currentAuthenticationTokenValue = currentAuthenticationToken.getTokenValue(false);

      MuseProxy.log(4, this, "Dumping expired authentication token: " + currentAuthenticationTokenValue);

      MuseProxy.getStatistics().log(200, this, "287", currentAuthenticationTokenValue);
    }
  }

  /**
   * Gets the "Authentication Token" factory.
   *
   * @return             the "Authentication Token" factory.
   */
  public AuthenticationTokenFactory getAuthenticationTokenFactory()
  {
    return authenticationTokenFactory;
  }
}
