package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.session.ClientSession;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class used to be a container for web contexts metadata related to a client session.
 *
 */
public class WebContextsMetadata
{
  private ClientSession parentClientSession = null;

  /**
   * Keyed by web context identifier; a context whose identifier is null is never stored. Every
   * access is wrapped in synchronized on this map, even though Hashtable is already synchronized,
   * so that iteration in clean() cannot run alongside a put or remove.
   */
  private Hashtable<String, WebContextMetadata> webContextsMetadataMap = null;

  /**
   * Creates the container for the specified client session.
   *
   * @param parentClientSession      the parent client session
   */
  public WebContextsMetadata(ClientSession parentClientSession)
  {
    this.parentClientSession = parentClientSession;
    this.webContextsMetadataMap = new Hashtable<String, WebContextMetadata>();
  }

  /*
   Methods related to web context metadata
   */

  /**
   * return the web context metadata associated to the specified web context. If none exists a new one is created.
   *
   * @param webContext       the specified web context
   * @return the webContextMetadata associated with the specified web context
   */
  public WebContextMetadata getWebContextMetadata(WebContext webContext)
  {
    return getWebContextMetadata(webContext, true);
  }

  /*
      This method should be used with <b>createIfMissing = false</b> when we want just to get the metadata of the specified web context.
   */
  public WebContextMetadata getWebContextMetadata(WebContext webContext, boolean createIfMissing)
  {
    String webContextIdentifier = null;

    if (webContext == null)
    {
      return null;
    }

    webContextIdentifier = webContext.getIdentifier();
    if (webContextIdentifier == null)
    {
      return null;
    }

    WebContextMetadata webContextMetadata = null;
    // The get and the later put use separate locks, so two threads missing the same identifier can
    // both create metadata; the put re-checks under the lock so the first stored one is kept.
    synchronized (this.webContextsMetadataMap)
    {
      webContextMetadata = this.webContextsMetadataMap.get(webContextIdentifier);
    }
    // With createIfMissing false a lookup never adds an entry, so a missing context yields null
    // instead of an empty metadata object.
    if (createIfMissing && (webContextMetadata == null))
    {
      webContextMetadata = new WebContextMetadata(this, webContextIdentifier, webContext.getConfiguration());
      synchronized (this.webContextsMetadataMap)
      {
        WebContextMetadata existingWebContextMetadata = this.webContextsMetadataMap.get(webContextIdentifier);
        if (existingWebContextMetadata != null)
        {
          webContextMetadata = existingWebContextMetadata;
        }
        else
        {
          this.webContextsMetadataMap.put(webContextIdentifier, webContextMetadata);
        }
      }
    }

    return webContextMetadata;
  }


  /*
   Methods related to authentication
   */

