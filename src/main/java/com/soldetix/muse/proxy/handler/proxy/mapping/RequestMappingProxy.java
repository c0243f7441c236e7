package com.soldetix.muse.proxy.handler.proxy.mapping;

import com.soldetix.muse.proxy.handler.mapping.RequestMapping;
import com.soldetix.muse.proxy.handler.proxy.RequestAuthenticationContext;

/**
 * This class is the abstract mapper for proxy authentication;
 *
 */
public abstract class RequestMappingProxy extends RequestMapping<RequestAuthenticationContext>
{
  
  // request context
  protected RequestAuthenticationContext requestAuthenticationContext = null;



  /**
   * This method sets the proxy authentication context for this maping
   *
   * @param requestAuthenticationContext the proxy authentication context
   */
  public void setRequestAuthenticationContext(RequestAuthenticationContext requestAuthenticationContext)
  {
    // The loader replaces this context with a new one each time a PARAMETERS element is read, so a
    // later PARAMETERS element overrides an earlier one.
    this.requestAuthenticationContext = requestAuthenticationContext;
  }   



  /**
   * This method returns the proxy authentication context for this maping
   *
   * @return the proxy authentication context
   */
  public RequestAuthenticationContext getRequestAuthenticationContext()
  {
    // May be null until the loader has run; the saver dereferences it directly, so saving an
    // unloaded mapping fails.
    return requestAuthenticationContext;
  }   

}
