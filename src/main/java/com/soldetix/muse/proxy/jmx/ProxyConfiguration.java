package com.soldetix.muse.proxy.jmx;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Options;
import com.soldetix.muse.proxy.util.GlobalInfoBaseUtils;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The ProxyConfiguration MBean object that enables changes to be made to the configuration of the MusePROXY server at run time.
 */
public class ProxyConfiguration implements ProxyConfigurationMBean {

    /**
     * Return the proxy port.
     */
    @Override
    public int getPort() {
        return MuseProxy.getOptions().getInteger("PORT");
    }

    /**
     * Returns the status of the proxy port.
     */
    @Override
    public boolean isPortEnabled() {
        return MuseProxy.getOptions().getBoolean("PORT_ENABLED");
    }

    /**
     * Return the https port.
     */
    @Override
    public int getSSLPort() {
        return MuseProxy.getOptions().getInteger("SSL_PORT");
    }

    /**
     * Returns the status of the SSL port.
     */
    @Override
    public boolean isSSLPortEnabled() {
        return MuseProxy.getOptions().getBoolean("SSL_PORT_ENABLED");
    }

    /**
     * Returns the keystore file for SSL.
     */
    @Override
    public String getSSLKeystoreFile() {
        return MuseProxy.getOptions().getRawString("SSL_KEYSTORE_FILE");
    }

    /**
     * Returns the keystore password for SSL.
     */
    @Override
    public String getSSLKeystorePassword() {
        return MuseProxy.getOptions().getRawString("SSL_KEYSTORE_PASSWORD");
    }

    /**
     * Return the ssl enabled protocols.
     */
    @Override
    public String getSslEnabledProtocols() {
        return MuseProxy.getOptions().getRawString("SSL_ENABLED_PROTOCOLS");
    }

    /**
     * Return the SSL protocol.
     */
    @Override
    public String getSslProtocol() {
        return MuseProxy.getOptions().getRawString("SSL_PROTOCOL");
    }

    /**
     * Return the ssl client enabled protocols.
     */
    @Override
    public String getSslClientEnabledProtocols() {
        return MuseProxy.getOptions().getRawString("SSL_CLIENT_ENABLED_PROTOCOLS");
    }

    /**
     * Return the SSL client protocol.
     */
    @Override
    public String getSslClientProtocol() {
        return MuseProxy.getOptions().getRawString("SSL_CLIENT_PROTOCOL");
    }

    /**
     * Return true if the JMX is enabled.
     */
    @Override
    public boolean isJmxEnabled() {
        return MuseProxy.getOptions().getBoolean("JMX_ENABLED");
    }

    /**
     * Return the JMX port.
     */
    @Override
    public int getJmxPort() {
        return MuseProxy.getOptions().getInteger("JMX_PORT");
    }

    /**
     * Returns the RMI_SERVER_ADDRESS used by JMX.
     */
    @Override
    public String getRMIServerAddress() {
        return MuseProxy.getOptions().getRawString("RMI_SERVER_ADDRESS");
    }

    /**
     * Returns the host address of the Global Infobase Server.
     */
    @Override
    public String getGlobalIBHost() {
        return MuseProxy.getOptions().getRawString("GLOBAL_IB_HOST");
    }

    /**
     * Returns the TCP port of the Global Infobase Server.
     */
    @Override
    public int getGlobalIBPort() {
        return MuseProxy.getOptions().getInteger("GLOBAL_IB_PORT");
    }

    /**
     * Returns the name of the user connecting to the Global Infobase.
     */
    @Override
    public String getGlobalIBUser() {
        return MuseProxy.getOptions().getRawString("GLOBAL_IB_USER");
    }

    /**
     * Returns the password of the user connecting to the Global Infobase.
     */
    @Override
    public String getGlobalIBPassword() {
        return MuseProxy.getOptions().getRawString("GLOBAL_IB_PASSWORD");
    }

