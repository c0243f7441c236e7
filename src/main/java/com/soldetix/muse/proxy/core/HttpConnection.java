package com.soldetix.muse.proxy.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * HttpConnection implements an HTTP capable connection.
 * <p>
 * submit a request through the <code>sendRequest</code> and they will be 
 * sent across the stream. The replys can be read by calling 
 * <code>recvReply</code>.
 */

abstract class HttpConnection extends Connection implements HttpRelay
{

	public HttpConnection() {
		super();
	}
	
	HttpConnection(String host, int port,
				   InetAddress source)
		throws IOException
	{
		super(host, port, source);
	}
	
	/**
	 * Construct an HTTP connection on a socket. Does no checking.
	 */

	public HttpConnection(Socket s)
		throws IOException
	{
		super(s);
	}	

	public void init() throws IOException {
		try {
			// Subclasses decide how the socket is opened; any failure they raise is rewrapped so
			// callers of init only ever see an IOException.
			createAndConnectToSocket(host,port,source);		
		}
		catch(Exception e) {
			throw new IOException(e);
		}

		// A subclass can return without opening a socket, so the streams are set up only once a
		// socket exists.
		if (socket == null)
		    throw new IOException("A problem was detected trying to connect to socket [" +
					  host + ":" + port + "].");

		setupInputAndOutputStreams(socket);
	}
	
	public void sendRequest(Object cc, Request req)
		throws IOException, RetryRequestException
	{
		req.write(getOutputStream());
	}
	
	public Reply recvReply(Object cc, Request req)
		throws IOException, RetryRequestException
	{
		// Blocks until a full reply has been read from this connection's input stream.
		Reply r = new Reply(getInputStream());

		r.read();

		return r;
	}

	/**
	 * To be overwritten with the specific logic.
	 * @param target_host is the endpoint that  
	 * will cause the socket to connect through it
	 */

	protected abstract void createAndConnectToSocket(String target_host, int target_port, InetAddress source)
		throws Exception;

}

/* EOF */
