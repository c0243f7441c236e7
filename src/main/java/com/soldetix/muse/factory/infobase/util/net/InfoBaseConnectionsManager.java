package com.soldetix.muse.factory.infobase.util.net;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.MuseInfoBaseException;
import com.soldetix.muse.factory.infobase.request.InfoBaseXmlRequest;
import com.soldetix.muse.factory.infobase.util.validator.InfoBaseCommandTasksExecutor;
import com.soldetix.muse.factory.infobase.util.validator.InfoBaseExecuteCommandResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class which manage connection to a list of servers. The InfoBase connections are configured in
 * an XML configuration file.
 */
public class InfoBaseConnectionsManager {

    /**
     * The list of active connections
     */
    private Map<String, InfoBaseConnection> connections = null;
    /**
     * The location of configuration file
     */
    private String configurationFile = null;
    /**
     * The log used to log informations,errors..
     */
    private ICELog log = null;
    /**
     * Default class name to be used when log information from this class
     */
    private static String CLASS_NAME = "com.soldetix.muse.factory.infobase.util.net.InfoBaseConnectionsManager";

    /**
     * Default constructor
     */
    public InfoBaseConnectionsManager() {
        // Keeps insertion order so that connections are created, closed and handed to executors in
        // the order they appear in the configuration file.
        connections = new LinkedHashMap<>();
    }

    /**
     * Constructor set the configuration file and init the connection pool
     *
     * @param configurationFile configuration file which access the servers infobase can connect
     * @throws MuseInfoBaseException thrown by (this) if it can not init connections
     */
    public InfoBaseConnectionsManager(String configurationFile) throws MuseInfoBaseException, IOException {
        // The path must be set before init() runs, because init() skips loading entirely when it
        // is null.
        this.configurationFile = configurationFile;
        // Created before init() so registerConnection has a map to fill.
        connections = new LinkedHashMap<>();
        // init the connections
        init();
    }

    /**
     * Init the connections loaded from configuration file
     *
     * @throws MuseInfoBaseException thrown if the configuration file can not be parsed
     */
    private void init() throws MuseInfoBaseException, IOException {
        // With no configuration file the manager starts with no connections.
        if (configurationFile != null) {
            // load connections configuration
            List<InfoBaseConnectionConfiguration> configurations = loadConfigurations(configurationFile);
            for (InfoBaseConnectionConfiguration configuration : configurations) {
                // Logged for every entry, including disabled ones, before the enabled check.
                log(ICELog.DEBUG, "Create connection to " + configuration.getId());
                // Disabled entries are parsed and validated but never get a connection; a missing
                // or non-"true" enabled attribute counts as disabled.
                if (configuration.isEnabled()) {
                    InfoBaseConnection connection = null;
                    // Only the SSL branch opens the keystore file; a missing keystore file makes
                    // the FileInputStream throw and aborts the whole init.
                    if (configuration.isUseSSL()) {
                        connection = new InfoBaseConnection(configuration.getHost(),
                                configuration.getPort(),
                                configuration.getTimeout(),
                                configuration.getUserID(),
                                configuration.getUserPassword(),
                                null,
                                new FileInputStream(ICEConfiguration.resolveVariables(configuration.getKeyStore())),
                                configuration.getKeyStorePass(),
                                configuration.getKeyManagerFactory());
                    } else {
                        connection = new InfoBaseConnection(configuration.getHost(),
                                configuration.getPort(),
                                configuration.getTimeout(),
                                configuration.getUserID(),
                                configuration.getUserPassword(),
                                null,
                                null,
                                null,
                                null);
                    }

                    // A duplicate id keeps the first connection; the later one is built but
                    // silently dropped because registerConnection returns false.
                    registerConnection(configuration.getId(), connection);
                }
            }
        }
    }


