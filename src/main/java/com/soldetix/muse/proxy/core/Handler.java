package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.navigationmanager.NavigationSessionOptions;
import com.soldetix.muse.proxy.io.ByteArray;
import com.soldetix.muse.proxy.io.CustomByteArrayOutputStream;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.monitor.HandlersMonitor;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;
import com.soldetix.muse.proxy.util.Cleanable;
import com.soldetix.muse.proxy.util.InputStreamListener;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ObjectInfo;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ServerBusyException;
import com.soldetix.muse.proxy.util.log.MuseProxyApacheFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * This class contains all information needed for the request 
 * to be processed. 
 * When an instance of the class is created it is provided a 
 * Client and a Server instance which contain the Clients 
 * socket and the Server on which thread runs. 
 * The Http object contains the association with the Target also 
 * as the Message and MessageBody returned from Target which
 * are sent to the client.
 * 
 */
@SuppressWarnings("deprecation")
public class Handler implements Runnable, Cleanable, ObjectInfo {

    String serverIP = null;

    // the unique identification of the connection
    String id = null;

    /**
     * Every pair added is kept for the life of the handler; nothing here clears the trace between
     * requests.
     */
    Vector<HttpMessagePair> httpMessagesTrace = new Vector<HttpMessagePair>();

    Client client = null;

    Socket socket = null;

    Server server = null;

    Request request = null;

    String requestedURL = null;

    Reply reply = null;

    HttpRelay http = null;

    Cache cache = null;

    /**
     * This is similar with contentLength variable from the present class.
     * In order to send the reply to the client it is better to send the "Content-Length".
     * But, in situations in which , for example, the navigation session is used the contentLength
     * variable is initialized and it has a different value than the size of the bytes sent to the client 
     * (because of the URLs rewrite). In order to avoid this situation currentLength variable
     * (the final bytes sent to the client) is sent.
     */
    int currentLength = -1;

    // Can be got from "Content-Length", represents the initial 
    // contentLength (without any URLs rewrite)
    int contentLength = -1;

    /**
     * Reset at construction and at the top of each keep-alive pass. getStatus uses it to show idle
     * seconds.
     */
    long lastIdleTime = 0;

    /**
     * The last time when a new response to a request has started (set once the
     * request has been read from the client).
     */
    long lastResponseStartTime = 0;

    /**
     * Duration in milliseconds for the last request fulfillment. This
     * duration contains the time needed to get the client request, send
     * the request to the target, receive the target response and send the
     * response to the client. A value of -1 will mean that the last
     * response fulfillment is in progress (not yet finished).
     */
    long lastResponseDuration = -1;

    /**
     * Reset at the start of each copy or sendResponse call, so it describes only the current
     * transfer.
     */
    double bytesPerSecond = 0;

    /** Total number of requests served by this handler. */
    volatile int requestsServed = 0;

    /** Indicates that the handler is waiting for the next request. */
    boolean waitingNextClientRequest = false;

    /**
     * run compares exception messages with this exact text to tell a client abort from other I/O
     * errors.
     */
    public static final String CLIENT_ABORTED_CONNECTION = "The Client(browser) closed the connection without reading all the response."; //connection abort by client

    /** This value indicates that all the information regarding the new request wos reported. */
    private boolean newRequestReported = false;

    /** 
     * This value indicates that all the information regarding the fact that the request wos
     * served was reported
     */
    private boolean requestServedReported = false;

    /**
     * forProxy reads this field, and returns false while it is null.
     */
    private RequestHandler requestHandler = null;

    /**
     * The idle clock starts at construction. serverIP stays null when no socket is given.
     */
    Handler(Server server, Socket socket, Cache cache) {
        this.server = server;
        this.socket = socket;
        this.cache = cache;
        lastIdleTime = System.currentTimeMillis();
        id = HandlersMonitor.generateUniqueID(this);
        if (socket != null) {
            serverIP = socket.getLocalAddress().getHostAddress();
        }
    }

