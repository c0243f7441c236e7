package com.soldetix.muse.proxy.core.protocol.http;

import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Provides factory methods for creating the sockets used for the connection
 * with the remote server.
 * 
 */
public class HttpSocketFactory {

    /**
     * Opens a plain socket to host:port and binds it to source when source is a non-loopback
     * address. If host is null, the socket is returned unconnected.
     */
    public static Socket createAndConnectToSocket(String host, int port, InetAddress source) throws Exception {
        Socket socket;

        // The default connect timeout is 180000 ms (3 minutes).
        int targetConnectTimeout = 180000;
        if (MuseProxy.getOptions() != null) {
            int tmpTimeout = MuseProxy.getOptions().getInteger("TARGET_CONNECT_TIMEOUT");
            // A negative option keeps the default. A value of 0 is passed through, and
            // Socket.connect treats 0 as no timeout.
            if (tmpTimeout >= 0) {
                targetConnectTimeout = tmpTimeout;
            }
        }

        // With no source, or a loopback source, the system picks the local address.
        if (source != null && !source.isLoopbackAddress()) {
            socket = null;

            try {
                socket = new Socket();

                // Port 0 lets the system choose an ephemeral local port.
                SocketAddress localAddress = new InetSocketAddress(source, 0);
                if (localAddress != null) {
                    socket.bind(localAddress);
                }

                SocketAddress sAddress = null;
                if (host != null) {
                    sAddress = new InetSocketAddress(host, port);
                }

                if (sAddress != null) {
                    socket.connect(sAddress, targetConnectTimeout);
                }
            } catch (IOException e) {
                // retry, binding to a public IPv4 address of the source host
                InetAddress hostAddress = InetAddress.getByName(host);

                // The retry rebinds only when the target resolves to IPv4. If no public IPv4
                // address is found, source is unchanged and the same bind is tried again. A second
                // failure propagates to the caller.
                if (hostAddress instanceof Inet4Address) {
                    InetAddress[] allAddreses = InetAddress.getAllByName(source.getHostName());

                    // The loop does not stop at a match, so the last public IPv4 address in the
                    // list wins.
                    for (int i = 0; i < allAddreses.length; i++) {
                        if (!allAddreses[i].isLinkLocalAddress() && !allAddreses[i].isLoopbackAddress()
                                && !allAddreses[i].isSiteLocalAddress() && allAddreses[i] instanceof Inet4Address) {
                            source = allAddreses[i];
                        }
                    }
                }

                socket = new Socket();

                SocketAddress localAddress = new InetSocketAddress(source, 0);
                if (localAddress != null) {
                    socket.bind(localAddress);
                }

                SocketAddress sAddress = null;
                if (host != null) {
                    sAddress = new InetSocketAddress(host, port);
                }

                if (sAddress != null) {
                    socket.connect(sAddress, targetConnectTimeout);
                }
            }

        } else {
            socket = new Socket();

            SocketAddress sAddress = null;
            if (host != null) {
                sAddress = new InetSocketAddress(host, port);
            }

            if (sAddress != null) {
                socket.connect(sAddress, targetConnectTimeout);
            }
        }
        return socket;
    }

    /**
     * Creates an SSL socket factory which validates server certificates
     * against the platform's default trust store.
     * 
     * @param host
     *            host
     * @param port
     *            port
     * @param source
     *            the source Inet Address
     * @param sslClientProtocol
     *            the SSL protocol to use, or null for TLS
     * @return the SSL socket factory
     */
    public static SSLSocketFactory createDecryptedSSLSocketFactory(String host, int port, InetAddress source,
            String sslClientProtocol) throws Exception {

        SSLSocketFactory sslSocketFactory = null;

        SSLContext context = null;
        if (sslClientProtocol != null) {
            context = SSLContext.getInstance(sslClientProtocol);
        } else {
            context = SSLContext.getInstance("TLS");
        }

        // Null key managers, trust managers and random source select the provider defaults, so no
        // client certificate is presented.
        context.init(null, null, null);

        sslSocketFactory = context.getSocketFactory();

        return sslSocketFactory;
    }

    /**
     * Connects to a remote service, and returns an SSL socket that operates at
     * application level
     * 
     * @param host
     *            host
     * @param port
     *            port
     * @param source
     *            the source Inet Address
     * @param sslClientEnabledProtocols
     *            the enabled SSL protocols, or null for the defaults
     * @param sslCientProtocol
     *            the SSL protocol to use, or null for TLS
     * @return socket The initialized socket
     */
    public static Socket createAndConnectToDecryptedSSLSocket(String host, int port, InetAddress source,
            String[] sslClientEnabledProtocols, String sslCientProtocol) throws Exception {

        SSLSocketFactory sslSocketFactory = HttpSocketFactory.createDecryptedSSLSocketFactory(host, port, source,
                sslCientProtocol);
        // This call connects directly, with no source binding and no connect timeout applied.
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(host, port);

        if (sslClientEnabledProtocols != null) {
            socket.setEnabledProtocols(sslClientEnabledProtocols);
        }

        // HTTPS endpoint identification makes the handshake check the server certificate against
        // host. It must be set before startHandshake.
        SSLParameters sslParameters = socket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(sslParameters);

        socket.setUseClientMode(true);
        socket.setWantClientAuth(false);
        socket.setKeepAlive(true);

        // The handshake runs here, so certificate and protocol errors surface in this call rather
        // than on first read or write.
        socket.startHandshake();

        return socket;
    }

}
