package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.protocol.http.HttpSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.SSLTunnelSocketFactory;
import com.soldetix.muse.proxy.core.protocol.http.cache.ConnectionsPool;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.http.authorization.AuthorizationBasic;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class encapsulates a https:// connection which is decrypted by a tunnel through a proxy.
 */
public class DecryptedHttpsTunnel extends Http {

    /**
     * Creates a <code>DecryptedHttpsTunnel</code> object and the underlying socket (and streams) to the tunnel
     * https:// proxy server to connect to the destination server.
     * 
     * @param owner
     *            The owner object (used only when logging to indicate who called)
     * @param connectionsPool
     *            The pool to get connection sockets
     * @param request
     *            The request
     * @param proxyDetails
     *            The proxy details (used in case the Navigation session yields no proxy)
     * @param sslClientEnabledProtocols
     *            the SSL Protocol/s this connection to use (can be null - then the SSL client default is used) 
     */
    public DecryptedHttpsTunnel( Object owner, ConnectionsPool connectionsPool, Request request, Map<String, Object> proxyDetails, 
            String[] sslClientEnabledProtocols, String sslClientProtocol, String clientKeystore, String clientKeystorePwd)
            throws IOException {
        // Unlike DecryptedHttps, the tunnel socket is opened here in the constructor, and streams
        // are set up only when init() is called.
        super( owner, connectionsPool);
        // set the destination host, port and source
        host = request.getHost();
        port = request.getPort();
        source = request.getLocalServerIpAddress();
        
        // The session is required even when proxyDetails would be enough, because the session
        // proxy takes precedence.
        NavigationSession navSession = request.getNavigationSession();
        if (navSession == null) {
            throw new IOException( "Internal error: Cannot establish SSL tunnel connection to \"" + host + ":" + port
                    + "\" through proxy.");
        }

        // start to create the connection
        // Get the proxy host/port of the proxy from the NavigationSession
        // normally the proxy host and proxy port should be found there
        String proxyHost = (String) navSession.getProperty("PROXY_HOST", true);
        int proxyPort = -1;
        if ((proxyHost != null) && (proxyHost.trim().length() > 0)) {

            String proxyPortString = (String) navSession.getProperty("PROXY_PORT", true);
            try {
                // A missing port string makes parseInt throw, so a session host with no port fails
                // here rather than falling back to proxyDetails.
                proxyPort = Integer.parseInt(proxyPortString);
            } catch (Exception ex) {
                throw new IOException("Cannot establish SSL tunnel connection to \"" + host + ":" + port
                        + "\" - invalid proxy \"" + proxyHost + ":" + proxyPortString + "\".");
            }

        } else {

            // the NavigationSession cannot yield the proxy host or port
            // Use the proxyDetails provided as parameters.
            // These system proxyDetails should be valid
            if (proxyDetails == null) {
                throw new IOException("Cannot establish SSL tunnel connection to \"" + host + ":" + port
                        + "\" - no proxy details available.");
            }

            proxyHost = (String) proxyDetails.get("PROXY_HOST");
            // Throws NullPointerException if PROXY_PORT is absent; the entry must be an Integer.
            proxyPort = ((Integer) proxyDetails.get("PROXY_PORT")).intValue();

            if ((proxyPort <= 0) || (proxyHost == null) || (proxyHost.length() == 0)) {
                throw new IOException("Cannot establish SSL tunnel connection to \"" + host + ":" + port
                        + "\" - invalid proxy \"" + proxyHost + ":" + proxyPort + "\".");
            }

        }

        // create the https (SSL) client connection
        try 
        {

            // create a socket factory for the destination host/port and
            // source. This will be used later on to create a full blown SSL
            // socket
            SSLSocketFactory factory = HttpSocketFactory.createDecryptedSSLSocketFactory( host, port, source, 
                    sslClientProtocol, clientKeystore, clientKeystorePwd);
            String userAgent = request.getHeaderField("User-Agent");

            // handle Proxy-Authorization
            String proxyAuthorization = request.getHeaderField("Proxy-Authorization");

            // A client-supplied Proxy-Authorization header is forwarded as is; configured
            // credentials are used only when none was sent.
            if (proxyAuthorization == null && proxyDetails != null)
            {
                String proxyAuthorizationName = (String) proxyDetails.get("PROXY_AUTHORIZATION_USER_NAME");
                String proxyAuthorizationPassword = (String) proxyDetails.get("PROXY_AUTHORIZATION_USER_PASSWORD");
                String proxyAuthorizationScheme = (String) proxyDetails.get("PROXY_AUTHORIZATION_SCHEME");
                if (proxyAuthorizationScheme == null) {
                    proxyAuthorizationScheme = "Basic";
                }

            if ((proxyAuthorizationName != null) && (proxyAuthorizationName.length() > 0)) {
                
                // Only Basic yields a header; Digest and NTLM leave proxyAuthorization null, so
                // the tunnel is attempted without credentials.
                if ("Basic".equalsIgnoreCase(proxyAuthorizationScheme)) {
                    AuthorizationBasic authorizationBasic = new AuthorizationBasic(proxyAuthorizationName,
                            proxyAuthorizationPassword);
                    proxyAuthorization = authorizationBasic.computeAuthorization();

                } else if ("Digest".equalsIgnoreCase(proxyAuthorizationScheme)) {

                    // TBD

                } else if ("NTLM".equalsIgnoreCase(proxyAuthorizationScheme)) {

                    // TBD

                }

            } // (proxyAuthorizationName!=null && proxyAuthorizationName.length()>0)
            }
            // Create a tunnel socket factory and let it create a socket to the
            // destination through the proxy.
            // Try first without the SNI Extension workaround and fall back on
            // enabling it when the handshake fails with "unrecognized_name".
            boolean enableSNIExtension = false;
            // At most two attempts: the first without the SNI workaround, the second with it, and
            // only after an unrecognized_name alert.
            for (int tries = 0; tries<2; tries++ ) {
                SSLTunnelSocketFactory tunnelFactory = new SSLTunnelSocketFactory(factory, proxyHost, proxyPort, source,
                    MuseProxyServerUtils.getTargetConnectTimeout(), MuseProxyServerUtils.getTargetReadTimeout(), 
                    proxyAuthorization, userAgent, sslClientEnabledProtocols, enableSNIExtension);
                // A new tunnel through the proxy is opened on each try; the socket from a failed
                // handshake is replaced without being closed here.
                socket = tunnelFactory.createSocket(host, port);
            
                // a successful handshake leaves a connected SSL socket
                try {
                    ((SSLSocket)socket).startHandshake();
                    break;
                } catch (IOException e) {
                    // java.io.IOException: handshake alert:  unrecognized_name
                    if (tries == 0 && e.getMessage().equals("handshake alert:  unrecognized_name")) {
                        enableSNIExtension = true;
                        MuseProxy.log( ICELog.NOTICE, "DecryptedHttpsTunnel", "Applying SNI Extension workaround for host: "+host+":"+port+".");
                    } else {
                        throw e;
                    }
                }
            }
        } catch (Exception ex) {
            throw new IOException( "Cannot establish SSL tunnel connection to \"" + host + ":" + port
                        + "\" through proxy \"" + proxyHost + ":" + proxyPort + "\": "
                        + MuseProxyServerUtils.getStackTrace(ex));
        }
    }

    /**
     * Initializes the <code>DecryptedHttpsTunnel</code> object.
     * 
     * @exception IOException
     *                For any I/O error
     */
    public void init() throws IOException {
            // Must be called before the stream and listener methods, which use the fields this
            // sets.
            setupInputAndOutputStreams( socket);
    }
    
    /**
     * Returns the remote address and port of the tunnel socket.
     * 
     * @return The string in the form "address:port"
     */
    public String getHostPort() {
        // Reports the socket peer address and port, since host and port hold the destination.
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }
    

}
