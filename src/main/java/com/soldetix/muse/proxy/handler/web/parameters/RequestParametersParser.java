/*
 * Base for parsers that fill one RequestParameters instance, made at construction, from a Request
 * and expose it afterwards.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

import com.soldetix.muse.proxy.core.Request;

public abstract class RequestParametersParser {

	protected RequestParameters requestParameters = null;

	public RequestParametersParser(){
		requestParameters = new RequestParameters();
	}

	public abstract void parseParameters(Request request);

	public RequestParameters getRequestParameters(){
		return requestParameters;
	}
}
