package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.ConnectionsPool;
import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A plain HTTP connection to a target server, or to an upstream proxy, that relays requests and
 * reads their replies. The connection can be kept in a ConnectionsPool: while a requester (the
 * owner) uses it no other may, and close() gives it back to the pool for reuse when it is
 * persistent; reallyClose() closes the socket.
 */
public class Http extends HttpConnection {

  private Object owner = null;

  private final Object lock = new Object();

  private ConnectionsPool connectionsPool = null;

  /** True while the connection may be reused for another request. */
  private volatile boolean persistent = false;

  private volatile long lastAccessedTime = System.currentTimeMillis();

  /** True when the connection goes to an upstream proxy, so requests keep their absolute URL. */
  private boolean proxy = false;

  /**
   * A connection whose host, port and source the subclass sets itself.
   */
  protected Http(Object owner, ConnectionsPool connectionsPool) {
    super();
    this.owner = owner;
    this.connectionsPool = connectionsPool;
    // Without a pool a connection starts out not persistent.
    this.persistent = connectionsPool != null && connectionsPool.getTargetKeepAlive();
  }

  public Http(Object owner, ConnectionsPool connectionsPool, InetAddress source, String host, int port) throws IOException {
    this(owner, connectionsPool, source, host, port, false);
  }

  public Http(Object owner, ConnectionsPool connectionsPool, InetAddress source, String host, int port, boolean usesProxy)
      throws IOException {
    super(host, port, source);
    this.owner = owner;
    this.connectionsPool = connectionsPool;
    this.proxy = usesProxy;
    this.persistent = connectionsPool != null && connectionsPool.getTargetKeepAlive();
  }

  public void sendRequest(Object owner, Request request) throws IOException, RetryRequestException {
    checkOwner(owner);
    setLastAccessedTime(System.currentTimeMillis());

    // The traffic statistics count the bytes of the proxy's pooled connections; a connection
    // made outside a pool (e.g. by the shutdown tool) is not counted.
    OutputStreamListenerMessage listener = null;
    if (connectionsPool != null) {
      // Listeners from earlier requests are dropped first, and this one is removed in the finally
      // block, so it counts only this request.
      removeCountingOutputStreamListeners();
      listener = new OutputStreamListenerMessage(request, serverIPAddress(request), getRemoteAddress(), ConnectionType.TARGET);
      addOutputStreamListener(listener);
    }

    // A target server is sent the path of the URL, an upstream proxy the whole URL.
    String url = request.getURL();
    String originForm = proxy ? null : toOriginForm(url);
    try {
      if (originForm != null) {
        request.setURL(originForm);
      }
      super.sendRequest(owner, request);
    }
    catch (IOException e) {
      // After a failed write the state of the stream is unknown, so the connection must not be
      // reused.
      persistent = false;
      throw e;
    }
    finally {
      if (originForm != null) {
        // Puts back the absolute URL, so the caller sees the request unchanged whether or not the
        // send failed.
        request.setURL(url);
      }
      if (listener != null) {
        removeOutputStreamListener(listener);
      }
    }
  }

  public Reply recvReply(Object owner, Request request) throws IOException, RetryRequestException {
    checkOwner(owner);

    Reply reply = new Reply(getInputStream());

    if (connectionsPool != null) {
      addInputStreamListener(new InputStreamListenerMessage(reply, serverIPAddress(request), getRemoteAddress(), ConnectionType.TARGET));
    }

    try {
      reply.read();
    }
    catch (IOException e) {
      // After a failed read the rest of the reply may still be in the stream, so the connection
      // must not be reused.
      persistent = false;
      throw e;
    }
    // Taken after the reply is read, so idle time counts from the end of the reply.
    setLastAccessedTime(System.currentTimeMillis());

    // A reply to HEAD has no body, whatever its Content-Length says.
    if ("HEAD".equals(request.getCommand())) {
      reply.setContent(null);
    }

    // The connection is reused only when the target keeps it open and the end of the body can be
    // found without the connection closing.
    if (persistent && !targetKeepsConnection(reply)) {
      persistent = false;
    }
    return reply;
  }

