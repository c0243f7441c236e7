package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class represents a factory for <code>AuthenticationToken</code> objects.
 *
 */
public class AuthenticationTokenFactory
{
  /** Source of unpredictable data mixed into the generated token ids. */
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /** Sequence used to setup the "current index" when creating new Authentication tokens. */
  private AtomicLong authenticationTokensCounter = new AtomicLong(0);

  /**
   * Creates an "AuthenticationTokenFactory" object.
   */
  protected AuthenticationTokenFactory()
  {
  }

  /**
   * Creates an "AuthenticationToken" object.
   *
   * @return            the "AuthenticationToken" object.
   */
  public AuthenticationToken createAuthenticationToken()
  {
    long authenticationTokenIndex = 0;
    // incrementAndGet is already atomic; the lock adds no ordering beyond it.
    synchronized(authenticationTokensCounter)
    {
      authenticationTokenIndex = authenticationTokensCounter.incrementAndGet();
    }

    // The counter makes ids unique within this factory, and the two random longs make them hard to
    // predict; all of it is then hashed with MD5.
    String authenticationTokenId = "AuthenticationToken" + authenticationTokenIndex + "Generated" + SECURE_RANDOM.nextLong() + SECURE_RANDOM.nextLong();
    authenticationTokenId = MuseProxyServerUtils.encodeMessageMD5(authenticationTokenId);
    AuthenticationToken authenticationToken = new AuthenticationToken(authenticationTokenId);

    // Registered before being returned, so the token can be looked up as soon as the caller hands
    // it out.
    MuseProxy.getAuthenticationTokensManager().setAuthenticationToken(authenticationTokenId, authenticationToken);

    // Reading the value with true refreshes the access time once more right after creation.
    MuseProxy.getStatistics().log(200, this, "286", authenticationToken.getTokenValue(true));

    return authenticationToken;
  }
}
