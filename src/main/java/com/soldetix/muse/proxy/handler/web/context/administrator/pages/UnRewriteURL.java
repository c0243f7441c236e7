/*
 * Takes a rewritten proxy URL from the "value" request parameter and recovers the original target
 * URL and the proxy parameters embedded in it, then renders them through an XSL stylesheet.
 * constructPage drives the work. It decodes the input and tries type 2 unrewriting first, falling
 * back to type 1 when no parameters come back. It then adds data from the tiny-URL store for type
 * 1 or from a live navigation session for type 2. extractParametersToRewrittenURLData copies the
 * parameter map into a RewrittenURLData holder, serializeURLData turns that holder into XML, and
 * the styled result is cached in pageContent, so getPage returns null until constructPage has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEBase64;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLContext;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.ICEHttpCookie;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ProxyCookiesProcessor;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This page permits the unrewriting of the type 1 and type 2 URLs.
 *
 */
public class UnRewriteURL extends WebModuleAdministratorPage {
    /**
     * The name of the stylesheet
     */
    private static String PAGE_STYLESHEET = "ProxyAdminUnRewriteURL.xsl";

    /**
     * The generated content of this page.
     */
    private String pageContent = null;


    /**
     * The constructor for this page.
     * @param webModuleAdministrator the web module administrator which will manage this page
     * @param handledRequest the request to be handled by this page
     */
    public UnRewriteURL(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        // handledRequest, adminPageDocument and webModuleAdministrator are used below but not
        // declared here, so they come from WebModuleAdministratorPage through this call.
        super(webModuleAdministrator, handledRequest);
    }

