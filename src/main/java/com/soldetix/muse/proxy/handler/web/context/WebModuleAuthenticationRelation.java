package com.soldetix.muse.proxy.handler.web.context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class is used to describe a relation between the main web module and a number of other web modules. This relation will be used to describe which authenticated web modules to use in order to
 * login automatically into the web module<br>.
 *
 * The relation is defined in the configuration as below
 *
 * <p>
 *  ...
 *  &lt;WEB_MODULE_AUTHENTICATION_RELATION&gt;
 *     &lt;WEB_MODULE_IDENTIFIER&gt;___BROKER___&lt;/WEB_MODULE_IDENTIFIER&gt;
 *     &lt;AUTHENTICATED_BY&gt;
 *       &lt;WEB_MODULE_IDENTIFIER&gt;___FED___&lt;/WEB_MODULE_IDENTIFIER&gt;
 *       &lt;WEB_MODULE_IDENTIFIER&gt;___FED1___&lt;/WEB_MODULE_IDENTIFIER&gt;
 *     &lt;/AUTHENTICATED_BY&gt;
 *  &lt;/WEB_MODULE_AUTHENTICATION_RELATION&gt;
 *  ...
 *
 * </p>
 *
 */
public class WebModuleAuthenticationRelation
{
  /**
   * Stays null until a WEB_MODULE_IDENTIFIER element is loaded or the setter is called;
   * WebModuleAuthenticationRelations.getWebModuleAuthenticationRelations(WebModule) calls equals
   * on it and throws if it is still null.
   */
  private String webModuleIdentifier = null;
  /**
   * LinkedHashSet keeps configuration order for saving and for the matching loop, and drops
   * duplicate identifiers.
   */
  private Set<String> authenticatedByWebModules = null;

  private WebModuleAuthenticationRelationLoaderXml webModuleAuthenticationRelationLoaderXml = new WebModuleAuthenticationRelationLoaderXml(this);
  private WebModuleAuthenticationRelationSaverXml  webModuleAuthenticationRelationSaverXml = new WebModuleAuthenticationRelationSaverXml(this);

  public WebModuleAuthenticationRelation()
  {
    this.authenticatedByWebModules = new LinkedHashSet<String>();
  }

  public String getWebModuleIdentifier()
  {
    return webModuleIdentifier;
  }

  public void setWebModuleIdentifier(String webModuleIdentifier)
  {
    this.webModuleIdentifier = webModuleIdentifier;
  }

  public void addAuthenticatedByWebModuleIdentifier(String webModuleIdentifier)
  {
    this.authenticatedByWebModules.add(webModuleIdentifier);
  }

  /**
   * Returns the live set, so callers' changes alter the relation.
   */
  public Set<String> getAuthenticatedByWebModuleIdentifiers()
  {
    return this.authenticatedByWebModules;
  }

  public WebModuleAuthenticationRelationLoaderXml getWebModuleAuthenticationRelationLoaderXml()
  {
    return webModuleAuthenticationRelationLoaderXml;
  }

  public WebModuleAuthenticationRelationSaverXml getWebModuleAuthenticationRelationSaverXml()
  {
    return webModuleAuthenticationRelationSaverXml;
  }
}
