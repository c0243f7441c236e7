/*
 * Starts and stops the server process. main checks the serial-properties license against the
 * host's IP addresses and its lifespan, parses the command line, reads the XML configuration and
 * then lets command-line values override it. It then creates the log, loads or creates a
 * persistent server ID, pushes locations and limits into ICESession's static setters, builds the
 * sessions manager and the JAAS policy refresher, and calls start(). Ports, the log, both worker
 * threads, the server ID and the JMX objects are static fields, so start, stop and the getters see
 * what main stored. After start-up, main blocks until the sessions manager ends and then logs the
 * server's uptime.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.util.ICEJavaUtil;
import com.soldetix.ice.util.ICEProfiler;
import com.soldetix.ice.util.ICESemaphore;
import com.soldetix.ice.util.ICEXmlEntityResolver;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.ICEXslUtil;
import com.soldetix.ice.util.MuseNamespaces;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEConfigurationFactory;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.log.ICELogFactory;
import com.soldetix.ice.util.mbeans.ICECoreMBean;
import com.soldetix.ice.util.mbeans.ICEMBeanUtil;
import com.soldetix.ice.util.mbeans.ICEPolicyRefresherMBean;
import com.soldetix.ice.util.mbeans.ICEStatMonitorMBean;
import com.soldetix.ice.util.monitoring.ICEStatMonitor;
import com.soldetix.ice.util.net.ICEMailUtil;
import com.soldetix.ice.util.net.IPAddress;
import com.soldetix.ice.util.net.MalformedIPAddressException;
import com.soldetix.ice.util.pool.ObjectPool;
import com.soldetix.ice.util.pool.XMLCreator;
import com.soldetix.ice.util.resources.ICEResourceFactory;
import com.soldetix.ice.util.serial.ICESerialNumber;
import com.soldetix.ice.util.serial.ICESerialProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.net.ssl.KeyManagerFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class is the main class of an ICE server.
 */
public class ICECore implements ICECoreMBean {

    // signalled once the server is ready to start the sessions manager
    static ICESemaphore dataPortReadySemaphore = new ICESemaphore(0);

    /**
     * Default TCP ports. main seeds port, controlPort and jmxPort from these, replaces them with
     * the configuration values and finally with the -p, -cp and -jp options, so the command line
     * wins.
     */
    public static final int PORT = 2504;
    public static final int CONTROL_PORT = 2505;
    public static final int JMX_PORT = 2506;

    /**
     * These are static because main writes them and start() and startRMIserver() read them later.
     * jmxPort serves both as the RMI registry port and as the port inside the JMX service URL.
     */
    static int port = PORT;
    static int controlPort = CONTROL_PORT;
    static int jmxPort = JMX_PORT;
    /**
     * Set only from the "enable" attribute of the JMX_PORT configuration element. While false,
     * start() skips the RMI connector and main registers no MBeans.
     */
    static boolean isJMXEnabled = false;

    /* ice server version */
    private static final String VERSION = "2.5.0.0";
    /**
     * Passed to ICEJavaUtil.checkMinJavaVersion after option parsing. A failed check ends main
     * before the configuration is read.
     */
    protected static final String JAVA_VERSION = "1.5";

    public static final long INTERNAL_REVISION = 8;
    public static final String DEFAULT_WORKROOM_LEVELS = "10";
    /**
     * Kept as a string. main replaces it with the "levels" attribute of the WORKROOM element and
     * restores "10" when that text is not an integer, e.g. "abc" gives "10".
     */
    public static String WORKROOM_LEVELS = DEFAULT_WORKROOM_LEVELS;
    // how long (ms) a workroom waits for the cleanup of a directory it reuses
    public static String WORKROOM_CLEANUP_TIMEOUT = "10000";

    /**
     * Null until main builds it after the license, option and configuration steps. The private log
     * helpers drop messages while it is null.
     */
    public static ICELog log = null;

    /**
     * Created by main just before start(). start() and stop() test it for null, so both leave it
     * alone until main has built it.
     */
    private static ICESessionsManager sessionsManager = null;

    // jaas refresh thread which permanently check if jaas policy has changed
    static ICEPolicyRefresher iceJAASRefresh = null;

    /**
     * Assigned from the encrypted serial number only after the IP registration and lifespan checks
     * in main have passed.
     */
    public static ICESerialNumber serialNumber = null;

    /**
     * UUID string that main reads from, or writes to, the Server.properties file. It stays null
     * until that step, which makes getPrefixID return an empty string.
     */
    private static String serverID = null;

    /**
     * the resource factory for accessing the resource bundle
     */
    public static ICEResourceFactory iceResourceFactory;

    /**
     * locale information for the low level API messages
     */
    public static String locale = "";

    /**
     * the resource bundle used for low level messages
     */
    private static ResourceBundle iceResourceBundle;

    /**
     * returns the ice resource bundle
     * @return the ice resource bundle based on the default server locale
     */
    public static ResourceBundle getICEResourceBundle(){
        // Builds the bundle lazily with the current locale and log. A call made before main has
        // read the configuration gets locale "" and possibly a null log. main later rebuilds both
        // fields with the final locale, replacing any bundle created here.
        if( iceResourceBundle == null ){
            iceResourceFactory = new ICEResourceFactory("ice", log);
            iceResourceBundle = iceResourceFactory.getBundle(locale, Thread.currentThread().getContextClassLoader());
        }
        return iceResourceBundle;
    }

    /**
     * NAME appears in the server name "ICE[<serverID>]" and in the profiler message.
     */
    final static String NAME = "ICE";
    /**
     * Relative default configuration file, replaced by the -c option. When it cannot be found,
     * main carries on with built-in defaults and logs a warning.
     */
    final static String CONFIGURATION_FILE_NAME = "ICECore.xml";
    /**
     * ${ICE_HOME} is expanded with ICEConfiguration.resolveVariables before the file is opened or
     * written.
     */
    final static String SERVER_ID_FILE_NAME = "${ICE_HOME}/tmp/Server.properties";
    /**
     * Instance constants. main creates one private ICECore only to read these defaults, and the
     * same instance is later registered as the ICECore MBean.
     */
    final String DEBUG_LEVEL = "NOTICE";
    final String LOGGER_NAME = "default";
    final String LOG_FILE_NAME = "ICECore.log";
    /**
     * 100 * 1024 = 102400. Like the other log defaults here, it only appears in the help text. The
     * log keeps its own settings unless an option supplies a value.
     */
    final long LOG_FILE_SIZE = 100 * 1024;
    /**
     * java.text.MessageFormat pattern: argument 0 is printed as a medium date and a medium time,
     * followed by arguments 1 to 3 separated by colons.
     */
    final String LOG_FORMAT = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
    final int LOG_MAX_BACKUP_INDEX = 10;
    final String MAILBOX = ICEMailbox.MAILBOX;
    /**
     * 45 * 60 * 1000 = 2,700,000 ms, i.e. 45 minutes. Used when MAX_INACTIVE_INTERVAL is missing,
     * not numeric, or not positive.
     */
    final long MAX_INACTIVE_INTERVAL = 45 * 60 * 1000;
    /**
     * 60 * 1000 = 60000 ms. This is both the default and the lower bound for the JAAS refresh
     * interval, so a configured 30000 becomes 60000.
     */
    final long MIN_JAAS_REFRESH_INTERVAL = 60 * 1000;
    final String PROFILES_LOCATION = ICESession.PROFILES_LOCATION;
    /**
     * The ${MODULES_HOME} variable is not resolved in this class. The string is handed to
     * ICESession.setModulesLocation as it stands.
     */
    final String MODULES_LOCATION = "file:${MODULES_HOME}/lib/modules.jar";
    final String PACKAGES_LOCATION = "file:${MODULES_HOME}/sources/lib";
    final String WORKROOM_LOCATION = ICESession.WORKROOM_LOCATION;
    final String RESOLVER = ICEXmlEntityResolver.RESOLVER;
    final String SCRIPTS_LOCATION = ICESession.SCRIPTS_LOCATION;
    final String STYLE_SHEETS_LOCATION = ICESession.STYLE_SHEETS_LOCATION;
    /**
     * Joined with the platform separator. main resolves ${ICE_HOME} before loading the file.
     */
    final String SERIAL_NUMBER = "${ICE_HOME}" + File.separator + "serial.properties";
    final String MODULES_ACL = "file:${MODULES_HOME}/modules.acl";
    final String XMLDB_LOCATION = "http://localhost:8000/xmldb";
    final String RDBMS_LOCATION = "jdbc:derby://localhost:1527/";
    final String JDBC_DRIVER = "org.apache.derby.jdbc.ClientDriver";
    /**
     * Handed to ICESessionsManager.setDefaultSleepTime. 0 is accepted, and only negative values
     * are rejected or reset.
     */
    final long DEFAULT_SESSION_START_INTERVAL = 1000;
    /**
     * 0 means no limit. When the license sets its own maximum, main refuses to start with 0.
     */
    final int MAX_CONCURRENT_SESSIONS = 0;
    final String KEYSTORE = "${ICE_HOME}/iceKeyStore";
    final String KEYSTORE_PASSWORD = "changeit";
    /**
     * Computed per instance from the JSSE default key manager algorithm. It serves as the -km
     * default and as the fallback for the KEYSTORE "factory" attribute.
     */
    final String KEY_MANAGER_FACTORY = KeyManagerFactory.getDefaultAlgorithm();
    /**
     * Static so that startRMIserver can read it. The JMX connector uses SSL exactly when
     * rmiKeystore is non-null, and main sets it to null whenever USE_SECURE_CONNECTION is not
     * "yes".
     */
    static String rmiKeystore = "${ICE_HOME}/iceKeyStore";
    static String rmiKeystorePassword = "changeit";
    /**
     * Turned on by USE_SECURE_CONNECTION "yes" in the configuration or by the -ssl flag. Nothing
     * turns it off again once either has set it.
     */
    final boolean USE_SSL = false;
    final int MAX_USER_CONCURRENT_SESSIONS = 0;

