/*
 * Pulls proxy-specific values out of a request URL and merges the request's GET and POST
 * parameters into the inherited requestParameters store. A qurl value embedded after the first "?"
 * and a trailing url value are cut from the request URL first, and the original URL is kept as the
 * origURL attribute. GET parameters are then copied unchanged. POST parameters are renamed or
 * decoded by prefix rules only when a url, qurl or nativeParams value is present. The context and
 * handler identifiers, set through their setters, only label the error log lines.
 */
package com.soldetix.muse.proxy.handler.web.parameters;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application HTTP request parameters parser implementation.
 */
public class AppHttpRequestParametersParser extends HttpRequestParametersParser{

    /**
     * Application identifier for error log lines; errors are logged only when both this and
     * handlerId are set.
     */
    private String contextId = null;

    private String handlerId = null;

    /**
     * Parse parameters.
     * @param request HTTP request
     */
    @Override
    public void parseParameters(Request request){
        if (request == null){
            return;
        }

        String initialURL = request.getURL();
        String newURL = initialURL;
        //~ for parsing qurl and url parameters
        String qurl = null;
        try{
            int start = initialURL.indexOf("?qurl=");
            int qmark = initialURL.indexOf("?");
            // Because qmark is the first "?", this only matches a second "?qurl=" marker. For
            // example, "/p?a=1?qurl=x%2Fy&b=2" gives qurl "x/y" and the new URL "/p?a=1&b=2".
            if (start != -1 && start > qmark){
                newURL = initialURL.substring(0, start);
                int end = initialURL.indexOf("&", start + 1);
                if (end == -1){
                    qurl = initialURL.substring(start + "?qurl=".length());
                }else{
                    qurl = initialURL.substring(start + "?qurl=".length(), end);
                    newURL += initialURL.substring(end);
                }
                // Only qurl is URL-decoded here. The url value below is kept as it appears in the
                // URL.
                qurl = URLDecoder.decode(qurl, "UTF-8");
                request.setURL(newURL);
                requestParameters.setParameter("qurl", qurl);
                request.setAttribute("origURL", initialURL);
            }
        }catch (IndexOutOfBoundsException ex){
            if (contextId != null && handlerId != null){
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + handlerId + "][application.id=" + contextId + "] " +
                    MuseProxyServerUtils.getStackTrace(ex));
            }
        }catch (UnsupportedEncodingException ex){
            if (contextId != null && handlerId != null){
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + handlerId + "][application.id=" + contextId + "] " +
                    MuseProxyServerUtils.getStackTrace(ex));
            }
        }
        String sourceURL = null;
        try{
            // The search runs on initialURL, so the qurl cut above does not affect it. Both
            // markers are five characters long, so one offset serves either match.
            int pos = initialURL.indexOf("&url=");
            if (pos == -1){
                pos = initialURL.indexOf("?url=");
            }
            if (pos != -1){
                // Everything after the marker, including later "&" pairs, becomes the url value.
                sourceURL = initialURL.substring(pos + "&url=".length());
                request.setURL(initialURL.substring(0, pos));
                requestParameters.setParameter("url", sourceURL);
                request.setAttribute("origURL", initialURL);
            }
        }catch (IndexOutOfBoundsException ex){
            if (contextId != null && handlerId != null){
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + handlerId + "][application.id=" + contextId + "] " +
                    MuseProxyServerUtils.getStackTrace(ex));
            }
        }

        Map<String, List<String>> httpGETParameters = request.getGETParameters(true);
        Map<String, List<String>> httpPOSTParameters = request.getPOSTParameters(true);

        // With no GET and no POST parameters the method ends early, so only the URL-derived qurl
        // and url values are stored.
        if ((httpGETParameters == null || httpGETParameters.size() == 0) && (httpPOSTParameters == null || httpPOSTParameters.size() == 0)){
            return;
        }

        Set<String> httpParametersKeySet = httpGETParameters.keySet();
        Iterator<String> iterator = httpParametersKeySet.iterator();
        //store get parameter
        String parameterName;
        while (iterator.hasNext()){
            parameterName = iterator.next();
            List<String> parameterValues = httpGETParameters.get(parameterName);
            if (parameterValues != null && parameterValues.size() > 0){
                requestParameters.setParameter(parameterName, parameterValues);
            }
        }

        // nativeParams may come from the GET parameters just copied.
        String nativeParams = (String) requestParameters.getParameterFirstValue("nativeParams");

        // A qurl given as an ordinary GET parameter counts the same as one cut from the URL.
        if (qurl == null){
            qurl = (String) requestParameters.getParameterFirstValue("qurl");
        }

        boolean isEncoded = false;

        // An encodedParams value in GET wins over one in POST. Boolean.valueOf gives true only for
        // "true", ignoring case, so a missing or other value means not encoded.
        if ((sourceURL != null) || (qurl != null) || (nativeParams != null)){
            //url, qurl or nativeParams params exist in the GET request
            List<String> encodedParamsValues = httpGETParameters.get("encodedParams");
            if (encodedParamsValues == null || encodedParamsValues.size() == 0){
                encodedParamsValues = httpPOSTParameters.get("encodedParams");
            }

            if (encodedParamsValues != null && encodedParamsValues.size() > 0){
                isEncoded = Boolean.valueOf(encodedParamsValues.get(0));
            }

            // The POST map is fetched again with false. Names and values are then URL-decoded by
            // urlDecode below rather than by the request.
            if (!isEncoded){
                //decode only if it is not an encoded object
                httpPOSTParameters = request.getPOSTParameters(false);
            }
        }

        Set<String> httpPostParametersKeySet = httpPOSTParameters.keySet();
        Iterator<String> iteratorPost = httpPostParametersKeySet.iterator();

        boolean rwpPresent = false;

        // rwpPresent decides whether plain POST names get the "_rwp_" prefix or keep their own
        // name.
        if ((sourceURL != null) || (qurl != null) || (nativeParams != null)){

            Iterator iteratorPostCheck = httpPostParametersKeySet.iterator();

            while (iteratorPostCheck.hasNext()){
                String key = (String) iteratorPostCheck.next();
                if (key.startsWith("_rwp_")){
                    rwpPresent = true;
                    break;
                }
            }
        }

        boolean modified = false;
        //parse POST parameters
        while (iteratorPost.hasNext()){
            parameterName = iteratorPost.next();

            List<String> parameterValues = httpPOSTParameters.get(parameterName);
            if (parameterValues != null && parameterValues.size() > 0){
                // Without url, qurl or nativeParams, POST parameters are stored exactly as the
                // request gives them.
                if (sourceURL == null && qurl == null && nativeParams == null){
                    requestParameters.setParameter(parameterName, parameterValues);
                }else{
                    if (parameterName.startsWith("_rwp_")){
                        modified = true;
                        requestParameters.setParameter(parameterName, parameterValues);
                    }else if (parameterName.startsWith("_lrwp_")){
                        // "_lrwp_" names drop their prefix and are stored under the remaining
                        // name, for example "_lrwp_page" becomes "page".
                        String mpParameter = parameterName.substring("_lrwp_".length());
                        if (!isEncoded){
                            mpParameter = urlDecode(mpParameter, parameterValues);
                        }
                        requestParameters.setParameter(mpParameter, parameterValues);
                    }else{
                        // When no "_rwp_" name is present, every plain name is stored with the
                        // prefix, so "q" becomes "_rwp_q". Otherwise it is stored decoded under
                        // its own name.
                        if (!rwpPresent){
                            modified = true;
                            requestParameters.setParameter("_rwp_" + parameterName, parameterValues);
                        }else{
                            if (!isEncoded){
                                parameterName = urlDecode(parameterName, parameterValues);
                            }
                            requestParameters.setParameter(parameterName, parameterValues);
                        }
                    }
                }
            }
        }
        // Set when any "_rwp_" name was stored, whether it came in with the prefix or got it here.
        if (modified){
            requestParameters.setParameter("encodedParams","true", true);
        }
    }

    /**
     * Decodes the name and returns it. Each value is replaced in place inside the given list, so
     * the caller's list holds the decoded values afterwards.
     */
    private String urlDecode(String mpParameter, List<String> parameterValues){
        try{
            mpParameter = URLDecoder.decode(mpParameter, "UTF-8");
            // Indexed set keeps the list's order and size.
            for(int i=0;i<parameterValues.size();i++){
                String element = URLDecoder.decode(parameterValues.get(i), "UTF-8");
                parameterValues.set(i, element);
            }
        }catch (UnsupportedEncodingException ex){
            //shouldn't get this exception
        }
        return mpParameter;
    }

    /**
     * Sets the context identifier for logging errors.
     * @param contextId The context identifier
     */
    public void setContextId(String contextId){
        // Used with handlerId to tag error log lines; null turns that logging off.
        this.contextId = contextId;
    }

    /**
     * Sets the handler identifier for logging errors.
     * @param handlerId The handler identifier
     */
    public void setHandlerId(String handlerId){
        // Used with contextId to tag error log lines; null turns that logging off.
        this.handlerId = handlerId;
    }
}
