package com.soldetix.muse.proxy.core;

import java.io.IOException;

/**
 * HttpRelay is the interface supported by anything that can
 * support HTTP requests.
 */

public interface HttpRelay {

	/** 
	 * Inits this relay object by connecting to the remote end
	 */

	public void init() throws IOException;


	/** 
	 * sendRequest sends an HTTP request through this relay.
	 *
	 * @param conncontext a connection context to control the connection
	 * @param req the request to send
	 * 
	 * @exception IOException if an exception occurs during IO
	 * @exception RetryRequestException if the request should be retried
	 *            from the beginning
	 */

	public void sendRequest(Object conncontext, Request req) throws IOException,
			RetryRequestException;

	/**
	 * If sendRequest completed successfully, a reply will be received
	 * through recvReply. This method will block until one arrives.
	 */

	public Reply recvReply(Object conncontext, Request req)
			throws IOException, RetryRequestException;

	/**
	 * Closes the relay and terminates all streams associated to the relay
	 */

	public void close() throws IOException;

}

/* EOF */