    final String DEFAULT_LOCALE = "en";

    /**
     * Index of data models. main resolves its variables, parses it as XML and hands the document
     * to MuseNamespaces.getInstance.
     */
    final String DM_INDEX = "${ICE_HOME}/dtd/data-models.xml";

    public static final boolean DEFAULT_CHECK_ISR = false;

    /**
     * Replaced by the VALIDATION/ISR configuration value through Boolean.valueOf. Anything other
     * than "true" (ignoring case) yields false.
     */
    public static boolean CHECK_ISR = DEFAULT_CHECK_ISR;

    /**
     * Set to the platform MBean server by startRMIserver. It stays null while JMX is disabled.
     */
    private static MBeanServer mbeanServer;

    /**
     * JMX connector started by startRMIserver. stopRMIServer does nothing while this is null.
     */
    private static JMXConnectorServer rmiServer;

    /**
     * Only main creates an instance, to read the instance defaults and to register it as the
     * MBean.
     */
    private ICECore() {

    }

    /**
     * Returns the ICE server version.
     *
     * @return the current server version.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Tags each message with the class name. Messages sent before main creates the log, or after
     * ICELogFactory failed, are dropped, including the configuration warnings raised while parsing
     * settings.
     */
    private static void log(int severity, String message) {
        if (log != null) {
            log.log(severity, "[com.soldetix.ice.core.ICECore]", message);
        }
    }

    /**
     * Array form used for the structured STAT_SYSTEM start and stop records.
     */
    private static void log(int severity, String[] message) {
        if (log != null) {
            log.log(severity, "[com.soldetix.ice.core.ICECore]", message);
        }
    }

    /**
     * Falls back to the platform line separator when no log exists yet.
     */
    private static String newLine() {
        if (log != null) {
            return log.newLine();
        }
        return System.getProperty("line.separator");
    }

    /**
     * Use this method to start the server.
     */
    static void start() {
        // The JMX connector is started first. Its exceptions are swallowed, so a busy registry
        // port or a bad keystore leaves the server running without JMX.
        if (isJMXEnabled) {
            try {
                startRMIserver();
            } catch (Exception e) {

            }
        }

        // Each worker thread is started only if it is not already running, so a second call leaves
        // live threads alone.
        if (sessionsManager != null) {
            if (!sessionsManager.isAlive()) {
                sessionsManager.start();
            }
        }

        if (iceJAASRefresh != null) {
            if (!iceJAASRefresh.isAlive()) {
                iceJAASRefresh.start();
            }
        }
    }

    /**
     * Use this method to stop the server.
     */
    static void stop() {
         // stop jaas refresh if it is running
        if (iceJAASRefresh != null) {
            // The refresher is stopped before the sessions manager. Each thread is signalled and
            // then joined, so stop() returns after both have ended. An interrupt during a join is
            // ignored and stop() simply moves on.
            if (iceJAASRefresh.isAlive()) {
                iceJAASRefresh.stopThread();
                try {
                    iceJAASRefresh.join();
                } catch (InterruptedException e) {
                }
            }
        }

        // stop the sessions manager if it is running
        if (sessionsManager != null) {
            if (sessionsManager.isAlive()) {
                sessionsManager.stopThread();
                try {
                    sessionsManager.join();
                } catch (InterruptedException e) {
                }
            }
        }

        // The JMX connector is shut down last, and any failure is swallowed so that stop() always
        // completes.
        try {
            stopRMIServer();
        } catch (Exception e) {

        }
    }

    /**
     * Commons CLI's OptionBuilder keeps static builder state. Each withArgName, hasArg and
     * withDescription sequence is consumed and reset by the following create(name), so every
     * sequence must end in create before the next option is described. The h, v and ssl options
     * come from the plain Option constructor and take no argument.
     */
    private Options initOptions() {
        final Option help = new Option("h", "Print this message.");
        final Option version = new Option("v", "Print the version information and exit.");
        final Option ssl = new Option("ssl", "Use SSL encrypted connections.");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Keystore path. Default: ${ICE_HOME}/iceKeyStore.");
        final Option keystorePath = OptionBuilder.create("ks");
        OptionBuilder.withArgName("password");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Keystore password. Default: changeit.");
        final Option keystorePass = OptionBuilder.create("kp");
        OptionBuilder.withArgName("factory");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Key manager factory. Default: " + KEY_MANAGER_FACTORY + ".");
        final Option keyManagerFactory = OptionBuilder.create("km");
        OptionBuilder.withArgName("class");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Log class. Default: " + LOGGER_NAME);
        final Option logClass = OptionBuilder.create("C");
        OptionBuilder.withArgName("level");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Debug level: ERROR, WARNING, NOTICE, DEBUG, STATISTICS, STAT_SESSIONS, STAT_USERS, STAT_INSTRUCTIONS, STAT_CONNECTORS, STAT_SYSTEM. Default: " + DEBUG_LEVEL);
        final Option debugLevel = OptionBuilder.create("d");
        OptionBuilder.withArgName("format");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Logging format. Default: " + LOG_FORMAT);
        final Option logFormat = OptionBuilder.create("f");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Log file name. Default: " + LOG_FILE_NAME);
        final Option logFileName = OptionBuilder.create("l");
        OptionBuilder.withArgName("size");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Log file size. Default: " + LOG_FILE_SIZE);
        final Option logFileSize = OptionBuilder.create("L");
        OptionBuilder.withArgName("index");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Log maximum backup index. Default: " + LOG_MAX_BACKUP_INDEX);
        final Option logMaxBackupIndex = OptionBuilder.create("lb");
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Modules location. Default: " + MODULES_LOCATION);
        final Option modulesLocation = OptionBuilder.create("m");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Modules access list. Default: " + MODULES_ACL);
        final Option modulesACL = OptionBuilder.create("ma");
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Packages location. Default: " + PACKAGES_LOCATION);
        final Option packagesLocation = OptionBuilder.create("pl");
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Mailbox directory. Default: " + MAILBOX);
        final Option mailboxDir = OptionBuilder.create("M");
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Profiles directory. Default: " + PROFILES_LOCATION);
        final Option profilesDir = OptionBuilder.create("P");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Resolver file name. Default: " + RESOLVER);
        final Option resolver = OptionBuilder.create("r");
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Profiles directory. Default: " + SCRIPTS_LOCATION);
        final Option scriptsDir = OptionBuilder.create("s");
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Stylesheets directory. Default: " + STYLE_SHEETS_LOCATION);
        final Option stylesheetsDir = OptionBuilder.create("S");
        OptionBuilder.withArgName("dir");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Workroom directory. Default: " + WORKROOM_LOCATION);
        final Option workroomDir = OptionBuilder.create("w");
        OptionBuilder.withArgName("URL");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("XMLDB location. Default: " + XMLDB_LOCATION);
        final Option xmldbURI = OptionBuilder.create("db");
        OptionBuilder.withArgName("URL");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("RDBMS location. Default: " + RDBMS_LOCATION);
        final Option rdbmsURI = OptionBuilder.create("rdbms");
        OptionBuilder.withArgName("class");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("JDBC driver. Default: " + JDBC_DRIVER);
        final Option jdbcDriver = OptionBuilder.create("jdbcDriver");
        OptionBuilder.withArgName("interval");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Default sessions start interval. Default: " + DEFAULT_SESSION_START_INTERVAL);
        final Option sessionStartInterval = OptionBuilder.create("dst");
        OptionBuilder.withArgName("count");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum number of concurrent sessions. Default: " + MAX_CONCURRENT_SESSIONS + ". " + "(Set to 0 for no limit)");
        final Option maxConcurrentSessions = OptionBuilder.create("mcs");
        OptionBuilder.withArgName("count");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Maximum number of concurrent sessions per user. Default: " + MAX_USER_CONCURRENT_SESSIONS + ". " + "(Set to 0 for no limit)");
        final Option maxUserConcurrentSessions = OptionBuilder.create("ms");
        OptionBuilder.withArgName("locale");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Set the locale information. Default: " + DEFAULT_LOCALE);
        final Option locale = OptionBuilder.create("i");
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Full path to configuration file.");
        final Option configuration = OptionBuilder.create("c");
        OptionBuilder.withArgName("port");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("ICE Server's control port. Default: " + CONTROL_PORT + ".");
        final Option controlPort = OptionBuilder.create("cp");
        OptionBuilder.withArgName("port");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("ICE Server's port. Default: " + PORT + ".");
        final Option port = OptionBuilder.create("p");
        OptionBuilder.withArgName("port");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("ICE Server's jmx port. Default: " + JMX_PORT + ".");
        final Option jmxPort = OptionBuilder.create("jp");

        // The parser accepts only the options added to this set.
        final Options options = new Options();
        options.addOption(help);
        options.addOption(configuration);
        options.addOption(version);
        options.addOption(logClass);
        options.addOption(debugLevel);
        options.addOption(logFormat);
        options.addOption(logFileName);
        options.addOption(logFileSize);
        options.addOption(logMaxBackupIndex);
        options.addOption(modulesLocation);
        options.addOption(modulesACL);
        options.addOption(packagesLocation);
        options.addOption(mailboxDir);
        options.addOption(profilesDir);
        options.addOption(resolver);
        options.addOption(scriptsDir);
        options.addOption(stylesheetsDir);
        options.addOption(workroomDir);
        options.addOption(xmldbURI);
        options.addOption(rdbmsURI);
        options.addOption(jdbcDriver);
        options.addOption(sessionStartInterval);
        options.addOption(maxConcurrentSessions);
        options.addOption(maxUserConcurrentSessions);
        options.addOption(locale);
        options.addOption(port);
        options.addOption(controlPort);
        options.addOption(jmxPort);
        options.addOption(ssl);
        options.addOption(keystorePath);
        options.addOption(keystorePass);
        options.addOption(keyManagerFactory);

        return options;
    }

