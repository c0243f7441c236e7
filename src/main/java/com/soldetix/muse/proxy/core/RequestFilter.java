package com.soldetix.muse.proxy.core;

/**
 * This interface is implemented by filters that should be applied before the request is sent.
 */
public interface RequestFilter extends Filter
{ 

  /**
  * Applies the filter to the HTTP request.
  * @param req The http request to filter.
  */
  public void filter(Request req) throws FilterException;

}
