/*
 * Holds the configured authentication relations in load order and finds those whose main module is
 * a given web module. The XML loader adds relations, and the saver reads them through the
 * whole-list getter. getWebModuleAuthenticationRelations(WebModule) builds a filtered copy
 * instead.
 */
package com.soldetix.muse.proxy.handler.web.context;

import java.util.ArrayList;
import java.util.List;

/**
 * This class determines the set of web module authentication relations
 *
 */
public class WebModuleAuthenticationRelations
{

  /**
   * Insertion order is the order in which matching relations are returned. It is therefore the
   * order in which WebContextsMetadata tries them when it picks the first relation whose
   * authenticating modules are all logged in.
   */
  private List<WebModuleAuthenticationRelation> webModuleAuthenticationRelations = null;
  private WebModuleAuthenticationRelationsLoaderXml webModuleAuthenticationRelationsLoaderXml = new WebModuleAuthenticationRelationsLoaderXml(this);
  private WebModuleAuthenticationRelationsSaverXml  webModuleAuthenticationRelationsSaverXml = new WebModuleAuthenticationRelationsSaverXml(this);


  public WebModuleAuthenticationRelations()
  {
    this.webModuleAuthenticationRelations = new ArrayList<WebModuleAuthenticationRelation>();
  }

  public WebModuleAuthenticationRelationsLoaderXml getWebModuleAuthenticationRelationsLoaderXml()
  {
    return webModuleAuthenticationRelationsLoaderXml;
  }

  public WebModuleAuthenticationRelationsSaverXml getWebModuleAuthenticationRelationsSaverXml()
  {
    return webModuleAuthenticationRelationsSaverXml;
  }

  public void addWebModuleAuthenticationRelation(WebModuleAuthenticationRelation webModuleAuthenticationRelation)
  {
    this.webModuleAuthenticationRelations.add(webModuleAuthenticationRelation) ;
  }

  public List<WebModuleAuthenticationRelation> getWebModuleAuthenticationRelations()
  {
    // Returns the live list, not a copy, so changes made by the caller affect this container.
    return this.webModuleAuthenticationRelations;
  }

  /**
   * Returns a new list that is empty when the module is null or nothing matches, so callers can
   * iterate it freely. For example, with relations for A, B, A stored, asking for module A returns
   * the first and third.
   */
  public List<WebModuleAuthenticationRelation> getWebModuleAuthenticationRelations(WebModule webModule)
  {
    List<WebModuleAuthenticationRelation> returnedWebModuleAuthenticationRelations = new ArrayList<WebModuleAuthenticationRelation>();
    if(webModule==null)
    {
      return returnedWebModuleAuthenticationRelations;
    }
    String webModuleIdentifier = webModule.getIdentifier();
    // The scan holds the list's monitor, so it does not overlap with other code that synchronizes
    // on the same list.
    synchronized (this.webModuleAuthenticationRelations)
    {
      for(WebModuleAuthenticationRelation possibleAuthenticationRelation:this.webModuleAuthenticationRelations)
      {
        if(possibleAuthenticationRelation.getWebModuleIdentifier().equals(webModuleIdentifier))
        {
          returnedWebModuleAuthenticationRelations.add(possibleAuthenticationRelation);
        }
      }
    }
    return returnedWebModuleAuthenticationRelations;
  }


  public int size()
  {
    return this.webModuleAuthenticationRelations.size();
  }
}