  /**
   * return the web context authentication for the specified web module. If the associated authentication could not be found then null is returned.
   *
   * @param webModule        the specified web module
   * @return the web context authentication for the specified web module
   */
  public WebContextAuthentication getWebContextAuthentication(WebModule webModule)
  {
    WebContext parentWebContext = null;
    // The assignment inside the condition runs only when webModule is non-null, thanks to
    // short-circuit evaluation.
    if ((webModule == null) || ((parentWebContext = webModule.getParentWebContext()) == null))
    {
      return null;
    }
    // Uses the creating overload, so merely asking for an authentication adds empty metadata for
    // the parent context; clean() later removes it if it stays empty.
    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null)
    {
      return null;
    }
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null)
    {
      return null;
    }
    WebContextAuthentication webContextAuthentication = webContextAuthentications.getAuthenticationForWebModule(webModule);
    return webContextAuthentication;
  }

  public void updateLastAccessedTime(WebModule webModule, WebContextAuthentication webContextAuthentication)
  {
    WebContext parentWebContext = null;
    if ((webModule == null) || ((parentWebContext = webModule.getParentWebContext()) == null))
    {
      return;
    }
    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null)
    {
      return;
    }
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null)
    {
      return;
    }
    webContextAuthentications.updateLastAccessedTime(webModule, webContextAuthentication);
  }

  /**
   * return the first found authentication relation for the specified web module, where all the referred authenticated sessions are
   * valid.
   *
   * @return the first found authentication relation for the specified web module
   * @param webModule        the specified web module
   * @param webModuleAuthenticationRelations the specified authentication relations
   */
  public WebModuleAuthenticationRelation getValidWebModuleAuthenticationRelation(WebModule webModule, WebModuleAuthenticationRelations webModuleAuthenticationRelations)
  {
    WebContext parentWebContext = null;
    if ((webModule == null) || ((parentWebContext = webModule.getParentWebContext()) == null))
    {
      return null;
    }
    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null)
    {
      return null;
    }
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null)
    {
      return null;
    }
    // Relations are tried in the order they were configured, and the first one whose every
    // AUTHENTICATED_BY module already has an authentication wins. A relation with an empty
    // AUTHENTICATED_BY set matches at once. A null relations argument fails here with
    // NullPointerException.
    List<WebModuleAuthenticationRelation> thisWebModuleAuthenticationRelations = webModuleAuthenticationRelations.getWebModuleAuthenticationRelations(webModule);
    for (WebModuleAuthenticationRelation currentRelation : thisWebModuleAuthenticationRelations)
    {
      boolean allWebModulesAuthenticated = true;
      Set<String> authenticatedByWebModulesIdentifiers = currentRelation.getAuthenticatedByWebModuleIdentifiers();
      for (String authenticatedByWebModuleIdentifier : authenticatedByWebModulesIdentifiers)
      {
        if (webContextAuthentications.getAuthenticationForWebModule(authenticatedByWebModuleIdentifier) == null)
        {
          allWebModulesAuthenticated = false;
          break;
        }
      }
      if (allWebModulesAuthenticated)
      {
        return currentRelation;
      }
    }
    return null;
  }


  /**
   * add the specified web context authentication to be associated with the specified web module.
   *
   * @param webModule                 the specified web module
   * @param webContextAuthentication  the specified authentication
   */
  public void addWebContextAuthentication(WebModule webModule, WebContextAuthentication webContextAuthentication)
  {
    addWebContextAuthentication(webModule, webContextAuthentication, null);
  }

  /**
   * add the specified web context authentication to be associated with the specified web module.
   *
   * @param webModule                 the specified web module
   * @param webContextAuthentication  the specified authentication
   * @param webModuleAuthenticationRelation  the specified relation according to which the authentication has been created
   */

  public void addWebContextAuthentication(WebModule webModule, WebContextAuthentication webContextAuthentication, WebModuleAuthenticationRelation webModuleAuthenticationRelation)
  {
    if (webModule == null)
    {
      return;
    }
    WebContext parentWebContext = webModule.getParentWebContext();
    if (parentWebContext == null)
    {
      return;
    }
    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null)
    {
      return;
    }
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null)
    {
      return;
    }
    // Dereferences webContextAuthentication before any null check, so a null authentication throws
    // here. The cross links are recorded only for RELATION-created authentications that also come
    // with their relation.
    if (WebContextAuthentication.AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType()) && (webModuleAuthenticationRelation != null))
    {
      //this means the newly created authentication was created due to relation webModuleAuthenticationRelation. For this we must update the authentications.
      Set<String> authenticatedByWebModules = webModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
      for (String authenticatedByWebModule : authenticatedByWebModules)
      {
        // Relies on each authenticating module already holding an authentication, as
        // getValidWebModuleAuthenticationRelation checked; if one was removed since, this returns
        // null and the next line throws.
        WebContextAuthentication currentWebContextAuthentication = webContextAuthentications.getAuthenticationForWebModule(authenticatedByWebModule);
        // The links are written both ways, the authenticating module lists this module and the new
        // authentication lists its authenticators, before the new authentication is stored.
        currentWebContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules().add(webModule.getIdentifier());
        webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules().add(authenticatedByWebModule);
      }
    }
    webContextAuthentications.addAuthenticationForWebModule(webModule, webContextAuthentication);
  }

  /**
   * remove the specified authentication from the web module.
   *
   * @param webModule                 the specified web module
   * @param authenticationRemovalReason the reason why is the authentication removed
   * @return the removed authentication
   */
  public WebContextAuthentication  removeWebContextAuthentication(WebModule webModule, WebContextAuthentication.AuthenticationRemovalReason authenticationRemovalReason)
  {
    if (webModule==null)
    {
      return null;
    }
    WebContext parentWebContext = webModule.getParentWebContext();
    if (parentWebContext == null)
    {
      return null;
    }
    // Passes false so that removing from a context with no metadata does not create an empty
    // entry.
    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext, false);
    if (webContextMetadata == null)
    {
      return null;
    }
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null)
    {
      return null;
    }
    return webContextAuthentications.removeAuthenticationForWebModule(webModule, authenticationRemovalReason);
  }

  /*
     Misc
   */

  public ClientSession getParentClientSession()
  {
    return parentClientSession;
  }

  public void clean()
  {
    // Snapshots the values under the lock, then cleans outside it, so WebContextMetadata.clean()
    // never runs while the map is locked.
    List<WebContextMetadata> webContextMetadataToBeCleaned = new ArrayList<WebContextMetadata>();
    synchronized (this.webContextsMetadataMap)
    {
      for (Iterator<String> iter = this.webContextsMetadataMap.keySet().iterator(); iter.hasNext();)
      {
        String webContextIdentifier = iter.next();
        WebContextMetadata webContextMetadata = this.webContextsMetadataMap.get(webContextIdentifier);
        webContextMetadataToBeCleaned.add(webContextMetadata);
      }
    }
    //next will iterate on the collected web contexts and will clean them
    for (WebContextMetadata webContextMetadata : webContextMetadataToBeCleaned)
    {
      webContextMetadata.clean();

      //if the web context metadata is empty then also remove it from the map
      if (webContextMetadata.getSize() == 0)
      {
        synchronized (this.webContextsMetadataMap)
        {
          this.webContextsMetadataMap.remove(webContextMetadata.getIdentifier());
        }
      }
    }
  }

  /**
   * Returns the live map, not a copy; callers iterating it should synchronize on it as this class
   * does.
   */
  public Map<String, WebContextMetadata> getWebContextsMetadataMap()
  {
    return this.webContextsMetadataMap;
  }

}
