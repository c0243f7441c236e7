/*
 * Starts the proxy server and holds its running components in static fields for the rest of the
 * program. main loads the licence serial, parses the command line into a Prefs and checks the Java
 * version. initOptions then reads the configuration file, logs and thread pool. After a shutdown
 * hook is registered, initMuseProxy validates the ID and builds the managers, background threads,
 * session storage and servers. If startup succeeded, initJMX runs and main blocks on the servers
 * until they finish, then stops JMX, cleans the pool and exits. Most static getters return null
 * until their init step has run.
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
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.session.SessionManager;
import com.soldetix.muse.proxy.statistics.MuseProxyStatistics;
import com.soldetix.muse.proxy.update.UpdatesManager;
import com.soldetix.muse.proxy.util.MuseProxyPACInterpreter;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.ReusableThread;
import com.soldetix.muse.proxy.util.ThreadPool;
import com.soldetix.muse.proxy.util.log.MuseProxyApacheFormatter;
import com.soldetix.muse.proxy.util.serial.InvalidMuseProxySerialException;
import com.soldetix.muse.proxy.util.serial.MuseProxySerial;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialFactory;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialRefresher;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.management.MBeanServer;

import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * All fields and methods are static, so the class is one global holder shared by every caller in
 * the process.
 */
public class MuseProxy
{
    /**
     * getUnformattedVersion returns this raw string; getVersion passes it through
     * Constants.getFormattedMuseProxyVersion first.
     */
    public static final String VERSION = "4.5.0.3";
    
    public static final String RELEASE_DATE_NO_UTC_SUFFIX = "2017-10-05";
    
    public static final String RELEASE_DATE = RELEASE_DATE_NO_UTC_SUFFIX + " UTC"; // the timezone is appended...
    
    /**
     * main compares this minimum against the running JVM with ICEJavaUtil.checkMinJavaVersion and
     * exits with status 1 when the runtime is older.
     */
    public static final String JAVA_VERSION = "1.8";

    /**
     * Resolved once, when the class loads, by expanding the MUSE_HOME variable. It is the default
     * for configurationFileName and is shown in the -h usage text.
     */
    public static final String CONFIGURATION_FILE_NAME = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/MuseProxy.xml");

    private static String className = "MuseProxy";

    /**
     * The shutdown hook clears this as its first step; it can also be changed through setAlive.
     * isAlive and setAlive both synchronize on the class.
     */
    private static boolean alive = true;

    /**
     * Set to true only after initMuseProxy returns without an exception in main. It gates initJMX,
     * the wait on the servers, and the hook's call to persistState.
     */
    private static boolean isStarted = false;

    private static String host;

    /**
     * Null until initOptions loads the configuration file. Nearly every init step and several
     * getters dereference it, so they cannot run before that point.
     */
    private static Options options;

    private static FilterManager filterManager;

    private static ProxyLoginModulesManager proxyLoginModulesManager;

    private static ProxySourceModulesManager proxySourceModulesManager;

    private static HandlersMonitor monitor;

    /**
     * Created in initMuseProxy, given the pool, and run on a pool thread.
     */
    private static Janitor janitor = null;

    private static MuseProxySerialRefresher serialRefresher = null;

    private static RefreshersHandler refreshersHandler = null;

    private static SessionManager sessionManager = null;

    private static AuthenticationTokensManager authenticationTokensManager = null;

    private static TinyURLManager tinyURLManager = null;

    private static UpdatesManager updatesManager = null;

    /**
     * Created at the end of initOptions. getThread, interruptThreads and the Janitor all depend on
     * it being set first.
     */
    private static ThreadPool pool;

    /**
     * Stays null unless PROXY_PAC is configured and the stream at that URL opened without error.
     */
    private static URL proxyPACURL = null;

    private static String localhost = "127.0.0.1";

    private static ServersManager serversManager = null;

    private static ProxyMBeanManager proxyMBeanManager = null;

    private static MuseProxyPACInterpreter proxyPACInterpreter = null;

    /**
     * The -c command-line option replaces this before any log or option is read from the file.
     */
    private static String configurationFileName = CONFIGURATION_FILE_NAME;

    // logging

    private static ICELog log = null;
    
    /**
     * Null if initAccessLog failed to build the "access" log.
     */
    private static ICELog accessLog = null;
    
    private static ICELog statisticsLog;
    
    /**
     * Created eagerly, then loaded in initMuseProxy from STATISTICS_CONFIGURATION_FILE.
     * setStatistics can replace the whole object.
     */
    private static MuseProxyStatistics museProxyStatistics = new MuseProxyStatistics();
    
    /**
     * Created first thing in main. A failure there ends the process before any other state is
     * built.
     */
    private static MuseProxySerial museProxySerial = null;

    /**
     * Only setMuseProxySerial synchronizes on this lock; getMuseProxySerial reads the field
     * without it.
     */
    private static Object serialLock = new Object(); 

    private static RequestHandlersManager requestHandlersManager;

    /**
     * Non-null only when NAVIGATION_SESSION_STORAGE is "jcs". It holds the "sessionCache" region
     * and is handed to the SessionManager.
     */
    private static CacheAccess<String, NavigationSession> nsLRU = null;

    /**
     * The log4j context is captured in main before the hook is registered. The hook passes it to
     * Configurator.shutdown.
     */
    private static LoggerContext context = null;

    /**
     * When its init succeeds, initAccessLog sets the access log format to "{3}". Each access line
     * then drops the date and the other fields that the default format carries.
     */
    private static MuseProxyApacheFormatter museProxyApacheFormatter = null; 