    /**
     * Constructs the page to be shown on a admin request. The pages are sent by the administrator(user).
     */
    @Override
    public void constructPage() {
        // action stays null when "do" is absent, which skips all unrewriting but still renders the
        // page with empty results.
        String action = null;

        // Only the first value of "do" is used; any further values are ignored.
        List<String> parameterValues = handledRequest.getParameter("do", true);
        if((parameterValues != null) && (!parameterValues.isEmpty())) {
            action = parameterValues.get(0);
        }


        // Collects error text passed to decode; errors are reported once at the end instead of
        // stopping the page.
        StringBuilder errorMessage = new StringBuilder();

        //UNREWRITE PART /////////////////////////////////////////////////
        String rewrittenURL = null;
        // The holder is created even when nothing is unrewritten, so serializeURLData always gets
        // an object, with every field null in that case.
        RewrittenURLData rewrittenURLData = new RewrittenURLData();

        if((action != null) && (action.equals("unrewriteUrl"))) {
            parameterValues = handledRequest.getParameter("value", true);
            if((parameterValues != null) && (!parameterValues.isEmpty())) {
                rewrittenURL = parameterValues.get(0);
            }


            if(rewrittenURL != null) {
                // decode receives the error buffer and a label for its messages. A null or empty
                // result skips unrewriting, but whatever it returns is still stored for display.
                rewrittenURLData.rewrittenURL = decode(rewrittenURL, errorMessage, "Rewritten URL");

                if((rewrittenURLData.rewrittenURL != null) && (rewrittenURLData.rewrittenURL.length() > 0)) {
                    // Filled by the unrewrite call; its size is the only signal used to tell the
                    // two URL types apart.
                    HashMap<String, String> museParameters = new HashMap<String, String>();
                    rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.unrewriteURLFromType2(rewrittenURLData.rewrittenURL, museParameters, null);
                    rewrittenURLData.type1RewrittenURL = false;

                    // An empty map means the type 2 parse found no proxy parameters, so the same
                    // input is reparsed as type 1 and the earlier unrewritten value is
                    // overwritten. Example: a type 1 URL yields zero type 2 parameters, size is 0,
                    // the type 1 call runs and the flag becomes true.
                    if(museParameters.size() == 0){
                        rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.unrewriteURLFromType1(rewrittenURLData.rewrittenURL, museParameters, null);
                        rewrittenURLData.type1RewrittenURL = true;
                    }

                    // Each branch first adds data from its own source, then copies the map into
                    // the holder.
                    if(rewrittenURLData.type1RewrittenURL) unrewriteType1RewrittenURL(museParameters, rewrittenURLData);
                    else unrewriteType2RewrittenURL(museParameters, rewrittenURLData);
                }

            }
        }

        // Runs whether or not an action was given, so a plain visit still produces the ACTIVE_TAB
        // and an empty URL_UTILS node.
        serializeURLData(adminPageDocument, rewrittenURLData);

        if(errorMessage != null && errorMessage.length() > 0) {
            String strErrorMessage = errorMessage.toString();
            // Keeps only the text after the first "ERR: " marker, trimmed; for "decode ERR: bad
            // input " the page shows "bad input".
            strErrorMessage = strErrorMessage.substring(strErrorMessage.indexOf("ERR: ") + "ERR: ".length()).trim();
            adminPageDocument.getDocumentElement().appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", strErrorMessage));
        }

        // The styled result is stored rather than returned; getPage reads it later.
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * Unrewrites a type 1 Rewritten URL.
     * @param museParameters the museParameters found in the URL
     * @param rewrittenURLData the rewritten URL data to add the result
     */
    private void unrewriteType1RewrittenURL(HashMap<String, String> museParameters, RewrittenURLData rewrittenURLData) {
        // The name of the tiny-URL id parameter is read from configuration, not written into the
        // code.
        String tinyURLID = museParameters.get(Constants.getProperty("TINYURL_ID_PARAMETER"));
        if(tinyURLID != null) {
            // An unknown id yields no context, leaving the first unrewrite result and its
            // parameters in place.
            TinyURLContext urlContext = MuseProxy.getTinyURLManager().getURLContext(tinyURLID);
            if(urlContext != null) {
                String rewrittenContextURL = urlContext.getURL();
                // The map is cleared so parameters of the short URL do not mix with those of the
                // stored full URL, which is then unrewritten as type 1 again.
                museParameters.clear();
                rewrittenURLData.unrewrittenURL = MuseProxyServerUtils.unrewriteURLFromType1(rewrittenContextURL, museParameters, null);
                // This is the only place postData is set, so type 2 results never carry post data.
                rewrittenURLData.postData = urlContext.getPostData();
            }
        }
        // Runs whether or not a tiny-URL context was found.
        extractParametersToRewrittenURLData(museParameters, rewrittenURLData);
    }

    /**
     * Unrewrites a type 2 Rewritten URL.
     * @param museParameters the museParameters found in the URL
     * @param rewrittenURLData the rewritten URL data to add the result
     */
    private void unrewriteType2RewrittenURL(HashMap<String, String> museParameters, RewrittenURLData rewrittenURLData) {
        // The session id parameter name comes from configuration; an empty id is treated like a
        // missing one.
        String navigationSessionID =  museParameters.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
        if((navigationSessionID != null) && (navigationSessionID.length() > 0)) {//get the information from navigation session
            NavigationSession navigationSession = null;

            // Holding the session manager's lock while iterating keeps other code that takes the
            // same lock from changing the shared table during the loop.
            synchronized (MuseProxy.getSessionManager().getSessionsLock()) {
                Hashtable<String, ClientSession> clientSessions = MuseProxy.getSessionManager().getSessions();

                // Linear scan over all client sessions; the first one that owns the navigation
                // session wins and the loop stops there.
                for (String clientSessionID : clientSessions.keySet()) {
                    ClientSession currentClientSession = clientSessions.get(clientSessionID);

                    navigationSession = currentClientSession.getNavigationSession(navigationSessionID);

                    if (navigationSession != null) {
                        break;
                    }
                }
            }


            // If no session matches, the map is left exactly as parsed from the URL.
            if(navigationSession != null) {

                //add the string properties stored on the session which are not already present in the URL

                Hashtable navigationSessionProperties = navigationSession.getProperties();
                // Session properties are grouped by domain; only the "." entry is read here.
                Hashtable navigationSessionPropertiesByDomain = (Hashtable)navigationSessionProperties.get(".");

                for (Object propertyName :  navigationSessionPropertiesByDomain.keySet()) {
                    // The tables are raw, so keys and values are type-checked and non-String
                    // entries are skipped.
                    if(!(propertyName instanceof String)){
                        continue;
                    }

                    String propertyNameString = (String)propertyName;
                    // Values from the URL take precedence: a key already in the map keeps its URL
                    // value.
                    if(museParameters.containsKey(propertyNameString) || !(navigationSessionPropertiesByDomain.get(propertyName) instanceof String)){
                        continue;
                    }

                    // Example: the session holds {"A":"1", "B":"2", "C": an Integer} and the URL
                    // already set "A"; only "B" is added.
                    museParameters.put(propertyNameString, (String)navigationSessionPropertiesByDomain.get(propertyName));


                }


                //add all cookies
                List<ICEHttpCookie> cookies = navigationSession.getCookies(false);
                // Each cookie string is followed by ";", so two cookies give "c1;c2;" and no
                // cookies give an empty string.
                StringBuilder cookiesString = new StringBuilder();

                 for (ICEHttpCookie cookie : cookies){
                     String cookieString = ProxyCookiesProcessor.getFullCookieString(cookie);
                     cookiesString.append(cookieString).append(";");
                 }

                // Stored under "Cookies", the fallback key read later for the cookie field; this
                // replaces any "Cookies" value parsed from the URL.
                museParameters.put("Cookies", cookiesString.toString());
            }
        }
        // Runs even when no navigation session was found.
        extractParametersToRewrittenURLData(museParameters, rewrittenURLData);
    }

    /**
     * Extracts useful parameters from museParameters into rewrittenURLData.
     * @param museParameters the museParameters found in the rewritten URL
     * @param rewrittenURLData the rewritten URL data to add the result
     */
    private void extractParametersToRewrittenURLData(HashMap<String, String> museParameters, RewrittenURLData rewrittenURLData) {
        // Every field below follows this pattern: the configured parameter name first, then a
        // fixed fallback key when the first lookup gives null or "". The field can still end up
        // null when both keys are missing.
        rewrittenURLData.refererURL = museParameters.get(Constants.getProperty("REFERER_PARAMETER"));
        if((rewrittenURLData.refererURL == null) || (rewrittenURLData.refererURL.length() == 0)) {
            rewrittenURLData.refererURL = museParameters.get("Referer");
        }

        String httpAuthorization = museParameters.get(Constants.getProperty("AUTHORIZATION_PARAMETER"));
        // A header value takes precedence over the separate user name and password parameters.
        if((httpAuthorization != null) && (httpAuthorization.length() > 0)) {
            //extract from the Authorization request header the user name and the password
            String possiblePrefix = "Basic ";
            // The prefix is optional; without it the whole value is treated as Base64.
            if(httpAuthorization.startsWith(possiblePrefix)){
                httpAuthorization = httpAuthorization.substring(possiblePrefix.length());
            }

            // The decoded bytes become a String using the platform default charset.
            String httpAuthorizationDecoded = new String(ICEBase64.decode(httpAuthorization));
            if(httpAuthorizationDecoded != null){
                //extract from the token the user name and the password
                int index = httpAuthorizationDecoded.indexOf(":");
                // Splits at the first colon, so "user:pa:ss" gives user name "user" and password
                // "pa:ss".
                if(index != -1){
                    rewrittenURLData.httpAuthorizationUserName = httpAuthorizationDecoded.substring(0,index);
                    rewrittenURLData.httpAuthorizationUserPassword = httpAuthorizationDecoded.substring(index + ":".length());
                } else {
                    // With no colon the whole decoded text is the user name and the password is
                    // "".
                    rewrittenURLData.httpAuthorizationUserName = httpAuthorizationDecoded;
                    rewrittenURLData.httpAuthorizationUserPassword = "";
                }
            }

        } else {
            // Without a header the plain keys are used and missing values become "", so both
            // credential fields are non-null after extraction.
            rewrittenURLData.httpAuthorizationUserName = museParameters.get("HTTP_AUTHORIZATION_USER_NAME");
            if(rewrittenURLData.httpAuthorizationUserName == null) {
                rewrittenURLData.httpAuthorizationUserName = "";
            }

            rewrittenURLData.httpAuthorizationUserPassword = museParameters.get("HTTP_AUTHORIZATION_USER_PASSWORD");
            if(rewrittenURLData.httpAuthorizationUserPassword == null) {
                rewrittenURLData.httpAuthorizationUserPassword = "";
            }
        }


        // The scheme gets no "" default, so it stays null and its node is omitted when both keys
        // are missing.
        rewrittenURLData.httpAuthorizationScheme = museParameters.get(Constants.getProperty("AUTHORIZATION_SCHEME_PARAMETER"));
        if((rewrittenURLData.httpAuthorizationScheme == null) || (rewrittenURLData.httpAuthorizationScheme.length() == 0)) {
            rewrittenURLData.httpAuthorizationScheme = museParameters.get("HTTP_AUTHORIZATION_SCHEME");
        }

        rewrittenURLData.proxyHost = museParameters.get(Constants.getProperty("PROXY_HOST_PARAMETER"));
        if((rewrittenURLData.proxyHost == null) || (rewrittenURLData.proxyHost.length() == 0)) {
            rewrittenURLData.proxyHost = museParameters.get("PROXY_HOST");
        }

        rewrittenURLData.proxyPort = museParameters.get(Constants.getProperty("PROXY_PORT_PARAMETER"));
        if((rewrittenURLData.proxyPort == null) || (rewrittenURLData.proxyPort.length() == 0)) {
            rewrittenURLData.proxyPort = museParameters.get("PROXY_PORT");
        }

        rewrittenURLData.proxyPac = museParameters.get(Constants.getProperty("PROXY_PAC_PARAMETER"));
        if((rewrittenURLData.proxyPac == null) || (rewrittenURLData.proxyPac.length() == 0)) {
            rewrittenURLData.proxyPac = museParameters.get("PROXY_PAC");
        }


        // Same handling as the HTTP authorization above, applied to the proxy credentials.
        String proxyAuthorization = museParameters.get(Constants.getProperty("PROXY_AUTHORIZATION_PARAMETER"));
        if((proxyAuthorization != null) && (proxyAuthorization.length() > 0)) {
            //extract from the Proxy-Authorization request header the user name and the password
            String possiblePrefix = "Basic ";
            if(proxyAuthorization.startsWith(possiblePrefix)){
                proxyAuthorization = proxyAuthorization.substring(possiblePrefix.length());
            }

            String proxyAuthorizationDecoded = new String(ICEBase64.decode(proxyAuthorization));
            if(proxyAuthorizationDecoded != null){
                //extract from the token the user name and the password
                int index = proxyAuthorizationDecoded.indexOf(":");
                // For decoded text "admin" with no colon, the user name is "admin" and the
                // password is "".
                if(index != -1){
                    rewrittenURLData.proxyAuthorizationUserName = proxyAuthorizationDecoded.substring(0,index);
                    rewrittenURLData.proxyAuthorizationUserPassword = proxyAuthorizationDecoded.substring(index + ":".length());
                } else {
                    rewrittenURLData.proxyAuthorizationUserName = proxyAuthorizationDecoded;
                    rewrittenURLData.proxyAuthorizationUserPassword = "";
                }
            }

        } else {
            // As with the HTTP credentials, missing values default to "" rather than null.
            rewrittenURLData.proxyAuthorizationUserName = museParameters.get("PROXY_AUTHORIZATION_USER_NAME");
            if(rewrittenURLData.proxyAuthorizationUserName == null) {
                rewrittenURLData.proxyAuthorizationUserName = "";
            }

            rewrittenURLData.proxyAuthorizationUserPassword = museParameters.get("PROXY_AUTHORIZATION_USER_PASSWORD");
            if(rewrittenURLData.proxyAuthorizationUserPassword == null) {
                rewrittenURLData.proxyAuthorizationUserPassword = "";
            }
        }

        rewrittenURLData.proxyAuthorizationScheme  = museParameters.get(Constants.getProperty("PROXY_AUTHORIZATION_SCHEME_PARAMETER"));
        if((rewrittenURLData.proxyAuthorizationScheme == null) || (rewrittenURLData.proxyAuthorizationScheme.length() == 0)) {
            rewrittenURLData.proxyAuthorizationScheme  = museParameters.get("PROXY_AUTHORIZATION_SCHEME");
        }

        // The fallback key REWRITING_PATTERN does not match the field name.
        rewrittenURLData.navigationManagerMode = museParameters.get(Constants.getProperty("NAVIGATION_MANAGER_MODE"));
        if((rewrittenURLData.navigationManagerMode == null) || (rewrittenURLData.navigationManagerMode.length() == 0)) {
            rewrittenURLData.navigationManagerMode = museParameters.get("REWRITING_PATTERN");
        }

        rewrittenURLData.uid = museParameters.get(Constants.getProperty("SESSION_UID_PARAMETER"));
        if((rewrittenURLData.uid == null) || (rewrittenURLData.uid.length() == 0)) {
            rewrittenURLData.uid = museParameters.get("UID");
        }

        rewrittenURLData.authenticationToken = museParameters.get(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));
        if((rewrittenURLData.authenticationToken == null) || (rewrittenURLData.authenticationToken.length() == 0)) {
            rewrittenURLData.authenticationToken = museParameters.get("AUTHENTICATION_TOKEN");
        }

        rewrittenURLData.encoding = museParameters.get(Constants.getProperty("ENCODING_PARAMETER"));
        if((rewrittenURLData.encoding == null) || (rewrittenURLData.encoding.length() == 0)) {
            // The encoding falls back to the "charset" key.
            rewrittenURLData.encoding = museParameters.get("charset");
        }

        rewrittenURLData.cookie = museParameters.get(Constants.getProperty("COOKIE_PARAMETER"));
        if ((rewrittenURLData.cookie == null) || (rewrittenURLData.cookie.length() == 0)) {
            // In the type 2 path this picks up the cookie string built from the navigation
            // session.
            rewrittenURLData.cookie = museParameters.get("Cookies");
        }
    }

