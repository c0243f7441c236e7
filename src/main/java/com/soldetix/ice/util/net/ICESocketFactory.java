package com.soldetix.ice.util.net;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 *
 * This class is used to create a socket factory for http or https protocol
 * according to the parameters filled in constructor.
 *
 */
public class ICESocketFactory extends SSLSocketFactory {

	/** The key store file used by default. */
	public static String						KEYSTORE					= "${ICE_HOME}/ice.keystore";

	/** The by default password used in order to access the above file>. */
	private static String						KEYSTORE_PASSWORD			= "changeit";

	/** The key manager factory.*/
	public static String						KEY_MANAGER_FACTORY			= "SunX509";

	/** The SSL server socket factory used in this class .*/
	private SSLServerSocketFactory				sslServerSocketFactory		= null;

	/** The SSL socket factory.*/
	private SSLSocketFactory					sslSocketFactory			= null;

	/** The server socket factory .*/
	private ServerSocketFactory					serverSocketFactory			= null;

	/** The socket factory .*/
	private SocketFactory						socketFactory				= null;

	/** The key store file */
	private String								keyStoreFile				= ICESocketFactory.KEYSTORE;

	/** The key store instance used in <code>KeyManagerFactory</code> to create the key manager.*/
	private KeyStore							keyStore					= null;

	/** The key store input stream used in <code>KeyManagerFactory</code> to create the key manager.*/
	private InputStream							keyStoreInputStream 		= null;

	/** The key store password.*/
	private String								keyStorePassword			= ICESocketFactory.KEYSTORE_PASSWORD;

	/** The flag indicating if the client must be authenticated.*/
	private boolean								clientAuth					= true;

	/** The flag indicating if it is used SSL protocol.*/
	private boolean 							useSSL						= false;

	/** The algorithm used to create the KeyManagerFactory and the TrustManagerFactory. */
	private String								keyManagerFactory			= null;

	/** The SSL protocols enabled on the sockets; null keeps the defaults of the context. */
	private String[]							enabledProtocols			= null;

	/** The protocol of the SSL context. */
	private String								protocol					= "TLS";

	/**
	 * Create a socket factory for plain (non-SSL) sockets.
	 */
	public ICESocketFactory () {
		useSSL = false;
	}

	/**
	 * Create a socket factory for http protocol according to the parameters available
	 * (for using SSL protocol).
	 * @param keyStoreFile the key store file to be used
	 * @param keyStorePassword the key store password
	 */
	public ICESocketFactory (String keyStoreFile, String keyStorePassword) {
		// A null key store file or password leaves useSSL false, so this factory then makes plain
		// sockets.
		this (keyStoreFile, keyStorePassword, null);
	}

	/**
	 * Create a socket factory for http protocol according to the parameters available
	 * (for using SSL protocol).
	 * @param keyStoreFile the key store file to create the key store
	 * @param keyStorePassword the key store password
	 * @param algorithme the factory used to create key managers
	 */
	public ICESocketFactory (String keyStoreFile, String keyStorePassword, String algorithme) {
		//
		// determine if the SSL protocol should be used
		//
		if (keyStoreFile != null && keyStorePassword != null) {
			// Both the key store and its password are needed for SSL; with either missing every
			// socket made here is plain.
			useSSL = true;
		}
		// The path is stored as given, and a non-SSL factory never reads it.
		this.keyStoreFile = keyStoreFile;
		this.keyStorePassword = keyStorePassword;
		if (algorithme != null) {
			this.keyManagerFactory = algorithme;
		} else {
			// With no algorithm given, the platform default is used for both the KeyManagerFactory
			// and the TrustManagerFactory.
			this.keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm ();
			if (this.keyManagerFactory == null) {
				// The fixed fallback is used only when the platform reports no default algorithm.
				this.keyManagerFactory = KEY_MANAGER_FACTORY;
			}
		}
	}