    /**
     * Parse the configuration file which contains the parameters used to connect to servers. The lists has
     * the following structure:
     * <pre>
     * &lt;SOURCE_FACTORIES&gt;
     * &lt;SOURCE_FACTORY id=&quot;ID0&quot;&gt;
     * &lt;!-- http communication --&gt;
     * &lt;HOST&gt;&lt;/HOST&gt;
     * &lt;PORT&gt;&lt;/PORT&gt;
     * &lt;USER&gt;&lt;/USER&gt;
     * &lt;PASSWORD&gt;&lt;/PASSWORD&gt;
     * &lt;!-- ssl communication --&gt;
     * &lt;USE_SSL&gt;true&lt;/USE_SSL&gt;
     * &lt;KEYSTORE&gt;&lt;/KEYSTORE&gt;
     * &lt;!-- timeout --&gt;
     * &lt;TIMEOUT&gt;30&lt;/TIMEOUT&gt;
     * &lt;PRIORITY&gt;1&lt;/PRIORITY&gt;
     * &lt;/SOURCE_FACTORY&gt;
     * <p/>
     * &lt;SOURCE_FACTORY id=&quot;ID1&quot; enabled=&quot;false&quot;&gt;
     * &lt;!-- http communication --&gt;
     * &lt;HOST&gt;&lt;/HOST&gt;
     * &lt;PORT&gt;&lt;/PORT&gt;
     * &lt;USER&gt;&lt;/USER&gt;
     * &lt;PASSWORD&gt;&lt;/PASSWORD&gt;
     * &lt;!-- ssl communication --&gt;
     * &lt;USE_SSL&gt;true&lt;/USE_SSL&gt;
     * &lt;KEYSTORE password="keystorePass"&gt;&lt;/KEYSTORE&gt;
     * &lt;!-- timeout --&gt;
     * &lt;TIMEOUT&gt;30&lt;/TIMEOUT&gt;
     * &lt;PRIORITY&gt;2&lt;/PRIORITY&gt;
     * &lt;/SOURCE_FACTORY&gt;
     * &lt;/SOURCE_FACTORIES&gt;
     * </pre>
     * <ul>
     * <li>&lt;HOST&gt; - the host used to make connection (it may be the ip address or DNS name)</li>
     * <li>&lt;PORT&gt; - the port used to open connection</li>
     * <li>&lt;USE_SSL&gt; - parameter which indicates if the client server connection is SSL</li>
     * <li>&lt;KEYSTORE&gt; - parameter used only when USE_SSL=true; it defines the location of keystore file.
     * The default value is ${MUSE_HOME}/factory/infobase.keystore</li>
     * <li>&lt;KEYSTORE password="keystorePass"&gt; - parameter used only when USE_SSL=true;
     * it defines the password needed for open keystore; The default value is museinfobase</li>
     * <li>&lt;TIMEOUT&gt;  the connection timeout</li>
     * <li>&lt;PRIORITY&gt;  the priority of connection</li>
     * </ul>
     *
     * @param configFilePath the configuration file
     * @return the connections found in configuration file. It never returns null
     * @throws IOException         thrown if configuration file can not be read
     * @throws MuseInfoBaseException thrown if can not parse configuration file
     */
    public static List<InfoBaseConnectionConfiguration> loadConfigurations(String configFilePath)
            throws IOException, MuseInfoBaseException {
        List<InfoBaseConnectionConfiguration> connections = new ArrayList<>();

        // Variables such as ${MUSE_HOME} in the path are resolved before the file is opened.
        Document doc = null;
        try {
            doc = ICEXmlUtil.createXmlDocument(new FileInputStream(ICEConfiguration.resolveVariables(configFilePath)), false);
        } catch (SAXException e) {
            // Parse errors are rethrown as IOException, using the wrapped exception's message when
            // the SAXException carries one.
            throw new IOException("Error occurred when parsing XML file [" + configFilePath + "]: " + (e.getException() != null ? e.getException().getMessage() : e.getMessage()));
        }
        // Matches SOURCE_FACTORY elements at any depth in document order, so the returned list
        // follows file order.
        NodeList sfNodeList = doc.getElementsByTagName("SOURCE_FACTORY");
        for (int i = 0, n = sfNodeList.getLength(); i < n; i++) {
            Element sfElement = (Element) sfNodeList.item(i);

            String id = sfElement.getAttribute("id");
            // An empty or missing id fails the whole load, not just this entry.
            if (id == null || id.equals("")) {
                throw new MuseInfoBaseException("Invalid id.");
            }
            // Only the literal "true" (case-insensitive) enables an entry; a missing attribute
            // yields false.
            boolean enabled = Boolean.parseBoolean(sfElement.getAttribute("enabled"));
            String host = ICEXmlUtil.getChildValue(sfElement, "HOST");

            String port = ICEXmlUtil.getChildValue(sfElement, "PORT");
            int portValue = 0;
            String user = ICEXmlUtil.getChildValue(sfElement, "USER");
            String password = ICEXmlUtil.getChildValue(sfElement, "PASSWORD");
            // Same rule as enabled: anything but "true" means plain connection.
            boolean useSSL = Boolean.parseBoolean(ICEXmlUtil.getChildValue(sfElement, "USE_SSL"));
            String keystore = ICEXmlUtil.getChildValue(sfElement, "KEYSTORE");
            String keystorePass = null;
            // The keystore password comes from the KEYSTORE element's attribute, while the
            // keystore path is the element's text.
            Element keystoreElem = ICEXmlUtil.getChild(sfElement, "KEYSTORE");
            if (keystoreElem != null) {
                keystorePass = keystoreElem.getAttribute("password");
            }
            String timeout = ICEXmlUtil.getChildValue(sfElement, "TIMEOUT");
            String priority = ICEXmlUtil.getChildValue(sfElement, "PRIORITY");

            int priorityValue = 0;
            int timeoutValue = 0;
            // Every MuseInfoBaseException below is caught by the outer catch and rewrapped, so the
            // final message contains both the entry id and the inner message.
            try {
                // PORT and TIMEOUT are mandatory; a missing value fails the load, but a
                // non-numeric one fails with the parse message instead.
                if (port != null) {
                    try {
                        portValue = Integer.parseInt(port);
                    } catch (NumberFormatException e) {
                        throw new MuseInfoBaseException("Invalid server port [" + port + "]");
                    }
                    if (timeout != null) {
                        try {
                            timeoutValue = Integer.parseInt(timeout);
                        } catch (NumberFormatException e) {
                            throw new MuseInfoBaseException("Invalid value for timeout [" + timeout + "]");
                        }
                        // set the defaults values
                        if (useSSL) {
                            // A blank path such as "  " also takes the default.
                            if (keystore == null || keystore.trim().length() == 0) {
                                //default key store
                                keystore = "${MUSE_HOME}/factory/infobase.keystore";
                            }
                            if (keystorePass == null || keystorePass.trim().length() == 0) {
                                //default key store password
                                keystorePass = "museinfobase";
                            }
                        }
                        // PRIORITY
                        if (priority != null) {
                            try {
                                priorityValue = Integer.parseInt(priority);
                            } catch (NumberFormatException e) {
                                throw new MuseInfoBaseException("Invalid value for priority [" + priority + "]");
                            }
                        }

                        // The connection timeout is stored as parsed, with no unit conversion or
                        // range check; 0 and negatives are accepted.
                        InfoBaseConnectionConfiguration ibConfig = new InfoBaseConnectionConfiguration(
                                id, enabled, priorityValue, host, portValue, timeoutValue, user, password, null, useSSL,
                                keystore, keystorePass);
                        connections.add(ibConfig);
                    } else {
                        throw new MuseInfoBaseException("The timeout can not be empty.");
                    }
                } else {
                    throw new MuseInfoBaseException("The server port can not be empty.");
                }
            } catch (Exception e) {
                throw new MuseInfoBaseException("Error occurred when parse connection parameters for " + id + "]: " + e.getMessage());
            }

        }

        // Empty when the file has no SOURCE_FACTORY elements; never null.
        return connections;
    }


