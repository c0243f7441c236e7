/*
 * Creates authentication tokens and registers them with the global tokens manager. Each token id
 * is built from an increasing counter and two random longs in hex, and encodeMessageMD5 turns that
 * string into the final value. The factory is serialized along with the token map by the manager,
 * so the counter keeps counting after tokens are reloaded.
 */
package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public class AuthenticationTokenFactory implements Serializable {
   
   private static final long serialVersionUID = 1L;

   private static final SecureRandom RANDOM = new SecureRandom();

   /**
    * Serialized with the factory, so numbering continues from the persisted value after
    * loadTokens.
    */
   private AtomicLong authenticationTokensCounter = new AtomicLong(0);

   /**
    * Constructor.
    */
   protected AuthenticationTokenFactory() {
      super();
   }

   public AuthenticationToken createAuthenticationToken(){
      long authenticationTokenIndex = 0;
      // incrementAndGet gives each call a distinct index starting at 1.
      synchronized (this.authenticationTokensCounter) {
         authenticationTokenIndex = this.authenticationTokensCounter.incrementAndGet();
      }
      // random part keeps the token id from being guessed from the counter
      String authenticationTokenId = "AuthenticationToken" + authenticationTokenIndex + "-"
            + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()) + "Generated";
      // The stored value and map key is the encoded string, not the raw counter-and-random text.
      authenticationTokenId = MuseProxyServerUtils.encodeMessageMD5(authenticationTokenId);

      AuthenticationToken authenticationToken = new AuthenticationToken(authenticationTokenId);
      // Registering here lets getAuthenticationToken find the token by its value. Reading it with
      // true for the statistics log also refreshes its last-access time.
      MuseProxy.getAuthenticationTokensManager().setAuthenticationToken(authenticationTokenId, authenticationToken);
      MuseProxy.getStatistics().log(200, this, "286", authenticationToken.getTokenValue(true));

      return authenticationToken;
   }

}