    /**
     * Returns the encryption protocol for the {@link #getGlobalIBPassword()}
     */
    @Override
    public String getGlobalIBPasswordEncryption() {
        // The stored value is a protocol value; it is mapped back to the enum constant so JMX
        // clients see the same name that setGlobalIBPasswordWithEncryption accepts.
        String globalIBPasswordEncryption = MuseProxy.getOptions().getRawString("GLOBAL_IB_PASSWORD_ENCRYPTION");
        GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption globalInfoBasePasswordEncryption = GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.valueOfByProtocolValue(globalIBPasswordEncryption);
        return globalInfoBasePasswordEncryption.toString();
    }

    /**
     * Returns the PROXY.PAC
     */
    @Override
    public String getProxyPac() {
        return MuseProxy.getOptions().getRawString("PROXY_PAC");
    }

    /**
     * Returns the Proxy host.
     */
    @Override
    public String getProxyHost() {
        return MuseProxy.getOptions().getRawString("PROXY_HOST");
    }

    /**
     * Returns the Proxy port.
     */
    @Override
    public int getProxyPort() {
        return MuseProxy.getOptions().getInteger("PROXY_PORT");
    }

    /**
     * Returns the Proxy auth username.
     */
    @Override
    public String getProxyAuthorizationUserName() {
        return MuseProxy.getOptions().getRawString("PROXY_AUTHORIZATION_USER_NAME");
    }

    /**
     * Returns the Proxy auth password.
     */
    @Override
    public String getProxyAuthorizationUserPassword() {
        return MuseProxy.getOptions().getRawString("PROXY_AUTHORIZATION_USER_PASSWORD");
    }

    /**
     * Returns the hosts file.
     */
    @Override
    public String getHostsFile() {
        return MuseProxy.getOptions().getRawString("HOSTS_FILE");
    }

    /**
     * Returns the temporary directory.
     */
    @Override
    public String getTemporaryDirectory() {
        return MuseProxy.getOptions().getRawString("TEMPORARY_DIRECTORY");
    }

    /**
     * Returns the path to the statistics configuration file.
     */
    @Override
    public String getStatisticsConfigurationFile() {
        return MuseProxy.getOptions().getRawString("STATISTICS_CONFIGURATION_FILE");
    }

    /**
     * Return true if the server should send KeepAlive messages to the client.
     */
    @Override
    public boolean isKeepAlive() {
        return MuseProxy.getOptions().getBoolean("KEEP_ALIVE");
    }

    /**
     * Return the read timeout for client connections.
     */
    @Override
    public int getReadTimeout() {
        return MuseProxy.getOptions().getInteger("READ_TIMEOUT");
    }

    /**
     * Return the time interval between the KeepAlive messages.
     */
    @Override
    public long getKeepAliveInterval() {
        return MuseProxy.getOptions().getLong("KEEP_ALIVE_INTERVAL");
    }

    /**
     * Return true if KeepAlive is enabled for target connections.
     */
    @Override
    public boolean isTargetKeepAlive() {
        return MuseProxy.getOptions().getBoolean("TARGET_KEEP_ALIVE");
    }

    /**
     * Return the connection timeout for target connections.
     */
    @Override
    public int getTargetConnectTimeout() {
        return MuseProxy.getOptions().getInteger("TARGET_CONNECT_TIMEOUT");
    }

    /**
     * Return the read timeout for target connections.
     */
    @Override
    public int getTargetReadTimeout() {
        return MuseProxy.getOptions().getInteger("TARGET_READ_TIMEOUT");
    }

    /**
     * Return the time interval between the target keep-alive messages.
     */
    @Override
    public long getTargetKeepAliveInterval() {
        return MuseProxy.getOptions().getLong("TARGET_KEEP_ALIVE_INTERVAL");
    }

    /**
     * Return true if caching is enabled.
     */
    @Override
    public boolean isCacheEnabled() {
        return MuseProxy.getOptions().getBoolean("CACHE_ENABLED");
    }

    /**
     * Return the caching directory.
     */
    @Override
    public String getCacheDir() {
        return MuseProxy.getOptions().getRawString("CACHE_DIR");
    }

    /**
     * Return the maximum single object size for caching.
     */
    @Override
    public long getCacheMaxObjectSize() {
        return MuseProxy.getOptions().getLong("CACHE_MAX_OBJECT_SIZE");
    }

