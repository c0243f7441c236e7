package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.handler.mapping.RequestMapping;

/**
 * In addition to the RequestMapping this class also holds the web modules and the identifier of the mapped web module.
 *
 */
public abstract class WebModuleMapping extends RequestMapping<WebModule>
{
  protected WebModules webModules = null;
  /**
   * Set from the PARAMETERS section by WebModuleMappingLoaderXml and stays null if that section is
   * absent.
   */
  protected String webModuleIdentifier = null;

  public WebModuleMapping(WebModules webModules)
  {
    this.webModules = webModules;
  }

  public void setWebModuleIdentifier(String webModuleIdentifier)
  {
    this.webModuleIdentifier = webModuleIdentifier;
  }


}
