package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.InputStreamListener;
import com.soldetix.muse.proxy.util.InputStreamListenerMessage;
import com.soldetix.muse.proxy.util.InputStreamWrapper;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.OutputStreamListener;
import com.soldetix.muse.proxy.util.OutputStreamListenerMessage;
import com.soldetix.muse.proxy.util.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * Represents the socket connection between MuseProxy and a client or a remote host.
 **/
public class Connection {

	protected Socket socket				= null;
	protected InputStream in			= null;
	private InputStreamWrapper inputStreamWrapper			= null;
	protected OutputStream out			= null;
	private OutputStreamWrapper outputStreamWrapper		= null;

	/**
	 * The IP address on which MuseProxy server listens for income requests.
	 */
	private String localServerIpAddress		= null;

	protected String host				= null;
	protected int port					= 0;
	/**
	 * Package-private, so subclasses in this package such as the tunnel set it directly.
	 */
	InetAddress source					= null;

	/**
	 * An empty constructor.
	 */
	Connection(){
	}

	/**
	 * A new instance of {@link Connection}.
	 *
	 * @param socket The {@link Socket} for this connection
	 *
	 * @throws IOException if an IO error occurrs.
	 */
	Connection(Socket socket)
			throws IOException
	{
		this.socket = socket;
		setupInputAndOutputStreams(socket);
		// The stream setup above already dereferences the socket, so this null check only matters
		// if that call did not throw.
		if( socket != null ){
			InetAddress localAddress = socket.getLocalAddress();
			if( localAddress != null ){
				localServerIpAddress = localAddress.getHostAddress();
			}
		}
	}

	/**
	 * A new instance of {@link Connection}.
	 *
	 * @param host    the host to connect to.
	 * @param port    the port to connect to.
	 * @param source  the local address to bind this socket to.
	 *
	 * @throws IOException if an IO error occurrs.
	 */
	Connection(String host, int port, InetAddress source)
			throws IOException
	{
		this.host = host;
		this.port = port;
		// No socket is opened here; subclasses create it later and must set up the streams
		// themselves.
		this.source = source;
	}

	protected void setupInputAndOutputStreams ( Socket socket )
			throws IOException
	{
		//input stream
		in = socket.getInputStream();
		// The wrappers sit between the socket streams and any later decoration, so every byte
		// passes through their listeners.
		inputStreamWrapper = new InputStreamWrapper(in);
		in = inputStreamWrapper;

		//output stream
		out = socket.getOutputStream();
		outputStreamWrapper = new OutputStreamWrapper(out);
		out = outputStreamWrapper;
	}

	/**
	 * Adds an {@link InputStreamListener} to this connection.
	 * The listened connection is associated with the {@link InputStream}.
	 *
	 * @param inputStreamListener the {@link InputStreamListener} to add.
	 */
	public void addInputStreamListener(InputStreamListener inputStreamListener) {
		// Listeners are silently ignored when no socket streams were set up yet.
		if( inputStreamWrapper != null )
			inputStreamWrapper.addListener( inputStreamListener );
	}

	/**
	 * Removes an {@link InputStreamListener} from this connection.
	 * The listened connection is associated with the {@link InputStream}.
	 *
	 * @param inputStreamListener the {@link InputStreamListener} to remove.
	 */
	public void removeInputStreamListener(InputStreamListener inputStreamListener) {
		if( inputStreamWrapper != null )
			inputStreamWrapper.removeListener( inputStreamListener );
	}

	/**
	 * Adds an {@link OutputStreamListener} to this connection.
	 * The listened connection is associated with the {@link OutputStream}.
	 *
	 * @param outputStreamListener the {@link OutputStreamListener} to add.
	 */
	public void addOutputStreamListener(OutputStreamListener outputStreamListener) {
		if( outputStreamWrapper != null )
			outputStreamWrapper.addListener( outputStreamListener );
	}

	/**
	 * Removes an {@link OutputStreamListener} from this connection.
	 * The listened connection is associated with the {@link OutputStream}.
	 *
	 * @param outputStreamListener the {@link OutputStreamListener} to remove.
	 */
	public void removeOutputStreamListener(OutputStreamListener outputStreamListener) {
		if( outputStreamWrapper != null )
			outputStreamWrapper.removeListener( outputStreamListener );
	}

	/**
	 * Gets the ServerInput for this connection.
	 *
	 * @return the ServerInput.
	 */
	public InputStream getInputStream() {
		return in;
	}

	/**
	 * Gets the ServerOutput for this connection.
	 *
	 * @return the ServerOutput.
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Closes this connection.
	 * @throws IOException if an IO error occurs.
	 */
	public void close()
			throws IOException
	{
		if ( socket != null && socket.isClosed() == false ) {
			//SSL sockets are closed directly, without shutting down the input or output side separately
			try {
				if ( !(socket instanceof SSLSocket) ) {
					// Plain sockets shut down output before input so the peer sees end of stream
					// before the socket closes.
					socket.shutdownOutput();
					socket.shutdownInput();
				}
			} finally {
				socket.close();
			}
		}
	}