    /**
     * Insert an new client to connection pool
     *
     * @param id         connection id
     * @param connection the connection to be inserted in list
     * @return true if connection was successfully added. Otherwise it return false
     */
    public boolean registerConnection(String id, InfoBaseConnection connection) {
        boolean added = false;
        // The first registration of an id wins; a second call with the same id leaves the map
        // unchanged.
        if (!connections.containsKey(id)) {
            connections.put(id, connection);
            added = true;
        }
        return added;
    }

    /**
     * Close all connection established
     */
    public void shutdownConnections() {
        // Each close is tried independently so one failing connection does not stop the others
        // from closing; entries are not removed from the map.
        for (String connectionID : connections.keySet()) {
            InfoBaseConnection connection = connections.get(connectionID);
            log(ICELog.DEBUG, "Close connection to " + connectionID);
            try {
                connection.close();
            } catch (Exception e) {
                log(ICELog.ERROR, "Error occurred when close connection to [" + connectionID + "] " + e.getMessage());
            }
        }
    }

    /**
     * Return the connection
     *
     * @param id connection identifier
     * @return the connection from pool. It return null if the connection can not be found
     */
    public InfoBaseConnection getConnection(String id) {
        // Returns null for an unknown id, including when no configuration file was given.
        return connections.get(id);
    }

