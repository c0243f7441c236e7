/*
 * A concrete Parameters map that holds the values a RequestParametersParser collects.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

public class RequestParameters extends Parameters{

   public RequestParameters(){}

}
