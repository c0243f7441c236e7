/*
 * Keeps one class loader over two file locations, the proxy login jar under MUSE_HOME and the
 * source modules location from ProxySourceModulesManager, with this class's own loader as parent.
 * The constructor forms both URLs and builds the loader. Each getClassLoader call then rebuilds it
 * if it reports modified(), so changed jars are picked up. Building and reading both hold the same
 * lock object, so a caller does not get a loader while it is being replaced.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.catalina.LifecycleException;

public class ProxyLoginModulesManager {
    
	private static final String MUSE_PROXY_LOGIN_JAR_PATH = "${MUSE_HOME}/proxy/lib/museproxylogin.jar";
    
    // the location of the jar
    public static final String MUSE_PROXY_LOGIN_JAR_LOCATION = ICEConfiguration
            .resolveVariables(MUSE_PROXY_LOGIN_JAR_PATH);

    /**
     * Index 0 is the login jar and index 1 is the source modules location.
     */
    private URL[] museproxyloginJarLocationUrl = new URL[2];

    ICEClassLoader museproxyloginClassLoader = null;

    private Object lock = new Object();

    public ProxyLoginModulesManager() {
        try {
            // the login modules jar and the source modules location
            museproxyloginJarLocationUrl[0] = new URL("file:" + MUSE_PROXY_LOGIN_JAR_LOCATION);
            // If the first URL is malformed, this line is skipped and both slots stay null. A
            // warning is logged, and the loader is still built from this array.
            museproxyloginJarLocationUrl[1] = new URL("file:" + ProxySourceModulesManager.MUSE_PROXY_SOURCE_MODULES_LOCATION);
        } catch (MalformedURLException e) {
            MuseProxy.log(ICELog.WARNING, this, "Invalid jar URL: " + e.getMessage());
        }

        setClassLoader();
    }

    private void setClassLoader() {
        synchronized (lock) {
            // A rebuild happens only on the first call or after the current loader reports
            // modified(). Otherwise the existing loader is kept as is.
            if (museproxyloginClassLoader == null || museproxyloginClassLoader.modified()) {
                try {
                    if (museproxyloginClassLoader != null) {

                        MuseProxy.log(ICELog.NOTICE, this, "Stopping the class loader for the " + Constants
                                .getProperty("PLATFORM_ID") + " Proxy Login Modules.");
                        // A LifecycleException from stop() is swallowed, and the field is
                        // overwritten below in either case.
                        museproxyloginClassLoader.stop();
                        museproxyloginClassLoader = null;
                    }
                } catch (LifecycleException ex) {
                }

                System.gc();

                MuseProxy.log(ICELog.NOTICE, this, "Creating the class loader for the " + Constants
                        .getProperty("PLATFORM_ID") + " Proxy Login Modules.");

                String tmpDir = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
                File tempFile = null;
                if (tmpDir != null && tmpDir.length() > 0) {
                    tempFile = new File(tmpDir);
                }

                // A blank or relative TEMPORARY_DIRECTORY, such as "tmp", falls through to the
                // constructor without a temporary directory.
                if (tempFile != null && tempFile.isAbsolute()) {
                    museproxyloginClassLoader = new ICEClassLoader(museproxyloginJarLocationUrl, null, getClass()
                            .getClassLoader(), tempFile);
                } else {
                    museproxyloginClassLoader = new ICEClassLoader(museproxyloginJarLocationUrl, getClass()
                            .getClassLoader());
                }

                /*
                 * read the version of the component with the current instance
                 */
                try {
                    // The version is read only for logging. An IOException or an empty version
                    // just skips the log line.
                    String version = MuseProxyServerUtils.getJarVersion(museproxyloginClassLoader,
                            MUSE_PROXY_LOGIN_JAR_LOCATION);
                    if (version != null && version.length() > 0) {
                        MuseProxy.log(ICELog.NOTICE, this, "Loaded the version " + version + " of " + Constants
                                .getProperty("PLATFORM_ID") + " Proxy Login Modules component.");
                    }
                } catch (IOException ioEx) {
                }
            }
        }
    }

    public ICEClassLoader getClassLoader() {
        synchronized (lock) {
            // The rebuild check runs only when a loader exists, so a null field is returned as
            // null rather than recreated here.
            if (museproxyloginClassLoader != null) {
                setClassLoader();
            }

            return museproxyloginClassLoader;
        }
    }

}
