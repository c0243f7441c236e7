/*
 * Serves one accepted client socket on its own thread, reading HTTP requests in a keep-alive loop
 * and passing each one to the first registered request handler that accepts it. run wraps the
 * socket in a Client and then, for each request, resets the per-request state, reads the request
 * and dispatches it through processRequest. It maps any thrown error to an HTTP error reply
 * through error, writes statistics and access-log lines, and repeats while the handler asked for
 * keep-alive and the proxy is alive. Request handlers call back into copy, sendResponse, setReply
 * and updateHttpRelay, which share the request, reply, http, currentLength, contentLength and
 * bytesPerSecond fields that the status getters report. On exit the handler is unregistered from
 * the monitor, and close releases both the client connection and any target relay.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.handler.RequestHandlerType;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * One instance serves one socket; request, reply, http and the byte counters are overwritten on
 * each loop pass in run, while id, socket, server, cache and serverIP stay fixed for the handler's
 * life.
 */
public class Handler implements Runnable, Cleanable, ObjectInfo {

	/**
	 * Local address the client connected to, taken from the socket in the constructor; it keys the
	 * per-server-IP statistics logged in run and stays null when the handler is built without a
	 * socket.
	 */
	String serverIP = null;
	String id = null;
	/**
	 * Grows with each addHttpMessagePair call and is never cleared here, so it holds every pair
	 * added over the connection's life; appendObjectInfo dumps it.
	 */
	Vector<HttpMessagePair> httpMessagesTrace = new Vector<HttpMessagePair>();
	Client client = null;
	Socket socket = null; // local (server side client socket)
	Server server = null; // listening server (that this handler worked for)
	Request request = null;

	String requestedURL = null;
	Reply reply = null;
	HttpRelay http = null;

	Cache cache = null;
	/**
	 * Bytes pushed to the client so far; -1 means nothing has been counted yet, and a monitored
	 * copy or sendResponse resets it to 0 before counting.
	 */
	int currentLength = -1;
	/**
	 * Expected body size set through setTotalBytes; -1 means unknown, which getTotalBytes reports
	 * as 0.
	 */
	int contentLength = -1;

	/**
	 * Time the handler last began waiting for a request; getStatus shows the idle seconds elapsed
	 * since then.
	 */
	long lastIdleTime = 0;
	long lastResponseStartTime = 0;
	/**
	 * -1 marks a response still in progress for getProcessingTime; run sets it to -1 after a
	 * request is read and to the elapsed time once the response ends.
	 */
	long lastResponseDuration = -1;

	/**
	 * Throughput of the current transfer, recomputed after every chunk as bytes counted divided by
	 * elapsed seconds; getBytesPerSecond hides it until a reply with counted bytes exists.
	 */
	double bytesPerSecond = 0;

	// number of requests served by this handler
	int requestsServed = 0;

	// flag to indicate if handler is waiting for client request
	boolean waitingNextClientRequest = false;

	/**
	 * run compares this with equals against the corrected exception message; it already ends with
	 * a period, so getCorrectedErrorMessage leaves it unchanged and the match can succeed.
	 */
	public static final String CLIENT_ABORTED_CONNECTION = "The Client(browser) closed the connection without reading all the response.";

	/* flags to indicate if the handler reported the new request and serve request events */
	private boolean newRequestReported = false;
	/**
	 * Both flags go true while a request is awaited and are cleared in turn once the request is
	 * read and once it is served.
	 */
	private boolean requestServedReported = false;

	/**
	 * Request handler picked by the last processRequest call; it is not reset between requests,
	 * and forProxy reads its type.
	 */
	private RequestHandler requestHandler = null;

	//-----------------------------------------------------------------------------------
	// methods
	//-----------------------------------------------------------------------------------
	/**
	 * constructor
	 */
	Handler(Server server, Socket socket, Cache cache) {

		this.server = server;
		this.socket = socket;
		this.cache = cache;

		// lastIdleTime starts at construction so getStatus has an idle time before run starts; the
		// id comes from the monitor before anything logs with it.
		lastIdleTime = System.currentTimeMillis();
		id = HandlersMonitor.generateUniqueID(this);

		// A null socket is accepted here and simply leaves serverIP null.
		if (socket != null) {
			serverIP = socket.getLocalAddress().getHostAddress();
		}

	}

