/*
 * Decides whether a request belongs to the navigation-manager web context, whose identifier is the
 * inherited webContextIdentifier. canServeMappedObject runs its checks in a fixed order, and the
 * first one that decides returns. The order is: a GET parameter that forces a skip (stripped from
 * the URL when true), a host attribute already set on the request, the request URL unrewritten as
 * type 2 and then as type 1, host-name rewrite markers in the Host header, and finally the Referer
 * unrewritten as type 2 and then as type 1. Some branches change the request's URL and attributes.
 * Others ask every available web request handler whether it already recognises an application for
 * the request.
 */
package com.soldetix.muse.proxy.handler.web.mapping;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.RequestHandlerWeb;
import com.soldetix.muse.proxy.handler.web.WebContexts;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Reads and writes its XML configuration through the general web loader and saver, not through a
 * class of its own.
 */
public class RequestMappingNavigationManager extends RequestMappingWeb {

    /**
     * Name of the GET parameter that makes this mapping decline a request; the parameter is
     * removed from the URL before the decline.
     */
    public static String FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER = "_rwpForceNonNavigationManagerRequest";

    /**
     * URL prefix that, when the servlet engine option is on and the Referer carries a type-2 host,
     * makes this mapping decline the request.
     */
    public static volatile String SSO_RWP = "/ssoRWP".intern();

    public RequestMappingNavigationManager(WebContexts webContexts) {
        super(webContexts);
        setRequestMappingLoaderXml( new RequestMappingWebLoaderXml(this));
        setRequestMappingSaverXml(  new RequestMappingWebSaverXml(this));
    }


    /**
     * Returns null when the checks decline, so the caller gets no context from this mapping.
     */
    public WebContext getMappedObject(Request request) throws Exception{

        if (!canServeMappedObject(request)) {
            return null;
        }

        return webContexts.getWebContextByIdentifier(webContextIdentifier);
    }

    private boolean canServeMappedObject(Request request) {

        // get additional parameter from URL if set used to force the navigation
        try {
            // Any error while reading or stripping the parameter is only logged with the
            // connection id, and the remaining checks still run.
            if (isForcedNonNavigationManagerRequest(request)){
                // navigation manager handler to be skipped
                removeForcedNonNavigationManagerRequestParameter(request);
                return false;
            }
        } catch(final Throwable th) {
            String connectionId = "";

            final Handler handler = request.getHandler();
            if( handler != null) {
                connectionId = handler.getId();
            }
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "] " + MuseProxyServerUtils.getStackTrace(th));
        }