    /**
     * Tries to build the "default" log from the configuration file. On any exception it falls back
     * to an ICETextLog built from fixed level, file and format values plus the Options size and
     * backup limits. The statistics log is built afterwards; its failure is printed and logged,
     * and statisticsLog stays null.
     */
    private static void initLog() 
    {
        try 
        {
            log = ICELogFactory.makeLogByName(configurationFileName, "default"); 
        } 
        catch (Exception e) 
        {
            // These fixed values are used only when the configured "default" log could not be
            // built.
            String logClass = "com.soldetix.ice.util.log.ICETextLog";
            String logLevel = "NOTICE";
            String logFileName = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/logs/MuseProxy.log");
            // The file size limit and the number of backup files kept are the Options defaults.
            long logFileSize = Options.LOG_FILE_SIZE;            
            String logFormat = "{0, date, medium} {0, time, medium}: {1}: {2}: {3}";
            int logMaxBackupIndex = Options.LOG_MAX_BACKUP_INDEX;                  

            if(logClass == null || logClass.length() <= 0)
            {
                System.err.println( "Cannot instantiate logger [" + logClass + "]." );
                e.printStackTrace();
                return;
            }
            
            try
            {
                // If makeLog returns null, log stays null and every later MuseProxy.log call is
                // silently dropped.
                log = ICELogFactory.makeLog(logClass);
                
                if (log != null) 
                {
                    String message = "";
                    
                    log.setEnabled(true);
                    
                    if(logLevel != null)
                    {
                        log.setLoggingLevel(logLevel);
                    }
                    
                    if (logFileName != null)
                    {
                        log.setLogFileName(logFileName, true);
                        message = message + logFileName + " log";
                    } 
                    else
                    {
                        message = message + "Log";
                    }
                    
                    // A size or backup index of zero or less is not applied, so the log
                    // implementation keeps its own setting.
                    if (logFileSize > 0) 
                    {
                        log.setLogFileSize(logFileSize);
                    }
                    
                    if(logFormat != null)
                    {
                        log.setLoggingFormat(logFormat);
                    }
                    
                    if(logMaxBackupIndex > 0)
                    {
                        log.setMaxBackupIndex(logMaxBackupIndex);
                    }
 
                    // log is already the fallback instance here, so this warning reaches the new
                    // file. The original failure's stack trace then goes to standard error.
                    log(ICELog.WARNING, className, logFileName + " was initialized using the default values.");
                    e.printStackTrace();
                    System.err.println("Could not initialize \"default\" logger using configuration values, so " + logFileName + " was initialized using the default values.");
                }
            }
            catch(Exception e1)
            {
                // Returning here skips the statistics log, so statisticsLog stays null. log may
                // still hold the instance if the failure came after makeLog.
                System.err.println("Cannot instantiate logger [" + logClass + "]." );
                e1.printStackTrace();
                return;
            }
        }
        
        try 
        {
            statisticsLog = ICELogFactory.makeLogByName(configurationFileName, "statistics"); 
        } 
        catch (Exception e) 
        {
            System.err.println("Could not create statistics log: " + MuseProxyServerUtils.getStackTrace(e));  
            // Goes through MuseProxy.log, which does nothing when log is null.
            log(ICELog.ERROR, className, "Could not create statistics log: " + MuseProxyServerUtils.getStackTrace(e));  
        }
    }

    /**
     * Runs after Options loads. If makeLogByName throws, accessLog stays null. If the formatter
     * throws, accessLog is set but museProxyApacheFormatter may be null or uninitialized.
     */
    private static void initAccessLog()
    {
        try
        {
            accessLog = ICELogFactory.makeLogByName(configurationFileName, "access");
            museProxyApacheFormatter = new MuseProxyApacheFormatter();
            museProxyApacheFormatter.init();
            // The log keeps its configured format unless the formatter reports itself initialized.
            if(museProxyApacheFormatter.isInitialized())
            {
                accessLog.setLoggingFormat("{3}");
            }
        } 
        catch (Exception e) 
        {
            System.err.println("Could not create access log: " + MuseProxyServerUtils.getStackTrace(e));  
            log(ICELog.ERROR, className, "Could not create access log: " + MuseProxyServerUtils.getStackTrace(e));  
        }
        
    }
    
