/*
 * Keeps a reloadable class loader for the source-modules jar found under the resolved ${MUSE_HOME}
 * path. Construction builds the file URL and the first loader. Each getClassLoader call then
 * checks, under a private lock, whether the loader reports modified(). If it does, the old loader
 * is stopped, a fresh one is built, and the jar version it finds is logged.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

public class ProxySourceModulesManager
{
  private static final String MUSE_PROXY_SOURCE_MODULES_JAR_PATH = "${MUSE_HOME}/proxy/lib/museproxysourcemodules.jar";
  public static final String MUSE_PROXY_SOURCE_MODULES_LOCATION = com.soldetix.ice.util.configuration.ICEConfiguration.resolveVariables(MUSE_PROXY_SOURCE_MODULES_JAR_PATH);
  private java.net.URL[] museproxysourcemodulesJarLocationUrl = new java.net.URL[1];
  /**
   * Stays null until the constructor's first build; each reload replaces it with a new instance.
   */
  com.soldetix.ice.core.loader.ICEClassLoader museproxysourcemodulesClassLoader = null;
  private Object lock = new Object();

  public ProxySourceModulesManager()
  {
    try {
      //preparing .jar location as URL
      museproxysourcemodulesJarLocationUrl[0] = new java.net.URL("file:" + MUSE_PROXY_SOURCE_MODULES_LOCATION);
    } catch(java.net.MalformedURLException mue) {
      // On a malformed URL the array slot remains null, but the loader is still built from that
      // array.
      MuseProxy.log(ICELog.WARNING, this, "Invalid jar URL: " + mue.getMessage());
    }
    
    // initializing
    this.setClassLoader();
  }

  private void setClassLoader()
  {
    synchronized(this.lock)
    {
      if(museproxysourcemodulesClassLoader == null || museproxysourcemodulesClassLoader.modified())
      {
        try {
          if(museproxysourcemodulesClassLoader != null) {
            MuseProxy.log(ICELog.NOTICE, this, "Stopping the class loader for the " + com.soldetix.muse.proxy.Constants.getProperty("PLATFORM_ID") + " Proxy Source Modules.");
            // The reference is cleared right after stop(); if stop() throws LifecycleException
            // instead, the old loader is still replaced by the build below.
            museproxysourcemodulesClassLoader.stop();
            museproxysourcemodulesClassLoader = null;
          }
        } catch(org.apache.catalina.LifecycleException le) {
          //not so bad
        }

        System.gc();                
        MuseProxy.log(ICELog.NOTICE, this, "Creating the class loader for the " + com.soldetix.muse.proxy.Constants.getProperty("PLATFORM_ID") + " Proxy Source Modules.");

        //try to get the temporary directory and create it as a File
        String tmpDir = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
        File tempFile = null;
        if(tmpDir!=null && tmpDir.length()>0) {
          tempFile = new File(tmpDir);
        }

        //create the class loader for the jar file, using the temporary directory only if it is absolute
        if(tempFile!=null && tempFile.isAbsolute()) {
          museproxysourcemodulesClassLoader = new com.soldetix.ice.core.loader.ICEClassLoader(museproxysourcemodulesJarLocationUrl, null, this.getClass().getClassLoader(), tempFile);
        } else {
          museproxysourcemodulesClassLoader = new com.soldetix.ice.core.loader.ICEClassLoader(museproxysourcemodulesJarLocationUrl, this.getClass().getClassLoader());
        }

        //get the version of the .jar being loaded
        try {
          // A missing or empty version skips the log line, and an IOException from the lookup is
          // swallowed, so the new loader is kept either way.
          String version = MuseProxyServerUtils.getJarVersion(museproxysourcemodulesClassLoader, MUSE_PROXY_SOURCE_MODULES_LOCATION);
          if(version != null && version.length() > 0) {
            MuseProxy.log(ICELog.NOTICE, this, "Loaded the version " + version + " of " + com.soldetix.muse.proxy.Constants.getProperty("PLATFORM_ID") + " Proxy Source Modules component.");
          }
        } catch(java.io.IOException ioe) {
          //not so bad
        }
      }
    }
  }

  public com.soldetix.ice.core.loader.ICEClassLoader getClassLoader()
  {
    synchronized(this.lock)
    {
      // No rebuild is tried while the loader is null; the reentrant lock lets the nested
      // setClassLoader call proceed on the same thread.
      if(museproxysourcemodulesClassLoader != null) // a class loader exists
      {
        setClassLoader();
      }
      return museproxysourcemodulesClassLoader;
    }
  }

}