	/**
	 * Create a socket factory for http protocol according to the parameters available
	 * (for using SSL protocol).
	 * @param keyStoreInputStream the key store file to create the key store
	 * @param keyStorePassword the key store password
	 */
	public ICESocketFactory (InputStream keyStoreInputStream, String keyStorePassword) {
		// The stream is read on the first SSL socket request and not here, so it must stay open
		// until then.
		this (keyStoreInputStream, keyStorePassword, null);
	}

	/**
	 * Create a socket factory for http protocol according to the parameters available
	 * (for using SSL protocol).
	 * @param keyStoreInputStream the key store file to create the key store
	 * @param keyStorePassword the key store password
	 * @param algorithme the factory used to create key managers
	 */
	public ICESocketFactory (InputStream keyStoreInputStream, String keyStorePassword,
								String algorithme) {
		//
		// determine if the SSL protocol should be used
		//
		if (keyStoreInputStream != null && keyStorePassword != null) {
			useSSL = true;
		}
		// A stream given here takes precedence over the default key store file when the key store
		// is loaded.
		this.keyStoreInputStream = keyStoreInputStream;
		this.keyStorePassword = keyStorePassword;
		if (algorithme != null) {
			this.keyManagerFactory = algorithme;
		} else {
			this.keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm ();
			if (this.keyManagerFactory == null) {
				this.keyManagerFactory = KEY_MANAGER_FACTORY;
			}
		}
	}

	/**
	 * Create a socket factory for http protocol according to the parameters available
	 * (for using SSL protocol).
	 * @param keyStoreInputStream the key store file to create the key store
	 * @param keyStorePassword the key store password
	 * @param algorithme the factory used to create key managers
	 * @param enabledProtocols the SSL protocols enabled on the sockets; null keeps the defaults
	 * @param protocol the protocol of the SSL context; null means "TLS"
	 */
	public ICESocketFactory (InputStream keyStoreInputStream, String keyStorePassword,
								String algorithme, String[] enabledProtocols, String protocol) {
		this (keyStoreInputStream, keyStorePassword, algorithme);
		this.enabledProtocols = enabledProtocols;
		if (protocol != null) {
			this.protocol = protocol;
		}
	}

	/**
	 * Create a socket factory for http protocol according to the parameters available
	 * (for using SSL protocol).
	 * @param keyStoreFile the key store instance
	 * @param keyStorePassword the key store password
	 */
	public ICESocketFactory (KeyStore keyStoreFile, String keyStorePassword)	throws IOException {
		this (keyStoreFile, keyStorePassword, null);
	}

	/**
	 * Create a socket factory for http protocol according to the parameters available
	 * (for using SSL protocol).
	 * @param keyStoreFile the key store instance
	 * @param keyStorePassword the key store password
	 */
	public ICESocketFactory (KeyStore keyStoreFile, String keyStorePassword, String algorithme)
		throws IOException {

		// A key store instance is used as it is, with no file or stream read later.
		keyStore = keyStoreFile;

        if (keyStoreFile != null && keyStorePassword != null) {
            useSSL = true;
        }

		// Unlike the other constructors, a null password keeps the default password, though useSSL
		// still stays false.
		if (keyStorePassword != null) {
			this.keyStorePassword = keyStorePassword;
		}

        if (algorithme != null) {
            this.keyManagerFactory = algorithme;
        } else {
            this.keyManagerFactory = KeyManagerFactory.getDefaultAlgorithm ();
            if (this.keyManagerFactory == null) {
                this.keyManagerFactory = KEY_MANAGER_FACTORY;
            }
        }
	}

	/**
	 * Create a server socket to listen on a given port.
	 * @param port number on which the socket will listen (0 meaning any free port)
	 */
	public ServerSocket createServerSocket (int port) throws IOException {
        if (useSSL) {
            // The SSL context is built on the first server socket request and reused after that;
            // key store errors show up here as IOException.
            initSSLSocketFactory (true);
            ServerSocket ssocket = sslServerSocketFactory.createServerSocket (port);
            // Every SSL server socket gets the clientAuth setting, so clients must present a
            // certificate while it is true.
            initSSLServerSocket (ssocket);
            return (ssocket);
        } else {
            initSocketFactory (true);
            return (serverSocketFactory.createServerSocket (port));
       }
	}