    /**
     * Appends a rewrittenURLData to a certain admin page document
     * @param adminPageDocument the admin page document
     * @param rewrittenURLData the rewritten URL data
     */
    protected void serializeURLData(Document adminPageDocument, RewrittenURLData rewrittenURLData) {
        // Both nodes are appended to the document root, so each call adds another copy;
        // constructPage calls this once.
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/UnRewriteURL"));


        Node utilitiesNode = ProxyUtil.createXmlNode(adminPageDocument, "URL_UTILS", null);
        adminNode.appendChild(utilitiesNode);

        // The two URL fields are emitted only when non-blank after trimming.
        if(rewrittenURLData.unrewrittenURL != null && rewrittenURLData.unrewrittenURL.trim().length() > 0) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "UNREWRITTEN_URL", rewrittenURLData.unrewrittenURL));
        }

        if(rewrittenURLData.rewrittenURL != null && rewrittenURLData.rewrittenURL.trim().length() > 0) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REWRITTEN_URL", rewrittenURLData.rewrittenURL));
        }

        // The remaining fields only need to be non-null, so a "" value still produces an empty
        // element.
        if(rewrittenURLData.postData != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "POST_DATA", rewrittenURLData.postData));
        }

        if(rewrittenURLData.refererURL != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REFERER_URL", rewrittenURLData.refererURL));
        }

        if(rewrittenURLData.proxyHost != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_HOST", rewrittenURLData.proxyHost));
        }

        if(rewrittenURLData.proxyPort != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_PORT", rewrittenURLData.proxyPort));
        }

        if(rewrittenURLData.proxyAuthorizationUserName != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_AUTHORIZATION_USER_NAME", rewrittenURLData.proxyAuthorizationUserName));
        }

        if(rewrittenURLData.proxyAuthorizationUserPassword != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_AUTHORIZATION_USER_PASSWORD", rewrittenURLData.proxyAuthorizationUserPassword));
        }

        if(rewrittenURLData.proxyPac != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_PAC", rewrittenURLData.proxyPac));
        }

        if(rewrittenURLData.proxyAuthorizationScheme != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "PROXY_AUTHORIZATION_SCHEME", rewrittenURLData.proxyAuthorizationScheme));
        }

        if(rewrittenURLData.navigationManagerMode != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "NAVIGATION_MANAGER_MODE", rewrittenURLData.navigationManagerMode));
        }

        if(rewrittenURLData.uid != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "UID", rewrittenURLData.uid));
        }

        if(rewrittenURLData.authenticationToken != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TOKEN", rewrittenURLData.authenticationToken));
        }

        // After extraction the HTTP and proxy credential fields are never null, so their four
        // nodes appear whenever a URL was unrewritten.
        if(rewrittenURLData.httpAuthorizationUserName != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HTTP_AUTHORIZATION_USER_NAME", rewrittenURLData.httpAuthorizationUserName));
        }

        if(rewrittenURLData.httpAuthorizationUserPassword != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HTTP_AUTHORIZATION_USER_PASSWORD", rewrittenURLData.httpAuthorizationUserPassword));
        }

        if(rewrittenURLData.httpAuthorizationScheme != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HTTP_AUTHORIZATION_SCHEME", rewrittenURLData.httpAuthorizationScheme));
        }

        if(rewrittenURLData.encoding != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ENCODING", rewrittenURLData.encoding));
        }

        if (rewrittenURLData.cookie != null) {
            utilitiesNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "COOKIE", rewrittenURLData.cookie));
        }
    }

    /**
     * @return the generated page.
     */
    @Override
    public byte[] getPage() {
        // Null until constructPage has stored the styled page.
        if(pageContent == null){
            return null;
        }

        // Always encoded as UTF-8, whatever encoding value was read from the URL.
        return pageContent.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * This class is used to store all necessary informations from a rewritten URL.
     */
    protected class RewrittenURLData{
        /**
         * True when the type 2 parse found no parameters and type 1 parsing was used.
         */
        boolean type1RewrittenURL = false;
        /**
         * The decoded input, shown on the page when not blank.
         */
        String rewrittenURL = null;
        /**
         * The recovered target; for a known tiny URL, the unrewritten stored URL.
         */
        String unrewrittenURL = null;
        /**
         * Set only from a tiny-URL context.
         */
        String postData = null;
        String refererURL = null;
        String proxyHost = null;
        String proxyPort = null;
        String proxyAuthorizationUserName = null;
        String proxyAuthorizationUserPassword = null;
        String proxyPac = null;
        String proxyAuthorizationScheme = null;
        String navigationManagerMode = null;
        String uid = null;
        String authenticationToken = null;
        /**
         * Never null once extraction has run; "" when absent.
         */
        String httpAuthorizationUserName = null;
        String httpAuthorizationUserPassword = null;
        String httpAuthorizationScheme = null;
        String encoding = null;
        /**
         * Either the configured cookie parameter or the session cookie string joined with ";".
         */
        String cookie = null;
    }
}
