package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.net.InetAddress;

/**
 * HttpRelay interface establishes a connection to and relays requests to an HTTP server on behalf of a
 * client.
 * Note that a HttpRelay could be a proxy for the client, an HTTPS proxy, an SSL connection to a server,
 * or just an HTTP connection.  Thus the InetAddress could be a proxy, a host, or a host with a port.
 * Should be used as an interface for other classes that intend to connect to an HTTP
 * server.  Note that the HttpRelay is also subject to the following:
 *
 * Error Handling:
 *	The relay should throw an exception as soon as an error is detected and should
 *	not leave the relay in the middle of a request.  The calling object should catch the exception,
 *	return an HTTP error, close the relay, and restart the relay as soon as possible (reset to original
 *	state).  If no error was detected during the request, the relay should maintain state, and remain
 *	open, so that future requests from the client can be handled using the relay.  Thus, each relay,
 *	if possible, should reuse connections no matter they describe a regular HTTP connection, HTTPS
 *	connection, or an SSL connection.
 *
 * Request Handling:
 * sendRequest() sends a request without getting a reply.
 * Should throw a RetryRequestException if the relay owner has changed so a calling object can determine
 * if it should retry the operation.
 *
 * recvReply() gets a reply for a recent sendRequest().  Should throw RetryRequestException
 * if the relay owner has changed so a calling object can determine if it should retry the operation.
 *
 */

public interface HttpRelay
{
  /**
   * Opens or prepares the underlying connection before the first request.
   */
  public void init() throws IOException;

  /**
   * Throws RetryRequestException when another owner holds the relay, so the caller can retry on a
   * different relay.
   */
  public void sendRequest( Object owner, Request request ) throws IOException, RetryRequestException;

  /**
   * Reads the reply to the request last sent by the same owner.
   */
  public Reply recvReply( Object owner, Request request ) throws IOException, RetryRequestException;

  public void close() throws IOException;

  /**
   * Local address the relay binds to, possibly null.
   */
  public InetAddress getSource();
}