    /**
     * Synchronized. Client and target are closed in separate try blocks, so a failure on one side
     * still closes the other. Each field is nulled, so a second call does nothing.
     */
    public synchronized void close() {
        try {
            if (client != null) {
                client.removeCountingOutputStreamListeners();
                client.close();
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + id + "] Closed connection structures with Client.");
                client = null;
            }
        } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
        }
        try {
            if (http != null) {
                // An Http relay has its counting listeners removed and gets reallyClose(); any
                // other relay gets plain close().
                if (http instanceof Http) {
                    ( (Connection) http ).removeCountingInputStreamListeners();
                    ( (Http) http ).reallyClose();
                } else {
                    http.close();
                }
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + id + "] Closed connection with Target.");
                http = null;
            }
        } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
        }
    }

    void flush() {
        if (client != null) {
            try {
                client.getOutputStream().flush();
            } catch (IOException e) {
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Here is the main logic of the application. First a socket connection with the client is created.
     * Then a request is read from client and processed.
     * All the exceptions (which are thrown when first part of the processing is done) are catched in this method and
     * are transformed in HTTP errors to be sent to the client.
     * During the processing in this method, various statistics data are collected (or units to collect them).
     */
    @Override
    public void run() {
        boolean keepAlive = false;

        // *** CONNECTION INIT ***
        Thread.currentThread().setName("Handler " + getRequestContext().toString());
        try {
            client = new Client(socket);
            client.setTimeout(MuseProxy.getOptions().getInteger("READ_TIMEOUT"));
            client.setLocalServerIpAddress(serverIP);
        } catch (IOException e) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
            // This return comes before monitor registration, so there is nothing to unregister.
            return;
        }

        requestsServed = 0;
        lastResponseStartTime = System.currentTimeMillis();
        // enter main loop
        try {
            // register and update monitor
            MuseProxy.getMonitor().register(this);
            boolean firstRequest = true;
            do {

                // Per-request state is reset on every pass of the keep-alive loop.
                http = null;
                keepAlive = false;
                request = null;
                reply = null;
                lastIdleTime = System.currentTimeMillis();
                // just for monitor
                requestServedReported = true;
                newRequestReported = true;
                MuseProxy.getMonitor().update(this);

                // *** READ REQUEST ***
                try {
                    waitingNextClientRequest = false;
                    // From the second request on, the flag is raised and a listener is registered
                    // that lowers it as soon as the first byte of the next request arrives. While
                    // it is still raised, a timeout or I/O error means the kept-alive client
                    // simply went away, and the connection ends without an error reply.
                    if (firstRequest) {
                        firstRequest = false;
                    } else {
                        if (client != null) {
                            //a previous request has been done and the response was send to the client
                            //so counting is no longer needed
                            client.removeCountingOutputStreamListeners();
                        }

                        waitingNextClientRequest = true;
                        client.addInputStreamListener(new ClientInputStreamListener());
                    }
                    // read the request from the client
                    request = client.read();

                    MuseProxy.getStatistics().log(200, this, "210", this.id, getServerIP(), client.getInetAddress().getHostAddress());
                    waitingNextClientRequest = false;
                } catch (Throwable throwable) {
                    // Nothing is sent to the client once the proxy is shutting down. Every path
                    // out of this catch still returns, which ends the loop and runs the outer
                    // finally.
                    if (MuseProxy.isAlive()) {
                        if (throwable instanceof SocketTimeoutException) {
                            // this read timed out
                            if (!waitingNextClientRequest) {
                                error(HttpURLConnection.HTTP_CLIENT_TIMEOUT, Constants.getProperty("PRODUCT_NAME") + " timed out while waiting for a request.");
                                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(throwable));
                            }
                        } else if (throwable instanceof IOException) {
                            //other I/O exception
                            //no error is reported while waiting for a next request on a kept-alive connection
                            if (!waitingNextClientRequest) {
                                String exceptionErrorMessage = getCorrectedErrorMessage(throwable);
                                // A PeerCloseException is logged only at level 4 and gets no error
                                // reply. Any other I/O error while reading a started request gets
                                // a 400.
                                if (throwable instanceof PeerCloseException) {
                                    MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + id + "] " + exceptionErrorMessage);
                                } else {
                                    error(HttpURLConnection.HTTP_BAD_REQUEST, exceptionErrorMessage, false);
                                    MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + exceptionErrorMessage);
                                }
                            }
                        } else {
                            //other exceptions
                            String exceptionErrorMessage = getCorrectedErrorMessage(throwable);
                            error(HttpURLConnection.HTTP_INTERNAL_ERROR, exceptionErrorMessage, false);
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(throwable));
                        }
                    }
                    // just for monitor
                    newRequestReported = false;
                    requestServedReported = false;
                    MuseProxy.getMonitor().update(this);
                    return;
                } finally {
                    // Cleared on every path, so the monitor never shows a handler in the middle of
                    // a request as waiting.
                    waitingNextClientRequest = false;
                }
                // A duration of -1 marks the response as in progress. getProcessingTime relies on
                // this to report elapsed time.
                lastResponseStartTime = System.currentTimeMillis();
                lastResponseDuration = -1;

                // ****** now request is read from the client ******
                request.setHandler(this);

                // debug to see what we got
                if ( ( MuseProxy.getLog() != null ) && ( ( MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG ) == ICELog.DEBUG ) ) MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + id + "] READ REQUEST FROM CLIENT " + System.getProperty("line.separator") + request.toString());
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + id + "] Received request for: \"" + request.getURL() + "\".");
                requestedURL = request.getURL();
                newRequestReported = false;
                MuseProxy.getMonitor().update(this);

                // *** error handling ***
                //the string builder is used here to construct a append the error message if exists
                StringBuilder errorMessageBuilder = new StringBuilder();

                // request (hit) logging
                MuseProxyStatistics museProxyStatistics = MuseProxy.getStatistics();
                if (museProxyStatistics != null) {

                    String serverIP = getServerIP(); //get the server IP which will be displayed in the statistics log
                    long activeRequestsNumberForLog = museProxyStatistics.getServerIPsStatistics().getActiveRequestsNr(serverIP);

                    MuseProxy.getStatistics().log(200, this, "211", this.id, "" + activeRequestsNumberForLog, "" + request.getInitialSize(), MuseProxy.getStatistics().escapeStringForStatisticsLog(request.getURL()) );
                }

                // *** PROCESS REQUEST ***
                InetAddress outbound = null;
                try {
                    keepAlive = processRequest();
                } catch (Throwable t) {
                    // *** ERROR HANDLING ***
                    Throwable actualThrowable = null;
                    String displayStylesheetLocation = null;
                    Map<String, String> customParameters = null;

                    // The wrapper only carries a stylesheet and custom parameters for the error
                    // page. The branches below classify the wrapped throwable, not the wrapper.
                    if (t instanceof ExceptionWithDisplayStylesheet) {
                        actualThrowable = ( (ExceptionWithDisplayStylesheet) t ).getThrowable();
                        displayStylesheetLocation = ( (ExceptionWithDisplayStylesheet) t ).getStylesheetLocation();
                        customParameters = ( (ExceptionWithDisplayStylesheet) t ).getCustomParameters();
                    } else {
                        actualThrowable = t;
                    }

                    // Each branch writes the error with log=false and logs the stack trace itself.
                    // Each also puts the status label and message into errorMessageBuilder,
                    // because a non-empty builder is what marks the request as failed in
                    // statistics.
                    if (actualThrowable instanceof ConnectException) {
                        int errorCode = HttpURLConnection.HTTP_UNAVAILABLE; //the error code sent to the client
                        String errorCodeLabel = "HTTP_UNAVAILABLE"; //the label of the error code (for a better logging)

                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
                        error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));

                        //the errorCodeLabel is added to the errorMessageBuilder and then it is written in the statistics log
                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ");
                            errorMessageBuilder.append(exceptionErrorMessage);
                        }
                        keepAlive = false;
                    } else if (actualThrowable instanceof UnknownHostException) {
                        int errorCode = HttpURLConnection.HTTP_UNAVAILABLE;
                        String errorCodeLabel = "HTTP_UNAVAILABLE";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);

                        error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));

                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ");
                            errorMessageBuilder.append(exceptionErrorMessage);
                        }
                        keepAlive = false;
                    }
                    //must come after the more specific IOException subclasses above
                    else if (actualThrowable instanceof IOException) {
                        int errorCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
                        String errorCodeLabel = "HTTP_GATEWAY_TIMEOUT";

                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);

                        //if there is no error message the stack trace is logged
                        if (exceptionErrorMessage == null) {
                            error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null, false);
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        }
                        //if the client generates then IOException when all the response was not read
                        else if (exceptionErrorMessage.equals(CLIENT_ABORTED_CONNECTION)) {
                            error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null, false);
                            if ( ( MuseProxy.getLog() != null ) && ( ( MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG ) == ICELog.DEBUG ) ) {
                                MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                            }
                        }
                        //if the exception in not a regular one, a broken pipe message, it is displayed as an error
                        else if (exceptionErrorMessage.indexOf("Broken pipe") == -1) {
                            error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null, false);
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                        }

                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ");
                            errorMessageBuilder.append(exceptionErrorMessage);
                        }
                        keepAlive = false;
                    } else if (actualThrowable instanceof InterruptedException) {
                        int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        String errorCodeLabel = "HTTP_INTERNAL_ERROR";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);

                        error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));

                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ");
                            errorMessageBuilder.append(exceptionErrorMessage);
                        }
                        keepAlive = false;
                    } else if (actualThrowable instanceof FilterException) {
                        int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        String errorCodeLabel = "HTTP_INTERNAL_ERROR";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);

                        error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));

                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ");
                            errorMessageBuilder.append(exceptionErrorMessage);
                        }
                        keepAlive = false;
                    } else if (actualThrowable instanceof ServerBusyException) {
                        int errorCode = HttpURLConnection.HTTP_UNAVAILABLE;
                        String errorCodeLabel = "HTTP_UNAVAILABLE";

                        // Bytes already waiting on the socket are skipped before the 503 is
                        // written. If getting the stream or skipping fails, no reply is sent and
                        // nothing is added to the builder. keepAlive is already false here because
                        // processRequest threw before its result was assigned.
                        try {
                            InputStream inputStream = socket.getInputStream();
                            int available = inputStream.available();
                            inputStream.skip(available);
                            String newErrorMessage = Constants.getProperty("PRODUCT_NAME") + " is too busy at the moment and cannot service your request. Please try again later. Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator in order to increase the maximum number of simultaneous connections allowed.";
                            error(errorCode, newErrorMessage, null, displayStylesheetLocation, customParameters, null, true);

                            errorMessageBuilder.append(errorCodeLabel);
                            if (newErrorMessage != null) {
                                errorMessageBuilder.append(": ");
                                errorMessageBuilder.append(newErrorMessage);
                            }
                            keepAlive = false;
                        } catch (IOException e) {
                            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
                        }
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
                    } else {
                        int errorCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        String errorCodeLabel = "HTTP_INTERNAL_ERROR";
                        String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);

                        // The client gets the generic default text (message is null), while the
                        // statistics entry below gets the real exception message.
                        error(errorCode, null, null, displayStylesheetLocation, customParameters, null, false);
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));

                        errorMessageBuilder.append(errorCodeLabel);
                        if (exceptionErrorMessage != null) {
                            errorMessageBuilder.append(": ");
                            errorMessageBuilder.append(exceptionErrorMessage);
                        }
                        keepAlive = false;
                    }
                } finally {
                    // The target relay is closed after every request, even on a kept-alive client
                    // connection. Its source address is kept first so the access log can record it
                    // as "OutAddr".
                    try {
                        if (http != null) {
                            outbound = http.getSource();
                            http.close();
                            http = null;
                        }
                    } catch (IOException e) {
                        MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
                    }
                }
                // Example: a ConnectException with message "Connection refused" leaves
                // "HTTP_UNAVAILABLE: Connection refused." in the builder, so the request is logged
                // as failed.
                boolean requestProcessedWithError = errorMessageBuilder.length() > 0;
                long clientBytesOut = reply != null ? reply.getFinalSize() : 0;
                MuseProxy.getStatistics().log(200, this, "290", this.id, clientBytesOut + "", requestProcessedWithError + "", errorMessageBuilder.toString());
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + id + "] Finished serving response to the Client.");

                // Calculate the processing time and write to the access log if it is defined.
                long lastResponseEndTime = System.currentTimeMillis();
                lastResponseDuration = lastResponseEndTime - lastResponseStartTime;

                if (request != null && reply != null) {
                    // Set the correct Content-Lenght for the access.log
                    if (reply != null && currentLength > 0) {
                        reply.setHeaderField("Content-Length", currentLength);
                    }

                    // Add an entry to the access.log if it is defined
                    if (MuseProxy.getAccessLog() != null) {
                        MuseProxyApacheFormatter museProxyApacheFormatter = MuseProxy.getMuseProxyApacheFormatter();
                        if (museProxyApacheFormatter == null || !museProxyApacheFormatter.isInitialized()) {
                            // If the MuseProxyApacheFormatter is not configured, then a simple formatter is used
                            StringBuffer buf = new StringBuffer();
                            buf.append(request.getClient().getInetAddress().getHostAddress());
                            buf.append(" ");
                            buf.append(request.getLocalServerIpAddress().getHostAddress());
                            buf.append(" " + "\"");
                            buf.append(request.getRequest());
                            buf.append("\"");
                            buf.append(" ");
                            buf.append(reply.getStatusCode());
                            int length = 0;
                            try {
                                // Integer.parseInt throws NumberFormatException on a missing
                                // (null) header as well as a malformed one, so both are logged as
                                // 0.
                                length = Integer.parseInt(reply.getHeaderField("Content-Length"));
                            } catch (NumberFormatException e) {
                                // No content length set, do nothing.
                                length = 0;
                            }
                            buf.append(" ");
                            buf.append(length);

                            MuseProxy.getAccessLog().log(ICELog.NOTICE, "", "connection.id=" + getId() + " " + buf);
                        } else {
                            // MuseProxyApacheFormatter has been configured, use it
                            try {
                                if (outbound != null) {
                                    request.setAttribute("OutAddr", outbound);
                                }
                                String message = museProxyApacheFormatter.format(request, reply, lastResponseDuration);
                                MuseProxy.getAccessLog().log(ICELog.NOTICE, message);
                            } catch (Throwable t) {
                                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] Exception while preparing access log entry: " + MuseProxyServerUtils.getStackTrace(t));
                            }
                        }
                    }
                }

                // *** END OF THE REQUEST PROCESSING ***
                requestsServed++;
                requestServedReported = false;
                MuseProxy.getMonitor().update(this);
                if (http != null && http instanceof Connection) ( (Connection) http ).removeCountingInputStreamListeners();
                if(client != null)
                    client.removeCountingOutputStreamListeners();

                // The POST temp file is deleted after each request. request is nulled so the outer
                // finally does not delete it again, and so getStatus reports idle.
                File tempFile = null;
                if (request != null && (tempFile = request.getTemporaryFilePostData() ) != null) {
                    tempFile.delete();
                    request = null;
                }
            } while (keepAlive && MuseProxy.isAlive());
        } finally {
            // This runs on normal exit, early return and exceptions alike. Setting the duration
            // clears the -1 "in progress" marker. Unregister errors are ignored so close() always
            // runs.
            lastResponseDuration = System.currentTimeMillis() - lastResponseStartTime;
            File tempFile = null;
            if (request != null && (tempFile = request.getTemporaryFilePostData() ) != null) {
                tempFile.delete();
                request = null;
            }
            try {
                MuseProxy.getMonitor().unregister(this);
            } catch (Exception ex) {
                //ignore
            }
            // close all connections
            close();
        }
    } // end run()

    /**
     * Hands the request to the first available request handler that can handle it.
     * @return the keep-alive flag of that handler, or false if no handler accepted the request
     */
    boolean processRequest() throws Exception {
        // setting-up available request handlers
        Vector<RequestHandler> availableRequestHandlers = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();

        // The first handler that accepts the request wins, so the order returned by the manager
        // decides which handler is used. If none accepts, false ends the connection after this
        // request.
        for (RequestHandler currentRequestHandler : availableRequestHandlers) {
            if (currentRequestHandler.canHandleRequest(request)) {
                requestHandler = currentRequestHandler;
                MuseProxy.getStatistics().log(200, this, "213", getId(), currentRequestHandler.getType().getIdentifier());
                MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + id + "] [RequestHandler.id=" + currentRequestHandler.getType().getIdentifier() + "] Assigned RequestHandler to handle the request.");

                currentRequestHandler.handleRequest(this, request);
                return currentRequestHandler.getKeepAlive();
            }
        }

        return false;
    }

    public int getTotalBytes() {
        // An unknown or negative length is reported as 0.
        return ( this.contentLength > 0 ) ? this.contentLength : 0;
    }

    public void setTotalBytes(int contentLength) {
        this.contentLength = contentLength;
    }

    int getCurrentBytes() {
        return ( this.currentLength > 0 ) ? this.currentLength : 0;
    }

    public void error(int status, String message) {
        error(status, message, null, null, null, null, true);
    }

    public void error(int status, String message, boolean log) {
        error(status, message, null, null, null, null, log);
    }

    /**
     * @param status http status code ( 400, 403, 404, etc ).
     * @param message short explication of error.
     * @param redirectURL
     * @param stylesheetLocation used ONLY with the HTML engine ( stylesheet location ).
     * @param log log message.
     */
    public void error(int status, String message, String redirectURL, String stylesheetLocation, Map<String, String> customParameters, LinkedHashMap<String, String> headers, boolean log) {
        // nobody to error to
        if (client == null) {
            return;
        }
        if (message == null) {
            message = Constants.getProperty("PRODUCT_NAME") + " has encountered an error which prevented it from fulfilling the request.";
        }
        // logging
        if (log) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] " + message);
        }
        // invalid status codes fall back to bad request
        if (status < 100) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        HttpError error = null;
        // The stylesheet form is used only for a non-empty location.
        if ( (stylesheetLocation != null) && (stylesheetLocation.length() != 0) ) {
            error = new HttpError(id, status, message, stylesheetLocation);
        } else {
            error = new HttpError(id, status, message);
        }

        if (redirectURL != null) {
            error.setErrorRedirectURL(redirectURL);
        }
        if (customParameters != null) {
            for (String customParameterName : customParameters.keySet()) {
                error.addCustomParameter(customParameterName, customParameters.get(customParameterName));
            }
        }
        // default
        error.initHttpErrorReply();
        // Check if the headers name/value pairs have been defined and override
        // the default values. Set the headers param to set the headers inside
        // the Error Reply Headers (e.g set header name + value pairs for NTLM)
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                error.getReply().setHeaderField(key, value);
            }
        }
        // however if the headers param is set to null and the custom_http_headers
        // are set as option, override the default values and set them in the headers
        else {
            List<Pair<String, String>> customHeaders = (List<Pair<String, String>>)MuseProxy.getOptions().get("CUSTOM_HTTP_HEADERS");
            if (customHeaders != null && customHeaders.size() > 0) {
                for (Pair<String, String> pair : customHeaders) {
                    // Custom headers with a blank key or a null value are skipped.
                    if (pair.key != null && pair.key.trim().length() > 0 && pair.value != null) {
                        error.getReply().setHeaderField(pair.key, pair.value);
                    }
                }
            }
        }
        // Write failures are logged and not thrown, so callers inside the error branches are not
        // interrupted again.
        try {
            error.writeToClient(client);
        } catch (Exception ex) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] Failed sending the following message to Client: " + message + MuseProxy.getLog().newLine() + MuseProxyServerUtils.getStackTrace(ex));
        }
    }

    /**
     * Copies length bytes (or everything until the end of the stream if length is -1)
     * from the input stream to the output stream, optionally updating the monitor.
     */
    public void copy(InputStream in, OutputStream out, int length, boolean monitored) throws IOException {
        // nothing to read
        if (length == 0) {
            return;
        }

        // For a known length above 80 KiB the buffer is 16 KiB; otherwise, including -1, it is 8
        // KiB. Example: length 100000 reads six full 16384-byte blocks and then a final 1696
        // bytes.
        byte[] bytes = new byte[length > 80 * 1024 ? 16 * 1024 : 8 * 1024];
        long start = System.currentTimeMillis();
        long now = 0;
        long then = start;

        bytesPerSecond = 0;
        if (monitored) currentLength = 0;

        while (true) {
            // A read never asks for more than the remaining length. With -1 it reads until end of
            // stream. If the stream ends before length bytes, the copy stops without an exception.
            int n = length > 0 ? Math.min(length, bytes.length) : bytes.length;

            n = in.read(bytes, 0, n);
            if (n < 0) {
                break;
            }

            out.write(bytes, 0, n);
            out.flush();

            if (monitored) {
                currentLength += n;

                MuseProxy.getMonitor().update(this);
            }

            now = System.currentTimeMillis();
            if (now > start) {
                // The rate is derived from currentLength and elapsed milliseconds. Example: 32768
                // bytes after 2000 ms gives 16384 bytes per second.
                bytesPerSecond = currentLength / ( (double) ( now - start ) / 1000.0 );
            }

            // check for hangup every second so we can detect closed sockets
            if (now - then > 1000) {
                out.flush();
            }

            if (length != -1) {
                length -= n;
                if (length == 0) {
                    break;
                }
            }

            then = now;
        }

        out.flush();
        bytes = null;
    }

    /**
     * <p>Copies the data read from the input stream to two output streams.
     * 
     * @param in the {@link InputStream} from where the data is read.
     * @param out1 the first {@link OutputStream} to which the read bytes are written.
     * @param out2 the second {@link OutputStream} to which the read bytes are written.
     * @param length the length of the bytes to be read from the {@link InputStream}.
     * @param monitored flag indicating whether the data transfer will be monitored.
     * @throws IOException if an I/O error occurs during read or write operation.
     */
    void copy(InputStream in, OutputStream out1, OutputStream out2, int length, boolean monitored) throws IOException {
        // nothing to read
        if (length == 0) {
            return;
        }

        byte[] bytes = new byte[8 * 1024];
        long start = System.currentTimeMillis();
        long now = 0;
        long then = start;

        bytesPerSecond = 0;
        if (monitored) currentLength = 0;

        while (true) {
            //stop if the thread was asked to die
            if (!( (ReusableThread) Thread.currentThread() ).isAlive()) {
                throw new IOException("Thread should die ...");
            }

            int n = length > 0 ? Math.min(length, bytes.length) : bytes.length;

            n = in.read(bytes, 0, n);
            if (n < 0) {
                break;
            }

            // Both outputs get every block. Unlike the single-output copy, they are flushed only
            // after a stall of over a second and at the end.
            out1.write(bytes, 0, n);
            out2.write(bytes, 0, n);

            if (monitored) {
                currentLength += n;

                MuseProxy.getMonitor().update(this);
            }

            now = System.currentTimeMillis();
            if (now > start) {
                bytesPerSecond = currentLength / ( (double) ( now - start ) / 1000.0 );
            }
            // check for hangup every second so we can detect closed sockets
            if (now - then > 1000) {
                out1.flush();
                out2.flush();
            }

            if (length != -1) {
                length -= n;
                if (length == 0) {
                    break;
                }
            }

            then = now;
        }

        out1.flush();
        out2.flush();
        bytes = null;
    }

    /**
     * Sends the reply and the data read from an {@link InputObjectStream} to the client,
     * the underlying stream containing blocks of {@link ByteArray} objects.
     * 
     * @param in the {@link InputObjectStream} containing data to be sent to the client.
     * @param out the {@link OutputStream} to which the data will be written.
     * @param monitored flag indicating whether or not to monitor the bytes read or written.
     * @throws IOException if an I/O error occurs during read or write operation.
     */
    public void sendResponse(InputObjectStream in, OutputStream out, boolean monitored) throws IOException {
        // will be written either to the "raw" stream or to a gzip one
        OutputStream destination = out;
        OutputStream underStream = null;
        File underFile = null;
        // this flag will be true if the data isn't writen directly to the
        // client stream
        boolean usedBuffer = false;
        // to be determined
        boolean gzip = false;
        BufferedInputStream buffered = null;
        boolean underClosed = false;
        long tmpFileStreamAfter = -1;
        // Compression and temp-file buffering are only considered when a request is present. With
        // no navigation session options, gzip stays off and tmpFileStreamAfter stays -1, meaning
        // memory buffering only.
        try {
            // Check if the client accepts gzip encoding and
            // set the flag to compress the reply to this request
            if (request != null) {
                // gzip parameters
                NavigationSessionOptions navigationSessionOptions = (NavigationSessionOptions)MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");
                // check the support of GZIP
                if (navigationSessionOptions != null && Boolean.valueOf(navigationSessionOptions.isUseContentEncoding())) {
                    String acceptEncoding = request.getHeaderField("Accept-Encoding");
                    if (acceptEncoding != null) {
                        StringTokenizer strTok = new StringTokenizer(acceptEncoding, ",");
                        while (strTok.hasMoreTokens()) {
                            // Accept-Encoding is split on commas and each token is compared
                            // case-insensitively with "gzip".
                            if (strTok.nextToken().equalsIgnoreCase("gzip")) {
                                gzip = true;
                                break;
                            }
                        }
                    }
                }
                // size threshold above which a temporary file stream is used
                if(navigationSessionOptions != null) {
                    tmpFileStreamAfter = navigationSessionOptions.getUseTmpFileStreamAfter();
                }
            }

            // will hold the current length processed
            long start = System.currentTimeMillis();
            //will be the last displayed time
            long now = 0;
            //the time will vary because at the beginning of the download the speed will be smaller - now the time will be displayed every second
            long then = start;

            // reset
            bytesPerSecond = 0;
            if (monitored) currentLength = 0;
            Object obj = in.read();

            String contentLength = reply.getHeaderField("Content-Length");
            //if it can be compressed and when it is so, if the reply already has been compressed (gzip case) then the download will be done as it is (it will not be compressed again)
            if (gzip && reply != null && reply.getHeaderField("Content-Encoding") != null) {
                gzip = false;
            }
            // The body is buffered when it must be gzipped (its size changes) or when keep-alive
            // is on and no length is known. In both cases Content-Length can be set before the
            // headers are written.
            if ( ( (MuseProxy.getOptions()).getBoolean("KEEP_ALIVE") && ( contentLength == null || contentLength.length() == 0 ) ) || gzip ) {
                // okay, either a gzip must be performed, or the specified
                // content-length is invalid ( for instance, can be -1, e.g.
                // unknown size )
                boolean useTmp = tmpFileStreamAfter > -1 && (contentLength == null || contentLength.length() == 0);
                if (!useTmp && tmpFileStreamAfter > -1) {
                    try {
                        useTmp = Long.parseLong(contentLength) > tmpFileStreamAfter;
                    } catch (Exception ex) {
                        //go for the default ( best to be safe and use a temp file stream )
                        useTmp = true;
                    }
                }
                if (useTmp) {
                    // create a temporary file
                    try {
                        underFile = File.createTempFile("_rwpStream", null, new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")));
                        underStream = new BufferedOutputStream(new FileOutputStream(underFile));
                    } catch (Throwable ex) {
                        //for example the case of a large amount of data to be written the no disk space
                        underStream = new CustomByteArrayOutputStream(8 * 1024);
                        underFile = null;
                    }
                } else {
                    underStream = new CustomByteArrayOutputStream(8 * 1024);
                    underFile = null;
                }
                if (gzip) {
                    destination = new GZIPOutputStream(underStream);
                } else {
                    destination = underStream;
                }

                usedBuffer = true;
            } else {
                // debug to see what we wrote
                if ( ( MuseProxy.getLog() != null ) && ( ( MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG ) == ICELog.DEBUG ) ) MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());

                // send the reply headers before the body
                client.write(reply);
            }

            // in.read() returning null ends the body. Objects other than ByteArray are logged and
            // skipped.
            while (obj != null) {
                if (obj instanceof ByteArray) {
                    ByteArray bytes = (ByteArray) obj;
                    bytes.writeTo(destination);
                    //if the data is written directly to the client stream
                    if (!usedBuffer) {
                        // In buffered mode nothing is counted here. currentLength is counted later
                        // by copy(), when the buffer is sent.
                        currentLength += bytes.length();
                    }
                } else {
                    MuseProxy.log(ICELog.WARNING, this, "Unknown object: " + obj.toString());
                }

                //if the data is written directly to the client stream
                if (monitored && !usedBuffer) {
                    MuseProxy.getMonitor().update(this);

                    // pause so we don't starve the CPU
                    Thread.yield();
                }
                now = System.currentTimeMillis();
                //if the data is written directly to the client stream, update the bandwith
                if (!usedBuffer && now > start) {
                    bytesPerSecond = currentLength / ( (double) ( now - start ) / 1000.0 );
                }
                // check for hangup every second so we can detect closed sockets
                if (now - then > 1000) {
                    destination.flush();
                }
                then = now;

                obj = in.read();
            }

            destination.flush();

            // gzip must be finished...
            if (gzip && usedBuffer) {
                ( (GZIPOutputStream) destination ).finish();
            }

            //if the data was written in an external output stream
            if (usedBuffer) {
                int length = 0;
                // the data can now be send back to the client
                if (underFile == null) {
                    CustomByteArrayOutputStream buffer = (CustomByteArrayOutputStream) underStream;
                    // The header carries the buffered size, which is the compressed size when gzip
                    // is used. length also bounds the copy to the bytes actually written.
                    length = buffer.size();
                    reply.setHeaderField("Content-Length", length);

                    // if gzip is used, add the necessary encoding header
                    if (gzip) {
                        reply.setHeaderField("Content-Encoding", "gzip");
                    }

                    // debug to see what we wrote
                    if ( ( MuseProxy.getLog() != null ) && ( ( MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG ) == ICELog.DEBUG ) ) MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());

                    client.write(reply);

                    copy(new ByteArrayInputStream(buffer.getBuffer()), out, length, monitored);
                } else {
                    // The file stream is closed before the file size is read, so buffered bytes
                    // are on disk and counted.
                    underStream.close();
                    underClosed = true;
                    length = (int) underFile.length();
                    reply.setHeaderField("Content-Length", length);

                    // if gzip is used, add the necessary encoding header
                    if (gzip) {
                        reply.setHeaderField("Content-Encoding", "gzip");
                    }
                    // debug to see what we wrote
                    if ( ( MuseProxy.getLog() != null ) && ( ( MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG ) == ICELog.DEBUG ) ) MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());

                    client.write(reply);

                    buffered = new BufferedInputStream(new FileInputStream(underFile));
                    
                    copy(buffered, out, length, monitored);
                }
            }
        
        } finally {
            // Only a temp file needs cleanup. It is closed unless already closed, and deleted on
            // success and failure alike. Memory buffers are simply dropped.
            if (underFile != null) {
                try {
                    if (!underClosed) {     
                        underStream.close();
                    }
                    if (buffered != null) {
                        buffered.close();
                    }
                } catch (Exception ex) {
                    MuseProxy.log(ICELog.WARNING, this, "[connection.id=" + id + "] Exception while closing temporary streams: " + MuseProxyServerUtils.getStackTrace(ex));
                }
                underFile.delete();
            }
        }
    }

    public String getSource() {
        // The port is appended only when endUserPort is not -1. Without an end-user IP, the socket
        // peer address and port are used.
        if (client != null && client.endUserIP != null) {
            //log and return the EndUser IP
            if (client.endUserPort != -1) {
                //EndUser IP and port
                return client.getInetAddress().getHostAddress() + ":" + client.endUserPort;
            } else {
                //just the EndUser IP
                return client.getInetAddress().getHostAddress();
            }
        }
        return getSourceIP() + ":" + getSourcePort();
    }

    public String getSourceIP() {
        // Requires a non-null socket.
        return socket.getInetAddress().getHostAddress();
    }

    public int getSourcePort() {
        return socket.getPort();
    }

    public String getRequestedURL() {
        // "in progress" is shown only before the first request is read. After that, the last URL
        // stays until the next request replaces it.
        return this.requestedURL != null ? this.requestedURL : "in progress";
    }

    public String getStatus() {
        StringBuffer str = new StringBuffer();
        // No request means the handler is between requests. No reply or no counted bytes gives
        // "unknown". Otherwise the result looks like "4096 of 10000 bytes processed.", with " of"
        // dropped when no length is known.
        if (this.request == null) {
            str.append("idle " + ( ( System.currentTimeMillis() - this.lastIdleTime ) / 1000.0 ) + " sec");
        } else if (this.reply == null || currentLength <= 0) {
            str.append("unknown");
        } else {
            str.append(this.currentLength);
            if (this.contentLength > 0) {
                str.append(" of ");
                str.append(this.contentLength);
            }
            str.append(" bytes processed.");
        }
        return str.toString();
    }

    /** 
     * This method is used to log some details(including the connection id) about the client and:
     * 		-If the Handler processes a regular request, it is used to get the details (only for the client, not the target) about the client. 
     * 		-If the Client is acknowledged as an SSL client after the CONNECT command 
     * 
     * @return a context, containing the connection details, to log a request.
     */
    private StringBuffer getRequestContext() {
        StringBuffer message = new StringBuffer();
        // A failure, for example a null socket, is logged and the partial text is returned, so
        // naming the thread never throws.
        try {
            message.append("[CLIENT]");
            message.append("[");
            message.append(socket.getInetAddress().getHostAddress());
            message.append(":");
            message.append(socket.getPort());
            message.append("]");
            if (id != null) {
                message.append("[connection.id=");
                message.append(id);
                message.append("]");
            }
        } catch (Throwable th) {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + id + "] Partially composed connection info: " + message.toString() + ". Stack trace: " + MuseProxyServerUtils.getStackTrace(th));
        }
        return message;
    }

    public void addHttpMessagePair(HttpMessagePair httpMessagePair) {
        httpMessagesTrace.add(httpMessagePair);
    }

    public Vector<HttpMessagePair> getHttpMessagesTrace() {
        return httpMessagesTrace;
    }

    public boolean forProxy() {
        if (requestHandler == null) {
            return false;
        }
        return RequestHandlerType.PROXY.equals(requestHandler.getType());
    }

    public long getLastIdleTime() {
        return this.lastIdleTime;
    }

    public void setBytesPerSecond(double bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public double getBytesPerSecond() {
        // The rate is reported only while a request with a reply has counted bytes.
        if (this.request == null || this.reply == null || this.currentLength <= 0) {
            return 0;
        }
        return this.bytesPerSecond;
    }

    public String getId() {
        return id;
    }

    @Override
    public void clean() {
        //remove the file with the POST data 
        //(it was needed only to send the POST data to the Target without consuming a lot of memory)
        if (request != null) {
            // The temp file only held POST data to send to the target, so it can go once the
            // handler is cleaned.
            File tempFile = request.getTemporaryFilePostData();
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        this.request = null;
        this.reply = null;
        close();
    }

    // API for ObjectDumper
    @Override
    public void appendObjectInfo(StringBuilder details) {
        details.append("Server IP: " + serverIP + "\n");
        details.append("ID: " + id + "\n");
        if (httpMessagesTrace != null) {
            details.append("httpMessagesTrace:\n");
            // Multi-line request and reply texts are indented with a tab on every line.
            for (int i = 0; i < httpMessagesTrace.size(); i++) {
                Request req = httpMessagesTrace.get(i).getRequest();
                Reply rep = httpMessagesTrace.get(i).getReply();
                if (req != null) {
                    String tmp = req.toString().trim();
                    tmp = tmp.replace("\n", "\n\t");
                    details.append("\t" + tmp + "\n");
                }
                if (rep != null) {
                    String tmp = rep.toString().trim();
                    tmp = tmp.replace("\n", "\n\t");
                    details.append("\t" + tmp + "\n");
                }
            }
        }
        details.append("socket: " + socket + "\n");
        details.append("server: " + server + "\n");

        if (request != null) {
            details.append("request:\n");
            String tmp = request.toString().trim();
            tmp = tmp.replace("\n", "\n\t");
            details.append("\t" + tmp + "\n");
        } else {
            details.append("request: null\n");
        }

        if (reply != null) {
            details.append("reply:\n");
            String tmp = reply.toString().trim();
            tmp = tmp.replace("\n", "\n\t");
            details.append("\t" + tmp + "\n");
        } else {
            details.append("reply: null\n");
        }

        details.append("currentLength: " + currentLength + "\n");
        details.append("contentLength: " + contentLength + "\n");
        details.append("lastIdleTime: " + lastIdleTime + "(" + MuseProxyServerUtils.formatDateToISO8601(new Date(lastIdleTime)) + ")" + "\n");
        details.append("bytesPerSecond: " + bytesPerSecond + "\n");
    }

    public String getProcessingTime() {
        // Example: 1500 ms into a response gives "1.5seconds [in progress]".
        if (lastResponseDuration == -1) {
            long time = System.currentTimeMillis();
            return "" + ( (double) ( time - lastResponseStartTime ) / 1000 ) + "seconds [in progress]";
        }
        return "" + ( (double) lastResponseDuration / 1000 ) + "seconds [finished]";
    }

    public boolean isWaitingNextClientRequest() {
        return waitingNextClientRequest;
    }

    public int getRequestsServed() {
        return requestsServed;
    }

    protected class ClientInputStreamListener extends InputStreamListener {

        @Override
        public void byteRead(int ch) {
            // End of stream (-1) does not count as the next request starting.
            if (ch != -1) updateAndUnregister();
        }

        @Override
        public void bytesRead(byte[] b, int off, int bytesRequested, int bytesReturned) {
            // Zero or negative byte counts are ignored. Skips and a closed stream always count.
            if (bytesReturned > 0) updateAndUnregister();
        }

        @Override
        public void bytesSkipped(long bytesWantedToSkip, long bytesSkipped) {
            updateAndUnregister();
        }

        @Override
        public void streamClosed() {
            updateAndUnregister();
        }

        private void updateAndUnregister() {
            // The listener removes itself after the first signal, so only the first byte of the
            // next request is seen.
            waitingNextClientRequest = false;
            //unregister 
            if (inputStreamWrapper != null) {
                inputStreamWrapper.removeListener(this);
            }
        }

    };

    public Server getServer() {
        return server;
    }

    public boolean isRequestReported() {
        return newRequestReported;
    }

    public void setRequestReported(boolean newRequestReported) {
        this.newRequestReported = newRequestReported;
    }

    public boolean isRequestServedReported() {
        return requestServedReported;
    }

    public void setRequestServedReported(boolean requestServedReported) {
        this.requestServedReported = requestServedReported;
    }

    /**
     * set the currentLength variable for monitor()- when changing type of transfer 
     * and when after processRequest() is closed by the client
     * @param currentLength
     */
    public void setCurrentLength(int currentLength) {
        this.currentLength = currentLength;
    }

    /** 
     * Get the local IP address to which the client socket wis connected
     * @return the local IP address
     */
    public String getServerIP() {
        return serverIP;
    }

    /**
     * Get the Handler Client
     * @return the Handler Client
     */
    public Client getClient() {
        return client;
    }

    /**
     * Close the Handler Client (if it was open and not already closed)
     * @throws IOException if an I/O error occurse
     */
    public void closeClient() throws IOException {
        if (this.client == null) {
            return;
        }
        // The field stays set, so close() still removes listeners and closes it again later.
        this.client.close();
    }

    /**
     * Get the Handler Cache 
     * @return the Handler Cache
     */
    public Cache getCache() {
        return cache;
    }

    /**
     * Get the Target which is processing the client request
     * @return the Target which is processing the client request
     */
    public HttpRelay getHttpRelay() {
        return http;
    }

    /**
     * Update the Handler with the new HttpRelay object
     * @param http
     * @return the HttpRelay object
     */
    public HttpRelay updateHttpRelay(HttpRelay http) {
        this.http = http;
        // Returns the relay it was given, so it can be assigned in the same expression.
        return this.http;
    }
    
    /**
     * Set the Handler the new HttpRelay object
     * @param http
     */
    public void setHttpRelay(HttpRelay http) {
        this.http = http;
    }
    
    /**
     * Get the Reply object associate with the Handler
     * @return the Reply object associate with the Handler
     */
    public Reply getReply() {
        return this.reply;
    }

    /**
     * Set the new reply the Handler will use 
     * @param reply
     */
    public void setReply(Reply reply) {
        this.reply = reply;
    }

    /**
     * Get the socket used by the Client to connect to the Proxy
     * @return the socket used by the Client to connect to the Proxy
     */
    public Socket getSocket() {
        return this.socket;
    }

    private String getCorrectedErrorMessage(Throwable throwable) {
        // A null throwable, or a null message, gives null. Callers then get the generic error
        // text.
        if (throwable == null) {
            return null;
        }

        String exceptionErrorMessage = MuseProxyServerUtils.getMessage(throwable);
        if (exceptionErrorMessage == null) {
            return null;
        }

        //end the error message with a dot if it is missing
        if (exceptionErrorMessage != null && exceptionErrorMessage.length() > 0) {
            char lastChar = exceptionErrorMessage.charAt(exceptionErrorMessage.length() - 1);
            // Example: "Connection refused" becomes "Connection refused."; "timeout)" and an empty
            // message are left as they are.
            if (Character.isLetterOrDigit(lastChar)) {
                //it's missing only the dot
                exceptionErrorMessage = exceptionErrorMessage + ".";
            }
        }
        return exceptionErrorMessage;
    }
}
