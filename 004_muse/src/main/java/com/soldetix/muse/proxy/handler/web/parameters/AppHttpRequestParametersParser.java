/*
 * Fills the inherited requestParameters for an application request. It first cuts a "qurl" value
 * and a trailing "url" value out of the raw URL text and shortens the request URL. Then it copies
 * the GET parameters and finally the POST parameters. When a source url, qurl or nativeParams is
 * present, POST names are rewritten by prefix and may be URL-decoded, depending on the
 * encodedParams flag. contextId and handlerId serve only as tags for log lines.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppHttpRequestParametersParser extends HttpRequestParametersParser {

	private String contextId	= null;
	private String handlerId	= null;

	public AppHttpRequestParametersParser() {}

	@Override
	public void parseParameters(Request request) {
		if (request == null) {
			return;
		}

		String initialURL = request.getURL();
		String newURL = initialURL;
		String qurl = null;

		try {

			// treat the 'qurl' parameter
			int start = initialURL.indexOf("?qurl=");
			int qmark = initialURL.indexOf("?");
			// The marker is taken only when a '?' comes before it. For "/app?x=1?qurl=abc&y=2" the
			// qurl is "abc" and the URL becomes "/app?x=1&y=2". A plain "/app?qurl=abc" is skipped
			// here and is picked up later from the GET parameters.
			if (start != -1 && start > qmark) {
				newURL = initialURL.substring(0, start);
				int end = initialURL.indexOf("&", (start + 1));
				if (end == -1) {
					qurl = initialURL.substring(start + "?qurl=".length());
				} else {
					qurl = initialURL.substring(start + "?qurl=".length(), end);
					// The remainder from the '&' onward is put back, so parameters after qurl stay
					// in the URL.
					newURL = newURL + initialURL.substring(end);
				}
				qurl = URLDecoder.decode(qurl, "UTF-8");

				request.setURL(newURL);
				requestParameters.setParameter("qurl", qurl);
			}
		} catch (IndexOutOfBoundsException ex) {
			// Both ids must be set for the exception to be logged at level 1; otherwise it is
			// dropped and parsing goes on.
			if (this.contextId != null && this.handlerId != null) {
				MuseProxy.log(1, this, "[connection.id=" + this.handlerId + "][application.id=" + this.contextId + "] " + MuseProxyServerUtils.getStackTrace(ex));
			}
		} catch (UnsupportedEncodingException ex) {
			if (this.contextId != null && this.handlerId != null) {
				MuseProxy.log(1, this, "[connection.id=" + this.handlerId + "][application.id=" + this.contextId + "] " + MuseProxyServerUtils.getStackTrace(ex));
			}
		}

		// treat the "url" parameter
		String sourceURL = null;
		try {
			// first we try the '&url=' parameter
			int pos = initialURL.indexOf("&url=");
			// if not found
			if (pos == -1) {
				// then we try thr '?url=' parameter
				pos = initialURL.indexOf("?url=");
			}
			// if it was found
			if (pos != -1) {
				// "&url=" and "?url=" have the same length, so one offset serves both. Everything
				// after the marker becomes the undecoded value: "/app?a=1&url=s?x=1&y=2" gives
				// "s?x=1&y=2" and the URL "/app?a=1".
				sourceURL = initialURL.substring(pos + "&url=".length());
				request.setURL(initialURL.substring(0, pos));
				requestParameters.setParameter("url", sourceURL);
			}

		} catch (IndexOutOfBoundsException ex) {
			if (this.contextId != null && this.handlerId != null) {
				MuseProxy.log(1, this, "[connection.id=" + this.handlerId + "][application.id=" + this.contextId + "] " + MuseProxyServerUtils.getStackTrace(ex));
			}
		}

		Map<String, List<String>> httpGETParameters = request.getGETParameters(true);
		Map<String, List<String>> httpPOSTParameters = request.getPOSTParameters(true);

		// When both maps are empty, any qurl or url value stored above is still kept.
		if ((httpGETParameters == null || httpGETParameters.size() == 0) && (httpPOSTParameters == null || httpPOSTParameters.size() == 0)) {
			return;
		}

		// first we treat the GET parameters
		Set<String> httpParametersKeySet = httpGETParameters.keySet();
		Iterator<String> iterator = httpParametersKeySet.iterator();

		while (iterator.hasNext()) {
			String parameterName = iterator.next();
			List<String> parameterValues = httpGETParameters.get(parameterName);
			if (parameterValues != null && parameterValues.size() > 0) {
				requestParameters.setParameter(parameterName, parameterValues);
			}
		}

		// at this stage we need to get the nativeParams parameter
		String nativeParams = (String)requestParameters.getParameterFirstValue("nativeParams");

		// and qurl
		if (qurl == null) {
			qurl = (String)requestParameters.getParameterFirstValue("qurl");
		}

		// we check the encode parameter
		boolean isEncoded = false;
		// if there is a source url
		if (sourceURL != null || qurl != null || nativeParams != null) {
			// The encodedParams flag is looked up in GET first, then in POST. Boolean.valueOf
			// treats only "true" (any case) as true.
			List<String> encodedParamsValues = httpGETParameters.get("encodedParams");
			if (encodedParamsValues == null || encodedParamsValues.size() == 0) {
				encodedParamsValues = httpPOSTParameters.get("encodedParams");
			}
			if (encodedParamsValues != null && encodedParamsValues.size() > 0) {
				isEncoded = Boolean.valueOf(encodedParamsValues.get(0));
			}
			if (isEncoded == false) {
				// A request not flagged as encoded has its POST map re-read with false before
				// names are rewritten.
				httpPOSTParameters = request.getPOSTParameters(false);
			}
		}

		httpParametersKeySet = httpPOSTParameters.keySet();
		iterator = httpParametersKeySet.iterator();

		boolean rwpParameterExists = false;
		// if we are on source url we try to find a 'rwp_' parameter
		if (sourceURL != null || qurl != null || nativeParams != null) {
			Iterator<String> iteratorParams = httpParametersKeySet.iterator();
			while (iteratorParams.hasNext()) {
				String parameterName = iteratorParams.next();
				if (parameterName.startsWith("_rwp_")) {
					rwpParameterExists = true;
					break;
				}
			}
		}

		boolean encodedParamsAdded = false;
		// finally treat the POST parameters
		while (iterator.hasNext()) {
			String parameterName = iterator.next();
			List<String> parameterValues = httpPOSTParameters.get(parameterName);
			if (parameterValues != null && parameterValues.size() > 0) {
				// if it is not the source url tunnel
				if (sourceURL == null && qurl == null && nativeParams == null) {
					requestParameters.setParameter(parameterName, parameterValues);
					continue;
				}

				// we are on the source url tunnel
				if (parameterName.startsWith("_rwp_")) {
					encodedParamsAdded = true;
					requestParameters.setParameter(parameterName, parameterValues);

				} else if (parameterName.startsWith("_lrwp_")) {
					// "_lrwp_q" is stored as "q", decoded first when the request is not encoded.
					String mpParameter = parameterName.substring("_lrwp_".length());
					// if it is not an encoded request we need to decode it
					if (isEncoded == false) {
						mpParameter = urlDecode(mpParameter, parameterValues);
					}
					requestParameters.setParameter(mpParameter, parameterValues);

				} else {
					// if there is no 'rwp_' parameter then we need to add it
					if (rwpParameterExists == false) {
						encodedParamsAdded = true;
						requestParameters.setParameter("_rwp_" + parameterName, parameterValues);
					}
					// otherwise if it is not an encoded request, we need to decode the parameters
					else if (isEncoded == false) {
						parameterName = urlDecode(parameterName, parameterValues);
						requestParameters.setParameter(parameterName, parameterValues);
					} else {
						requestParameters.setParameter(parameterName, parameterValues);
					}
				}
			}
		}

		if (encodedParamsAdded) {
			// The overwrite form replaces any earlier encodedParams values with the single value
			// "true".
			requestParameters.setParameter("encodedParams", "true", true);
		}
	}

	/**
	 * Decodes the name and each value in place, so the same list passed in is the one later
	 * stored. If UTF-8 is unsupported, the exception is ignored and the name is returned
	 * unchanged.
	 */
	private String urlDecode(String mpParameter, List<String> parameterValues) {
		try {
			mpParameter = URLDecoder.decode(mpParameter, "UTF-8");
			for (int i = 0 ;i < parameterValues.size() ;i++){
				String element = parameterValues.get(i);
				element = URLDecoder.decode(element, "UTF-8");
				parameterValues.set(i, element);
			}
		} catch (UnsupportedEncodingException ex) {
		}
		return mpParameter;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public void setHandlerId(String handlerId) {
		this.handlerId = handlerId;
	}

}