    /**
     * This is the main method.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        // The instance only supplies the instance-constant defaults below and later becomes the
        // registered ICECore MBean.
        ICECore iceCore = new ICECore();
        String configurationFileName = CONFIGURATION_FILE_NAME;
        String debugLevel = null;
        String logClass = null;
        String logFileName = null;
        // 0 stands for "not given". Only positive values from -L and -lb are passed to the log.
        long logFileSize = 0;
        String logFormat = null;
        int logMaxBackupIndex = 0;
        String mailbox = iceCore.MAILBOX;
        String profiles = iceCore.PROFILES_LOCATION;
        String modules = iceCore.MODULES_LOCATION;
        String packages = iceCore.PACKAGES_LOCATION;
        String workroom = iceCore.WORKROOM_LOCATION;
        String resolver = iceCore.RESOLVER;
        String scripts = iceCore.SCRIPTS_LOCATION;
        String styleSheets = iceCore.STYLE_SHEETS_LOCATION;
        String serialNumberFile = iceCore.SERIAL_NUMBER;
        String encryptedSerialNumber = null;
        String modulesACL = iceCore.MODULES_ACL;
        long maxInactiveInterval = iceCore.MAX_INACTIVE_INTERVAL;
        long jaasRefreshInterval = iceCore.MIN_JAAS_REFRESH_INTERVAL;
        String xmldbLocation = iceCore.XMLDB_LOCATION;
        String rdbmsLocation = iceCore.RDBMS_LOCATION;
        String jdbcDriver = iceCore.JDBC_DRIVER;
        long defaultSessionStartInterval = iceCore.DEFAULT_SESSION_START_INTERVAL;
        int maxConcurrentSessions = iceCore.MAX_CONCURRENT_SESSIONS;
        // 0 means the license sets no session limit. A positive value is checked against the
        // configured maximum after option parsing.
        int maxConcurrentSessionsFromSerialProperties = 0;
        String maxApplications = null;
        String maxApplicationSPs = null;
        boolean useSsl = iceCore.USE_SSL;
        String keyStore = iceCore.KEYSTORE;
        String keyStorePassword = iceCore.KEYSTORE_PASSWORD;
        String keyManagerFactory = iceCore.KEY_MANAGER_FACTORY;
        int maxUserConcurrentSessions = iceCore.MAX_USER_CONCURRENT_SESSIONS;
        // Both memory thresholds default to 100.0 unless the MEMORY_WARNING element supplies
        // minThreshold or maxThreshold.
        double minMemoryThreshold = 100.0;
        double maxMemoryThreshold = 100.0;
        // Resolved now so that the default path already has its variables expanded even when no
        // configuration file is read.
        String dmIndex = ICEConfiguration.resolveVariables(iceCore.DM_INDEX);

        // Printed straight to standard output because the log does not exist yet.
        System.out.println("Information Connection Engine - ICECore version " + ICECore.getVersion());
        System.out.println("Copyright (c) 1998-2010 Example Vendor. All Rights Reserved.\n");

        String thisIPAddress = null;
        ICESerialProperties serialProperties = null;

        // Check the serial number.
        Vector<String> allIPAddresses = new Vector<String>();
        // License check. Any failure prints to standard error and returns from main, so nothing
        // else starts. The order is: load the file, collect the local addresses and test their
        // registration, test the lifespan, then decode the serial number and read the limits.
        try {

            serialNumberFile = ICEConfiguration.resolveVariables(serialNumberFile);
            serialProperties = new ICESerialProperties(serialNumberFile);
            serialProperties.load();
            encryptedSerialNumber = serialProperties.getSerialNumber();

            boolean isIPRegistered = false;
            try {
                // The break leaves only the inner loop, so addresses in later map entries are
                // still visited and collected. isIPRegistered stays true once set.
                HashMap<String, ArrayList<String>> addresses = IPAddress.getLocalIPAddressesAndHostnames(false);
                Iterator<ArrayList<String>>  entries = addresses.values().iterator();
                while (entries.hasNext()) {
                    ArrayList<String> al = entries.next();
                    for( int i = 0; i < al.size(); i++ ){
                        thisIPAddress = al.get(i);
                        allIPAddresses.add(thisIPAddress);
                        if (serialProperties.isIPRegistered(thisIPAddress)) {
                            isIPRegistered = true;
                            break;
                        }
                    }
                }
            } catch(Exception e) {
                // Fallback when enumerating the interfaces throws: only the local host's address
                // is tested. An UnknownHostException thrown here reaches its own catch clause
                // below.
                thisIPAddress = InetAddress.getLocalHost().getHostAddress();
                allIPAddresses.add(thisIPAddress);
                if (serialProperties.isIPRegistered(thisIPAddress)) {
                    isIPRegistered = true;
                }
            }

            // Ends start-up through the catch clauses below, which list every address collected in
            // allIPAddresses.
            if (!isIPRegistered) {
                throw new MalformedIPAddressException("Not registered IP address.");
            }

            // Expired licenses are told apart from files that lack the lifespan field. Both throw
            // java.text.ParseException with offset 0, so both reach the handler that mails a
            // lifespan report.
            if (!serialProperties.isLifeSpanValid()) {
                if( serialProperties.isLifeSpanSet() ) {
                    throw new ParseException( "License expired.", 0 );
                } else {
                    throw new ParseException( "The serial.properties file that you are using does not contain the Lifespan field.", 0 );
                }
            }

            // The serial number is decoded only after the registration and lifespan checks have
            // passed.
            serialNumber = new ICESerialNumber(encryptedSerialNumber, true);

            // Limits come back as objects and are cast to String. A non-numeric
            // maxConcurrentSessions makes Integer.valueOf throw NumberFormatException, which the
            // generic handler reports as an unauthorized installation.
            String maxConcurrentSesionsString = (String) serialProperties.getLimit("maxConcurrentSessions");
            if (maxConcurrentSesionsString != null) {
                maxConcurrentSessionsFromSerialProperties = Integer.valueOf(maxConcurrentSesionsString);
            }

            // Kept as strings and possibly null. They are later passed unchanged to
            // ICESession.setLimit.
            maxApplications = (String) serialProperties.getLimit("maxApplications");
            maxApplicationSPs = (String) serialProperties.getLimit("maxApplicationSPs");

        } catch (FileNotFoundException e) {
            // FileNotFoundException and UnknownHostException are both IOException subclasses, so
            // their clauses must come before the IOException clause, or they would never be
            // reached.
            System.err.println("Serial Number file not found [" + serialNumberFile + "].");
            return; // terminate
        } catch (UnknownHostException e) {
            System.err.println("Cannot find the local IP [" + e.getMessage() + "].");
            return;
        } catch (IOException e) {
            System.err.println("Cannot read Serial Number [" + serialNumberFile + "].");
            return;
        } catch(java.text.ParseException e) {
            // After printing, main tries to mail a report rendered from the serial properties' XML
            // with lifeSpan.xsl. Any mail failure is swallowed, and main returns either way.
            System.err.println("The licensed period for this system prevents the ICE Server from starting. [" + serialProperties.getLifeSpan() +"]. The installation might have not been completed (possibly because it has been interrupted or the registration form has not been successfully delivered) or certain files have been corrupted. [" + encryptedSerialNumber + "]. Please contact your software distributor." );
            try {
                Vector<String> attachments = new Vector<String>(1);
                // The attachment is named relative to the working directory, and the mail utility
                // is told to ignore attachments it cannot find.
                attachments.add("serial.properties");

                String from = "ICE Server<registration@vendor.example>";
                String to = "support@vendor.example";
                String subject = "ICE LifeSpan Conflict";

                String bodyMessage = ICEXslUtil.renderXmlDocument(serialProperties.toXmlString(), "lifeSpan.xsl", new Hashtable<String, String>());
                ICEMailUtil mailUtil = new ICEMailUtil(from, to, subject, bodyMessage, "mail.vendor.example");
                mailUtil.setBodyMessageHeader("");
                mailUtil.setBodyMessageFooter("");
                mailUtil.setAttachments(attachments);
                mailUtil.setIgnoreNotFoundAttachments(true);
                mailUtil.sendMail();
            } catch(Exception f) {
            }

            return;
        } catch (Exception e) {
            // Builds a one-line diagnostic from the exception class, its message and the first
            // cause. For example, NumberFormatException with message "For input string: x" becomes
            // "class java.lang.NumberFormatException (For input string: x)."
            String debugMessage = e.getClass().toString();
            if (e.getMessage() != null) {
                debugMessage += " (" + e.getMessage() + ")";
            }
            if (e.getCause() != null) {
                java.lang.Throwable cause = e.getCause();
                debugMessage += ", caused by " + cause.getClass().toString() + " (" + cause.getMessage() + ")";
            }
            debugMessage += ".";
            // Joins the collected addresses in brackets, e.g. two addresses a and b give "[a, b]".
            // An empty list gives "[]".
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            for (int i = 0; i < allIPAddresses.size(); i++) {
                String o = allIPAddresses.get(i);
                buf.append(o);
                if( i < allIPAddresses.size() - 1) {
                    buf.append(", ");
                }
            }
            buf.append("]");
            System.err.println("Unauthorized installation. " + buf.toString() + ". The installation might have not been completed (possibly because it has been interrupted or the registration form has not been successfully delivered) or certain files have been corrupted. [" + encryptedSerialNumber + "]. Please contact your software distributor. [" + debugMessage + "]");
            try {

                Vector<String> attachments = new Vector<String>(1);
                attachments.add("serial.properties");

                Hashtable<String, String> messages = new Hashtable<String, String>();
                messages.put("debugMessage", debugMessage);

                String from = "ICE Server <registration@vendor.example>";
                String to = "support@vendor.example";
                String subject = "ICE Unauthorized Install";

                // The serial properties XML is echoed to standard output. It is then rendered with
                // serialNumber.xsl, with the diagnostic passed to the renderer under the key
                // debugMessage.
                System.out.println(serialProperties.toXmlString());
                String bodyMessage = ICEXslUtil.renderXmlDocument(serialProperties.toXmlString(), "serialNumber.xsl", messages);
                ICEMailUtil mailUtil = new ICEMailUtil(from, to, subject, bodyMessage, "mail.vendor.example");
                mailUtil.setAttachments(attachments);
                mailUtil.setIgnoreNotFoundAttachments(true);
                mailUtil.setBodyMessageHeader("");
                mailUtil.setBodyMessageFooter("");
                mailUtil.sendMail();
            } catch (Exception f) {
            }

            return;
        }

        // The command line is parsed only after the license has been accepted.
        CommandLineParser parser = new GnuParser();
        Options commandLineOptions = iceCore.initOptions();
        CommandLine line = null;

        // Parse the command line arguments
        try {
            line = parser.parse(commandLineOptions, args);
            // -c is handled first. The stream is opened only to test that the file exists, and a
            // missing file ends main even when -v or -h is also given.
            if (line.hasOption("c")) {
                configurationFileName = line.getOptionValue("c"); // configuration file name
                try {
                    new BufferedInputStream(new FileInputStream(configurationFileName));
                } catch(FileNotFoundException e) {
                    System.err.println("Configuration file not found [" + configurationFileName + "].");
                    return; //terminate.
                }
            }
            // -v and -h print their output and return before the configuration is read.
            if (line.hasOption("v")) {
                System.out.println("ICECore version " + ICECore.getVersion());
                return;
            }
            if (line.hasOption("h")) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("startServer", commandLineOptions, true);
                return;
            }
            // The resolver path must be an existing regular file. It is installed globally right
            // away, ahead of the configuration load that follows.
            if (line.hasOption("r")) {
                File resolverFile = new File(line.getOptionValue("r"));
                if (!resolverFile.isFile()) {
                    System.err.println("No such file [" + line.getOptionValue("r") + "].");
                    return;
                }
                resolver = line.getOptionValue("r");
                ICEXmlEntityResolver.setResolverLocation(resolver); //set resolver location
            }
        } catch(org.apache.commons.cli.ParseException e) {
            System.err.println("Invalid options: " + e.getMessage() + ". Use option -h.");
            return;
        }

        // make sure that the Java version is supported
        if (!ICEJavaUtil.checkMinJavaVersion(JAVA_VERSION)) {
            System.out.println("This program requires JAVA " + JAVA_VERSION + " or newer. Program will now exit.");
            return;
        }

        // Each configuration value is read with a default, checked, and silently replaced by the
        // default when it is invalid. Bad configuration values never end start-up, whereas bad
        // command-line values below do. A FileNotFoundException from load keeps every default and
        // sets configurationFileName to null.
        try {
            ICEConfiguration configuration = ICEConfigurationFactory.makeConfiguration();
            configuration.load(configurationFileName);

            String modulesLocation = configuration.getValue("MODULES", iceCore.MODULES_LOCATION);
            // MODULES is a semicolon-separated list, and every token must parse as a URL or the
            // whole value reverts to the default. "file:/a.jar;file:/b.jar" is kept,
            // "file:/a.jar;b.jar" reverts because "b.jar" has no protocol, and an empty string has
            // no tokens and also reverts.
            StringTokenizer modulesTokenizer = new StringTokenizer(modulesLocation, ";");
            if( modulesTokenizer.countTokens() > 0 ){
                try{
                    while( modulesTokenizer.hasMoreTokens() ){
                        new URL(modulesTokenizer.nextToken());
                    }
                    modules = modulesLocation;
                }catch (MalformedURLException e1) {
                    modules = iceCore.MODULES_LOCATION;
                }
            }else{
                modules = iceCore.MODULES_LOCATION;
            }

            // MODULES_ACL and PACKAGES must each be one parseable URL, otherwise their defaults
            // are used.
            modulesACL = configuration.getValue("MODULES_ACL", iceCore.MODULES_ACL);
            if (modulesACL != null) {
                try {
                    new URL(modulesACL);
                } catch (MalformedURLException e1) {
                    modulesACL = iceCore.MODULES_ACL;
                }
            }

            packages = configuration.getValue("PACKAGES", iceCore.PACKAGES_LOCATION);
            if (packages != null) {
                try {
                    new URL(packages);
                } catch (MalformedURLException e1) {
                    packages = iceCore.PACKAGES_LOCATION;
                }
            }

            // MAILBOX, PROFILES and SCRIPTS must name existing directories. Otherwise the
            // unresolved default is kept.
            mailbox = configuration.getValue("MAILBOX", iceCore.MAILBOX);
            if (mailbox != null) {
                File mailboxFile = new File(mailbox);
                if (!mailboxFile.isDirectory()) {
                    mailbox = iceCore.MAILBOX;
                }
            }

            // Integer.valueOf is unboxed into the static int. A non-numeric value such as "25o4"
            // falls back to 2504.
            try{
                port = Integer.valueOf(configuration.getValue("PORT", Integer.toString(PORT)));
            }catch(java.lang.NumberFormatException e){
                port = PORT;
            }

            try{
                controlPort = Integer.valueOf(configuration.getValue("CONTROL_PORT", Integer.toString(CONTROL_PORT)));
            }catch(java.lang.NumberFormatException e){
                controlPort = CONTROL_PORT;
            }

            try{
                jmxPort = Integer.valueOf(configuration.getValue("JMX_PORT", Integer.toString(JMX_PORT)));
            }catch(java.lang.NumberFormatException e){
                jmxPort = JMX_PORT;
            }

            try {
                // Boolean.parseBoolean returns true only for "true" ignoring case. Any other text,
                // or a missing attribute, leaves JMX disabled.
                isJMXEnabled = Boolean.parseBoolean(configuration.getAttributeValue("JMX_PORT", "enable", "false"));
            } catch (java.lang.NumberFormatException e) {
                isJMXEnabled = false;
            }

            profiles = configuration.getValue("PROFILES", iceCore.PROFILES_LOCATION);
            if (profiles != null) {
                File profilesFile = new File(profiles);
                if (!profilesFile.isDirectory()) {
                    profiles = iceCore.PROFILES_LOCATION;
                }
            }

            scripts = configuration.getValue("SCRIPTS", iceCore.SCRIPTS_LOCATION);
            if (scripts != null) {
                File scriptsFile = new File(scripts);
                if (!scriptsFile.isDirectory()) {
                    scripts = iceCore.SCRIPTS_LOCATION;
                }
            }

            // Not checked here. The value may be a semicolon-separated list whose entries are
            // checked one by one after logging starts.
            styleSheets = configuration.getValue("STYLE_SHEETS", iceCore.STYLE_SHEETS_LOCATION);

            workroom = configuration.getValue("WORKROOM", iceCore.WORKROOM_LOCATION);
            if (workroom != null) {
                File workroomFile = new File(workroom);
                if (!workroomFile.isDirectory()) {
                    // Unlike the other directory fallbacks, the default workroom has its variables
                    // resolved before use.
                    workroom = ICEConfiguration.resolveVariables(iceCore.WORKROOM_LOCATION);
                }
            }

            WORKROOM_LEVELS = configuration.getAttributeRawValue("WORKROOM", "levels", DEFAULT_WORKROOM_LEVELS);
            try {
                Integer.parseInt(WORKROOM_LEVELS);
            } catch (NumberFormatException e) {
                WORKROOM_LEVELS = DEFAULT_WORKROOM_LEVELS;
            }

            xmldbLocation = configuration.getValue("XMLDB", iceCore.XMLDB_LOCATION);
            rdbmsLocation = configuration.getValue("RDBMS", iceCore.RDBMS_LOCATION);
            jdbcDriver = configuration.getValue("JDBC_DRIVER", iceCore.JDBC_DRIVER);

            try {
                // The value is parsed as an int and widened to long. A value above
                // Integer.MAX_VALUE, e.g. 3000000000, fails to parse and reverts to 2,700,000.
                maxInactiveInterval = Integer.valueOf(configuration.getValue("MAX_INACTIVE_INTERVAL", String.valueOf(iceCore.MAX_INACTIVE_INTERVAL))).intValue();
            }catch(NumberFormatException e) {
                log(ICELog.WARNING, "MAX_INACTIVE_INTERVAL is not valid in configuration file: " + configuration.getValue("MAX_INACTIVE_INTERVAL") + ". Setting it to default value of " + iceCore.MAX_INACTIVE_INTERVAL);
                maxInactiveInterval = iceCore.MAX_INACTIVE_INTERVAL;
            }
            // Zero or negative intervals are replaced by the 45-minute default.
            if (maxInactiveInterval <= 0) {
                log(ICELog.WARNING, "MAX_INACTIVE_INTERVAL is not valid in configuration file: " + configuration.getValue("MAX_INACTIVE_INTERVAL") + ". Setting it to default value of " + iceCore.MAX_INACTIVE_INTERVAL);
                maxInactiveInterval = iceCore.MAX_INACTIVE_INTERVAL;
            }

            try {
                jaasRefreshInterval = Integer.valueOf(configuration.getValue("JAAS_REFRESH_INTERVAL", String.valueOf(iceCore.MIN_JAAS_REFRESH_INTERVAL))).intValue();
            }catch(NumberFormatException e) {
                log(ICELog.WARNING, "JAAS_REFRESH_INTERVAL is not valid in configuration file: " + configuration.getValue("JAAS_REFRESH_INTERVAL") + ". Setting it to default value of " + iceCore.MIN_JAAS_REFRESH_INTERVAL);
                jaasRefreshInterval = iceCore.MIN_JAAS_REFRESH_INTERVAL;
            }
            // Intervals below the minimum are raised to it, e.g. 30000 becomes 60000.
            if (jaasRefreshInterval < iceCore.MIN_JAAS_REFRESH_INTERVAL) {
                log(ICELog.WARNING, "JAAS_REFRESH_INTERVAL is not valid in configuration file: " + configuration.getValue("JAAS_REFRESH_INTERVAL") + ". Setting it to default value of " + iceCore.MIN_JAAS_REFRESH_INTERVAL);
                jaasRefreshInterval = iceCore.MIN_JAAS_REFRESH_INTERVAL;
            }

            try {
                defaultSessionStartInterval = Integer.valueOf(configuration.getValue("DEFAULT_SESSION_START_INTERVAL", String.valueOf(iceCore.DEFAULT_SESSION_START_INTERVAL))).intValue();
            }catch(NumberFormatException e) {
                log(ICELog.WARNING, "DEFAULT_SESSION_START_INTERVAL is not valid in configuration file: " + configuration.getValue("DEFAULT_SESSION_START_INTERVAL") + ". Setting it to default value of " + iceCore.DEFAULT_SESSION_START_INTERVAL);
                defaultSessionStartInterval = iceCore.DEFAULT_SESSION_START_INTERVAL;
            }
            // 0 is accepted. Only a negative start interval reverts to 1000.
            if (defaultSessionStartInterval < 0) {
                log(ICELog.WARNING, "DEFAULT_SESSION_START_INTERVAL is not valid in configuration file: " + configuration.getValue("DEFAULT_SESSION_START_INTERVAL") + ". Setting it to default value of " + iceCore.DEFAULT_SESSION_START_INTERVAL);
                defaultSessionStartInterval = iceCore.DEFAULT_SESSION_START_INTERVAL;
            }

            try {
                maxConcurrentSessions = Integer.valueOf(configuration.getValue("MAX_CONCURRENT_SESSIONS", String.valueOf(iceCore.MAX_CONCURRENT_SESSIONS)));
            }catch(NumberFormatException e) {
                log(ICELog.WARNING, "MAX_CONCURRENT_SESSIONS is not valid in configuration file: " + configuration.getValue("MAX_CONCURRENT_SESSIONS") + ". Setting it to default value of " + iceCore.MAX_CONCURRENT_SESSIONS);
                maxConcurrentSessions = iceCore.MAX_CONCURRENT_SESSIONS;
            }
            // 0 keeps the "no limit" meaning. Only negative session limits revert to 0.
            if (maxConcurrentSessions < 0) {
                log(ICELog.WARNING, "MAX_CONCURRENT_SESSIONS is not valid in configuration file: " + configuration.getValue("MAX_CONCURRENT_SESSIONS") + ". Setting it to default value of " + iceCore.MAX_CONCURRENT_SESSIONS);
                maxConcurrentSessions= iceCore.MAX_CONCURRENT_SESSIONS;
            }

            try {
                maxUserConcurrentSessions = Integer.valueOf(configuration.getValue("MAX_USER_CONCURRENT_SESSIONS", String.valueOf(iceCore.MAX_USER_CONCURRENT_SESSIONS)));
            }catch(NumberFormatException e) {
                log(ICELog.WARNING, "MAX_USER_CONCURRENT_SESSIONS is not valid in configuration file: " + configuration.getValue("MAX_USER_CONCURRENT_SESSIONS") + ". Setting it to default value of " + iceCore.MAX_USER_CONCURRENT_SESSIONS);
                maxUserConcurrentSessions = iceCore.MAX_USER_CONCURRENT_SESSIONS;
            }
            if (maxUserConcurrentSessions < 0) {
                log(ICELog.WARNING, "MAX_USER_CONCURRENT_SESSIONS is not valid in configuration file: " + configuration.getValue("MAX_USER_CONCURRENT_SESSIONS") + ". Setting it to default value of " + iceCore.MAX_USER_CONCURRENT_SESSIONS);
                maxUserConcurrentSessions= iceCore.MAX_USER_CONCURRENT_SESSIONS;
            }

            // Only the exact lowercase text "yes" enables SSL. "YES" or "true" leave it off,
            // although -ssl can still turn it on later.
            useSsl = ("yes".equals(configuration.getValue("USE_SECURE_CONNECTION"))); // default value is false.
            if (useSsl) {
                // The sessions manager and the JMX connector share the KEYSTORE element's path,
                // with its variables resolved. The password and key manager factory come from that
                // element's attributes, with defaults.
                keyStore = ICEConfiguration.resolveVariables(configuration.getValue("KEYSTORE", iceCore.KEYSTORE));
                keyStorePassword = configuration.getAttributeRawValue("KEYSTORE", "password", iceCore.KEYSTORE_PASSWORD);
                keyManagerFactory = configuration.getAttributeRawValue("KEYSTORE", "factory", iceCore.KEY_MANAGER_FACTORY);

                rmiKeystore = ICEConfiguration.resolveVariables(configuration.getValue("KEYSTORE", iceCore.KEYSTORE));
                rmiKeystorePassword = configuration.getAttributeRawValue("KEYSTORE", "password", iceCore.KEYSTORE_PASSWORD);
            } else {
                // Without SSL, both keystore pairs are cleared. A null rmiKeystore makes
                // startRMIserver use plain sockets, and the later -ks and -kp options restore only
                // the sessions manager's pair.
                keyStore = null;
                keyStorePassword = null;

                rmiKeystore = null;
                rmiKeystorePassword = null;
            }

            // The shared XML parser pool is tuned only for the keys present. A non-numeric value
            // or a setter exception is ignored, leaving the pool's own setting.
            ObjectPool<XMLCreator> xmlParserPool = ICEXmlUtil.getXmlParserPool();
            String xmlPoolMaxSize = configuration.getValue("XMLPOOL_MAXSIZE");
            if( xmlPoolMaxSize != null ){
                try{
                    xmlParserPool.setMaxSize(Integer.parseInt(xmlPoolMaxSize));
                }catch(Exception e){}
            }

            String xmlPoolMinSize = configuration.getValue("XMLPOOL_MINSIZE");
            if( xmlPoolMinSize != null ){
                try{
                    xmlParserPool.setMinSize(Integer.parseInt(xmlPoolMinSize));
                }catch(Exception e){}
            }

            String xmlPoolDecreaseThreshold = configuration.getValue("XMLPOOL_DECREASETHRESHOLD");
            if( xmlPoolDecreaseThreshold != null ){
                try{
                    xmlParserPool.setHitMissRatioDecreaseThreshold(Integer.parseInt(xmlPoolDecreaseThreshold));
                }catch(Exception e){}
            }

            String xmlPoolIncreaseThreshold = configuration.getValue("XMLPOOL_INCREASETHRESHOLD");
            if( xmlPoolIncreaseThreshold != null ){
                try{
                    xmlParserPool.setHitMissRatioIncreaseThreshhold(Integer.parseInt(xmlPoolIncreaseThreshold));
                }catch(Exception e){}
            }

            String xmlPoolDynamic = configuration.getValue("XMLPOOL_DYNAMIC");
            if( xmlPoolDynamic != null ){
                try{
                    // Dynamic sizing is enabled for "yes" or "true" ignoring case, and disabled
                    // for any other text.
                    xmlParserPool.setDynamic(
                        ( xmlPoolDynamic.equalsIgnoreCase("yes") || xmlPoolDynamic.equalsIgnoreCase("true") || xmlPoolDynamic.equalsIgnoreCase("yes") )
                    );
                }catch(Exception e){}
            }

            // These parses are not guarded. A non-numeric threshold throws NumberFormatException
            // into the outer handler, which prints the message and ends main.
            String minThresholdString = configuration.getAttributeRawValue("MEMORY_WARNING", "minThreshold");
            String maxThresholdString = configuration.getAttributeRawValue("MEMORY_WARNING", "maxThreshold");

            if( minThresholdString != null ){
                minMemoryThreshold = Double.parseDouble(minThresholdString);
            }

            if( maxThresholdString != null ){
                maxMemoryThreshold = Double.parseDouble(maxThresholdString);
            }

            // Overwrites the static locale, whose initial value is "", with the configured value
            // or "en".
            locale = configuration.getValue("LOCALE", iceCore.DEFAULT_LOCALE);

            dmIndex = ICEConfiguration.resolveVariables(configuration.getValue("DM-INDEX", iceCore.DM_INDEX));

            // The default is passed as the string "false", so a missing element keeps CHECK_ISR
            // false.
            CHECK_ISR = Boolean.valueOf(configuration.getValue("VALIDATION/ISR", ""+DEFAULT_CHECK_ISR));

        } catch (FileNotFoundException e) {
            // A missing configuration file is tolerated. The null name is later handed to the log
            // dispatcher and reported as a warning.
            configurationFileName = null;
        } catch (IOException e) {
            System.err.println(e.getMessage() + " [" + configurationFileName + "].");
            return;
        } catch (Exception e) {
            System.err.println(e.getMessage() + " [" + configurationFileName + "].");
            return;
        }

        // Command-line values are applied after the configuration, so they take precedence. Unlike
        // configuration errors, an invalid value here prints a message and ends main.
        if (line.hasOption("C")) {
            logClass = line.getOptionValue("C");
        }
        if (line.hasOption("d")) {
            debugLevel = line.getOptionValue("d");
        }
        if (line.hasOption("f")) {
            logFormat = line.getOptionValue("f");
        }
        if (line.hasOption("l")) {
            logFileName = line.getOptionValue("l");
        }
        // Only positive sizes and indexes reach the log later. A zero or negative number is
        // accepted here but has no effect.
        if (line.hasOption("L")) {
            try {
                logFileSize = Long.parseLong(line.getOptionValue("L"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid log size number [" + line.getOptionValue("L") + "].");
                return;
            }
        }
        if (line.hasOption("lb")) {
            try {
                logMaxBackupIndex = Integer.parseInt(line.getOptionValue("lb"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid log max backup index number [" + line.getOptionValue("lb") + "].");
                return;
            }
        }
        // The whole -m value must first parse as one URL. After that, each semicolon-separated
        // token is tested, and a bad token silently restores the default instead of ending main.
        if (line.hasOption("m")) {
            try { //check if modules location is a valid URL
                new URL(line.getOptionValue("m"));
            } catch (MalformedURLException e) {
                System.err.println("Not a valid URL [" + line.getOptionValue("m") + "].");
                return;
            }
            String modulesLocation = line.getOptionValue("m");
            StringTokenizer modulesTokenizer = new StringTokenizer(modulesLocation, ";");
            if(modulesTokenizer.countTokens() > 0 ){
                try{
                    while(modulesTokenizer.hasMoreTokens()){
                        new URL(modulesTokenizer.nextToken());
                    }
                    modules = modulesLocation;
                }catch (MalformedURLException e1) {
                    modules = iceCore.MODULES_LOCATION;
                }
            }else{
                modules = iceCore.MODULES_LOCATION;
            }
        }

        if (line.hasOption("ma")) {
            try { //check if modules ACL location is a valid URL
                new URL(line.getOptionValue("ma"));
            } catch (MalformedURLException e) {
                System.err.println("Not a valid URL [" + line.getOptionValue("ma") + "].");
                return;
            }
            modulesACL = line.getOptionValue("ma");
        }

        if (line.hasOption("pl")) {
            try { //check if packages location is a valid URL
                new URL(line.getOptionValue("pl"));
            } catch (MalformedURLException e) {
                System.err.println("Not a valid URL [" + line.getOptionValue("pl") + "].");
                return;
            }
            packages = line.getOptionValue("pl");
        }

        // Directory options must name existing directories. Otherwise main prints the path and
        // ends.
        if (line.hasOption("M")) {
            File mailboxFile = new File(line.getOptionValue("M"));
            if (!mailboxFile.isDirectory()) {
                System.err.println("No such directory [" + line.getOptionValue("M") + "].");
                return;
            }
            mailbox = line.getOptionValue("M");
        }

        // No range check is made on ports here. Parsing just has to succeed.
        if (line.hasOption("cp")) {
            try {
                controlPort = Integer.parseInt(line.getOptionValue("cp"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid control port number [" + line.getOptionValue("cp") + "].");
                return;
            }
        }

        if (line.hasOption("p")) {
            try {
                port = Integer.parseInt(line.getOptionValue("p"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid port number [" + line.getOptionValue("p") + "].");
                return;
            }
        }

        if (line.hasOption("jp")) {
            try {
                jmxPort = Integer.parseInt(line.getOptionValue("jp"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid port number [" + line.getOptionValue("jp") + "].");
                return;
            }
        }

        if (line.hasOption("P")) {
            File profilesFile = new File(line.getOptionValue("P"));
            if (!profilesFile.isDirectory()) {
                System.err.println("No such directory [" + line.getOptionValue("P") + "].");
                return;
            }
            profiles = line.getOptionValue("P");
        }

        // The -S option checks and sets the style sheets directory.
        if (line.hasOption("S")) {
            File scriptsFile = new File(line.getOptionValue("S"));
            if (!scriptsFile.isDirectory()) {
                System.err.println("No such directory [" + line.getOptionValue("S") + "].");
                return;
            }
            styleSheets = line.getOptionValue("S");
        }

        if (line.hasOption("w")) {
            File workroomFile = new File(line.getOptionValue("w"));
            if (!workroomFile.isDirectory()) {
                System.err.println("No such directory [" + line.getOptionValue("w") + "].");
                return;
            }
            workroom = line.getOptionValue("w");
        }
        // Database locations and the driver class are taken as given, with no check.
        if (line.hasOption("db")) {
            xmldbLocation = line.getOptionValue("db");
        }
        if (line.hasOption("rdbms")) {
            rdbmsLocation = line.getOptionValue("rdbms");
        }
        if (line.hasOption("jdbcDriver")) {
            jdbcDriver = line.getOptionValue("jdbcDriver");
        }
        // A start interval of 0 passes. Only negative values end main.
        if (line.hasOption("dst")) {
            try {
                defaultSessionStartInterval = Integer.parseInt(line.getOptionValue("dst"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid default sleep time [" + line.getOptionValue("dst") + "].");
                return;
            }
            if (defaultSessionStartInterval < 0) {
                System.err.println("Invalid default sleep time. Sleep time should be greater than 0.");
                return;
            }
        }
        if (line.hasOption("mcs")) {
            try {
                maxConcurrentSessions = Integer.parseInt(line.getOptionValue("mcs"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid maximum number of concurrent sessions [" + line.getOptionValue("mcs") + "].");
                return;
            }
            if (maxConcurrentSessions < 0) {
                System.err.println("Invalid maximum number of concurrent sessions. The maximum number of concurrent sessions should be greater than 0.");
                return;
            }
        }
        if (line.hasOption("ms")) {
            try {
                maxUserConcurrentSessions = Integer.parseInt(line.getOptionValue("ms"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid maximum number of sessions per user [" + line.getOptionValue("ms") + "].");
                return;
            }
            if (maxUserConcurrentSessions < 0) {
                System.err.println("Invalid maximum number of sessions per user. The maximum number of sessions per user should be greater than 0.");
                return;
            }
        }
        // These set the sessions manager's keystore values whether or not SSL ends up enabled. The
        // JMX connector's rmiKeystore values are left untouched.
        if (line.hasOption("ks")) {
            keyStore = line.getOptionValue("ks");
        }
        if (line.hasOption("kp")) {
            keyStorePassword = line.getOptionValue("kp");
        }
        if (line.hasOption("km")) {
            keyManagerFactory = line.getOptionValue("km");
        }
        // The -ssl flag enables SSL when given. Without it, the USE_SECURE_CONNECTION setting
        // read from the configuration file is kept. The keystore values set above stay as they are.
        if (line.hasOption("ssl")) {
            useSsl = true;
        }
        // -i overrides both the configured locale and the "en" default.
        if (line.hasOption("i")){
            locale = line.getOptionValue("i");
        }


        // A -crfi value replaces the JAAS refresh interval. A value below the 60-second minimum is
        // logged and raised to it.
        if (line.hasOption("crfi")) {
            try {
                jaasRefreshInterval = Integer.parseInt(line.getOptionValue("crfi"));
            } catch(NumberFormatException e) {
                System.err.println("Invalid jass refresh interval[" + line.getOptionValue("crfi") + "].");
                return;
            }
            if (jaasRefreshInterval < iceCore.MIN_JAAS_REFRESH_INTERVAL) {
                log(ICELog.WARNING, "JAAS_REFRESH_INTERVAL is not valid : " + jaasRefreshInterval + ". Setting it to default value of " + iceCore.MIN_JAAS_REFRESH_INTERVAL);
                jaasRefreshInterval = iceCore.MIN_JAAS_REFRESH_INTERVAL;
            }

        }

        // When the license sets N sessions, the configured maximum must be between 1 and N. With N
        // = 10, a value of 0 (unlimited) or 12 stops start-up, while 8 is accepted.
        if (maxConcurrentSessionsFromSerialProperties != 0) { // = If it is installed a license file
            if (maxConcurrentSessions == 0 || maxConcurrentSessions > maxConcurrentSessionsFromSerialProperties) {
                System.err.println("Invalid number of maximum concurrent sessions. Your license permits a number of " + maxConcurrentSessionsFromSerialProperties + " concurrent sessions. Please contact your software distributor. ");
                return;
            }
        }

        //-----------------------------------------
        // Start the internal logging mechanism.
        //-----------------------------------------

        try {
            // -C selects a log class, and the other log options apply only in that case. Without
            // -C, the log dispatcher is built from the configuration file. Any exception is
            // swallowed and leaves log null.
            if (logClass != null) {
                // makeLog may return null, in which case the level, file, size, format and backup
                // settings are skipped.
                log = ICELogFactory.makeLog(logClass);
                if (log != null) {
                    if (debugLevel != null) {
                        log.setLoggingLevel(debugLevel);
                    }
                    if (logFileName != null) {
                        log.setLogFileName(logFileName, true);
                    }
                    if (logFileSize > 0) {
                        log.setLogFileSize(logFileSize);
                    }
                    if (logFormat != null) {
                        log.setLoggingFormat(logFormat);
                    }
                    if (logMaxBackupIndex > 0) {
                        log.setMaxBackupIndex(logMaxBackupIndex);
                    }
                }
            } else {
                log = ICELogFactory.makeLogDispatcher(configurationFileName);
            }
        } catch (Exception e) {
        }

        /*
         * loading serverID
         */
        Properties serverProp = new Properties();

