/*
 * Creates SSL sockets that reach their target through an HTTP proxy. Each createSocket call opens
 * a TCP connection to proxyHost:proxyPort, sends a CONNECT request for the target host and port,
 * and checks that the proxy answers with status 200. It then layers the wrapped SSLSocketFactory
 * over that connection, and cipher suite queries pass straight to the same factory. Constructor
 * settings apply to every socket; only the Proxy-Authorization value can be changed afterwards.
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
    private SSLSocketFactory sslSocketFactory;
    /**
     * Value sent after "Proxy-Authorization:" in the CONNECT request; null omits the header.
     */
    private String   authorizationHeader;
    /**
     * Becomes true once the first tunnel is built and then stays true, since the only setter call
     * passes true; guarded by this object's monitor.
     */
    private boolean socketConnected = false;
    private String userAgent;
    private InetAddress source = null;
    int targetConnectTimeout = -1;
    int targetReadTimeout = -1;
    String[] sslClientEnabledProtocols = null;
    /**
     * When true, the SSL layer is created with an empty host instead of the target host, while the
     * CONNECT request still names the real host.
     */
    private boolean sniWorkaround = false;

    public SSLTunnelSocketFactory(SSLSocketFactory sslSocketFactory, String proxyHost, int proxyPort, InetAddress source, int targetConnectTimeout, int targetReadTimeout, String authorizationHeader, String userAgent, String[] sslClientEnabledProtocols, boolean sniWorkaround) {
      super();

      this.sslSocketFactory = sslSocketFactory;
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
      this.source = source;
      this.targetConnectTimeout = targetConnectTimeout;
      this.targetReadTimeout = targetReadTimeout;
      this.authorizationHeader = authorizationHeader;
      this.userAgent = userAgent;
      this.sslClientEnabledProtocols = sslClientEnabledProtocols;
      this.sniWorkaround = sniWorkaround;
    }
    
    public void setTunnelAuthorizationHeader(String authorizationHeader) {
        this.authorizationHeader = authorizationHeader;
    }
    
    @Override
    public String[] getSupportedCipherSuites() {
      return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public String[] getDefaultCipherSuites() {
      return sslSocketFactory.getDefaultCipherSuites();
    }

    synchronized public boolean getSocketConnected() {
        return socketConnected;
    }

    /**
     * Opens a new tunnel from the factory's source address on an ephemeral local port, passing
     * autoClose on to the SSL layer.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                                                                                               UnknownHostException {
      return internalCreateSocket(host, port, source, 0, autoClose);
    }

    /**
     * Uses the factory's source address with local port 0, so the system chooses the port.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException,
                                                            UnknownHostException {
      return internalCreateSocket(host, port, source, 0, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException,
                                                                                                     UnknownHostException {
      return internalCreateSocket(host, port, clientHost, clientPort, true);
    }


    /**
     * getHostName may resolve the address back to a name, and that name is what the CONNECT
     * request carries.
     */
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      return internalCreateSocket(host.getHostName(), port, source, 0, true);
    }


    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
      return internalCreateSocket(address.getHostName(),  port, clientAddress, clientPort, true);
    }


    /**
     * Binds when a client address is given, connects to the proxy, runs the CONNECT exchange and
     * wraps the result in SSL. tunnelReady is set only just before returning, so any exception
     * leaves the finally block to close the tunnel.
     */
    private Socket internalCreateSocket(String host, int port, InetAddress clientAddress, int clientPort, boolean autoClose) throws IOException {
      Socket tunnel = new Socket();
      boolean tunnelReady = false;
      try {
        if(clientAddress != null) {
            SocketAddress localAddress = new InetSocketAddress(clientAddress, clientPort);
            if (localAddress != null) {
                tunnel.bind(localAddress);
             }
        }

        // A null target host skips connecting; otherwise the address used is the proxy's, never
        // host.
        SocketAddress remoteAddress = host!=null?new InetSocketAddress(proxyHost, proxyPort):null;

        if (remoteAddress != null) {
            tunnel.connect(remoteAddress, targetConnectTimeout);
            // Set before the CONNECT exchange, so with a positive timeout a proxy that never
            // answers ends in a SocketTimeoutException.
            tunnel.setSoTimeout(targetReadTimeout);
        }

        // Make the tunnel

        doTunnelHandshake(tunnel, host, port);

        // Cleared only after doTunnelHandshake, which needs the real host for the CONNECT line.
        if (sniWorkaround)
            host = "";

        // layer SSL over the already connected tunnel socket
        SSLSocket result = (SSLSocket)
            sslSocketFactory.createSocket(tunnel, host, port, autoClose);

        // Only the protocol list is set here; the SSL handshake is left to the caller or to the
        // first read or write.
        if(sslClientEnabledProtocols != null)
           result.setEnabledProtocols( sslClientEnabledProtocols );
      
        setSocketConnected( true );
        tunnelReady = true;
        return result;
      } finally {
        if (!tunnelReady) {
          try {
            tunnel.close();
          } catch (IOException ignored) {
          }
        }
      }
    }

    synchronized private void setSocketConnected(boolean socketConnected) {
                    this.socketConnected = socketConnected;
    }

    // tell our CONNECT buddy to open a tunnel to host:port
    private void doTunnelHandshake(Socket tunnel, String host, int port) throws IOException {
      OutputStream out = tunnel.getOutputStream();

      // Lines are joined with "\n" and only the closing blank line uses "\r\n\r\n"; for host
      // "example.org" and port 443 the first line is "CONNECT example.org:443 HTTP/1.0".
      String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"+
                   "User-Agent: " + userAgent;
         msg += "\nHost: " + host + ":" + port;
         if (authorizationHeader != null)
            msg += "\nProxy-Authorization:" + authorizationHeader;
        msg += "\nProxy-Connection: Keep-Alive";
        msg += "\nContent-Length: 0";

       msg += "\nPragma: no-cache";

      msg += "\r\n\r\n";

      byte[] msgBytes;
      try {
        // If the named charset is not supported, the platform default encoding is used instead.
        msgBytes = msg.getBytes("ASCII7");
      } catch (UnsupportedEncodingException ignored) {
        msgBytes = msg.getBytes();
      }

      out.write(msgBytes);
      out.flush();

      // We need to store the reply so we can create a detailed
      // error message to the user.
      byte[] reply = new byte[200];
      // Only the status line is kept, capped at the 200 bytes of reply; later header lines are
      // read and discarded.
      int replyLen = 0;
      int newlinesSeen = 0;
      boolean headerDone = false;     /* Done on first newline */

      InputStream in = tunnel.getInputStream();
      // Reading stops at two newlines in a row, with carriage returns ignored, which is the blank
      // line ending the proxy's headers. For "HTTP/1.1 200 OK\r\n\r\n" the count goes to 1, stays
      // there across the '\r', reaches 2, and replyStr becomes "HTTP/1.1 200 OK".
      while (newlinesSeen < 2) {
       int i = in.read();
       // End of stream before the blank line means the proxy closed the connection.
       if (i < 0) {
           throw new IOException("Unexpected EOF from the proxy running on: \"" + tunnel.getInetAddress().getHostAddress() + ":" + tunnel.getPort() + "\".");
       }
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

      // A status such as "HTTP/1.1 407 Proxy Authentication Required" fails both tests below and
      // raises an IOException quoting the line. "HTTP/1.1 2000" fails too, since 200 must be
      // followed by whitespace or the end of the line.
      String replyStr;
      try {
        replyStr = new String(reply, 0, replyLen, "ASCII7");
      } catch (UnsupportedEncodingException ignored) {
        replyStr = new String(reply, 0, replyLen);
      }

      // Case-insensitive match: "HTTP/1.1 200 Connection established" passes, and so does a 200
      // status code with any other reason phrase, such as "HTTP/1.1 200 OK".
      if (replyStr.toLowerCase().indexOf("200 connection established") == -1
              && !replyStr.trim().matches("(?s)\\S+\\s+200(\\s.*)?"))
          // Tunneling Failed. Message with the body of the web page returned
          throw new IOException("Unable to tunnel through \""+proxyHost+":"+proxyPort+"\". " +
                                "Proxy returns: \""+replyStr + "\".");
    }
}