  /**
   * The local address of the connection, else the one the request came in on.
   */
  private String serverIPAddress(Request request) {
    String serverIPAddress = getLocalServerIpAddress();
    InetAddress requestSource = request.getLocalServerIpAddress();
    if (serverIPAddress == null && requestSource != null) {
      serverIPAddress = requestSource.getHostAddress();
    }
    return serverIPAddress;
  }

  /**
   * A free connection (no owner) is claimed by the first requester that uses it; any other
   * requester gets a RetryRequestException, so it must retry rather than share a connection in
   * use.
   */
  private void checkOwner(Object owner) throws RetryRequestException {
    synchronized (lock) {
      if (this.owner == null) {
        this.owner = owner;
      }
    }
    if (this.owner != owner) {
      if (MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG) {
        MuseProxy.log(ICELog.DEBUG, owner, "Requester is not the owner of the connection " + this + ".");
      }
      throw new RetryRequestException("");
    }
  }

  private static boolean targetKeepsConnection(Reply reply) {
    String connection = reply.getHeaderField("Connection");
    if (connection == null) {
      connection = reply.getHeaderField("Proxy-Connection");
    }
    String statusLine = reply.getStatusLine();
    boolean http10 = statusLine != null && statusLine.startsWith("HTTP/1.0");
    // Any "close" in the header, in any case, ends reuse.
    if (connection != null && connection.toLowerCase().indexOf("close") != -1) {
      return false;
    }
    // An HTTP/1.0 reply keeps the connection only with an explicit keep-alive.
    if (http10 && (connection == null || connection.toLowerCase().indexOf("keep-alive") == -1)) {
      return false;
    }
    // Without Content-Length or chunked encoding, a body ends only when the connection closes, so
    // it cannot be reused.
    return !reply.hasContent() || reply.containsHeaderField("Content-Length") || "chunked".equals(reply.getTransferEncoding());
  }

  /**
   * "http://host:port/path?query" gives "/path?query"; null when the URL is not absolute.
   */
  private static String toOriginForm(String url) {
    if (url == null) {
      return null;
    }
    int schemeEnd = url.indexOf("://");
    if (schemeEnd <= 0 || url.indexOf('/') < schemeEnd) {
      return null;
    }
    int pathStart = url.indexOf('/', schemeEnd + 3);
    int queryStart = url.indexOf('?', schemeEnd + 3);
    if (pathStart == -1 || (queryStart != -1 && queryStart < pathStart)) {
      return queryStart == -1 ? "/" : "/" + url.substring(queryStart);
    }
    return url.substring(pathStart);
  }

  /**
   * Ends the use of the connection by its owner: a persistent connection goes back to its pool for
   * reuse, any other is closed.
   */
  public void close() throws IOException {
    // The socket stays open; clearing the owner lets the next requester claim it in checkOwner.
    if (persistent && connectionsPool != null) {
      setLastAccessedTime(System.currentTimeMillis());
      synchronized (lock) {
        owner = null;
      }
      return;
    }
    reallyClose();
  }

  /**
   * Closes the socket and takes the connection out of its pool.
   */
  public void reallyClose() throws IOException {
    persistent = false;
    // A connection that never got a socket has nothing to take out of the pool.
    if (connectionsPool != null && socket != null) {
      connectionsPool.cacheRemove(this);
    }
    super.close();
  }

  /**
   * Frees a connection held too long by its owner: it loses its owner and is no more reused.
   */
  public void reset() {
    // The socket is not closed here; the connection just stops being reused.
    synchronized (lock) {
      owner = null;
    }
    persistent = false;
  }

  protected void createAndConnectToSocket(String host, int port, InetAddress source) throws Exception {
    socket = HttpSocketFactory.createAndConnectToSocket(host, port, source);
  }

  public InetAddress getSource() {
    return source;
  }

  public String getHost() {
    return host;
  }

  public Object getOwner() {
    return owner;
  }

  public void setOwner(Object owner) {
    synchronized (lock) {
      this.owner = owner;
    }
  }

  public boolean isPersistent() {
    return persistent;
  }

  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  public void setLastAccessedTime(long lastAccessedTime) {
    this.lastAccessedTime = lastAccessedTime;
  }

  public String toString() {
    return "Http[" + host + ":" + port + (proxy ? " (proxy)" : "") + "]";
  }
}