        // The server ID is persisted so that restarts keep the same identity in the server name
        // and in the STAT_SYSTEM records.
        String serverIDFileName = ICEConfiguration.resolveVariables(SERVER_ID_FILE_NAME);
        File serverIDFile = new File(serverIDFileName);

        // try loading the value for the serverID
        try{
            serverProp.load(new java.io.FileInputStream(serverIDFile));

            String propServerID = serverProp.getProperty("serverID");


            // if we get here means that the property file exists and the value was loaded
            // we have to test if the value is valid
            if (propServerID != null) {
                // UUID.fromString rejects malformed text with IllegalArgumentException, which is
                // reported below. Its toString gives the canonical lowercase form.
                serverID = UUID.fromString(propServerID).toString();
            }
        }catch(FileNotFoundException e){

        }catch(IOException e) {
            log(ICELog.WARNING, "Cannot load file: " + serverIDFile.toString() + "[ " + e.getMessage() + " ].");
        }catch(IllegalArgumentException e){
            log(ICELog.WARNING, "The serverID property loaded from file: " + serverIDFile.toString() + " is not valid.");
        }

        // try to create a new value if not loaded
        if(serverID == null){
            // A missing or invalid ID is replaced by a random UUID. If it cannot be saved, e.g.
            // because the tmp directory does not exist, the FileNotFoundException is ignored and
            // the next start generates another ID.
            serverID = UUID.randomUUID().toString();
            serverProp.put("serverID", serverID);
            try{
                java.io.FileOutputStream out = new java.io.FileOutputStream(serverIDFileName);
                // The explicit "#" after the line break keeps the second header line a comment in
                // the properties file.
                serverProp.store(out, " Information Connection Engine - Server.properties" + newLine() + "# Copyright (c) 1998-2010 Example Vendor. All Rights Reserved." );
                out.flush();
                out.close();
            }catch(FileNotFoundException e){
            }catch(IOException e){
                log(ICELog.WARNING, "Unable to save serverID to properties file: "+serverIDFileName);
            }
        }

