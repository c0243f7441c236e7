/*
 * Decides whether a request belongs to the navigation manager and, if so, returns the web context
 * with the configured identifier. canServeMappedObject tests a fixed sequence of signals and
 * returns at the first conclusive one. The sequence is: an explicit opt-out GET parameter, a
 * request attribute, keywords in the rewritten request URL, subdomain markers in the Host header
 * relative to known proxy host names, and finally the Referer URL. The opt-out check runs first so
 * it overrides every other signal, and when it applies it rewrites the request URL to drop the
 * parameter.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestMappingNavigationManager extends RequestMappingWeb {

    /**
     * The parameter used in URL argument of the proxy to force it to consider 
     * the request not as a MNM request 
     */
    public static String FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER = "_rwpForceNonNavigationManagerRequest";
    
    
    public RequestMappingNavigationManager(WebContexts webContexts) {
        super(webContexts);

        setRequestMappingLoaderXml(new RequestMappingWebLoaderXml(this));
        setRequestMappingSaverXml(new RequestMappingWebSaverXml(this));
    }
    
    public WebContext getMappedObject(Request request) throws Exception {
        // The context is looked up by webContextIdentifier only when one of the signals holds;
        // otherwise null is returned.
        if (!canServeMappedObject(request)) return null;
        return webContexts.getWebContextByIdentifier(webContextIdentifier);
    }

    private boolean canServeMappedObject(Request request) {
        
        //check if the URL explicitly tells to not use the mnm  
        try {
            // Any failure while reading or stripping the opt-out parameter is logged at level 1
            // and detection continues with the remaining signals.
            if (isForcedNonNavigationManagerRequest(request)) {
                //remove the parameter from the URL
                removeForcedNonNavigationManagerRequestParameter(request);
                return false;
            }
        } catch (Throwable th) {
            //catches all the problems ...
            String connectionId = "";
            Handler handler = request.getHandler();
            if (handler != null) {
                connectionId = handler.getId();
            }
            MuseProxy.log(1, this, "[connection.id=" + connectionId + "] " + MuseProxyServerUtils.getStackTrace(th));
        }
        
        //check for "muse-host" attribute 
        String museHost = (String)request.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD"));
        // A non-empty attribute already set on the request settles the question without parsing
        // any URL.
        if ((museHost != null) && (museHost.length()>0)) return true;
        
        //check for muse-host,mnm-session keyword present in the url
        String url = request.getURL();
        HashMap<String,String> keywords = new HashMap<String,String>();
        // The type-2 rewritten form counts only when it carries both the host keyword and a
        // navigation manager session keyword; a host keyword alone is not enough.
        MuseProxyServerUtils.unrewriteURLFromType2(url, keywords, null);
        
        museHost = keywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if ((museHost != null) && (museHost.length()>0)) {
            String mnmSession = keywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
            if ((mnmSession != null) && (mnmSession.length()>0)) {
                return true;
            }
        }
        
        //check for "muse-host" keyword present in the url in the "old" way
        HashMap<String,String> parameters = new HashMap<String,String>();
        
        // The older type-1 rewritten form needs only the host keyword.
        MuseProxyServerUtils.unrewriteURLFromType1(url, parameters, null);
        
        museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if ((museHost != null) && (museHost.length()>0)) {
            return true;
        }
        
        List<String> proxyFQDNs = new ArrayList<String>();
        
        //get the host from server name split parameter
        proxyFQDNs.addAll((List<String>)MuseProxy.getOptions().get("SERVER_NAMES_SPLIT"));
        
        //get the host from session
        ClientSession cSession = request.getSession();
        if(cSession!=null) {
            String proxyFQDN = (String)cSession.getProperty("","MyHostAddress");
            if ((proxyFQDN != null) && (proxyFQDN.length()>0)) {
                proxyFQDNs.add(proxyFQDN);
            }
        }

        //the separator depends on the protocol
        char sep = '.';
        // For https the markers are joined by '-' instead of '.', so every separator test below
        // uses sep.
        if ("https".equals(MuseProxyServerUtils.getProtocolForRequest(request))) {
            sep = '-';
        }
        
        //detecting via the 'host' header property
        //this will work only for URLs like http-80-y-n-z-gz.host-proxy.name
        for (String proxyFQDN : proxyFQDNs) {
            if ((proxyFQDN != null) && (proxyFQDN.length()>0)) {
                //get the fqdn of the server (from the server names split)
                String host = request.getHeaderField("Host");
                if (host == null) continue;
                URL proxyFQDNURL = null;
                try {
                    // Wrapping the name in a URL keeps only its host part, dropping any port or
                    // path; if it cannot be parsed, the name is used as is.
                    proxyFQDNURL = new URL("http://" + proxyFQDN);
                    proxyFQDN = proxyFQDNURL.getHost();
                } catch (MalformedURLException e) {
                    //do nothing
                }
                // The Host header must contain "." plus the proxy host name, and markers is
                // everything before its last occurrence. For example, with sep '-', a header
                // "a-M-https-host-name.proxy.name" and proxy name "proxy.name" give markers
                // "a-M-https-host-name".
                int phIndex = host.lastIndexOf("." + proxyFQDN);
                if (phIndex == -1) continue;
                String markers = host.substring(0,phIndex);
                if (markers.length()>0) {
                    int ynIndex = -1;
                    for (int i=0; i<MuseProxyServerUtils.Type3CT.length; i++) {
                        ynIndex = markers.indexOf("" + sep + MuseProxyServerUtils.Type3CT[i] + sep);
                        // ynIndex > 0 requires at least one character before the separator.
                        if (ynIndex > 0) {
                            // Skipping three characters, the length of ".y.", steps past
                            // separator, a one-character marker and separator. In the example,
                            // with M a one-character Type3CT entry, ynIndex is 1 and origHostProto
                            // is "https-host-name".
                            String origHostProto = markers.substring(ynIndex + (".y.").length());
                            if (origHostProto.startsWith("http")) {
                                int hInd = origHostProto.indexOf(sep);
                                if (hInd != -1) {
                                    String oh = origHostProto.substring(hInd+1);
                                    // After its first separator the remainder must keep more than
                                    // two characters including another separator;
                                    // "https-host-name" leaves "host-name", which passes.
                                    if ((oh.length() > 2) && (oh.contains("" + sep))) {
                                       return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //detecting via a referer that is proxied using regular rewriting technique
        String refererURL = request.getHeaderField("Referer");
        // With no Referer there is no remaining signal, so the request is not treated as a
        // navigation manager one.
        if ((refererURL == null) || (refererURL.length() == 0)) return false;

        keywords = new HashMap<String,String>();
        // The Referer goes through the same two rewritten forms and keyword rules as the request
        // URL, so a page reached from a proxied page still maps to the navigation manager.
        MuseProxyServerUtils.unrewriteURLFromType2(refererURL, keywords, null);
        
        museHost = keywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if ((museHost != null) && (museHost.length()>0)) {
            String mnmSession = keywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
            if ((mnmSession != null) && (mnmSession.length()>0)) {
                return true;
            }
        }

        parameters = new HashMap<String,String>();
        MuseProxyServerUtils.unrewriteURLFromType1(refererURL, parameters, null);
        
        museHost = parameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if ((museHost != null) && (museHost.length()>0)) {
            return true;
        }
        return false;
    }

    /**
     * Determine if the requese contains a forced non navigation manager request parameter 
     * @param request
     * @return true if the parameter is present and set to true
     */
    private boolean isForcedNonNavigationManagerRequest(Request request) {
        // Only the first value of the parameter is consulted, and Boolean.parseBoolean yields true
        // only for "true" in any letter case; absent, null or other values give false.
        Map<String, List<String>> requestGETParameters = request.getGETParameters(false);
        List<String> forceNonNavigationManagerRequestParameterValues = requestGETParameters.get(FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER);
        if ((forceNonNavigationManagerRequestParameterValues == null) || forceNonNavigationManagerRequestParameterValues.isEmpty()) {
            return false;
        }
        String forceNonNavigationManagerRequestParameter = forceNonNavigationManagerRequestParameterValues.get(0);
        if (forceNonNavigationManagerRequestParameter == null) {
            return false;
        }
        try {
            return Boolean.parseBoolean(forceNonNavigationManagerRequestParameter);
        } catch (Exception ex) {
            String connectionId = "";
            Handler handler = request.getHandler();
            if (handler != null) {
                connectionId = handler.getId();
            }
            //boolean parsing problem
            MuseProxy.log(1, this, "[connection.id=" + connectionId + "] " + "Incorrect value for '" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "' parameter in URL: '" + request.getURL() + "'. It must have one of the following values: 'true' or 'false' without quotes.");
            return false;
        }
    }
    
    /**
     * Removes the non navigation manager request parameter from the URL
     * @param request
     */
    private void removeForcedNonNavigationManagerRequestParameter(Request request) {
        String url = request.getURL();
        int first = 0;
        int last = 0;
        boolean immediatelyAfterQuestionMark = false;
        
        String parameterSearched = "&" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";
        first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
        
        if (first == -1) {
            parameterSearched = "?" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";
            first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
            if (first != -1) {
                first += "?".length();
                parameterSearched = parameterSearched.substring("?".length());
                immediatelyAfterQuestionMark = true;
            }
        }
        
        if (first == -1) {
            //parameter not found
            return;
        }
        
        last = first + parameterSearched.length();
        
        // last becomes the index of the next "&" after the value, or -1 when the value runs to the
        // end of the URL.
        last = MuseProxyServerUtils.indexOf(url, "&", last, false);
        
        if (last != -1) {
            if (immediatelyAfterQuestionMark) {
                last += "&".length();
            }
            url = url.substring(0, first) + url.substring(last);
        } else {
            if (immediatelyAfterQuestionMark) {
                first -= "?".length();
            }
            url = url.substring(0, first);
        }
         
        // The shortened URL replaces the request's URL, so all later processing sees it without
        // the parameter.
        request.setURL(url);
    }
    
}