    /**
    * Returns the minimum single object size for caching.
    */
    @Override
    public long getCacheMinObjectSize() {
        return MuseProxy.getOptions().getLong("CACHE_MIN_OBJECT_SIZE");
    }

    /**
    * Returns the maximum cache size for caching.
    */
    @Override
    public long getCacheMaxSize() {
        return MuseProxy.getOptions().getLong("CACHE_MAX_SIZE");
    }

    /**
     * Returns the minimum free cache space for caching.
     */
    @Override
    public long getCacheMinFreeSpace() {
        return MuseProxy.getOptions().getLong("CACHE_MIN_FREE_SPACE");
    }

    /**
     * Returns the maximum objects for caching.
     */
    @Override
    public long getCacheMaxObjects() {
        return MuseProxy.getOptions().getLong("CACHE_MAX_OBJECTS");
    }

    /**
     * Returns the minimum free slots for caching.
     */
    @Override
    public long getCacheMinFreeSlots() {
        return MuseProxy.getOptions().getLong("CACHE_MIN_FREE_SLOTS");
    }

    /**
     * Returns the cleanup interval for caching.
     */
    @Override
    public long getCleanupInterval() {
        return MuseProxy.getOptions().getLong("CLEANUP_INTERVAL");
    }

    /**
     * Returns the refresh interval for caching.
     */
    @Override
    public long getRefreshInterval() {
        return MuseProxy.getOptions().getLong("REFRESH_INTERVAL");
    }

    /**
     * Returns the number of threads to be started initially.
     */
    @Override
    public int getStartThreads() {
        return MuseProxy.getOptions().getInteger("START_THREADS");
    }

    /**
     * Returns the maximum number of idle server threads.
     */
    @Override
    public int getMaxIdleThreads() {
        return MuseProxy.getOptions().getInteger("MAX_IDLE_THREADS");
    }

    /**
     * Returns the minimum number of idle server threads.
     */
    @Override
    public int getMinIdleThreads() {
        return MuseProxy.getOptions().getInteger("MIN_IDLE_THREADS");
    }

    /**
     * Returns the maximum number of server threads.
     */
    @Override
    public int getMaxThreads() {
        return MuseProxy.getOptions().getInteger("MAX_THREADS");
    }

    /**
     * Returns the server identifier.
     */
    @Override
    public String getId() {
        return MuseProxy.getOptions().getRawString("ID");
    }

    /**
     * Returns the ServerSocket backlog.
     */
    @Override
    public int getSocketBacklog() {
        return MuseProxy.getOptions().getInteger("SOCKET_BACKLOG");
    }

    /**
     * Returns the request handlers description file.
     */
    @Override
    public String getRequestHandlersConfigurationFile() {
        return MuseProxy.getOptions().getRawString("REQUEST_HANDLERS_CONFIGURATION_FILE");
    }

    /**
    * Returns the ip address to which the web proxy is bound.
    */
    @Override
    public String getBindAddress() {
        return MuseProxy.getOptions().getRawString("BINDADDRESS");
    }

    /**
     * Returns the server names
     */
    @Override
    public String getServerNames() {
        return MuseProxy.getOptions().getRawString("SERVER_NAMES");
    }

    /**
     * Returns true if MusePROXY server will insert X-Forwarded-For header
     */
    @Override
    public boolean isXForwardedFor() {
        return MuseProxy.getOptions().getBoolean("X_FORWARDED_FOR");
    }

    /**
     * Sets the host address of the Global Infobase Server.
     */
    @Override
    public void setGlobalIBHost(String globalIBHost) {
        // String concatenation turns a null host into the text "null" rather than storing null.
        MuseProxy.getOptions().putString("GLOBAL_IB_HOST", "" + globalIBHost);
    }

    /**
     * Sets the TCP port of the Global Infobase Server.
     */
    @Override
    public void setGlobalIBPort(int globalIBPort) {
        // Ports and other numbers are stored as decimal strings and read back through getInteger
        // or getLong.
        MuseProxy.getOptions().putString("GLOBAL_IB_PORT", "" + globalIBPort);
    }