    /**
     * Return the list of active connections
     *
     * @return The list of active connections. It never return null
     */
    public Map<String, InfoBaseConnection> getConnections() {
        // Returns the live map, so callers such as InfoBaseCommandTasksExecutor see and can change
        // the registered connections.
        return connections;
    }

    /**
     * Log information.
     *
     * @param type    the information type
     * @param message the message to save in log.
     */
    private void log(int type, String message) {
        // Logging is a no-op until setLog is called, which happens after the constructor, so
        // messages written during init are not logged.
        if (log != null) {
            log.log(type, CLASS_NAME, message);
        }
    }

    /**
     * Set log to be used when log informations.
     *
     * @param log the ICE log
     */
    public void setLog(ICELog log) {
        this.log = log;
    }

    /**
     * Sends a sample request to all configured connections and prints the results.
     *
     * @param args not used
     * @throws Exception thrown if the connections can not be initialized
     */
    public static void main(String[] args) throws Exception {
        String configurationFile = ICEConfiguration.resolveVariables("${MUSE_HOME}/factory/SourceFactoriesConfiguration.xml");
        InfoBaseConnectionsManager manager = null;
        manager = new InfoBaseConnectionsManager(configurationFile);

        InfoBaseCommandTasksExecutor executor =
                new InfoBaseCommandTasksExecutor(manager.getConnections());

        Hashtable parameters = new Hashtable();
        parameters.put("recordIDs", "Google;IdNou");
        parameters.put("recordTypes", "SAR;SAR");

        InfoBaseXmlRequest request = new InfoBaseXmlRequest("getRecordIDsInfo", parameters);
        // The 2 * 1000 value is passed to each task as its timeout; a non-positive value would
        // make tasks use each connection's own timeout.
        Map<String, InfoBaseExecuteCommandResult> responses = executor.execute(request, 2 * 1000);
        System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
        for (String connectionID : responses.keySet()) {
            System.out.println("Result from " + connectionID);
            InfoBaseExecuteCommandResult result = responses.get(connectionID);
            // A result without a response is expected to carry the exception that prevented it.
            if (result.getResponse() != null) {
                System.out.println(result.getResponse().toXMLString());
            } else {
                System.out.println(result.getException().getMessage());
            }
            System.out.println("-----------------------------------------------------");

        }


    }

}