        //----------------------------------------------------------
        // Start profiling for the duration that server is running.
        //----------------------------------------------------------
        ICEProfiler profiler = new ICEProfiler(log, NAME + " server is running.");

        //---------------------------------------------------------
        // Write general information regarding this java instance.
        //---------------------------------------------------------

        log(ICELog.NOTICE, "Information Connection Engine - ICECore version " + ICECore.getVersion());
        log(ICELog.NOTICE, "Copyright (c) 1998-2010 Example Vendor. All Rights Reserved." + newLine());
        // STAT_SYSTEM records a structured start event: code "100", the server ID and the
        // version. The stop event with code "200" at the end mirrors it.
        log(ICELog.STAT_SYSTEM, new String[] {"100", getServerID(), getVersion()});


        // create an instance of a resource factory for accessing the resource bundle of this server

        iceResourceFactory = new ICEResourceFactory("ice", log);
        // The bundle is rebuilt with the final locale and the real log, replacing any bundle
        // getICEResourceBundle created earlier.
        iceResourceBundle = iceResourceFactory.getBundle(locale, Thread.currentThread().getContextClassLoader());


        // JVM and operating-system properties are logged at NOTICE level. The optional ones are
        // written only when the property is set.
        log(ICELog.NOTICE, "The following important Java Virtual Machine properties have been detected:");
        String javaVersion = System.getProperty("java.version");
        log(ICELog.NOTICE, "Java Runtime Environment version: " + javaVersion);
        String javaVendor = System.getProperty("java.vendor");
        log(ICELog.NOTICE, "Java Runtime Environment vendor: " + javaVendor);
        String osName = System.getProperty("os.name");
        log(ICELog.NOTICE, "Operating system name: " + osName);
        String osArch = System.getProperty("os.arch");
        log(ICELog.NOTICE, "Operating system architecture: " + osArch);
        String osVersion = System.getProperty("os.version");
        log(ICELog.NOTICE, "Operating system version: " + osVersion);
        String userTimezone = System.getProperty("user.timezone");
        if( userTimezone != null ){
            log(ICELog.NOTICE, "User's time zone: " + userTimezone);
        }
        String userRegion = System.getProperty("user.region");
        if( userRegion != null ){
            log(ICELog.NOTICE, "User's region: " + userRegion);
        }
        String fileEncoding = System.getProperty("file.encoding");
        if( fileEncoding != null ){
            log(ICELog.NOTICE, "Default file encoding: " + fileEncoding + newLine());
        }