    /**
     * Sets the name of the user connecting to the Global Infobase.
     */
    @Override
    public void setGlobalIBUser(String globalIBUser) {
        MuseProxy.getOptions().putString("GLOBAL_IB_USER", globalIBUser);
    }

    /**
     * Validates the password against the given encryption, encrypts it and stores both.
     *
     * @exception RuntimeException when the parameters are invalid or the password cannot be encrypted
     * @see GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption
     */
    @Override
    public void setGlobalIBPasswordWithEncryption(String globalIBPassword, String globalIBPasswordEncryption) {

        // Validation runs before encryption so that bad input is reported as "Invalid parameters"
        // and no option is changed.
        try {
            GlobalInfoBaseUtils.validatePasswordWithEncryption(globalIBPassword, globalIBPasswordEncryption);
        } catch (Exception e) {
            throw new RuntimeException("Invalid parameters: " + e.getMessage());
        }

        // valueOf takes the enum constant name, not the protocol value; the protocol value is
        // looked up from the constant for the encryption call.
        GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption globalInfoBasePasswordEncryption = GlobalInfoBaseUtils.GlobalInfoBasePasswordEncryption.valueOf(globalIBPasswordEncryption);

        String ibEncryptedPassword = null;
        try{
            // The password is stored only in encrypted form; if encryption fails, neither option
            // is updated.
            ibEncryptedPassword = MuseProxyServerUtils.encryptString(globalIBPassword, globalInfoBasePasswordEncryption.getProtocolValue());
        }catch(Exception e){
            throw new RuntimeException("Could not encrypt new password using the \"" + globalIBPasswordEncryption + "\" algorithm.");
        }

        // The password is stored before its encryption name; both are written only after
        // validation and encryption have succeeded.
        MuseProxy.getOptions().putString("GLOBAL_IB_PASSWORD", "" + ibEncryptedPassword);
        MuseProxy.getOptions().putString("GLOBAL_IB_PASSWORD_ENCRYPTION", "" + globalInfoBasePasswordEncryption);
    }

    /**
     * Sets the PROXY_PAC name
     */
    @Override
    public void setProxyPac(String proxyPac) {
        MuseProxy.getOptions().putString("PROXY_PAC", proxyPac);
    }

    /**
     * Sets the Proxy host.
     */
    @Override
    public void setProxyHost(String proxyHost) {
        MuseProxy.getOptions().putString("PROXY_HOST", proxyHost);
    }

    /**
     * Sets the Proxy port.
     */
    @Override
    public void setProxyPort(int proxyPort) {
        MuseProxy.getOptions().putString("PROXY_PORT", "" + proxyPort);
    }

    /**
     * Sets the Proxy auth username.
     */
    @Override
    public void setProxyAuthorizationUserName(String proxyAuthorizationUserName) {
        MuseProxy.getOptions().putString("PROXY_AUTHORIZATION_USER_NAME", proxyAuthorizationUserName);
    }

    /**
     * Sets the Proxy auth password.
     */
    @Override
    public void setProxyAuthorizationUserPassword(String proxyAuthorizationUserPassword) {
        MuseProxy.getOptions().putString("PROXY_AUTHORIZATION_USER_PASSWORD", proxyAuthorizationUserPassword);
    }

    /**
     * Sets true if the server sends KeepAlive messages to the client.
     */
    @Override
    public void setKeepAlive(boolean keepAlive) {
        // Booleans are stored as "true" or "false" and read back through getBoolean.
        MuseProxy.getOptions().putString("KEEP_ALIVE", "" + keepAlive);
    }

    /**
     * Sets the read timeout for client connections.
     */
    @Override
    public void setReadTimeout(int readTimeout) {
        MuseProxy.getOptions().putString("READ_TIMEOUT", "" + readTimeout);
    }

    /**
     * Sets the time interval between the KeepAlive messages.
     */
    @Override
    public void setKeepAliveInterval(long keepAliveInterval) {
        MuseProxy.getOptions().putString("KEEP_ALIVE_INTERVAL", "" + keepAliveInterval);
    }

