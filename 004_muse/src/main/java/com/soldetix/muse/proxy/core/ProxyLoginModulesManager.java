/*
 * Builds and hands out a class loader for the login-modules jar, whose path is resolved once from
 * a ${MUSE_HOME} template. The constructor turns that path into a file URL and builds the first
 * loader. After that, getClassLoader rebuilds the loader under a shared lock whenever the current
 * one reports modified(), stopping the old loader first. The jar version, when one is found, is
 * logged after each build.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;

public class ProxyLoginModulesManager
{
  private static final String MUSE_PROXY_LOGIN_JAR_PATH = "${MUSE_HOME}/proxy/lib/museproxylogin.jar";
  /**
   * Resolved once when the class loads; the same string feeds both the file URL and the version
   * lookup.
   */
  public static final String MUSE_PROXY_LOGIN_JAR_LOCATION = com.soldetix.ice.util.configuration.ICEConfiguration.resolveVariables(MUSE_PROXY_LOGIN_JAR_PATH);
  private java.net.URL[] museproxyloginJarLocationUrl = new java.net.URL[1];
  com.soldetix.ice.core.loader.ICEClassLoader museproxyloginClassLoader = null;
  private Object lock = new Object();

  public ProxyLoginModulesManager()
  {
    try {
      //preparing .jar location as URL
      museproxyloginJarLocationUrl[0] = new java.net.URL("file:" + MUSE_PROXY_LOGIN_JAR_LOCATION);
    } catch(java.net.MalformedURLException mue) {
      MuseProxy.log(2, this, "Invalid jar URL: " + mue.getMessage());
    }
    
    // initializing
    this.setClassLoader();
  }

  private void setClassLoader()
  {
    synchronized(this.lock)
    {
      // Runs on first use or when the existing loader reports modified(); otherwise the current
      // loader is kept unchanged.
      if(museproxyloginClassLoader == null || museproxyloginClassLoader.modified())
      {
        try {
          if(museproxyloginClassLoader != null) {
            MuseProxy.log(4, this, "Stopping the class loader for the " + com.soldetix.muse.proxy.Constants.getProperty("PLATFORM_ID") + " Proxy Login Modules.");
            museproxyloginClassLoader.stop();
            museproxyloginClassLoader = null;
          }
        } catch(org.apache.catalina.LifecycleException le) {
          //not so bad
        }

        System.gc();                
        MuseProxy.log(4, this, "Creating the class loader for the " + com.soldetix.muse.proxy.Constants.getProperty("PLATFORM_ID") + " Proxy Login Modules.");

        //try to get the temporary directory and create it as a File
        String tmpDir = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
        File tempFile = null;
        if(tmpDir!=null && tmpDir.length()>0) {
          tempFile = new File(tmpDir);
        }

        //create the class loader for the jar file, using the temporary directory only if it is absolute
        if(tempFile!=null && tempFile.isAbsolute()) {
          museproxyloginClassLoader = new com.soldetix.ice.core.loader.ICEClassLoader(museproxyloginJarLocationUrl, null, this.getClass().getClassLoader(), tempFile);
        } else {
          museproxyloginClassLoader = new com.soldetix.ice.core.loader.ICEClassLoader(museproxyloginJarLocationUrl, this.getClass().getClassLoader());
        }

        //get the version of the .jar being loaded
        try {
          String version = MuseProxyServerUtils.getJarVersion(museproxyloginClassLoader, MUSE_PROXY_LOGIN_JAR_LOCATION);
          if(version != null && version.length() > 0) {
            MuseProxy.log(4, this, "Loaded the version " + version + " of " + com.soldetix.muse.proxy.Constants.getProperty("PLATFORM_ID") + " Proxy Login Modules component.");
          }
        } catch(java.io.IOException ioe) {
          //not so bad
        }
      }
    }
  }

  public com.soldetix.ice.core.loader.ICEClassLoader getClassLoader()
  {
    // setClassLoader takes this lock again, which does not block because Java monitors are
    // reentrant; a null loader is returned as is, with no rebuild.
    synchronized(this.lock)
    {
      if(museproxyloginClassLoader != null) // a class loader exists
      {
        setClassLoader();
      }
      return museproxyloginClassLoader;
    }
  }

}
