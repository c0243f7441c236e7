package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.session.ClientSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebContextsMetadata implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private ClientSession parentClientSession = null;
  
  /**
   * Keyed by web context identifier; each lookup or change takes the map's own lock.
   */
  private Hashtable<String, WebContextMetadata> webContextsMetadataMap = null;

  public WebContextsMetadata(ClientSession parentClientSession)
  {
    this.parentClientSession = parentClientSession;
    this.webContextsMetadataMap = new Hashtable<String, WebContextMetadata>();
  }

  /**
   * Get the metadata for the web context.
   * The metadata will be created if not found.
   * 
   * @param webContext the web context that is searched
   * @return the web context metadata
   */
  public WebContextMetadata getWebContextMetadata(WebContext webContext)
  {
    return getWebContextMetadata(webContext, true);
  }  
  
  /**
   * Get the metadata for the web context.
   * The metadata will be created if not found and the createIfMissing parameter is true.
   * 
   * @param webContext the web context that is searched
   * @param createIfMissing create a new webContextMetadata, if webContextMetadata has not found
   * @return the web context metadata
   */
  public WebContextMetadata getWebContextMetadata(WebContext webContext, boolean createIfMissing)
  {
    String webContextIdentifier = null;
    
    if (webContext == null) return null;
    
    webContextIdentifier = webContext.getIdentifier();

    if (webContextIdentifier == null) return null;    
    
    WebContextMetadata webContextMetadata = null;
    
    // The lookup and insert share one lock, so only one metadata is ever stored per identifier.
    synchronized (this.webContextsMetadataMap)
    {
      webContextMetadata = this.webContextsMetadataMap.get(webContextIdentifier);

      if ((createIfMissing) &&
      	(webContextMetadata == null))
      {
        webContextMetadata = new WebContextMetadata(this, webContextIdentifier, webContext.getConfiguration());
        this.webContextsMetadataMap.put(webContextIdentifier, webContextMetadata);
      }
    }    
    
    return webContextMetadata;
  }	  
  
  /**
   * Gives the web context authentication.
   * 
   * @param webModule the web module
   * @return if the authentication was not found then returns null else the authentication
   */
  public WebContextAuthentication getWebContextAuthentication(WebModule webModule)
  {
    WebContext parentWebContext = null;
    
    if ((webModule == null) || 
        ((parentWebContext = webModule.getParentWebContext()) == null))
    {
      return null;
    }

    // Creates the metadata if missing, so a plain lookup can add an empty entry.
    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null) return null;
    
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null) return null;
    
    return webContextAuthentications.getAuthenticationForWebModule(webModule);
  }
  
  /**
   * Update the last accessed time for the given web module.
   * 
   * @param webModule the web module processed	      
   * @param webContextAuthentication the web context authentication
   */
  public void updateLastAccessedTime(WebModule webModule, WebContextAuthentication webContextAuthentication)
  {
    WebContext parentWebContext = null;
    
    if ((webModule == null) || 
        ((parentWebContext = webModule.getParentWebContext()) == null))
    {
      return;
    }

    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null) return;
    
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null) return;
    
    webContextAuthentications.updateLastAccessedTime(webModule, webContextAuthentication);
  }
  
  public WebModuleAuthenticationRelation getValidWebModuleAuthenticationRelation(WebModule webModule, WebModuleAuthenticationRelations webModuleAuthenticationRelations)
  {
    WebContext parentWebContext = null;
    
    if ((webModule == null) || 
        ((parentWebContext = webModule.getParentWebContext()) == null))
    {
      return null;
    }

    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null) return null;
    
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null) return null;    
    
    // Returns the first relation whose every authenticating module already has an authentication
    // in this context; an empty set counts as satisfied.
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
      
      if (allWebModulesAuthenticated) return currentRelation;
    }    
    
    return null;
  }
  
  public void addWebContextAuthentication(WebModule webModule, WebContextAuthentication webContextAuthentication)
  {
    addWebContextAuthentication(webModule, webContextAuthentication, null);
  }
  
  public void addWebContextAuthentication(WebModule webModule, WebContextAuthentication webContextAuthentication, WebModuleAuthenticationRelation webModuleAuthenticationRelation)
  {
    if (webModule == null) return;
    
    WebContext parentWebContext = webModule.getParentWebContext();
    
    if (parentWebContext == null) return;

    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext);
    if (webContextMetadata == null) return;
    
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null) return;    
    
    // record the relation with every authenticatedByWebModule in webModuleAuthenticationRelation
    if ((WebContextAuthentication.AuthenticationCreationType.RELATION.equals(webContextAuthentication.getAuthenticationCreationType())) &&
    		(webModuleAuthenticationRelation != null))
    {
      Set<String> authenticatedByWebModules = webModuleAuthenticationRelation.getAuthenticatedByWebModuleIdentifiers();
      
      for (String authenticatedByWebModule : authenticatedByWebModules)
      {
        // Assumes each authenticating module is already authenticated; otherwise this throws
        // NullPointerException.
        WebContextAuthentication currentWebContextAuthentication = webContextAuthentications.getAuthenticationForWebModule(authenticatedByWebModule);
        
        // update currentWebContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules() with information about
        // the web module that was authenticate with this module
        currentWebContextAuthentication.getAuthenticationRelations().getHasAuthenticatedWebModules().add(webModule.getIdentifier());

        webContextAuthentication.getAuthenticationRelations().getAuthenticatedByWebModules().add(authenticatedByWebModule);
      }
    }
    
    webContextAuthentications.addAuthenticationForWebModule(webModule, webContextAuthentication);
  }  
  
  /**
   * Removes the web context authentication for the given web module.
   * 
   * @param webModule the web module
   * @param authenticationRemovalReason the reason of the removal
   * @return the removed web context authentication
   */
  public WebContextAuthentication removeWebContextAuthentication(WebModule webModule, WebContextAuthentication.AuthenticationRemovalReason authenticationRemovalReason)
  {
    if (webModule == null) return null;
    
    WebContext parentWebContext = webModule.getParentWebContext();
    
    if (parentWebContext == null) return null;

    // Does not create metadata, so removing from an unknown context leaves the map unchanged.
    WebContextMetadata webContextMetadata = getWebContextMetadata(parentWebContext, false);
    if (webContextMetadata == null) return null;
    
    WebContextAuthentications webContextAuthentications = webContextMetadata.getWebContextAuthentications();
    if (webContextAuthentications == null) return null;

    return webContextAuthentications.removeAuthenticationForWebModule(webModule, authenticationRemovalReason);
  }

  /**
   * Gives the parent client session
   * 
   * @return parent client session
   */
  public ClientSession getParentClientSession()
  {
    return parentClientSession;
  }

  /**
   * Cleans every web context metadata and removes the ones left empty.
   */
  public void clean()
  {
    // Entries are collected under the lock and cleaned outside it, so cleaning does not block
    // other map access.
    List<WebContextMetadata> webContextMetadataToBeCleaned = new ArrayList<WebContextMetadata>();

    synchronized (this.webContextsMetadataMap)
    {
      for (String webContextIdentifier : this.webContextsMetadataMap.keySet())
      {
        WebContextMetadata webContextMetadata = this.webContextsMetadataMap.get(webContextIdentifier);
        webContextMetadataToBeCleaned.add(webContextMetadata);
      }
    }

    for (WebContextMetadata webContextMetadata : webContextMetadataToBeCleaned)
    {
      webContextMetadata.clean();

      // Drops contexts left without authentications so the map holds no empty entries.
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
   * Returns the web context metadata map
   * 
   * @return web contextmetadata map
   */
  public Map<String, WebContextMetadata> getWebContextsMetadataMap()
  {
    // Returns the live map; callers iterating it should lock on it as this class does.
    return this.webContextsMetadataMap;
  }
}
