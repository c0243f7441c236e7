package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.session.NavigationSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * This is an utility class and will have methods to create the Relays to be used in Muse proxy
 *
 */
public class RelaysCreator {

    public static final String CLASS_NAME = RelaysCreator.class.getSimpleName();
    
    /**
     * Create a new HTTPS connection, through a chained proxy if one is configured
     *
     * @param   owner   ownership of the socket
     * @param   request Request object from which the parameters are extracted to decide what kind of connection to be created
     * @see HttpRelay
     * @return object that implement HttpRelay (Https | Http)
     */
    public static HttpRelay createHttpsRelay(Object owner, Request request) throws IOException {
        // Connects at once through init() rather than through a connection pool, so every call
        // opens a new socket; owner is not used.
        HttpRelay https = null;

        Map<String, Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(request);
        if (proxyDetails != null && proxyDetails.size() > 0) {
            String proxyHost = (String) proxyDetails.get("PROXY_HOST");
            // Unboxing throws NullPointerException if the details map holds a host but no port.
            int proxyPort = (Integer) proxyDetails.get("PROXY_PORT");

            if (proxyHost != null && proxyHost.length() > 0) {
                // With a host and negative port the host is read as a local address to bind for
                // the direct origin connection, as in the decrypted and HTTP variants.
                if (proxyPort > -1) {
                    // The trailing true marks the connection as going through the chained proxy.
                    https = new Https(proxyHost, proxyPort, request.getLocalServerIpAddress(), true);
                    https.init(); /* connect to the chained proxy */
                } else {
                    https = new Https(request.getHost(), request.getPort(), InetAddress.getByName(proxyHost));
                    https.init(); /* connect to origin server from the configured local address */
                }
            }
        }

        if (https == null) {
            https = new Https(request.getHost(), request.getPort(), request.getLocalServerIpAddress());
            https.init(); /* connect to origin server */
        }

        return https;
    }

    /**
     * Create a new HTTPS decrypted connection, through a chained proxy if one is configured
     *
     * @param   owner   ownership of the socket
     * @param   request Request object from which the parameters are extracted to decide what kind of connection to be created
     * @see HttpRelay
     * @return object that implement HttpRelay (Https | Http)
     */
    public static HttpRelay createHttpsDecryptedRelay(Object owner, Request request, Server server,
                                                      boolean allowReusingConnection) throws IOException {
        HttpRelay httpsDecrypted = null;

        Map<String, Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(request);

        NavigationSession session = request.getNavigationSession();
        String[] sslClientEnabled = null;
        String sslClientProtocol = null;
        String clientKeyStore = null;
        String clientKeyStorePwd = null;
        if (session != null) {
            // Session values override the global options; the keystore password is fetched with
            // the second argument true, unlike the other three.
            sslClientEnabled = (String[]) session.getProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", false);

            /*
             * read the default protocol that will be used to send the request to the server
             */
            sslClientProtocol = (String) session.getProperty("SSL_CLIENT_PROTOCOL", false);

            /*
             * read the custom keystore if available
             */
            clientKeyStore = (String) session.getProperty("CLIENT_KEYSTORE", false);
            clientKeyStorePwd = (String) session.getProperty("CLIENT_KEYSTORE_PWD", true);
        }

        /**
         * if the ssl client enabled split if not defined for the current session get the default value from new options
         */
        if (sslClientEnabled == null) {
            // Protocol list and protocol fall back to the global options; keystore and password
            // have no global fallback.
            sslClientEnabled = (String[]) MuseProxy.getOptions().get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT");
        }

        /*
         * read the default protocol that will be used to send the request to the server
         */
        if (sslClientProtocol == null) {
            sslClientProtocol = MuseProxy.getOptions().getString("SSL_CLIENT_PROTOCOL");
        }

        // Only non-null values are added, so the pool sees absent keys rather than null entries.
        Map<String, Object> additionalParameters = new HashMap<String, Object>(2);
        if (sslClientEnabled != null) {
            additionalParameters.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabled);
        }

        if (sslClientProtocol != null) {
            additionalParameters.put("SSL_CLIENT_PROTOCOL", sslClientProtocol);
        }

        if (clientKeyStore != null) {
            additionalParameters.put("CLIENT_KEYSTORE", clientKeyStore);
        }
        if (clientKeyStorePwd != null) {
            additionalParameters.put("CLIENT_KEYSTORE_PWD", clientKeyStorePwd);
        }

        if (proxyDetails != null && proxyDetails.size() > 0) {
            String proxyHost = (String) proxyDetails.get("PROXY_HOST");
            int proxyPort = (Integer) proxyDetails.get("PROXY_PORT");

            if (proxyHost != null && proxyHost.length() > 0) {
                if (proxyPort > -1) {
                    // The request and proxy details go to the pool only for the chained-proxy
                    // case.
                    additionalParameters.put("REQUEST", request);
                    additionalParameters.put("PROXY_DETAILS", proxyDetails);

                    // The true flag tells the pool the target is the chained proxy, not the origin
                    // server.
                    httpsDecrypted = server
                            .getDecryptedHttpsConnectionsPool()
                            .openHttp(owner, proxyHost, proxyPort, request.getLocalServerIpAddress(),
                                    allowReusingConnection, true, additionalParameters);
                } else {
                    // A host with a negative port is read as a local address to bind: the request
                    // goes straight to the origin server from that address.
                    httpsDecrypted = server.getDecryptedHttpsConnectionsPool().openHttp(owner, request.getHost(),
                            request.getPort(), InetAddress.getByName(proxyHost), allowReusingConnection, false,
                            additionalParameters);
                }
            }
        }