	/**
	 * Create a server socket to listen on a given port with backlog.
	 * @param port number on which the socket will listen (0 meaning any free port)
	 * @param backlog queue's length (after connection refusal)
	 */
	public ServerSocket createServerSocket (int port, int backlog,
			long timeout) throws IOException {
        // The timeout argument is never used; only port and backlog reach the factory.
        if (useSSL) {
            initSSLSocketFactory (true);
            ServerSocket ssocket = sslServerSocketFactory.createServerSocket (port, backlog);
            initSSLServerSocket (ssocket);
            return (ssocket);
        } else {
            initSocketFactory (true);
            return (serverSocketFactory.createServerSocket (port, backlog));
        }
	}

	/**
	 * Create a server socket to listen on a given port with backlog.
	 * @param port number on which the socket will listen (0 meaning any free port)
	 * @param backlog queue's length (after connection refusal)
	 */
	public ServerSocket createServerSocket (int port, int backlog)
			throws IOException {
		// 0L only fills the timeout parameter, which has no effect.
		return (createServerSocket (port, backlog, 0L));
	}

	/**
	 * Create a server socket to listen on a given port with backlog, on a particular ip address.
	 * @param port number on which the socket will listen (0 meaning any free port)
	 * @param backlog queue's length (after connection refusal)
	 * @param ifAddress the network interface address (null meaning all interfaces)
	 */
	public ServerSocket createServerSocket (int port, int backlog,
			InetAddress ifAddress)
			throws IOException {
        if (useSSL) {
            initSSLSocketFactory (true);
            ServerSocket ssocket = sslServerSocketFactory.createServerSocket (port, backlog, ifAddress);
            initSSLServerSocket (ssocket);
            return (ssocket);
        } else {
            initSocketFactory (true);
            return (serverSocketFactory.createServerSocket (port, backlog, ifAddress));
        }
	}

	/**
	 * Create a client socket to connect to a given host and port.
	 * @param host network host remote
	 * @param port remote port to connect the socket
	 */
	public Socket createSocket (String host, int port) throws IOException {
		if (useSSL) {
            // Client and server keep separate SSL factories, so a client call builds its own
            // context even when a server one exists.
            initSSLSocketFactory (false);
            Socket newSocket = sslSocketFactory.createSocket (host, port);
            initSSLSocket (newSocket);
            return (newSocket);
		} else {
			initSocketFactory (false);
			return (socketFactory.createSocket (host, port));
		}
	}

	/**
	 * Create a client socket to connect to a given host and port.
	 * @param ipAddress remote host IP address
	 * @param port remote port number to connect the socket
	 */
	public Socket createSocket (InetAddress ipAddress, int port)
			throws IOException {
		// The address is turned back into a host name, which can need a reverse lookup before the
		// connection is made.
		return (createSocket (ipAddress.getHostName (), port));
	}

	/**
	 * Initialize the socket factory.
	 * @param server indicates if the socket factory should be initialized for server or client
	 */
	private void initSocketFactory (boolean server) {
		//
		// check if it is a server, and the server socket factory was initialized
		//
		if (server && serverSocketFactory != null) {
			// Each side initializes its factory once and reuses it for every later call.
			return;
		}
		//
		// check if it is a client, and the client socket factory was initialized
		//
		if (!server && socketFactory != null) {
			return;
		}

		if (server) {
			serverSocketFactory = ServerSocketFactory.getDefault ();
		}
		if (!server) {
			socketFactory = SocketFactory.getDefault ();
		}
	}

