/*
 * Holds the web handler's web contexts, its request mapping list, and an XML loader and saver that
 * are both built with a reference to this object. Neither timeout has a field here; both live in
 * the global MuseProxy options, so building an instance overwrites those options with the
 * defaults.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RequestHandlerWebConfiguration
{
  /**
   * 35 * 60000 = 2,100,000 ms; the authentication default is 30 * 60000 = 1,800,000 ms.
   */
  public static final long DEFAULT_CLIENT_SESSION_TIMEOUT = 35 * 60000L; //35 minutes
  public static final long DEFAULT_WEB_AUTHENTICATION_TIMEOUT = 30 * 60000L; //30 minutes

  public static final String WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE = "WEB-INF/web.xml";

  /*
   * contains the list with the available web contexts
   */
  private WebContexts webContexts = null;

  /*
   * contains the list with the request mappings
   */
  private List<RequestMappingWeb> requestMappingsList = null;

  private RequestHandlerWebConfigurationLoaderXml configurationLoaderXml;
  private RequestHandlerWebConfigurationSaverXml configurationSaverXml;

  /**
   * The loader and saver are created first, then the empty lists are made and the default timeouts
   * are written.
   */
  public RequestHandlerWebConfiguration() throws IOException
  {
    configurationLoaderXml = new RequestHandlerWebConfigurationLoaderXml(this);
    configurationSaverXml = new RequestHandlerWebConfigurationSaverXml(this);

    initDefaultValues();
  }

  private void initDefaultValues()
  {
    webContexts = new WebContexts();
    requestMappingsList = new ArrayList<RequestMappingWeb>();

    //set the default authentication timeout
    setAuthenticationTimeout(DEFAULT_WEB_AUTHENTICATION_TIMEOUT);

    //set the default session timeout
    setClientSessionTimeout(DEFAULT_CLIENT_SESSION_TIMEOUT);
  }

  public long getClientSessionTimeout()
  {
    return MuseProxy.getOptions().getLong("WEB_CLIENT_SESSION_TIMEOUT");
  }

  public void setClientSessionTimeout(long clientSessionTimeout)
  {
    // The value is stored as a decimal string, for example 2100000 becomes "2100000", and is read
    // back with getLong.
    MuseProxy.getOptions().put("WEB_CLIENT_SESSION_TIMEOUT", ""+clientSessionTimeout);
  }

  public long getAuthenticationTimeout()
  {
    return MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT");
  }

  public void setAuthenticationTimeout(long authenticationTimeout)
  {
    MuseProxy.getOptions().put("WEB_AUTHENTICATION_TIMEOUT", ""+authenticationTimeout);
  }

  /*WEB CONTEXT*/
  public WebContexts getWebContexts()
  {
    return webContexts;
  }

  public void setWebContexts(WebContexts webContexts)
  {
    this.webContexts = webContexts;
  }

  /*REQUEST MAPPINGS*/
  public List<RequestMappingWeb> getRequestMappingsList()
  {
    // This is the live list rather than a copy; RequestHandlerWeb synchronizes on this instance
    // when it searches it.
    return requestMappingsList;
  }

  /*LOADER AND SAVER*/
  public RequestHandlerWebConfigurationLoaderXml getRequestHandlerWebConfigurationLoaderXml()
  {
    return configurationLoaderXml;
  }

  public RequestHandlerWebConfigurationSaverXml getRequestHandlerWebConfigurationSaverXml()
  {
    return configurationSaverXml;
  }
}
