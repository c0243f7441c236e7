package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication.AuthenticationCreationType;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication.AuthenticationRemovalReason;
import com.soldetix.muse.proxy.session.ClientSession;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * 
 *         Holds the Authentications by Web Context for a ClientSession
 */
public class WebContextAuthentications {

  private WebContextMetadata                          parentWebContextMetadata      = null;

  /**
   * The Web Context authentications mapped to Web Modules identifiers
   */
  private Hashtable<String, WebContextAuthentication> webModulesAuthentications     = null;

  /**
   * The map is a Hashtable, and compound operations are also wrapped in synchronized blocks on it.
   */
  public WebContextAuthentications(WebContextMetadata parentWebContextMetadata) {
    this.parentWebContextMetadata = parentWebContextMetadata;
    this.webModulesAuthentications = new Hashtable<String, WebContextAuthentication>();
  }

  /**
   * Returns the Web Context Authentication for a Web Module from current Web Module Metadata
   * 
   * @see WebContextAuthentications#getAuthenticationForWebModule(String) by String parameter
   * @param webModule The Web Module Metadata
   * @return the WebContextAuthentication for a Web Module, or null if missing or expired
   */
  public WebContextAuthentication getAuthenticationForWebModule(WebModule webModule) {

    String webModuleIdentifier = null;
    if (webModule == null || ((webModuleIdentifier = webModule.getIdentifier()) == null)) {
      return null;
    }

    return getAuthenticationForWebModule(webModuleIdentifier);
  }

  /**
   * Returns the Web Context Authentication for a Web Module given its identifier, checking if it has not expired. If it
   * has expired, removes it and returns null
   * 
   * @see WebContextAuthentications#getAuthenticationForWebModule(WebModule) by WebModule parameter
   * 
   * @param webModuleIdentifier The Web Module identifier
   * @return the WebContextAuthentication for a Web Module, or null if missing or expired
   */
  public WebContextAuthentication getAuthenticationForWebModule(String webModuleIdentifier) {
    WebContextAuthentication webContextAuthentication = null;
    synchronized (webModulesAuthentications) {
      webContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
    }

    if (webContextAuthentication == null) {
      return null;
    }

    // Checking expiry on read means expired entries are removed lazily, also logging an EXPIRY
    // removal.
    boolean hasExpired = webContextAuthenticationHasExpired(webContextAuthentication);

    // the Web Context Authentication has expired, so we have to remove it from the cache
    if (hasExpired) {
      this.removeAuthenticationForWebModule(webModuleIdentifier, AuthenticationRemovalReason.EXPIRY);
      return null;
    }

    return webContextAuthentication;
  }

  /**
   * Returns true if a Web Context Authentication has expired: time from the last access is larger than a
   * configured timeout, client session has expired or any of it's relations has expired
   * 
   * @param webContextAuthentication
   * @return true if a Web Context Authentication has expired, false otherwise
   */
  private boolean webContextAuthenticationHasExpired(WebContextAuthentication webContextAuthentication) {

    // first off, we check if the client session is still active. If not,
    // we return true
    boolean isAlive = true;

    // A missing parent metadata or client session counts as alive, leaving only the timeout and
    // relation checks.
    WebContextsMetadata parentWebContextsMetadata = parentWebContextMetadata.getParentWebContextsMetadata();
    if (parentWebContextsMetadata != null) {
      ClientSession parentClientSession = parentWebContextsMetadata.getParentClientSession();
      if (parentClientSession != null) {
        isAlive = parentClientSession.isAlive();
      }
    }

    if (!isAlive) {
      return true;
    }

    // check if the Web Context Authentication should still be valid based on last accessed time
    long lastAccessedTime = webContextAuthentication.getLastAccessedTime();
    long now = System.currentTimeMillis();
    // Equal to the timeout still counts as valid; e.g. timeout 60000 and 60000 ms since last
    // access is valid, 60001 is not.
    boolean isStillValid = (now - lastAccessedTime) <= getAuthenticationTimeout();

    if (!isStillValid) {
      return true;
    }

    // A relation authentication is valid only while every module that authenticated it still has
    // an entry in this map.
    boolean relationIsStillValid = true;

    // now if this is a Web Context Authentication relation, check for each of its contributing
    // Web Contexts
    if (AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType())) {
      Set<String> authenticatedByWebModules = webContextAuthentication.getAuthenticationRelations()
                                                                      .getAuthenticatedByWebModules();
      for (String webModuleIdentifier : authenticatedByWebModules) {
        WebContextAuthentication currentWebContextAuthentication = null;
        synchronized (webModulesAuthentications) {
          currentWebContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
        }
        if (currentWebContextAuthentication == null) {
          // a contributing relation is missing, this needs to be removed
          relationIsStillValid = false;
          break;
        }

        // check if the Web Context Authentication should still be valid based on last accessed time
        long relationLastAccessedTime = webContextAuthentication.getLastAccessedTime();
        long relationNow = System.currentTimeMillis();
        boolean currentIsStillValid = (relationNow - relationLastAccessedTime) <= getAuthenticationTimeout();
        if (!currentIsStillValid) {
          // a contributing relation has expired
          relationIsStillValid = false;
          break;
        }
      }

      if (!relationIsStillValid) {
        return true;
      }
    }

