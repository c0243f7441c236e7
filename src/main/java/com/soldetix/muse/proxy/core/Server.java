/*
 * Listens on one port, optionally bound to a single address and optionally over SSL, and hands
 * each accepted connection to a Handler on a pooled thread. The constructor opens the listening
 * socket, so a Server exists only once its port is bound. run then loops on accept until mustStop
 * is set or the proxy is no longer alive. On the first accepted connection run fetches or creates
 * the Cache shared through the ServersManager for this server's IP, and every Handler receives
 * this Server, its socket and that Cache. The server's pool of outbound HTTP and decrypted HTTPS
 * connections is registered with the janitor when run starts and is exposed through the pool
 * getters.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICESocketFactory;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.protocol.http.cache.DecryptedHttpsPool;
import com.soldetix.muse.proxy.core.protocol.http.cache.HttpPool;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

/**
 * The Server class contains methods used by the MUSE Proxy to
 * build and manage a server.
 */

public class Server extends Thread {

    /**
     * Listening socket opened by the constructor; it is closed when run leaves its loop or when
     * close is called.
     */
    ServerSocket server = null;
    String bindAddress = null;
    /**
     * Cached result of getServerIP; it stays null until an address has been resolved.
     */
    String serverIP = null;
    int port = -1;
    boolean useSSL = false;
    /**
     * Holds this server's own outbound connection pools; run registers it with the janitor before
     * accepting anything.
     */
    private ServerConnectionsPool serverConnectionsPool = new ServerConnectionsPool();
    /** The server Cache. */
	Cache cache = null;
    /** When this is set to <code>true</code>, the server thread will finish. */
    boolean mustStop = false;
    /**
     * Gives run the per-IP Cache map and the lock that guards it.
     */
    private ServersManager serversManager = null;

    /**
     * Constructor that creates a new Server class from its host and port.
     * @param  port The port this server will listen on.
     * @exception  UnknownHostException
     * @exception  IOException
     */
    Server(ServersManager serversManager, int port, String bindAddress, boolean useSSL)
			throws UnknownHostException, IOException {

        this.serversManager = serversManager;
        this.port = port;
        this.bindAddress = bindAddress;
        this.useSSL = useSSL;

        // Maximum queue of pending connections, read once and used for both the SSL socket and the
        // plain socket.
        int socketBacklog = MuseProxy.getOptions().getInteger("SOCKET_BACKLOG");

        if (useSSL) {
            try {
                ICESocketFactory socketFactory = null;
                String ksFN = null;
                String keyStorePass = null;
                // A non-empty bind address may have its own keystore file and password in the
                // SSL_KS_BY_IP and SSL_KS_PWD_BY_IP maps, keyed by that address string; both maps
                // must be present for the lookup to happen.
                if(bindAddress != null && bindAddress.length() > 0) {
                    Map<String, String> sslKSByIP = (Map<String, String>)MuseProxy.getOptions().get("SSL_KS_BY_IP");
                    Map<String, String> sslKSPwdByIP = (Map<String, String>)MuseProxy.getOptions().get("SSL_KS_PWD_BY_IP");
                    if(sslKSByIP != null && sslKSPwdByIP != null) {
                        ksFN = ICEConfiguration.resolveVariables(sslKSByIP.get(bindAddress));
                        keyStorePass = sslKSPwdByIP.get(bindAddress);
                    }
                }

                // When no per-address keystore was found, the global keystore file and password
                // are used, for example when there is no bind address or either map is missing.
                if(ksFN == null) {
                    ksFN = MuseProxy.getOptions().getString("SSL_KEYSTORE_FILE");
                    keyStorePass = MuseProxy.getOptions().getString("SSL_KEYSTORE_PASSWORD");
                }

                // A missing keystore file throws FileNotFoundException here, which is an
                // IOException and is rethrown by the handler below.
                InputStream keyStore = new FileInputStream (ksFN);

                String[] enabledProtocols = (String[])MuseProxy.getOptions().get("SSL_ENABLED_PROTOCOLS_SPLIT");

                String protocol = MuseProxy.getOptions().getString("SSL_PROTOCOL");
                String keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm();

                // The factory is built from the keystore, its password, the JVM's default key
                // manager algorithm, the enabled protocol list and the SSL context protocol;
                // clients are not asked for certificates.
                socketFactory = new ICESocketFactory(keyStore, keyStorePass, keyManagerFactory, enabledProtocols, protocol);
                socketFactory.setClientAuth(false);
				// An empty bind address is treated like none, and the socket listens on all local
				// addresses.
				if(bindAddress != null && bindAddress.length() > 0) {
					server = socketFactory.createServerSocket(port, socketBacklog, InetAddress.getByName(bindAddress));
				} else {
					server = socketFactory.createServerSocket(port, socketBacklog);
				}

            } catch (IllegalArgumentException e) {
                // An enabled protocol that the JVM rejects surfaces as IllegalArgumentException.
                // It is reported to the log and to standard error, then rethrown so the server is
                // not created.
                MuseProxy.log(ICELog.ERROR, this, "Cannot create secure server socket. One of the SSL_ENABLED_PROTOCOLS is not supported by the current JVM [" + e.getMessage() +"].");
                System.err.println("Cannot create secure server socket. One of the SSL_ENABLED_PROTOCOLS is not supported by the current JVM [" + e.getMessage() +"].");
                throw e;
            } catch (IOException e) {
                // An unsupported SSL_PROTOCOL arrives as an IOException caused by
                // NoSuchAlgorithmException and gets its own message; every IOException is rethrown
                // either way.
                Throwable t = e.getCause();
                if(t != null && t instanceof NoSuchAlgorithmException) {
                    MuseProxy.log(ICELog.ERROR, this, "Cannot create secure server socket. The provided SSL_PROTOCOL is not supported by the current JVM [" + e.getMessage() +"]");
                    System.err.println("Cannot create secure server socket. The provided SSL_PROTOCOL is not supported by the current JVM [" + e.getMessage() +"].");
                }
                throw e;
            }

        } else {
			// Plain sockets follow the same bind-address rule as the SSL branch.
			if(bindAddress != null && bindAddress.length() > 0) {
				this.server = new ServerSocket(port, socketBacklog, InetAddress.getByName(bindAddress));
			} else {
				this.server = new ServerSocket(port, socketBacklog);
			}
        }
    }

