/*
 * Relays requests to a SAML service running in a local servlet engine and passes its replies back
 * to the client through a SAML content filter. process first calls transformRewrittenRequest,
 * which answers 503 when the servlet engine option is off, when a request without admin rights or
 * a valid token matches an admin-only pattern, or when no port is set. Otherwise it points the URL
 * at the local port. processNavigationRequest then retries on fresh clones of that request, sends
 * each one, and either streams the reply body through filter on pooled threads or writes a
 * header-only reply after rewriting its Location. The reply, handledRequest, keepAlive and
 * contentLength fields carry per-request state between these methods, and process hands keepAlive
 * to the parent request handler at the end.
 */
package com.soldetix.muse.proxy.handler.web.context.application;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Connection;
import com.soldetix.muse.proxy.core.ContentFilter;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.HttpMessagePair;
import com.soldetix.muse.proxy.core.HttpRelay;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.RelaysCreator;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationToken;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextMetadata;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebContextAdministrator;
import com.soldetix.muse.proxy.handler.web.context.root.WebModuleSAMLLoaderXml;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;
import com.soldetix.muse.proxy.io.SourceObjectStream;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Per-request state lives in instance fields that the methods below read and overwrite in turn, so
 * the methods rely on process being the entry point that sets them up in order.
 */
public class WebModuleSAML extends WebModule
{
	/**
	 * Error message when client closes the connection without reading all response.
	 */
	protected final static String CLIENT_ABORTED_CONNECTION = "The Client(browser) closed the connection without reading all the response.";

	/**
	 * Whether the client connection is kept alive after the current reply.
	 */
	protected boolean keepAlive = false;

	/**
	 * The content-length header for this message
	 */
	private int contentLength = -1;

	/**
	 * The connection to the client
	 */
	private Client clientConnection = null;

	/**
	 * The JAAS context
	 */
	protected String jaasContext;

	/**
	 * The JAAS user group.
	 */
	protected String jaasUserGroup;

	/**
	 * The default JAAS user name.
	 */
	protected String defaultJaasUserName = null;

	/**
	 * The default JAAS user password.
	 */
	protected String defaultJaasUserPassword = null;

	/**
	 * The name of the administrator's user name parameter
	 */
	public String USER_NAME_PARAMETER = "_rwpLogonUserName";

	/**
	 * The name of the administrator's password parameter
	 */
	public String USER_PASSWORD_PARAMETER = "_rwpLogonUserPassword";

	/**
	 * Upper bound on loop iterations in processNavigationRequest; a Digest challenge raises the
	 * bound to MAXIMUM_RETRIES_NUMBER_FOR_DIGEST during the same request.
	 */
	public static final int MAXIMUM_RETRIES_NUMBER = 2;

	/**
	 * The maximum number of requests sent to the target server when
	 * a Digest authentication is encountered.
	 */
	public static final int MAXIMUM_RETRIES_NUMBER_FOR_DIGEST = 3;

	/**
	 * Compiled regexes filled through addAdminPath and tested against the request path by
	 * matchAdminPath; requests that match them need the admin role or a valid access token.
	 */
	protected List<Pattern> adminPaths = null;

	//---------------------------------------------------------------------------

	public WebModuleSAML(WebContext parentContext)
	{
		super(parentContext);
		adminPaths = new ArrayList<Pattern>();
		// Installs the XML loader bound to this module; the admin path list is created first so it
		// exists before any path is added.
		this.setWebModuleLoaderXml(new WebModuleSAMLLoaderXml(this));
	}

	/**
	 * Compiles and stores one admin path regex; an invalid pattern is logged and skipped rather
	 * than thrown, so the remaining paths can still be added.
	 */
	public void addAdminPath(String regex)
	{
		try
		{
			adminPaths.add(Pattern.compile(regex));
		}
		catch(Throwable t)
		{
			MuseProxy.log(ICELog.ERROR, this, "Cannot add the path ["+regex+"] to ADMIN_PATHS for protection. Reason: " + MuseProxyServerUtils.getStackTrace(t));
		}
	}

