/*
 * Copies each non-empty parameter list from the request's combined parameter map into the
 * inherited requestParameters, keyed by name. A null request or an empty map leaves them
 * untouched.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

import com.soldetix.muse.proxy.core.Request;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpRequestParametersParser extends RequestParametersParser{

	public HttpRequestParametersParser(){
	}

	@Override
	public void parseParameters(Request request){
		if(request == null){
			return;
		}

		Map<String,List<String>> httpParameters = request.getParameters(true);
		if(httpParameters == null || httpParameters.size() == 0) {
			return;
		}
		Set<String> httpParametersKeySet = httpParameters.keySet();
		Iterator<String> iterator = httpParametersKeySet.iterator();

		while (iterator.hasNext()) {
			String parameterName = iterator.next();
			List<String> parameterValues = httpParameters.get(parameterName);
			if(parameterValues != null && parameterValues.size() > 0){
				// A list value is appended to any values already stored under that name, so
				// repeated calls accumulate values.
				requestParameters.setParameter(parameterName, parameterValues);
			}
		}
	}
}