        // A null name here means the configuration file was not found, so only built-in defaults
        // and command-line values are in effect.
        if (configurationFileName == null) {
            log(ICELog.WARNING, "Default configuration file not found [" + CONFIGURATION_FILE_NAME + "].");
        } else {
            log(ICELog.DEBUG, "Configuration file name: " + configurationFileName);
        }

        // Each style-sheet entry that is not a directory is replaced by the default location, and
        // every entry is followed by ';'. For example, "a;missing" becomes "a;" plus the default
        // plus ";" when a exists.
        if (styleSheets != null) {
            StringBuffer checkedStyleSheets = new StringBuffer(styleSheets.length());
            StringTokenizer stringTokenizer = new StringTokenizer(styleSheets, ";");
            while (stringTokenizer.hasMoreTokens()) {
                String path = stringTokenizer.nextToken();
                File stylesheetsFile = new File(path);
                if (stylesheetsFile.isDirectory()) {
                    checkedStyleSheets.append(path);
                } else {
                    checkedStyleSheets.append(iceCore.STYLE_SHEETS_LOCATION /*get the default*/);
                }
                checkedStyleSheets.append(';');
            }
            styleSheets = checkedStyleSheets.toString();
        } else {
            styleSheets = iceCore.STYLE_SHEETS_LOCATION; //set the default
        }

