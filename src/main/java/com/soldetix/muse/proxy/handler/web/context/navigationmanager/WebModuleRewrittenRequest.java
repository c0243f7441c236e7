package com.soldetix.muse.proxy.handler.web.context.navigationmanager;

import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.authentication.jaas.Authenticator;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Connection;
import com.soldetix.muse.proxy.core.ContentFilter;
import com.soldetix.muse.proxy.core.Copy;
import com.soldetix.muse.proxy.core.Filter;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.HttpMessagePair;
import com.soldetix.muse.proxy.core.HttpRelay;
import com.soldetix.muse.proxy.core.Https;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyChainingDetailsLevel;
import com.soldetix.muse.proxy.core.RelaysCreator;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.filter.MuseProxyAuthenticationToken;
import com.soldetix.muse.proxy.filter.MuseUID;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetailType;
import com.soldetix.muse.proxy.handler.web.context.AuthenticationAccessDetails;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthenticationFactory;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;
import com.soldetix.muse.proxy.io.SourceObjectStream;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.session.SessionManager;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationNTLM;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WebModuleRewrittenRequest extends WebModule
{

    /**
     * The message used when the Client closes the connection before reading the whole response.
     */
    protected static final String CLIENT_ABORTED_CONNECTION = "The Client(browser) closed the connection without reading all the response.";

    /**
     * The maximum number of retries that this proxy makes when connecting to the target web server/proxy chain.
     */
    public static final int MAXIMUM_RETRIES_NUMBER = 2;

    /**
     * The maximum number of retries that this proxy makes when connecting to the target web server/proxy chain (for
     * digest authentication).
     */
    public static final int MAXIMUM_RETRIES_NUMBER_FOR_DIGEST = 3;

    /**
     * Name of the request attribute used to specify if the {@link com.soldetix.muse.proxy.core.Request} was updated by
     * removing the authentication access details from itself.
     */
    private static final String REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME = "RequestUpdatedByAccessDetailsRemoval";

    /**
     * The list of filters enabled when this request is serviced.
     */
    private Filter[] filterList;

    /**
     * Tells if the Client wants to keep the connection alive.
     */
    protected boolean keepAlive = false;

    /**
     * Length of the messages' body, or -1 if unknown (i.e: a chunked reply).
     */
    private int contentLength = -1;

    /**
     * Holds the Client connection.
     */
    private Client clientConnection = null;

    /**
     * This Handler's Cache.
     */
    private Cache cache = null;

    /**
     * Specifies the value of the JAAS context(i.e: "my-realm").
     */
    protected String jaasContext;

    /**
     * Specifies the group to which the user that will be authenticated belongs - used only when a LDAP/Active Directory
     * authentication modules is used(i.e: "cn=users,dc=test,dc=com").
     */
    protected String jaasUserGroup;

    /**
     * Default JAAS user name that must be used to authenticate the requests serviced by this module.
     */
    protected String defaultJaasUserName = null;

    /**
     * Specifies if the UID of the request serviced by this module must be logged to the UID table.
     */
    protected boolean logUID = false;

    /**
     * Default JAAS user password that must be used to authenticate the requests serviced by this module.
     */
    protected String defaultJaasUserPassword = null;

    /**
     * The field that contains the username.
     */
    public String USER_NAME_PARAMETER = "_rwpLogonUserName";

    /**
     * The field that contains the password.
     */
    public String USER_PASSWORD_PARAMETER = "_rwpLogonUserPassword";

    /**
     * processor used for Navigation Session management
     */
    protected NavigationSessionProcessor navigationSessionProcessor = null;

    /**
     * Constructor
     * 
     * @param parentContext - the super context
     */
    public WebModuleRewrittenRequest(WebContext parentContext)
    {
        super(parentContext);
    }

    /**
     * @see com.soldetix.muse.proxy.handler.web.context.WebModule#process()
     */
    @Override
    protected void process() throws Exception
    {
        //       START Request REWRITING        //
        //saving the initial request in case is considered un-rewritable 
        //or the user must authenticate
        Request originalRequest = handledRequest.clone();

        // The rewrite check comes first because navigation sessions and authentication depend on
        // the attributes it sets. A URL that cannot be unrewritten gets a 503 and closes the
        // connection.
        boolean requestRewritten = transformRewrittenRequest();
        if (!requestRewritten)
        {
            reply = constructErrorReply(503, "Sorry, this link cannot be interpreted by " + Constants.getProperty("PRODUCT_ID") + " at the present time.");
            // The parent handler may replace the reply, so its version is read back before it is
            // marked for sending. The same pattern is used throughout.
            getParentHandler().setReply(reply);
            reply = getParentHandler().getReply();
            markReplyForSending(reply);
            keepAlive = false;
            return;
        }

        navigationSessionProcessor = new NavigationSessionProcessor(this, handledRequest);
        navigationSessionProcessor.processRequest();

        try
        {
            if (navigationSessionProcessor.processResult())
            {
                reply = navigationSessionProcessor.getReply();
                getParentHandler().setReply(reply);
                reply = getParentHandler().getReply();
                markReplyForSending(reply);
                return;
            }
        }
        catch (MuseProxySerialLimitReachedException e)
        {
            MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
            reply = constructNotFoundErrorReply(handledRequest.getURL());
            getParentHandler().setReply(reply);
            markReplyForSending(reply);
            return;
        }

        RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult authenticationResult;
        // Authentication happens after navigation session processing, so a session reply can be
        // returned without logging in.
        authenticationResult = verifyRequestAuthentication(true);
        if (authenticationResult == RequestHandlerAuthenticatorProxy.RequestHandlerAuthenticationResult.SUCCESS)
        {
            try
            {
                validateClientSession();
            }
            catch (MuseProxySerialLimitReachedException e)
            {
                MuseProxy.log(1, this, "[connection.id=" + getParentHandlerId() + "] " + e.getMessage() + " Returning a \"404 Not Found\" response to Client.");
                reply = constructNotFoundErrorReply(handledRequest.getURL());
                getParentHandler().setReply(reply);
                markReplyForSending(reply);
                return;
            }

            //get the authentication access details
            AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
            // Extracting the details also removes the logon POST fields from the request, so they
            // are never sent on to the target.
            extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);

            //update the "Last Accessed Time" property of the authentication token if needed
            String authenticationTokenId = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.AUTHENTICATION_TOKEN);
            if (authenticationTokenId != null && authenticationTokenId.length() > 0)
            {
                AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(authenticationTokenId);
                if (authenticationToken != null)
                {
                    authenticationToken.updateLastAccessedTime();
                }
            }

            //if the request was updated by removing the authentication access details
            if (handledRequest.getAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME) != null && handledRequest.getAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME).equals("true") &&
                "POST".equals(handledRequest.getCommand()))
            {
                //if no POST parameters are left
                Map<String, List<String>> postParameters = handledRequest.getPOSTParameters(false);
                if (postParameters.size() == 0)
                {
                    //drop the request body and update the request
                    handledRequest.setData(null);
                    handledRequest.updateStatusLine();
                }
            }

            try
            {
                processNavigationRequest();
            }
            finally
            {
                // The parent handler gets this module's keep-alive decision even when
                // processNavigationRequest throws.
                parentRequestHandler.setKeepAlive(keepAlive);
            }
        }
        else
        {
            //the user must authenticate - reply back with an Access Denied message
            //restore the initial request
            handledRequest = originalRequest;

            reply = constructAuthenticationReply();
            getParentHandler().setReply(reply);
            reply = getParentHandler().getReply();
            markReplyForSending(reply);
        }
    }

    /**
    * The request received is a rewritten request. A rewritten request contains extra information that has been added by
    * the proxy when the referencing web page was fetched.
    * <p>
    * This method will remove this extra information from the request object. It will also keep a track record for later
    * use.
    *
    * @return true if the request is successful, false otherwise (i.e: the request is not a valid rewritten request).
    *
    */
    protected boolean transformRewrittenRequest()
    {
        //remove possible "NativeSiteURL" & "NativeSiteHost" values that may already exist in the handled request attributes as they will be reset to the new
        //values by the latter instructions
         handledRequest.removeAttribute("NativeSiteURL");
         handledRequest.removeAttribute("NativeSiteHost");

        //save the Requested Location
        handledRequest.setAttribute("RequestedLocation", handledRequest.getURL());

        //remove potentially already existing attribute values and reset them to their default values
        handledRequest.setAttribute("RequireRedirectAfterFiltersApplied", "false");
        handledRequest.setAttribute("RequireRedirectToOriginalSite", "false");
        handledRequest.setAttribute("FatalErrorEncountered", "false");
        handledRequest.setAttribute("NavigationManagerAddress", "");

        String requestURL = handledRequest.getURL();

        //======================
        //check if it is a type 2 rewritten request
        //======================

        HashMap<String, String> museKeywords = new HashMap<String, String>();
        // Type 2 is tried first. A MUSE_HOST keyword found in the URL means the URL is type 2.
        String nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType2(handledRequest.getURL(), museKeywords, null);

        String museHost = museKeywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));

        String navigationManagerAddressT23 = "";
        boolean type3 = false;
        //check the host and continue checking for type 3
        if (museHost == null || museHost.trim().length() == 0)
        {
            //=================================================================================================================================================================
            //the request is not of type 2, next check if it is a type 3 rewritten request
            //=================================================================================================================================================================
            //get the List of the Proxy FQDN used in rewritten URLs:
            //the configured server names plus the "MyHostAddress" of the client session
            LinkedList<String> proxyFQDNs = new LinkedList<String>();
            // Type 3 candidates are the configured server names plus the client session's
            // MyHostAddress.
            proxyFQDNs.addAll((List)MuseProxy.getOptions().get("SERVER_NAMES_SPLIT"));
            //add "MyHostAddress" at the end if it is not a configured server name, otherwise put it first
            //if the list has more than one element and it is not already the first one
            ClientSession cSession = handledRequest.getSession();
            if (cSession != null)
            {
                String proxyFQDN = (String) cSession.getProperty("", "MyHostAddress") ;
                if (proxyFQDN != null && proxyFQDN.length() > 0)
                {
                    try
                    {
                        URL proxyFQDNURL = new URL("http://" + proxyFQDN);
                        proxyFQDN = proxyFQDNURL.getHost();
                    }
                    catch (MalformedURLException e)
                    {
                    }
                    // An unknown MyHostAddress is tried last. A configured one is moved to the
                    // front so it is tried first, and it may then appear twice in the list.
                    if (!((Set)MuseProxy.getOptions().get("SERVER_NAMES_SET")).contains(proxyFQDN)) proxyFQDNs.add(proxyFQDN);
                    else
                    {
                        if (proxyFQDNs.size() > 1 && !proxyFQDN.equals(proxyFQDNs.getFirst()))
                        {
                            proxyFQDNs.addFirst(proxyFQDN);
                        }
                    }
                }
            }


            //cycle through them using the port of the request's Host header
            String hostReq = handledRequest.getHeaderField("Host");
            URL urlHostReq = null;
            int portReq = -1;
            try
            {
                // The port in the client's Host header is applied to every candidate. For example,
                // Host "px.example:8443" and candidate "nm.example" give "nm.example:8443".
                urlHostReq = new URL("http://" + hostReq);
                portReq = urlHostReq.getPort();
            }
            catch (MalformedURLException e)
            {}

            Iterator proxyFQDNIterator = proxyFQDNs.iterator();
            while (proxyFQDNIterator.hasNext())
            {
                String proxyFQDN = (String) proxyFQDNIterator.next();
                if (urlHostReq != null)
                {
                    try
                    {
                        URL urlOrig = new URL("http://" + proxyFQDN);
                        // Without an explicit port in Host, only the bare host of the candidate is
                        // tried.
                        if (portReq != -1)
                        {
                            proxyFQDN = urlOrig.getHost() + ":" + portReq;
                        }
                        else
                        {
                            proxyFQDN = urlOrig.getHost();
                        }
                    }
                    catch (MalformedURLException e)
                    {}
                }
                //try to unrewrite using this FQDN
                museKeywords.clear();
                // The keyword map is cleared for each candidate so results from a failed attempt
                // do not carry over. The "rwpm" key is seeded before every call.
                museKeywords.put("rwpm", "");

                nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType3(handledRequest, museKeywords, null, proxyFQDN);

                museHost = museKeywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
                if (museHost != null && museHost.length() > 0)
                {
                    //found
                    navigationManagerAddressT23 = proxyFQDN;
                    type3 = true;
                    //make the request use the FQDN to access the Navigation Manager
                    handledRequest.setHeaderField("Host", navigationManagerAddressT23);

                    //if the host is a mapped one, then update the URL 
                    if (museHost.startsWith("rwpm"))
                    {
                        String nsid = museKeywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                        if (nsid != null)
                        {
                            //find the configuration to use - from the navigation session if present
                            boolean stat = true;//fallback 
                            WebModuleApplication.MinConfig cfg = null;
                            if (cSession != null)
                            {
                                NavigationSession ns = cSession.getNavigationSession(nsid);
                                if (ns != null)
                                {
                                    // The stored navigation session configuration is preferred. A
                                    // lookup by session id is used only when the session is
                                    // missing.
                                    stat = false;
                                    cfg = (WebModuleApplication.MinConfig) ns.getProperty("MC", true);
                                }//if ns exists
                            }//if cSession

                            WebModuleApplication[] wma = new WebModuleApplication[1];
                            if (stat)
                            {
                                cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);
                            }

                            String resURL = MuseProxyServerUtils.postMapHost(cfg, museHost, nativeSiteURL);
                            // An unchanged URL means no per-session mapping applied, so the global
                            // linkout mapping is tried instead.
                            if (nativeSiteURL.equals(resURL))
                            {
                                //not mapped - check if a global linkout mapping applies
                                if (wma[0] == null || cfg == null)
                                {
                                    cfg = MuseProxyServerUtils.getMinConfigBySessionID(nsid, wma);

                                }
                                if (cfg != null && cfg.linkout)
                                {
                                    nativeSiteURL = MuseProxyServerUtils.postMapHostGlobal(wma[0].getHostReplace(), museHost, nativeSiteURL);
                                }//if linkout
                            }
					        else nativeSiteURL = resURL;
                        }//if nsid!=null
                    }//if rwpm
                    // Only the first candidate that yields a host is used.
                    break;//has been found
                }
            }
        }
        else
        {
            //request of type 2
            //set the NavigationManagerFQDN accordingly
            navigationManagerAddressT23 = handledRequest.getHeaderField("Host");
        }

        // From here on, type 2 and type 3 share the same handling. type3 only adds the Type3
        // attribute.
        if (museHost != null && museHost.length() > 0)
        {
            //if we have a non-empty navigationManagerAddressT23, 
            //then set it as an attribute to the Request object
            if (navigationManagerAddressT23 != null && navigationManagerAddressT23.length() > 0)
                handledRequest.setAttribute("NavigationManagerAddress", navigationManagerAddressT23);

            //Type 2 Rewritten Request Found!
            //Ensure that the request will be redirected to the original site server
            //if it carries no navigation session
            String mnmSession = museKeywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
            // A type 2 or type 3 URL without a navigation session id is redirected to the original
            // site and is not treated as type 3.
            if (mnmSession == null || mnmSession.length() == 0)
            {
                handledRequest.setAttribute("RequireRedirectToOriginalSite", "true");
                
                handledRequest.setAttribute("Source", getClass().getName());

                type3 = false;//RESET if true
            }

            // Add the found tokens as attributes of the Request object
            for (int i = 0; i < Constants.KEYWORDS.length; i++)
            {
                String value = museKeywords.get(Constants.getProperty(Constants.KEYWORDS[i]));
                if (value != null && value.length() > 0)
                {
                    handledRequest.setAttribute(Constants.getProperty(Constants.KEYWORDS[i]), value);
                }
            }

            // Set the initially parsed URL as the Request URL attribute
            handledRequest.setURL(nativeSiteURL);
            //This NativeSiteURL attribute may or may not be checked/updated later by the various filters
            handledRequest.setAttribute("NativeSiteURL", nativeSiteURL);

            //set or reset the nativeSiteHost
            String nativeSiteHost = handledRequest.getHost();
            if (nativeSiteHost != null)
                handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);

            //=========================
            //Type 3 rewritten request
            //=========================
            if (type3)
            {
                handledRequest.setAttribute("Type3", Boolean.TRUE.toString());
            }


            //==================================
            //Type 2 rewritten request - Return
            //==================================
            return true;
        }
        // type3 is cleared because type 1 and referer-based results never count as type 3.
        type3 = false;

        //=============================
        //check if it is a Type 1 request
        //=============================

        HashMap<String, String> museParameters = new HashMap<String, String>();
        nativeSiteURL = MuseProxyServerUtils.unrewriteURLFromType1(handledRequest.getURL(), museParameters, null);

        museHost = museParameters.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
        //we can test only for the host part since that is a required part of a Type 1 Rewritten Request
        if (museHost != null && museHost.length() > 0)
        {
            //The URL is an URL of a Type 1 Rewritten Request

            String navigationManagerAddress = handledRequest.getHeaderField("Host");
            if (navigationManagerAddress != null && navigationManagerAddress.length() > 0)
                handledRequest.setAttribute("NavigationManagerAddress", navigationManagerAddress);

            // Add to the request the parameters that were "prepended" to it (and are harvested by the unrewriter)
            for (int i = 0; i < Constants.PREPEND_PARAMETERS.length; i++)
	    {
                //do not put the "MUSE_FIRST" keyword
                if (Constants.getProperty(Constants.PREPEND_PARAMETERS[i]).equals(Constants.getProperty("MUSE_FIRST_KEYWORD"))) continue;

	        String value = museParameters.get(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]));
	        if (value != null && value.length() > 0)
	        {
	            handledRequest.setAttribute(Constants.getProperty(Constants.PREPEND_PARAMETERS[i]), value);
	        }
	    }

            // Add to the request the parameters that were "appended" to it
            for (int i = 0; i < Constants.APPEND_PARAMETERS.length; i++)
            {
                String value = museParameters.get(Constants.getProperty(Constants.APPEND_PARAMETERS[i]));
                if (value != null && value.length() > 0)
                {
                    handledRequest.setAttribute(Constants.getProperty(Constants.APPEND_PARAMETERS[i]), value);
                }
            }

            // Save the rewritten URL
            handledRequest.setAttribute("T1URL", handledRequest.getURL());

            // Rewrite the handledRequest URL
            handledRequest.setURL(nativeSiteURL);
            //set the attribute accordingly
            handledRequest.setAttribute("NativeSiteURL", nativeSiteURL);

            //set or reset the nativeSiteHost - Note that it is an attribute not a header
            String nativeSiteHost = handledRequest.getHost();
            if (nativeSiteHost != null)
                handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);

            // Require a redirect after the filters are applied
            handledRequest.setAttribute("RequireRedirectAfterFiltersApplied", "true");

            handledRequest.setAttribute("Source", getClass().getName());

            //==================================
            //Type 1 rewritten request - Return
            //==================================
            return true;
        }

        //=========================================================================================================================================================
        // Case 1: The Referer was not supplied => we will return an error message
        // Case 2: The Referer was supplied but cannot be used => we will return an error message
        // Case 3: The Referer was supplied and it is useful => we will try to serve the client's request
        //=========================================================================================================================================================

        if (handledRequest.containsHeaderField("Referer"))
        {
            //======================
            //Case 3
            //======================
            //A referer was supplied in the handledRequest 
            String referer = handledRequest.getHeaderField("Referer");
            if (referer == null)
            {
                // A null Referer value is treated as empty, so unrewriting finds no host and the
                // method falls through to return false.
                referer = new String();
            }
            HashMap<String, String> refererKeywords = new HashMap<String, String>();
            MuseProxyServerUtils.unrewriteURLFromType2(referer, refererKeywords, null);
            museHost = refererKeywords.get(Constants.getProperty("MUSE_HOST_KEYWORD"));
            if (museHost != null && museHost.length() > 0)
            {
                String navigationSessionID = refererKeywords.get(Constants.getProperty("MNM_SESSION_KEYWORD"));
                if (navigationSessionID != null && navigationSessionID.length() > 0)
                {
                    handledRequest.setNavigationSessionID(navigationSessionID);
                    handledRequest.setAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
                }

	        String museProtocol = refererKeywords.get(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"));
                //if there is no museProtocol parameter in the referrer then use http as default value
                if (museProtocol == null || museProtocol.length() == 0) museProtocol = "http";
                handledRequest.setAttribute(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"), museProtocol);

                String museProxyID = refererKeywords.get(Constants.getProperty("ID_KEYWORD"));
                if (museProxyID != null && museProxyID.length() > 0)
                {
                     handledRequest.setAttribute(Constants.getProperty("ID_KEYWORD"), museProxyID);
                }

                String navigationManagerAddress = handledRequest.getHeaderField("Host");
                if (navigationManagerAddress != null && navigationManagerAddress.length() > 0)
                {
                    navigationManagerAddress = navigationManagerAddress.trim();
                    handledRequest.setAttribute("NavigationManagerAddress", navigationManagerAddress);
                    // Try to rewrite the initial request
                    museProxyID = MuseProxyServerUtils.getMuseProxyID(handledRequest);
                    navigationSessionID = MuseProxyServerUtils.getNavigationSessionID(handledRequest);
                    HashMap newMarkers = new HashMap();
                    newMarkers.put(Constants.getProperty("ID_KEYWORD"), museProxyID);
                    newMarkers.put(Constants.getProperty("MNM_SESSION_KEYWORD"), navigationSessionID);
                    newMarkers.put(Constants.getProperty("MUSE_HOST_KEYWORD"), museHost);

                    String[] supportedProtocols = new String[] {"http://", "https://"};
                    boolean foundSupportedProtocol = false;
                    for (int i = 0; i < supportedProtocols.length; i++)
                    {
                        String currentSupportedProtocol = supportedProtocols[i];
                        if (nativeSiteURL.startsWith(currentSupportedProtocol))
                        {
                            foundSupportedProtocol = true;
                            break;
                        }
                    }

                    if (!foundSupportedProtocol)
                    {
                        if (!nativeSiteURL.startsWith("/")) nativeSiteURL = "/" + nativeSiteURL;
                        nativeSiteURL = museProtocol + "://" + museHost + nativeSiteURL;
                    }

                    requestURL = nativeSiteURL;
                    // The request URL becomes a fully rewritten navigation manager URL.
                    // NativeSiteURL keeps the unrewritten form.
                    requestURL = MuseProxyServerUtils.rewriteMNMUrl(requestURL, newMarkers, navigationManagerAddress, MuseProxyServerUtils.getProtocolForRequest(handledRequest), null, null);
                    MuseProxy.log(ICELog.WARNING,
                        this,
                        "Unrewritten URL was rewritten from Referer: \n" +
                        "Request IP: " + handledRequest.getClient().getInetAddress().getHostAddress() + "\n" +
                        "Initial URL: " + handledRequest.getAttribute("RequestedLocation") + "\n" +
                        "Referer URL: " + referer + "\n" +
                        "Rewritten URL obtained: " + requestURL);

                    handledRequest.setURL(requestURL);
                    //set the attribute accordingly
                    handledRequest.setAttribute("NativeSiteURL", nativeSiteURL);

                    //set or reset the nativeSiteHost
                    String nativeSiteHost = museHost;
                    if (nativeSiteHost != null)
                        handledRequest.setAttribute("NativeSiteHost", nativeSiteHost);

                    // Require a redirect after the filters are applied
                    handledRequest.setAttribute("RequireRedirectAfterFiltersApplied", "true");

                    handledRequest.setAttribute("Source", getClass().getName());

                    //==================================
                    // Return
                    //==================================
                    return true;
                }
                else
                {
                    //no Host header - nothing rewritten
                    return true;
                }
            }
            //==================================
            //Case 2
            //==================================
            //not rewritable
        }
        //==================================
        //Case 1
        //==================================
        //no referer present in the request

        //the incoming URL cannot be unrewritten to a native-site URL 
        return false;
    }


    protected boolean processNavigationSession() throws MuseProxySerialLimitReachedException
    {
        //if the navigation session processing produced a reply, send it to the Client
        if (navigationSessionProcessor != null && navigationSessionProcessor.processResult())
        {
            reply = navigationSessionProcessor.getReply();
            getParentHandler().setReply(reply);
            reply = getParentHandler().getReply();
            markReplyForSending(reply);
            keepAlive = false;

            return true;
        }

        return false;
    }

    /**
     * Extracts the authentication access details from a <code>Request</code> object and adds the
     * <code>AuthenticationAccessDetail</code> to the provided <code>AuthenticationAccessDetails</code> object.
     * <p>
     * If the authentication access details can also be found in the POST parameters of the handled request they will be
     * removed from the request.
     *
     * @param request - the request from which the authentication access details must be extracted
     * @param authenticationAccessDetails - the object where the extracted authentication access details will be stored
     */
    protected void extractAuthenticationAccessDetailsFromRequest(Request request, AuthenticationAccessDetails authenticationAccessDetails)
    {
        //get the user logon with the name configured
        boolean authenticationAccessDetailsRemoved = false;
        // The logon fields are removed from the POST body. Only the first value of each is used.
        List<String> requestUserNameParameterValues = request.removePOSTParameter(USER_NAME_PARAMETER, true);
        if (requestUserNameParameterValues != null && !requestUserNameParameterValues.isEmpty())
        {
            String firstUserNameParameterValue = requestUserNameParameterValues.get(0);
            authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_NAME, firstUserNameParameterValue);
            authenticationAccessDetailsRemoved = true;
        }

        //get the user password with the name configured
        List<String> requestUserPasswordParameterValues = request.removePOSTParameter(USER_PASSWORD_PARAMETER, true);
        if (requestUserPasswordParameterValues != null && !requestUserPasswordParameterValues.isEmpty())
        {
            String firstUserPasswordParameterValue = requestUserPasswordParameterValues.get(0);
            authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD, firstUserPasswordParameterValue);
            authenticationAccessDetailsRemoved = true;
        }

        //get the UID - first try the Request Attributes
        //if the Request Attributes doesn't contain the UID information try the NavigationSession object
        if (MuseProxy.getFilterManager().isEnabled(MuseUID.class.getName()))
        {
            String uid = (String) request.getAttribute(Constants.getProperty("SESSION_UID_PARAMETER"));

            if (uid == null)
            {
                NavigationSession navigationSession = request.getNavigationSession();

                if (navigationSession != null)
                {
                    uid = (String) navigationSession.getProperty("UID", true);
                }
            }
            if (uid != null)
            {
                authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.UID, uid);
            }
        }

        //get the Authentication Token Id - first try the Request Attributes
        //if the Request Attributes doesn't contain the Authentication Token Id information 
        // try the NavigationSession object
        if (MuseProxy.getFilterManager().isEnabled(MuseProxyAuthenticationToken.class.getName()))
        {
            String authenticationTokenId = (String) request.getAttribute(Constants.getProperty("AUTHENTICATION_TOKEN_PARAMETER"));

            if (authenticationTokenId == null)
            {
                NavigationSession navigationSession = request.getNavigationSession();

                if (navigationSession != null)
                {
                    authenticationTokenId = (String) navigationSession.getProperty("AUTHENTICATION_TOKEN", true);
                }
            }
            if (authenticationTokenId != null)
            {
                authenticationAccessDetails.addAccessDetail(AuthenticationAccessDetailType.AUTHENTICATION_TOKEN, authenticationTokenId);
            }
        }

        //set an attribute on the request if the user name and password were removed from it
        if (authenticationAccessDetailsRemoved)
        {
            request.setAttribute(REQUEST_UPDATED_BY_ACCESS_DETAILS_REMOVAL_ATTRIBUTE_NAME, "" + authenticationAccessDetailsRemoved);
        }
    }

    /**
     * Construct the reply that asks the user to authenticate.
     * @return a default AuthenticationReply
     */
    protected Reply constructAuthenticationReply()
    {
        Reply reply = new Reply();
        Document loginPageDocument = ICEXmlUtil.createXmlDocument();

        // create the root element
        Element loginPageRootElement = loginPageDocument.createElement("NAVIGATION_MANAGER");
        loginPageDocument.appendChild(loginPageRootElement);

        byte[] replyContent = null;

        //detect if a login was attempted - in this case construct the page accordingly
        AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
        // Extraction runs again here to find out whether a login was attempted. If so, a
        // failed-login message is added to the page.
        extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);
        if (authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_NAME) != null || authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD) != null )
        {
            //create the message element and append it to the document root
            Element messageElement = loginPageDocument.createElement("MESSAGE");
            loginPageDocument.getDocumentElement().appendChild(messageElement);

            //create the action element
            Element actionElement = loginPageDocument.createElement("ACTION");
            messageElement.appendChild(actionElement);
            actionElement.appendChild(loginPageDocument.createTextNode("Login"));

            //create the result element
            Element resultElement = loginPageDocument.createElement("RESULT");
            messageElement.appendChild(resultElement);
            resultElement.appendChild(loginPageDocument.createTextNode("Fail"));
        }

        replyContent = constructNavigationLoginPage(loginPageDocument);

        //add the specific headers and content to the reply object
        reply.setStatusLine("HTTP/1.0 403 Forbidden");

        addDefaultHeadersToReply(reply);

        reply.setHeaderField("Content-Type", "text/html");
        // The length is the byte count of the transformed page. If the stylesheet fails, the page
        // and the length are both empty.
        reply.setHeaderField("Content-Length", replyContent.length);
        reply.setContent(new ByteArrayInputStream(replyContent));
        return reply;
    }

    /**
     * Construct the html content of the login page that will be sent to the user. The html content is obtained by
     * applying the "NavigationLogin.xsl" stylesheet to the xml held by <code>document</code>.
     * @param document the xml document that will be transformed to html content
     * @return the html content of the login page that will be sent to the user
     *
     */
    private byte[] constructNavigationLoginPage(Document document)
    {
        String stringContent = "";
        try
        {
            stringContent = applyStylesheet(document, "NavigationLogin.xsl", Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        }
        catch (Exception e)
        {
            MuseProxy.log(ICELog.ERROR,
                                          this,
                                          MuseProxyServerUtils.getStackTrace(e));
        }
        // The page is encoded with the platform default charset.
        return stringContent.getBytes();
    }

    /**
     * Authenticate the request using the JAAS authenticators specified for this web module/navigation manager.
     * <p>
     * The authentication details (user name and password) are extracted from the request.
     *
     * @return - a web context.WebContextAuthentication object if the authentication was successful, null
     *               if the authentication failed
     */
    @Override
    protected WebContextAuthentication authenticateRequest()
    {
        WebContextAuthentication webContextAuthentication = null;
		String parentHandlerId = "";
        if (getParentHandler() != null) parentHandlerId = getParentHandler().getId();

        //get the authentication details
        AuthenticationAccessDetails authenticationAccessDetails = new AuthenticationAccessDetails();
        extractAuthenticationAccessDetailsFromRequest(handledRequest, authenticationAccessDetails);
        String requestJAASContext = jaasContext;
        String requestUserName = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_NAME);
        String requestUserPassword = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.USER_PASSWORD);
        String requestUserAddress = handledRequest.getClient().getInetAddress().getHostAddress();
        String requestUserGroup = jaasUserGroup;
        String requestUserPort = "" + handledRequest.getPort();
        String requestUID = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.UID);
        String requestAuthenticationTokenId = authenticationAccessDetails.getAccessDetail(AuthenticationAccessDetailType.AUTHENTICATION_TOKEN);

        //use the default authentication details if the user provided no user name
        if ((requestUserName == null || requestUserName.length() == 0 ) && defaultJaasUserName != null && defaultJaasUserName.length() > 0)
        {
            requestUserName = defaultJaasUserName;
            requestUserPassword = defaultJaasUserPassword;
        }

        //still no user name - use the JAAS context as user name
        if (requestUserName == null || requestUserName.length() == 0)
        {
            requestUserName = requestJAASContext;
            requestUserPassword = "";
        }

        Authenticator authenticator = new Authenticator();
        authenticator.setConnectionId(parentHandlerId);
        authenticator.setJaasContext(requestJAASContext);
        authenticator.setUserName(requestUserName);
        authenticator.setUserPassword(requestUserPassword);
        authenticator.setUserAddress(requestUserAddress);
        authenticator.setUserGroup(requestUserGroup);
        authenticator.setRemotePort(requestUserPort);
        authenticator.setUid(requestUID);
        authenticator.setAuthenticationTokenId(requestAuthenticationTokenId);

        AuthenticationResult authenticationResult = authenticator.authenticateUser();
        if (authenticationResult.isAuthenticated())
        {
            ICESubject subject = (ICESubject) authenticationResult.getAuthenticationProperty("AUTHENTICATION_PROPERTY_ICE_SUBJECT");
            String webContextIdentifier = "";
            WebContext parentWebContext = getParentWebContext();
            if (parentWebContext != null)
            {
                webContextIdentifier = parentWebContext.getIdentifier();
            }
            // The authentication is tied to the identifier of the parent context, or to an empty
            // identifier when there is none.
            webContextAuthentication = WebContextAuthenticationFactory.createWebContextAuthentication(webContextIdentifier, subject);
            webContextAuthentication.setAuthenticationResult(authenticationResult);

            //if the user has a UID and if the UID logging is enabled
            ClientSession cs = handledRequest.getSession();
            // The UID is recorded in the session only when logging is enabled, a UID exists and a
            // session exists.
            if (requestUID != null && logUID && cs != null)
            {
                cs.setUserIDInCtx(webContextIdentifier, requestUID);
            }
        }

        return webContextAuthentication;
    }

    /**
     * Process the client's request.
     *
     * @exception Exception - in case of unexpectedness.
     *
     */
    protected void processNavigationRequest() throws Exception
    {
        //save the client connection
        clientConnection = getParentHandler().getClient();
        //save the cache
        cache = getParentHandler().getCache();

        Handler parentHandler = getParentHandler();
        Object owner = parentHandler;


        //the relay used to reach the target
        HttpRelay http = null;

        // The request is marked authorized because process() calls this only after successful
        // authentication.
        handledRequest.setAuthorized(true);

        boolean usedCache = false;
        boolean usedInternalReply = false;


        //clear the HTTP messages trace of this Handler
        parentHandler.getHttpMessagesTrace().clear();

        String contentType = (String)handledRequest.getAttribute(Constants.getProperty("MUSE_CONTENT_TYPE_KEYWORD"));
        int retriesNumber = MAXIMUM_RETRIES_NUMBER;
        int currentReissuesCount = 0;

        boolean allowReusingConnection = getTargetKeepAlive();

        //the cycle that will re-issue the request if needed (i.e: Digest or NTLM authentication)

        Request savedRequest = handledRequest;
        // The loop runs at most retriesNumber times and ends as soon as a reply has been kept. A
        // reply set to null by filterReply, a RetryRequestException or a dropped socket starts
        // another pass on a new clone of savedRequest.
        while(reply == null && currentReissuesCount < retriesNumber)
        {
            // every iteration works on a fresh copy of the saved request

            handledRequest = savedRequest.clone();
            handledRequest.setAuthorized(true);

            currentReissuesCount++;
            usedCache = false;
            usedInternalReply = false;

            boolean secure = false;

            //Assures that the correct filters will be used.
            filterList = MuseProxy.getFilterManager().resetFilters();
            for (int i = 0; i < filterList.length; i++)
            {
                filterList[i].setHandler(parentHandler);
            }

            //========================================================================================
            //check if the incoming request can be serviced by this module 
            //========================================================================================
            if (handledRequest.getCommand().equals("CONNECT"))
            {
                secure = true;
            }
            else if (!handledRequest.getURL().startsWith("/") &&
                    ( !MuseProxyServerUtils.isURLProtocolRewritable(handledRequest.getURL()) && (MuseProxy.getOptions().getString("PROXY_HOST") == null || MuseProxy.getOptions().getString("PROXY_HOST").length() <= 0) )
            )
            {
                reply = constructErrorReply(400, "The requested resource type cannot be served by " + Constants.getProperty("PRODUCT_NAME") + ".");
                getParentHandler().setReply(reply);
                reply = getParentHandler().getReply();
                markReplyForSending(reply);
                keepAlive = false;
                return;
            }

            //========================================================================================
            //obtain the handledRequest's client session
            //========================================================================================
            ClientSession session = null;

            session = MuseProxy.getSessionManager().getSession(handledRequest);

            if (session != null)
            {
                session.updateLastAccessedTime();
            }

            //========================================================================================
            //should we keep the connection alive - do keep-alive only if the options allows it
            //========================================================================================
            if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE"))
            {
                keepAlive = handledRequest.wantsKeepAlive();
            }
            else
            {
                keepAlive = false;
            }

            //========================================================================================
            //NAVIGATION SESSION PROCESSING
            //========================================================================================
            if (processNavigationSession())
            {
                return;
            }
            //========================================================================================
            //END NAVIGATION SESSION PROCESSING 
            //========================================================================================

            //if this request was originated in an application, create the reply if "APPLICATION_REQUEST_DATA" is not null
            NavigationSession applicationsNavigationSession = handledRequest.getNavigationSession();
            if (applicationsNavigationSession != null)
            {
                Object applicationRequestData = applicationsNavigationSession.getProperty("APPLICATION_REQUEST_DATA", false);
                if (applicationRequestData != null)
                {
                    //create the reply - the request must not reach the target, but it must 
                    //pass through the RequestFilters
                    reply = new Reply();

                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    keepAlive = reply.setKeepAlive(keepAlive);
                    parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));

                    //set the use internal reply
                    usedInternalReply = true;
                }
            }


            //========================================================================================
            //apply the request filters
            //========================================================================================
            filterRequest();

            //========================================================================================
            //taking care of flags
            //========================================================================================
            if (handledRequest.getAttribute("FatalErrorEncountered") != null && ((String)handledRequest.getAttribute("FatalErrorEncountered")).equals("true"))
            {
                keepAlive = false;
                return;
            }

            //favicon requests are answered with 'Not Found'
            if ((contentType != null && contentType.length() > 0) &&
                    contentType.equals("favicon"))
            {
                MuseProxy.log(ICELog.NOTICE,
                              this,
                              "[connection.id=" + parentHandler.getId() + "] Responding with 'Not Found' for: \"" + handledRequest.getURL() + "\".");
                reply = constructErrorReply(404, "Resource not found: \"" + handledRequest.getURL() + "\".");
                getParentHandler().setReply(reply);
                reply = getParentHandler().getReply();
                markReplyForSending(reply);
                keepAlive = false;
                return;
            }


            //========================================================================================
            //Retrieve a cached reply, if required, from this Handler's cache
            //========================================================================================
            if (MuseProxy.getOptions().getBoolean("CACHE_ENABLED") && !secure)
            {
                Reply cachedReply = null;
                // Both the cache lookup and the reply construction run under one lock, so the
                // entry cannot change between the two.
                synchronized (cache)
                {
                    if (cache.IsCached(handledRequest))
                    {
                        cachedReply = cache.constructReply(handledRequest);
                    }
                }
                if (cachedReply != null)
                {
                    reply = cachedReply;
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    keepAlive = reply.setKeepAlive(keepAlive);
                    parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));
                    usedCache = true;
                }
            }


            //========================================================================================
            //If a redirect must take place, then construct the redirect reply
            //========================================================================================
            if (handledRequest.getAttribute("Reason") != null && ((String)handledRequest.getAttribute("Reason")).equalsIgnoreCase("REDIRECT") && handledRequest.getAttribute("Location") != null)
            {
                reply = constructRedirectReply(handledRequest);
                getParentHandler().setReply(reply);
                reply = getParentHandler().getReply();
            }

            //========================================================================================
            //If neither a cached reply exists, a redirect is needed nor a reply sent internally it's time to 
            //connect to the target server to gain the needed reply
            //========================================================================================
            else if (!usedCache && !usedInternalReply)
            {
                try
                {
                    //if the request is a secure one or the target is a https one then use the Https relay
                    if (secure || "https".equalsIgnoreCase((String) handledRequest.getAttribute(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"))))
                    {
                        http = parentHandler.updateHttpRelay(RelaysCreator.createHttpsDecryptedRelay(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                    }
                    else
                    {
                        boolean isNTLM = false;
                        byte[] ntlmNonce = null;
                        try
                        {
                            if (session != null)
                            {
                                String navigationSessionID = (String) handledRequest.getAttribute(Constants.getProperty("MNM_SESSION_KEYWORD"));
                                if (navigationSessionID != null)
                                {
                                    NavigationSession navigationSession = session.getNavigationSession(navigationSessionID);

                                    if (navigationSession != null)
                                    {
                                        AuthorizationNTLM authorizationNTLM = (AuthorizationNTLM) navigationSession.getProperty("HTTP_AUTHORIZATION_NTLM", true);

                                        // The target-level NTLM state takes precedence. The
                                        // proxy-level state is consulted only when none is stored.
                                        if (authorizationNTLM == null) authorizationNTLM = (AuthorizationNTLM) navigationSession.getProperty("PROXY_AUTHORIZATION_NTLM", true);
                                        if (authorizationNTLM != null)
                                        {
                                            isNTLM = true;
                                            if (authorizationNTLM.getType2Message() != null) ntlmNonce = authorizationNTLM.type2Nonce();
                                        }
                                    }
                                }
                            }
                        }
                        catch (Throwable th)
                        {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(th));
                        }

                        if (isNTLM)
                        {
                            // A stored NTLM Type 2 nonce means the handshake is in progress on an
                            // existing connection. The current relay is kept so the challenge
                            // stays bound to that socket.
                            if (ntlmNonce != null && ntlmNonce.length > 0)
                            {
                                // a NTLM Type 2 Message exists in the navigation session - keep the current relay if there is one
                                if (http == null) http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelay(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                            }
                            else
                            {
                                //no ntlm nonce - do not reuse a connection
                                http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelay(owner, handledRequest, parentHandler.getServer(), false));
                            }
                        }
                        else
                        {
                            //isn't NTLM
                            http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelay(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
                        }
                    }
                }
                catch (UnknownHostException e)
                {
                    reply = constructErrorReply(503, "The target host cannot be resolved.");
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    keepAlive = false;
                    return;
                }
                catch (ConnectException e)
                {
                    reply = constructErrorReply(503, "The target host cannot be resolved.");
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    keepAlive = false;
                    return;
                }
                catch (SocketTimeoutException e)
                {
                    reply = constructErrorReply(504, Constants.getProperty("PRODUCT_NAME") + " timed out while trying to connect to the target host.");
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    keepAlive = false;
                    return;
                }
                catch (IOException e)
                {
                    reply = constructErrorReply(504, "Cannot connect to the target host.");
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    keepAlive = false;
                    return;
                }

                // no relay could be created
                if (http == null && reply == null)
                {
                    reply = constructErrorReply(503, "Sorry, this link cannot be interpreted by " + Constants.getProperty("PRODUCT_ID") + " at the present time.");
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                    keepAlive = false;
                    return;
                }

                try
                {
                    //========================================================================================
                    //send the request to the server and receive its reply
                    //========================================================================================
                    if (http != null)
                    {
                        // Counting listeners left on a reused relay from an earlier request are
                        // detached so they do not count this exchange.
                        if (http instanceof Connection)
                        {
                            ((Connection)http).removeCountingInputStreamListeners();
                        }

                        // filter for hop-by-hop headers
                        handledRequest.removeHopByHopHeaders();

                        NavigationSession navigationSession = handledRequest.getNavigationSession();

                        if (navigationSession != null)
                        {
                            String proxyChainingDetailsLevel = (String) navigationSession.getProperty("PROXY_USED", true);

                            // The global Proxy-Authorization is added only when the navigation
                            // session uses the global proxy level or sets no level. Session-level
                            // chaining supplies its own credentials.
                            if (proxyChainingDetailsLevel == null || ProxyChainingDetailsLevel.GLOBAL_LEVEL.getLabel().equals(proxyChainingDetailsLevel))
                            {
                                //add the global Proxy-Authorization header to the request if configured
                                String proxyAuthorizationUserName = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_NAME");
                                String proxyAuthorizationUserPassword = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_PASSWORD");
                                if (proxyAuthorizationUserName != null && proxyAuthorizationUserName.length() > 0)
                                {
                                    AuthorizationBasic authorizationBasic = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword);
                                    String proxyAuthorizationHeaderValue = authorizationBasic.computeAuthorization();
                                    if (proxyAuthorizationHeaderValue != null)
                                    {
                                        handledRequest.setHeaderField("Proxy-Authorization", proxyAuthorizationHeaderValue);
                                    }
                                }
                            }
                        }

                        //set Request's local server ip address on the Connection object
                        if (http instanceof Connection)
                        {
                            ((Connection)http).setLocalServerIpAddress(parentHandler.getServerIP());
                        }

                        //only gzip is accepted as encoding from the target

                        if (handledRequest.containsHeaderField("Accept-Encoding"))
                        {
                            String encoding = handledRequest.getHeaderField("Accept-Encoding");
                            // Only gzip or identity may come back from the target. If the client
                            // did not accept gzip, the empty value asks for no encoding at all,
                            // presumably so content filters can read the body.
                            if (encoding.indexOf("gzip") != -1)
                            {
                                handledRequest.setHeaderField("Accept-Encoding", "gzip, identity");
                            }
                            else
                            {
                                handledRequest.setHeaderField("Accept-Encoding", "");
                            }
                        }

                        http.sendRequest(owner, handledRequest);

                        //use TARGET_READ_TIMEOUT when reading the reply from the target
                        if (http instanceof Http)
                        {
                            ((Http) http).setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));
                        }

                        boolean log = false;

                        // This marks a request that reaches the target directly: not internal and
                        // not awaiting a redirect. The same test guards every statistics entry
                        // below, so redirected and internal traffic is never counted.
                        if (handledRequest != null &&
                            (handledRequest.getAttribute("IsInternalRequest") == null ||
                             ((String) handledRequest.getAttribute("IsInternalRequest")).equals("false")) &&
                            (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null ||
                             ((String) handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("false")))
                        {
                            log = true;
                        }
                        try
                        {
                            reply = http.recvReply(owner, handledRequest);

                            if (log)
                            {
                                MuseProxy.getStatistics().log(200,
                                                              this,
                                                              "220",
                                                              parentHandler.getId(),
                                                              "" + handledRequest.getFinalSize(),
                                                              handledRequest.getCommand(),
                                                              handledRequest.getProtocol(),
                                                              handledRequest.getURL());
                            }

                            getParentHandler().setReply(reply);
                            reply = getParentHandler().getReply();

                            if (reply != null)
                            {
                                // Byte counts for the reply are logged at most once. Every later
                                // "240" entry checks this flag and then sets it.
                                reply.setAttribute("MessageTargetBytesInLogged", false);

                                if (handledRequest != null &&
                                    (handledRequest.getAttribute("IsInternalRequest") == null ||
                                     ((String) handledRequest.getAttribute("IsInternalRequest")).equals("false")) &&
                                    (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null ||
                                     ((String) handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("false")))
                                {
                                    MuseProxy.getStatistics().log(200,
                                                                  this,
                                                                  "230",
                                                                  parentHandler.getId(),
                                                                  "" + reply.getInitialSize(),
                                                                  "" + reply.getStatusCode());
                                }
                            }

                            parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));

                            //hide the target's Server header
                            reply.removeHeaderField("Server");

                            //verify the received reply - an upstream proxy may ask for 'Basic' authentication 
                            String proxyAuthenticate = reply.getHeaderField("Proxy-Authenticate");
                            if (proxyAuthenticate != null && proxyAuthenticate.trim().length() > 0)
                            {
                                if (proxyAuthenticate.startsWith("Basic"))
                                {
                                    //The target did not authenticated the request
                                    reply.removeHeaderField("Proxy-Authenticate");
                                    MuseProxy.log(ICELog.ERROR,
                                                  this,
                                                  "[connection.id=" + parentHandler.getId() + "] " +
                                                  urlMessage(handledRequest) +
                                                  "There was present the following HTTP header in the reply received from the target: '" +
                                                  "Proxy-Authenticate" + ": " + proxyAuthenticate + "'. So the target did not authenticated the request.");
                                    // This message becomes the body of the 503 built by the
                                    // generic Exception handler below.
                                    throw new Exception("The Proxy Chaining mechanism is not correctly configured. Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator and report the error encountered.");
                                }
                            }
                        }
                        catch (SocketTimeoutException e)
                        {
                            reply = constructErrorReply(504,  Constants.getProperty("PRODUCT_NAME") + " timed out while trying to read the reply from the target site.");
                            getParentHandler().setReply(reply);
                            reply = getParentHandler().getReply();
                            markReplyForSending(reply);
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                            keepAlive = false;
                            return;
                        }
                        catch (SocketException se)
                        {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(se));
                            http.close();
                            http = parentHandler.updateHttpRelay(null);
                            // the retry loop will be continued - the initial content is not lost 
                            continue;
                        }
                        catch (InterruptedIOException e)
                        {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                            http.close();
                            http = parentHandler.updateHttpRelay(null);
                            // the retry loop will be continued - the initial content is not lost 
                            continue;
                        }
                    }
                }
                catch (RetryRequestException e)
                {
                    //retry the request on a new connection
                    if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
                    {
                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    }
                    http.close();
                    http = parentHandler.updateHttpRelay(null);
                    // After a RetryRequestException, connection reuse stays disabled for every
                    // later attempt of this request, not only the next one.
                    allowReusingConnection = false;

                    // Clearing the reply both here and on the parent handler keeps the loop
                    // condition true so the request is reissued.
                    reply = null;
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    continue;
                }
                catch (Exception e)
                {
                    reply = constructErrorReply(503, e.getMessage());
                    getParentHandler().setReply(reply);
                    reply = getParentHandler().getReply();
                    markReplyForSending(reply);
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                    keepAlive = false;

                    return;
                }
            }

            //========================================================================================
            //Might need to cache this reply
            //========================================================================================
            if (MuseProxy.getOptions().getBoolean("CACHE_ENABLED") && !usedCache && !cache.IsCached(handledRequest) && cache.startCaching(handledRequest, reply) && shouldBeCached(handledRequest))
            {
                reply.removeHopByHopHeaders();

                FileOutputStream fileOutputStream = null;
                fileOutputStream = cache.getFileOutputStream(handledRequest.getURL().toString());

                String s = null;
                Enumeration headers = reply.getHeaders();
                InputStream in = null;

                // For a chunked reply, the handler decodes the chunks and its total byte count
                // becomes the length. Otherwise Content-Length is used, and the previous value is
                // kept if the header is missing or not a number.
                if (reply.containsHeaderField("Transfer-Encoding") && reply.getTransferEncoding().equals("chunked"))
                {
                    in = parentRequestHandler.readChunkedTransfer(reply, reply.getContent());
                    contentLength = parentHandler.getTotalBytes();
                }
                else
                {
                    in = reply.getContent();

                    try
                    {
                        contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
                    }
                    catch (NumberFormatException e)
                    {
                        //keep the previous content length
                    }
                }
                try
                {
                    if (fileOutputStream != null)
                    {
                        // The status line and headers are written first, then a blank line, then
                        // the body. This is the file layout the cache later reads back.
                        if (headers.hasMoreElements())
                        {
                            s = reply.getStatusLine() + "\n";
                            fileOutputStream.write(s.getBytes());
                            while(headers.hasMoreElements())
                            {
                                s = (String)headers.nextElement();
                                // Repeated headers such as Set-Cookie are written once per value.
                                int cnt = reply.getHeaderValueCount(s);

                                for (int i = 0; i < cnt ; i++)
                                {
                                    String ss = s + ": " + reply.getHeaderField(s, i) + "\n";
                                    fileOutputStream.write(ss.getBytes());
                                }
                            }
                            fileOutputStream.write("\n".getBytes());

                            parentHandler.copy(in, fileOutputStream, contentLength, true);
                        }
                        cache.AddToTable(handledRequest.getURL().toString());
                    }
                }
                catch (IOException e)
                {
                    try
                    {
                        if (fileOutputStream != null)
                        {
                            fileOutputStream.close();
                        }
                    }
                    catch (IOException ee)
                    {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(ee));
                    }
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));

                    if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
                    {
                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] DELETE incomplete entry from cache: " + handledRequest.getURL());
                    }
                    cache.stopCaching(handledRequest, reply);
                    try
                    {
                        cache.deleteCacheEntry(handledRequest.getURL());
                    }
                    catch (Throwable th)
                    {}

                    keepAlive = false;
                    // An I/O failure while caching is rethrown after the partial entry is deleted.
                    // Any other failure is swallowed, and the reply is rebuilt in finally.
                    throw e;
                }
                catch (Exception e)
                {
                    try
                    {
                        if (fileOutputStream != null)
                        {
                            fileOutputStream.close();
                        }
                    }
                    catch (IOException ee)
                    {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(ee));
                    }
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));

                    if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
                    {
                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] DELETE incomplete entry from cache: " + handledRequest.getURL());
                    }

                    cache.stopCaching(handledRequest, reply);

                    try
                    {
                        cache.deleteCacheEntry(handledRequest.getURL());
                    }
                    catch (Throwable th)
                    {}
                }
                finally
                {
                    try
                    {
                        if (fileOutputStream != null)
                        {
                            fileOutputStream.close();
                        }
                    }
                    catch (IOException ee)
                    {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(ee));
                    }
                    cache.stopCaching(handledRequest, reply);
                    // The reply is rebuilt from the cache file because the original content stream
                    // has already been used up to write that file.
                    Reply tmpReply = cache.constructReply(handledRequest);
                    if (tmpReply != null)
                    {
                        reply = tmpReply;
                        getParentHandler().setReply(reply);
                        reply = getParentHandler().getReply();

                        if (reply != null)
                        {
                            keepAlive = reply.setKeepAlive(keepAlive);
                        }
                    }
                }
            }


            //========================================================================================
            //send a HTTP reply to the client
            //========================================================================================

            //Be sure the reply has the current handler's session
            reply.setSession(handledRequest.getSession());
            //set the NSID taken after the handledRequest was processed by filters and not the one initally existing in the handledRequest
            reply.setNavigationSessionID(handledRequest.getNavigationSessionID());

            // A reply with no headers gets a text/html type only if the URL looks like a page:
            // ending in "/", ".html" or ".htm".
            if (reply.headerCount() == 0)
            {
                String url = handledRequest.getURL();
                if (url.endsWith("/") || url.endsWith(".html") || url.endsWith(".htm"))
                {
                    reply.setHeaderField("Content-Type", "text/html");
                }
            }

            MuseProxy.getMonitor().update(parentHandler);

            //set the full Location if the Location header contains a relative path
            String loc = reply.getHeaderField("Location");
            if (loc != null && loc.startsWith("/"))
            {
                //find the request that produced the reply with a Location
                Request associatedRequest = null;
                Vector<HttpMessagePair> httpMessagesTrace = parentHandler.getHttpMessagesTrace();
                // The reply is matched by identity (==), not by equality. This finds the exact
                // request that produced this reply even after earlier retries added pairs to the
                // trace.
                for (int i = 0; i < httpMessagesTrace.size(); i++)
                {
                    HttpMessagePair httpMessagePair = httpMessagesTrace.elementAt(i);
                    if (httpMessagePair.getReply() == reply)
                    {
                        associatedRequest = httpMessagePair.getRequest();
                        break;
                    }
                }
                if (associatedRequest != null)
                {
                    String requestedURL = associatedRequest.getURL();
                    String[] supportedProtocols = new String[] {"http://", "https://"};
                    for (int i = 0; i < supportedProtocols.length; i++)
                    {
                        String currentSupportedProtocol = supportedProtocols[i];
                        if (MuseProxyUtils.startsWith(requestedURL, currentSupportedProtocol, 0, true))
                        {
                            // A Location starting with "//" names a host without a scheme. Only
                            // the protocol of the requested URL is added to it, not the requested
                            // host.
                            if (loc.startsWith("/", 1))
                            {
                                //protocol relative Location - prefix it with the protocol only
                                reply.setHeaderField("Location", currentSupportedProtocol.substring(0, currentSupportedProtocol.length() - 2) + loc);
                                reply.setAttribute("FullURLLocation", true);
                            }
                            else
                            {
                                //prefix the Location with the protocol and the host of the requested URL
                                int pos = requestedURL.indexOf("/", currentSupportedProtocol.length());
                                if (pos == -1) pos = requestedURL.length();
                                String location = requestedURL.substring(0, pos) + loc;
                                reply.setHeaderField("Location", location);
                                reply.setAttribute("FullURLLocation", true);
                            }
                            break;
                        }
                    }
                }
            }

            //apply the ReplyFilters to the Reply before sending it to the client
            filterReply();

            if (reply != null)
            {
                // A Set-Cookie for the session is added only on the first reply after a new client
                // session was created. The flag is then cleared.
                if (Boolean.parseBoolean((String)savedRequest.getAttribute("NewClientSessionCreated")))
                {
                    String domain = (String) handledRequest.getAttribute("NavigationManagerAddress");

                    if (domain != null && domain.trim().length() > 0)
                    {
                        // The port is removed from the domain. For "nm.example.org:8080", Domain
                        // becomes "nm.example.org".
                        int colInd = domain.indexOf(":");
                        if (colInd != -1) domain = domain.substring(0, colInd);
                        // A name with no dot, such as "localhost", gets a cookie without a Domain
                        // attribute.
                        if (domain.indexOf('.') != -1)
                        {
                            //we have a stable domain definition
                            reply.addHeaderField("Set-Cookie", SessionManager.getSessionCookieName() + "=" + handledRequest.getSession().getSessionID() + "; " + "path" + "=/" + "; Domain=" + domain);
                        }
                        else
                        {
                            reply.addHeaderField("Set-Cookie", SessionManager.getSessionCookieName() + "=" + handledRequest.getSession().getSessionID() + "; " + "path" + "=/");
                        }
                    }
                    handledRequest.setAttribute("NewClientSessionCreated", "false");
                }


                //===========================================================================================================
                //send the 'Reply' (the 'reply' object) back to the client
                //===========================================================================================================
                keepAlive = reply.setKeepAlive(keepAlive);
                // The monitored length is reset, then set again from Content-Length. It stays -1
                // when the header is missing or not a number.
                parentHandler.setCurrentLength(-1);
                contentLength = -1;

                try
                {
                    contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
                }
                catch (NumberFormatException e)
                {
                    //the content length stays unknown
                }

                parentHandler.setTotalBytes(contentLength);

                MuseProxy.getMonitor().update(getParentHandler());

                // For CONNECT, the reply is written first and bytes are then relayed both ways.
                // Client to target runs on a pooled thread; target to client runs on this thread
                // until one side closes.
                if (secure)
                {
                    // In case of an SSL connection we need to issue our 
                    // reply to the Client and then tunnel the data
                    Https https = (Https) http;
                    clientConnection.setTimeout(MuseProxy.getOptions().getInteger("READ_TIMEOUT"));
                    https.setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));
                    // write the reply to the client
                    clientConnection.write(reply);

                    try
                    {
                        Copy cp = new Copy(clientConnection.getInputStream(), https.getOutputStream());
                        ReusableThread thread = MuseProxy.getThread(cp);

                        // If no pooled thread is free, the tunnel cannot run in both directions,
                        // so the request fails as server busy.
                        if (thread == null)
                        {
                            throw new ServerBusyException(Constants.getProperty("PRODUCT_NAME") +
                                                          " is too busy at the moment and cannot service your request. " +
                                                          "Please try again later. Please contact your " + Constants.getProperty("PLATFORM_ID") +
                                                          " Proxy System administrator " +
                                                          "to increase the maximum number of simultaneous connections allowed.");
                        }

                        parentHandler.copy(https.getInputStream(), clientConnection.getOutputStream(), -1, true);
                        parentHandler.closeClient();
                        // A tunnelled connection is never kept alive after the copy ends.
                        keepAlive = false;
                    }
                    catch (InterruptedIOException e)
                    {
                    }
                    catch (SocketException e)
                    {}

                    if (handledRequest != null && reply != null &&
                        (handledRequest.getAttribute("IsInternalRequest") == null ||
                         ((String) handledRequest.getAttribute("IsInternalRequest")).equals("false")) &&
                        (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null ||
                         ((String) handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("false")) &&
                        (reply.getAttribute("MessageTargetBytesInLogged") == null ||
                         !((Boolean) reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()))
                    {
                        MuseProxy.getStatistics().log(200,
                                                      this,
                                                      "240",
                                                      parentHandler.getId(),
                                                      "" + reply.getInitialSize());
                        reply.setAttribute("MessageTargetBytesInLogged", true);
                    }
                }

                else if (reply.hasContent())
                {
                    try
                    {
                        keepAlive = processContent(usedCache, keepAlive);
                    }
                    catch (IOException e)
                    {
                        parentHandler.close();
                        throw e;
                    }
                    catch (InterruptedException e)
                    {
                        parentHandler.close();
                        keepAlive = false;
                        throw e;
                    }

                    // A body of zero length closes the client after content processing.
                    if (contentLength == 0)
                    {
                        parentHandler.closeClient();
                    }
                }
                else
                {
                    if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
                    {
                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] NO CONTENT : " + handledRequest.getURL());
                    }

                    try
                    {
                        if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
                        {
                            MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] WROTE REPLY: " + reply.toString());
                        }
                         keepAlive = reply.setKeepAlive(keepAlive);
                        
                        clientConnection.write(reply);
                    }
                    catch (SocketException e)
                    {
                        if (MuseProxy.isAlive())
                        {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
                        }
                    }

                    if (handledRequest != null && reply != null &&
                        (handledRequest.getAttribute("IsInternalRequest") == null ||
                         ((String) handledRequest.getAttribute("IsInternalRequest")).equals("false")) &&
                        (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null ||
                         ((String) handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("false")) &&
                        (reply.getAttribute("MessageTargetBytesInLogged") == null ||
                         !((Boolean) reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()))
                    {
                        MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), "" + reply.getInitialSize());
                        reply.setAttribute("MessageTargetBytesInLogged", true);
                    }
                }
            }
            else
            {
                //stop if the maximum number of reissues was reached
                if (currentReissuesCount >= retriesNumber) break;

                //decide if the reply received from the target server requires a reissue
                Reply associatedReply = null;
                Vector<HttpMessagePair> httpMessagesTrace = parentHandler.getHttpMessagesTrace();
                int i = 0;
                while(associatedReply == null && i < httpMessagesTrace.size())
                {
                    HttpMessagePair httpMessagePair = httpMessagesTrace.elementAt(i);
                    // This also compares by identity. handledRequest is a fresh clone each
                    // iteration, so only the pair recorded in this iteration can match.
                    if (httpMessagePair.getRequest() == handledRequest)
                    {
                        associatedReply = httpMessagePair.getReply();
                    }
                    i++;
                }

                // No recorded reply for this attempt means there is nothing to inspect for an
                // authentication challenge, so the loop stops with reply still null.
                if (associatedReply == null) break;
                else
                {
                    // verify if some proxy-chaining authentication schemes are employed
                    String proxyAuthenticate = associatedReply.getHeaderField("Proxy-Authenticate");
                    if (proxyAuthenticate != null)
                    {
                        //==========================
                        // proxy digest authentication
                        //==========================
                        if (proxyAuthenticate.indexOf("Digest") != -1)
                        {
                            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] Chaining with a proxy using Proxy Digest authentication and must reissue the request containing the URL: " + handledRequest.getURL());
                            // Digest needs an extra round trip, so the cap is raised from 2 to 3.
                            // currentReissuesCount is not reset, so this allows one more attempt
                            // than the default.
                            retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
                            continue;
                        }
                        //==========================
                        // proxy NTLM authentication
                        //==========================
                        else if (proxyAuthenticate.indexOf("NTLM") != -1)
                        {
                            MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] Chaining with a proxy using Proxy NTLM authentication and must reissue the request containing the URL: " + handledRequest.getURL());
                            // NTLM keeps the retry cap unchanged. The handshake relies on the
                            // connection reuse decided further up from the stored Type 2 nonce.
                            continue;
                        }
                    }

                    //==========================
                    // proxy authentication ends
                    //==========================

                    String wwwDigestValue = associatedReply.getHeaderField("WWW-Authenticate");
                    // Without a WWW-Authenticate header, the only remaining reason to reissue is
                    // gone, so the loop ends.
                    if (wwwDigestValue == null)
                        break;

                    //===========================
                    // www digest authentication
                    //===========================
                    if (wwwDigestValue.indexOf("Digest") != -1)
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] A WWW \"Digest\" authentication method has been encountered and must reissue the request containing the URL: " + handledRequest.getURL());
                        retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
                        continue;
                    }
                    //===========================
                    // www ntlm authentication
                    //===========================
                    else if (wwwDigestValue.indexOf("NTLM") != -1)
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] A WWW \"NTLM\" authentication method has been encountered and must reissue the request containing the URL: " + handledRequest.getURL());
                        continue;
                    }
                    // Challenges other than Digest or NTLM are not retried.
                    break;
                }
            }
        }

        //========================================================================================
        //close the cache file input stream of the reply
        //========================================================================================
        if (reply != null)
        {
            // The cache file stream is closed whether the reply came from the cache or was just
            // written into it.
            InputStream cacheFileInputStream = reply.getCacheFileInputStream();

            if (cacheFileInputStream != null)
            {
                cacheFileInputStream.close();
                cacheFileInputStream = null;
            }
        }

        //========================================================================================
        //close the relay associated with
        //this Handler (if there is one)
        //========================================================================================

        if (http != null)
        {
            // The relay is closed on normal exit. The early returns above leave it open.
            http.close();
        }
    }


    /**
     *  Prefixes the provided string with a standard String.
     *
     */
    private String urlMessage(Request handledRequest)
    {
        // This returns an empty string for a missing request or URL, so log prefixes can always be
        // concatenated.
        if (handledRequest == null) return "";

        String url = handledRequest.getURL();
        if (url == null)
            url = "";
        else
            url = "Processing the request with the URL [" + url + "] generated: ";
        return url;
    }


    /**
     *
     * Apply all the RequestFilters to the handled request, stopping if a fatal error is encountered.
     * Marks the request for redirect if required.
     *
     */
    private void filterRequest() throws FilterException
    {
        // The filters run in list order and stop once any filter sets FatalErrorEncountered to
        // "true".
        for (int i = 0; i < filterList.length && (handledRequest.getAttribute("FatalErrorEncountered") == null || !((String)handledRequest.getAttribute("FatalErrorEncountered")).equals("true")); i++)
        {

            if (filterList[i] instanceof RequestFilter)
            {
                ((RequestFilter) filterList[i]).filter(handledRequest);
            }
        }

        // if a redirect is required, set the Location and the Reason accordingly
        if ((handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") != null && ((String)handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("true")) ||
                (handledRequest.getAttribute("RequireRedirectToOriginalSite") != null && ((String)handledRequest.getAttribute("RequireRedirectToOriginalSite")).equals("true")))
        {
            handledRequest.setAttribute("Location", handledRequest.getURL());
            if (handledRequest.getAttribute("Reason") == null) handledRequest.setAttribute("Reason", "REDIRECT");
        }

        String requestNavigationSession = handledRequest.getNavigationSessionID();
        if (requestNavigationSession != null)
        {
            boolean requireInternalRedirect = false;
            if (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") != null && ((String)handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("true")) requireInternalRedirect = true;
            MuseProxy.getStatistics().log(200, this, "212", getParentHandler().getId(), requestNavigationSession, "" + requireInternalRedirect);
        }
    }

    /**
     * Apply all the ReplyFilters to the reply.
     *  - If a Filter marks the request for reissue then the reply attribute will be set to null.
     *
     */
    private void filterReply() throws FilterException
    {
        // The flag is reset so that only a filter in this pass can request a reissue.
        reply.setAttribute("MustReissueTheRequest", "false");

        for (int i = 0; i < filterList.length; i++)
        {
            if (filterList[i] instanceof ReplyFilter)
            {
                ((ReplyFilter) filterList[i]).filter(reply);
            }
        }

        if (reply.getAttribute("MustReissueTheRequest") != null && ((String)reply.getAttribute("MustReissueTheRequest")).equals("true"))
        {
            // A null reply tells the retry loop to reissue the request.
            reply = null;
        }

        NavigationSession session = handledRequest.getNavigationSession();

        if (session != null && session.getProperty("RefererUsageCounts", true) != null)
        {
            int refererUsageCounts = 0;

            try
            {
                refererUsageCounts = ((Integer)session.getProperty("RefererUsageCounts", true)).intValue();
            }
            catch (Throwable t) {}

            // The counter moves from 0 to 1 only on a reply that is not a 3xx redirect. A reissue,
            // with its null reply, leaves it at 0.
            if (refererUsageCounts == 0)
            {
                //if the reply is not a redirect 
                if (reply != null)
                {
                    String codeString = "" + reply.getStatusCode();
                    if (codeString.length() > 0 && codeString.charAt(0) != '3')
                    {
                        session.setProperty("RefererUsageCounts", new Integer(1));
                    }
                }

            }
        }
    }

    /**
     * Move the reply content from the target to the Client, filtering it if needed.
     *
     * @return boolean telling if the connection is kept alive.
     *
     */
    private boolean processContent(boolean usedCache, boolean keepAlive) throws IOException, InterruptedException, ServerBusyException
    {
        boolean chunked = false;
        Handler parentHandler = getParentHandler();

        // A reply without content never keeps the connection alive through this path.
        if (!reply.hasContent())
        {
            return false;
        }

        InputStream in;

        if (reply.containsHeaderField("Transfer-Encoding") && reply.getTransferEncoding().equals("chunked"))
        {
            in = parentRequestHandler.readChunkedTransfer(reply, reply.getContent());
            contentLength = parentHandler.getTotalBytes();
            chunked = true;
        }
        else
        {
            in = reply.getContent();
        }

        if (in == null)
        {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] No inputstream.");
            return false;
        }

        in = new BufferedInputStream(in);

        // When filtering changes the body, Content-Length is dropped and keep-alive is turned off,
        // unless KEEP_ALIVE is enabled.
        if (contentNeedsFiltration())
        {
            //the filtering changes the content, so the original "Content-Length" cannot be kept
            //unless the "KEEP_ALIVE" option is enabled

            if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE"))
            {
                keepAlive = reply.setKeepAlive(keepAlive);
            }
            else
            {
                reply.removeHeaderField("Content-Length");
                keepAlive = false;
            }

            //let the filters process the incoming stream
            try
            {
                OutputStream os = null;
                // Writes to the client are serialized on the parent handler.
                synchronized (parentHandler)
                {
                    os = parentHandler.getClient().getOutputStream();
                    // A chunked body has already been decoded, so it is not monitored again.
                    filter(in, os, contentLength, !chunked);
                }
            }
            finally
            {
                if (handledRequest != null && reply != null &&
                    (handledRequest.getAttribute("IsInternalRequest") == null ||
                     ((String) handledRequest.getAttribute("IsInternalRequest")).equals("false")) &&
                    (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null ||
                     ((String) handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("false")) &&
                    (reply.getAttribute("MessageTargetBytesInLogged") == null ||
                     !((Boolean) reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()))
                {
                    MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), "" + reply.getInitialSize());
                    reply.setAttribute("MessageTargetBytesInLogged", true);
                }
            }
            if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
            {
                MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] WROTE REPLY: " + reply.toString());
            }
            return keepAlive;
        }
        else
        {
            try
            {
                if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
                {
                    MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] WROTE REPLY: " + reply.toString());
                }
                parentHandler.getClient().write(reply);
            }
            catch (IOException e)
            {
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
            }

            // Once the headers are written, a reply without content needs no body copy and does
            // not keep the connection alive.
            if (!reply.hasContent())
            {
                if (handledRequest != null && reply != null &&
                    (handledRequest.getAttribute("IsInternalRequest") == null ||
                     ((String) handledRequest.getAttribute("IsInternalRequest")).equals("false")) &&
                    (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null ||
                     ((String) handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("false")) &&
                    (reply.getAttribute("MessageTargetBytesInLogged") == null ||
                     !((Boolean) reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()))
                {
                    MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), "" + reply.getInitialSize());
                    reply.setAttribute("MessageTargetBytesInLogged", true);
                }
                return false;
            }

            keepAlive = reply.setKeepAlive(keepAlive);
            try
            {
                parentHandler.copy(in, clientConnection.getOutputStream(), contentLength, true);
            }
            catch (SocketException e)
            {
                // A client disconnect is reported with a fixed message and the original stack
                // trace.
                SocketException se = new SocketException(CLIENT_ABORTED_CONNECTION);
                se.setStackTrace(e.getStackTrace());
                throw se;
            }
            finally
            {
                if (handledRequest != null && reply != null && (handledRequest.getAttribute("IsInternalRequest") == null || ((String) handledRequest.getAttribute("IsInternalRequest")).equals("false")) && (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || ((String) handledRequest.getAttribute("RequireRedirectAfterFiltersApplied")).equals("false")) && (reply.getAttribute("MessageTargetBytesInLogged") == null || !((Boolean) reply.getAttribute("MessageTargetBytesInLogged")).booleanValue()))
                {
                    MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), "" + reply.getInitialSize());
                    reply.setAttribute("MessageTargetBytesInLogged", true);
                }
            }
        }
        return keepAlive;
    }

    /**
     * This method returns 'true' if the reply of the request should be cached: the request must have a
     * navigation session that uses no upstream proxy.
     *
     * @param request - the request whose reply we want to be cached
     * @return a boolean telling if the reply should be cached
    */
    private boolean shouldBeCached(Request request)
    {
	NavigationSession navigationSession = request.getNavigationSession();

        if (navigationSession == null) return false;

        //the HTTP message should not be cached if it uses an upstream Proxy(chaining)

        String proxyHost = (String) navigationSession.getProperty("PROXY_HOST", true);

        // A navigation session with a non-empty PROXY_HOST means an upstream proxy is used, so the
        // reply is not cached.
        if (proxyHost != null && (proxyHost == null || proxyHost.length() != 0)) return false;

        return true;
    }

    /**
     * Apply all ContentFilters to the given input and write the result to the given output.
     *
     * @param in - the input stream to read from
     * @param out - the output stream to write to
     * @param length - the amount of data to read from in and filter
     * @param monitored - whether the transfer is monitored
     *
     */
    private void filter(InputStream in, OutputStream out, int length, boolean monitored) throws IOException, ServerBusyException
    {
        InputObjectStream inputObjects = new InputObjectStream();
        SourceObjectStream source = new SourceObjectStream(inputObjects);

        Handler parentHandler = getParentHandler();

        // One pooled thread runs the source. A chain with N filters that need to run needs N+1
        // threads.
        ReusableThread sourceThread = MuseProxy.getPool().get();
        if (sourceThread == null)
        {
           throw new ServerBusyException(Constants.getProperty("PRODUCT_NAME") +
                                              " is too busy at the moment and cannot service your request. " +
                                              "Please try again later. Please contact your " + Constants.getProperty("PLATFORM_ID") +
                                              " Proxy System administrator " +
                                              "to increase the maximum number of simultaneous connections allowed.");

        }
        sourceThread.setName("ObjectStream Source(" + parentHandler.getSocket().getInetAddress().getHostAddress() + ") [connection.id=" + parentHandler.getId() + "] ");

        //collect the threads first, so they can be released if not all of them are available
        Vector<ReusableThread> collectedThreads = new Vector<ReusableThread>();
        Vector<Runnable> collectedRunnables = new Vector<Runnable>();
        boolean serverTooBusy = false;

        // Each filter that needs to run reads from the previous stage and writes to a new stage.
        // inputObjects moves forward along the chain, so the last stage feeds the response.
        for (int i = 0; i < filterList.length; i++)
        {
            if (filterList[i] instanceof ContentFilter)
            {
                ContentFilter filter = (ContentFilter) filterList[i];
                if (filter.needsFiltration(handledRequest, reply))
                {
                    OutputObjectStream outputObjects = new OutputObjectStream();
                    InputObjectStream nextInputObjects = new InputObjectStream(outputObjects);

                    filter.setInputObjectStream(inputObjects);
                    filter.setOutputObjectStream(outputObjects);
                    ReusableThread rt = MuseProxy.getPool().get();
                    if (rt == null)
                    {
                        serverTooBusy = true;
                        break;
                    }
                    else
                    {
                        collectedThreads.add(rt);
                        collectedRunnables.add(filter);

                        inputObjects = nextInputObjects;//swap
                    }
                }
            }
        }
        // If any thread is missing, all threads taken so far are returned to the pool before
        // failing. This way threads are never held by a chain that will not run.
        if (serverTooBusy)
        {
            MuseProxy.getPool().put(sourceThread);
            for (int i = 0; i < collectedThreads.size(); i++)
            {
               MuseProxy.getPool().put(collectedThreads.get(i));
            }
            throw new ServerBusyException(Constants.getProperty("PRODUCT_NAME") +
                                          " is too busy at the moment and cannot service your request. " +
                                          "Please try again later. Please contact your " + Constants.getProperty("PLATFORM_ID") +
                                          " Proxy System administrator " +
                                          "to increase the maximum number of simultaneous connections allowed.");
        }
        else
        {
            //register the Runnables
            for (int i = 0; i < collectedThreads.size(); i++)
            {
               collectedThreads.get(i).setRunnable(collectedRunnables.get(i));
            }
        }
        //the threads now hold all their Runnable objects
        //clearing the interim collections
        collectedThreads = null;
        collectedRunnables = null;

        source.setSourceInputStream(in);
        source.setSourceLength(length);
        // start the filter chain
        sourceThread.setRunnable(source);

        // This blocks until the last stage is drained to the client.
        parentHandler.sendResponse(inputObjects, out, monitored);

        source.close();
        inputObjects = null;
        source = null;
    }

    /**
    * Tell whether or not the content needs a filter applied to it.
    *
    * <P>If the content does not need to be filtered, this avoids
    * the extra processing of the filter chain.
    */
    private boolean contentNeedsFiltration()
    {
        // Only ContentFilters matter here. The result is true when at least one of them needs to
        // run for this request and reply.
        for (int i = 0; i < filterList.length; i++)
        {
            if (filterList[i] instanceof ContentFilter)
            {
                ContentFilter filter = (ContentFilter) filterList[i];
                if (filter.needsFiltration(handledRequest, reply))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clones(creates a copy) the web module.
     *
     * @return the clone of the current web module
     * @exception CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        WebModuleRewrittenRequest webModule = (WebModuleRewrittenRequest)super.clone();
        return webModule;
    }

    /**
     * Specifies the value of the jaasContext.
     *
     * @param jaasContext - the new value of the jaasContext
     */
    public void setJaasContext(String jaasContext)
    {
        this.jaasContext = jaasContext;
    }

    /**
     * Specifies the value of the jaasUserGroup(to which the users belong).
     *
     * @param jaasUserGroup - the new value of the jaasUserGroup.
     */
    public void setJaasUserGroup(String jaasUserGroup)
    {
        this.jaasUserGroup = jaasUserGroup;
    }

    /**
     * Specifies the value of the defaultJaasUserName.
     *
     * @param defaultJaasUserName - the new value of the defaultJaasUserName
     */
    public void setDefaultJaasUserName(String defaultJaasUserName)
    {
        this.defaultJaasUserName = defaultJaasUserName;
    }

    /**
     * Specifies the value of the defaultJaasUserPassword.
     *
     * @param defaultJaasUserPassword - the new value of the defaultJaasUserPassword
     */
    public void setDefaultJaasUserPassword(String defaultJaasUserPassword)
    {
        this.defaultJaasUserPassword = defaultJaasUserPassword;
    }

    /**
     * Returns a flag telling if an authenticated user UID must be logged or not.
     *
     * @return true if an authenticated user UID must be logged, false otherwise
     */
    public boolean isLogUID()
    {
        return logUID;
    }

    /**
     * Specifies the value of the logUID flag.
     *
     * @param logUID - the new value of the logUID flag
     */
    public void setLogUID(boolean logUID)
    {
        this.logUID = logUID;
    }

    /**
     * Returns the JAAS context.
     */
    public String getJAASContext()
    {
        return jaasContext;
    }

    /**
     * Returns the JAAS user group.
     */
    public String getJAASUserGroup()
    {
        return jaasUserGroup;
    }

    /**
     * Returns the default JAAS user name.
     */
    public String getDefaultJAASUserName()
    {
        return defaultJaasUserName;
    }

    /**
     * Returns the default JAAS user password.
     */
    public String getDefaultJAASUserPassword()
    {
        return defaultJaasUserPassword;
    }

    /**
     * @see com.soldetix.muse.proxy.handler.web.context.WebModule#verifyMuseProxySerial()
     */
    @Override
    protected boolean verifyMuseProxySerial() throws Exception
    {
        // Both the life span and the upgrade must be valid. Otherwise a Not Found reply is sent
        // and false is returned.
        if(MuseProxy.getMuseProxySerial().isLifeSpanValid() && MuseProxy.getMuseProxySerial().isUpgradeValid())
        {
            return true;
        }
        else
        {
           reply = constructNotFoundErrorReply(handledRequest.getURL());
           String errorMessage = "";
           if (!MuseProxy.getMuseProxySerial().isLifeSpanValid())
           {
                errorMessage = "The Serial Number is out of its validity interval.";
           }
           else if (!MuseProxy.getMuseProxySerial().isUpgradeValid())
           {
                // Life span is checked first, so only one reason is logged.
                errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
           }

           MuseProxy.log(1, this,
                         "[connection.id=" + getParentHandlerId() + "] " + errorMessage + " Returning a \"404 Not Found\" response to Client.");
           getParentHandler().setReply(reply);
           markReplyForSending(reply);
        }
        return false;
    }

    /**
     * Gets the configured mode for the target connection. Default return type is false(do not use keep alive)
     */
    public boolean getTargetKeepAlive()
    {
        boolean result = false;

        try
        {
            // Any error reading the option leaves reuse of target connections off.
            result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
        }
        catch ( Exception ex )
        {
        }

        return result;
    }


    public static void main(String args[]){
      try
      {
		  String loc = "http://www.sample-site.example/caleamea/aici";
	   long st = System.nanoTime();
	   for (int i=0; i< 10000; i++)
	   {
	       if (loc.startsWith("/", 1)) {}
       }
		   long en = System.nanoTime();
		   System.out.println("took:" + (en-st));
	}
	catch (Exception ex)
	{
	   ex.printStackTrace();
		 try {
             URL proxyURL;


		     proxyURL = new URL("http://" + "proxy.sample-host.example:443");

		     int initPort = proxyURL.getPort();

			  System.out.println("port:" + initPort);
		 }
		 catch (java.net.MalformedURLException e) {
		     e.printStackTrace();
		 }
	}
  }
}