	/**
	 * Uses matches(), so a pattern must cover the whole URL: "/admin/.*" accepts "/admin/x" but
	 * not "/x/admin/y". A null URL or an empty pattern list yields false.
	 */
	public boolean matchAdminPath(String url)
	{
		if(url == null) return false;
		for(Pattern p : adminPaths)
		{
			if(p.matcher(url).matches()) return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------

	/**
	 * Processes a message that relays as a request/response pair of messages.
	 *
	 * @exception  Exception
	 */
	protected void process() throws Exception
	{
		// One-element array used as an out parameter so transformRewrittenRequest can hand back
		// its error text along with its boolean result.
		String[] message = new String[1];
		if (!transformRewrittenRequest(message)) // special handling of a rewritten request
		{
			// Fallback text for a false result that left no message.
			if (message[0] == null)
			{
				message[0] = "Sorry, this link cannot be interpreted by " + Constants.getProperty("PRODUCT_ID") + " at the present time.";
			}
			reply = constructErrorReply(503, message[0]);

			// The reply goes through the parent handler and is read back, so the field holds
			// whatever the handler keeps; the same pattern recurs after every reply assignment
			// below.
			this.getParentHandler().setReply(reply);
			reply = this.getParentHandler().getReply();

			markReplyForSending(reply);
			// This early return happens outside the try block, so the finally block that passes
			// keepAlive to parentRequestHandler does not run on this path.
			keepAlive = false;
			return;
		}
		try
		{
			processNavigationRequest();
		}
		finally
		{
			// Runs even when processNavigationRequest throws, so the parent request handler always
			// receives the last keepAlive value computed.
			parentRequestHandler.setKeepAlive(keepAlive);
		}
	}

	/**
	 * Stores the original URL as the "RequestedLocation" request attribute, checks the
	 * access to administrator-only paths and redirects the request to the local
	 * servlet engine port.
	 *
	 * @param   message a one element array receiving the error message on failure
	 * @return  true if the request was transformed, false otherwise
	 */
	protected boolean transformRewrittenRequest(String[] message)
	{
		// Boolean.valueOf accepts only "true" ignoring case; a missing or any other value disables
		// the module.
		if (!Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED")))
		{
			message[0] = "The Single Sign-on component is not active.";
			return false;
		}
		handledRequest.setAttribute("RequestedLocation", handledRequest.getURL());

		String requestURL = handledRequest.getURL();

		// A session with admin rights or a valid token gets "Rwp-Role: admin"; other requests have
		// any client-sent Rwp-Role header removed and are refused on admin paths.
		if(!hasAdminRole() && !hasAccessToken())//resource request
		{
			handledRequest.removeHeaderField("Rwp-Role");
			if(matchAdminPath(requestURL)) //check for allowed paths from view point of only the system administrator
			{
				message[0] = "This URL is only needed for the system administrator.";
				return false;
			}
		}
		else
		{
			handledRequest.setHeaderField("Rwp-Role","admin");
		}

		int port = MuseProxy.getOptions().getInteger("JETTY_PORT");
		// A zero or negative port means the local engine is not configured, so the request is
		// refused.
		if (port <= 0)
		{
			message[0] = "Sorry, this link cannot be interpreted by " + Constants.getProperty("PRODUCT_ID") + " at the present time.";
			return false;
		}
		String nativeSiteURL = "http://" + HttpSocketFactory.localhost + ":" + port + requestURL;
		handledRequest.setURL(nativeSiteURL);
		return true;
	}

	/**
	 * Processes the request for this handler (i.e. a navigation message).
	 *
	 * @exception  Exception
	 */
	protected void processNavigationRequest() throws Exception
	{
		/* Initialise from Handler. */
		clientConnection = this.getParentHandler().getClient();
		Handler parentHandler = this.getParentHandler();
		// The parent handler is also passed as the owner when relays send and receive.
		Object owner = parentHandler;
		HttpRelay http = null;

		handledRequest.setAuthorized(true); // authentication removed from Muse Proxy

		boolean usedCache = false;
		// Cleared so the later lookup of authentication challenges sees only request/reply pairs
		// from this call.
		parentHandler.getHttpMessagesTrace().clear();

		// The number of retries is increased for Digest authentication.
		int retriesNumber            = MAXIMUM_RETRIES_NUMBER;
		// Counts attempts. It goes up before every send, including SocketException and
		// retry-request recoveries.
		int currentReissuesCount     = 0;
		// Starts from TARGET_KEEP_ALIVE and becomes false after a RetryRequestException, so later
		// attempts do not reuse a pooled connection.
		boolean allowReusingConnection = this.getTargetKeepAlive();
		// The rewritten request is kept untouched, so each attempt clones it again instead of
		// reusing headers changed by an earlier attempt.
		Request savedRequest = handledRequest;
		// The loop ends once reply is non-null, so each "continue" taken after a reply is set ends
		// it. With the default bound of 2, two socket failures in a row leave the loop with reply
		// still null.
		while (reply == null && currentReissuesCount < retriesNumber)
		{
			// Each attempt works on a fresh clone of the original request.
			handledRequest = savedRequest.clone();
			handledRequest.setAuthorized(true); // authentication removed from Muse Proxy
			currentReissuesCount++;
			usedCache = false;

			boolean secure = false; //this is never case for this webapp

			// Client keep-alive is honoured only when the global KEEP_ALIVE option is on;
			// otherwise the client connection is closed after this reply.
			if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE"))
			{
				keepAlive = handledRequest.wantsKeepAlive();
			}
			else
			{
				keepAlive = false;
			}

			try
			{
				// An "https" value (any case) in the protocol attribute selects the decrypted
				// HTTPS relay; anything else, including a missing attribute, selects plain HTTP.
				if (!secure && !"https".equalsIgnoreCase((String) handledRequest.getAttribute(Constants.getProperty("MUSE_PROTOCOL_KEYWORD"))))
				{
					http = parentHandler.updateHttpRelay(RelaysCreator.createHttpRelayNP(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
				}
				else
				{
					http = parentHandler.updateHttpRelay(RelaysCreator.createHttpsDecryptedRelayNP(owner, handledRequest, parentHandler.getServer(), allowReusingConnection));
				}
			}
			catch (IOException e)
			{
				// Failure to open a connection to the local engine ends the request with a 503 and
				// closes the client connection.
				reply = constructErrorReply(503, "The Single Sign-on component is not active.");

				this.getParentHandler().setReply(reply);
				reply = this.getParentHandler().getReply();

				markReplyForSending(reply);
				MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
				keepAlive = false;
				return;
			}

			// No relay and no reply means nothing can be sent, so a 503 is returned instead.
			if (http == null && reply == null)
			{
				reply = constructErrorReply(503, "Sorry, this link cannot be interpreted by " + Constants.getProperty("PRODUCT_ID") + " at the present time.");

				this.getParentHandler().setReply(reply);
				reply = this.getParentHandler().getReply();

				markReplyForSending(reply);
				keepAlive = false;
				return;
			}

			try
			{
				if (http != null)
				{
					// A reused connection may still carry byte-counting listeners from an earlier
					// exchange; they are removed before this one.
					if(http instanceof Connection)
					{
						((Connection) http).removeCountingInputStreamListeners();
					}
					// Hop-by-hop headers are not relayed to the target server.
					handledRequest.removeHopByHopHeaders();

					if(http instanceof Connection)
					{
						((Connection) http).setLocalServerIpAddress(parentHandler.getServerIP());
					}

					// An empty Accept-Encoding value asks the target server for unencoded content.
					if(handledRequest.containsHeaderField("Accept-Encoding"))
					{
						handledRequest.getHeaderField("Accept-Encoding");
						handledRequest.setHeaderField("Accept-Encoding","");
					}

					// Tells the local engine which protocol the client used, since the relay
					// itself always speaks plain HTTP to localhost.
					handledRequest.setHeaderField("X-Forwarded-Proto", MuseProxyServerUtils.getProtocolForRequest(handledRequest));

					/** SEND the request to the target server - processing Request objects **/
					http.sendRequest(owner, handledRequest);
					// The read timeout is set after sending, so it governs waiting for the reply;
					// expiry shows up as the SocketTimeoutException handled below.
					if (http instanceof Http)
					  ((Http)http).setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));

					// Statistics are logged only for requests not marked internal and not awaiting
					// a post-filter redirect; a missing attribute counts as "false".
					boolean log = false;
					if (handledRequest != null
			        && (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false"))
			        && (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false")))
					{
						log = true;
					}
					try
					{
						/** RECEIVE the reply from the target server **/
						reply = http.recvReply(owner, handledRequest);
						if (log)MuseProxy.getStatistics().log(200, this, "220", parentHandler.getId(), handledRequest.getFinalSize()+"", handledRequest.getCommand(), handledRequest.getProtocol(),handledRequest.getURL());
						this.getParentHandler().setReply(reply);
						reply = this.getParentHandler().getReply();
						if(reply != null)
						{
							// Marks the reply's bytes as not yet counted, so the byte statistic at
							// the end is logged once per reply.
							reply.setAttribute("MessageTargetBytesInLogged",false);
							if (handledRequest != null
					            && (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false"))
					            && (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false")))
							{
								MuseProxy.getStatistics().log(200, this, "230", parentHandler.getId(), reply.getInitialSize()+"", reply.getStatusCode()+"");
							}
						}
						// Records the pair so the authentication retry logic below can find this
						// attempt's reply by the identity of handledRequest.
						parentHandler.addHttpMessagePair(new HttpMessagePair(handledRequest, reply));
					}
					catch (SocketTimeoutException e)
					{
						// A target read timeout becomes a 504 and ends the request without
						// retrying.
						reply = constructErrorReply(504, Constants.getProperty("PRODUCT_NAME")+"SAML SP Component is not responsive.");

						this.getParentHandler().setReply(reply);
						reply = this.getParentHandler().getReply();

						markReplyForSending(reply);
						MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
						keepAlive = false;
						return;
					}
					// Recover from a broken persistent connection.
					catch (SocketException se)
					{
						// A broken connection is closed and cleared from the handler; reply stays
						// null, so the loop tries again on a new clone while attempts remain.
						MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(se));
						// Recover by relaying request to host again.
						http.close();
						http = parentHandler.updateHttpRelay(null);
						continue;
					}
					catch (InterruptedIOException e)
					{
						// SocketTimeoutException is a subclass of InterruptedIOException but is
						// caught first above, so this branch handles the other interrupted reads
						// the same way as a socket error.
						MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
						// Recover by relaying request to host again
						http.close();
						http = parentHandler.updateHttpRelay(null);
						continue;
					}
				}
			}
			catch(RetryRequestException e)
			{
				// A retry request disables connection reuse and clears the reply, so the next
				// iteration opens a fresh connection.
				if (MuseProxy.getLog() != null)
					if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
				{
					MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
				}
				http.close();
				http = parentHandler.updateHttpRelay(null);
				allowReusingConnection = false;
				reply = null;

				this.getParentHandler().setReply(reply);
				reply = this.getParentHandler().getReply();
				continue;
			}
			catch (Exception e)
			{
				// Any other failure becomes a 503 carrying the exception message and ends the
				// request.
				reply = constructErrorReply(503, e.getMessage());

				this.getParentHandler().setReply(reply);
				reply = this.getParentHandler().getReply();

				markReplyForSending(reply);
				MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
				keepAlive = false;
				return;
			}
			// A reply without headers gets an HTML content type guessed from the URL, e.g.
			// ".../login.htm" or ".../sso/".
			if (reply != null && reply.headerCount() == 0)
			{
				String url = handledRequest.getURL();
				if (url.endsWith("/") || url.endsWith(".html") || url.endsWith(".htm"))
				{
					reply.setHeaderField("Content-Type", "text/html");
				}
			}

			MuseProxy.getMonitor().update(parentHandler);

			if (reply != null)
			{
				// setKeepAlive returns the keep-alive state the reply actually supports, which
				// replaces the client's wish.
				keepAlive = reply.setKeepAlive(keepAlive);
				parentHandler.setCurrentLength(-1);
				contentLength = -1;

				try
				{
					// A missing or non-numeric Content-Length makes parseInt throw, leaving
					// contentLength at -1 (unknown length).
					contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
				}
				catch (NumberFormatException e) { }

				parentHandler.setTotalBytes(contentLength);

				MuseProxy.getMonitor().update(this.getParentHandler());

				// The "Server" header is replaced by the configured server token,
				// or removed when server tokens are not enabled.
				String server = reply.getHeaderField("Server");
				String st = MuseProxy.getOptions().getString("SERVER_TOKENS");
				// A Server header that differs from the configured token is replaced by the token
				// when tokens are enabled and set, and removed otherwise. A matching or absent
				// header is left alone.
				if (server != null && !server.equals(st))
				{
					Boolean ste = (Boolean) MuseProxy.getOptions().get("SERVER_TOKENS_ENABLED");
					if(ste != null && ste && st != null) reply.setHeaderField("Server", st);
					 else reply.removeHeaderField("Server");
				}

				/*
					This part is in charge for insert custom headers to the server reply
				*/
				addCustomHeadersToReply(reply);

				//fix for now on applications that use the reply header "Strict-Transport-Security"
				if(reply != null) reply.removeHeaderField("Strict-Transport-Security");

				// The reply content is filtered and written to the client.
				if (reply.hasContent())
				{
					try
					{
						keepAlive = processContent(usedCache, keepAlive);
					}
					// Need to handle socket error.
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
					// A body declared with zero length closes the client connection after it is
					// written.
					if(contentLength == 0) parentHandler.closeClient();
					continue;
				}

				// A Location on the client's own host or on a configured server name gets
				// _rwpForceNonNavigationManagerRequest=true appended. "/saml/acs?x=1" becomes
				// "/saml/acs?x=1&_rwpForceNonNavigationManagerRequest=true", and a Location on
				// another host stays unchanged.
				String location = reply.getHeaderField("Location");
				if (location != null)
				{
					try
					{
						URL tmpUrl = null;
						String reqHost = handledRequest.getHeaderField("Host");
						String base = MuseProxyServerUtils.getProtocolForRequest(handledRequest) + "://" + reqHost;
						// Only locations starting with "/" are resolved against the request's
						// protocol and Host; any other relative form makes new URL throw and falls
						// into the catch branch.
						if(location.startsWith("/")) tmpUrl = new URL(new URL(base), location);
						 else tmpUrl = new URL(location);

						Set<String> pFQDNs = (Set<String>) MuseProxy.getOptions().get("SERVER_NAMES_SET");
						if( tmpUrl.getHost().equals(reqHost) || (pFQDNs != null && pFQDNs.contains(tmpUrl.getHost())))
						{
							if(tmpUrl.getQuery() != null) location += "&"+ "_rwpForceNonNavigationManagerRequest"+"="+ "true";
							else if(location.endsWith("?")) location += "_rwpForceNonNavigationManagerRequest"+"="+ "true";
							 else location += "?"+ "_rwpForceNonNavigationManagerRequest"+"="+ "true";
						}
					}
					catch(Exception me) // the location could not be parsed as a URL
					{
						// An unparseable location always gets the parameter appended with "?",
						// whatever it already contains.
						location += "?"+ "_rwpForceNonNavigationManagerRequest"+"="+ "true";
					}

					reply.setHeaderField("Location", location);
				}

				if (MuseProxy.getLog() != null)
				{
					if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
					{
						MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] NO CONTENT : " + handledRequest.getURL());
					}
				}
				// There is no content associated to this reply so just write out the headers and reply
				try
				{
					if (MuseProxy.getLog() != null)
					{
						if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
						{
							MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] WROTE REPLY: " + reply.toString());
						}
					}
					// The effective keep-alive is computed again just before the headers are
					// written to the client.
					keepAlive = reply.setKeepAlive(keepAlive);

					clientConnection.write(reply);
				}
				catch (SocketException e)
				{
					// A client disconnect while writing headers is logged only while the proxy is
					// running and is not rethrown.
					if(MuseProxy.isAlive()) MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + urlMessage(handledRequest) + MuseProxyServerUtils.getStackTrace(e));
				}

				// Logs the reply's byte count only if processContent or an earlier pass has not
				// already done so; the attribute acts as a once-only flag.
				if (handledRequest != null && reply != null
		        && (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false"))
		        && (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false"))
				    && ( reply.getAttribute("MessageTargetBytesInLogged") == null || (reply.getAttribute("MessageTargetBytesInLogged") != null && !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue())) )
				{
					MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), reply.getInitialSize()+"");
					reply.setAttribute("MessageTargetBytesInLogged",true);
				}

				continue;
			}

			// Reached only when this attempt produced no reply; once the attempt bound is used up,
			// no authentication retry is tried.
			if (currentReissuesCount >= retriesNumber) // we have already reissued the request
			{
				break;
			}
			Reply associatedReply = null;
			Vector<HttpMessagePair> httpMessagesTrace = parentHandler.getHttpMessagesTrace();
			// Matches by reference, so only the pair recorded for this attempt's clone is found.
			for (int i = 0; ((associatedReply == null) && (i < httpMessagesTrace.size())); i++)
			{
				HttpMessagePair httpMessagePair = httpMessagesTrace.elementAt(i);
				if ((httpMessagePair.getRequest() == handledRequest))
				{
					associatedReply = httpMessagePair.getReply();
				}
			}
			if (associatedReply == null)
			{
				break;
			}
			String proxyAuthenticate;
			// A proxy Digest challenge raises the bound to 3 and tries again. An NTLM challenge
			// tries again within the current bound.
			if ((proxyAuthenticate = associatedReply.getHeaderField("Proxy-Authenticate")) != null)
			{
				if (proxyAuthenticate.indexOf("Digest") != -1)    // Chaining with a proxy using Digest authentication
				{
					MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] " + "Chaining with a proxy using Proxy Digest authentication and must reissue the request containing the URL: " + handledRequest.getURL());
					retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
					continue;
				}
				else if (proxyAuthenticate.indexOf("NTLM") != -1) // Chaining with a proxy using NTLM authentication
				{
					MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] " + "Chaining with a proxy using Proxy NTLM authentication and must reissue the request containing the URL: " + handledRequest.getURL());
					continue;
				}
			}
			String wwwAuthenticate;
			// Without a WWW-Authenticate challenge there is nothing to retry, so the loop stops
			// with reply still null.
			if ((wwwAuthenticate = associatedReply.getHeaderField("WWW-Authenticate")) == null)
			{
				break; // Cannot handle more WWW authentication.
			}
			if (wwwAuthenticate.indexOf("Digest") != -1) // WWW Digest authentication
			{
				MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] " + "A WWW \"Digest\" authentication method has been encountered and must reissue the request containing the URL: " + handledRequest.getURL());
				// With the bound raised to 3 after the first attempt, two more attempts follow.
				retriesNumber = MAXIMUM_RETRIES_NUMBER_FOR_DIGEST;
			}
			else if (wwwAuthenticate.indexOf("NTLM") != -1) // WWW NTLM authentication
			{
				MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandler.getId() + "] " + "A WWW \"NTLM\" authentication method has been encountered and must reissue the request containing the URL: " + handledRequest.getURL());
			}
			else
			{
				break; // Cannot handle more authentication.
			}
		}

		/* Release cache file read stream. */
		if (reply != null)
		{
			// Closes any cache file stream held by the final reply, whichever branch produced it.
			InputStream is = reply.getCacheFileInputStream();
			if (is != null)
			{
				is.close();
				is = null;
			}
		}

		/* Close the remaining HttpRelay. */
		if (http != null)
		{
			// The relay left by the last attempt is closed only after the reply has been fully
			// written.
			http.close();
		}
	}

