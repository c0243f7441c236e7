/*
 * Builds the administrator page that turns a submitted URL and its options into a rewritten link,
 * or shows the empty form for it. When the request's action is rewriteUrl, constructPage reads the
 * form parameters, checks the URL, and gathers the values into a map with upper-case keys. It
 * works out the host and port from the request's Host header and hands everything to
 * MuseProxyServerUtils.rewriteURLToType1. Any other action builds an XML document with a wildcard
 * pattern and a newly created authentication token, rendered through the page stylesheet.
 * constructPage must run before getPage, which returns the stored text as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An administrator page whose response is one of three things: the rewritten URL as plain text, an
 * error text, or the stylesheet-rendered form.
 */
public class RewriteURL extends WebModuleAdministratorPage {
    /**
     * Stylesheet used only when neither a rewritten URL nor an error message was produced.
     */
    private static String PAGE_STYLESHEET = "ProxyAdminRewriteURL.xsl";
    /**
     * Holds the text built by constructPage; getPage returns null while this is still null.
     */
    private String pageContent = null;

    public RewriteURL(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    @Override
    public void constructPage() {
        // Filters are reset on every call, before any parameter is read, whichever branch follows.
        MuseProxy.getFilterManager().resetFilters();
        String action = null;
        // Each parameter below follows the same pattern. Only the first value is kept, and a
        // missing parameter or an empty list leaves the variable null. An empty string stays
        // non-null, so the null checks further down still add it to the field map.
        List<String> parameterValues = handledRequest.getParameter("action", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            action = parameterValues.get(0);
        }
        String cookie = null;
        parameterValues = handledRequest.getParameter("cookies", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            cookie = parameterValues.get(0);
        }
        String url = null;
        parameterValues = handledRequest.getParameter("url", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            url = parameterValues.get(0);
        }
        String referer = null;
        parameterValues = handledRequest.getParameter("referer", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            referer = parameterValues.get(0);
        }
        String postData = null;
        parameterValues = handledRequest.getParameter("postData", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            postData = parameterValues.get(0);
        }
        String proxyHost = null;
        parameterValues = handledRequest.getParameter("proxyHost", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            proxyHost = parameterValues.get(0);
        }
        String proxyPort = null;
        parameterValues = handledRequest.getParameter("proxyPort", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            proxyPort = parameterValues.get(0);
        }
        String proxyAuthorizationUserName = null;
        parameterValues = handledRequest.getParameter("proxyAuthorizationUserName", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            proxyAuthorizationUserName = parameterValues.get(0);
        }
        String proxyAuthorizationUserPassword = null;
        parameterValues = handledRequest.getParameter("proxyAuthorizationUserPassword", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            proxyAuthorizationUserPassword = parameterValues.get(0);
        }
        String proxyPac = null;
        parameterValues = handledRequest.getParameter("proxyPac", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            proxyPac = parameterValues.get(0);
        }
        String proxyAuthorizationScheme = null;
        parameterValues = handledRequest.getParameter("proxyAuthorizationScheme", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            proxyAuthorizationScheme = parameterValues.get(0);
        }
        String navigationManagerMode = null;
        parameterValues = handledRequest.getParameter("navigationManagerMode", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            navigationManagerMode = parameterValues.get(0);
        }
        String uid = null;
        parameterValues = handledRequest.getParameter("uid", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            uid = parameterValues.get(0);
        }
        String authenticationToken = null;
        parameterValues = handledRequest.getParameter("authenticationToken", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            authenticationToken = parameterValues.get(0);
        }
        // A non-empty token is dropped when the filter named here is not enabled. It is removed
        // from the token manager and set to null, so no MUSE_PROXY_AUTHENTICATION_TOKEN field is
        // sent. An empty token fails the length check and passes through unchanged as an empty
        // value.
        if ((authenticationToken != null) && (authenticationToken.length() > 0)
                && (!MuseProxy.getFilterManager().isEnabled("com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken"))) {
            MuseProxy.getAuthenticationTokensManager().removeAuthenticationToken(authenticationToken);
            authenticationToken = null;
        }
        String httpAuthorizationUserName = null;
        parameterValues = handledRequest.getParameter("httpAuthorizationUserName", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            httpAuthorizationUserName = parameterValues.get(0);
        }
        String httpAuthorizationUserPassword = null;
        parameterValues = handledRequest.getParameter("httpAuthorizationUserPassword", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            httpAuthorizationUserPassword = parameterValues.get(0);
        }
        String httpAuthorizationScheme = null;
        parameterValues = handledRequest.getParameter("httpAuthorizationScheme", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            httpAuthorizationScheme = parameterValues.get(0);
        }
        String encoding = null;
        parameterValues = handledRequest.getParameter("encoding", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            encoding = parameterValues.get(0);
        }
        boolean forceGeneratingTinyURL = false;
        parameterValues = handledRequest.getParameter("forceTinyURL", true);
        if (parameterValues != null && !parameterValues.isEmpty()) {
            // new Boolean(String) is true only for "true" in any letter case; values such as "1"
            // or "yes" give false.
            forceGeneratingTinyURL = new Boolean(parameterValues.get(0));
        }
        // Every message starts with "ERR: ", and most end with "|". If anything is appended here,
        // the page content becomes this text instead of the rewritten URL or the form.
        StringBuilder errorMessage = new StringBuilder();
        String rewrittenURL = null;
        // Any other action, including a missing one, falls to the else branch, which shows the
        // form.
        if ((action != null) && (action.equals("rewriteUrl"))) {
            boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();
            // With type-1 links disabled, the message is logged at level 1 and returned as the
            // error, and no rewriting is attempted.
            if (!enableType1Links) {
                MuseProxy.log(1, this,
                        MuseProxySerial.getDisabledType1LinksRewritingMessage(webModuleAdministrator.getParentWebContext().getName()));
                errorMessage.append("ERR: "
                        + MuseProxySerial.getDisabledType1LinksRewritingMessage(webModuleAdministrator.getParentWebContext().getName()));
            } else {
                HashMap<String, String> fields = new HashMap<>();
                if ((url == null) || (url.length() == 0)) {
                    if (errorMessage.length() == 0) {
                        errorMessage.append("ERR: Please enter a URL!|");
                    }
                } else {
                    url = url.replace("\r\n", "");
                    // If the URL is rejected, only the error is set and no fields are collected.
                    if (!MuseProxyServerUtils.isURLProtocolRewritable(url)) {
                        errorMessage.append("ERR: Please enter a valid URL! It is mandatory to start with \"http://\" or \"https://\".|");
                    } else {
                        // Optional values are added only when non-null, so the rewriter sees an
                        // absent key for each parameter that was not submitted.
                        fields.put("URL", url);
                        if (referer != null) {
                            fields.put("REFERER", referer);
                        }
                        if (postData != null) {
                            fields.put("POST_DATA", postData);
                        }
                        if (encoding != null) {
                            fields.put("ENCODING", encoding);
                        }
                        if (cookie != null) {
                            fields.put("COOKIE", cookie);
                        }
                        if ((proxyPac != null) && (proxyPac.length() > 0)) {
                            if ((proxyPac != null)
                                    && ((MuseProxyUtils.startsWith(proxyPac, "http://", 0, true))
                                    || (MuseProxyUtils.startsWith(proxyPac, "https://", 0, true)) || (MuseProxyUtils.startsWith(
                                    proxyPac, "ftp://", 0, true)))) {
                                fields.put("PROXY_PAC", proxyPac);
                            }
                        } else if ((proxyHost != null) && (proxyHost != null)) {
                            // The host is added when non-null, even if empty. A port is added only
                            // together with a host.
                            fields.put("PROXY_HOST", proxyHost);
                            if (proxyPort != null) {
                                fields.put("PROXY_PORT", proxyPort);
                            }
                        }
                        // Credentials are added only as a complete pair, and the scheme only
                        // alongside that pair. The same rule applies to the HTTP credentials
                        // below.
                        if ((proxyAuthorizationUserName != null) && (proxyAuthorizationUserPassword != null)) {
                            fields.put("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
                            fields.put("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);
                            if (proxyAuthorizationScheme != null) {
                                fields.put("PROXY_AUTHORIZATION_SCHEME", proxyAuthorizationScheme);
                            }
                        }
                        if ((httpAuthorizationUserName != null) && (httpAuthorizationUserPassword != null)) {
                            fields.put("HTTP_AUTHORIZATION_USER_NAME", httpAuthorizationUserName);
                            fields.put("HTTP_AUTHORIZATION_USER_PASSWORD", httpAuthorizationUserPassword);
                            if (httpAuthorizationScheme != null) {
                                fields.put("HTTP_AUTHORIZATION_SCHEME", httpAuthorizationScheme);
                            }
                        }
                        if (uid != null) {
                            fields.put("MUSE_SESSION_UID", uid);
                        }
                        if (authenticationToken != null) {
                            fields.put("MUSE_PROXY_AUTHENTICATION_TOKEN", authenticationToken);
                        }
                        if (navigationManagerMode != null) {
                            fields.put("NAVIGATION_MANAGER_MODE", navigationManagerMode);
                        }
                        // The configured proxy host is the starting value. It stays in place if
                        // the Host header carries a port that is not a number.
                        String navigationManagerHost = MuseProxy.getMuseProxyHost();
                        int navigationManagerPort = -1;
                        String navigationManagerAddress = handledRequest.getHeaderField("Host");
                        // Without a Host header, the configured host and port are used. A
                        // non-numeric configured port throws NumberFormatException here, outside
                        // the try below.
                        if (navigationManagerAddress == null) {
                            navigationManagerHost = MuseProxy.getMuseProxyHost();
                            String port = MuseProxy.getMuseProxyPort();
                            navigationManagerPort = Integer.parseInt(port);
                        } else {
                            // Splits at the first colon, so "admin.local:8443" gives host
                            // "admin.local" and port 8443. For "admin.local:x", the host is
                            // "admin.local" and the port stays -1.
                            int first = MuseProxyUtils.indexOf(navigationManagerAddress, ":", 0, true);
                            if (first != -1) {
                                navigationManagerHost = navigationManagerAddress.substring(0, first);
                                String navigationManagerPortString = navigationManagerAddress.substring(first
                                        + ":".length());
                                try {
                                    navigationManagerPort = Integer.parseInt(navigationManagerPortString);
                                } catch (NumberFormatException localNumberFormatException) {
                                }
                            } else {
                                // With no port in the header, the port follows the request
                                // protocol: 443 for "https" and 80 for anything else.
                                navigationManagerHost = navigationManagerAddress;
                                String proto = MuseProxyServerUtils.getProtocolForRequest(handledRequest);
                                if ("https".equals(proto)) {
                                    navigationManagerPort = 443;
                                } else {
                                    navigationManagerPort = 80;
                                }
                            }
                        }
                        try {
                            // Any exception from the rewrite becomes a generic error for the user,
                            // with the full stack trace logged at ERROR level.
                            rewrittenURL = MuseProxyServerUtils.rewriteURLToType1(fields, navigationManagerHost,
                                    navigationManagerPort, MuseProxyServerUtils.getProtocolForRequest(handledRequest),
                                    forceGeneratingTinyURL);
                        } catch (Exception e) {
                            errorMessage.append("ERR:  Cannot create the rewritten URL! |");
                            MuseProxy.log(ICELog.ERROR, this, "Cannot create the rewritten URL: " + MuseProxyServerUtils.getStackTrace(e));
                        }
                    }
                }
            }
        } else {
            // Form branch: the page gets a "*" rewriting pattern and a newly created token value.
            // The token is generated anew each time the form is shown.
            Element rewritingPatternsElement = adminPageDocument.createElement("REWRITING_PATTERNS");
            adminPageDocument.getDocumentElement().appendChild(rewritingPatternsElement);
            rewritingPatternsElement.appendChild(adminPageDocument.createTextNode("*"));
            Element authenticationTokenElement = adminPageDocument.createElement("AUTHENTICATION_TOKEN");
            adminPageDocument.getDocumentElement().appendChild(authenticationTokenElement);
            AuthenticationToken newAuthenticationToken = MuseProxy.getAuthenticationTokensManager()
                    .getAuthenticationTokenFactory().createAuthenticationToken();
            authenticationTokenElement.appendChild(adminPageDocument.createTextNode(newAuthenticationToken
                    .getTokenValue(false)));
        }
        Element adminNode = adminPageDocument.getDocumentElement();
        // ACTIVE_TAB is added in both branches, but it only affects output when the stylesheet is
        // applied.
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/RewriteURL"));
        // Precedence is: error text first, then the rewritten URL, then the rendered form. A
        // successful rewrite is therefore returned as the bare URL string rather than as HTML.
        if ((errorMessage == null) || (errorMessage.length() <= 0)) {
            if (rewrittenURL != null) {
                pageContent = new String(rewrittenURL);
            } else {
                pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET,
                        Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
            }
        } else {
            pageContent = new String(errorMessage);
        }
    }

    @Override
    public byte[] getPage() {
        // Before constructPage has set pageContent, this returns null. Otherwise the text is
        // always encoded as UTF-8.
        if (pageContent == null) {
            return null;
        }
        return pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
