/*
 * Ties the abstract handler to XML by building one loader, one saver and one filter, each given
 * this handler so it can reach the handler's parameters, web context and groups data. load, save
 * and filter just delegate to them. load and filter both take the file path from the
 * CONFIGURATION_FILE configuration parameter, so setConfigurationParameters must run first, while
 * save takes no path.
 */
package com.soldetix.muse.proxy.authentication.groups.impl;

import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;

/**
 * A class which provides support for managing the Proxy's configured Authentication Groups data from the XML-based configuration file.
 */
public class AuthenticationGroupsHandlerXml extends AuthenticationGroupsHandler
{
  private AuthenticationGroupsLoaderXml authenticationGroupLoaderXml = null;
  private AuthenticationGroupsSaverXml authenticationGroupSaverXml = null;
  /**
   * Created once per handler and reused, so the group identifier it keeps in a field carries over
   * between filter calls.
   */
  private AuthenticationGroupsFilterXml authenticationGroupFilterXml = null;

  /**
   * Create the Authentication Groups List Handler XML.
   */
  public AuthenticationGroupsHandlerXml(AuthenticationGroupsData authenticationGroupsData)
  {
    super(authenticationGroupsData);

    this.authenticationGroupLoaderXml = new AuthenticationGroupsLoaderXml(this);
    this.authenticationGroupSaverXml = new AuthenticationGroupsSaverXml(this);
    this.authenticationGroupFilterXml = new AuthenticationGroupsFilterXml(this);
  }
  
  @Override
  public void load() throws Exception
  {
    String configurationFile = (String)this.getConfigurationParameter("CONFIGURATION_FILE");
    
    authenticationGroupLoaderXml.load(configurationFile); 
  }

  @Override
  public void save() throws Exception
  {
    authenticationGroupSaverXml.save(); 
  }
  
  @Override
  public void filter() throws Exception
  {
    // A missing CONFIGURATION_FILE value arrives as null, and the filter rejects it with an
    // IOException.
    String configurationFile = (String)this.getConfigurationParameter("CONFIGURATION_FILE");
    authenticationGroupFilterXml.filter(configurationFile);
  }
}
