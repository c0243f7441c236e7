/*
 * Manages one embedded Jetty server held in static fields. initSE clears the Jetty temporary area
 * under TEMPORARY_DIRECTORY, builds the server from the XML file named by SERVLET_ENGINE_CONFIG,
 * and starts it. stopSE stops the server, and restartSE combines the two under a lock. The
 * XmlConfiguration kept from the last initSE is reused by getResourceBase to find web app contexts
 * by their XML id. The other static helpers read proxy options, create authentication tokens, and
 * look up web application ids and root paths through ApplicationsRefresher. Failures in starting,
 * stopping and restarting are logged and reported through return values or server state rather
 * than thrown.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

public class ServletEngineUtil {

    /**
     * The one server instance shared by every static method; null until initSE first gets as far
     * as configure(), and replaced each time it does.
     */
    private static org.eclipse.jetty.server.Server serverJetty = null;
    /**
     * Kept after configure() so getResourceBase can look up objects by the id they were given in
     * the XML file.
     */
    private static XmlConfiguration configuration = null;
    /**
     * Serializes restartSE calls; none of the other methods take it.
     */
    private static ReentrantLock lock = new ReentrantLock();

    private ServletEngineUtil() {}

    /**
     * Truncates file to zero length, and for a directory first does the same to everything inside
     * it recursively. Returns true only when file itself could be opened for writing, so a
     * directory gives false even after its files were emptied; a missing file also gives false.
     */
    private static boolean zero(File file ) {
        if (!file.exists())
            return false;

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error, in which case the contents are simply
            // skipped.
            for (int i=0; files!=null && i<files.length; i++) {
                zero (files[i]);
            }
        }

        try {
            FileOutputStream fos = new FileOutputStream (file);
            fos.close();
            return true;
        }
        catch (IOException e) {
        }

        return false;
    }



    /**
     * Prepares the Jetty temporary directory, builds the server from the XML configuration, starts
     * it, and records the HTTP port. Every Throwable is caught and logged, so a failure leaves
     * serverJetty unchanged (if configure() failed) or holding a server that is not running.
     */
    public static void initSE() {
        try {
            // For example a TEMPORARY_DIRECTORY of /var/tmp gives /var/tmp/jetty.
            String jettyTmp = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY") + "/jetty";
            try {
                File jettyTmpDir = new File(jettyTmp);
                        // For an existing directory only its subdirectories are removed; plain
                        // files directly inside it stay.
                        if (jettyTmpDir.isDirectory()) {
                        File files[] = jettyTmpDir.listFiles();

                        for (int i=0; files!=null && i<files.length; i++) {
                            if (files[i].isDirectory()) {
                                    // When IO.delete reports failure, the files are only
                                    // truncated, and only if SERVLET_ENGINE_FORCE_CLEAN is set.
                                    if (IO.delete(files[i]) != true)
                                    if (MuseProxy.getOptions().getBoolean("SERVLET_ENGINE_FORCE_CLEAN")) {
                                        zero ( files[i] );
                                    }
                            }
                        }
                    }
                        else {
                        // A plain file occupying the path is removed so the directory can be
                        // created in its place.
                        if (jettyTmpDir.exists()) {
                            jettyTmpDir.delete();
                        }
                        jettyTmpDir.mkdir();
                    }
            }
            catch (Exception ex) {}

            // Cleanup errors were swallowed above, so startup goes on even if old Jetty files
            // remain; JETTY_TMP is set before the XML file is parsed and applied.
            System.setProperty("JETTY_TMP", jettyTmp );
            configuration = new XmlConfiguration(new FileInputStream(MuseProxy.getOptions().getString("SERVLET_ENGINE_CONFIG")));
            // configure() builds the object graph described by the XML; if its root is not a Jetty
            // Server the cast fails and the outer catch logs it.
            serverJetty = (org.eclipse.jetty.server.Server)configuration.configure();

            // A start failure is only logged here; the state checks that follow decide what
            // happens next.
            try {
                serverJetty.start();
            }
            catch (BindException ex) {
                System.err.println("Jetty port is already in use: " + MuseProxyServerUtils.getStackTrace( ex ) );
                MuseProxy.log(ICELog.ERROR, "MuseProxy", "Jetty Servlet Engine's port is already in use: " + MuseProxyServerUtils.getStackTrace( ex ) );
            }
            catch (Throwable ex) {
                MuseProxy.log(ICELog.ERROR, "MuseProxy", "Exception while stating Jetty Servlet Engine" +  MuseProxyServerUtils.getStackTrace( ex ) );
            }

            // Stores the port of the first ServerConnector as the JETTY_PORT option, as a string;
            // the break means later connectors are ignored.
            if (serverJetty.isRunning()) {
                Connector[] cs = serverJetty.getConnectors();
                for (int i=0; i<cs.length; i++) {
                    if (cs[i] instanceof ServerConnector) {
                        int jettyPort = ((ServerConnector) cs[i]).getPort();
                        MuseProxy.getOptions().put("JETTY_PORT", "" + jettyPort);

                                            // The else below pairs with this isFailed check, so
                                            // the success message is printed only for a connector
                                            // that did not fail.
                                            if (((ServerConnector)cs[i]).isFailed()) {
                                                System.err.println( "Embedded Servlet Engine may not have started correctly - check the log files." );
                                            }
                                    else
                                        System.out.println( "Embedded Servlet Engine succesfully started." );
                        break;
                    }
                }

            } else {
                System.err.println( "Jetty Servlet Engine server may not have properly started and some components such as SAML Service Provide may not work correctly. Please check log files and port." );
                // A failed server is stopped to release whatever it did start; errors from stop
                // are ignored.
                if (serverJetty.isFailed()) {
                    try {
                        serverJetty.stop();
                    }
                    catch (Throwable ignore) {}
                }
            }
        }
        catch (Throwable t) {
            MuseProxy.log(ICELog.ERROR, "MuseProxy", "Unexpected exception while starting Jetty Servlet Engine's: " + MuseProxyServerUtils.getStackTrace( t ) );
        }

    }

    /**
     * Returns true when the server was stopped or had already failed, which restartSE treats as
     * nothing left to stop; returns false when there is no server yet or stop() threw.
     */
    public static boolean stopSE() {
        if(serverJetty != null) {
            if (serverJetty.isFailed())
                return true;

            try {
                MuseProxy.log(ICELog.NOTICE, ServletEngineUtil.class.getSimpleName(), "Shutting down " + getProductName() + " embedded Jetty.");
                serverJetty.stop();
                MuseProxy.log(ICELog.NOTICE, ServletEngineUtil.class.getSimpleName(), getProductName() + " embedded Jetty was shut down." );
                return true;
            }
            catch (Exception ex) {
                    MuseProxy.log(ICELog.ERROR, ServletEngineUtil.class.getSimpleName(), "Exception while shutting down " + getProductName() + " embedded Jetty." + MuseProxyServerUtils.getStackTrace(ex));
            }
        }

        return false;
    }


    /**
     * Map.keySet returns a view of the live application map, so later changes to that map show
     * through it.
     */
    public static Set<String> getApplicationIDs() {
        ApplicationsRefresher appRef = ApplicationsRefresher.getInstance();
        Map<String, WebContextApplication> wcaMap = appRef.getApplications().getApplicationContexts();
        return wcaMap.keySet();
    }

    /**
     * returns a List of String
     */
    public static List<String> getServerNames() {
        // Unchecked cast: a value that is not a List fails here, and non-String elements fail only
        // where they are read.
        return (List<String>)MuseProxy.getOptions().get("SERVER_NAMES_SPLIT");
    }

    public static int getPort() {
        return MuseProxy.getOptions().getInteger("PORT");
    }

    /**
     * returns the value of a newly created authentication token
     * @return the authentication token value
     */
    public static String getAuthToken() {
        // Each call creates a new token through the factory; nothing is cached.
        return MuseProxy.getAuthenticationTokensManager().getAuthenticationTokenFactory().createAuthenticationToken().
                getTokenValue(false);
    }

    public static String getTemporary() {
        return MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
    }

    public static String getRawTemporary() {
        return MuseProxy.getOptions().getRawString("TEMPORARY_DIRECTORY");
    }
    
    /**
     * returns the product name of MuseProxy
     */
    public static String getProductName() {
            return Constants.getProperty("PRODUCT_NAME");
    }

    /**
     * Stops the current server, waits for it, and starts a new one through initSE. Returns true
     * only when initSE produced a different server instance that has not failed.
     */
    public static boolean restartSE() {
        try {
            // The first tryLock succeeds at once when the lock is free; otherwise the second waits
            // up to 10 seconds. Only one of them can succeed, so the hold count is one and the
            // single unlock in finally releases it.
            if (!lock.tryLock() && !lock.tryLock(10, TimeUnit.SECONDS))  {
                MuseProxy.log(ICELog.ERROR, "MuseProxy", "Jetty Servlet Engine's is already restarting.");
                return false;
            }

            // Only a started or failed server is restarted; a null server, or one in neither
            // state, is refused.
            if (serverJetty != null && (serverJetty.isStarted() || serverJetty.isFailed())) {
                try {
                    if (stopSE() == false)
                        return false;

                        // if the initial starting for a given jetty failed, there is no need to wait for it to stop
                    if (serverJetty.isFailed() == false)
                        serverJetty.join();
                    // The 5 second pause comes after the stop (and the join, for a server that had
                    // started) and before the new server is built. An interruption during join or
                    // sleep lands in the inner catch and yields false.
                    Thread.sleep(5000);
                    org.eclipse.jetty.server.Server oldServer = serverJetty;
                    initSE();
                    // If initSE failed before configure() returned, serverJetty still holds
                    // oldServer and the result is false.
                    return serverJetty != oldServer && !serverJetty.isFailed();
                } catch (Exception e) {
                    MuseProxy.log(ICELog.ERROR, "MuseProxy", "Jetty Servlet Engine's restarting exception:" + MuseProxyServerUtils.getStackTrace(e));
                    return false;
                }
            } else {
                MuseProxy.log(ICELog.ERROR, "MuseProxy", "Jetty Servlet Engine's is in starting process; stopping it is not possible.");
                return false;
            }
        } catch (InterruptedException e) {
            // Reached only when the timed tryLock is interrupted, since interruptions after the
            // lock is held go to the inner catch.
            return false;
        } finally {
            // Guarded so that an early return without the lock does not call unlock, which would
            // throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /**
     * Returns the base directory of the WebAppContext registered in the XML configuration under
     * contextId. Returns null when the server is not running, the id is unknown or not a
     * WebAppContext, or anything throws.
     */
    public static String getResourceBase(String contextId) {
        try {
            if (contextId == null || serverJetty == null || serverJetty.isRunning() == false || configuration == null)
                return null;

            Object handler = configuration.getIdMap().get(contextId);
            if (handler instanceof WebAppContext == false)
                return null;

            Resource rc = ((WebAppContext)handler).getBaseResource();
            // For a collection, the first resource whose text has no "/jetty/" segment is chosen,
            // which skips anything under the TEMPORARY_DIRECTORY/jetty path that initSE prepares;
            // if every one contains it, null results.
            if (rc instanceof ResourceCollection) {
                Resource r[] = ((ResourceCollection)rc).getResources();
                for (int i=0; i<r.length; i++) {
                        if (r[i].toString().contains("/jetty/") == false) {
                            return r[i].toString();
                        }
                }
            }
            else
                return rc.toString();

            return null;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the root path of the first web module the application yields, falling back to "/"
     * plus the id. For example, an id "reports" whose lookup throws, or whose first module has no
     * root path, yields "/reports".
     */
    public static String getAppRootById(String applicationID) {
        String theRoot = null;
        try {
            WebContextApplication wca = ApplicationsRefresher.getInstance().getApplications().getApplicationContextByIdentifier(applicationID);

            // Which module counts as first depends on the iteration order of the module map's
            // values.
            Collection<WebModule> wmc = wca.getConfiguration().getWebModules().getWebModulesMap().values();

            Iterator<WebModule> iterator = wmc.iterator();

            if(iterator.hasNext()) {
                WebModule webModule = iterator.next();
                 theRoot = webModule.getRootPath();
            }
        }
            catch (Throwable t) {
                theRoot = null;
        }

            // fall back to the application ID as root path
        if (theRoot == null)
            theRoot = "/" + applicationID;

            return theRoot;
    }

    /**
     * Standalone check of zero(): truncates one fixed file path and prints markers around the
     * call.
     */
    public static void main(String[] args) {
        System.out.println("zeroing");
        zero(new File ("D:\\muse\\proxy\\tmp\\jetty\\a.txt"));
        System.out.println("end zero");
    }
}