    /**
     * Sets the <code>mustStop</code> variable to the specified value. If the
     * value is set to <code>true</code> the server thread will finish.
     */
    public synchronized void setMustStop(boolean b) {
        this.mustStop = b;
    }

    /**
     * Returns the status of the <code>mustStop</code> variable.
     * @return <code>boolean</code> the status of the <code>mustStop</code> variable.
     * @see #setMustStop
     */
    public boolean getMustStop() {
        return this.mustStop;
    }

    /**
     * The run method waits and handles incoming connections
     * on this server.
     */
    public void run() {
        // Registers the connection pools for periodic cleaning before the first accept.
        MuseProxy.getJanitor().add(serverConnectionsPool);

        String name=Constants.getProperty("PRODUCT_NAME");
        if (this.bindAddress!=null){
            name += " "+this.bindAddress;
        }
        // The thread is named after the product, plus the bind address when one is set.
        Thread.currentThread().setName(name);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// mustStop is checked only between accepts, so setting it ends the loop once the next
		// accept returns. A failed accept is logged, and the loop tries again.
		while(!this.mustStop) {
			Socket socket = null;
			try{
                socket = server.accept();
            } catch (IOException e) {
                MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
            }
			if (socket != null){
				// A connection that arrives after the proxy has stopped sets mustStop, and the
				// loop exits without handling that connection.
				if (MuseProxy.isAlive()==false){
					setMustStop(true);
				}
				if (mustStop){
					break;
				}
				// The Cache is resolved lazily on the first connection because it is keyed by the
				// server IP. Only this thread assigns the field, so later connections skip the
				// lock.
				if(cache == null) {
					String cacheServerIP = getServerIP();

					// Under the manager's lock, servers that share an IP reuse one Cache. Only the
					// first of them creates it and registers it with the janitor.
					synchronized(serversManager.getCacheLock()) {
						cache = serversManager.getCache(cacheServerIP);
						if(cache == null) {
							cache = new Cache(cacheServerIP);
							serversManager.setCache(cacheServerIP, cache);
							MuseProxy.getJanitor().add(cache);
						}
					}
				}
                try{
                	Handler h = new Handler(this, socket, cache);
    				// A null thread means no pooled thread was available; the Handler is then
    				// dropped and the client gets a 503 reply instead.
    				ReusableThread rt = MuseProxy.getThread(h);
                	if (rt == null){
                		h = null;
	                    MuseProxy.log(ICELog.ERROR, this,"Cannot get a ReusableThread. Probably the maximum number of threads was reached (you can increase this in the configuration file). Dropping connection.");
	                    try {
	                        InputStream is = socket.getInputStream();
	                        OutputStream os = socket.getOutputStream();
	                        // Skips the request bytes that have already arrived before the reply
	                        // is written; available() counts only bytes readable without blocking.
	                        int available =  is.available();
	                        is.skip(available);
	                        // The 503 page names the product and the platform from Constants and
	                        // is styled with the no-resources stylesheet.
	                        HttpError httpError = new HttpError(null,503,Constants.getProperty("PRODUCT_NAME")+" is too busy at the moment and cannot service your request. Please try again later. Please contact your " + Constants.getProperty("PLATFORM_ID") + " Proxy System administrator to increase the maximum number of simultaneous connections allowed.",
		                                        MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
		                    httpError.initHttpErrorReply();
	                        try {
	                            // The reply header is written before the body. A write failure is
	                            // only logged as a notice, and the socket is closed afterwards
	                            // either way.
	                            httpError.getReply().write(os);
	                            os.write(httpError.getContent().getBytes());
	                            os.flush();
	                        }catch(java.io.IOException e){
	                            MuseProxy.log(ICELog.NOTICE, this, MuseProxyServerUtils.getStackTrace(e));
	                        }
	                        Connection.closeSocket(socket);
	                    } catch (IOException e){
	                    }
				    }
                } catch (OutOfMemoryError e){
                    // Running out of memory while creating the Handler or getting the thread is
                    // logged and the client socket is closed; the loop then keeps accepting.
                    MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
                    try {
                        Connection.closeSocket(socket);
                    } catch (IOException ex) {
                        MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(ex));
                    }
                }
			}

		}
		// Reached only after the loop ends, and releases the port.
		try {
			this.server.close();
		} catch (java.io.IOException e) {
	        MuseProxy.log(ICELog.ERROR, this, "Could not close socket: " + MuseProxyServerUtils.getStackTrace(e));
		}
    }