        // A non-empty value under the configured host keyword is enough to accept the request
        // without further checks.
        String museHost = (String) request.getAttribute(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if(museHost != null && museHost.length() > 0) {
            return true;
        }

        String url = request.getURL();
        HashMap<String,String> map = new HashMap<String,String>();
        // Fills map with the parameters decoded from a type-2 rewritten URL; the request is
        // accepted only when both the host and the session keyword are present and non-empty.
        MuseProxyServerUtils.unrewriteURLFromType2(url, map, null);

        museHost = map.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if(museHost != null && museHost.length() > 0) {

            String mnmSession = map.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
            if(mnmSession != null && mnmSession.length() > 0) {
                return true;
            }
        }

        HashMap<String, String> map1 = new HashMap<String, String>();
        // For a type-1 URL with a host, an empty or blank application root means accept. Otherwise
        // the root gets a leading slash and is prefixed to the URL, and the request is declined.
        // For example, root "app" and URL "/x" become "/app/x", with the attribute set to "/app".
        String res = MuseProxyServerUtils.unrewriteURLFromType1(url, map1, null);

        museHost = map1.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if (museHost != null && museHost.length() > 0) {
            String appRoot = map1.get(Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
            if (appRoot == null || appRoot.trim().length() <= 0) {
                return true;
            }

            if (!appRoot.startsWith("/")) {
                appRoot = "/" + appRoot;
            }

            res = appRoot + url;
            MuseProxy.log(ICELog.NOTICE, this, "Re-routing to: " + res);

            request.setURL(res);
            request.setAttribute(Constants.getProperty("APPLICATION_ROOT_PARAMETER"), appRoot);

            return false;
        }
        // We try to cover the full spectrum of bad rewrite by hostname, including protocol replacement.
        final String host = request.getHeaderField("Host");
        // A request without a Host header cannot be checked further and raises an unchecked
        // exception that includes the request text.
        if (host == null)
            throw new RuntimeException("The mandatory Host header field is missing from the HTTP request: {" + MuseProxy.getLog().newLine() + request + "}");

        Set cfgSet = (Set) MuseProxy.getOptions().get("SERVER_NAMES_SET");
        String tmpHost = host;
        // Drops any port so the name compares against the configured set, e.g. "host:8080" becomes
        // "host".
        final int ind = tmpHost.indexOf(':');
        if(ind != -1){
        tmpHost = host.substring(0, ind);
        }

        // The rewrite-by-host checks run only when the Host name is not one of the configured
        // server names; when it is one of them, the request goes straight to the Referer checks.
        if (!cfgSet.contains(tmpHost)) {
            LinkedList<String> proxyFQDNs = new LinkedList<String>();
            proxyFQDNs.addAll((List) MuseProxy.getOptions().get("SERVER_NAMES_SPLIT"));
            ClientSession cSession = request.getSession();
            // if there is a valid MyHostAddress client property add it also to the list
            if (cSession != null) {
                // The session's address property is parsed as a URL to keep only its host. If
                // parsing fails, it is cut at the first colon instead.
                String proxyFQDN = (String) cSession.getProperty("","MyHostAddress");
                //try to get the name in case that this is an URL
                if (proxyFQDN != null && proxyFQDN.length() > 0) {
                    try {
                        URL proxyFQDNURL = new URL("http://" + proxyFQDN);
                        proxyFQDN = proxyFQDNURL.getHost();
                    } catch(MalformedURLException mue) {
                        int pos = proxyFQDN.indexOf(":");
                        if (pos != -1) {
                            proxyFQDN = proxyFQDN.substring(0, pos);
                        }
                    }
                    if (!cfgSet.contains(proxyFQDN)) {
                        proxyFQDNs.add(proxyFQDN);
                    } else {
                        // A name that is already configured gets another copy at the front, but
                        // only when the list has more than one entry and that name is not already
                        // first.
                        if (proxyFQDNs.size() > 1 && !proxyFQDN.equals(proxyFQDNs.getFirst())) {
                            proxyFQDNs.addFirst(proxyFQDN);
                        }
                    }
                }
            }
            // The expected separator around markers is a dot for plain requests and a dash when
            // the request protocol is https.
            char sep = '.';

            String proto = MuseProxyServerUtils.getProtocolForRequest(request);
            if("https".equals(proto)){
            sep = '-';
            }

            boolean usefulWarning = false;
            for(String proxyFQDN : proxyFQDNs) {
                if(proxyFQDN != null && proxyFQDN.length() > 0) {
                    // markers is the part of the Host before the last occurrence of "." plus the
                    // proxy name; a name that does not occur in the Host is skipped.
                    final int phIndex = host.lastIndexOf("." + proxyFQDN);
                    String markers = null;
                    if (phIndex != -1) {
                        markers = host.substring(0, phIndex);
                        int ynIndex = -1;
                        if (markers.length() > 0) {
                            for (int i = 0; i < MuseProxyServerUtils.Type3CT.length; i++) {
                                // Each Type3CT entry is looked for wrapped in the separator. Only
                                // an index above zero counts, so a marker at the very start of
                                // markers falls to the warning branch instead.
                                ynIndex = markers.indexOf("" + sep + MuseProxyServerUtils.Type3CT[i] + sep);
                                if (ynIndex > 0) {
                                    // Takes the text three characters past the marker's index and
                                    // requires it to begin with "h" or "s" plus the separator, or
                                    // with "http".
                                    String origHostProto = markers.substring(ynIndex + ".y.".length());
                                    if (origHostProto.startsWith("h" + sep) || origHostProto.startsWith("s" + sep) || origHostProto.startsWith("http")) {
                                        final int hInd = origHostProto.indexOf(sep);
                                        if (hInd != -1) {
                                            // oh is everything after the first separator. It is
                                            // accepted when it is longer than two characters and
                                            // contains the separator, or when it starts with
                                            // "rwpm".
                                            String oh = origHostProto.substring(hInd + 1);
                                            if (oh.length() > 2 && oh.contains("" + sep)) {
                                                return true;
                                            } else if(oh.startsWith("rwpm")) {
                                                //it's a prepare menu request from custom javascript
                                                return true;
                                            }
                                            // at this point, archtecture management should be able to route according to SSO session.
                                            // the need not to miss those cases as error, but also not to allow in general
                                            // the case for login form will not be served more than once, but at the moment this is acceptable

                                            int indexOfSeparator = markers.indexOf(sep);
                                            // Otherwise the text before the first separator in
                                            // markers is used as a session ID. The request is
                                            // accepted only if that session's minimal config maps
                                            // some host to oh.
                                            if (markers.indexOf(sep) != -1) {
                                                String sessionID = markers.substring(0, indexOfSeparator);
                                                WebModuleApplication.MinConfig cfg = MuseProxyServerUtils.getMinConfigBySessionID(sessionID, null);
                                                if(cfg != null && cfg.hostMappings != null && cfg.hostMappings.inverseBidiMap().containsKey(oh)){
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Finding the marker wrapped in the other separator means the
                                    // Host was rewritten for the other protocol. It only sets a
                                    // flag, so the warning below is logged once per request.
                                    char nonSep = sep == '-' ? '.' : '-';
                                    if (markers.indexOf("" + nonSep + MuseProxyServerUtils.Type3CT[i] + nonSep) != -1) {
                                        usefulWarning = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (usefulWarning) {
                MuseProxy.log(ICELog.WARNING, this, "Improper rewrite by host format (" + host + ") for the current protocol request (" +
                    MuseProxyServerUtils.getProtocolForRequest(request) + "). If using a load balancer don't " +
                        "forget to use X-Forwarded-Proto or HA Proxy PROXY protocol for SSL termination. " +
                        "If not, check the source generating this url for JavaScript that is changing dynamically " +
                        "the scheme (protocol) from https to http for example.");
            }
        }

        // Everything left depends on the Referer, and a missing or empty one declines the request.
        String refererURL = request.getHeaderField("Referer");

        if(refererURL == null || refererURL.length() == 0) {
            return false;
        }

        map = new HashMap<String,String>();
        MuseProxyServerUtils.unrewriteURLFromType2(refererURL, map, null);

        museHost = map.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        if(museHost != null && museHost.length() > 0) {

            String servletEngineEnabled = MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED");
            // Boolean.valueOf gives false for a null or non-"true" option. A URL under the single
            // sign-on prefix is then not treated as a navigation-manager request.
            if( Boolean.valueOf(servletEngineEnabled) && url != null && SSO_RWP != null && url.startsWith(SSO_RWP)){
                //requests to ssoRWP should be considered for routing without match with another application, as they need to be either handled
                //by sso or fail in the same way as without service archtecture management enabled
                return false;
            }

            String mnmSession = map.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
            // With a session keyword the request is accepted. The exception is when mayBeForApp
            // holds and some web handler returns an application ID, in which case it is declined.
            // Handler exceptions are swallowed, so a failing handler just counts as no match.
            if(mnmSession != null && mnmSession.length() > 0) {
                // it should still be allowed for rerouting by API destination or SSO.
                if(mayBeForApp(url, request)) {

                    RequestHandler requestHandler = null;

                    final Vector v = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();

                    for (final Iterator it = v.iterator(); it.hasNext();) {
                        requestHandler = (RequestHandler) it.next();
                        if (RequestHandlerType.WEB.equals(requestHandler.getType())) {
                            try{
                                if (((RequestHandlerWeb) requestHandler).getAppID(request) != null){
                                    return false;
                                }
                            } catch (Exception e) {
                                //ignore all exceptions
                            }
                        }
                    }
                    return true;
                }
                // When the session keyword is absent, the code goes on to the type-1 check of the
                // same Referer.
                return true;
            }
        }

        map = new HashMap<String, String>();
        MuseProxyServerUtils.unrewriteURLFromType1(refererURL, map, null);

        museHost = map.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        String appRoot = map.get(Constants.getProperty("APPLICATION_ROOT_PARAMETER"));
        if (museHost != null && museHost.length() > 0) {
            // A type-1 Referer with a host but no application root uses the same handler test as
            // above. One with a root falls through to the final decline.
            if (appRoot == null || appRoot.trim().length() == 0) {
                //in order to allow actions from ma, they will not come with archtecture management
                // only unknown sources by the time
                if (mayBeForApp(url, request)) {
                    RequestHandler requestHandler = null;

                    final Vector v = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();

                    for (final Iterator it = v.iterator(); it.hasNext();) {
                        requestHandler = (RequestHandler) it.next();
                        if (RequestHandlerType.WEB.equals(requestHandler.getType())) {
                            try{
                                if (((RequestHandlerWeb) requestHandler).getAppID(request) != null){
                                    return false;
                                }
                            } catch (Exception e) {
                                //ignore all exceptions
                            }
                        }
                    }
                    return true;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when the URL query has url= or qurl= holding an http or https address (plain or
     * percent-encoded), or action=source. It also returns true when the body has the _rwp_ or
     * _lrwp_ markers or those same parameters at its start or after an ampersand. A null body
     * gives false.
     */
    private boolean mayBeForApp(String url, Request request) {
        if (url != null && (url.indexOf("?url=http://") != -1 || url.indexOf("?qurl=http%3A%2F%2F") != -1 ||
                url.indexOf("&url=http://") != -1 || url.indexOf("&qurl=http%3A%2F%2F") != -1 ||
                url.indexOf("?url=https://") != -1 || url.indexOf("?qurl=https%3A%2F%2F") != -1 ||
                url.indexOf("&url=https://") != -1 || url.indexOf("&qurl=https%3A%2F%2F") != -1)
                || url.indexOf("?action=source") != -1 || url.indexOf("&action=source") != -1) {
            return true;
        }

        String data = request.getData();

        if(data == null) {
            return false;
        }

        if (data.indexOf("_rwp_") != -1 || data.indexOf("_lrwp_") != -1 ||
                data.startsWith("action=source") || data.indexOf("&action=source") != -1 ||
                data.startsWith("url=http://") || data.startsWith("qurl=http%3A%2F%2F") ||
                data.indexOf("&url=http://") != -1 || data.indexOf("&qurl=http%3A%2F%2F") != -1 ||
                data.startsWith("url=https://") || data.startsWith("qurl=https%3A%2F%2F") ||
                data.indexOf("&url=https://") != -1 || data.indexOf("&qurl=https%3A%2F%2F") != -1
                ) {
            return true;
        }

        return false;
    }

    private boolean isForcedNonNavigationManagerRequest(final Request request) {
        // Only the first value of the parameter is used.
        final Map<String, List<String>> requestGETParameters = request.getGETParameters(false);
        final List<String> forceNonNavigationManagerRequestParameterValues = requestGETParameters.get(FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER);

        if(forceNonNavigationManagerRequestParameterValues != null && !forceNonNavigationManagerRequestParameterValues.isEmpty()) {
        final String forceNonNavigationManagerRequestParameter = forceNonNavigationManagerRequestParameterValues.get(0);

            if(forceNonNavigationManagerRequestParameter != null) {
                try {
                    // parseBoolean yields true only for "true" in any letter case; every other
                    // value, such as "yes" or "1", yields false.
                    return Boolean.parseBoolean(forceNonNavigationManagerRequestParameter);
                } catch(Exception ex) {
                    String connectionId = "";
                    final Handler handler = request.getHandler();
                    if( handler != null) {
                        connectionId = handler.getId();
                    }
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + connectionId + "] Incorrect value for '" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "' parameter in URL: '" + request.getURL() + "'. It must have one of the following values: 'true' or 'false' without quotes.");
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Removes one occurrence of the forcing parameter and its value, trying the ampersand form
     * first and the question-mark form second.
     */
    private void removeForcedNonNavigationManagerRequestParameter(final Request request) {
        String url = request.getURL();
        int first = 0;
        int last = 0;

        boolean immediatelyAfterQuestionMark = false;
        String parameterSearched = "&" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";

        first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
        if(first == -1) {
            parameterSearched = "?" + FORCE_NON_NAVIGATION_MANAGER_REQUEST_PARAMETER + "=";
            first = MuseProxyServerUtils.indexOf(url, parameterSearched, 0, true);
            if(first != -1) {
                // In the question-mark form, first points just past the '?', so the '?' itself is
                // kept unless nothing follows the value.
                first += "?".length();
                parameterSearched = parameterSearched.substring("?".length());
                immediatelyAfterQuestionMark = true;
            }
        }

        if(first == -1) {
            return;
        }

        last = first + parameterSearched.length();

        // The value ends at the next ampersand after the parameter name, or at the end of the URL
        // when there is none.
        last = MuseProxyServerUtils.indexOf(url, "&", last, false);

        // For example, "/p?a=1&N=true&b=2" becomes "/p?a=1&b=2", and "/p?N=true&b=2" also consumes
        // the following ampersand to give "/p?b=2".
        if(last != -1) {
            if(immediatelyAfterQuestionMark) {
                last += "&".length();
            }

            url = url.substring(0, first) + url.substring(last);
        } else {
            // For example, "/p?N=true" drops the '?' too and becomes "/p", while "/p?a=1&N=true"
            // becomes "/p?a=1".
            if(immediatelyAfterQuestionMark) {
                first -= "?".length();
            }

            url = url.substring(0, first);
        }

        request.setURL(url);
    }
}
