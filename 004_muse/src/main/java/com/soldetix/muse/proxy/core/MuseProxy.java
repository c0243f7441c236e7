/*
 * Starts, runs and stops the proxy process, keeping every component it builds in static fields
 * that other classes reach through the static getters. The main method loads the license serial,
 * parses command-line switches with GNU getopt, picks the configuration file, builds logs and
 * Options, lays the switches over the loaded options, then creates the thread pool and a shutdown
 * hook before initMuseProxy builds the managers, background threads and server sockets. The order
 * matters: initLog and Options read configurationFileName, and getThread and the janitor need
 * pool. The main thread then blocks on the servers, and afterwards stops JMX, cleans the pool and
 * exits through closeApplication.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.ICEJavaUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.log.ICELogFactory;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.refresh.RefreshersHandler;
import com.soldetix.muse.proxy.filter.authenticationtoken.AuthenticationTokensManager;
import com.soldetix.muse.proxy.filter.tinyurl.TinyURLManager;
import com.soldetix.muse.proxy.handler.RequestHandlersManager;
import com.soldetix.muse.proxy.jmx.ProxyMBeanManager;
import com.soldetix.muse.proxy.monitor.HandlersMonitor;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.session.SessionManager;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;
import com.soldetix.muse.proxy.update.UpdatesManager;
import com.soldetix.muse.proxy.util.MuseProxyPACInterpreter;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ThreadPool;
import com.soldetix.muse.proxy.util.serial.InvalidMuseProxySerialException;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialFactory;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialRefresher;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.management.MBeanServer;

/**
 * Lauching class for Muse Proxy.
 */
public class MuseProxy {

    /**
     * Raw version string; getUnformattedVersion returns it unchanged, while getVersion passes it
     * through Constants.getFormattedMuseProxyVersion for display.
     */
    public static final String VERSION = "4.0.0.1";
    public static final String RELEASE_DATE_NO_UTC_SUFFIX = "2014-12-19";
    /**
     * Derived by appending the " UTC" suffix to RELEASE_DATE_NO_UTC_SUFFIX, so the two constants
     * always differ only by that suffix.
     */
    public static final String RELEASE_DATE = RELEASE_DATE_NO_UTC_SUFFIX + " UTC";
    /**
     * Minimum Java version passed to ICEJavaUtil.checkMinJavaVersion in main; when the check
     * fails, main returns before any log, option or thread is created.
     */
    public static final String JAVA_VERSION = "1.6";
    /**
     *  Muse Proxy configuration file name.
     */
    public static final String CONFIGURATION_FILE_NAME = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/MuseProxy.xml");
    /**
     * Default class name for Muse Proxy.
     */
    private static String className = "MuseProxy";
    /**
     * Shall the main loop continue running.
     */
    private static boolean alive = true;
    /**
     * The current host.
     */
    private static String host;
    /**
     * Configuration options.
     */
    private static Options options;
    /**
     * Filters Manager.
     */
    private static FilterManager filterManager;
    /**
     * Proxy Login Modules Manager
     * 
     */
    private static ProxyLoginModulesManager proxyLoginModulesManager;
    /**
     * Proxy Source Modules Manager
     * 
     */
    private static ProxySourceModulesManager proxySourceModulesManager;
    /**
     * Requests Monitor.
     */
    private static HandlersMonitor monitor;
    /**
     * Janitor.
     */
    private static Janitor janitor = null;
    /**
     * Proxy serial refresher thread.
     */
    private static MuseProxySerialRefresher serialRefresher = null;
    /**
     * Refreshers Handler.
     */
    private static RefreshersHandler refreshersHandler = null;
    /**
     * Session Manager.
     */
    private static SessionManager sessionManager = null;
    /**
     * Authentication Tokens Manager.
     */
    private static AuthenticationTokensManager authenticationTokensManager = null;
    /**
     * TinyURL Manager.
     */
    private static TinyURLManager tinyURLManager = null;
    /**
     * Updates Manager.
     */
    private static UpdatesManager updatesManager = null;
    /**
     * The Thread Pool.
     */
    private static ThreadPool pool;
    /**
     * URL to Proxy PAC file.
     */
    private static URL proxyPACURL = null;
    /**
     * Local host name.
     */
    private static String localhost = "127.0.0.1";
    /**
     * Server sockets manager.
     */
    private static ServersManager serversManager = null;
    // Proxy MBeans Manager.
    private static ProxyMBeanManager proxyMBeanManager = null;
    /**
     * Interpreter for PAC files.
     */
    private static MuseProxyPACInterpreter proxyPACInterpreter = null;
    /**
     * The configuration used.
     */
    private static String configurationFileName = MuseProxy.CONFIGURATION_FILE_NAME;
    /**
     * General Proxy logger.
     */
    private static ICELog log = null;
    /**
     * Proxy Access logger.
     */
    private static ICELog accessLog = null;
    /**
     * Proxy Statistics logger.
     */
    private static ICELog statisticsLog;
    /*
     * Muse Proxy Real time statistics
     */
    private static MuseProxyStatistics museProxyStatistics = new MuseProxyStatistics();
    /**
     * MuseProxySerial contains Muse Proxy software license.
     */
    private static MuseProxySerial museProxySerial = null;
    /**
     * Monitor that setMuseProxySerial holds while it replaces the serial, so two callers replacing
     * it at once take turns.
     */
    private static Object serialLock = new Object();