    /**
     * Returns a predefined message if something went wrong.
     *
     * @param  socket The socket (connection) to send the message to.
     * @param  message The message to be displayed.
     */
    void error(Socket socket, int code, String message) {
        // Writes a complete error response built from the given status code and message, then
        // closes the stream and the socket; failures are only logged.
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            HttpError httpError = new HttpError(null,code,message,
                                    MuseProxy.getOptions().getString("ERROR_NO_RESOURCES_STYLESHEET_FILE"));
            httpError.initHttpErrorReply();
            out.writeBytes(httpError.toString());
            out.close();
            socket.close();
		} catch (IOException e) {
	        MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
		}
    }

    /**
     * Returns the current server Cache.
     * @return <code>Cache</code> the Cache. If there is no Cache defined,
     * this will return <code>null</code>.
     */
    public Cache getCache() {
        return cache;
    }

    public HttpPool getHttpConnectionsPool(){
        return serverConnectionsPool.getHttpConnectionsPool();
    }

    public DecryptedHttpsPool getDecryptedHttpsConnectionsPool(){
        return serverConnectionsPool.getDecryptedHttpsConnectionsPool();
    }

	public String getBindAddress(){
		return this.bindAddress;
	}

	public String getServerIP() {
		// The first non-null address is cached; a null result is computed again on the next call.
		if(this.serverIP != null) {
			return(this.serverIP);
		}
		this.serverIP = getServerIPInternal();
		return(this.serverIP);
	}

	private String getServerIPInternal() {
		String tmpServerIP = null;
		// The listening socket's own address comes first; for a socket bound to all interfaces
		// this is the wildcard address.
		if(this.server != null) {
			try {
				InetAddress tmpServerLocalAddress = this.server.getInetAddress();
				if(tmpServerLocalAddress != null) {
					tmpServerIP = tmpServerLocalAddress.getHostAddress();
				}
			} catch(Throwable th) {}
		}
		// Only when that fails is the bind address resolved, and with a null bind address
		// InetAddress.getByName yields the loopback address. Any error leaves the result null.
		if(tmpServerIP == null) {
			try {
				InetAddress tmpServerInetAddress = InetAddress.getByName(this.bindAddress);
				if(tmpServerInetAddress != null) {
					tmpServerIP = tmpServerInetAddress.getHostAddress();
				}
			} catch(Throwable th) {}
		}
		return(tmpServerIP);
	}

    public int getPort() {
        return port;
    }

    public boolean isUsingSSL() {
        return useSSL;
    }

    /**
     * Closing the socket from another thread makes a blocked accept throw, which run logs before
     * it checks mustStop again.
     */
    public void close(){
        try {
            this.server.close();
        } catch (IOException e) {
            MuseProxy.log(ICELog.ERROR, this, "Could not close the server: " + MuseProxyServerUtils.getStackTrace(e));
        }
    }

}
