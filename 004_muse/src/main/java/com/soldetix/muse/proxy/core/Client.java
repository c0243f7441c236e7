package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Represents a client connection requesting a target host through the MuseProxy.
 **/
public class Client extends Connection {

	/**
	 * A new instance of {@link Client}.
	 *
	 * @param socket  the socket for this Client.
	 *
	 * @throws IOException if an IO error occurs.
	 */
	public Client(Socket socket)
			throws IOException
	{
		super(socket);
		in = new BufferedInputStream(in);
		// Buffering is layered over the counting wrappers set up by the superclass, so listeners
		// see bytes as the buffers fill or flush, not per caller read.
		out = new BufferedOutputStream(out);
	}


	/**
	 * Reads a Request from this client.
	 *
	 * @return the Request received from this client.
	 *
	 * @throws IOException if an IO error occurs.
	 */
	public Request read()
			throws IOException
	{
		//first remove the counting listeners, if any, which were previously added,
		//during execution of last Client's request
		removeCountingInputStreamListeners();
		// Listeners from the previous request on a kept-alive connection are cleared first, so
		// bytes are not counted twice or against the wrong request.
		removeCountingOutputStreamListeners();

		Request request = new Request(this);
		String serverIPAddress = getLocalServerIpAddress();
		// Throws NullPointerException if the socket is null, since getInetAddress reads it
		// directly.
		String remoteIPAddress = getInetAddress().getHostAddress();
		InputStreamListenerMessage inputStreamListenerMessage = new InputStreamListenerMessage( request,
																								serverIPAddress,
																								remoteIPAddress,
																								ConnectionType.CLIENT );

		addInputStreamListener(inputStreamListenerMessage);

		try {
			// The server address is resolved before reading; a null address from a socket without
			// a local address is passed to getByName as is.
			request.setLocalServerIpAddress(InetAddress.getByName(serverIPAddress));
			request.read(getInputStream());
		}finally{
			// The listener is removed even when reading fails, so a broken request does not keep
			// counting later traffic.
			removeInputStreamListener(inputStreamListenerMessage);
		}
		return request;
	}

	/**
	 * Writes a Reply to this client.
	 *
	 * @param reply the Reply to write to this client.
	 *
	 * @throws IOException if an IO error occurs.
	 */
	public void write(Reply reply)
			throws IOException
	{
		String serverIPAddress = getLocalServerIpAddress();
		String remoteIPAddress = getInetAddress().getHostAddress();
		OutputStreamListenerMessage outputStreamListenerMessage = new OutputStreamListenerMessage( reply,
																							serverIPAddress,
																							remoteIPAddress,
																							ConnectionType.CLIENT );

		// Unlike read, this listener is left in place after writing; it is cleared by the removal
		// calls at the start of the next read.
		addOutputStreamListener(outputStreamListenerMessage);

		reply.write(getOutputStream());
	}

}
