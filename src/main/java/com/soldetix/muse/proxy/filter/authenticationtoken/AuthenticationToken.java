/*
 * Holds one authentication token value and the time it was last used. Reads can refresh that time.
 * The tokens manager compares the time against a timeout to expire the token and then blanks the
 * value.
 */
package com.soldetix.muse.proxy.filter.authenticationtoken;

import java.io.Serializable;

public class AuthenticationToken implements Serializable {

   private static final long serialVersionUID = 1L;
   
   /**
    * Package-private so the tokens manager can blank it to "" after expiry.
    */
   volatile String   tokenValue = null;

   /**
    * Stays -1 only until the constructor stores the creation time.
    */
   private volatile long     lastAccessedTime = -1;

   protected AuthenticationToken (String tokenValue) {
      this.tokenValue = tokenValue;
      this.lastAccessedTime = System.currentTimeMillis();
   }

   /**
    * Passing true counts the read as use and postpones expiry. The manager's cleanup reads with
    * false, so logging does not keep a token alive.
    */
   public String getTokenValue(boolean updateLastAccessedTime) {
      if(updateLastAccessedTime) {
         lastAccessedTime = System.currentTimeMillis();
      }
      return tokenValue;
   }
   
   public void updateLastAccessedTime() {
      lastAccessedTime = System.currentTimeMillis();
   }

   /**
    * This function returns the last Accessed Time.
    * 
    * @return lastAccessedTime the last Accessed Time
    */
   public long getLastAccessedTime () {
      return lastAccessedTime;
   }
   
}
