package com.soldetix.ice.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ICESocketOpener. A utility class to use with a Socket when a specified timeout must be taken into account.
 *
 */
public class ICESocketOpener {
	
	SocketFactory socketFactory;

	
	interface SocketFactory {
		
		Socket makeSocket() throws IOException;
	}
	
    /**
     * Create an opener for a socket connected to the given host and port.
     *
     */
	public ICESocketOpener (final String host, final int port) {
		
		socketFactory = new SocketFactory () {

			public Socket makeSocket() throws IOException {
				return new Socket(host, port);
			}
		};
	}

	
	
	/**
	 * @see com.soldetix.ice.util.net.ICESocketOpener#ICESocketOpener(String, int)
	 */

	public ICESocketOpener (final InetAddress address, final int port) {

		socketFactory = new SocketFactory () {

			public Socket makeSocket() throws IOException {
				return new Socket(address, port);
			}
		};
	}

	

	/**
	 * @see com.soldetix.ice.util.net.ICESocketOpener#ICESocketOpener(String, int)
	 */
	public ICESocketOpener (final String host, final int port, final InetAddress localAddr, final int localPort) {

		socketFactory = new SocketFactory () {

			public Socket makeSocket() throws IOException {
				return new Socket(host, port, localAddr, localPort);
			}
		};
	}

	

	/**
	 * @see com.soldetix.ice.util.net.ICESocketOpener#ICESocketOpener(String, int)
	 */

	public ICESocketOpener (final InetAddress address, final int port, final InetAddress localAddr, final int localPort) {

		socketFactory = new SocketFactory () {

			public Socket makeSocket() throws IOException {
				return new Socket(address, port, localAddr, localPort);
			}
		};
	}

	
	
	/**
	 * Make a new client socket to connect to a given host and port.
	 *
	 * @param timeout milliseconds to wait
	 * @return the new client socket 
	 */	
	public synchronized Socket makeSocket (long timeout) throws IOException {

		final AtomicReference<Socket> socketRef = new AtomicReference<Socket>();
		final AtomicReference<IOException> ioExceptionRef = new AtomicReference<IOException>();
		Thread socketThread = new Thread () {
						
			public void run () {
					try {
						socketRef.set(socketFactory.makeSocket());
					} catch (IOException e) {
						ioExceptionRef.set(e);
					}
					
			}
		};
		
		socketThread.setName("MakeSocketThread");
		// A daemon thread keeps a connect that times out from holding the JVM open after it is
		// abandoned.
		socketThread.setDaemon(true);
		socketThread.start();
		try {
			// The connect goes on in the background after a timeout; a socket it opens later is
			// never returned. A timeout of 0 waits without limit.
			socketThread.join(timeout);
		} catch (InterruptedException e) {
			
		}
		Socket socket = socketRef.get();
		IOException ioException = ioExceptionRef.get();
		if (ioException != null) {
			throw ioException;
		}
		if (socket == null) {
			// A timeout shows up as NoRouteToHostException with the timeout in its message.
			throw new NoRouteToHostException("Operation timed out: " + timeout); 
		}
		return socket;
		
	}
}
