/*
 * Opens TLS connections to a target host through an HTTP proxy. Every createSocket variant funnels
 * into internalCreateSocket, which connects a plain socket to the configured proxy and sends a
 * CONNECT request that doTunnelHandshake checks, then layers the wrapped SSLSocketFactory over
 * that tunnel. Cipher-suite queries go to the wrapped factory. The authorization header and the
 * connected flag are shared by every socket this factory creates.
 */
package com.soldetix.muse.proxy.core.protocol.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLTunnelSocketFactory extends SSLSocketFactory {
    private String proxyHost;
    private int proxyPort;
    private String userAgent;
    private SSLSocketFactory sslSocketFactory;
    private String authorizationHeader;

    /**
     * Becomes true after the first tunnel is fully set up and is never cleared here; it is only
     * touched through synchronized accessors.
     */
    private boolean socketConnected = false;

    private InetAddress source = null;

    /**
     * The constructor overwrites both values, which then go to Socket.connect and setSoTimeout, so
     * they must be non-negative; 0 waits indefinitely.
     */
    int targetConnectTimeout = -1;
    int targetReadTimeout = -1;

    /**
     * When non-null, this replaces the protocols enabled on each returned SSLSocket; null keeps
     * the wrapped factory's defaults.
     */
    String[] sslClientEnabledProtocols = null;

    public SSLTunnelSocketFactory(SSLSocketFactory sslSocketFactory, String proxyHost, int proxyPort,
            InetAddress source, int targetConnectTimeout, int targetReadTimeout, String authorizationHeader,
            String userAgent, String[] sslClientEnabledProtocols) {
        this.sslSocketFactory = sslSocketFactory;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.source = source;
        this.targetConnectTimeout = targetConnectTimeout;
        this.targetReadTimeout = targetReadTimeout;
        this.authorizationHeader = authorizationHeader;
        this.userAgent = userAgent;
        this.sslClientEnabledProtocols = sslClientEnabledProtocols;
    }

    public void setTunnelAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
    }

    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    public synchronized boolean getSocketConnected() {
        return socketConnected;
    }

    /**
     * The supplied socket is not used: a new tunnel to the proxy is opened, bound to the
     * constructor's source address with an ephemeral port.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
            UnknownHostException {

        return internalCreateSocket(host, port, source, 0, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return internalCreateSocket(host, port, source, 0, true);
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException,
            UnknownHostException {

        return internalCreateSocket(host, port, clientHost, clientPort, true);
    }

    /**
     * The address becomes a host name, which may need a reverse DNS lookup, because
     * internalCreateSocket takes the target as a string.
     */
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return internalCreateSocket(host.getHostName(), port, source, 0, true);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort)
            throws IOException {

        return internalCreateSocket(address.getHostName(), port, clientAddress, clientPort, true);
    }

    private Socket internalCreateSocket(String host, int port, InetAddress clientAddress, int clientPort,
            boolean autoClose) throws IOException {
        // plain socket to the proxy; the CONNECT handshake is done by hand

        Socket tunnel = new Socket();
        boolean tunnelReady = false;
        try {
            if (clientAddress != null) {
                SocketAddress localAddress = new InetSocketAddress(clientAddress, clientPort);
                if (localAddress != null) {
                    tunnel.bind(localAddress);
                }
            }

            SocketAddress remoteAddress = null;
            // The target host only decides whether a connection is made; the socket always
            // connects to the configured proxy.
            if (host != null) {
                remoteAddress = new InetSocketAddress(proxyHost, proxyPort);
            }

            if (remoteAddress != null) {
                tunnel.connect(remoteAddress, targetConnectTimeout);
                tunnel.setSoTimeout(targetReadTimeout);
            }

            // CONNECT must succeed before TLS starts, since the TLS handshake has to travel
            // through the opened tunnel to the target.
            doTunnelHandshake(tunnel, host, port);

            // Layering with the target host and port makes the TLS session refer to the target
            // rather than the proxy; autoClose decides whether closing the SSL socket also closes
            // the tunnel.
            SSLSocket result = (SSLSocket) sslSocketFactory.createSocket(tunnel, host, port, autoClose);

            if (sslClientEnabledProtocols != null) {
                result.setEnabledProtocols(sslClientEnabledProtocols);
            }

            this.setSocketConnected(true);

            tunnelReady = true;
            return result;
        } finally {
            // Any exception before the return, such as a rejected CONNECT or a failed TLS wrap,
            // closes the tunnel; close errors are swallowed so the first exception propagates.
            if (!tunnelReady) {
                try {
                    tunnel.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private synchronized void setSocketConnected(boolean b) {
        socketConnected = b;
    }

    private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
        OutputStream out = tunnel.getOutputStream();
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n" + "User-Agent: " + userAgent;
        msg += "\nHost: " + host + ":" + port;

        if (authorizationHeader != null) {
            msg += "\nProxy-Authorization:" + authorizationHeader;
        }

        msg += "\nProxy-Connection: Keep-Alive";
        msg += "\nContent-Length: 0";
        msg += "\nPragma: no-cache";
        msg += "\r\n\r\n";

        byte[] b;
        try {
            //
            // We really do want ASCII7 ...
            //
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            //
            // If ASCII7 isn't there, fall back to the default encoding
            //
            b = msg.getBytes();
        }

        out.write(b);

        out.flush();

        //
        // We need to store the reply so we can create a detailed
        // error message to the user.
        //
        byte[] reply = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false; // Done on first newline

        InputStream in = tunnel.getInputStream();
        // Bytes are read one at a time until two line feeds arrive with only carriage returns
        // between them, which is the blank line ending the proxy's headers; only the first line,
        // capped at 200 bytes, is kept.
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from the proxy running on: \""

                + tunnel.getInetAddress().getHostAddress() + ":" + tunnel.getPort() + "\".");
            }

            // Any other byte resets the count, so CR LF X CR LF counts as two separate line ends
            // and not as a blank line.
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        // The stored line "HTTP/1.1 200 OK" passes the regex check, while "HTTP/1.0 407 Proxy
        // Authentication Required" fails both checks and raises an IOException naming the proxy.
        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        //
        // "HTTP/1.0 200 Connection established" or
        // "HTTP/1.0 403 Access Denied".
        //
        // We ignore any optional error msgs.
        //
        if (replyStr.toLowerCase().indexOf("200 connection established") == -1
                && !replyStr.trim().matches("(?s)\\S+\\s+200(\\s.*)?")) {
            // The match is case-insensitive and may occur anywhere in the status line. A 200 status
            // code is accepted with any reason phrase.
            throw new IOException("Unable to tunnel through \"" + proxyHost + ":" + proxyPort

            + "\". Proxy returns: \"" + replyStr + "\".");
        }
    }

}
