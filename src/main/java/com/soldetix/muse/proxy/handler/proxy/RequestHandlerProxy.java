package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.RequestAuthenticationException;
import com.soldetix.muse.proxy.authentication.jaas.AuthorizedCacheProxy;
import com.soldetix.muse.proxy.authentication.jaas.RequestHandlerAuthenticatorProxy;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Connection;
import com.soldetix.muse.proxy.core.Copy;
import com.soldetix.muse.proxy.core.ExceptionWithDisplayStylesheet;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Http;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.HttpMessagePair;
import com.soldetix.muse.proxy.core.HttpRelay;
import com.soldetix.muse.proxy.core.Https;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.RelaysCreator;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RetryRequestException;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestHandlerProxy extends RequestHandler implements RequestHandlerProxyMBean {
    //where is the file that holds the configuration settings
    public static final String DEFAULT_CONFIGURATION_FILE   = "${MUSE_HOME}/proxy/modules/handlers/RequestHandlerProxy.xml";

    //the authorized cache used for authorization with predefined users
    private static AuthorizedCacheProxy authorizedCacheProxy = new AuthorizedCacheProxy();

    //The configuration file holding Handler specific parameters
    private RequestHandlerProxyConfiguration configuration;

    private Client clientConnection = null;
    
    public static final int MAXIMUM_RETRIES_NUMBER = 2;                    

    /** Set Handler Configuration File
     *
     * @param  type RequestHandlerType object representing the type of this handler.
     * @param  description The description of this Request Handler Module.
     * @param  configurationFilePath The location of the configuration file to read configuration parameters from.
     */
    public RequestHandlerProxy(RequestHandlerType type, String description, String configurationFilePath) {
        super(type, description, configurationFilePath);

        //if no configuration file path was specified, use the default values
        if ((configurationFilePath == null) || (configurationFilePath.length() == 0)) {
            this.configurationFilePath = ICEConfiguration.resolveVariables(DEFAULT_CONFIGURATION_FILE);
            MuseProxy.log(ICELog.WARNING, this, "No configuration file was provided. The default '" +
                    this.configurationFilePath + "' will be used.");
        }
    }

    /** Load Handler Configuration
     *
     * @throws IOException thrown if a failure occurs when
     *                     loading the configuration file.
     */
    @Override
    public void load() throws Exception {
        this.configuration = new RequestHandlerProxyConfiguration();

        //now load the file
        RequestHandlerProxyConfigurationLoaderXml requestHandlerProxyConfigurationLoaderXml = this.configuration.getRequestHandlerProxyConfigurationLoaderXml();
        requestHandlerProxyConfigurationLoaderXml.setConfigurationFilePath(this.configurationFilePath);

        try {
            //load the XML Configuration
            requestHandlerProxyConfigurationLoaderXml.load();
        } catch (Exception e) {
            // Any loader failure is rethrown as IOException, and only the original message is
            // kept.
            throw new IOException("Cannot load " + type.getIdentifier() + " configuration file '" + this.configurationFilePath + "': " + e.getMessage());
        }
    }

    /** Determines whether this Request Handler can handle the specified request
     *
     * @param  request to be processed
     * @return true if the specified request can be handled, false otherwise
     */
    @Override
    public boolean canHandleRequest(Request request) {
        //CONNECT requests and requests for absolute URLs are proxied
        if (request.getCommand().equals("CONNECT")) {
            return true;
        } else if (!request.getURL().startsWith("/")) {
            return true;
        }

        return false;
    }

    /** Handles the request
     *
     * @throws ExceptionWithDisplayStylesheet
     */
    @Override
    public void handleRequest() throws Exception {
        try {
            // When the serial's life span or upgrade check fails, every request gets a 404 and the
            // connection is closed. The log records which check failed.
            if (!MuseProxy.getMuseProxySerial().isLifeSpanValid() ||
                    !MuseProxy.getMuseProxySerial().isUpgradeValid()) {

                //as result for any request, send an invalid request to the client
                sendErrorReplyToClient(404, "Resource not found: \"" + handledRequest.getURL() + "\".");
                String errorMessage = "";

                if (!MuseProxy.getMuseProxySerial().isLifeSpanValid()) {
                    errorMessage = "The Serial Number is out of its validity interval.";
                } else if (!MuseProxy.getMuseProxySerial().isUpgradeValid()) {
                    errorMessage = "Serial Number Upgrade or Version not covering this proxy version.";
                }

                MuseProxy.log(1, this, "[connection.id=" + parentHandler.getId() + "] " + errorMessage + " Returning a \"404 Not Found\" response to Client.");
                this.keepAlive = false;

                return;
            }

            this.handleProxyRequest();
        } catch (Throwable t) {
            //if a stylesheet was already set, then just rethrow the exception up
            if (t instanceof ExceptionWithDisplayStylesheet) {
                throw (ExceptionWithDisplayStylesheet) t;
            }

            //if not, a default Stylesheet must be also appended to this exception
            ExceptionWithDisplayStylesheet exceptionWithDisplayStylesheet = new ExceptionWithDisplayStylesheet(t, MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));

            throw exceptionWithDisplayStylesheet;
        }
    }

    public void handleProxyRequest() throws Exception {
        Vector<HttpMessagePair> httpMessagesTrace = new Vector<HttpMessagePair>();
        
      
        //do not handle requests if there is no parent handler assigned to this handler
        if (this.parentHandler == null) {
            return;
        }

        Object requestor = parentHandler;

        Cache            cache              = this.parentHandler.getCache();
        Reply            reply              = this.parentHandler.getReply();
        this.clientConnection                      = this.parentHandler.getClient();

        boolean usedCache                              = false;
        
        httpMessagesTrace.clear();
                        
        int retriesNumber                      = MAXIMUM_RETRIES_NUMBER;
        int currentReissuesCount               = 0;
        boolean allowReusingConnection         =  getTargetKeepAlive();
        
        // Save the current request.
        // It will be used to redo the request.
        Request savedRequest = handledRequest;

        // Each pass clones the saved request, so headers added on a failed attempt (hop-by-hop
        // removal, Proxy-Authorization, X-Forwarded-For) never pile up on the retry. The loop ends
        // once a reply exists or after MAXIMUM_RETRIES_NUMBER passes; with the value 2 the target
        // is tried at most twice.
        while ( reply == null && currentReissuesCount < retriesNumber)
        {        
            // Copy the request to the local variable
            handledRequest = savedRequest.clone();
            currentReissuesCount++;
            
            usedCache  = false;
            boolean secure = false;
            //a CONNECT request is handled as a secure (tunneled) request
            if (this.handledRequest.getCommand().equals("CONNECT")) {
                secure = true;
            } else if ((MuseProxyUtils.startsWith(this.handledRequest.getURL(), "https://", 0, true))) {
                MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + this.parentHandler.getId() + "] " + "Netscape keep-alive bug: " + this.handledRequest.getURL());
                this.keepAlive = false;
                return;
            }
            //unsupported Proxy requests
            else if (!MuseProxyUtils.startsWith(this.handledRequest.getURL(), "http://", 0, true) && ((MuseProxy.getOptions().getString("PROXY_HOST") == null) || (MuseProxy.getOptions().getString("PROXY_HOST").length() == 0) )) {
                sendErrorReplyToClient(400, "The requested resource type cannot be served by " + Constants.getProperty("PRODUCT_NAME") + ".");
                this.keepAlive = false;
                return;
            }

            // Client keep-alive follows the request's own wish only when the KEEP_ALIVE option is
            // on. Otherwise the connection is always closed after this reply.
            if (MuseProxy.getOptions().getBoolean("KEEP_ALIVE")) {
                this.keepAlive = this.handledRequest.wantsKeepAlive();
            } else {
                this.keepAlive = false;
            }

            // Authentication runs on every attempt, after the scheme checks and before any cache
            // or target access. A refusal returns 407 with a Basic challenge and closes the
            // connection.
            if (authenticateHandledRequest() == false) {
                //create HttpError and init the reply
                HttpError httpError = new HttpError(this.parentHandler.getId(), 407, "The access is denied.", MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
                httpError.initHttpErrorReply();
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + this.parentHandler.getId() + "] "
                        + "ACCESS DENIED for : " + clientConnection.getInetAddress());
                httpError.getReply().setHeaderField("Proxy-Authenticate", "Basic realm=" + "\"" + Constants.getProperty("PRODUCT_ID") + "\"");
                httpError.getReply().setHeaderField("Connection", "Close");

                try {
                    httpError.writeToClient(this.clientConnection);
                    this.keepAlive = false;
                } catch (IOException e) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                }

                this.keepAlive = false;
                return;
            }

            //the request is checked in the "Cache" table: if the message is cached,
            //then the reply is built from the cache and returned to the client.
            if (MuseProxy.getOptions().getBoolean("CACHE_ENABLED") && !secure) {
                // The cache check and lookup happen under the cache lock so another thread cannot
                // evict the entry between IsCached and constructReply.
                Reply cachedReply = null;
                synchronized (cache) {
                    if (cache.IsCached(this.handledRequest)) {
                        cachedReply       = cache.constructReply(this.handledRequest);                            
                    }
                }
                
                if (cachedReply != null) {
                    this.parentHandler.setReply(cachedReply);
                    reply       = this.parentHandler.getReply();
                    this.keepAlive     = reply.setKeepAlive(this.keepAlive);
                    this.parentHandler.addHttpMessagePair(new HttpMessagePair(this.handledRequest,reply));

                    usedCache      = true;
                }
            }

            //*********************************************************************************
            //the request was NOT CACHED, so the HTTP request is issued over to the internet
            //*********************************************************************************        
            if (!usedCache) {
                try {
                    if (secure) {
                        this.parentHandler.setHttpRelay(RelaysCreator.createHttpsRelay(requestor, this.handledRequest));
                    } else {
                        this.parentHandler.setHttpRelay(RelaysCreator.createHttpRelay(requestor, this.handledRequest, this.parentHandler.getServer(), allowReusingConnection));
                    }
                } catch (UnknownHostException e) {
                    sendErrorReplyToClient(503, "The target host cannot be resolved.");
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                    this.keepAlive = false;
                    return;
                } catch (ConnectException e) {
                    sendErrorReplyToClient(503, e.getMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                    this.keepAlive = false;
                    return;
                } catch (SocketTimeoutException e) {
                    sendErrorReplyToClient(504, Constants.getProperty("PRODUCT_NAME") + " timed out while trying to connect to the target host.");
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                    this.keepAlive = false;
                    return;
                } catch (IOException e) {
                    sendErrorReplyToClient(504, "Cannot connect to the target host.");
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                    this.keepAlive = false;
                    return;
                }

                HttpRelay http = this.parentHandler.getHttpRelay();
                // Reaching here with no relay and no reply means the URL could not be mapped to a
                // target, so the client gets 503.
                if ((http == null) && (reply == null)) {
                    sendErrorReplyToClient(503, "Sorry," + " this link cannot be interpreted by " + Constants.getProperty("PRODUCT_ID") + " at the present time.");
                    this.keepAlive = false;
                    return;
                }

                //relay the request
                try {
                    if (http != null) {
                        // The byte-counting listeners from earlier use of a reused connection are
                        // removed so this request's statistics do not include previous traffic.
                        if (http instanceof Connection) {
                            //remove the listeners for that counter of bytes read and send
                            ((Connection) http).removeCountingInputStreamListeners();
                        }

                        //remove the hop-by-hop headers
                        this.handledRequest.removeHopByHopHeaders();
                        //if configured, authorize this proxy at the upstream proxy server
                        String proxyAuthorizationUserName         = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_NAME");
                        String proxyAuthorizationUserPassword     = MuseProxy.getOptions().getString("PROXY_AUTHORIZATION_USER_PASSWORD");

                        // Upstream proxy authorization is added only when a user name is
                        // configured. An empty name disables it, even if a password is set.
                        if ((proxyAuthorizationUserName != null) && (proxyAuthorizationUserName.length() > 0)) {
                            AuthorizationBasic authorizationBasic  = new AuthorizationBasic(proxyAuthorizationUserName, proxyAuthorizationUserPassword);
                            this.handledRequest.setHeaderField("Proxy-Authorization", authorizationBasic.computeAuthorization());
                        }
                        
                        if (http instanceof Connection) {
                            ((Connection) http).setLocalServerIpAddress(this.parentHandler.getServerIP());                            
                        }

                        //if this option is enabled, send via the "X-Forwarded-For" field the address of the machine originating the request
                        boolean useXFF = Boolean.valueOf(MuseProxy.getOptions().getString("X_FORWARDED_FOR")).booleanValue();
                        // The header is added only for non-tunneled relays, because an Https relay
                        // carries opaque bytes that cannot take headers. The requestor must be a
                        // Handler so the client address can be read.
                        if (useXFF && 
                                !(http instanceof Https) && 
                                requestor instanceof Handler) {
                            
                            String clientIP = null;
                            // When there is no live client socket, the handler's recorded source
                            // IP is used instead.
                            if (((Handler)requestor).getClient() != null) {
                                clientIP = ((Handler)requestor).getClient().getInetAddress().getHostAddress(); 
                            } else {
                                clientIP = ((Handler)requestor).getSourceIP();
                            }
                            
                            // X-Forwarded-For is skipped when the originating address equals this
                            // server's own IP, so the proxy never lists itself.
                            if (clientIP != null && 
                                !clientIP.equals(this.parentHandler.getServerIP())) {
                                
                                String xff = "";
                                if (this.handledRequest.containsHeaderField("X-Forwarded-For")) {
                                    xff += this.handledRequest.getHeaderField("X-Forwarded-For") + ", ";
                                    this.handledRequest.removeHeaderField("X-Forwarded-For");
                                }                                
                                xff += clientIP;                                  
                                this.handledRequest.setHeaderField("X-Forwarded-For", xff);                                
                            }
                        }

                        http.sendRequest(requestor, this.handledRequest);

                        // The read timeout is set after the request is sent and before recvReply,
                        // so it bounds the wait for the target's reply.
                        if (http instanceof Http) {
                            ((Http) http).setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));
                        }

                        //log the statistics for the handled request
                        if (this.handledRequest != null) {
                            MuseProxy.getStatistics().log(200, this, "220", this.parentHandler.getId(), this.handledRequest.getFinalSize() + "", this.handledRequest.getCommand(), this.handledRequest.getProtocol(), this.handledRequest.getURL());
                        }

                        try {
                            this.parentHandler.setReply(http.recvReply(requestor, this.handledRequest));
                            reply = this.parentHandler.getReply();

                            //***********************************************************************************************************
                            //REPLY
                            //log the statistics for the reply received from the target site after handling the request
                            if (reply != null) {
                                // The flag starts as false when the reply arrives. The "240"
                                // statistics entry is then written only once, by whichever send
                                // path runs first.
                                reply.setAttribute("MessageTargetBytesInLogged", false);
                                
                                if (this.handledRequest != null) {
                                    MuseProxy.getStatistics().log(200, this, "230", this.parentHandler.getId(), reply.getInitialSize() + "", reply.getStatusCode() + "");
                                }
                            }
                            
                            //add the pair request/reply to the trace
                            httpMessagesTrace.add(new HttpMessagePair(this.handledRequest, reply));
                        } catch (SocketTimeoutException e) {
                            sendErrorReplyToClient(504, Constants.getProperty("PRODUCT_NAME") + " timed out while trying to read the reply from the target site.");
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                            this.keepAlive = false;
                            return;
                        } catch (SocketException se) {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(se));
                            http.close();
                            http = null;
                            
                            // A socket error while reading the reply closes the relay and goes
                            // back to the loop head. Because reply is still null, the request is
                            // reissued while attempts remain. If none remain, the loop exits with
                            // reply still null.
                            continue;
                        } catch (InterruptedIOException e) {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                            http.close();
                            http = null;
                            
                            continue;
                        } 
                    }
                } catch (RetryRequestException e) {
                    if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {
                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                    }
                    
                    // The relay is closed and dropped before retrying, so the next pass starts
                    // from a new relay created by RelaysCreator.
                    http.close();
                    http = null;
                    // After a RetryRequestException the next attempt must open a fresh target
                    // connection instead of reusing a pooled one. The reply is also cleared so the
                    // loop condition lets the next pass run.
                    allowReusingConnection = false;
                    this.parentHandler.setReply(null);
                    
                    continue;
                } catch (Exception e) {
                    sendErrorReplyToClient(503, e.getMessage());
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                    this.keepAlive = false;
                    return;
                }
            } 
            //end of cached/not-cached conditions

            MuseProxy.getMonitor().update(this.parentHandler);

            //*******************************************************
            //transform all Location headers starting with a single slash
            //*******************************************************
            //some servers may answer only with a path in the "Location" field without beginning with "http://"
            //or "https://" or "ftp://" or any other such protocol string
            String loc = reply.getHeaderField("Location");
            // Only a root-relative Location such as "/a/b" is rewritten. "//host/path" starts with
            // two slashes, so it is excluded by the second check.
            if ((loc != null) &&
                    (loc.startsWith("/")) &&
                    !(loc.startsWith("/", 1))) {
                
                //match the reply with the request to extract the requested URL
                Request associatedRequest = null;
                // The trace is searched by identity (==), so only the exact reply object received
                // from the target matches. A reply built from the cache was never added to the
                // trace, so its Location is left as is.
                for (int i = 0; i < httpMessagesTrace.size(); i++) {
                    HttpMessagePair httpMessagePair = httpMessagesTrace.elementAt(i);
                    if (httpMessagePair.getReply() == reply) {
                        associatedRequest = httpMessagePair.getRequest();
                        
                        break;
                    }                        
                }
                    
                if (associatedRequest != null) {
                    //extract the host name from the requested URL
                    String requestedURL = associatedRequest.getURL();
                    if (MuseProxyUtils.startsWith(requestedURL, "http://", 0, true)) {
                        //determine the first "/" after "http://"
                        int pos = requestedURL.indexOf("/", "http://".length());
                        if (pos == -1) {
                            pos = requestedURL.length();
                        }

                        String location = requestedURL.substring(0, pos) + loc;
                        reply.setHeaderField("Location", location);
                        reply.setAttribute("FullURLLocation", true);
                    }
                } 
            }

            //*******************************************************
            //configure the keep-alive for the outgoing Client connection
            this.keepAlive = reply.setKeepAlive(this.keepAlive);

            //send reply to the Client
            //********************************************
            //determine the content length: if no content is returned, then the contentLength is -1
            int contentLength = -1;
            try {
                contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                //do nothing on purpose
            }

            MuseProxy.getMonitor().update(this.parentHandler);

            // For a tunnel, the target's reply to CONNECT is written to the client first. After
            // that, raw bytes flow both ways: one pooled thread copies client to server, and this
            // thread copies server to client.
            if (secure) {
                Https server = (Https) this.parentHandler.getHttpRelay();

                this.clientConnection.setTimeout(MuseProxy.getOptions().getInteger("READ_TIMEOUT"));
                server.setTimeout(MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT"));

                this.clientConnection.write(reply);

                // exchange bytes between the Client and Server in order to implement a secure connection
                try {
                    Copy   cp     = new Copy(this.clientConnection.getInputStream(), server.getOutputStream());
                    ReusableThread   th = MuseProxy.getThread(cp);

                    // If no pooled thread is free, the tunnel cannot run in both directions, so
                    // the request fails with ServerBusyException.
                    if (th == null) {
                        throw new ServerBusyException(Constants.getProperty("PRODUCT_NAME") + " is too busy at the moment and cannot service your request. " + "Please try again later." + " Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator to increase the maximum number of simultaneous connections allowed.");
                    }

                    // A length of -1 copies until the target closes. The client connection is then
                    // closed because a tunnel cannot be reused.
                    copy(server.getInputStream(), this.clientConnection.getOutputStream(), -1, true);
                    this.parentHandler.closeClient();
                    this.keepAlive = false;
                } catch (InterruptedIOException iioe) {
                } catch (SocketException e) {
                    //do nothing on purpose - just could not read data
                }

                //***********************************************************************************************************
                //REPLY
                //log the statistics for the reply sent back to the client browser, if not already logged
                if ((this.handledRequest != null) && (reply != null) && (reply.getAttribute("MessageTargetBytesInLogged") == null || !(Boolean)reply.getAttribute("MessageTargetBytesInLogged"))) {
                    MuseProxy.getStatistics().log(200, this, "240", this.parentHandler.getId(), reply.getInitialSize() + "");
                    //register the fact that this Reply was successfully logged
                    reply.setAttribute("MessageTargetBytesInLogged", true);
                }                        
            } else {
                //****************************************************************************
                //if the reply has content then transfer the content
                if (reply.hasContent()) {
                    try {
                        this.keepAlive = processContent(reply, usedCache, this.keepAlive, cache);
                    } catch (IOException e) {
                        this.parentHandler.close();
                        
                        throw e;
                    } catch (InterruptedException e) {
                        this.parentHandler.close();
                        this.keepAlive = false;
                        
                        throw e;
                    }

                    //close the client connection when a zero Content-Length was announced
                    if (contentLength == 0) {
                        this.parentHandler.closeClient();
                    }
                } else {
                    if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {
                        MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + this.parentHandler.getId() + "] " + "NO CONTENT : " + this.handledRequest.getURL());
                    }

                    try {
                        //print this Reply to Client
                        if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {
                            MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + this.parentHandler.getId() + "] " + "WROTE REPLY: " + reply.toString());
                        }

                        //configure the keep-alive for the outgoing Client connection
                        this.keepAlive = reply.setKeepAlive(this.keepAlive);
                        //write the reply to the client
                        this.clientConnection.write(reply);            
                    } catch (SocketException e) {
                        //log the failure only while the proxy is still running
                        if (MuseProxy.isAlive()) {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + this.parentHandler.getId() + "] " + MuseProxyServerUtils.getStackTrace(e));
                        }
                    }

                  //***********************************************************************************************************
                  //REPLY
                  //log the statistics for the reply sent back to the client browser, if not already logged
                  if ((this.handledRequest != null) && (reply != null) && (reply.getAttribute("MessageTargetBytesInLogged") == null || !(Boolean)reply.getAttribute("MessageTargetBytesInLogged"))) {
                      MuseProxy.getStatistics().log(200, this, "240", this.parentHandler.getId(), reply.getInitialSize() + "");
                      //register the fact that this Reply was successfully logged
                      reply.setAttribute("MessageTargetBytesInLogged", true);
                  }                        

                }
            }
        }
        
        // This runs after the loop whether it ended on a reply or on spent retries. A cache file
        // stream left open by a cache-built reply is released here.
        if( reply != null )
        {
            InputStream cacheFileInputStream = reply.getCacheFileInputStream();
            if( cacheFileInputStream != null )
            {
                cacheFileInputStream.close();
                cacheFileInputStream = null;
            }
        }
        //always close the connection to the target site if there is one
        if (this.parentHandler.getHttpRelay() != null) {
            this.parentHandler.getHttpRelay().close();
        }
    }

    /*
     * Writes the reply and its content to the client, caching the content first if appropriate.
     */
    private boolean processContent(Reply reply, boolean usedCache, boolean keepAlive, Cache cache) throws IOException, InterruptedException, ServerBusyException {
        //if no content, nothing to do here
        if (!reply.hasContent()) {
            return false;
        }

        // This is in case parentHandler is null. It shouldn't happen.
        String parentHandlerId = "";
        if (this.parentHandler != null) {
            parentHandlerId =  this.parentHandler.getId();
        }
        
        InputStream in = getReplyContent(reply);
        //if the input stream is null for any reason, log the fact and return 
        if (in == null) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + "No inputstream.");
            
            return false;
        }
        
        //use a Buffered Input Stream here
        in = new BufferedInputStream(in);

        //*******************************************************************************
        //cache the response if caching is enabled and the cache accepts it
        if (MuseProxy.getOptions().getBoolean("CACHE_ENABLED") &&
                !usedCache &&
                !cache.IsCached(this.handledRequest) && cache.startCaching(this.handledRequest, reply)) {
            FileOutputStream fileOutputStream = null;
            //here we definitely want to cache this response, that means save the headers line by line
            //in the cache file and stream all the content to the end of the file from the response stream
            reply.removeHopByHopHeaders();
            fileOutputStream = cache.getFileOutputStream(this.handledRequest.getURL().toString());

            String s       = null;
            Enumeration<String> headers = reply.getHeaders();            

            //save the Headers in the cache file
            /* ---------- The cache must store the headers that were received 
             * with the reply. This means that all headers with multiple values 
             * must be handled.
             */
            
            try {
                if (fileOutputStream != null) {
                    // The file layout is the status line, then one "Name: value" line for each
                    // value of each header, then a blank line, then the body. This matches the
                    // cache format that constructReply reads back.
                    if (headers.hasMoreElements()) {//write the status line                            
                        s             = reply.getStatusLine() + "\n";
                        fileOutputStream.write(s.getBytes());   
                        //********************************                            
                        while (headers.hasMoreElements()) {
                            s = headers.nextElement();
                            int cnt = reply.getHeaderValueCount(s);
                            for (int i=0; i<cnt; i++) {
                                String ss = s + ": " + reply.getHeaderField(s, i) + "\n";
                                fileOutputStream.write(ss.getBytes()); 
                            }
                        }
                        s = "\n";
            
                        fileOutputStream.write(s.getBytes());

                        int contentLength = -1;
                        try {
                            contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
                        } catch (NumberFormatException e) {
                            //do nothing on purpose
                        }

                        // A parsed Content-Length bounds the copy into the cache file. A value of
                        // -1 copies to end of stream.
                        copy(in, fileOutputStream, contentLength, true);
                    }                        
                    
                    cache.AddToTable(this.handledRequest.getURL().toString());
                }
            } catch (IOException e) {
                try {
                    fileOutputStream.close();
                } catch (IOException ee) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(ee));
                }

                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(e));
                if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {
                    MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandlerId + "] " + "DELETE incomplete entry from cache: " + this.handledRequest.getURL());
                }
                
                cache.stopCaching(this.handledRequest, reply);

                try {
                    cache.deleteCacheEntry(this.handledRequest.getURL());
                } catch (Throwable th) {
                    //nothing here
                }

                keepAlive = false;
                
                throw e;
            } catch (Exception e) {
                try {
                    fileOutputStream.close();
                } catch (IOException ee) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(ee));
                }

                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(e));
                if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {
                    MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandlerId + "] " + "DELETE incomplete entry from cache: " + this.handledRequest.getURL());
                }
                
                cache.stopCaching(this.handledRequest, reply);

                try {
                    cache.deleteCacheEntry(this.handledRequest.getURL());
                } catch (Throwable th) {
                    //nothing here
                }
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException ee) {
                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(ee));
                }
                // After storing, the reply and its input stream are rebuilt from the cache file,
                // because the original target stream has already been read.
                cache.stopCaching(this.handledRequest, reply);
                this.parentHandler.setReply(cache.constructReply(this.handledRequest));
                reply         = this.parentHandler.getReply();

                if (reply != null) {
                    in        = reply.getContent();
                    keepAlive = reply.setKeepAlive(keepAlive);
                }
            }
        }
        if (reply == null) {
            return false;
        }
        //print this Reply to Client
        try {
            //write the reply to the client 
            this.clientConnection.write(reply);
            if ((MuseProxy.getLog() != null) &&
                    ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {

                MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandlerId + "] " + "WROTE REPLY: " + reply.toString());
            }
        } catch (IOException e) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(e));
        }

        // When the rebuilt reply has no content, only the headers are sent and the statistics are
        // logged once.
        if (!reply.hasContent()) {
          //***********************************************************************************************************
          //REPLY
          //log the statistics for the reply sent back to the client browser, if not already logged
          if ((this.handledRequest != null) && (reply != null) && (reply.getAttribute("MessageTargetBytesInLogged") == null || !(Boolean)reply.getAttribute("MessageTargetBytesInLogged"))) {
              MuseProxy.getStatistics().log(200, this, "240", parentHandlerId, reply.getInitialSize() + "");
              //register the fact that this Reply was successfully logged
              reply.setAttribute("MessageTargetBytesInLogged", true);
          }                        
  
          return false;
        }

        //configure the keep-alive for the outgoing Client connection
        keepAlive = reply.setKeepAlive(keepAlive);

        //***********************************************************************************************************
        //REPLY
        //okay - now stream everything to the client
        //determine the content length: if no content is returned, then the contentLength is -1
        int contentLength = -1;
        try {
            contentLength = Integer.parseInt(reply.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            //do nothing on purpose
        }

        // A client-side socket error is rethrown with a clearer message but the original stack
        // trace, so the source stays visible.
        try {
            copy(in, this.clientConnection.getOutputStream(), contentLength, true);
        } catch (java.net.SocketException e) {
            SocketException newSocketException = new SocketException("The Client(browser) closed the connection without reading all the response.");
            newSocketException.setStackTrace(e.getStackTrace());
            throw newSocketException;            
        } finally {
          //***********************************************************************************************************
          //REPLY
          //log the statistics for the reply sent back to the client browser, if not already logged
          if ((this.handledRequest != null) && (reply != null) && (reply.getAttribute("MessageTargetBytesInLogged") == null || !(Boolean)reply.getAttribute("MessageTargetBytesInLogged"))) {
              MuseProxy.getStatistics().log(200, this, "240", parentHandlerId, reply.getInitialSize() + "");
              //register the fact that this Reply was successfully logged
              reply.setAttribute("MessageTargetBytesInLogged", true);
          }                        
            
        }

        return keepAlive;
    }

    /*
      * Authenticate the request against a set of RequestMapping objects.
      */
    private boolean authenticateHandledRequest() {
        // Any RequestAuthenticationException is logged and counts as a refusal.
        boolean authenticated = false;

        // The authorized cache is static, so authorizations it holds are shared by all instances
        // of this handler.
        RequestHandlerAuthenticatorProxy authenticator = new RequestHandlerAuthenticatorProxy(this, RequestHandlerProxy.authorizedCacheProxy, this.configuration.getRequestMappings());
        try {
            authenticated = authenticator.handleRequest(this.handledRequest);
        } catch (RequestAuthenticationException e) {
            String parentHandlerId = "";
            if (this.parentHandler != null) {
                parentHandlerId =  this.parentHandler.getId();
            }
            MuseProxy.log(ICELog.ERROR, this, "[connection.id= " + parentHandlerId + "] " + "Authentication failed: " + MuseProxyServerUtils.getStackTrace(e));
        }

        return authenticated;
    }

    /**
     * Register this component with the JMX MBean server.
     *
     * @param mbeanServer the MBeanServer to be used for registration
     * @param rootObjectName the root object name under which this MBean is registered
     * @exception Exception thrown when the registration fails
     */
    @Override
    public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
        ProxyMBeanUtil.registerModelMBean(mbeanServer, RequestHandlerProxyMBean.mBeanInfo, this, rootObjectName + ",name=" + type.getIdentifier());
        MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"" + this.type.getIdentifier() + "\" Request Handler MBean.");
    }

    /**
     * Saves the configuration to disk.
     */
    @Override
    public void saveToDisk() {

        //check to see if the current configuration file was initialized
        String configurationFilePath = this.configurationFilePath;

        if ((configurationFilePath == null) || (configurationFilePath.length() == 0)) {
            return;
        }

        File configurationFile = new File(configurationFilePath);
        if (!configurationFile.exists()) {
            throw new RuntimeException("Invalid RequestHandlerProxy Configuration File: '" + configurationFilePath + "'.");
        }

        Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

        RequestHandlerProxyConfigurationSaverXml configurationSaverXml = this.configuration.getRequestHandlerProxyConfigurationSaverXml();

        // A clone of the saver is used so that setting a new document does not change the saver
        // held by the live configuration.
        RequestHandlerProxyConfigurationSaverXml cloneOfConfigurationSaverXml = null;
        try {
            cloneOfConfigurationSaverXml = (RequestHandlerProxyConfigurationSaverXml) configurationSaverXml.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  " + cnse.getMessage());
        }

        cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);

        //save the XML Configuration file
        try {
            cloneOfConfigurationSaverXml.save();
        } catch (Exception e) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  " + e.getMessage());
        }

        //now save the file
        Element savedConfigurationRootElement = cloneOfConfigurationSaverXml.getSavedElement();
        savedConfigurationDocument.appendChild(savedConfigurationRootElement);
        
        //save the configuration values to the configuration file
        //by manually writing into the in-memory XML DOM document
        Document document = null;
        try {
            //create the XML configuration document from the RequestHandlerProxy configuration file
            document = ICEXmlUtil.createXmlDocument(configurationFile, false);
        } catch (Exception e) {
            throw new RuntimeException("Invalid '" + configurationFilePath + "' XML RequestHandlerProxy Configuration File: " + e.getMessage());
        }

        //pick up the document's root node.
        Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
        NodeList childs = iceConfig.getChildNodes(); // getting the child nodes (configuration properties)

        // Only top-level elements of ICE-CONFIG whose saved value is not null are overwritten.
        // Their children are replaced by one text node.
        for (int i = 0; i < childs.getLength(); i++) {
            Node node1 = childs.item(i);

            if (node1.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node1.getNodeName();

                Element   newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
                String value               = ICEXmlUtil.getNodeValue(newValueElement);

                //update all properties that do have values
                if (value != null) {
                    //remove any previously existent value (the list is live, so from the end)
                    NodeList values = node1.getChildNodes();                        
                    for (int j = values.getLength() - 1; j >= 0; j--) {
                        node1.removeChild(values.item(j));
                    }

                    //set the new value
                    node1.appendChild(document.createTextNode(value));
                }
            }
        }

        //once all the values were written into the in-memory XML DOM document, save the configuration document to disk
        try {
            // A failed disk write is reported to the caller. Only a successful save is logged.
            MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
        } catch (Exception e) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration: " + e.getMessage());
        }

        MuseProxy.log(ICELog.NOTICE, this, "RequestHandlerProxy configuration file " + configurationFile.getAbsolutePath() + " was successfully saved.");

        return;
    }

    // JMX ACCESSORS
    /**
     * Getter for property authenticationTimeout.
     *
     * @return Returns the authenticationTimeout.
     */
    @Override
    public long getAuthenticationTimeout() {
        return this.configuration.getAuthenticationTimeout();
    }

    /**
     * Setter for property authenticationTimeout.
     *
     * @param authenticationTimeout The new value of property authenticationTimeout.
     */
    @Override
    public void setAuthenticationTimeout(long authenticationTimeout) {
        long oldValue = getAuthenticationTimeout();

        //check if the value was changed and if the new value is simply not the existing one
        if (oldValue == authenticationTimeout) {
            return;
        }

        this.configuration.setAuthenticationTimeout(authenticationTimeout);

        // The change is not logged when the previous value was -1.
        if (oldValue != -1) {
            MuseProxy.log(ICELog.NOTICE, this, "The value for the RequestHandlerProxy AUTHENTICATION_TIMEOUT property was changed from \"" + oldValue + "\" to \"" + authenticationTimeout + "\".");
        }
    }

    /**
     * Getter for property requestMappings.
     *
     * @return Returns the requestMappings.
     */
    @Override
    public String getRequestMappings() {
        // The mappings are serialized the same way as a save, with request mappings included, but
        // nothing is written to disk. The result is the XSL-rendered HTML, or a fixed error text
        // when the transform returns null.
        String configurationFilePath = this.configurationFilePath;
        if ((configurationFilePath == null) || (configurationFilePath.length() == 0)) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration.");
        }

        File configurationFile = new File(configurationFilePath);
        if (!configurationFile.exists()) {
            throw new RuntimeException("Invalid RequestHandlerProxy Configuration File: '" + configurationFilePath + "'.");
        }

        Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();

        RequestHandlerProxyConfigurationSaverXml configurationSaverXml = this.configuration.getRequestHandlerProxyConfigurationSaverXml();

        RequestHandlerProxyConfigurationSaverXml cloneOfConfigurationSaverXml = null;
        try {
            cloneOfConfigurationSaverXml = (RequestHandlerProxyConfigurationSaverXml) configurationSaverXml.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  " + cnse.getMessage());
        }
        cloneOfConfigurationSaverXml.setDocument(savedConfigurationDocument);
        cloneOfConfigurationSaverXml.setSaveRequestMappingsAlso(true);

        //save the XML Configuration file
        try {
            cloneOfConfigurationSaverXml.save();
        } catch (Exception e) {
            throw new RuntimeException("Cannot save XML RequestHandlerProxy Configuration:  " + e.getMessage());
        }

        String stylesheetLocation = ProxyMBeanUtil.getJmxStylesheetLocation("RequestHandlerProxyMappings.xsl");

        //retrieve the HTML code
        String result = ProxyUtil.applyXSLtoString(ICEXmlUtil.nodeToString(cloneOfConfigurationSaverXml.getSavedElement()), stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        if (result == null) {
            result = "Error applying stylesheet.";
        }

        return result;
    }

    @Override
    public void sendErrorReplyToClient(int errorCode, String message) {
        super.sendErrorReplyToClient(errorCode, message, MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));    
    }
    

    public boolean getTargetKeepAlive() {
        boolean result = false;
        // A missing or unreadable TARGET_KEEP_ALIVE option counts as false, so target connections
        // are not reused.
        try {
            result = MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
        } catch (Exception ex) {
        }
        return result;
    }
}