        // Available for debugging purposes only.
        if (log != null) {
            // DEBUG dump of the effective settings. The keystore password is printed as asterisks
            // only.
            log(ICELog.DEBUG, "Debug level: " + log.getLoggingLevelMask());
            log(ICELog.DEBUG, "Log class: " + log.toString());
            log(ICELog.DEBUG, "Log file name: " + log.getLogFileName());
            log(ICELog.DEBUG, "Log file size: " + log.getLogFileSize());
            log(ICELog.DEBUG, "Log format: " + log.getLoggingFormat());
            log(ICELog.DEBUG, "Log maximum backup index: " + log.getMaxBackupIndex());
        }
        log(ICELog.DEBUG, "Modules location: " + modules);
        log(ICELog.DEBUG, "Packages location: " + packages);
        log(ICELog.DEBUG, "Mailbox directory: " + mailbox);
        log(ICELog.DEBUG, "Port: " + port);
        log(ICELog.DEBUG, "Control port: " + controlPort);
        log(ICELog.DEBUG, "JMX port: " + jmxPort);
        log(ICELog.DEBUG, "Profiles directory: " + profiles);
        log(ICELog.DEBUG, "Resolver file name: " + resolver);
        log(ICELog.DEBUG, "Style sheets directory: " + styleSheets);
        log(ICELog.DEBUG, "Scripts directory: " + scripts);
        log(ICELog.DEBUG, "WorkRoom directory: " + workroom);
        log(ICELog.DEBUG, "Modules access list file: " + modulesACL);
        log(ICELog.DEBUG, "Max inactive interval: " + maxInactiveInterval);
        log(ICELog.DEBUG, "Min jass refreshing interval: " + jaasRefreshInterval);
        log(ICELog.DEBUG, "Default session start interval: " + defaultSessionStartInterval);
        log(ICELog.DEBUG, "Maximum number of concurrent sessions: " + maxConcurrentSessions);
        log(ICELog.DEBUG, "Maximum number of sessions per user: " + maxUserConcurrentSessions);
        if (useSsl) {
            log(ICELog.DEBUG, "Key store path: " + keyStore);
            log(ICELog.DEBUG, "Key store password: ********");
            log(ICELog.DEBUG, "Key manager factory: " + keyManagerFactory);
        }
        log(ICELog.DEBUG, "XMLDB location: " + xmldbLocation);
        log(ICELog.DEBUG, "RDBMS location: " + rdbmsLocation);
        log(ICELog.DEBUG, "JDBC Driver: " + jdbcDriver);
        log(ICELog.DEBUG, "Memory Warning Thresholds. Min threshold " + minMemoryThreshold + ". Max threshold: " + maxMemoryThreshold);
        log(ICELog.DEBUG, "Locale: " + locale);
        log(ICELog.DEBUG, "Data Models Index: " + dmIndex);
        log(ICELog.DEBUG, "Check the ISR's validity: " + CHECK_ISR);