	/**
	 * Initialize the socket factory.
	 * @param server indicates if the socket factory should be initialized for server or client
	 */
	private void initSSLSocketFactory (boolean server) throws IOException {
		//
		// check if it is a server, and the server socket factory was initialized
		//
		if (server && sslServerSocketFactory != null) {
			return;
		}
		//
		// check if it is a client, and the client socket factory was initialized
		//
		if (!server && sslSocketFactory != null) {
			return;
		}

		try {
			//
			// initialize the KeyStore
			//
			KeyStore kstore = keyStore;
			// Key store source order is instance first, then stream, then file path.
			if (kstore == null) {
				if (keyStoreInputStream != null) {
					// The stream is read to its end here, so the loaded store is kept for reuse when
					// client and server both initialize.
					kstore = initKeyStore (keyStoreInputStream, keyStorePassword);
					keyStore = kstore;
				} else {
					kstore = initKeyStore (keyStoreFile, keyStorePassword);
				}
			}

			//
			// create the SSL context.
			//
			SSLContext sslc = SSLContext.getInstance (protocol);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance (getKeyManagerFactory());
			// The key store password also unlocks the private keys, so the keys must share the
			// store password.
			kmf.init (kstore, keyStorePassword.toCharArray ());
			TrustManager[] tm = null;
			// When clientAuth is true, the same key store also acts as trust store, so peers must
			// be signed by a certificate it holds.
			if (clientAuth) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance (getKeyManagerFactory());
				tmf.init (kstore);
				tm = tmf.getTrustManagers ();
			}
			// A null secure random lets the provider pick its default source.
			sslc.init (kmf.getKeyManagers (), tm, null);

			//
			// set the SSL socket factory.
			//
			if (server) {
				sslServerSocketFactory = sslc.getServerSocketFactory ();
			} else {
				sslSocketFactory = sslc.getSocketFactory ();
			}

		} catch (Exception ex) {
			// IOExceptions pass through unchanged; any other failure, such as an unknown algorithm
			// or a bad key, becomes an IOException holding only its message.
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
        throw new IOException (ex.getMessage());
		}
	}

	/**
	 * Initialize the SSL server socket.
	 * @param ssocket The <code>ServerSocket</code> instance to be initialized
	 */
	private void initSSLServerSocket (ServerSocket ssocket) {

		// The cast holds because this is reached only on the SSL path, where the factory makes
		// SSLServerSocket instances.
		SSLServerSocket sslsocket = (SSLServerSocket) ssocket;

		//
		// set if the client needs authentication.
		//
		sslsocket.setNeedClientAuth (clientAuth);
		if (enabledProtocols != null) {
			sslsocket.setEnabledProtocols (enabledProtocols);
		}
	}

	/**
	 * Initialize the SSL socket.
	 * @param newSocket The <code>Socket</code> instance to be initialized
	 */
	private void initSSLSocket (Socket newSocket) {

		SSLSocket sslsocket = (SSLSocket) newSocket;

		//
		// set if the client needs authentication.
		//
		sslsocket.setNeedClientAuth (clientAuth);
		if (enabledProtocols != null) {
			sslsocket.setEnabledProtocols (enabledProtocols);
		}
	}

	/**
	 * Initialize the key store.
	 * @param keystoreFile the key store file path
	 * @param keyPass the key password
	 */
	private KeyStore initKeyStore (String keystoreFile, String keyPass) throws IOException {

		InputStream istream = null;

		try {
			//
			//  load the key store into an input stream.
			//
			istream = new FileInputStream (keystoreFile);

			// The file stream is not closed here.
			return (initKeyStore (istream, keyPass));

		} catch (FileNotFoundException fnfe) {
			throw (fnfe);
		} catch (IOException ioe) {
			throw (ioe);
		} catch (Exception ex) {
        	// The path is put in the message so a failure can be traced to the file.
        	throw new IOException("Exception trying to load keystore " +
                                              keystoreFile + ": " +
                                              ex.getMessage ());
		}
	}
	/**
	 * Initialize the key store.
	 * @param keystoreInputStream the key store input stream
	 * @param keyPass the key password
	 */
	private KeyStore initKeyStore (InputStream keystoreInputStream, String keyPass) throws IOException {

		try {
			//
			//  load the key store
			//
			//  set the KeyStore type.
			//
			KeyStore kstore = KeyStore.getInstance("JKS");
			// Only JKS is loaded; a store in another format fails at this point and is reported as
			// an IOException.
			kstore.load (keystoreInputStream, keyPass.toCharArray ());
			return (kstore);

		} catch (IOException ioe) {
			throw (ioe);
		} catch (Exception ex) {
        	throw new IOException("Exception trying to load keystore : " +
                                              ex.getMessage ());
		}
	}

	/**
	 * Sets whether the peer must authenticate with a certificate (and so whether the key store
	 * also serves as trust store); set before the first socket is made.
	 * @param clientAuth true to require client authentication
	 */
	public void setClientAuth (boolean clientAuth) {
		this.clientAuth = clientAuth;
	}

	/**
	 * Gets the algorithm used to create the KeyManagerFactory and the TrustManagerFactory.
	 * @return the algorithm used to create the KeyManagerFactory and the TrustManagerFactory.
	 */
	public String getKeyManagerFactory () {
		return (keyManagerFactory);
	}

	/**
	 * Sets the algorithm used to create the KeyManagerFactory and the TrustManagerFactory.
	 * @param keyManagerFactory the algorithm used to create the KeyManagerFactory and the TrustManagerFactory.
	 */
	public void setKeyManagerFactory (String keyManagerFactory) {
		this.keyManagerFactory = keyManagerFactory;
	}

    public synchronized String[] getDefaultCipherSuites() {
        if (useSSL) {
            try {
                initSSLSocketFactory (false);
            } catch (IOException ex) {
                // A failed SSL setup gives null instead of an exception, because this signature
                // cannot throw IOException.
                return (null);
            }
            return (this.sslSocketFactory.getDefaultCipherSuites ());
        }
        // A plain factory has no cipher suites and returns null.
        return (null);
    }

    public synchronized String[] getSupportedCipherSuites() {
        if (useSSL) {
            try {
                initSSLSocketFactory (false);
            } catch (IOException ex) {
                return (null);
            }
            return (this.sslSocketFactory.getSupportedCipherSuites ());
        }
        return (null);
    }

    public Socket createSocket() throws IOException {
        if (useSSL) {
            initSSLSocketFactory (false);
            Socket newSocket = this.sslSocketFactory.createSocket ();
            initSSLSocket (newSocket);
            return (newSocket);
        } else {
            initSocketFactory (false);
            return (this.socketFactory.createSocket ());
        }
    }

    public Socket createSocket(String host, int port,InetAddress localHost, int localPort)
    	throws IOException, UnknownHostException {
        if (useSSL) {
            initSSLSocketFactory (false);
            Socket newSocket  = this.sslSocketFactory.createSocket (host,
                                                                    port,
                                                                    localHost,
                                                                    localPort);
            initSSLSocket (newSocket);
            return (newSocket);
        } else {
            initSocketFactory (false);
            return (this.socketFactory.createSocket (host, port, localHost, localPort));
        }
    }

    public Socket createSocket (InetAddress address,int port,
     	InetAddress localAddress, int localPort)
    	throws IOException {
        if (useSSL) {
            initSSLSocketFactory (false);
            Socket newSocket  = this.sslSocketFactory.createSocket (address,
                                                                    port,
                                                                    localAddress,
                                                                    localPort);
            initSSLSocket (newSocket);
            return (newSocket);
        } else {
            initSocketFactory (false);
            return (this.socketFactory.createSocket (address,
                                                     port,
                                                     localAddress,
                                                     localPort));
        }
    }

    /**
     * Layer an SSL socket over an existing socket; returns <code>null</code> when SSL is not used.
     */
    public Socket createSocket (Socket s, String host, int port,boolean autoClose) throws IOException {

        if (useSSL) {
            initSSLSocketFactory (false);
            Socket newSocket = this.sslSocketFactory.createSocket (s,
                                                                   host,
                                                                   port,
                                                                   autoClose);
            initSSLSocket (newSocket);
            return (newSocket);
        } else {
            // Without SSL the existing socket is left as it is and null is returned, so callers
            // must check for null.
            return null;
		}
    }

}