	/**
	 * Builds the prefix used in log lines; a null request or URL yields an empty string.
	 */
	private String urlMessage(Request request)
	{
		if (request == null) return "";
		String url = request.getURL();
		if (url == null) url = "";
		else url = "Processing the request with the URL [" + url + "] generated: ";
		return url;
	}

	/**
	 * Filters the reply content and writes it to the client.
	 *
	 * @param    usedCache           a  boolean
	 * @param    keepAlive           a  boolean
	 *
	 * @exception  IOException
	 * @exception  InterruptedException
	 *
	 * @return   a boolean
	 */
	private boolean processContent(boolean usedCache, boolean keepAlive)
	  throws IOException, InterruptedException, ServerBusyException
	{
		boolean chunked = false;
		Handler parentHandler = this.getParentHandler();
		// A reply without a body writes nothing and reports no keep-alive.
		if (!reply.hasContent())
		{
			return false;
		}
		InputStream in;
		// A chunked body is read through the handler's de-chunking stream, and the length comes
		// from the handler's byte total. Such transfers are passed to filter as not monitored.
		if(reply.containsHeaderField("Transfer-Encoding") && reply.getTransferEncoding().equals("chunked"))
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
			MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandler.getId() + "] " + "No inputstream.");
			return false;
		}
		in = new BufferedInputStream(in);
		// With keep-alive off, Content-Length is dropped and the connection closes after the body,
		// so the client reads until close.
		if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE"))
		{
			keepAlive = reply.setKeepAlive(keepAlive);
		}
		else
		{
			reply.removeHeaderField("Content-Length");
			keepAlive = false;
		}

		try
		{
			OutputStream os = null;
			// Writing happens under the handler's lock, so code that locks the same handler cannot
			// write to the client output stream at the same time.
			synchronized (parentHandler)
			{
				os = parentHandler.getClient().getOutputStream();
				filter(in, os, contentLength, !chunked);
			} //end sync block
		} //end try
		finally
		{
			// Runs even if filtering throws, so the reply's byte count is still logged once.
			if (handledRequest != null
		        && reply != null
		        && (handledRequest.getAttribute("IsInternalRequest") == null || handledRequest.getAttribute("IsInternalRequest").equals("false"))
		        && (handledRequest.getAttribute("RequireRedirectAfterFiltersApplied") == null || handledRequest.getAttribute("RequireRedirectAfterFiltersApplied").equals("false"))
				    && (reply.getAttribute("MessageTargetBytesInLogged") == null || (reply.getAttribute("MessageTargetBytesInLogged") != null && !((Boolean)reply.getAttribute("MessageTargetBytesInLogged")).booleanValue())) )
			{
				MuseProxy.getStatistics().log(200, this, "240", parentHandler.getId(), reply.getInitialSize()+"");
				reply.setAttribute("MessageTargetBytesInLogged",true);
			}
		}
		if (MuseProxy.getLog() != null)
		{
			if ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)
			{
				MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandler.getId() + "] " + "WROTE REPLY: " + reply.toString());
			}
		}
		return keepAlive;
	}

	/**
	 * Passes the incoming stream through the SAML filter and writes it to the output stream.
	 *
	 * @param      in                  an InputStream.
	 * @param      out                 a OutputStream (default is the client outputstream).
	 * @param      length              the source length.
	 * @param      monitored           whether the transfer is monitored.
	 *
	 * @exception  IOException
	 */
	private void filter(InputStream in, OutputStream out, int length, boolean monitored)
	  throws IOException, ServerBusyException
	{
		ContentFilter filter;

		//build src object stream
		InputObjectStream io = new InputObjectStream();
		// The source stream later pumps the raw reply bytes into io, which becomes the SAML
		// filter's input.
		SourceObjectStream so = new SourceObjectStream(io);

		//setup sourceThread
		Handler parentHandler = this.getParentHandler();
		// The source thread is taken from the pool before anything else; an empty pool fails fast
		// with ServerBusyException.
		ReusableThread srcThread = MuseProxy.getPool().get();
		if (srcThread == null) throw new ServerBusyException(Constants.getProperty("PRODUCT_NAME") + " is too busy at the moment and cannot service your request. "
		    +"Please try again later. Please contact your "+Constants.getProperty("PLATFORM_ID")+" Proxy System administrator to increase the maximum number of simultaneous connections allowed.");
		srcThread.setName("ObjectStream Source(" + parentHandler.getSocket().getInetAddress().getHostAddress() + ") [connection.id=" + parentHandler.getId() + "] ");

		//setup filters
		Vector<ReusableThread> collectedThreads = new Vector<ReusableThread>();
		Vector<Runnable> collectedRunnables = new Vector<Runnable>();
		boolean serverTooBusy = false;

		filter = null;

		ICEClassLoader cl = MuseProxy.getFilterManager().getClassLoader();

		try
		{
			// The filter is loaded by name through the filter manager's class loader and built
			// reflectively with this module, the request and the reply; any failure is logged and
			// leaves filter null.
			Class<ContentFilter> samlFilterClass = (Class<ContentFilter>) cl.loadClass("com.soldetix.muse.proxy.filter.SAMLFilter");
			filter = samlFilterClass.getConstructor(WebModuleSAML.class, Request.class, Reply.class).newInstance(this, handledRequest, reply);
		}
		catch(Throwable t)
		{
			MuseProxy.log(ICELog.ERROR, this, "Cannot instantiate SAMLFilter: " + MuseProxyServerUtils.getStackTrace(t));
		}

		if(filter == null)
		{
			// The source thread goes back to the pool before the error is thrown, so a failed
			// filter creation does not hold a pooled thread.
			MuseProxy.getPool().put(srcThread);
			throw new IOException("Internal SAML error, SAMLFilter could not be created.");
		}

		//set up next stream - next filter
		OutputObjectStream oo = new OutputObjectStream();
		// oo and nio form a pipe: the filter writes to oo and nio reads it, so nio becomes the
		// stream sendResponse consumes.
		InputObjectStream nio = new InputObjectStream(oo);

		filter.setInputObjectStream(io);
		filter.setOutputObjectStream(oo);

		//set up thread
		ReusableThread rt = MuseProxy.getPool().get();
		// A second pooled thread runs the filter; if none is free, every thread taken so far is
		// returned and ServerBusyException is thrown.
		if (rt == null) serverTooBusy = true;

		collectedThreads.add(rt);
		collectedRunnables.add(filter);

		//prepare next filter
		io = nio;

		//assign all threads to the filters
		if (serverTooBusy)
		{
			//return all acquired threads back to the pool
			MuseProxy.getPool().put(srcThread);
			for (int i = 0;i < collectedThreads.size();i++)
			{
				MuseProxy.getPool().put(collectedThreads.get(i));
			}

			throw new ServerBusyException(Constants.getProperty("PRODUCT_NAME") + " is too busy at the moment and cannot service your request. "
		    +"Please try again later. Please contact your "+Constants.getProperty("PLATFORM_ID")+" Proxy System administrator to increase the maximum number of simultaneous connections allowed.");
		}
		else
		{
			//assign threads
			for (int i = 0;i < collectedThreads.size();i++)
			{
				// Each collected thread is given its filter runnable before the source starts, so
				// the filter stage is ready when data arrives.
				collectedThreads.get(i).setRunnable( collectedRunnables.get(i));
			}
		}

		collectedThreads = null;
		collectedRunnables = null;

		//start the source
		so.setSourceInputStream(in);
		so.setSourceLength(length);
		// The source is started last; data then flows from the reply stream through the filter
		// into io.
		srcThread.setRunnable(so);

		// WRITE content from handler to the client.
		parentHandler.sendResponse(io, out, monitored);

		//signal the source that the content has been written
		so.close();

		io = null;
		so = null;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Only the superclass clone is used; no field of this class is copied separately here.
		WebModuleSAML webModule = (WebModuleSAML) super.clone();
		return webModule;
	}

	/**
	 * Reviews the Muse Proxy serial. Returns false in case of error
	 * @return true if the Muse Proxy has a valid serial, false otherwise
	 */
	protected boolean verifyMuseProxySerial() throws Exception
	{
		// Either failed serial check turns the request into a 404. The message names the life-span
		// problem first when both checks fail.
		if(!MuseProxy.getMuseProxySerial().isLifeSpanValid() || !MuseProxy.getMuseProxySerial().isUpgradeValid())
		{ //the serial is not OK
			reply = constructNotFoundErrorReply(handledRequest.getURL());
			String errorMessage = "";

			if (!MuseProxy.getMuseProxySerial().isLifeSpanValid())
			{
				errorMessage = "The Serial Number is out of its validity interval.";
			}
			else if (!MuseProxy.getMuseProxySerial().isUpgradeValid())
			{
				errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
			}
			MuseProxy.log(1, this, "[connection.id="+getParentHandlerId()+"] "+ errorMessage + " Returning a \"" + "404 Not Found"+ "\" response to Client.");

			// Unlike the other error paths, the reply is not read back from the parent handler
			// here.
			this.getParentHandler().setReply(reply);

			markReplyForSending(reply);
			return false;
		}
		return true;
	}

	/**
	 * Any exception while reading TARGET_KEEP_ALIVE yields false, so connections to the target are
	 * then not reused.
	 */
	public boolean getTargetKeepAlive()
	{
	  boolean result = false;
	  try
		{
			result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
		}
		catch(Exception ex)
		{
		}
	  return result;
	}

	public static void main(String[] args)
	{
		try
		{
			List<String> ls = new ArrayList<String>();
			ls.add("acb");
			// List.contains compares whole elements with equals, so this prints false even though
			// "acb" contains "a" and "b".
			System.out.println(ls.contains("ab"));

			String requestURL = "/MuseProxyFoundation/saml/sso/saml/discovery?entityID=sp-happy-9797&returnIDParam=idp";
			// The lazy prefix stops at the first "/saml" followed by "/", so this prints
			// "/sso/saml/discovery?entityID=sp-happy-9797&returnIDParam=idp".
			System.out.println(requestURL.replaceFirst(".*?/saml(/.*)","$1"));

			URL tmp = new URL(new URL("http://www.site-a.example"), "http://www.site-b.example/myPath?q=232");
			System.out.println("url="+tmp);

			tmp = new URL(new URL("http://www.site-a.example"), "/myPath?q=232");
			System.out.println("url="+tmp);

			tmp = new URL(new URL("http://www.site-b.example"), "https://www.site-b.example/myPath?q=232");
			System.out.println("url="+tmp);

			tmp = new URL(new URL("http://www.site-b.example/path1"), "??q=mine");
			System.out.println("url="+tmp);

			if(true) return ;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();

			try
			{
				URL proxyURL = new URL("http://proxy-host.example:443");
				int initPort = proxyURL.getPort();
				System.out.println("port:"+initPort);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		}
	}

  protected WebContextAuthentication authenticateRequest()
  {
    // no authentication is performed by this module
    return null;
  }

	/**
	 * True when any web context recorded in the client's session is an administrator context; a
	 * request without a session gets false.
	 */
	public boolean hasAdminRole()
  {
	  ClientSession cs = handledRequest.getSession();
	  if(cs == null) return false;
	  Map<String, WebContextMetadata> wcm = cs.getWebContextsMetadata().getWebContextsMetadataMap();
		Set<Map.Entry<String,WebContextMetadata>> set = wcm.entrySet();

		boolean isAdmin = false;
		for(Map.Entry<String,WebContextMetadata> entry: set)
		{
			if(entry.getValue().getWebContextConfiguration().getWebContext() instanceof WebContextAdministrator)
			{
			  isAdmin = true;
			  break;
			}
		}

		return isAdmin;
  }

	/**
	 * Looks up only the first _rwpToken value. A known token has its last-access time updated and
	 * gives true; an unknown, missing or null value gives false.
	 */
	public boolean hasAccessToken()
	{
		List<String> tokenP = handledRequest.getParameter("_rwpToken", false);
		if( tokenP != null && tokenP.size()>0 && tokenP.get(0)!=null)
		{
		  AuthenticationToken authenticationToken = MuseProxy.getAuthenticationTokensManager().getAuthenticationToken(tokenP.get(0));
			if(authenticationToken == null) return false;
			authenticationToken.updateLastAccessedTime();
			return true;
		}
		return false;
	}
}
