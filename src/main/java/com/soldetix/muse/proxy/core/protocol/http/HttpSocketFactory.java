/*
 * Opens outbound TCP and SSL connections. createAndConnectToSocket connects a plain socket,
 * optionally bound to a given source address. When the first bind or connect fails, it retries
 * from a public IPv4 address of the source host. createDecryptedSSLSocketFactory builds an
 * SSLSocketFactory from an SSLContext with optional client keys.
 * createAndConnectToDecryptedSSLSocket uses that factory to wrap a connected socket and run the
 * handshake, retrying once without the host name when the server rejects it. Timeouts come from
 * MuseProxyServerUtils, and the loopback names computed once at class load are used to recognise
 * local targets.
 */
package com.soldetix.muse.proxy.core.protocol.http;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.AccessControlException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Use to create a Socket to a specified host/port
 */
public class HttpSocketFactory {

    /**
     * Host name and textual address of the loopback interface, filled in once by the static block
     * below.
     */
    public static String localhost = null;
    public static String _127_0_0_1 = null;

    static {
        try {
            // Calls InetAddress.getLoopbackAddress reflectively; if that fails for any reason,
            // fixed fallback values are used instead.
            InetAddress la = (InetAddress) Class.forName("java.net.InetAddress").getMethod("getLoopbackAddress").invoke(null);
            localhost = la.getHostName();
            _127_0_0_1 = la.getHostAddress();
        }
        catch (Throwable t) {
            // better than nothing
            localhost = "localhost";
            _127_0_0_1 = "127.0.0.1";
        }
    }

  /**
   * Create a Socket connected to the specified host/port, bound to
   * the specified source Internet address.
   *
   * @param host the host to connect to
   * @param port the port to connect to
   * @param source the source internet address
   */
    public static Socket createAndConnectToSocket(String host, int port, InetAddress source) throws Exception {

        Socket socket = null;
        // Passed to Socket.connect as milliseconds, where 0 means wait without limit.
        int targetConnectTimeout = MuseProxyServerUtils.getTargetConnectTimeout();

        // An absent or loopback source is never bound; in that case the else branch lets the
        // system pick the local address.
        if (source != null && !source.isLoopbackAddress()) {
                try {
                        socket = new Socket();

                        SocketAddress localAddress = null;

                        if (host != null && ((host.equals(localhost) || host.equals(_127_0_0_1)) && (port != MuseProxy.getOptions().getInteger("PORT") && port != MuseProxy.getOptions().getInteger("SSL_PORT")))) {
                                localAddress = new InetSocketAddress(host, 0);
                        } else {
                                localAddress = new InetSocketAddress(source, 0);
                        }

                        if (localAddress != null) {
                                socket.bind(localAddress);
                        }

                        // A null host leaves the socket bound but unconnected, and it is returned
                        // that way.
                        SocketAddress sAddress = host!=null?new InetSocketAddress(host, port):null;
                        
                        if (sAddress != null) {
                                socket.connect(sAddress, targetConnectTimeout);
                        }
                }
                catch (IOException e) {
                        // Retry path, taken when binding or connecting failed. For an IPv4 target,
                        // source is replaced by the last address of the source host's name that is
                        // IPv4 and is not link-local, loopback or site-local. If none qualifies,
                        // source stays as it was and is bound again.
                        InetAddress hostAddress = InetAddress.getByName(host);
                        if (hostAddress instanceof Inet4Address) {
                                InetAddress allAddreses[] = InetAddress.getAllByName(source.getHostName());
                                for (int i=0; i<allAddreses.length; i++) {
                                        if (allAddreses[i].isLinkLocalAddress() == false && allAddreses[i].isLoopbackAddress() == false && allAddreses[i].isSiteLocalAddress() == false) {
                                                if (allAddreses[i] instanceof Inet4Address) {
                                                        source = allAddreses[i];
                                                }
                                        }
                                }
                        }

                        // A new socket is used because the failed one may already be bound;
                        // exceptions from this second attempt propagate to the caller.
                        socket = new Socket();

                        SocketAddress localAddress = new InetSocketAddress(source, 0);
                        if (localAddress != null) {
                                socket.bind(localAddress);
                        }

                    SocketAddress sAddress = host!=null? new InetSocketAddress(host, port):null;

                        if (sAddress != null) {
                                socket.connect(sAddress, targetConnectTimeout);
                        }
                }
        }
        else {
                // No bind here: the operating system chooses the local address and port.
                socket = new Socket();

                SocketAddress sAddress = host!=null?new InetSocketAddress(host, port):null;
                if (sAddress != null) {
                    socket.connect(sAddress, targetConnectTimeout);
                }
        }
        return socket;
    }