    /**
     * Deletes, non-recursively, the files in TEMPORARY_DIRECTORY whose names start with
     * "_rwpStream". It does nothing if the path is not a directory, and the result of each delete
     * is ignored.
     */
    private static void deleteTmp()
    {
        File tmpDir = new File(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY"));
        if(tmpDir.isDirectory())
        {
            File[] files = tmpDir.listFiles();
            // listFiles returns null on an I/O error, which this condition treats as an empty
            // directory.
            for(int i = 0; files != null && i < files.length; i++)
            {
                // "_rwpTinyURLs" does not match this prefix, so the persisted Tiny URL file
                // survives the cleanup.
                if(files[i].getName().startsWith("_rwpStream"))
                {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Builds the running proxy in a fixed order: ID checks, exclusive-option check, managers and
     * background threads, filters, session storage, temp cleanup, persisted tokens and Tiny URLs,
     * PAC, monitor, updates, persisted sessions, servers and statistics. Configuration errors call
     * System.exit(1) directly, so main's catch does not see them.
     */
    static void initMuseProxy()
    {
        log(ICELog.NOTICE, className, Constants.getProperty("PRODUCT_NAME") + " " + getVersion() + " running on \"" + getMuseProxyHost() + "\".");

        // An empty or missing ID skips every check. Fatal cases are a dot, the value "y" in any
        // case, and whitespace; a hyphen, a length over 5 and a mismatched format only warn.
        String id = options.getString("ID");
        
        if(id != null && id.length() > 0)
        {
            if(id.contains("."))
            {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot contain dots ('.') because the ID can be used in hostname.");
                log(ICELog.ERROR, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot contain dots('.') because the ID can be used in hostname." );
                System.exit(1);
            }
            if(id.equalsIgnoreCase("y"))
            {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID cannot be 'y' because this is a reserved token.");
                log(ICELog.ERROR, className, Constants.getProperty("PRODUCT_NAME") + " ID cannot be 'y' because this is a reserved token.");
                System.exit(1);
            }
            if(id.contains("-"))
            {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID should not contain hyphens ('-') because the ID can be used in hostname and this may conflict with SSL access.");
                log(ICELog.WARNING, className, Constants.getProperty("PRODUCT_NAME") + " ID should not contain hyphens ('-') because the ID can be used in hostname and this may conflict with SSL access..");
            }
            
            // For example, "proxy1" has 6 characters and gets this warning but keeps running; "p1"
            // passes every check.
            if(id.length() > 5)
            {
                System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
                log(ICELog.WARNING, className, Constants.getProperty("PRODUCT_NAME") + " ID is too big. The recommended size and format is for few lower letters followed by a digit, e.g. p1, p2...");
            }
            
            // For example, "P1" fails the pattern because of the capital letter. It has no
            // whitespace, so it only warns; "p 1" exits.
            if(!id.matches("[a-z][a-z0-9]*"))
            {
                if (id.matches(".*\\s.*"))
                {
                    System.err.println(Constants.getProperty("PRODUCT_NAME") + " ID must not contain white spaces.");
                    log(ICELog.ERROR, className, Constants.getProperty("PRODUCT_NAME") + " ID must not contain white spaces.");
                    System.exit(1);
                }
                
                System.err.println("The recommended format for " + Constants.getProperty("PRODUCT_NAME") + " ID is for lower letters followed by a digit, e.g. p1, p2...");
                log(ICELog.WARNING, className, "The recommended format for " + Constants.getProperty("PRODUCT_NAME") + " ID is for lower letters followed by a digit, e.g. p1, p2...");
            }
        }

        // Both options are read as String[] under their _SPLIT keys. The process exits when both
        // arrays are non-empty.
        String []allowPPs = (String[])getOptions().get("ALLOW_PROXY_PROTOCOL_SPLIT");
        String []allowXFFs = (String[])getOptions().get("ALLOW_X_FORWARDED_FOR_SPLIT");

        if (allowPPs != null && allowPPs.length > 0 && allowXFFs != null && allowXFFs.length > 0)
        {
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " ALLOW_PROXY_PROTOCOL and ALLOW_X_FORWARDED_FOR are exclusive.");
            log(ICELog.ERROR, className, Constants.getProperty("PRODUCT_NAME") + " ALLOW_PROXY_PROTOCOL and ALLOW_X_FORWARDED_FOR are exclusive.");
            System.exit(1);
        }
        
        // The serial refresher and refreshers handler are created here and handed to the pool
        // below through getThread.
        serialRefresher = MuseProxySerialRefresher.createInstance();
        refreshersHandler = RefreshersHandler.createInstance();
        proxyLoginModulesManager = new ProxyLoginModulesManager();
        proxySourceModulesManager = new ProxySourceModulesManager();
        

        // A load failure logs the exception message and exits with status 1.
        requestHandlersManager = new RequestHandlersManager(options.getString("REQUEST_HANDLERS_CONFIGURATION_FILE"));
        try
        {
            requestHandlersManager.load();
        }
        catch(Exception e1)
        {
            log(ICELog.ERROR, "MuseProxy", e1.getMessage());
            String errorMessage = "Problems encountered in " + Constants.getProperty("PRODUCT_NAME") + " configuration. Please see the log files for details.";
            System.err.println(errorMessage);
            System.exit(1);
        }
        
        // getThread passes each Runnable to pool.get; the returned ReusableThread is not kept.
        getThread(serialRefresher);
        getThread(refreshersHandler);
        
        // The janitor receives the pool before it is handed to the pool itself.
        janitor = new Janitor();
        janitor.add(pool);
        getThread(janitor);


        filterManager = new FilterManager();

        // Only the literal "false", in any case, turns persistence off. Any other value, such as
        // "no", keeps it on.
        boolean persistence = true;
        if ("false".equalsIgnoreCase(getOptions().getString("PERSISTENCE")))
        {
            persistence = false;
        }

        String nsStorage = getOptions().getString("NAVIGATION_SESSION_STORAGE");

        // Loads cache.ccf from the system class path and sets ClearDiskOnStartup to the opposite
        // of persistence, so the disk cache survives a restart only with persistence on. An
        // IOException is only logged. A missing cache.ccf makes the stream null, and load then
        // throws a non-IOException that the outer catch turns into an exit.
        if ("jcs".equalsIgnoreCase(nsStorage))
        {
            try
		        {
		            Properties p = new Properties();
		            try 
		            {
		                MuseProxy.class.getClassLoader();
		                p.load(ClassLoader.getSystemResourceAsStream("cache.ccf"));
		                if (persistence)
		                {
		                    p.put("jcs.auxiliary.DC.attributes.ClearDiskOnStartup", "false");
		                }
		                else
		                {
		                    p.put("jcs.auxiliary.DC.attributes.ClearDiskOnStartup", "true");
		                }
		                JCS.setConfigProperties(p);
		            }
		            catch (IOException e)
		            {
		                log(ICELog.ERROR,"MuseProxy","Exception while reading JCS configuration: " + MuseProxyServerUtils.getStackTrace(e));
		            }
		    
		            // Any Throwable from building the region or the SessionManager ends the
		            // process with status 1.
		            nsLRU = JCS.getInstance("sessionCache");
		            sessionManager = new SessionManager(nsLRU);
		        }
		        catch (Throwable t)
		        {
		            log(ICELog.ERROR,"MuseProxy","Exception while initializing JCS, exiting: " + MuseProxyServerUtils.getStackTrace(t));
		            System.exit(1);
		        }
        }
        else
        {
            // Without "jcs", the SessionManager gets no cache and nsLRU stays null.
            sessionManager = new SessionManager();
        }
        // Runs before any persisted data is loaded. It removes only stream files and leaves the
        // persisted data files in place.
        deleteTmp();
        
        authenticationTokensManager = new AuthenticationTokensManager();

        // Load failures never stop startup. A FileNotFoundException is logged as a likely first
        // start with persistence; any other failure is logged with its stack trace.
        if (persistence)
        {

            try 
            {
                authenticationTokensManager.loadTokens();
                log(ICELog.NOTICE, "MuseProxy", "Loaded persisted data for Authentication Tokens.");
            }
            catch (Throwable t)
            {
                if (t instanceof FileNotFoundException)
                {
                    log(ICELog.WARNING,"MuseProxy","Loading persisted data for Authentication Tokens failed [maybe first startup with persistence support]: " + t.getMessage());
                }
                else
                {
                    log(ICELog.WARNING,"MuseProxy","Loading persisted data for Authentication Tokens failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }

            try 
            {
                loadTinyURLManager();
                log(ICELog.NOTICE, "MuseProxy", "Loaded persisted data for Tiny URLs.");
            }
            catch (Throwable t)
            {
                if (t instanceof FileNotFoundException)
                {
                    log(ICELog.WARNING,"MuseProxy","Loading persisted data for Tiny URLs failed [maybe first startup with persistence support]: " + t.getMessage());
                }
                else
                {
                    log(ICELog.WARNING,"MuseProxy","Loading persisted data for Tiny URLs failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
                // A failed load is replaced by an empty manager, so tinyURLManager is never null
                // when init is called below.
                tinyURLManager = new TinyURLManager();
            }
        }
        else
        {
            tinyURLManager = new TinyURLManager();
        }
 

        // Runs for a deserialized manager and a new one alike.
        tinyURLManager.init();
       
        // Opening and then closing the stream only confirms that the URL can be reached; its
        // content is not read here. On a malformed URL or an I/O error, proxyPACURL is reset to
        // null.
        if(options.getString("PROXY_PAC") != null && options.getString("PROXY_PAC").length() > 0)
        {
            try 
            {
                proxyPACURL = new URL(options.getString("PROXY_PAC"));
                log(ICELog.NOTICE, className, "Start downloading proxy PAC at URL: '" + options.getString("PROXY_PAC") + "'.");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proxyPACURL.openStream()));
                bufferedReader.close();
                log(ICELog.NOTICE, className, "Successfully downloaded proxy PAC at URL: '" + options.getString("PROXY_PAC") + "'.");
            }
            catch(MalformedURLException e)
            {
                log(ICELog.WARNING,  className, "Cannot use proxy PAC file at URL: " + e.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                proxyPACURL = null;
            }
            catch(IOException e)
            {
                log(ICELog.WARNING,  className, "Cannot use proxy PAC file at URL: " + e.getMessage() + " [" + options.getString("PROXY_PAC") + "]");
                proxyPACURL = null;
            }
        }
        
        // Created whether or not a PAC URL is usable.
        proxyPACInterpreter = new MuseProxyPACInterpreter();

        monitor = new HandlersMonitor();
        
        // Given the configuration file name and run on a pool thread.
        updatesManager = new UpdatesManager(configurationFileName);
        getThread(updatesManager);
        
        if (persistence)
        {
            try
            {
                // Sessions are restored after the SessionManager's storage is chosen above, so a
                // JCS-backed manager loads into the cache.
                sessionManager.loadSessions();
                log(ICELog.NOTICE, "MuseProxy", "Loaded persisted data for client and navigation sessions.");
            }
            catch (Throwable t)
            {
                if (t instanceof FileNotFoundException)
                {
                    log(ICELog.WARNING,"MuseProxy","Loading persisted data failed [maybe first startup with persistence support]: " + t.getMessage());
                }
                else
                {
                    log(ICELog.WARNING,"MuseProxy","Loading persisted data failed: " + MuseProxyServerUtils.getStackTrace(t));
                }
            }
        }

        // The servers are bound from the BINDADDRESS patterns. An empty server list is fatal, and
        // the message tells apart both ports being disabled from every address already being in
        // use.
        String bindAddressesPatterns = options.getString("BINDADDRESS");

        serversManager = new ServersManager();
        serversManager.setBindAddressesPatterns(bindAddressesPatterns);

        if (serversManager.getAllServers().size() == 0)
        {
            String errorMessage = null;
            if(!getOptions().getBoolean("PORT_ENABLED") && !getOptions().getBoolean("SSL_PORT_ENABLED"))
            {
                errorMessage = "The PORT and SSL_PORT are both disabled in the configuration file.";
            } 
            else 
            {
                errorMessage = "All the IPs listed in the BINDADDRESS field are already in use.";
            }

            System.err.println(errorMessage);
            log(ICELog.ERROR, "MuseProxy", errorMessage);
            System.exit(1);
        }

		try
		{
			// Any exception loading the statistics configuration prints its message, logs its
			// stack trace and exits with status 1.
			String statisticsConfigurationFileName = options.getString("STATISTICS_CONFIGURATION_FILE");
			museProxyStatistics.load(statisticsConfigurationFileName);
		}
        catch (Exception e)
		{
            String errorMessage = e.getMessage();
			System.err.println(errorMessage);
            log(ICELog.ERROR, "MuseProxy", MuseProxyServerUtils.getStackTrace(e));
            System.exit(1);			
		}
    }

    /**
     * Deserializes a TinyURLManager from TEMPORARY_DIRECTORY/_rwpTinyURLs and replaces a null
     * result with an empty manager. Open, read and cast errors propagate to initMuseProxy, which
     * installs an empty manager; errors from close are ignored.
     */
    private static void loadTinyURLManager() throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = null;

        try
        {
            in = new ObjectInputStream(new FileInputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")+"/_rwpTinyURLs"));
            tinyURLManager = (TinyURLManager)in.readObject();

            if (tinyURLManager == null)
            {
                tinyURLManager = new TinyURLManager();
            }
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
    }

    /**
     * Serializes the current tinyURLManager to the same _rwpTinyURLs path that loadTinyURLManager
     * reads, overwriting it. Write errors propagate to persistState; errors from close are
     * ignored.
     */
    private static void persistTinyURLManager() throws IOException
    {
        ObjectOutputStream out = null;

        try
        {
            out = new ObjectOutputStream(new FileOutputStream(MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY")+"/_rwpTinyURLs"));
            out.writeObject(tinyURLManager);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();

                }
                catch (IOException ex)
                {
                }
            }
        }
    }

    /**
     * System.exit(0) also runs the registered shutdown hook, which disables the filters a second
     * time and persists state.
     */
    static void closeApplication()
    {
        if (filterManager != null)
        {
            filterManager.disableAll();
        }

        System.exit(0);
    }

    static String copyright()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(Constants.getProperty("PRODUCT_NAME")).append(" version ").append(MuseProxy.getVersion()).append("\n");
        buf.append("Copyright (c) 1998-2017 Example Vendor, Inc. All Rights Reserved.").append("\n\n");

        return buf.toString();
    }

    /**
     *
     * @return ICELog
     */
    public static ICELog getAccessLog() 
    {
        return accessLog;
    }

    /**
     *
     * @return ICELog
     */
    public static ICELog getStatisticsLog() 
    {
        return statisticsLog;
    }

    public static void interruptThreads()
    {
        // Only threads in the pool's thread group are visited.
        ThreadGroup threadGroup = pool.getThreadGroup();

        // activeCount is an estimate, so the array can be too small. enumerate drops the extra
        // threads and returns how many it copied, and the loop uses that count.
        Thread[] threads = new Thread[threadGroup.activeCount()];

        int count = threadGroup.enumerate(threads);

        for(int i=0; i<count; i++)
        {
            // Only ReusableThread instances are terminated; other threads in the group are left
            // running.
            if(!(threads[i] instanceof ReusableThread))
            {
                continue;
            }

            ReusableThread rt = (ReusableThread)threads[i];

            // A SecurityException from one thread is ignored, so the remaining threads are still
            // terminated.
            try
            {
                rt.terminate();
            }
            catch(SecurityException e)
            {
                
            }
        }
    }

    /**
     * Persists the client and navigation sessions, the Tiny URLs and the authentication tokens to
     * the temporary directory; each failure is only logged.
     */
    static void persistState()
    {
        try 
        {
            // Each store has its own try block, so a failure in one still lets the next two run.
            // The shutdown hook calls this only when persistence is on and isStarted is true.
            sessionManager.persistSessions();
            MuseProxy.log(ICELog.NOTICE, "MuseProxy", "Persisted client and navigation sessions.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR,"MuseProxy","Persisting sessions failed: " + MuseProxyServerUtils.getStackTrace(t));
        }

        try
        {
            persistTinyURLManager();
            MuseProxy.log(ICELog.NOTICE, "MuseProxy", "Persisted Tiny URLs.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR,"MuseProxy","Persisting Tiny URLs failed: " + MuseProxyServerUtils.getStackTrace(t));
        }

        try
        {
            authenticationTokensManager.persistTokens();
            MuseProxy.log(ICELog.NOTICE, "MuseProxy", "Persisted Authentication Tokens.");
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR,"MuseProxy","Persisting Authentication Tokens failed: " + MuseProxyServerUtils.getStackTrace(t));
        }
    }

    /**
     * Creates the JMX manager and, when JMX_ENABLED, starts its RMI connector and registers the
     * MBeans. Returns JMX_ENABLED.
     */
    static boolean initJMX()
    {
        // JMX_PORT is read as an integer even when JMX is disabled.
        boolean isJMXEnabled =  options.getBoolean("JMX_ENABLED");
        String rmiServerAddress = options.getString("RMI_SERVER_ADDRESS");
        int jmxPort = options.getInteger("JMX_PORT");

        // The manager is created whether or not JMX is enabled, so getProxyMBeanManager is
        // non-null after this call.
        proxyMBeanManager = ProxyMBeanManager.create(rmiServerAddress, jmxPort);
        boolean validRMIServerDetails = proxyMBeanManager.verifyRMIServerAddress(serversManager);
        if (!validRMIServerDetails) 
        {
            log(ICELog.WARNING, className, "RMI_SERVER_ADDRESS is not included by BINDADDRESS.");
        }

        if (isJMXEnabled) 
        {            
            // A start failure is only logged. The method still returns true, so main later calls
            // stopRMIServer and logs any error from it.
            try 
            {
                proxyMBeanManager.startRMIServer();
                log(ICELog.NOTICE, className, "Started JMX endpoint at \"" + proxyMBeanManager.getLoggedRMIServerAddress() + ":" + jmxPort + "\".");
            }
            catch(Exception e1)
            {
                log(ICELog.ERROR, className, "Starting JMX endpoint on port \"" + jmxPort + "\" failed: " + MuseProxyServerUtils.getStackTrace(e1));
            }

            // MBeans are registered only when the RMI server actually became active.
            if(proxyMBeanManager.rmiServerIsActive()) 
            {
                proxyMBeanManager.registerICELog( log );
                proxyMBeanManager.registerICELog( accessLog );
                proxyMBeanManager.registerICELog( statisticsLog );
                proxyMBeanManager.registerRequestHandlersManager(requestHandlersManager);
                proxyMBeanManager.registerProxyMonitor();
                proxyMBeanManager.registerProxyConfiguration();
                proxyMBeanManager.registerServerIPs();
                proxyMBeanManager.registerUpdatesManager(updatesManager);
            }
        }
        return isJMXEnabled;
    }

    /**
     * Sets up what main sets up after the licence check and the command line: the configuration
     * file, the logs, the options (overridden by the command line), the host name and the thread
     * pool. Returns false when the options cannot be loaded.
     */
    static boolean initOptions(Prefs args)
    {
        // Sets up the configuration file, logs, options, overrides, host name and thread pool, in
        // that order. It returns false when Options cannot be read.
        if(args.exists("CONFIGURATION_FILE"))
        {
            configurationFileName = args.getString("CONFIGURATION_FILE");
        }
        
        // The logs are built from the configuration file name directly, so they exist before
        // Options is parsed.
        initLog();
        
        try
        {
            options = new Options(configurationFileName);
        }
        catch(Exception e)
        {
            // Only printed; log is not used for this error.
            System.err.println(e.getMessage() + " [" + configurationFileName + "].");
            // main then returns without System.exit. The shutdown hook is not registered yet, and
            // pool and other managers stay null.
            return false;
        }

        initAccessLog();

        try
        {
            host = InetAddress.getLocalHost().getHostName();
            localhost = host;
        }
        catch(UnknownHostException e)
        {
            host = "127.0.0.1";
        }

        // override configuration file with command line parameters
        if(args.exists("PORT"))
        {
            options.putString("PORT", args.getString("PORT"));
        }

        if(args.exists("SSL_PORT"))
        {
            options.putString("SSL_PORT", args.getString("SSL_PORT"));
        }

        if(args.exists("JMX_PORT"))
        {
            options.putString("JMX_PORT", args.getString("JMX_PORT"));
        }

        if(args.exists("PROXY_HOST"))
        {
            options.putString("PROXY_HOST", args.getString("PROXY_HOST"));
        }

        if(args.exists("PROXY_PORT"))
        {
            options.putString("PROXY_PORT", args.getString("PROXY_PORT"));
        }

        if(args.exists("PROXY_PAC"))
        {
            options.putString("PROXY_PAC", args.getString("PROXY_PAC"));
        }

        if(args.exists("PERSISTENCE"))
        {
            options.putString("PERSISTENCE", args.getString("PERSISTENCE"));
        }

        // The pool is created last, so nothing above can call getThread. The navigation session
        // index loaded next is written back by the shutdown hook.
        pool = new ThreadPool();
        ClientSession.loadNavigationSessionsIndex();
        return true;
    }

    public static void main(String[] argv)
    {
        try
        {
            // The licence is checked before the command line is read, so even -h and -v need a
            // valid key. Both failure paths exit with status 1.
            museProxySerial = MuseProxySerialFactory.createMuseProxySerial();
        }
        catch(InvalidMuseProxySerialException e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        catch(Throwable t)
        {
            System.err.println("The License Key File is not valid. Please check the License Key File or contact your distributor for more details.");
            System.exit(1);
        }
        

        // parameters override configuration file options
        Prefs args = new Prefs();

        // The long options return 1, 2 and 3, values that cannot collide with the short option
        // characters handled in the same switch.
        LongOpt[] opts = new LongOpt[3];
        opts[0] = new LongOpt("pac", LongOpt.REQUIRED_ARGUMENT, null, 1);
        opts[1] = new LongOpt("sslp", LongOpt.REQUIRED_ARGUMENT, null, 2);
        opts[2] = new LongOpt("pers", LongOpt.REQUIRED_ARGUMENT, null, 3);

        // The trailing true lets long options start with a single dash, so "-pac" and "-sslp" from
        // the usage text work. A colon in the short option string marks an option that needs an
        // argument.
        Getopt g = new Getopt("MuseProxy", argv, "p:j:c:H:P:vh", opts, true);
        int c;

        while ((c = g.getopt()) != -1)
        {
            switch (c)
            {
                case 1:
                    args.putString("PROXY_PAC", g.getOptarg());
                    break;
                case 2:
                    args.putString("SSL_PORT", g.getOptarg());
                    break;
                case 3:
                    args.putString("PERSISTENCE", g.getOptarg());
                    break;
                // Getopt returns '?' for an unknown option or a missing argument, and startup
                // exits with status 1.
                case '?':
                    System.exit(1);
                    break;
                case 'c':
                    args.putString("CONFIGURATION_FILE", g.getOptarg());
                    break;
                case 'p':
                    try 
                    {
                        // The argument is parsed and then turned back into text. For example, "-p
                        // 08080" is stored as "8080", and "-p abc" exits with status 1.
                        args.putString("PORT", ""+Integer.parseInt(g.getOptarg()));
                    }
                    catch(NumberFormatException e) 
                    {
                        System.out.println("Invalid number specified for PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                case 'j':
                    try 
                    {
                        args.putString("JMX_PORT", ""+Integer.parseInt(g.getOptarg()));
                    }
                    catch(NumberFormatException e) 
                    {
                        System.out.println("Invalid number specified for JMX_PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                case 'H':
                    args.putString("PROXY_HOST", g.getOptarg());
                    break;
                case 'P':
                    try 
                    {
                        args.putString("PROXY_PORT", ""+Integer.parseInt(g.getOptarg()));
                    }
                    catch(NumberFormatException e) 
                    {
                        System.out.println("Invalid number specified for PROXY_PORT property: " + g.getOptarg());
                        System.exit(1);
                    }
                    break;
                // Prints the version and exits with status 0 before the Java check and before any
                // configuration is read.
                case 'v':
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " version " + MuseProxy.getVersion());
                    System.exit(0);
                    break;
                case 'h':
                    System.out.println(Constants.getProperty("PRODUCT_NAME") + " version " + MuseProxy.getVersion());
                    System.out.println("Copyright (c) 1998-2017 Example Vendor, Inc. All Rights Reserved.\n");
                    System.out.println("Usage: startMuseProxy [options]\n");
                    System.out.println("Options:");
                    System.out.println(" -c [configuration file name] default: " + CONFIGURATION_FILE_NAME);
                    System.out.println(" -p [listening port] default: 9797");
                    System.out.println(" -sslp [ssl port] default: 9443");
                    System.out.println(" -j [jmx port] default: 9798");
                    System.out.println(" -H [proxy host]");
                    System.out.println(" -P [proxy port]");
                    System.out.println(" -pac [URL to proxy PAC file]");
                    System.out.println(" -v display version information");
                    System.out.println(" -h display this message");
                    System.exit(0);
                    break;
            }
        }
        
        System.out.println(copyright());
        
        // Checked after the command line, so -h and -v still answer on an older runtime.
        if(!ICEJavaUtil.checkMinJavaVersion(JAVA_VERSION))
        {
            System.err.println(Constants.getProperty("PRODUCT_NAME") + " requires Java " + JAVA_VERSION + " or newer. It cannot run on: " + System.getProperty("java.version") + ". Program will now exit.");
            System.exit(1);
        }

        // On failure main returns without calling System.exit, and before the hook is registered.
        if (!initOptions(args))
        {
            return;
        }

		// shutdown hook
		Thread hook = new Thread()
		{
			@Override
			public void run()
			{
                alive = false;

				setName(Constants.getProperty("PRODUCT_NAME") + " Shutdown Hook");

                MuseProxy.log(ICELog.NOTICE, this, "Shutdown initiated by shutdown hook...");

                boolean persistence = true;
                // Re-reads PERSISTENCE with the same "false" rule as initMuseProxy.
                if ("false".equalsIgnoreCase(options.getString("PERSISTENCE")))
                {
                    persistence = false;
                }

                if (persistence && isStarted)
                {
                    persistState();
                }

			    // stop all active threads
			    interruptThreads();

			    // disable all filters
                if (filterManager != null)
                {
                    filterManager.disableAll();
                }

                // Saved whether or not persistence is enabled.
                ClientSession.persistNavigationSessionsIndex();

                // stop the embedded Jetty instance
                if (Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED")))
                {
                    try
		            {
                        // The class is loaded by name at run time, so this file has no
                        // compile-time dependency on it. Any failure is only logged.
                        Class.forName("com.soldetix.muse.proxy.core.ServletEngineUtil").getMethod("stopSE").invoke(null);
                    }
                    catch (Throwable t)
		            {
                        MuseProxy.log(ICELog.ERROR, this, "Exception while shutting down " + Constants.getProperty("PRODUCT_NAME") + " embedded Jetty." + MuseProxyServerUtils.getStackTrace(t));
                    }

                }
			    System.out.println(Constants.getProperty("PRODUCT_NAME") + ": Shut down.");
		    	MuseProxy.log(ICELog.NOTICE, this, Constants.getProperty("PRODUCT_NAME") + ": Shut down.");

			    Configurator.shutdown(context);
			    getLog().stopLogging();
        }
		};

        // Captured before the hook is registered, because the hook needs it at shutdown.
        context = (LoggerContext)LogManager.getContext();
		Runtime.getRuntime().addShutdownHook(hook);

        try
        {

            // The servlet engine starts before initMuseProxy. An exception from either is caught
            // here and leaves isStarted false. A System.exit inside initMuseProxy bypasses this
            // catch; the hook then skips persistState because isStarted is still false.
            if (Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED")))
            {
                Class.forName("com.soldetix.muse.proxy.core.ServletEngineUtil").getMethod("initSE").invoke(null);
            }

            initMuseProxy();

            isStarted = true;

            System.out.println(Constants.getProperty("PRODUCT_NAME") + ": Started.");
        }
        catch(Exception e)
        {
            System.err.println("Cannot start " + Constants.getProperty("PRODUCT_NAME") +  ": " + e.getMessage());
            System.err.println(MuseProxyServerUtils.getStackTrace(e));
            log(ICELog.ERROR, className, "Cannot start " + Constants.getProperty("PRODUCT_NAME") + ": " + e.getMessage());
        }

        // The licence's life span and upgrade interval are only reported here; the proxy is not
        // stopped. The life-span failure is checked first, and it also marks the refresher's last
        // known state as invalid.
        if(!getMuseProxySerial().isLifeSpanValid() || !getMuseProxySerial().isUpgradeValid())
        {
            String errorMessage = "";
            if(!getMuseProxySerial().isLifeSpanValid())
            {
                getMuseProxySerialRefresher().setLastKnownLifeSpanValidityState(false);
                errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_VALIDITY_INTERVAL_ERROR;
            }
            else if(!getMuseProxySerial().isUpgradeValid())
            {
                // A non-empty upgrade-from date selects the interval error; otherwise a version
                // mismatch is reported, with the serial's version when it has one.
                if(getMuseProxySerial().getUpgradeFromDate() != null && getMuseProxySerial().getUpgradeFromDate().length() > 0)
                {
                    errorMessage = MuseProxySerial.SERIAL_NUMBER_OUT_OF_UPGRADE_INTERVAL_ERROR;
                }
                else
                {
                    String versionSN = getMuseProxySerial().getVersion();

                    if(versionSN != null)
                    {
                        errorMessage = "The installed serial number version: " + versionSN + " generated the error: " + MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                    }
                    else
                    {
                        errorMessage = MuseProxySerial.SERIAL_NUMBER_VERSION_MISMATCH_ERROR;
                    }
                }
            }

            System.err.println(errorMessage);
            log(1, className, errorMessage);
        } 

        boolean isJMXEnabled = false;
        // When startup failed, JMX is skipped and main falls straight through to shutdown.
        if (isStarted)
        {
            isJMXEnabled = initJMX();

            // wait
            serversManager.join();
        }

        System.out.println("Shutting down " + Constants.getProperty("PRODUCT_NAME") + "...");
        log(ICELog.WARNING, className, "Shutting down " + Constants.getProperty("PRODUCT_NAME") +"...");
        System.out.flush();
        
        // Attempted whenever JMX was enabled, even if the RMI server never started; any error is
        // only logged.
        if (isJMXEnabled) 
        {
            try 
            {
                proxyMBeanManager.stopRMIServer();
                log(ICELog.NOTICE, className, "Stopping JMX Endpoint.");
            }
            catch(Exception e1)
            {
                log(ICELog.ERROR, className, "Could not stop JMX Endpoint: " + e1.getMessage());
            }
        }

        // close the servers and terminate
        try
        {
            // Pauses three seconds before cleaning the pool. An interruption just ends the pause
            // early.
            Thread.sleep(3000);
        } 
        catch (InterruptedException e) 
        {
        } 

        pool.clean();

        // Exits with status 0, which also triggers the shutdown hook.
        MuseProxy.closeApplication();
    }

    public static String getConfigurationFileName()
    {
        return configurationFileName;
    }

    /**
     * Messages are dropped while log is null. A null source is replaced with a new Object, so the
     * log implementation always gets a non-null source.
     */
    public static void log(int level, Object o, String message)
    {
        if(log != null)
        {
            log.log(level, ( o == null ? new Object() : o ), message);
        }
    }

    public static TinyURLManager getTinyURLManager()
    {
        return tinyURLManager;
    }

    public static URL getProxyPACURL()
    {
        return proxyPACURL;
    }

    public static MuseProxyPACInterpreter getProxyPACInterpreter()
    {
        return proxyPACInterpreter;
    }

    public static String getVersion()
    {
        return Constants.getFormattedMuseProxyVersion(VERSION);
    }

    public static String getUnformattedVersion()
    {
        return VERSION;
    }

    /**
     * This method returns the Proxy machine host name.
     * @return host name
     */
    public static String getMuseProxyHost() 
    {
        return host;
    }

    /**
     * This method returns the listening Proxy port.
     * @return listening port
     */
    public static String getMuseProxyPort() 
    {
        // Reads the current option value, including any command-line override. It fails with a
        // NullPointerException if called before initOptions.
        return options.getString("PORT");
    }

    /**
     * This method returns the Proxy URL contains the Proxy host and the Proxy port.
     * @return Proxy URL
     */
    public static String getMuseProxyUrl() 
    {
        return "http://" + getMuseProxyHost() + ":" + options.getString("PORT");
    }

    /**
     * This method returns the Proxy URL contains the Proxy host and the Proxy SSL port.
     * @return Proxy URL
     */
    public static String getMuseProxyHttpsUrl() 
    {
        return "https://" + getMuseProxyHost() + ":" + options.getString("SSL_PORT");
    }

    public static ReusableThread getThread(Runnable runnable)
    {
        // Throws a NullPointerException before initOptions has created the pool.
        return pool.get(runnable);
    }

    /**
     *
     * @return ICELog
     */
    public static ICELog getLog() 
    {
        return log;
    }

    public static ThreadPool getPool()
    {
        return pool;
    }

    public static Options getOptions()
    {
        return options;
    }

    /**
     *
     * @return FilterManager
     */
    public static FilterManager getFilterManager() 
    {
        return filterManager;
    }

    public static ProxyLoginModulesManager getProxyLoginModulesManager()
    {
        return proxyLoginModulesManager;
    }

    public static ProxySourceModulesManager getProxySourceModulesManager()
    {
        return proxySourceModulesManager;
    }

    /**
     *
     * @return RequestHandlersManager
     */
    public static RequestHandlersManager getRequestHandlersManager() 
    {
        return requestHandlersManager;
    }

    public static void setRequestHandlersManager(RequestHandlersManager requestHandlersManager)
    {
        MuseProxy.requestHandlersManager = requestHandlersManager;
    }

    public static HandlersMonitor getMonitor()
    {
        return monitor;
    }


    /**
     * @return Janitor
     */
    public static Janitor getJanitor() 
    {
        return janitor;
    }

    /**
     * @param janitor the janitor
     */
    public static void setJanitor(Janitor janitor)
    {
        MuseProxy.janitor = janitor;
    }

    public static RefreshersHandler getRefreshersHandler()
    {
        return refreshersHandler;
    }

    public static ServersManager getServersManager()
    {
        return serversManager;
    }

    public static UpdatesManager getUpdatesManager()
    {
        return updatesManager;
    }

    public static SessionManager getSessionManager()
    {
        return sessionManager;
    }

    public static AuthenticationTokensManager getAuthenticationTokensManager()
    {
        return authenticationTokensManager;
    }

    public static void setSessionManager(SessionManager sessionManager)
   	{
        MuseProxy.sessionManager = sessionManager;
	}

    public static void setAuthenticationTokensManager(AuthenticationTokensManager authenticationTokensManager)
   	{
        MuseProxy.authenticationTokensManager = authenticationTokensManager;
	}


    public static void setOptions(Options options)
   	{
        MuseProxy.options = options;
	}

    public static void setPool(ThreadPool pool)
   	{
        MuseProxy.pool = pool;
	}

    public synchronized static boolean isAlive()
   	{
        return alive;
	}

    public synchronized static void setAlive(boolean alive)
   	{
        MuseProxy.alive = alive;
	}

    public static void setStatistics(MuseProxyStatistics museProxyStatistics){
        MuseProxy.museProxyStatistics = museProxyStatistics;
    }

    public static MuseProxyStatistics getStatistics(){
    	return museProxyStatistics;
    }

    /**
     * Returns null until initJMX has created the manager.
     */
    public static MBeanServer getMBeanServer()
    {
        if (proxyMBeanManager == null)
        {
            return null;
        }
        return proxyMBeanManager.getMBeanServer();
    }

    public static ProxyMBeanManager getProxyMBeanManager()
    {
        return proxyMBeanManager;
    }
    
    public static MuseProxySerial getMuseProxySerial()
    {
        return museProxySerial;
    }

    /**
     * Replaces the serial under serialLock.
     */
    public static void setMuseProxySerial(MuseProxySerial museProxySerial)
    {
        synchronized(serialLock)
        {    
            MuseProxy.museProxySerial = museProxySerial;
        }
    }
    
    public static MuseProxySerialRefresher getMuseProxySerialRefresher()
    {
        return serialRefresher;
    }

    /**
     * Null unless NAVIGATION_SESSION_STORAGE is "jcs" and the cache was built.
     */
    public static CacheAccess<String, NavigationSession> getNavigationSessionCache()
    {
        return nsLRU;
    }

    public static MuseProxyApacheFormatter getMuseProxyApacheFormatter()
    {
        // Null until initAccessLog has constructed the formatter.
        return museProxyApacheFormatter;
    }
}