    /**
     * Sets true if KeepAlive is enabled for target connections.
     */
    @Override
    public void setTargetKeepAlive(boolean targetKeepAlive) {
        MuseProxy.getOptions().putString("TARGET_KEEP_ALIVE", "" + targetKeepAlive);
    }

    /**
     * Sets the connection timeout for target connections.
     */
    @Override
    public void setTargetConnectTimeout(int targetConnectTimeout) {
        MuseProxy.getOptions().putString("TARGET_CONNECT_TIMEOUT", "" + targetConnectTimeout);
    }

    /**
     * Sets the read timeout for target connections.
     */
    @Override
    public void setTargetReadTimeout(int targetReadTimeout) {
        MuseProxy.getOptions().putString("TARGET_READ_TIMEOUT", "" + targetReadTimeout);
    }

    /**
     * Set the time interval between the target keep-alive messages
     */
    @Override
    public void setTargetKeepAliveInterval(long targetKeepAliveInterval) {
        MuseProxy.getOptions().putString("TARGET_KEEP_ALIVE_INTERVAL", "" + targetKeepAliveInterval);
    }

    /**
     * Set the max object size for caching.
     */
    @Override
    public void setCacheMaxObjectSize(long cacheMaxObjectSize) {
        MuseProxy.getOptions().putString("CACHE_MAX_OBJECT_SIZE", "" + cacheMaxObjectSize);
    }

    /**
    * Set the min object size for caching.
    */
    @Override
    public void setCacheMinObjectSize(long cacheMinObjectSize) {
        MuseProxy.getOptions().putString("CACHE_MIN_OBJECT_SIZE", "" + cacheMinObjectSize);
    }

    /**
    * Set the maximum cache size for caching.
    */
    @Override
    public void setCacheMaxSize(long cacheMaxSize) {
        MuseProxy.getOptions().putString("CACHE_MAX_SIZE", "" + cacheMaxSize);
    }

    /**
     * Set the minimum free cache space for caching.
     */
    @Override
    public void setCacheMinFreeSpace(long cacheMinFreeSpace) {
        MuseProxy.getOptions().putString("CACHE_MIN_FREE_SPACE", "" + cacheMinFreeSpace);
    }

    /**
     * Set the maximum objects for caching.
     */
    @Override
    public void setCacheMaxObjects(long cacheMaxObjects) {
        MuseProxy.getOptions().putString("CACHE_MAX_OBJECTS", "" + cacheMaxObjects);
    }

    /**
     * Set the minimum free slots for caching.
     */
    @Override
    public void setCacheMinFreeSlots(long cacheMinFreeSlots) {
        MuseProxy.getOptions().putString("CACHE_MIN_FREE_SLOTS", "" + cacheMinFreeSlots);
    }

    /**
     * Set the cleanup interval for caching.
     */
    @Override
    public void setCleanupInterval(long cleanupInterval) {
        MuseProxy.getOptions().putString("CLEANUP_INTERVAL", "" + cleanupInterval);
    }

    /**
     * Set the refresh interval for caching.
     */
    @Override
    public void setRefreshInterval(long refreshInterval) {
        MuseProxy.getOptions().putString("REFRESH_INTERVAL", "" + refreshInterval);
    }

    /**
     * Sets the maximum number of idle server threads.
     */
    @Override
    public void setMaxIdleThreads(int maxIdleThreads) {
        MuseProxy.getOptions().putString("MAX_IDLE_THREADS", "" + maxIdleThreads);
    }

    /**
     * Sets the minimum number of idle server threads.
     */
    @Override
    public void setMinIdleThreads(int minIdleThreads) {
        MuseProxy.getOptions().putString("MIN_IDLE_THREADS", "" + minIdleThreads);
    }

    /**
     * Sets the maximum number of server threads.
     */
    @Override
    public void setMaxThreads(int maxThreads) {
        MuseProxy.getOptions().putString("MAX_THREADS", "" + maxThreads);
    }

    /**
     * Sets the server identifier.
     */
    @Override
    public void setId(String id) {
        MuseProxy.getOptions().putString("ID", id);
    }