        //----------------------------------------------------------------------
        // Load the modules access list.
        //----------------------------------------------------------------------
        try {
            // Unlike a bad configuration value, a Modules Access List that cannot be loaded ends
            // main before any session thread exists.
            ICESession.loadModulesACL(modulesACL);
        } catch (Exception e) {
            System.err.println("Could not load Modules Access List file. [" + e.getMessage() + "]");
            return; //just force a finish.
        }
        // The server name combines NAME with the persisted server ID, e.g. "ICE[" + serverID +
        // "]".
        ICESession.setServerName(NAME + "[" +serverID+"]");
        log(ICELog.NOTICE, "Server name: " + ICESession.getServerName());

        // The static session settings are stored before the sessions manager is created and
        // started below.
        ICEMailbox.setMailboxLocation(mailbox);
        ICESession.setStyleSheetsLocation(styleSheets);
        ICESession.setScriptsLocation(scripts);
        ICESession.setProfilesLocation(profiles);
        ICESession.setModulesLocation(modules);
        ICESession.setPackagesLocation(packages);
        ICESession.setWorkroomLocation(workroom);
        ICESession.setXMLDBLocation(xmldbLocation);
        ICESession.setRDBMSLocation(rdbmsLocation);
        ICESession.setJDBCDriver(jdbcDriver);
        ICESession.setMaxInactiveInterval(maxInactiveInterval);

        ICESession.setLimit("maxApplications", maxApplications);
        ICESession.setLimit("maxApplicationSPs", maxApplicationSPs);

        try{
            // The data models index is optional. I/O and parse errors are logged and start-up
            // continues, and a null document is skipped.
            Document dataModels = ICEXmlUtil.createXmlDocument(new File(dmIndex), false);
            if( dataModels != null ){
                MuseNamespaces.getInstance(dataModels);
            }
        }catch(IOException ex){
            log(ICELog.ERROR, "Could not load data models index file");
        }
        catch(SAXException ex){
            log(ICELog.ERROR, "Could not load data models index file");
        }

        //Start the sessions manager.
        sessionsManager = new ICESessionsManager(log, port);
        // The sessions manager receives the interval, limits, SSL material and memory thresholds
        // before start() launches it.
        sessionsManager.setDefaultSleepTime(defaultSessionStartInterval);
        sessionsManager.setMaxConcurrentSessions(maxConcurrentSessions);
        // Logged only when both the path and the password are null. Start-up continues and SSL
        // stays requested.
        if(useSsl && keyStore == null && keyStorePassword == null) {
            log(ICELog.ERROR, "KeyStore path or KeyStore password is not defined. You should define it for SSL connections");
        }
        sessionsManager.setUseSSL(useSsl);
        sessionsManager.setKeyStore(keyStore);
        sessionsManager.setKeyStorePassword(keyStorePassword);
        sessionsManager.setKeyManagerFactory(keyManagerFactory);
        ICESession.setMaxSessionsPerUser(maxUserConcurrentSessions);
        sessionsManager.setMinMemoryUsageThreshold(minMemoryThreshold);
        sessionsManager.setMaxMemoryUsageThreshold(maxMemoryThreshold);

        // thread that periodically refreshes the JAAS policy
        iceJAASRefresh = new ICEPolicyRefresher(log, jaasRefreshInterval, ICESession.mutexJaas);

        // doSignal is called once the manager and refresher exist but before start() launches
        // them.
        dataPortReadySemaphore.doSignal();

        // start() runs startRMIserver first, which stores the mbeanServer that the registrations
        // below use.
        start();

        //----------------------------------------------------------------------
        // Register MBeans (if enabled by property)
        //----------------------------------------------------------------------
        if (isJMXEnabled) {
            // Each registration has its own try, so one failure is logged without skipping the
            // others.
            try {
                log.registerLogMBean(mbeanServer, "com.soldetix.ice.util.log:type=ICELog " + log.getLoggerName());
            } catch (Exception e) {
                log(ICELog.ERROR, "Error registering ICELog to JMX Server: " + e.getMessage());
            }
            try {
                ICEMBeanUtil.registerMBean(mbeanServer, ICECoreMBean.class, iceCore, "com.soldetix.ice.core:type=ICECore");
                log(ICELog.DEBUG, "Registered ICECore monitoring.");
            } catch (Exception e) {
                log(ICELog.ERROR, "Error registering ICECore to JMX Server: " + e.getMessage());
            }
            try {
                ICEMBeanUtil.registerMBean(mbeanServer, ICEPolicyRefresherMBean.class, iceJAASRefresh, "com.soldetix.ice.core:type=ICEPolicyRefresher");
                log(ICELog.DEBUG, "Registered ICEPolicyRefresher monitoring.");
            } catch (Exception e) {
                log(ICELog.ERROR, "Error registering ICEPolicyRefresher to JMX Server: " + e.getMessage());
            }
            try {
                ICEMBeanUtil.registerMBean(mbeanServer, ICEStatMonitorMBean.class, new ICEStatMonitor(), "com.soldetix.ice.core:type=ICEStatMonitor");
                log(ICELog.DEBUG, "Registered ICEStatMonitor monitoring.");
            } catch (Exception e) {
                log(ICELog.ERROR, "Error registering ICEStatMonitor to JMX Server: " + e.getMessage());
            }
        }

        // sit back and wait for the sessions manager to end its job
        try {
            // The main thread waits here until the sessions manager thread ends, e.g. after
            // stop(). An interrupt ends the wait early.
            sessionsManager.join();
        } catch (InterruptedException e) {
        }

        // The uptime is measured from when the profiler was created, after the license and
        // configuration checks, and is also logged in the code-200 STAT_SYSTEM record.
        profiler.report("ICE Server was up for: ");
        log(ICELog.STAT_SYSTEM, new String[] {"200", getServerID(), profiler.getElapsedTime() + ""});
        log(ICELog.NOTICE, "Information Connection Engine stopped.");
    }

    public static String getServerID(){
        return serverID;
    }

    /**
     * Returns the prefix that makes identifiers unique to this server: its ID and a dash, or an
     * empty string while no server ID is loaded.
     */
    public static String getPrefixID(){
        return (serverID == null) ? "" : serverID + "-";
    }

    public static ICEPolicyRefresher getIceJAASRefresh() {
        return iceJAASRefresh;
    }

    public static ICELog getLog() {
        return log;
    }

    public static ICESessionsManager getSessionsManager() {
        return sessionsManager;
    }

    /**
     * Null until startRMIserver has run, which happens only when JMX is enabled.
     */
    public static MBeanServer getMBeanServer() {
        return mbeanServer;
    }

    /**
     * Creates and starts the JMX RMI Connector.
     * @throws Exception
     */
    public static void startRMIserver() throws Exception {
        // Indicate if we have to use SSL or not
        boolean useSSL = (rmiKeystore != null);

        // Environment where the JMX Connector is servered
        HashMap<String, Object> env = new HashMap<String, Object>();

        // The platform MBean server is used, so JVM-wide MBeans and those registered in main share
        // one server. The login configuration entry name is passed in the connector environment.
        mbeanServer = ManagementFactory.getPlatformMBeanServer();

        // Define authentication realm
        env.put("jmx.remote.x.login.config", "JMX.connection");

        // With a keystore, these JVM-wide JSSE system properties also affect any other default SSL
        // socket in the process.
        if (useSSL) {
            System.setProperty("javax.net.ssl.keyStore", rmiKeystore);
            System.setProperty("javax.net.ssl.keyStorePassword", rmiKeystorePassword);

            // RMI Communicates over SSL
            SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
            // The same client and server socket factories are used for the connector and for the
            // registry created on jmxPort. If the port is taken, createRegistry throws, and
            // start() swallows the exception.
            SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
            env.put("jmx.remote.rmi.client.socket.factory", csf);
            env.put("jmx.remote.rmi.server.socket.factory", ssf);

            // Use a registry on localhost at jmxPort
            LocateRegistry.createRegistry(jmxPort, csf, ssf);
            // Makes the JNDI RMI provider use the SSL client socket factory when the connector
            // binds its stub in the SSL registry.
            env.put("com.sun.jndi.rmi.factory.socket", csf);
        } else { /* Non-SSL connection */
            // RMI Communicates in clear
            LocateRegistry.createRegistry(jmxPort);
        }

        // RMI clients obtain their stub from the RMI registry running at jmxPort
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://localhost:" + jmxPort + "/jndi/rmi://localhost:" + jmxPort + "/server");
        rmiServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);

        // Be sure to start the server
        rmiServer.start();

        // Logged only after start() succeeded. Any earlier exception propagates to the caller.
        log(ICELog.NOTICE, "Started JMX endpoint on port: " + jmxPort);

    }

    public static void stopRMIServer() throws Exception {
        // Does nothing when the connector was never created. The field keeps its reference after
        // stopping.
        if (rmiServer != null) {
            log(ICELog.NOTICE, "Stopping JMX Endpoint");

            rmiServer.stop();
        }
    }

    public String getLocale(){
        return locale;
    }

    /**
     * Only changes the static field. A bundle that has already been built keeps its locale,
     * because getICEResourceBundle rebuilds only while the bundle is null.
     */
    public void setLocale(String newValue){
        locale = newValue;
    }

    /**
     * Only records the time and a command-shutdown flag in ICEStartup. Nothing in this method
     * stops a thread.
     */
    public void shutdownServer(int time) {
        ICEStartup.setTime(time);
        ICEStartup.setShutdownFromCommand(true);
    }


}