    // By this point isStillValid is true, so this always returns false.
    return !isStillValid;

  }

  /**
   * Stores the Web Context Authentication for a Web Module
   * 
   * @param webModule
   * @param webContextAuthentication
   */
  public void addAuthenticationForWebModule(WebModule webModule, WebContextAuthentication webContextAuthentication) {

    String webModuleIdentifier = null;
    if (webModule == null || ((webModuleIdentifier = webModule.getIdentifier()) == null)) {
      return;
    }

    synchronized (webModulesAuthentications) {
      webModulesAuthentications.put(webModuleIdentifier, webContextAuthentication);
    }
  }

  public WebContextAuthentication removeAuthenticationForWebModule(WebModule webModule,
                                                                   AuthenticationRemovalReason authenticationRemovalReason) {
    String webModuleIdentifier = null;
    if (webModule == null || ((webModuleIdentifier = webModule.getIdentifier()) == null)) {
      return null;
    }

    return removeAuthenticationForWebModule(webModuleIdentifier, authenticationRemovalReason);
  }

  public WebContextAuthentication removeAuthenticationForWebModule(String webModuleIdentifier,
                                                                   AuthenticationRemovalReason authenticationRemovalReason) {
    WebContextAuthentication webContextAuthentication = null;
    synchronized (webModulesAuthentications) {
      webContextAuthentication = webModulesAuthentications.remove(webModuleIdentifier);
    }

    // Unlike the read path, this assumes the parent metadata and client session are non-null.
    String parentClientSessionId = this.parentWebContextMetadata.getParentWebContextsMetadata()
                                                                .getParentClientSession()
                                                                .getSessionID();

    // The removal is logged even when nothing was stored for the identifier.
    MuseProxy.getStatistics()
             .log(200,
                  this,
                  "285",
                  parentClientSessionId,
                  "" + webModuleIdentifier,
                  authenticationRemovalReason.getLabel());

    // nothing was stored for this Web Module, so nothing depends on it
    if (webContextAuthentication == null) {
      return null;
    }

    // we are checking if other Web Context Authentications should be removed
    // because they depend on this Web Context Authentication
    Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations()
                                                                  .getHasAuthenticatedWebModules();
    // Dependents are removed one level only; a removed dependent's own dependents stay until they
    // are checked for expiry.
    for (String authenticatedWebModule : authenticatedWebModules) {
      // This lookup is outside the lock, unlike the removals; Hashtable still makes the single get
      // thread-safe.
      WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
      if (currentWebContextAuthentication == null) {
        continue;
      }

      if (!AuthenticationCreationType.RELATION.equals(currentWebContextAuthentication.getAuthenticationCreationType())) {
        continue;
      }

      if (!currentWebContextAuthentication.getAuthenticationRelations()
                                          .getAuthenticatedByWebModules()
                                          .contains(webModuleIdentifier)) {
        continue;
      }

      // this one is built through a relation and has webContextId as one of the sources. So
      // it has to go
      synchronized (webModulesAuthentications) {
        webModulesAuthentications.remove(authenticatedWebModule);
      }
      MuseProxy.getStatistics()
               .log(200,
                    this,
                    "285",
                    parentClientSessionId,
                    "" + authenticatedWebModule,
                    AuthenticationRemovalReason.RELATION.getLabel());
      MuseProxy.getStatistics()
               .log(200,
                    this,
                    "288",
                    parentClientSessionId,
                    "" + authenticatedWebModule,
                    currentWebContextAuthentication.getAuthenticationRelations()
                                                   .getAuthenticatedByWebModulesString(),
                    webModuleIdentifier);
    }

    return webContextAuthentication;
  }

  /**
   * Falls back to the global option when this context has no timeout set.
   */
  private long getAuthenticationTimeout() {
    WebContextConfiguration webContextConfiguration = parentWebContextMetadata.getWebContextConfiguration();
    return webContextConfiguration.getAuthenticationTimeout();
  }

  public int getSize() {
    return this.webModulesAuthentications.size();
  }

  /**
   * Updates the last accessed time on the Web Authentication Result. For a relation, also updates the contributing
   * Web Authentication Results which have authenticated the given Web Module
   * 
   * @param webModule
   * @param webContextAuthentication
   */
  public void updateLastAccessedTime(WebModule webModule, WebContextAuthentication webContextAuthentication) {

    // The own time is always refreshed; contributors are refreshed only if they list this module
    // as authenticated.
    webContextAuthentication.updateLastAccessedTime();

    // the contributing authentications are updated only for a relation
    if (!AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType())) {
      return;
    }

    // now we have a Web Context Authentication Relation Model

    Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations()
                                                                  .getAuthenticatedByWebModules();

    for (String authenticatedWebModule : authenticatedWebModules) {

      WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);

      if (currentWebContextAuthentication == null) {
        continue;
      }

      if (!currentWebContextAuthentication.getAuthenticationRelations()
                                          .getHasAuthenticatedWebModules()
                                          .contains(webModule.getIdentifier()))
        continue;

      currentWebContextAuthentication.updateLastAccessedTime();
    }

  }

  public void clean() {

    // shallow copy of authentication values to be evaluated
    Map<String, WebContextAuthentication> webContextAuthenticationsToBeCleaned = new HashMap<String, WebContextAuthentication>();

    synchronized (webModulesAuthentications) {
      for (String webModuleIdentifier : webModulesAuthentications.keySet()) {
        WebContextAuthentication webContextAuthentication = webModulesAuthentications.get(webModuleIdentifier);
        webContextAuthenticationsToBeCleaned.put(webModuleIdentifier, webContextAuthentication);
      }
    }

    for (String currentWebModuleIdentifier : webContextAuthenticationsToBeCleaned.keySet()) {
      WebContextAuthentication webContextAuthentication = webContextAuthenticationsToBeCleaned.get(currentWebModuleIdentifier);
      // An entry already removed as a dependent earlier in this loop is still checked here from
      // the snapshot and may be removed and logged again.
      if (webContextAuthenticationHasExpired(webContextAuthentication)) {

        synchronized (webModulesAuthentications) {
          webModulesAuthentications.remove(currentWebModuleIdentifier);
        }

        String parentClientSessionId = this.parentWebContextMetadata.getParentWebContextsMetadata()
                                                                    .getParentClientSession()
                                                                    .getSessionID();

        MuseProxy.getStatistics()
                 .log(200,
                      this,
                      "285",
                      parentClientSessionId,
                      "" + currentWebModuleIdentifier,
                      AuthenticationRemovalReason.EXPIRY.getLabel());

        // we are checking if other Web Context Authentications should be removed
        // because they depend on this Web Context Authentication
        Set<String> authenticatedWebModules = webContextAuthentication.getAuthenticationRelations()
                                                                      .getHasAuthenticatedWebModules();
        for (String authenticatedWebModule : authenticatedWebModules) {
          WebContextAuthentication currentWebContextAuthentication = webModulesAuthentications.get(authenticatedWebModule);
          if (currentWebContextAuthentication == null) {
            continue;
          }

          if (!AuthenticationCreationType.RELATION.equals(currentWebContextAuthentication.getAuthenticationCreationType())) {
            continue;
          }

          if (!currentWebContextAuthentication.getAuthenticationRelations()
                                              .getAuthenticatedByWebModules()
                                              .contains(currentWebModuleIdentifier)) {
            continue;
          }

          // this one is built through a relation and has webContextId as one of the sources. So
          // it has to go
          synchronized (webModulesAuthentications) {
            webModulesAuthentications.remove(authenticatedWebModule);
          }
          MuseProxy.getStatistics()
                   .log(200,
                        this,
                        "285",
                        parentClientSessionId,
                        "" + authenticatedWebModule,
                        AuthenticationRemovalReason.RELATION.getLabel());
          MuseProxy.getStatistics()
                   .log(200,
                        this,
                        "288",
                        parentClientSessionId,
                        "" + authenticatedWebModule,
                        currentWebContextAuthentication.getAuthenticationRelations()
                                                       .getAuthenticatedByWebModulesString(),
                        currentWebModuleIdentifier);
        }

      }

    }

  }

}