    /**
     * Sets the socket backlog; non-positive values fall back to 1024.
     */
    @Override
    public void setSocketBacklog(int socketBacklog) {
        // Zero and negative backlogs are replaced by DEFAULT_SOCKET_BACKLOG before storing, so the stored
        // SOCKET_BACKLOG is always positive.
        if (socketBacklog <= 0) {
            socketBacklog = Options.DEFAULT_SOCKET_BACKLOG;
        }

        MuseProxy.getOptions().putString("SOCKET_BACKLOG", "" + socketBacklog);
    }

    /**
     * Sets the server names (separated by ';')
     */
    @Override
    public void setServerNames(String serverNames) {
        // A null argument is stored as an empty string, which gives empty SERVER_NAMES_SPLIT and
        // SERVER_NAMES_SET values.
        if (serverNames == null) {
            serverNames = "";
        }
        // Names are lower-cased with Locale.ROOT so that the result does not depend on the
        // server's default locale.
        serverNames = serverNames.toLowerCase(Locale.ROOT);

        // The joined string is stored as well as the split forms so that getServerNames and
        // saveToDisk see the lower-cased text.
        MuseProxy.getOptions().putString("SERVER_NAMES", serverNames);

        // StringTokenizer skips empty tokens, so "a.com;;B.org " becomes the list [a.com, b.org].
        StringTokenizer strTok = new StringTokenizer(serverNames, ";");
        List<String> proxyFQDNs = new ArrayList<String>();
        while (strTok.hasMoreElements()) {
            // Each name is trimmed after splitting, so spaces around ';' do not become part of a
            // name.
            proxyFQDNs.add(((String) strTok.nextElement()).trim());
        }

        // The list keeps the given order and any repeated names; the set built from it drops
        // duplicates for membership checks.
        MuseProxy.getOptions().put("SERVER_NAMES_SPLIT", proxyFQDNs);
        MuseProxy.getOptions().put("SERVER_NAMES_SET", new HashSet<String>(proxyFQDNs));
    }

    /**
     * Sets whether the X-Forwarded-For header is inserted
     */
    @Override
    public void setXForwardedFor(boolean xForwardedFor){
    	 MuseProxy.getOptions().putString("X_FORWARDED_FOR", "" + xForwardedFor);
    }

