package com.soldetix.muse.proxy.filter.authenticationtoken;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.Cleanable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Holds tokens by id and expires idle ones when the janitor calls clean(); all map access goes
 * through lock.
 */
public class AuthenticationTokensManager implements Cleanable {

   private Hashtable<String, AuthenticationToken>  authenticationTokensMap = new Hashtable<String, AuthenticationToken>();

   private AuthenticationTokenFactory authenticationTokenFactory = new AuthenticationTokenFactory();

   private Object lock = new Object();

   /**
    * Constructor.
    */
   public AuthenticationTokensManager() {
     super();
     // register this instance
     MuseProxy.getJanitor().add(this);
     MuseProxy.log(ICELog.NOTICE, this, "Started Authentication Tokens Manager.");
   }
   
   /**
    * Writes the map and then the factory to "_rwpTokens" in TEMPORARY_DIRECTORY; loadTokens reads
    * them back in that same order.
    */
   public void persistTokens() throws IOException {
      ObjectOutputStream out = null;
      synchronized (this.lock) {
         try {
            out = new ObjectOutputStream(new FileOutputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpTokens"));
            out.writeObject(this.authenticationTokensMap);
            out.writeObject(this.authenticationTokenFactory);
         } finally {
            if(out != null) {
               try {
                  out.close();
               } catch(IOException ex) {}
            }
         }
      }
   }
   
   /**
    * Replaces both the map and the factory; a null from the file falls back to a new empty
    * instance. An exception can leave the map replaced but the old factory in place.
    */
   @SuppressWarnings("unchecked")
   public void loadTokens() throws IOException, ClassNotFoundException {
      ObjectInputStream in = null;
      synchronized (this.lock) {
         try {
            in = new ObjectInputStream(new FileInputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/_rwpTokens"));
            this.authenticationTokensMap = (Hashtable<String, AuthenticationToken>)in.readObject();
            if(this.authenticationTokensMap == null) {
               this.authenticationTokensMap = new Hashtable<String, AuthenticationToken>();
            }
            this.authenticationTokenFactory = (AuthenticationTokenFactory)in.readObject();
            if(this.authenticationTokenFactory == null) {
               this.authenticationTokenFactory = new AuthenticationTokenFactory();
            }
         } finally {
            if(in != null) {
               try {
                  in.close();
               } catch(IOException ex) {}
            }
         }
      }
   }

   /**
    * This function returns the authenticationToken with the given id .
    * The authenticationToken must be first created using <code>createAuthenticationToken</code>.
    * 
    * @param authenticationTokenId The authenticationToken id.
    * @return The authenticationToken with the given id.
    */
   public AuthenticationToken getAuthenticationToken(String authenticationTokenId) {
      // if the input authentication token id is null return null
      if(authenticationTokenId == null) {
         return null;
      }
      AuthenticationToken authenticationToken = null;
      synchronized (this.lock) {
         authenticationToken = this.authenticationTokensMap.get(authenticationTokenId);
      }
      return authenticationToken;
   }

   /**
    * This function put the input authentication token inside the map, using the input authentication token id as a key
    * 
    * @param authenticationTokenId The authentication token id.
    * @param authenticationToken The authentication token.
    */
   public void setAuthenticationToken(String authenticationTokenId, AuthenticationToken authenticationToken) {
      if(authenticationTokenId == null) {
         return;
      }
      synchronized (this.lock) {
         this.authenticationTokensMap.put(authenticationTokenId, authenticationToken);
      }
   }

   /**
    * This function removes the authenticationToken with the given id from the authenticationTokens map.
    * 
    * @param authenticationTokenId the id of the authenticationToken
    */
   public void removeAuthenticationToken ( String authenticationTokenId ) {
      // if the input authentication token id is null return
      if ( authenticationTokenId == null) {
         return;
      }
      synchronized (this.lock) {
         // if exists the input authentication token id then remove it
         if ( this.authenticationTokensMap.containsKey(authenticationTokenId) ) {
            // Removing an absent key is a no-op either way; the check only avoids the call.
            this.authenticationTokensMap.remove(authenticationTokenId);
         }
      }
   }

   /************************** IMPLEMENTS Cleanable INTERFACE **************************/
   /**
    * This function is called by the thread which is running for cleaning.
    * It forces the Authentication Tokens Manager instance to clean it's resources.<br>
    * Implementation of Cleanable interface.
    */
   public void clean () {
      // A token expires when idle for longer than NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT,
      // e.g. a timeout of 60000 ms removes a token last accessed 60001 ms ago.
      long currentTime   = System.currentTimeMillis();
      long expiryPeriod  = MuseProxy.getOptions().getLong("NAVIGATION_MANAGER_AUTHENTICATION_TOKEN_TIMEOUT");
      List<Object> removedAuthenticationTokenIDs = new ArrayList<Object>();
      List<AuthenticationToken> removedAuthenticationTokensValues = new ArrayList<AuthenticationToken>();
      Object currentKey = null;
      AuthenticationToken currentAuthenticationToken = null;
      synchronized (this.lock) {
         Set<String> currentAuthenticationTokensKeys = this.authenticationTokensMap.keySet();
         // Expired keys are collected first and removed after the loop, so the key set is not
         // changed while it is being iterated.
         for (String currentAuthenticationTokenKey : currentAuthenticationTokensKeys) {
            currentAuthenticationToken = this.authenticationTokensMap.get(currentAuthenticationTokenKey);
            if(currentAuthenticationToken == null) {
               continue;
            }
            if((currentTime - currentAuthenticationToken.getLastAccessedTime()) > expiryPeriod) {
               removedAuthenticationTokenIDs.add(currentAuthenticationTokenKey);
               removedAuthenticationTokensValues.add(currentAuthenticationToken);
            }
         }
         int removedSessionIDsSize = removedAuthenticationTokenIDs.size();
         for (int i = 0; i < removedSessionIDsSize; i++) {
            currentKey = removedAuthenticationTokenIDs.get(i);
            this.authenticationTokensMap.remove(currentKey);
         }
      }
      // log the information for those authentication tokens which are cleaned
      int removedAuthenticationTokensValuesSize = removedAuthenticationTokensValues.size();
      for (int i = 0; i < removedAuthenticationTokensValuesSize; i++) {
         currentAuthenticationToken = removedAuthenticationTokensValues.get(i);
			// Reads with false so the token's access time is not updated.
			String currentAuthenticationTokenValue = currentAuthenticationToken.getTokenValue(false);
         MuseProxy.log(ICELog.NOTICE, this, "Dumping expired authentication token: " + currentAuthenticationTokenValue);
         MuseProxy.getStatistics().log(200, this, "287", currentAuthenticationTokenValue);
         // clean authentication token value
         currentAuthenticationToken.tokenValue = "";
      }
   }
   
   public AuthenticationTokenFactory getAuthenticationTokenFactory() {
      return this.authenticationTokenFactory;
   }

}