	//-----------------------------------------------------------------------------------
	// close open streams and reset values so that this class can be reused
	//-----------------------------------------------------------------------------------
	/**
	 * Closes the connection to client, and open connection (through HttpRelay) to taget.
	 */
	public synchronized void close() {

		// Each side is closed in its own try, so a failure on the client still lets the target
		// relay close; a field is nulled only after its close returned normally, so a later call
		// skips sides already closed.
		try {
			if (client != null) {
				//remove output stream listeners from the client
				client.removeCountingOutputStreamListeners();

				client.close();
				MuseProxy.log(4, this, "[connection.id=" + id + "] Closed connection with Client.");
				client = null;
			}
		} catch (Exception e) {
			MuseProxy.log(1, this, "[connection.id=" + id + "] Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
		}

		try {
			if (http != null) {
				// An Http relay has its counting input listeners detached and is shut with
				// reallyClose; any other relay gets a plain close.
				if (http instanceof Http) {
					((Connection)http).removeCountingInputStreamListeners();
					((Http)http).reallyClose();
				} else {
					http.close();
				}
				MuseProxy.log(4, this, "[connection.id=" + id + "] Closed connection with Target.");
				http = null;
			}
		} catch (Exception e) {
			MuseProxy.log(1, this, "[connection.id=" + id + "] Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
		}
	}

	//-----------------------------------------------------------------------------------
	// flush open streams
	//-----------------------------------------------------------------------------------
	/**
	 * Flushes the output stream of the client.
	 */
	void flush() {
		// Does nothing when there is no client yet or close has already dropped it; an IOException
		// is logged, not thrown.
		if (client != null) {
			try {
				client.getOutputStream().flush();
			} catch (IOException e) {
				MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
			}
		}
	}

	//-----------------------------------------------------------------------------------
	// handle request
	//-----------------------------------------------------------------------------------
	/**
	 * The run method - the method within a thread.
	 * It does the request processing.
	 */
	public void run() {

		// Decides whether the loop serves another request on the same socket; it is reset to false
		// at each pass so every failure path ends the loop.
		boolean keepAlive = false;

		//name the handler
		Thread.currentThread().setName("Handler "+getRequestContext().toString());

		// If the Client wrapper cannot be built, the method returns before the monitored section,
		// so the monitor never sees this handler.
		try {
			client = new Client(socket);
			// The READ_TIMEOUT option applies to every read, so an idle keep-alive connection ends
			// with a SocketTimeoutException in client.read.
			client.setTimeout(MuseProxy.getOptions().getInteger("READ_TIMEOUT"));
			client.setLocalServerIpAddress(serverIP);
		} catch (IOException e) {
			MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
			return;
		}

		requestsServed = 0;
		lastResponseStartTime = System.currentTimeMillis();

		try {

			// Registration sits inside the try so the outer finally always unregisters and closes,
			// including on the early return taken when a read fails.
			MuseProxy.getMonitor().register(this);

			boolean firstRequest = true;

			// Each pass serves one request: reset, read, dispatch, release the target relay, log,
			// then loop again only if keep-alive was returned.
			do {

				// --------------------------------------------------------------------------
				// initialize the handler

				http = null;
				// Per-request fields are cleared so the status getters and error paths don't see
				// the previous request or reply.
				keepAlive = false;
				request = null;
				reply = null;

				lastIdleTime = System.currentTimeMillis();
				// newRequestReported is cleared once the request is read, and
				// requestServedReported once it is served, each followed by a monitor update.
				requestServedReported = true;
				newRequestReported = true;
				MuseProxy.getMonitor().update(this);

				// --------------------------------------------------------------------------
				// read the request

				try {
					// For the first request the flag stays false, so a timeout or IO error before
					// any byte arrives is still answered with 408 or 400.
					waitingNextClientRequest = false;

					if (firstRequest) {
						firstRequest = false;
					} else {
						// unregister the listeners used for the previous request
						if (client != null) {
							client.removeCountingOutputStreamListeners();
						}

		      // Raised only for the second and later requests; the listener clears it when the
		      // first byte, skip or close is seen, so the error branches can tell an idle
		      // keep-alive timeout from one in the middle of a request.
		      waitingNextClientRequest = true;
		      client.addInputStreamListener(new ClientInputStreamListener());
					}

					MuseProxy.getStatistics().log(200, this, "210", id, getServerIP());

					// Blocks until a full request is parsed or the read timeout fires.
					request = client.read();

					waitingNextClientRequest = false;

				} catch (Throwable t) {
					//if stop was called, then don't do anything
					if (MuseProxy.isAlive()) {
						// A timeout while still waiting means an idle keep-alive connection ended,
						// so no reply is sent; once bytes of the request have arrived, the client
						// gets 408.
						if (t instanceof SocketTimeoutException) {
							if (!waitingNextClientRequest) {
								error(408, Constants.getProperty("PRODUCT_NAME") + " timed out while waiting for a request.");
								MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(t));
							}
						} else if (t instanceof IOException) {
							// Other IO errors follow the same rule: silent while idle, 400 with
							// the corrected message once the request has started.
							if (!waitingNextClientRequest) {
								String exceptionErrorMessage = getCorrectedErrorMessage(t);
								error(400, exceptionErrorMessage);
								MuseProxy.log(1, this, "[connection.id=" + id + "] " + exceptionErrorMessage);
							}
						} else {
							// Any non-IO throwable gets 500, even during an idle wait.
							String exceptionErrorMessage = getCorrectedErrorMessage(t);
							error(500, exceptionErrorMessage);
							MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(t));
						}
					}

					//keep-alive process has terminated
					newRequestReported = false;
					requestServedReported = false;
					MuseProxy.getMonitor().update(this);

					// Whatever the cause, the connection ends here; the return still passes
					// through the outer finally that unregisters and closes.
					return;
				} finally {
					// Runs on both paths, so the flag is never left raised after the read.
					waitingNextClientRequest = false;
				}

				// Timing restarts after the read, so the reported processing time covers handling
				// only, not the idle wait.
				lastResponseStartTime = System.currentTimeMillis();
				lastResponseDuration = -1;

				// set this handler for the current request
				request.setHandler(this);

				if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) { //log only if DEBUG level
					MuseProxy.log(8, this, "[connection.id=" + id + "] READ REQUEST FROM CLIENT " + System.getProperty("line.separator") + request.toString());
				}

				MuseProxy.log(4, this, "[connection.id=" + id + "] Received request for: \"" + request.getURL() + "\".");

				// It is not cleared between requests, so during the next wait getRequestedURL
				// still returns the previous URL.
				requestedURL = request.getURL();

				newRequestReported = false;
				MuseProxy.getMonitor().update(this);

				// log the number of active requests for the local server IP
				MuseProxyStatistics museProxyStatistics = MuseProxy.getStatistics();
				// The active-request count for this local IP is logged only when statistics exist.
				if (museProxyStatistics != null) {
					String serverIP = getServerIP();
					long activeRequestsNumberForLog = museProxyStatistics.getServerIPsStatistics().getActiveRequestsNr(serverIP);
					MuseProxy.getStatistics().log(200, this, "211", id, "" + activeRequestsNumberForLog, "" + request.getInitialSize(),
						MuseProxy.getStatistics().escapeStringForStatisticsLog(request.getURL()));
				}

				// Stays empty on success; each error branch appends a label and message, and a
				// non-empty builder marks the request as failed in the statistics line written
				// after processing.
				StringBuilder errorMessageBuilder = new StringBuilder();

				// --------------------------------------------------------------------------
				// process the request

			  try {
			  	// Returns the chosen request handler's keep-alive flag, or false when no handler
			  	// accepted the request.
			  	keepAlive = processRequest();
				} catch (Throwable t) {

					Throwable actualThrowable = null;
					String displayStylesheetLocation = null;
					Map<String, String> customParameters = null;

					// A wrapper exception carries the real cause plus an optional stylesheet and
					// parameters for the error page; those are passed to error in every branch
					// below.
					if (t instanceof ExceptionWithDisplayStylesheet) {
						actualThrowable = ((ExceptionWithDisplayStylesheet)t).getThrowable();
						displayStylesheetLocation = ((ExceptionWithDisplayStylesheet)t).getStylesheetLocation();
						customParameters = ((ExceptionWithDisplayStylesheet)t).getCustomParameters();
					} else {
						actualThrowable = t;
					}

					// 503 - not available
					if (actualThrowable instanceof ConnectException) {
						// Connection refused and unknown host both mean the target is unreachable
						// and yield 503; the branches set keepAlive false so the loop ends after
						// the error reply.
						int errorCode = 503;
						String errorCodeLabel="HTTP_UNAVAILABLE";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null);
						MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						errorMessageBuilder.append(errorCodeLabel);
						if (exceptionErrorMessage != null) {
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						keepAlive = false;

					// 503 - unknown host
					} else if (actualThrowable instanceof UnknownHostException) {
						int errorCode = 503;
						String errorCodeLabel="HTTP_UNAVAILABLE";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null);
						MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						errorMessageBuilder.append(errorCodeLabel);
						if (exceptionErrorMessage != null) {
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						keepAlive = false;

					// 504 - Proxy error
					} else if (actualThrowable instanceof IOException) {
						// Other IO errors become 504 and are split by message: a null message
						// still gets a reply, the client-aborted message is logged only at DEBUG,
						// and a message containing Broken pipe gets neither a reply nor a log
						// entry.
						int errorCode = 504;
						String errorCodeLabel="HTTP_GATEWAY_TIMEOUT";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						if (exceptionErrorMessage == null) {
							error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null);
							MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						} else if (exceptionErrorMessage.equals(CLIENT_ABORTED_CONNECTION)) {
							error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null);
							if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) { //log only if DEBUG level
								MuseProxy.log(8, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
							}
						} else if (exceptionErrorMessage.indexOf("Broken pipe") == -1) {
							//do not show "Broken pipe" exceptions
							error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null);
							MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						}
						// The label is appended in all three cases, so even a silent Broken pipe
						// marks the request as failed in statistics.
						errorMessageBuilder.append(errorCodeLabel);
						if (exceptionErrorMessage != null) {
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						keepAlive = false;

					// 500 - Proxy error
					} else if (actualThrowable instanceof InterruptedException) {
						int errorCode = 500;
						String errorCodeLabel="HTTP_INTERNAL_ERROR";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null);
						MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						errorMessageBuilder.append(errorCodeLabel);
						if (exceptionErrorMessage != null) {
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						keepAlive = false;

					// 500 - Page Filter error
					} else if (actualThrowable instanceof FilterException) {
						// Page filter failures also map to 500, carrying the filter's own message.
						int errorCode = 500;
						String errorCodeLabel="HTTP_INTERNAL_ERROR";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						error(errorCode, exceptionErrorMessage, null, displayStylesheetLocation, customParameters, null);
						MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						errorMessageBuilder.append(errorCodeLabel);
						if (exceptionErrorMessage != null) {
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						keepAlive = false;

					// 503 - Server is too busy
					} else if (actualThrowable instanceof ServerBusyException) {
						int errorCode = 503;
						String errorCodeLabel="HTTP_UNAVAILABLE";
	   				// Discarding the bytes counted by available clears unread request data before
	   				// the busy reply is written; available covers only bytes already received, so
	   				// data arriving later is not skipped.
	   				try {
							// skip any request data still available before answering
	   					InputStream is = socket.getInputStream();
	   					int available = is.available();
	   					is.skip(available);

	   					String newErrorMessage = Constants.getProperty("PRODUCT_NAME") + " is too busy at the moment and cannot service your request. Please try again later. Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator in order to increase the maximum number of simultaneous connections allowed.";
	   					error(errorCode, newErrorMessage, null, displayStylesheetLocation, customParameters, null);
	   					errorMessageBuilder.append(errorCodeLabel);
							if (newErrorMessage != null) {
								errorMessageBuilder.append(": ");
								errorMessageBuilder.append(newErrorMessage);
							}
	  			  keepAlive = false;
	   				} catch (IOException ioe) {
	   					MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(ioe));
	   				}
	  			  // If skipping or sending failed, keepAlive is still false from the start of the
	  			  // pass, because the assignment from processRequest never completed.
	  			  MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));

