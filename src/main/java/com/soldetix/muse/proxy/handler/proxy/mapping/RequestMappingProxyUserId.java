package com.soldetix.muse.proxy.handler.proxy.mapping;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.proxy.RequestAuthenticationContext;

/**
 * This class is the proxy's class mapper with get based on the id of user
 *
 */
public class RequestMappingProxyUserId extends RequestMappingProxy
{
  // proxyUserId - the proxy user id - this parameter is optional
  private String proxyUserId = null;


  
  public RequestMappingProxyUserId() 
  {
    super();
    // The loader and saver are bound at construction, so each instance loads and saves its own
    // fields.
    setRequestMappingLoaderXml(new RequestMappingProxyUserIdLoaderXml(this));
    setRequestMappingSaverXml(new RequestMappingProxyUserIdSaverXml(this));
  }   


  
  /**
	 * This method sets the proxyUserId property
	 *
	 * @param proxyUserId the userId
	 */      
  public void setProxyUserId(String proxyUserId)
  {
    this.proxyUserId = proxyUserId;
  }



	/**
	 * This method returns the userId property
	 *
	 * @return the value of the configured userId
	 */
	public String getProxyUserId()
	{
		return this.proxyUserId;
	}



		/**
	 * This method use the configured userId and the request parameter userId to get the proxy authentication
   * context corespondent with these parameters. If the proxyUserId is not setted then this method
   * return the requestAuthenticationContext object.
   *
   * @param request http request
	 * @return the context object corespondent with request; if not exists this object return null
   */
  public RequestAuthenticationContext getMappedObject(Request request) throws Exception
  {
    if (proxyUserId == null)
    {
      // With no configured user id, the mapping matches every request.
      return requestAuthenticationContext;
    }

    String requestUserID = (String)request.getAttribute("ThisProxyAuthorizationUserName");

    // A configured id never matches an anonymous request or one with an empty name.
    if ((requestUserID == null) || (requestUserID.length() == 0))
    {
      return null;
    }

    // The match is exact and case sensitive.
    if (requestUserID.equals(proxyUserId))
    {
      return requestAuthenticationContext;
    }

    return null;
  }

}