	/**
	 * Gets the Socket for this connection.
	 *
	 * @return the internal {@link Socket} for this connection.
	 */
	public Socket getSocket(){
		return socket;
	}

	/**
	 * Gets the InetAddress for this connection.
	 *
	 * @return the {@link InetAddress} for this connection.
	 */
	public InetAddress getInetAddress(){
		// Throws NullPointerException for a connection whose socket has not been created;
		// getRemoteAddress returns null instead.
		return socket.getInetAddress();
	}


	/**
	 * Gets the port for this connection.
	 *
	 * @return the remote port from the {@link java.net.Socket}
	 */
	public int getPort(){
		return socket.getPort();
	}

	/**
	 * Gets a String object representing remote host address for this connection.  This is
	 * used for logging purposes.
	 *
	 * @return a String representing remote host address and port information for this connection.
	 */
	@Override
	public String toString(){
		return getInetAddress().getHostAddress()+":"+getPort();
	}


	/**
	 * Sets the socket timeout.
	 */
	public void setTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	   
	/**
	 * Sets the local server IP address.
	 * @param localServerIpAddress  The IP address on which MuseProxy server listens for income requests.
	 */
	public void setLocalServerIpAddress(String localServerIpAddress) {
		this.localServerIpAddress = localServerIpAddress;
	}
	
	/** 
	 * Gets the IP address on which MuseProxy server listens for income requests.  
	 * 
	 * @return the IP address on which MuseProxy server listens for income requests. 
	 */
	public String getLocalServerIpAddress() {
		return localServerIpAddress;
	}
	
	public InputStreamWrapper getInputStreamWrapper(){
		return inputStreamWrapper;
	}
	
	public OutputStreamWrapper getOutputStreamWrapper(){
		return outputStreamWrapper;
	}
	
	public String getRemoteAddress(){
	   	String remoteIPAddress = null;
	   	if( socket != null ){
		   	InetAddress inetAddress = socket.getInetAddress();
		   	if( inetAddress != null ){
		   		remoteIPAddress = inetAddress.getHostAddress();
		   	}
	   	}
	   	return remoteIPAddress;
	}
	
	/**
	 * Removes all the instances of {@link InputStreamListenerMessage} attached on the Client's {@link InputStream}.
	 */
	public void removeCountingInputStreamListeners(){
		InputStreamWrapper inputStreamWrapper = getInputStreamWrapper();
		if( inputStreamWrapper == null )
			return;
	
		try{
			// Locking the wrapper keeps other threads from changing its listener list during the
			// scan.
			synchronized( inputStreamWrapper ){
				Vector<InputStreamListener> inputStreamListeners = inputStreamWrapper.getListeners();
				Iterator<InputStreamListener> iterator = inputStreamListeners.iterator();
				while( iterator.hasNext() ){
					InputStreamListener inputStreamListener = iterator.next();
					if( inputStreamListener instanceof InputStreamListenerMessage ){
						// Removal goes through the wrapper while iterating its Vector; any failure
						// from that is caught below and only logged.
						inputStreamWrapper.removeListener( inputStreamListener );
					}
				}
			}
		}catch( Throwable any ){
			// Errors are logged and swallowed so a failed cleanup never breaks request handling;
			// only traffic counts may be off.
			MuseProxy.log( 2, this, "An error occured while trying to remove the InputStreamListeners which count the bytes from the stream, so the Traffic reported through JMX might be affected: " + MuseProxyServerUtils.getStackTrace( any ) );
		}
	}

	/**
	 * Removes all the instances of {@link OutputStreamListenerMessage} attached on the Client's {@link OutputStream}.
	 */
	public void removeCountingOutputStreamListeners(){
		OutputStreamWrapper outputStreamWrapper = getOutputStreamWrapper();
		if( outputStreamWrapper == null )
			return;

		try{
			synchronized( outputStreamWrapper ){
				Vector<OutputStreamListener> outputStreamListeners = outputStreamWrapper.getListeners();
				Iterator<OutputStreamListener> iterator = outputStreamListeners.iterator();
				while( iterator.hasNext() ){
					OutputStreamListener outputStreamListener = iterator.next();
					if( outputStreamListener instanceof OutputStreamListenerMessage ){
						outputStreamWrapper.removeListener( outputStreamListener );
					}
				}
			}
		}catch( Throwable any ){
			MuseProxy.log( 2, this, "An error occured while trying to remove the OutputStreamListeners which count the bytes from the stream, so the Traffic reported through JMX might be affected: " + MuseProxyServerUtils.getStackTrace( any ) );
		}
	}

}