    /**
     * Create an SSLSocketFactory that validates server certificates against
     * the platform's default trust store and uses the given client key store, if any.
     *
     * @param host the host to connect to
     * @param port the port to connect to
     * @param source the source internet address
     */
    public static SSLSocketFactory createDecryptedSSLSocketFactory(String host, int port, InetAddress source,
                                                                   String sslClientProtocol, String clientKeyStore, String clientKeyStorePwd )
        throws Exception {

        SSLSocketFactory sslSocketFactory = null;

        TrustManager[] trustManagers = null;
        SSLContext context = null;

        // Using TLS protocol by default.
        if (sslClientProtocol != null) {
            context = SSLContext.getInstance(sslClientProtocol);
        }
        else {
            context = SSLContext.getInstance("TLS");
        }

        // Key material comes only from the clientKeyStore file in JKS format; a missing file or a
        // wrong password throws out of this method.
        KeyStore ks = KeyStore.getInstance("JKS");
        boolean keystoreFileReadEnabled = false;
        if (clientKeyStore!= null) {
            //Security manager has to allow to read from file
            keystoreFileReadEnabled = true;
            try {
                FileInputStream keyStoreStream = new FileInputStream(clientKeyStore);
                // A null password is treated as empty, and the same password later unlocks the
                // keys in KeyManagerFactory.
                if (clientKeyStorePwd == null)
                    clientKeyStorePwd = "";
                ks.load(keyStoreStream, clientKeyStorePwd.toCharArray());
                keyStoreStream.close();
            }
            catch (AccessControlException acex) {
                // When a security manager refuses the file read, the context is built without
                // client keys instead of failing.
                keystoreFileReadEnabled = false;
            }
        }

        // Client keys are offered only when the key store file was read; otherwise the handshake
        // has no client certificate to send.
        if (keystoreFileReadEnabled) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, clientKeyStorePwd.toCharArray());
            context.init(kmf.getKeyManagers(), trustManagers, null);
        }
        else {
            context.init(null, trustManagers, null);
        }

        sslSocketFactory = context.getSocketFactory();

        return sslSocketFactory;
    }

    /**
     * Connects, wraps the connection in SSL and completes the handshake before returning, so
     * callers receive a socket ready for data. Makes at most two attempts, each on a fresh TCP
     * connection.
     */
    public static Socket createAndConnectToDecryptedSSLSocket(String host, int port, InetAddress source, String[] sslClientEnabledProtocols,
                                                        String sslCientProtocol, String clientKeyStore, String clientKeyStorePwd ) throws Exception {


        SSLSocketFactory sslSocketFactory = createDecryptedSSLSocketFactory(host, port, source, sslCientProtocol, clientKeyStore, clientKeyStorePwd);

        SSLSocket socket = null;

        boolean sniWorkaround = false;

        // A second pass happens only after the first handshake failed with the unrecognized_name
        // alert matched below.
        for(int i=0; i<2; i++) {
            Socket tmpSocket = new Socket();

            if (source != null && !source.isLoopbackAddress()) {
                  tmpSocket.bind(new InetSocketAddress(source, 0));
            }

            // Unlike createAndConnectToSocket, a loopback target gets no special handling here;
            // the only bind is to a non-loopback source.
            tmpSocket.connect(new InetSocketAddress(host, port), MuseProxyServerUtils.getTargetConnectTimeout());

            // On the retry an empty string replaces host as the peer host name given to the SSL
            // layer; autoClose true ties tmpSocket's lifetime to the SSL socket.
            if (sniWorkaround)
                socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, "", port, true);
            else
                socket = (SSLSocket) sslSocketFactory.createSocket(tmpSocket, host, port, true);
            if (sslClientEnabledProtocols != null) {
                socket.setEnabledProtocols(sslClientEnabledProtocols);
            }

            socket.setUseClientMode(true);
            socket.setWantClientAuth(false);
            socket.setKeepAlive(true);
            // The read timeout also bounds how long startHandshake waits for the server.
            socket.setSoTimeout(MuseProxyServerUtils.getTargetReadTimeout());
            try {
                socket.startHandshake();
                break;
            } catch(IOException ex) {
                // The exact message text, including its two spaces, decides the retry. Any other
                // failure, or the same one on the second pass, is thrown to the caller.
                if (i==0 && ex.getMessage().equals("handshake alert:  unrecognized_name")) {
                    sniWorkaround = true;
                    MuseProxy.log(ICELog.NOTICE, "HttpSocketFactory", "Applying SNI Extension workaround for host: " + host + ":" + port + ".");
                } else
                    throw ex;
            }
        }
        return socket;
    }

    /**
     * Standalone test: binds a socket to a fixed IPv6 source address with a scope suffix, connects
     * it to a fixed IPv6 host on port 80 with a 60000 ms timeout, and prints any failure.
     */
    public static void main(String[] args) {

            String host = "[fe80::862b:2bff:fe5b:6dbe]";
            int port = 80;


            try {
               InetAddress source = InetAddress.getByName("fe80:0:0:0:9902:e9ac:92b:7e32%eth3");

               Socket socket = new Socket();

               SocketAddress localAddress = new InetSocketAddress(source, 0);
               if (localAddress != null) {
                   socket.bind(localAddress);
               }

               SocketAddress sAddress = host!=null? new InetSocketAddress(host, port):null;
               if (sAddress != null) {
                   socket.connect(sAddress, 60000);
               }
            }
            catch (Exception ex) {
                    ex.printStackTrace();
            }

    }
}