        // No usable chaining details, empty host included, means a direct connection from the
        // request's local server address.
        if (httpsDecrypted == null) {
            httpsDecrypted = server.getDecryptedHttpsConnectionsPool().openHttp(owner, request.getHost(),
                    request.getPort(), request.getLocalServerIpAddress(), allowReusingConnection, false,
                    additionalParameters);
        }

        return httpsDecrypted;
    }

    /**
     * Create a new HTTPS decrypted connection - has no proxy chaining on this one
     *
     * @param   owner   ownership of the socket
     * @param   request Request object from which the parameters are extracted to decide what kind of connection to be created
     * @see HttpRelay
     * @return object that implement HttpRelay (Https | Http)
     */
    public static HttpRelay createHttpsDecryptedRelayNP(Object owner, Request request, Server server,
                                                        boolean allowReusingConnection) throws IOException {
        // Same parameter gathering as createHttpsDecryptedRelay but chaining details are never
        // consulted.
        NavigationSession session = request.getNavigationSession();
        String[] sslClientEnabled = null;
        String sslClientProtocol = null;
        String clientKeyStore = null;
        String clientKeyStorePwd = null;
        if (session != null) {
            sslClientEnabled = (String[]) session.getProperty("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", false);

            /*
             * read the default protocol that will be used to send the request to the server
             */
            sslClientProtocol = (String) session.getProperty("SSL_CLIENT_PROTOCOL", false);

            /*
             * read the custom keystore if available
             */
            clientKeyStore = (String) session.getProperty("CLIENT_KEYSTORE", false);
            clientKeyStorePwd = (String) session.getProperty("CLIENT_KEYSTORE_PWD", true);
        }

        /**
         * if the ssl client enabled split if not defined for the current session get the default value from new options
         */
        if (sslClientEnabled == null) {
            sslClientEnabled = (String[]) MuseProxy.getOptions().get("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT");
        }

        /*
         * read the default protocol that will be used to send the request to the server
         */
        if (sslClientProtocol == null) {
            sslClientProtocol = MuseProxy.getOptions().getString("SSL_CLIENT_PROTOCOL");
        }

        Map<String, Object> additionalParameters = new HashMap<String, Object>(2);
        if (sslClientEnabled != null) {
            additionalParameters.put("SSL_CLIENT_ENABLED_PROTOCOLS_SPLIT", sslClientEnabled);
        }

        if (sslClientProtocol != null) {
            additionalParameters.put("SSL_CLIENT_PROTOCOL", sslClientProtocol);
        }

        if (clientKeyStore != null) {
            additionalParameters.put("CLIENT_KEYSTORE", clientKeyStore);
        }
        if (clientKeyStorePwd != null) {
            additionalParameters.put("CLIENT_KEYSTORE_PWD", clientKeyStorePwd);
        }

        return server.getDecryptedHttpsConnectionsPool().openHttp(owner, request.getHost(), request.getPort(),
                request.getLocalServerIpAddress(), allowReusingConnection, false, additionalParameters);
    }

    // http

    /**
     * Create a new HTTP connection, through a chained proxy if one is configured
     *
     * @param   owner   ownership of the socket
     * @param   request Request object from which the parameters are extracted to decide what kind of connection to be created
     * @see HttpRelay
     * @return object that implement HttpRelay (Https | Http)
     */
    public static HttpRelay createHttpRelay(Object owner, Request request, Server server,
                                            boolean allowReusingConnection) throws IOException {
        HttpRelay http = null;

        Map<String, Object> proxyDetails = ProxyChainingDetailsManager.getProxyChainingDetails(request);

        if (proxyDetails != null && proxyDetails.size() > 0) {
            String proxyHost = (String) proxyDetails.get("PROXY_HOST");
            // The port is unboxed before the host check, so a missing port fails even when the
            // host is empty.
            int proxyPort = (Integer) proxyDetails.get("PROXY_PORT");

            if (proxyHost != null && proxyHost.length() > 0) {
                if (proxyPort > -1) {
                    // A host with a non-negative port connects to the chained proxy, marked by the
                    // true flag.
                    http = server.getHttpConnectionsPool().openHttp(owner, proxyHost, proxyPort,
                            request.getLocalServerIpAddress(), allowReusingConnection, true);
                } else {
                    // A negative port turns the proxy host into the local bind address for a
                    // direct origin connection.
                    http = server.getHttpConnectionsPool().openHttp(owner, request.getHost(), request.getPort(),
                            InetAddress.getByName(proxyHost), allowReusingConnection);
                }
            }
        }

        // Used when no chaining details exist or the host is null or empty.
        if (http == null) {
            http = server.getHttpConnectionsPool().openHttp(owner, request.getHost(), request.getPort(),
                    request.getLocalServerIpAddress(), allowReusingConnection);
        }

        return http;
    }

    /**
     * Create a new HTTP connection - has no proxy chaining on this one
     *
     * @param   owner   ownership of the socket
     * @param   request Request object from which the parameters are extracted to decide what kind of connection to be created
     * @see HttpRelay
     * @return object that implement HttpRelay (Https | Http)
     */
    public static HttpRelay createHttpRelayNP(Object owner, Request request, Server server,
                                              boolean allowReusingConnection) throws IOException {
        // Ignores any chaining configuration and always connects to the origin server.
        return server.getHttpConnectionsPool().openHttp(owner, request.getHost(), request.getPort(),
                request.getLocalServerIpAddress(), allowReusingConnection);
    }

}