					// 500 - Proxy error
					} else {
						int errorCode = 500;
						String errorCodeLabel="HTTP_INTERNAL_ERROR";
						String exceptionErrorMessage = getCorrectedErrorMessage(actualThrowable);
						// The generic branch passes a null message to error, so the client sees
						// the default product message while the statistics still carry the real
						// exception text.
						error(errorCode, null, null, displayStylesheetLocation, customParameters, null);
						MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(actualThrowable));
						errorMessageBuilder.append(errorCodeLabel);
						if (exceptionErrorMessage != null) {
							errorMessageBuilder.append(": ");
							errorMessageBuilder.append(exceptionErrorMessage);
						}
						keepAlive = false;

					}
				} finally {
					// The target relay is closed after every request, whatever the outcome; only
					// the client connection survives into the next keep-alive pass.
					try {
	  			  if (http != null) {
	    			  http.close();
	    			  http = null;
	    		  }
	  		  } catch (IOException e) {
	    		  MuseProxy.log(1, this, "[connection.id=" + id + "] " + MuseProxyServerUtils.getStackTrace(e));
	  		  }
				}

				// --------------------------------------------------------------------------
				// log access

				// true if the processing of the request ended with an error
				boolean requestProcessedWithError = errorMessageBuilder.length() > 0;
				// Bytes sent come from the reply's final size, or 0 when no reply was set, for
				// example when processRequest failed before any handler called setReply.
				long clientBytesOut = (reply != null ? reply.getFinalSize() : 0);
				MuseProxy.getStatistics().log(200, this, "290", id, "" + clientBytesOut, "" + requestProcessedWithError, errorMessageBuilder.toString());

				MuseProxy.log(4, this, "[connection.id=" + id + "] Finished serving response to the Client.");
				long lastResponseEndTime = System.currentTimeMillis();
				// For example, a start at 1000 ms and an end at 3500 ms gives 2500, which
				// getProcessingTime shows as 2.5seconds [finished].
				lastResponseDuration = (lastResponseEndTime - lastResponseStartTime);

				if (request != null && reply != null) {

					// Overwrites Content-Length with the bytes actually counted, so the access log
					// reports what was sent; with nothing counted the header is left as it was.
					if (reply != null && currentLength > 0) {
						reply.setHeaderField("Content-Length", currentLength);
					}

					// log HTTP protocol requests for access.log
					if (MuseProxy.getAccessLog() != null) {

						//<clientIP> <serverIP> "<HTTP request line>" <statusCode> <responseLength>

							StringBuffer buf = new StringBuffer();

						//IP of the client
						buf.append(request.getClient().getInetAddress().getHostAddress());
							buf.append(" ");

						//IP of the server
						buf.append(request.getLocalServerIpAddress().getHostAddress());
							buf.append(" ");

						//HTTP request
							buf.append("\"");
						buf.append(request.getRequest());
							buf.append("\" ");

						//HTTP status code
						buf.append(reply.getStatusCode());
							buf.append(" ");

						//CONTENT LENGTH
						int length;
						try {
							// A missing header hands parseInt a null, which throws
							// NumberFormatException just as a non-numeric value does, so both are
							// logged as 0.
							length = Integer.parseInt(reply.getHeaderField("Content-Length"));
						} catch (NumberFormatException e) {
							length = 0;
						}
						buf.append(length);

						MuseProxy.getAccessLog().log(4,"","connection.id="+this.getId()+" "+buf);
					}
				}

				// Counts every request served on this connection, including those that ended with
				// an error reply.
				requestsServed++;
				requestServedReported = false;

				MuseProxy.getMonitor().update(this);

				// unregister the input stream listeners attached to the input stream obtained from the target
				if (http != null && http instanceof Connection) {
					((Connection)http).removeCountingInputStreamListeners();
				}

				//remove output stream listeners from the client
				if (client != null) {
					// Listener cleanup runs at the end of each pass as well as before the next
					// read, so no counting listener outlives its response.
					client.removeCountingOutputStreamListeners();
				}

				//if keep alive then continue with the next request without freeing the handler
			} while (keepAlive && MuseProxy.isAlive());

		} finally {
			// Measured from the last recorded start, which after a failed read is the start of the
			// previous response, or the start of run for the first request.
			lastResponseDuration = System.currentTimeMillis() - lastResponseStartTime;
			MuseProxy.getMonitor().unregister(this);
			close();
		}
	}

	/**
	 * Passes the request to the first available request handler that can handle it.
	 *
	 * @return the keep-alive flag of the request handler, false if none was found
	 * @throws Exception
	 */
	boolean processRequest()
		throws Exception {

		/*
		 * Determine what will handle the current request,
		 * based on the list with request handlers.
		 */
		boolean keepAlive = false;

		// Handlers are tried in the order the manager returns them; the first whose
		// canHandleRequest accepts the request handles it and the loop stops, so later handlers
		// that would also accept it are never asked.
		Vector<RequestHandler> availableRequestHandlers = MuseProxy.getRequestHandlersManager().getAvailableRequestHandlers();
		Iterator<RequestHandler> iterator = availableRequestHandlers.iterator();
		while (iterator.hasNext()) {

			RequestHandler currentRequestHandler = iterator.next();

			if (!currentRequestHandler.canHandleRequest(request)) {
				continue;
			}
			// Stored before handling, so forProxy already answers for this request while
			// handleRequest runs.
			requestHandler = currentRequestHandler;

			MuseProxy.getStatistics().log(200, this, "213", getId(), currentRequestHandler.getType().getIdentifier());
			MuseProxy.log(4, this, "[connection.id=" + id + "] [RequestHandler.id=" + currentRequestHandler.getType().getIdentifier() + "] Assigned RequestHandler to handle the request.");

			// Exceptions from handleRequest are not caught here and reach the error mapping in
			// run.
			currentRequestHandler.handleRequest(this, request);
			// Read after handleRequest returns, so the value reflects the handler's state after it
			// handled the request.
			keepAlive = currentRequestHandler.getKeepAlive();
			break;
		}

		return keepAlive;
	}

	//-----------------------------------------------------------------------------------
	// other methods
	//-----------------------------------------------------------------------------------
	public int getTotalBytes() {
		// -1 and any other non-positive value read as 0.
		return contentLength > 0 ? contentLength : 0;
	}

	public void setTotalBytes(int contentLength) {
		this.contentLength = contentLength;
	}

	int getCurrentBytes() {
		return currentLength > 0 ? currentLength : 0;
	}

	//-----------------------------------------------------------------------------------
	// error
	//-----------------------------------------------------------------------------------
	/**
	 * Sends an error message to the Client.
	 * This should be used only on unrecoverable errors.
	 * Communication with the Client should be in a state in which an error reply can
	 * successfully be sent.
	 */
	public void error(int status, String message) {
		error(status, message, null, null, null, null);
	}

	public void error(int status, String message, String redirectURL, String stylesheetLocation, Map<String, String> customParameters, LinkedHashMap<String, String> headers) {

		// With no client connection there is nowhere to write, so the call returns without
		// logging.
		if (client == null) {
			return;
		}

		if (message == null) {
			message = Constants.getProperty("PRODUCT_NAME") + " has encountered an error which prevented it from fulfilling the request.";
		}

		MuseProxy.log(1, this, "[connection.id=" + id + "] " + message);

		// Codes below 100 are not valid HTTP statuses and become 400; for example, 0 is sent as
		// 400.
		if (status < 100) {
			status = 400;
		}

		HttpError error = null;

		// A null or empty stylesheet selects the constructor for the default error page.
		if (stylesheetLocation == null || stylesheetLocation.length() == 0) {
			error = new HttpError(id, status, message);
		} else {
			error = new HttpError(id, status, message, stylesheetLocation);
		}

		if (redirectURL != null) {
			error.setErrorRedirectURL(redirectURL);
		}

		if (customParameters != null) {
			for (String customParameterName : customParameters.keySet()) {
				error.addCustomParameter(customParameterName, customParameters.get(customParameterName));
			}
		}

		// Redirect URL and custom parameters are set before initHttpErrorReply, while the extra
		// headers are set afterwards on the reply obtained from getReply.
		error.initHttpErrorReply();

		if (headers != null) {
			for (String key : headers.keySet()) {
				String value = headers.get(key);
				error.getReply().setHeaderField(key, value);
			}
		}

		// Write failures are logged rather than thrown, so callers in run's catch blocks don't
		// raise a second exception.
		try {
			error.writeToClient(client);
		} catch (Exception ex) {
			MuseProxy.log(1, this, "[connection.id=" + id + "] Failed sending the following message to Client: " + message + MuseProxy.getLog().newLine() + MuseProxyServerUtils.getStackTrace(ex));
		}
	}

	//-----------------------------------------------------------------------------------
	// copy
	//-----------------------------------------------------------------------------------
	/**
	 * Copy an InputStream to an OutputStream.
	 */
	public void copy(InputStream in, OutputStream out, int length, boolean monitored)
		throws IOException {

		// length 0 copies nothing, a positive length copies at most that many bytes, and -1 or any
		// other negative value copies to end of stream.
		if (length == 0) {
			return;
		}

		byte[] buffer = new byte[8192];
		long start = System.currentTimeMillis(), now = 0, then = start;
		bytesPerSecond = 0;

		// Only a monitored copy resets and advances currentLength; an unmonitored copy leaves the
		// counter at its previous value.
		if(monitored) {
			currentLength = 0;
		}

		for (; ; ) {

			/* If the input will supply content-length then don't read past it */
			int n = length > 0 ? Math.min(length, buffer.length) : buffer.length;

			// Example: length 10000 with the 8192-byte buffer asks for 8192 first; if all arrive,
			// 1808 remain, the next read asks for 1808, and then length reaches 0 and the loop
			// stops. A short read just leaves more for later passes.
			n = in.read(buffer, 0, n);

			// End of stream stops the loop even if fewer than length bytes arrived; a short body
			// raises no error.
			if (n < 0) {
				break;
			}

			out.write(buffer, 0, n);

			// Each chunk is flushed right after it is written, so the client sees data as it
			// arrives.
			out.flush();

			if(monitored) {
				currentLength += n;
				MuseProxy.getMonitor().update(this);
			}

			now = System.currentTimeMillis();
			if(now > start) {
				// Example: 50000 bytes counted 2500 ms after start gives 50000 / 2.5 = 20000 bytes
				// per second; the now > start test avoids dividing by zero within the first
				// millisecond.
				bytesPerSecond =  currentLength / ((now - start) / 1000.0);
			}

			// flush every second
			if(now - then > 1000) {
				out.flush();
			}

			// if still need to read, decrement bytes remain
			if (length != -1 && (length -= n) == 0) {
				break;
			}

			then = now;
		}

		out.flush();

		buffer = null;
	}

	/**
	 * Tees one input into two outputs with the same length rules as the single-output copy, but
	 * flushes only after a slow cycle and at the end.
	 */
	void copy(InputStream in, OutputStream out1, OutputStream out2, int length, boolean monitored)
		throws IOException {

		if (length == 0) {
			return;
		}

		byte[] buffer = new byte[8192];
		long start = System.currentTimeMillis(), now = 0, then = start;
		bytesPerSecond = 0;
		if(monitored) {
			currentLength = 0;
		}

		// The cast requires the calling thread to be a ReusableThread, otherwise it throws
		// ClassCastException; when that thread reports it is no longer alive, the copy aborts with
		// an IOException, which run reports as 504 when it was raised under processRequest.
		for (; ; ) {
			// stop if the thread was killed
			if(!((ReusableThread)Thread.currentThread()).isAlive()) {
				throw new IOException("Thread should die ...");
			}

			int n = length > 0 ? Math.min(length, buffer.length) : buffer.length;
			n = in.read(buffer, 0, n);
			if (n < 0) {
				break;
			}
			out1.write(buffer, 0, n);
			out2.write(buffer, 0, n);
			if(monitored) {
				currentLength += n;
				MuseProxy.getMonitor().update(this);
			}

			now = System.currentTimeMillis();
			if(now > start) {
				bytesPerSecond =  currentLength / ((now - start) / 1000.0);
			}
			// flush every second
			if(now - then > 1000) {
				out1.flush();
				out2.flush();
			}

			// if still need to read, decrement bytes remain
			if (length != -1 && (length -= n) == 0) {
				break;
			}

			then = now;
		}

		out1.flush();
		out2.flush();

		buffer = null;
	}

	/**
	 * Copy an ObjectInputStream to an OutputStream.
	 */
	public void sendResponse(InputObjectStream in, OutputStream out, boolean monitored)
		throws IOException {

		// destination starts as the client stream and is swapped for an in-memory buffer,
		// optionally wrapped in gzip, when the body must be measured before the headers go out.
		OutputStream destination = out;

		CustomByteArrayOutputStream under = null;

		boolean usedBuffer = false;
		boolean gzip = false;

		// gzip is considered only when a request exists and the navigation session options enable
		// content encoding.
		if(request != null) {
			NavigationSessionOptions navigationSessionOptions = (NavigationSessionOptions)MuseProxy.getOptions().get("NAVIGATION_MANAGER_NAVIGATION_SESSION_OPTIONS");

			if(navigationSessionOptions != null && Boolean.valueOf(navigationSessionOptions.isUseContentEncoding())) {

			 		String ae = request.getHeaderField("Accept-Encoding");
			 		if(ae != null) {
			 		 	// Only a comma-separated token equal to gzip, ignoring case, sets the
			 		 	// flag; the first match ends the scan.
			 		 	StringTokenizer strTok = new StringTokenizer(ae, ",");
			 		 	while(strTok.hasMoreTokens()) {
			 		 	 	String candidate = strTok.nextToken();
			 		 	 	if(candidate.equalsIgnoreCase("gzip")) {
			 		 	 	 	gzip = true;
			 		 	 	 	break;
			 		 	 	}
			 		 	}
			 		}
			}
		}

		long start = System.currentTimeMillis(), now = 0, then = start;
		bytesPerSecond = 0;
		if(monitored) {
			currentLength = 0;
		}

		// The first object is read before the header decision; null here means an empty body, and
		// the loop below is skipped.
		Object obj = in.read();

		// we will set the length if we can count the number of bytes pushed
		// and the server does not specify
		String contentLength = reply.getHeaderField("Content-Length");
		// Buffering is used when keep-alive is on and the target gave no Content-Length, so a
		// length can be computed, or whenever gzip applies, since compression changes the length;
		// otherwise the reply headers are written at once and the body streams straight to the
		// client.
		if((MuseProxy.getOptions().getBoolean("KEEP_ALIVE") && (contentLength == null || contentLength.length() == 0)) || gzip) {
			under = new CustomByteArrayOutputStream(8192);
			if(gzip) {
			 	destination = new GZIPOutputStream(under);
			} else {
			 	destination = under;
			}
			usedBuffer = true;
		} else {
			if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) { //log only if DEBUG level
				MuseProxy.log(8, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());
			}
			client.write(reply);
		}

		// Only ByteArray objects are written; anything else is logged at level 2 and skipped.
		for (;obj!=null;) {
			if (obj instanceof ByteArray) {
				ByteArray bytes = (ByteArray)obj;
				bytes.writeTo(destination);

				// While buffering, counting, rate and monitor updates wait for the final copy,
				// which counts the bytes actually sent.
				if(!usedBuffer) {
			 		currentLength += bytes.length();
				}

			} else {
				MuseProxy.log(2, this, "Unknown object: "+obj.toString());
			}

			// update the monitor for each chunk
			if(monitored && !usedBuffer) {
				MuseProxy.getMonitor().update(this);
				Thread.yield();
			}

			now = System.currentTimeMillis();

			// compute speed
			if(!usedBuffer && now > start) {
				bytesPerSecond =  currentLength / ((now - start) / 1000.0);
			}

			// flush every second
			if(now - then > 1000) {
				destination.flush();
			}

			obj = in.read();
			then = now;
		}

		destination.flush();

		// finish writes the remaining compressed data and the gzip trailer into the buffer; it
		// must run before size is read, or the length set below would leave those bytes out.
		if(gzip && usedBuffer) {
		 	((GZIPOutputStream)destination).finish();
		}

		if(usedBuffer) {
			// we put all the content of this response in a buffer
			// and now we will emit that buffer
			CustomByteArrayOutputStream buffer = under;
			int length = buffer.size();

			// Example: a body compressed to 3000 bytes gets Content-Length 3000 and
			// Content-Encoding gzip before the headers are written.
			reply.setHeaderField("Content-Length", length);

			if(gzip) {
				reply.setHeaderField("Content-Encoding", "gzip");
			}

			if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) { //log only if DEBUG level
				MuseProxy.log(8, this, "[connection.id=" + id + "] WROTE REPLY: " + reply.toString());
			}
			client.write(reply);
			// The buffered body goes to the original out stream through copy, with length bounding
			// it to the size() bytes written; when monitored, that copy resets and counts
			// currentLength.
			copy(new ByteArrayInputStream(buffer.getBuffer()), out, length, monitored);
		}
	}

	/**
	 * Returns a label that describes the source (client) of this request handler.
	 * Typically the IP and port number are used here.
	 */
	public String getSource() {
		return getSourceIP() + ":" + getSourcePort();
	}

	/**
	 * The client IP.
	 */
	public String getSourceIP() {
		return socket.getInetAddress().getHostAddress();
	}

	/**
	 * The client IP port.
	 */
	public int getSourcePort() {
		return socket.getPort();
	}

	/**
	 * Returns the URL requested.
	 */
	public String getRequestedURL() {
		// Before the first request is read this returns in progress; afterwards it keeps the last
		// URL read.
		if (requestedURL != null) {
			return requestedURL;
		} else {
			return "in progress";
		}
	}

	/**
	 * Returns the status of this handler.
	 */
	public String getStatus() {

		StringBuffer str = new StringBuffer();

		// Example outputs: idle 3.5 sec while waiting, 2048 of 4096 bytes processed. with a known
		// total, and unknown when a request exists but nothing has been counted yet.
		if (request == null) {
			str.append("idle " + (System.currentTimeMillis() - lastIdleTime) / 1000.0 + " sec");
		} else if (reply != null && currentLength > 0) {
			str.append(currentLength);
			if (contentLength > 0) {
				str.append(" of ");
				str.append(contentLength);
			}
			str.append(" bytes processed.");
		} else {
			str.append("unknown");
		}

		return str.toString();
	}

	/**
	 * Catches any throwable, such as from a null socket, and returns whatever was appended before
	 * it, so naming the thread in run cannot fail here.
	 */
	private StringBuffer getRequestContext() {
		StringBuffer message = new StringBuffer();
		try {
			message.append("[CLIENT][");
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
			MuseProxy.log(1, this, "[connection.id=" + id + "] Partially composed connection info: " + message.toString() + ". Stack trace: " + MuseProxyServerUtils.getStackTrace(th));
		}
		return message;
	}

	public void addHttpMessagePair(HttpMessagePair httpMessagePair) {
		httpMessagesTrace.add(httpMessagePair);
	}

	/**
	 * Returns the field itself, so callers see and can change the live trace.
	 */
	public Vector<HttpMessagePair> getHttpMessagesTrace() {
		return httpMessagesTrace;
	}

	/**
	 * True only once a request handler of type PROXY has been assigned; before the first dispatch
	 * it is false.
	 */
	public boolean forProxy() {
		if (requestHandler == null) {
			return false;
		} else {
			return RequestHandlerType.PROXY.equals(requestHandler.getType());
		}
	}

	/**
	 * Returns the time of last idleness.
	 */
	public long getLastIdleTime() {
		return lastIdleTime;
	}

	/**
	 * Lets a request handler set the rate directly; the next copy or sendResponse resets it to 0.
	 */
	public void setBytesPerSecond(double bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	public double getBytesPerSecond() {
		// Returns 0 unless a request and reply exist and bytes were counted, so no old rate is
		// shown during an idle wait, when run has cleared both.
		if (request != null && reply != null && currentLength > 0) {
			return bytesPerSecond;
		} else {
			return 0;
		}
	}

	//-----------------------------------------------------------------------------------
	// get/set
	//-----------------------------------------------------------------------------------
	public String getId() {
		return id;
	}

	//-----------------------------------------------------------------------------------
	// clean support
	//-----------------------------------------------------------------------------------
	public void clean() {
		// Drops the request and reply before closing, so getStatus reports idle afterwards.
		this.request = null;
		this.reply = null;
		close();
	}

	//-----------------------------------------------------------------------------------
	// to debug out of memory exception
	//-----------------------------------------------------------------------------------
	public void appendObjectInfo(StringBuilder details) {

		details.append("Server IP: " + serverIP+"\n");
		details.append("ID: " + id + "\n");
		if (httpMessagesTrace != null) {
			String tmp;
			details.append("httpMessagesTrace:"+"\n");
			for (int i=0;i<httpMessagesTrace.size();i++) {
				Request req = httpMessagesTrace.get(i).getRequest();
				Reply rep = httpMessagesTrace.get(i).getReply();
				if (req != null) {
					tmp = req.toString().trim();
					// A tab is inserted after every newline so each multi-line message is indented
					// as one block under its heading.
					tmp = tmp.replace("\n","\n"+"\t");
					details.append("\t"+tmp+"\n");
				}
				if (rep != null) {
					tmp = rep.toString().trim();
					tmp = tmp.replace("\n","\n"+"\t");
					details.append("\t"+tmp+"\n");
				}
			}
		}
		details.append("socket: " + socket+"\n");
		details.append("server: " + server+"\n");
		String tmp;
		if (request != null) {
			details.append("request:" + "\n");
			tmp = request.toString().trim();
			tmp = tmp.replace("\n","\n"+"\t");
			details.append("\t"+tmp+"\n");
		} else {
			details.append("request: null"+"\n");
		}
		if (reply != null) {
			details.append("reply:" + "\n");
			tmp = reply.toString().trim();
			tmp = tmp.replace("\n","\n"+"\t");
			details.append("\t"+tmp+"\n");
		} else {
			details.append("reply: null"+"\n");
		}
		details.append("currentLength: " + currentLength+"\n");
		details.append("contentLength: " + contentLength+"\n");
		details.append("lastIdleTime: " + lastIdleTime+ "(" +  MuseProxyServerUtils.formatDateToISO8601(new Date(lastIdleTime)) + ")\n");
		details.append("bytesPerSecond: " + bytesPerSecond+"\n");
	}

	public String getProcessingTime() {
		// -1 is the in-progress marker set when a request is read; the time is then measured live,
		// so 1200 ms elapsed gives 1.2seconds [in progress].
		if (lastResponseDuration == -1) { //in progress
			long time = System.currentTimeMillis();
			return "" + (time-lastResponseStartTime)/1000.0 + "seconds [in progress]";
		} else { //finished
			return "" + (lastResponseDuration)/1000.0 + "seconds [finished]";
		}
	}

	//-----------------------------------------------------------------------------------
	// inner classes
	//-----------------------------------------------------------------------------------
	/**
	 * Input stream listener class used to detect when keep-alive without data.
	 */
	protected class ClientInputStreamListener extends InputStreamListener {

		/**
		 * An end-of-stream read returns without clearing, leaving that case to streamClosed.
		 */
		public void byteRead(int ch) { if(ch == -1) return;

			updateAndUnregister();
		}

		/**
		 * Only reads that returned data count as the start of the next request.
		 */
		public void bytesRead(byte[] b, int off, int bytesRequested, int bytesReturned) { if(bytesReturned <= 0) return;

			updateAndUnregister();
		}

		public void bytesSkipped(long bytesWantedToSkip, long bytesSkipped) {

			updateAndUnregister();
		}

		public void streamClosed() {
			//if connection is closed or the read timeout has been reached, for example, no further need for listening
			updateAndUnregister();
		}

		/**
		 * Clearing the flag marks that the next request has begun, so a later timeout gets 408
		 * instead of ending silently; removal from the inherited wrapper makes the listener act
		 * once per wait.
		 */
		private void updateAndUnregister() {
			//reset flag
			waitingNextClientRequest = false;

			//unregister listener from input stream wrapper
			if (inputStreamWrapper != null) {
				inputStreamWrapper.removeListener(this);
			}
		}
	}

	public Server getServer() {
		return server;
	}

	/**
	 * @return the newRequestReported
	 */
	public boolean isRequestReported() {
		return newRequestReported;
	}

	/**
	 * @param newRequestReported the newRequestReported to set
	 */
	public void setRequestReported(boolean newRequestReported) {
		this.newRequestReported = newRequestReported;
	}

	public boolean isRequestServedReported() {
		return requestServedReported;
	}

	public void setRequestServedReported(boolean requestServedReported) {
		this.requestServedReported = requestServedReported;
	}

	public void setCurrentLength(int currentLength) {
		this.currentLength = currentLength;
	}

	public String getServerIP() {
		return serverIP;
	}

	public boolean isWaitingNextClientRequest() {
		return waitingNextClientRequest;
	}

	public int getRequestsServed() {
		return requestsServed;
	}

	public Client getClient() {
		return client;
	}

	public void closeClient()
		throws IOException {
		// Closes only the client connection; unlike close, it leaves the client field set and the
		// target relay open.
		if (client == null) {
			return;
		}
		client.close();
	}

	public Cache getCache() {
		return cache;
	}

	public HttpRelay getHttpRelay() {
		return http;
	}

	/**
	 * Sets the http relay and returns it.
	 */
	public HttpRelay updateHttpRelay(HttpRelay http) {
		// Same as setHttpRelay but returns the argument for use in one expression; the finally
		// block in run closes whatever relay is set here.
		this.http = http;
		return http;
	}

	public void setHttpRelay(HttpRelay http) {
		this.http = http;
	}

	public Reply getReply() {
		return reply;
	}

	public void setReply(Reply reply) {
		this.reply = reply;
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Returns null for a null throwable or message; otherwise adds a period when the text ends in
	 * a letter or digit, so Connection refused becomes Connection refused. while a message ending
	 * in ! or . stays as is.
	 */
	private String getCorrectedErrorMessage(Throwable throwable) {

		if (throwable == null) {
			return null;
		}

		String exceptionErrorMessage = MuseProxyServerUtils.getMessage(throwable);

		if (exceptionErrorMessage == null) {
			return null;
		}

		if (exceptionErrorMessage != null && exceptionErrorMessage.length() > 0) {
			char lastChar = exceptionErrorMessage.charAt(exceptionErrorMessage.length()-1);
			if (Character.isLetterOrDigit(lastChar)) {
				exceptionErrorMessage = exceptionErrorMessage + ".";
			}
		}

		return exceptionErrorMessage;
	}
}