    /**
     * Save the configuration to disk.
     */
    @Override
    public void saveToDisk() {
        // Without a configuration file name there is nothing to write to, so the runtime options
        // are left in memory only and no error is raised.
        String configurationFile = MuseProxy.getConfigurationFileName();

        if (configurationFile == null || configurationFile.length() == 0){
            return;
        }

        Document document = null;
        BufferedInputStream bufferedInputStream = null;

        // The current file is parsed first so that its element layout and any elements without a
        // runtime value are kept, and only the text of known options is replaced.
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(configurationFile));
            document = ICEXmlUtil.createXmlDocument(bufferedInputStream, false);
        } catch (SAXException e) {
            MuseProxy.log(ICELog.ERROR, this, "Could not load configuration file " + configurationFile + ": " + e.getMessage());
        } catch (IOException e) {
            MuseProxy.log(ICELog.ERROR, this, "Could not load configuration file " + configurationFile + ": " + e.getMessage());
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (IOException e) {
                MuseProxy.log(ICELog.DEBUG, this, "Could not close " + configurationFile + ": " + e.getMessage());
            }
        }

        // Load failures above are only logged, so this check is what stops the save: without a
        // parsed document nothing is written and the file on disk stays as it was.
        if (document == null) {
            throw new RuntimeException("RuntimeException: Could not load the configuration file.");
        }

        // Only the first ICE-CONFIG element is used, and only its direct child elements are
        // treated as options; deeper elements are not visited.
        Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
        NodeList childs = iceConfig.getChildNodes();

        for (int i = 0; i < childs.getLength(); i++) {
            Node node = childs.item(i);

            // Text, comment and whitespace nodes between option elements are skipped so they stay
            // exactly as they were in the file.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            // The element name is used as the option key, so an element is updated only when an
            // option with the same name, such as PORT or CACHE_DIR, exists at run time.
            String nodeName = node.getNodeName();
            String newValue = MuseProxy.getOptions().getRawString(nodeName);
            // A null or empty runtime value leaves the element's existing text untouched, so an
            // option cannot be cleared on disk through this method.
            if (newValue == null || newValue.length() == 0) {
                continue;
            }

            // the list is live, so remove from the end to reach every child
            NodeList values = node.getChildNodes();

            for (int j = values.getLength() - 1; j >= 0; j--) {
                node.removeChild(values.item(j));
            }

            // The element ends up holding the option's raw string as one text node, for example
            // <PORT>8080</PORT> when PORT is "8080".
            node.appendChild(document.createTextNode(newValue));
        }

        // The Global Infobase access details are written to the document by the updates manager
        // after the generic loop, so that its handling applies last to the elements it touches.
        MuseProxy.getUpdatesManager().saveGlobalIBAccessDetailsToDocument(document);

        // The backup goes into TEMPORARY_DIRECTORY under the same file name as the configuration
        // file, so a second save overwrites the backup of the first.
        File config = new File(configurationFile);

        // create a backup file
        File backup = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"), config.getName());

        // and copy the content of the configuration file into it
        BufferedReader br = null;
        BufferedWriter bw = null;

        // The copy is made before the configuration file is opened for writing, because FileWriter
        // truncates the target as soon as it is created.
        try {
            br = new BufferedReader(new FileReader(config));
            bw = new BufferedWriter(new FileWriter(backup));

            char[] buff = new char[8192];
            int read;

            // read returns -1 only at end of stream; any other count, which may be less than the
            // buffer size, is written as is.
            while (true) {
                read = br.read(buff);
                if (read == -1) {
                    break;
                }

                bw.write(buff, 0, read);
            }

            bw.flush();
        } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, "Cannot create the backup file " + backup.getName() + ": " + e.getMessage());
        } finally {
            // The reader is closed before the writer; if closing the reader throws, the writer is
            // not closed by this block.
            try {
                if (br != null) {
                    br.close();
                }
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                MuseProxy.log(ICELog.DEBUG, this, MuseProxyServerUtils.getStackTrace(e));
            }
        }

        // finally overwrite the configuration file
        bw = null;
        boolean saved = false;
        String saveError = null;
        // The whole document is turned into one string before anything is written, so a conversion
        // failure happens before the FileWriter truncates the file.
        try {
            bw = new BufferedWriter(new FileWriter(config));

            bw.write(ICEXmlUtil.documentToString(document, false));
            bw.flush();
            saved = true;
        } catch (Exception e) {
            MuseProxy.log(ICELog.ERROR, this, "Could not save to configuration file " + configurationFile + ": " + e.getMessage());
            saveError = e.getMessage();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                MuseProxy.log(ICELog.DEBUG, this, "Could not close " + configurationFile + ": " + e.getMessage());
            }
        }

        // The backup is removed only after a successful write; failing to delete it is logged at a
        // low level and does not change the result.
        if (saved) {
            // The configuration file has been successfully saved

            if (!backup.delete()) {
                MuseProxy.log(ICELog.DEBUG, this, "Could not delete " + backup.getName() + ".");
            }

            MuseProxy.log(ICELog.NOTICE, this, "ProxyConfiguration file \"" + config.getAbsolutePath() + "\" was successfully saved.");
        } else {
            // restore from backup
            br = null;
            bw = null;
            try {
                br = new BufferedReader(new FileReader(backup));
                bw = new BufferedWriter(new FileWriter(config));

                char[] buff = new char[8192];
                int read;

                while (true) {
                    read = br.read(buff);
                    if (read == -1) {
                        break;
                    }

                    bw.write(buff, 0, read);
                }

                bw.flush();
            } catch (Exception e) {
                MuseProxy.log(ICELog.ERROR, this, "Cannot restore the configuration file " + config.getName() + ": " + e.getMessage());
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (bw != null) {
                        bw.close();
                    }
                } catch (IOException e) {
                    MuseProxy.log(ICELog.DEBUG, this, MuseProxyServerUtils.getStackTrace(e));
                }
            }
            throw new RuntimeException(saveError);
        }
    }
}