    /**
     * Inits log.
     */
    private static void initLog() {
        // First tries the "default" log defined in the configuration file; any exception from that
        // lookup switches to a text log built from the hard-coded values below.
        try {
            // creating a general log
            log = ICELogFactory.makeLogByName(configurationFileName, "default");
        } catch (Exception e) {
            // an error occurred so the default log will be enabled
            String logClass = "com.soldetix.ice.util.log.ICETextLog";
            String logLevel = "NOTICE";
            String logFileName = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/logs/MuseProxy.log");
            // Worked value: 100 * 1024 = 102400, passed to setLogFileSize below because it is
            // greater than zero.
            long logFileSize = 100 * 1024;
            String logFormat = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
            int logMaxBackupIndex = 10;

            // create and enable the log
            if (logClass != null && logClass.length() > 0) {
                try {
                    // If makeLog returns null, none of the settings below are applied and log
                    // stays null, so every later log() call is silently dropped.
                    log = ICELogFactory.makeLog(logClass);
                    if (log != null) {
                        String message = "";
                        log.setEnabled(true);

                        if (logLevel != null) {
                            log.setLoggingLevel(logLevel);
                        }

                        if (logFileName != null) {
                            // The fallback log is tied to a fixed file under the MUSE_HOME
                            // variable, resolved when initLog runs.
                            log.setLogFileName(logFileName, true);
                            message += logFileName + " log";
                        } else {
                            message += "Log";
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

                        // The fallback log is already assigned at this point, so this call goes
                        // through the log() shortcut rather than being dropped by its null check.
                        log(4, className, logFileName + " was initialized using the default values.");
                    }
                } catch (Exception ex) {
                    // log class was not created
                    System.err.println("Cannot instantiate logger [" + logClass + "].");
                    ex.printStackTrace();
                    // Returning here skips creating the access and statistics logs as well,
                    // leaving them null, because without a general log their failures could not be
                    // reported.
                    return;
                }
            } else {
                // the class was not specified
                System.err.println("Cannot instantiate logger [" + logClass + "].");
                e.printStackTrace();
                return;
            }
        }

        /*
         * Not all templates have an access log set up. So wrap it in try/catch. If there's an exception then
         * leave access log as null.
         */
        try {
            // The access log is optional: a configuration without an "access" entry throws, the
            // failure is written to the general log, and getAccessLog keeps returning null.
            accessLog = ICELogFactory.makeLogByName(configurationFileName, "access");
        } catch (Exception e) {
            log(1, className, "Could not create access log: " + MuseProxyServerUtils.getStackTrace(e));
        }
        
        try {
            // The statistics log is optional in the same way; only the exception message is logged
            // here, not the full stack trace as for the access log.
            statisticsLog = ICELogFactory.makeLogByName(configurationFileName, "statistics");
        } catch (Exception e) {
            log(1, className, "Could not create statistics log: " + e.getMessage());
        }
    }
    /**
     * Handlers manager.
     */
    private static RequestHandlersManager requestHandlersManager;

    /**
     * Inits Muse Proxy.
     */
    private static void initMuseProxy() {
        // Runs after main has set host and options, so both the host name and the formatted
        // version are already available for this startup line.
        log(4, className, "Muse Proxy " +
                getVersion() +
                " running on \"" + getMuseProxyHost() + "\".");

        /* Check if the ID is valid. */
        String id = options.getString("ID");
        // A missing or empty ID skips every check below. Of the checks that follow, only dots and
        // white space stop startup; hyphens, length and format only print and log a warning.
        if (id != null && id.length() > 0) {
            // Example: an ID of "a.b" prints the error to standard error, logs it and exits with
            // status 1 before any component is created.
            if (id.contains(".")) { // The ID is used in hostnames, so it cannot contain dots.
                System.err.println("Muse Proxy ID cannot contain dots ('.') because the ID can be used in hostname.");
                log(1, className, "Muse Proxy ID cannot contain dots('.') because the ID can be used in hostname.");
                System.exit(1);
            }
            // A hyphen only warns, so "p-1" continues; it also then fails the format pattern below
            // and gets a second warning.
            if (id.contains("-")) { /*
                                     * The ID should not contain hyphens. These might conflict with SSL naming
                                     * schemes for Group Proxy URLs.
                                     */
                System.err.println("Muse Proxy ID should not contain hyphens ('-') because the ID can be used in hostname and this may conflict with SSL access.");
                log(2, className, "Muse Proxy ID should not contain hyphens ('-') because the ID can be used in hostname and this may conflict with SSL access..");
            }
            // Example: "proxyone" has 8 characters, more than 5, so it is warned about here, yet
            // it matches the pattern below and gets no further warning.
            if (id.length() > 5) { // The ID could be too big.
                System.err.println("Muse Proxy ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
                log(2, className, "Muse Proxy ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
            }
            // The pattern needs a lowercase first letter followed only by lowercase letters or
            // digits: "p1" passes, while "P1" or "1p" reach the branch below.
            if (id.matches("[a-z][a-z0-9]*") == false) { // The ID has a distinct format(from similar products).

                // Inside the format branch, any white space makes the ID fatal; "p 1" exits here,
                // while "P1" only gets the format warning.
                if (id.matches(".*\\s.*")) { // The ID contains white spaces.
                    System.err.println("Muse Proxy ID must not contain white spaces.");
                    log(1, className, "Muse Proxy ID must not contain white spaces.");
                    System.exit(1);
                }
                System.err.println("The recommended format for Muse Proxy ID is for lower letters followed by a digit, e.g. p1, p2...");
                log(2, className, "The recommended format for Muse Proxy ID is for lower letters followed by a digit, e.g. p1, p2...");
            }
        }

        // Both instances are created before the handlers load and are started on pool threads only
        // after loading succeeds; main later reads serialRefresher through
        // getMuseProxySerialRefresher.
        serialRefresher = MuseProxySerialRefresher.createInstance();
        refreshersHandler = RefreshersHandler.createInstance();

        // The handler configuration path comes from Options; any exception from load() logs its
        // message and ends the process with status 1.
        requestHandlersManager = new RequestHandlersManager(options.getString("REQUEST_HANDLERS_CONFIGURATION_FILE"));
        try {
            // System.exit here, and in the other fatal checks of this method, also runs the
            // shutdown hook that main registered just before calling initMuseProxy.
            requestHandlersManager.load();
        } catch (Exception e) {
            log(1, "MuseProxy", e.getMessage());
            String errorMessage = "Problems encountered in Muse Proxy configuration. " +
                    "Please see the log files for details.";
            System.err.println(errorMessage);
            System.exit(1);
        }

        // getThread hands each runnable to the shared pool, so pool must already exist; main
        // creates it before calling this method.
        getThread(serialRefresher);
        getThread(refreshersHandler);
        // starting janitor
        janitor = new Janitor();
        // The janitor gets the same pool that runs it, and is started on one of that pool's
        // threads right after.
        janitor.add(pool);
        getThread(janitor);
        // managers creation
        filterManager = new FilterManager();
        sessionManager = new SessionManager();
        authenticationTokensManager = new AuthenticationTokensManager();
        tinyURLManager = new TinyURLManager();
        proxyLoginModulesManager = new ProxyLoginModulesManager();
        proxySourceModulesManager = new ProxySourceModulesManager();
        // check if a PAC script is present and try to download it
        if (options.getString("PROXY_PAC") != null &&
                options.getString("PROXY_PAC").length() > 0) {
            try {
                // A malformed PROXY_PAC value throws MalformedURLException before any connection
                // is made; both catch blocks reset proxyPACURL to null.
                proxyPACURL = new URL(options.getString("PROXY_PAC"));
                log(4, className, "Start downloading proxy PAC at URL: '" + options.getString("PROXY_PAC") + "'.");
                // The stream is opened and closed without reading it, so this block tests only
                // that the URL can be opened; the stored URL is what getProxyPACURL later returns.
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(proxyPACURL.openStream()));
                buffReader.close();
                log(4, className, "Successfully downloaded proxy PAC at URL: '" + options.getString("PROXY_PAC") + "'.");
            } catch (MalformedURLException e) {
                log(2, className, "Cannot use proxy PAC file at URL: " + e.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                // Leaving proxyPACURL null on failure is how getProxyPACURL callers learn that no
                // usable PAC file exists; startup continues with a warning rather than exiting.
                proxyPACURL = null;
            } catch (IOException e) {
                log(2, className, "Cannot use proxy PAC file at URL: " + e.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                proxyPACURL = null;
            }

        }
        // The interpreter is created whether or not a PAC URL survived the checks above.
        proxyPACInterpreter = new MuseProxyPACInterpreter();
        // create request monitor
        monitor = new HandlersMonitor();
        updatesManager = new UpdatesManager(configurationFileName);
        // The updates manager reads the same configuration file as the logs and runs on its own
        // pool thread.
        getThread(updatesManager);

        // init servers
        String bindAddressesPatterns = options.getString("BINDADDRESS");
        serversManager = new ServersManager();
        // Setting the bind address patterns on the servers manager is what produces the server
        // list checked on the next line.
        serversManager.setBindAddressesPatterns(bindAddressesPatterns);
        // An empty server list is fatal; the message reports which case applies before the process
        // exits with status 1.
        if (serversManager.getAllServers().size() == 0) {
            String errorMessage = null;
            // When both PORT_ENABLED and SSL_PORT_ENABLED are false, the empty list comes from
            // configuration; otherwise it is reported as every listed bind address already being
            // in use.
            if (!getOptions().getBoolean("PORT_ENABLED") && !getOptions().getBoolean("SSL_PORT_ENABLED")) {
                errorMessage = "The PORT and SSL_PORT are both disabled in the configuration file.";
            } else {
                errorMessage = "All the IPs listed in the BINDADDRESS field are already in use.";
            }
            System.err.println(errorMessage);
            log(1, "MuseProxy", errorMessage);
            System.exit(1);
        }

        try {
            String statisticsConfigurationFileName = options.getString("STATISTICS_CONFIGURATION_FILE");
            // Statistics are loaded last; a failure prints only the message to standard error but
            // logs the full stack trace, then exits with status 1.
            museProxyStatistics.load(statisticsConfigurationFileName);
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            System.err.println(errorMessage);
            log(1, "MuseProxy", MuseProxyServerUtils.getStackTrace(e));
            System.exit(1);
        }

    }

    /**
     * Closes the application.
     */
    static void closeApplication() {
        // filterManager is null when startup failed before it was created, so the guard lets this
        // method run at any stage.
        if (filterManager != null) {
            filterManager.disableAll();
        }

        // Exiting with status 0 also starts the shutdown hook registered in main, which disables
        // filters and saves the navigation sessions index.
        System.exit(0);
    }

    /**
     * The copyright string.
     * @return the full copyright string
     */
    static String copyright() {
        // display copyright
        StringBuffer buf = new StringBuffer();
        // getVersion supplies the formatted version, not the raw VERSION constant.
        buf.append("Muse Proxy version " + getVersion() + "\n");
        buf.append("Copyright (c) 1998-2014 Example Corp. All Rights Reserved.\n\n");
        return buf.toString();
    }

    /**
     *  Gets the access log.
     *
     *@return    The accessLog value
     */
    public static ICELog getAccessLog() {
        return accessLog;
    }

    /**
     *  Gets the statistics log.
     *
     *@return    The statisticsLog value
     */
    public static ICELog getStatisticsLog() {
        return statisticsLog;
    }

    /**
     *  Interrupts all threads started with this proxy.
     */
    public static void interruptThreads() {
        // Only threads in the pool's thread group are reached; activeCount is an estimate used to
        // size the array.
        ThreadGroup threadGroup = pool.getThreadGroup();
        int count = threadGroup.activeCount();
        Thread[] threads = new Thread[count];
        // enumerate returns how many threads it actually stored, which may be fewer than the
        // estimate, so the loop uses this value instead of the array length.
        count = threadGroup.enumerate(threads);
        // stoping threads.

        for (int i = 0; i < count; i++) {
            // Threads of other types in the group are skipped, because only ReusableThread offers
            // terminate.
            if (!(threads[i] instanceof ReusableThread)) {
                continue;
            }
            ReusableThread rt = (ReusableThread) threads[i];
            try {
                // A SecurityException from one thread is caught here, so the loop still goes on to
                // terminate the remaining threads.
                rt.terminate();
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Launching method for Muse Proxy.
     * @param argv the arguments
     */
    public static void main(String argv[]) {
        try {
            // The serial is read before any argument is parsed; an invalid serial prints its own
            // message, and any other Throwable prints a generic license message, both exiting with
            // status 1.
            museProxySerial = MuseProxySerialFactory.createMuseProxySerial();
        } catch (InvalidMuseProxySerialException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } catch (Throwable t) {
            System.err.println("The License Key File is not valid. Please check the License Key File or contact your distributor for more details.");
            System.exit(1);
        }

        // Switch values are collected in args first and copied over Options only after the
        // configuration file has been loaded.
        Prefs args = new Prefs();
        LongOpt[] opts = new LongOpt[2];
        opts[0] = new LongOpt("pac", LongOpt.REQUIRED_ARGUMENT, null, 1);
        opts[1] = new LongOpt("sslp", LongOpt.REQUIRED_ARGUMENT, null, 2);
        // The long options return 1 and 2 from getopt; the final true turns on long-only parsing,
        // so "-pac" and "-sslp" work with a single dash as the help text shows.
        Getopt g = new Getopt("MuseProxy", argv, "p:j:c:H:P:vh", opts, true);
        int c;
        // getopt returns -1 once every option has been consumed, ending the loop.
        while ((c = g.getopt()) != -1) {

            switch (c) {
                // The case labels are the character codes of the short option letters, as the
                // trailing comments show; case 1 and case 2 are the values given to the two long
                // options.
                case 80: // P
                    try {
                        // Parsing then converting back to a string keeps only valid integers, for
                        // example "09797" is stored as "9797", while "abc" prints an error and
                        // exits with status 1.
                        args.putString("PROXY_PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException ex) {
                        System.out.println("Invalid number specified for " + "PROXY_PORT" + " property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                // The PAC URL and SSL port are stored as given without parsing; the URL is checked
                // later in initMuseProxy.
                case 1: //pac
                    args.putString("PROXY_PAC", g.getOptarg());
                    break;
                case 2: //sslp
                    args.putString("SSL_PORT", g.getOptarg());
                    break;
                case 104: // h
                    System.out.println("Muse Proxy version " + getVersion());
                    System.out.println("Copyright (c) 1998-2014 Example Corp. All Rights Reserved.\n");
                    System.out.println("Usage: startMuseProxy [options]\n");
                    System.out.println("Options:");
                    System.out.println(" -c [configuration file name] default: " + CONFIGURATION_FILE_NAME);
                    System.out.println(" -p [listening port] default: " + ""
                            + "9797");
                    System.out.println(" -sslp [ssl port] default: " + "9443");
                    System.out.println(" -j [jmx port] default: " + "9798");
                    System.out.println(" -H [proxy host]");
                    System.out.println(" -P [proxy port]");
                    System.out.println(" -pac [URL to proxy PAC file]");
                    System.out.println(" -v display version information");
                    System.out.println(" -h display this message");
                    System.exit(0);
                    break;
                case 118: //v
                    System.out.println("Muse Proxy version " + getVersion());
                    System.exit(0);
                    break;
                case 106: // j
                    try {
                        args.putString("JMX_PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException ex) {
                        System.out.println("Invalid number specified for " + "JMX_PORT" + " property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                case 112: // p
                    try {
                        args.putString("PORT", "" + Integer.parseInt(g.getOptarg()));
                    } catch (NumberFormatException ex) {
                        System.out.println("Invalid number specified for " + "PORT" + " property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                case 99: // c
                    args.putString("CONFIGURATION_FILE", g.getOptarg());
                    break;
                case 72: // H
                    args.putString("PROXY_HOST", g.getOptarg());
                    break;
                // getopt returns '?' for an unknown option or a missing argument, and the process
                // exits with status 1.
                case 63: // ?
                    System.exit(1);
                    break;
            } //end switch
        } //end while

        System.out.println(copyright());

        // A failed check returns from main before the shutdown hook is registered, so nothing is
        // persisted or cleaned up.
        if (ICEJavaUtil.checkMinJavaVersion(JAVA_VERSION) == false) {
            System.out.println("This program requires Java 1.6 or newer. Program will now exit.");
            return;
        }

        // set the configuration file
        if (args.exists("CONFIGURATION_FILE")) {
            // The file name must be set before initLog and Options, because both read
            // configurationFileName.
            configurationFileName = args.getString("CONFIGURATION_FILE");
        }

        // initialize Muse Proxy log
        initLog();
        // create options
        try {
            // If the configuration cannot be loaded, the error goes only to standard error and
            // main returns, since later steps all depend on options.
            options = new Options(configurationFileName);
        } catch (Exception e) {
            System.err.println(e.getMessage() + " [" + configurationFileName + "].");
            return;
        }

        // check host
        try {
            // On success both host and localhost take the machine's host name; localhost otherwise
            // keeps its initial value.
            host = InetAddress.getLocalHost().getHostName();
            localhost = host;
        } catch (UnknownHostException e) {
            // Fallback used when the local host name cannot be resolved; getMuseProxyUrl and the
            // startup message then use this address.
            host = "127.0.0.1";
        }

        // overwrite options from configuration file if needed
        if (args.exists("PORT")) {
            // Each command-line value replaces the value read from the configuration file, so
            // switches take priority over the file.
            options.putString("PORT", args.getString("PORT"));
        }

        if (args.exists("SSL_PORT")) {
            options.putString("SSL_PORT", args.getString("SSL_PORT"));
        }

        if (args.exists("JMX_PORT")) {
            options.putString("JMX_PORT", args.getString("JMX_PORT"));
        }

        if (args.exists("PROXY_HOST")) {
            options.putString("PROXY_HOST", args.getString("PROXY_HOST"));
        }
        if (args.exists("PROXY_PORT")) {
            options.putString("PROXY_PORT", args.getString("PROXY_PORT"));
        }

        if (args.exists("PROXY_PAC")) {
            options.putString("PROXY_PAC", args.getString("PROXY_PAC"));
        }

        // create thread pool
        pool = new ThreadPool();
        // The index is loaded after the pool is created and is written back by the shutdown hook
        // through persistNavigationSessionsIndex.
        ClientSession.loadNavigationSessionsIndex();

        // Thread that runs on Muse Proxy shut down
        Thread hook = new Thread() {
            // The hook runs on any JVM exit after this point, including the System.exit calls in
            // initMuseProxy and closeApplication.
            @Override
            public void run() {
                // Clearing alive tells isAlive callers to stop their loops before their threads
                // are terminated below.
                alive = false;
                setName(Constants.getProperty("PRODUCT_NAME") + " Shutdown Hook");
                log(2, this, "Shutdown initiated by shutdown hook...");
                // interruptThreads reads pool, which is why the hook is registered only after the
                // pool exists.
                interruptThreads();
                if (filterManager != null) {
                    filterManager.disableAll();
                }

                // Saving the index mirrors the load done before startup, so the sessions saved
                // here are read back on the next start.
                ClientSession.persistNavigationSessionsIndex();
                /*
                 * Due to the fact that shutdown hooks may be run in arbitrary order, this may not appear to be
                 * the last thing printed (because the main thread can keep going). This is no big issue for now
                 * because this message is just an indicator. If it really matters when this message gets printed
                 * an alternative approach would be to have status indicators and wait on the MBeans
                 * and test/wait for when Muse Proxy is completely shut down.
                 */
                System.out.println("Muse Proxy: Shut down.");
                log(4, this, "Muse Proxy: Shut down.");
                // Logging is stopped last so the messages above can still be written.
                MuseProxy.getLog().stopLogging();
            }
        };
        // Registering the hook before initMuseProxy means its fatal exits also terminate threads
        // and save sessions.
        Runtime.getRuntime().addShutdownHook(hook);

        // initializes Muse Proxy: creates all the components
        boolean isStarted = false;
        try {
            // Exceptions thrown by initMuseProxy leave isStarted false, so the JMX start and the
            // server wait are skipped and main goes straight to shutdown.
            initMuseProxy();
            isStarted = true;

        } catch (Exception e) {
            // Only the exception message is logged; the code continues to the serial checks and
            // the shutdown sequence.
            log(1, className, "Cannot start Muse Proxy: " + e.getMessage());
        }

        // Serial problems are printed and logged but do not stop startup; an expired lifespan is
        // checked first and wins over an upgrade problem.
        if (!MuseProxy.getMuseProxySerial().isLifeSpanValid() || !MuseProxy.getMuseProxySerial().isUpgradeValid()) {
            String errorMessage = "";
            if (!MuseProxy.getMuseProxySerial().isLifeSpanValid()) {
                // The refresher is told the serial already failed its lifespan check, so it starts
                // from the invalid state.
                MuseProxy.getMuseProxySerialRefresher().setLastKnownLifeSpanValidityState(false);
                errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR;
            } else if (!MuseProxy.getMuseProxySerial().isUpgradeValid()) {
                // A non-empty upgrade-from date selects the upgrade-interval error; otherwise the
                // problem is reported as a version mismatch.
                if (MuseProxy.getMuseProxySerial().getUpgradeFromDate() != null && MuseProxy.getMuseProxySerial().getUpgradeFromDate().length() > 0) {
                    errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR;
                } else {
                    // When the serial carries a version, it is added to the mismatch message;
                    // otherwise only the plain mismatch text is used.
                    String versionSN = MuseProxy.getMuseProxySerial().getVersion();
                    if (versionSN != null) {
                        errorMessage = "The installed serial number version: " + versionSN + " generated the error: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                    } else {
                        errorMessage = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                    }
                }
            }
            System.err.println(errorMessage);
            log(1, className, errorMessage);
        }

        // The MBean manager is created from the RMI address and JMX port even when JMX is
        // disabled, because getMBeanServer and the address check below use it.
        boolean isJMXEnabled = options.getBoolean("JMX_ENABLED");
        String rmiServerAddress = options.getString("RMI_SERVER_ADDRESS");
        int jmxPort = options.getInteger("JMX_PORT");
        // The JMX port may have come from the -j switch, which was copied into options earlier in
        // main.
        proxyMBeanManager = ProxyMBeanManager.create(rmiServerAddress, jmxPort);

        // Check if the "RMI_SERVER_ADDRESS" parameter is included in "BINDADDRESS" (on the server sockets).
        boolean validRMIServerDetails = proxyMBeanManager.verifyRMIServerAddress(serversManager);
        // A mismatch between RMI_SERVER_ADDRESS and the bound server addresses only produces a
        // warning.
        if (!validRMIServerDetails) {
            log(2, className, "RMI_SERVER_ADDRESS is not included by BINDADDRESS.");
        }

        // After the optional JMX setup, the main thread waits on serversManager.join and moves to
        // shutdown only when that call returns.
        if (isStarted) {
            if (isJMXEnabled) {
                try {
                    // A failure to start the RMI server is logged with its stack trace and does
                    // not stop the proxy; registration below then depends on rmiServerIsActive.
                    proxyMBeanManager.startRMIServer();
                    log(4, className, "Started JMX endpoint at \"" +
                            proxyMBeanManager.getLoggedRMIServerAddress() + ":" +
                            jmxPort + "\".");
                } catch (Exception e) {
                    log(1, className, "Starting JMX endpoint on port \"" +
                            jmxPort + "\" failed: " +
                            MuseProxyServerUtils.getStackTrace(e));
                }
                // The logs, handlers manager, monitor, configuration, server IPs and updates
                // manager are registered only when the RMI server really started.
                if (proxyMBeanManager.rmiServerIsActive()) {
                    proxyMBeanManager.registerICELog(log);
                    proxyMBeanManager.registerICELog(accessLog);
                    proxyMBeanManager.registerICELog(statisticsLog);
                    proxyMBeanManager.registerRequestHandlersManager(requestHandlersManager);
                    proxyMBeanManager.registerProxyMonitor();
                    proxyMBeanManager.registerProxyConfiguration();
                    proxyMBeanManager.registerServerIPs();
                    proxyMBeanManager.registerUpdatesManager(updatesManager);
                }
            }
            // main loop
            serversManager.join();
        }

        // closes the rmi server
        System.out.println("Shutting down Muse Proxy...");
        log(2, className, "Shutting down Muse Proxy...");
        System.out.flush();

        // The RMI server is stopped whenever JMX is enabled, even if startup failed; any exception
        // from stopping is logged.
        if (isJMXEnabled) {
            try {
                proxyMBeanManager.stopRMIServer();
                log(4, className, "Stopping JMX Endpoint.");
            } catch (Exception e) {
                log(1, className, "Could not stop JMX Endpoint: " + e.getMessage());
            }
        }

        // wait a bit before exit
        try {
            // Pauses 3000 milliseconds before cleaning the pool; an interrupt ends the wait early
            // and is ignored.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        // The pool is cleaned before closeApplication calls System.exit, which then runs the
        // shutdown hook.
        pool.clean();

        // closeApplication exits with status 0, so the status does not show whether startup
        // succeeded.
        closeApplication();
    }

    /**
     * Gets the name of the configuration file used.
     */
    public static String getConfigurationFileName() {
        // Holds the -c value when one was given, otherwise the default resolved under MUSE_HOME.
        return configurationFileName;
    }

    /**
     * The shortcut method for logging. Use it. It's easier than declaring a class name each time: <code>
     * MuseProxy.getLog().log(int, Object, String);
     * </code>
     */
    public static void log(int level, Object o, String message) {
        // Messages sent before initLog assigns the log, or after the log fails to be created, are
        // dropped without error.
        if (log != null) {
            // A null source is replaced by a new Object, so the log always receives a non-null
            // source.
            log.log(level, (o == null ? new Object() : o), message);
        }
    }

    public static TinyURLManager getTinyURLManager() {
        return tinyURLManager;
    }

    public static URL getProxyPACURL() {
        return proxyPACURL;
    }

    public static MuseProxyPACInterpreter getProxyPACInterpreter() {
        return proxyPACInterpreter;
    }

    public static String getVersion() {
        // Formats the raw VERSION constant through Constants for display in startup and help
        // messages.
        return Constants.getFormattedMuseProxyVersion(VERSION);
    }

    public static String getUnformattedVersion() {
        return VERSION;
    }

    public static String getMuseProxyHost() {
        // Null until main resolves the host; after that it is either the local host name or the
        // fallback address.
        return host;
    }

    public static String getMuseProxyPort() {
        return options.getString("PORT");
    }

    public static String getMuseProxyUrl() {
        // Joins the http scheme, the host from getMuseProxyHost and the PORT option with a colon;
        // both are read at call time, so command-line overrides are included.
        return "http://" + getMuseProxyHost() + ":" +
                options.getString("PORT");
    }

    public static String getMuseProxyHttpsUrl() {
        return "https://" + getMuseProxyHost() + ":" +
                options.getString("SSL_PORT");
    }

    public static ReusableThread getThread(Runnable runnable) {
        // Every component thread goes through the shared pool, so calling this before main creates
        // the pool fails.
        return pool.get(runnable);
    }

    public static ICELog getLog() {
        return log;
    }

    public static ThreadPool getPool() {
        return pool;
    }

    public static Options getOptions() {
        return options;
    }

    public static FilterManager getFilterManager() {
        return filterManager;
    }

    public static ProxyLoginModulesManager getProxyLoginModulesManager() {
        return proxyLoginModulesManager;
    }

    public static ProxySourceModulesManager getProxySourceModulesManager() {
        return proxySourceModulesManager;
    }

    public static RequestHandlersManager getRequestHandlersManager() {
        return requestHandlersManager;
    }

    public static void setRequestHandlersManager(RequestHandlersManager requestHandlersManager) {
        MuseProxy.requestHandlersManager = requestHandlersManager;
    }

    public static HandlersMonitor getMonitor() {
        return monitor;
    }

    public static Janitor getJanitor() {
        return janitor;
    }

    public static void setJanitor(Janitor janitor) {
        MuseProxy.janitor = janitor;
    }

    public static RefreshersHandler getRefreshersHandler() {
        return refreshersHandler;
    }

    public static ServersManager getServersManager() {
        return serversManager;
    }

    public static UpdatesManager getUpdatesManager() {
        return updatesManager;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static AuthenticationTokensManager getAuthenticationTokensManager() {
        return authenticationTokensManager;
    }

    public static void setSessionManager(SessionManager sessionManager) {
        MuseProxy.sessionManager = sessionManager;
    }

    public static void setAuthenticationTokensManager(AuthenticationTokensManager authenticationTokensManager) {
        MuseProxy.authenticationTokensManager = authenticationTokensManager;
    }

    public static void setOptions(Options options) {
        MuseProxy.options = options;
    }

    public static void setPool(ThreadPool pool) {
        MuseProxy.pool = pool;
    }

    /**
     * Reads and writes through these two methods are synchronized on the class.
     */
    public synchronized static boolean isAlive() {
        return alive;
    }

    /**
     * Setting this to false asks loops that poll isAlive to end; the shutdown hook clears the same
     * field.
     */
    public synchronized static void setAlive(boolean alive) {
        MuseProxy.alive = alive;
    }

    public static void setStatistics(MuseProxyStatistics museProxyStatistics) {
        MuseProxy.museProxyStatistics = museProxyStatistics;
    }

    public static MuseProxyStatistics getStatistics() {
        return museProxyStatistics;
    }

    public static MBeanServer getMBeanServer() {
        // Returns null before main creates the MBean manager, for example during initMuseProxy.
        if (proxyMBeanManager == null) {
            return null;
        }
        return proxyMBeanManager.getMBeanServer();
    }

    public static ProxyMBeanManager getProxyMBeanManager() {
        return proxyMBeanManager;
    }

    public static MuseProxySerial getMuseProxySerial() {
        return museProxySerial;
    }

    public static void setMuseProxySerial(MuseProxySerial museProxySerial) {
        // Replaces the serial read at startup; later callers of getMuseProxySerial see the new
        // one.
        synchronized (serialLock) {
            MuseProxy.museProxySerial = museProxySerial;
        }
    }

    public static MuseProxySerialRefresher getMuseProxySerialRefresher() {
        return serialRefresher;
    }
}
