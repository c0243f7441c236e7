/*
 * Serves the administrator URL rewriting page in two modes, chosen by the action parameter. With
 * action rewriteUrl, it reads and decodes the form parameters, checks the target URL and gathers
 * the values into a field map. It then calls rewriteURLToType1 with the host and port the client
 * used, so the page content becomes either the rewritten URL or error text starting with ERR:.
 * With any other action, it adds a wildcard rewriting pattern and a newly created authentication
 * token to the admin document and renders the form through the page stylesheet. Filters are reset
 * on each call, and getPage returns the stored content as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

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
 * @see <code>WebModuleAdministratorPage</code>
 *
 */
public class RewriteURL extends WebModuleAdministratorPage
{
	/**
	 * Stylesheet used only when the form is rendered, not when a URL or error text is returned.
	 */
	private static String PAGE_STYLESHEET = "ProxyAdminRewriteURL.xsl";

	/**
	 * Holds the page text, which may be plain error text, a bare URL or transformed HTML; it stays
	 * null until constructPage runs.
	 */
	private String pageContent = null;

	public RewriteURL(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
	{
		super(webModuleAdministrator, handledRequest);
	}

	public void constructPage()
	{
		// resetFilters runs on every page build, before the filter manager is queried about the
		// authentication token filter below.
		MuseProxy.getFilterManager().resetFilters();

		String action = null;
		// Every parameter below follows the same pattern: getParameter with true returns a list,
		// only its first value is kept, and a missing or empty list leaves the variable null.
		List<String> parameterValues = handledRequest.getParameter("action", true);
		if (parameterValues != null && !parameterValues.isEmpty())
		{
		    action = parameterValues.get(0);
		}

        String cookie = null;
        parameterValues = handledRequest.getParameter("cookies", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            cookie = parameterValues.get(0);
        }

		String url = null;
		parameterValues = handledRequest.getParameter("url", true);
		if (parameterValues != null && !parameterValues.isEmpty())
		{
		    url = parameterValues.get(0);
		}

		String referer = null;
		parameterValues = handledRequest.getParameter("referer", true);
		if (parameterValues != null && !parameterValues.isEmpty())
		{
		    referer = parameterValues.get(0);
		}

        String postData = null;
        parameterValues = handledRequest.getParameter("postData", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            postData = parameterValues.get(0);
        }

        String proxyHost = null;
        parameterValues = handledRequest.getParameter("proxyHost", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            proxyHost = parameterValues.get(0);
        }

        String proxyPort = null;
        parameterValues = handledRequest.getParameter("proxyPort", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            proxyPort = parameterValues.get(0);
        }

        String proxyAuthorizationUserName = null;
        parameterValues = handledRequest.getParameter("proxyAuthorizationUserName", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            proxyAuthorizationUserName = parameterValues.get(0);
        }

        String proxyAuthorizationUserPassword = null;
        parameterValues = handledRequest.getParameter("proxyAuthorizationUserPassword", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            proxyAuthorizationUserPassword = parameterValues.get(0);
        }

        String proxyPac = null;
        parameterValues = handledRequest.getParameter("proxyPac", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            proxyPac = parameterValues.get(0);
        }

        String proxyAuthorizationScheme = null;
        parameterValues = handledRequest.getParameter("proxyAuthorizationScheme", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            proxyAuthorizationScheme = parameterValues.get(0);
        }

        String navigationManagerMode = null;
        parameterValues = handledRequest.getParameter("navigationManagerMode", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            navigationManagerMode = parameterValues.get(0);
        }

        String uid = null;
        parameterValues = handledRequest.getParameter("uid", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            uid = parameterValues.get(0);
        }

        String authenticationToken = null;
        parameterValues = handledRequest.getParameter("authenticationToken", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            authenticationToken = parameterValues.get(0);
        }

        // if the AuthenticationToken filter is not enabled, the received token is discarded
        if (authenticationToken != null && authenticationToken.length() > 0 && !MuseProxy.getFilterManager().isEnabled("com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken"))
        {
            // The discarded token is also removed from the token manager, then set to null so it
            // never reaches the field map.
            MuseProxy.getAuthenticationTokensManager().removeAuthenticationToken(authenticationToken);
            authenticationToken = null;
        }

        String httpAuthorizationUserName = null;
        parameterValues = handledRequest.getParameter("httpAuthorizationUserName", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            httpAuthorizationUserName = parameterValues.get(0);
        }

        String httpAuthorizationUserPassword = null;
        parameterValues = handledRequest.getParameter("httpAuthorizationUserPassword", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            httpAuthorizationUserPassword = parameterValues.get(0);
        }

        String httpAuthorizationScheme = null;
        parameterValues = handledRequest.getParameter("httpAuthorizationScheme", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            httpAuthorizationScheme = parameterValues.get(0);
        }

        String encoding = null;
        parameterValues = handledRequest.getParameter("encoding", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            encoding = parameterValues.get(0);
        }

        boolean forceGeneratingTinyURL = false;
        parameterValues = handledRequest.getParameter("forceTinyURL", true);
        if (parameterValues != null && !parameterValues.isEmpty())
        {
            // new Boolean(String) is true only for "true" in any letter case; any other value,
            // including a misspelling, gives false.
            forceGeneratingTinyURL = new Boolean(parameterValues.get(0));
        }

		// Errors accumulate here. When the builder is non-empty, its text becomes the page content
		// even if a URL was also rewritten.
		StringBuilder errorMessage = new StringBuilder();
		String rewrittenURL = null;

		if (action != null && action.equals("rewriteUrl"))
		{
		    // Rewriting is refused outright when the serial disables type 1 links; the refusal is
		    // logged at level 1 and returned as the error text.
		    boolean enableType1Links = MuseProxy.getMuseProxySerial().getEnableType1Links();
		    if (!enableType1Links)
		    {
		        MuseProxy.log(1, this, MuseProxySerial.getDisabledType1LinksRewritingMessage(webModuleAdministrator.getParentWebContext().getName()));
	            errorMessage.append("ERR: "+MuseProxySerial.getDisabledType1LinksRewritingMessage(webModuleAdministrator.getParentWebContext().getName()));
		    }
		    else
		    {

    			// url, referer and proxyPac are decoded before the URL checks, and each decode
    			// call receives the same error builder that is tested afterwards.
    			url = decode(url, errorMessage, "URL");
                referer = decode(referer, errorMessage, "Referer URL");
                proxyPac = decode(proxyPac, errorMessage, "Proxy Pac");

    			HashMap<String, String> fields = new HashMap<String, String>();

    			if (url == null || url.length() == 0)
    			{
    				// The missing-URL message is added only when the builder is still empty, so an
    				// earlier decode message is not followed by a second one.
    				if (errorMessage.length() == 0)
    				{
    					errorMessage.append("ERR: Please enter a URL!|");
    				}
    			}
    			else
    			{
                    url = url.replace("\r\n", "");

                    //accept only http & https
                    if (!MuseProxyServerUtils.isURLProtocolRewritable(url))
                    {
                        errorMessage.append("ERR: Please enter a valid URL! It is mandatory to start with \"http://\" or \"https://\".|");
                    }
                    else
                    {
                        // The keys put into fields are what rewriteURLToType1 receives; optional
                        // entries are added only when their decoded value is not null.
                        fields.put("URL", url);

                        if (referer != null)
                        {
                            fields.put("REFERER", referer);
                        }

                        postData = decode(postData, errorMessage, "HTTP POST Data");
                        if (postData != null)
                        {
                            fields.put("POST_DATA", postData);
                        }

                        encoding = decode(encoding, errorMessage, "Encoding");
                        if (encoding != null)
                        {
                            fields.put("ENCODING", encoding);
                        }

                        cookie = decode(cookie, errorMessage, "Cookies");
    					if (cookie != null)
    					{
    						fields.put("COOKIE", cookie);
    					}

                        // Pac proxy or proxy-host + proxy-port
                        if (proxyPac != null && proxyPac.length() > 0)
                        {
                            proxyPac = decode(proxyPac, errorMessage, "Proxy Pac");
                            if (proxyPac != null && (MuseProxyUtils.startsWith(proxyPac, "http://", 0, true) || MuseProxyUtils.startsWith(proxyPac, "https://", 0, true) || MuseProxyUtils.startsWith(proxyPac, "ftp://", 0, true)))
                            {
                                fields.put("PROXY_PAC", proxyPac);
                            }
                        }
                        else
                        {
                            // PROXY_PORT is added only together with PROXY_HOST, so a port sent
                            // without a host is ignored.
                            if (proxyHost != null)
                            {
                                proxyHost = decode(proxyHost, errorMessage, "Proxy Host");
                                if (proxyHost != null)
                                {
                                    fields.put("PROXY_HOST", proxyHost);
                                    if (proxyPort != null)
                                    {
                                        proxyPort = decode(proxyPort, errorMessage, "Proxy Port");
                                        fields.put("PROXY_PORT", proxyPort);
                                    }
                                }
                            }
                        }

                        // Proxy-Authorization
                        proxyAuthorizationUserName = decode(proxyAuthorizationUserName, errorMessage, "Proxy Authorization User Name");
                        proxyAuthorizationUserPassword = decode(proxyAuthorizationUserPassword, errorMessage, "Proxy Authorization User Password");

                        // Proxy credentials are used only as a pair, and the scheme is added only
                        // when both the name and the password are present.
                        if (proxyAuthorizationUserName != null && proxyAuthorizationUserPassword != null)
                        {
                            fields.put("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
                            fields.put("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);

                            if (proxyAuthorizationScheme != null)
                            {
                                fields.put("PROXY_AUTHORIZATION_SCHEME", proxyAuthorizationScheme);
                            }
                        }

                        // HTTP Authorization
                        httpAuthorizationUserName = decode(httpAuthorizationUserName, errorMessage, "HTTP Authorization User Name");
                        httpAuthorizationUserPassword = decode(httpAuthorizationUserPassword, errorMessage, "HTTP Authorization User Password");

                        // HTTP credentials follow the same rule: both values are needed, and only
                        // then is the scheme added.
                        if (httpAuthorizationUserName != null && httpAuthorizationUserPassword != null)
                        {
                            fields.put("HTTP_AUTHORIZATION_USER_NAME", httpAuthorizationUserName);
                            fields.put("HTTP_AUTHORIZATION_USER_PASSWORD", httpAuthorizationUserPassword);

                            if (httpAuthorizationScheme != null)
                            {
                                fields.put("HTTP_AUTHORIZATION_SCHEME", httpAuthorizationScheme);
                            }
                        }

                        // MuseSessionUID
                        uid = decode(uid, errorMessage, "UID");
    					if (uid != null)
    					{
    						fields.put("MUSE_SESSION_UID", uid);
    					}

                        // Proxy Authentication Token
                        authenticationToken = decode(authenticationToken, errorMessage, Constants.getProperty("PLATFORM_ID")+" Proxy Authentication Token");
                        // A token discarded earlier because its filter is disabled is already null
                        // here, so it is not added.
                        if (authenticationToken != null)
                        {
                            fields.put("MUSE_PROXY_AUTHENTICATION_TOKEN", authenticationToken);
                        }

    					// Navigation mode
                        navigationManagerMode = decode(navigationManagerMode, errorMessage, "Navigation Manager Mode");
    					if (navigationManagerMode != null)
    					{
    						fields.put("NAVIGATION_MANAGER_MODE", navigationManagerMode);
    					}

                        // try to get the client host/port from the request
                        String navigationManagerHost = MuseProxy.getMuseProxyHost();
                        // Host and port start as the proxy's own host and -1; the Host header,
                        // when present, overrides them so the link is built for the address the
                        // client used.
                        int navigationManagerPort = -1;

                        String navigationManagerAddress = handledRequest.getHeaderField("Host");
                        // With no Host header, the proxy's configured host and port are used
                        // instead.
                        if (navigationManagerAddress == null)
                        {
                            navigationManagerHost = MuseProxy.getMuseProxyHost();
                            String port = MuseProxy.getMuseProxyPort();
                            navigationManagerPort = Integer.parseInt(port);
                        }
                        else
                        {
                            // The header is split at the first colon: "proxy.local:8080" gives
                            // host "proxy.local" and port 8080, and a port that does not parse as
                            // a number leaves -1.
                            int first = MuseProxyUtils.indexOf(navigationManagerAddress, ":", 0, true);
                            if (first != -1)
                            {
                                navigationManagerHost= navigationManagerAddress.substring(0, first);
                                String navigationManagerPortString = navigationManagerAddress.substring(first + ":".length());
                                try
                                {
                                    navigationManagerPort= Integer.parseInt(navigationManagerPortString);
                                }
                                catch(NumberFormatException ex)
                                {
                                    // the port stays -1
                                }
                            }
                            else
                            {
                                // navigationManagerAddress does not contain the port
                                navigationManagerHost = navigationManagerAddress;

                                // With no explicit port, the default for the request's protocol is
                                // assumed: 443 for https and 80 otherwise.
                                String proto = MuseProxyServerUtils.getProtocolForRequest(handledRequest);
                                if ("https".equals(proto))
                                {
                                    navigationManagerPort = 443;
                                }
                                else
                                {
                                    navigationManagerPort = 80;
                                }
                            }
                        }

                        // Any exception from the rewrite becomes a generic error message, and the
                        // stack trace is logged at level 1.
                        try
                        {
                            rewrittenURL = MuseProxyServerUtils.rewriteURLToType1(fields, navigationManagerHost, navigationManagerPort, MuseProxyServerUtils.getProtocolForRequest(handledRequest), forceGeneratingTinyURL);
                        }
                        catch (Exception e)
                        {
                            errorMessage.append("ERR:  Cannot create the rewritten URL! |");
                            MuseProxy.log(1, this, "Cannot create the rewritten URL: " + MuseProxyServerUtils.getStackTrace(e));
                        }
                    }
                }
            }
		}
		else
		{
			// Any action other than rewriteUrl, including none at all, renders the form. It gets a
			// REWRITING_PATTERNS element holding "*" and an AUTHENTICATION_TOKEN element holding
			// the value of a newly created token.
			Element rewritingPatternsElement = adminPageDocument.createElement("REWRITING_PATTERNS");
			adminPageDocument.getDocumentElement().appendChild(rewritingPatternsElement);
			rewritingPatternsElement.appendChild(adminPageDocument.createTextNode("*"));

			Element authenticationTokenElement = adminPageDocument.createElement("AUTHENTICATION_TOKEN");
			adminPageDocument.getDocumentElement().appendChild(authenticationTokenElement);

			AuthenticationToken newAuthenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken();

			authenticationTokenElement.appendChild(adminPageDocument.createTextNode(newAuthenticationToken.getTokenValue(false)));
		}


    	Element adminNode = adminPageDocument.getDocumentElement();

    	// ACTIVE_TAB is added in both modes, but it only matters when the stylesheet is applied.
    	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/RewriteURL"));

		// Content is chosen in this order: error text first, then the bare rewritten URL, then the
		// rendered form. The first two are returned as plain text and never transformed.
		if (errorMessage != null && errorMessage.length() > 0)
		{
			pageContent = new String(errorMessage);
		}
		else
		{
			if (rewrittenURL != null)
			{
				pageContent = new String(rewrittenURL);
			}
			else
			{
				pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
			}
		}

	}


	/**
	 * Returns the page as UTF-8 bytes, or null when constructPage has not run yet.
	 */
	public byte[] getPage()
	{
		if (pageContent == null)
		{
			return null;
		}

		return pageContent.getBytes(Charset.forName("UTF-8"));
	}


}
