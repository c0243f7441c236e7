/*
 * Decides whether the modules jar and three companion jars in the modules lib directory should be
 * copied over the ones in the eXist webapp's lib directory. run first reads version.properties
 * from the latest modules jar and checks its exist-version against the product-version inside the
 * installed exist.jar. It then compares the latest modules-version with the installed jar's
 * modules-version, using getDefaultInstalled when the installed jar can't be read. Only a strictly
 * greater latest version leads to overwriteModulesDistribution. Every path expands ${MUSE_HOME}
 * through ICEConfiguration.resolveVariables before a File is built.
 */
package com.soldetix.xquery.modules;

import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Updater {
  
  /**
   * Holds exist.jar and the installed modules jar, and is the target directory of every copy.
   */
  private final static String EXIST_LIB_PATH = "${MUSE_HOME}/xmldb/webapps/exist/WEB-INF/lib/";
  /**
   * Source directory for the latest modules jar and for the companion jars listed in
   * overwriteModulesDistribution.
   */
  private final static String MODULES_LIB_PATH = "${MUSE_HOME}/xmldb/eXistMuseModules/lib/";
  private final static String MODULES_JAR_NAME = "exist-muse-modules.jar";
  private final static String EXIST_JAR_NAME = "exist.jar";

  private Log log = LogFactory.getLog(getClass());

  /**
   * Reads product-version from org/exist/system.properties inside exist.jar and returns "1.0.0"
   * when that key is absent. A missing exist.jar throws FileNotFoundException, which ends run
   * before any modules jar is compared.
   */
  private static String getInstalledExistVersion()
  throws Exception
  {   
    String eXistVersion = "1.0.0";
    
    File eXistJarFile = new File(ICEConfiguration.resolveVariables(EXIST_LIB_PATH), EXIST_JAR_NAME);
    
    if (eXistJarFile.exists())
    {
      Properties properties = loadJarProperties(eXistJarFile, "org/exist/system.properties");
      
      if ((eXistVersion = properties.getProperty("product-version")) == null)
        eXistVersion = "1.0.0";
    }
    else
    {
      throw new FileNotFoundException(eXistJarFile.getAbsolutePath());
    }
    return eXistVersion;
  }
  
  /**
   * Used when the installed modules jar can't be read. run only reads modules-version back from
   * it, so any latest version numerically above 1.0.0, such as 1.0.1, leads to a copy.
   */
  private Properties getDefaultInstalled(){
    Properties props = new Properties();
    props.put("exist-version", "1.4.0");
    props.put("modules-version", "1.0.0");
    return props;
  }
  
  public void run() throws Exception {

    File latestModulesFile = new File(ICEConfiguration.resolveVariables(MODULES_LIB_PATH),
        MODULES_JAR_NAME);

    Properties latestModulesProperties = null;
    try {

      latestModulesProperties = getModulesProperties(latestModulesFile);

    } catch (Exception e) {
      // A missing or unreadable latest jar stops the whole run, unlike the installed jar, which
      // falls back to defaults below.
      throw new Exception("Could not load properties file for latest " + MODULES_JAR_NAME + "["
          + latestModulesFile.getAbsolutePath() + "].", e);
    }
    
    String installedExistVersion = getInstalledExistVersion();
    String latestExistVersion = latestModulesProperties.getProperty("exist-version");

    // A missing exist-version in the latest jar also counts as a mismatch, because equals(null) is
    // false. Either way run returns without touching the installed jars. For example, installed
    // 1.4.0 against modules built for 1.4.1 only logs.
    if (!installedExistVersion.equals(latestExistVersion)){
      log.info("The currently installed eXist version[" + installedExistVersion + "] does not match " +
                "the eXist version from the modules[" + latestExistVersion + "].");
      return;
    }

    Properties installedModulesProperties = getDefaultInstalled();

    try {

      // Reads the installed modules jar from the directory that copies are written to, so a later
      // run finds the jar this run copied.
      File installedModulesFile = new File(ICEConfiguration.resolveVariables("${MUSE_HOME}/xmldb/webapps/exist/WEB-INF/lib/" + MODULES_JAR_NAME));

      installedModulesProperties = getModulesProperties(installedModulesFile);

    } catch (Exception e) {

      // if there is no installed exist-muse-modules take the default
      log.info("No information about the currently installed xquery modules could be found. Using defaults.");
    }
    
    String modulesVersionString = installedModulesProperties.getProperty("modules-version");
    
    Version installedModulesVersion = new Version(modulesVersionString);
    
    modulesVersionString = latestModulesProperties.getProperty("modules-version");
    
    // Only the latest jar's modules-version is checked for null here, and that check produces its
    // own error message.
    if (modulesVersionString == null) {
      throw new Exception("Could not load modules-version property for the latest "
          + MODULES_JAR_NAME + "[" + latestModulesFile.getAbsolutePath() + "].");
    }
    
    Version latestModulesVersion = new Version(modulesVersionString);
    
    log.info("Currently installed modules version: " + installedModulesVersion.toString());
    log.info("Latest modules version: " + latestModulesVersion.toString());

    // Equal versions and an older latest version both skip the copy. For example, installed 1.2
    // and latest 1.2.0 compare equal, because missing parts count as 0.
    if (latestModulesVersion.isGreaterThan(installedModulesVersion)) {
      
      log.info("Latest modules version: " + latestModulesVersion.toString() + " is newer. Upgrading...");
      overwriteModulesDistribution();
      
    } else {
      
      log.info("Same modules version, no need to upgrade.");
    }
  }
  
  /**
   * Copies only files whose names are in includes, and overwrites any file of the same name in the
   * eXist lib directory. Other files in the source directory are ignored.
   */
  private void overwriteModulesDistribution() throws Exception {

    File modulesSourceDir = new File(ICEConfiguration.resolveVariables(MODULES_LIB_PATH));
    File existLibDir = new File(ICEConfiguration.resolveVariables(EXIST_LIB_PATH));

    List<String> includes = new ArrayList<String>();

    includes.add(MODULES_JAR_NAME);
    includes.add("iceutil.jar");
    includes.add("mail.jar");
    includes.add("musexmldbutil.jar");

    File[] libFiles = modulesSourceDir.listFiles();

    for (File file : libFiles) {
      if (includes.contains(file.getName())) {
        log.info("Copying " + file.getAbsolutePath() + " to " + existLibDir.getAbsolutePath()
            + " directory.");
        copyFile(file, existLibDir);
      }
    }
  }
  
  /**
   * Throws FileNotFoundException for a missing jar. run wraps this for the latest jar and replaces
   * it with the defaults for the installed jar.
   */
  private Properties getModulesProperties(File modulesJarFile) throws Exception {

    if (modulesJarFile.exists()) {
      // The entry path comes from this class's package, e.g. com.soldetix.xquery.modules gives
      // com/soldetix/xquery/modules/version.properties.
      String jarEntryPath = Updater.class.getPackage().getName().replace('.', '/');
      jarEntryPath = jarEntryPath.concat("/version.properties");

      return loadJarProperties(modulesJarFile, jarEntryPath);
    } else {
      throw new FileNotFoundException(modulesJarFile.getAbsolutePath());
    }
  }

  /**
   * Loads the properties file at the given entry of the jar and closes the jar. A missing entry
   * (getJarEntry gives null) fails with a NullPointerException.
   */
  private static Properties loadJarProperties(File jar, String entry) throws IOException {
    JarFile jarFile = new JarFile(jar);
    try {
      JarEntry je = jarFile.getJarEntry(entry);

      Properties properties = new Properties();
      properties.load(new InputStreamReader(jarFile.getInputStream(je)));

      return properties;
    } finally {
      jarFile.close();
    }
  }

 /**
  * Copies sourceFile into destinationDir under the same name, through a single FileChannel
  * transfer. Opening a FileOutputStream truncates an existing target, so shorter new content
  * leaves no old tail. Both channels are closed in the finally block even when the transfer
  * throws.
  */
 private static void copyFile(File sourceFile, File destinationDir)
         throws IOException {

   File destFile = new File(destinationDir, sourceFile.getName());

  if (!destFile.exists()) {

      destFile.createNewFile();
   }

   FileChannel source = null;
   FileChannel destination = null;

   try {

      source = new FileInputStream(sourceFile).getChannel();

     destination = new FileOutputStream(destFile).getChannel();

     destination.transferFrom(source, 0, source.size());

  } finally {

     if (source != null) {
         source.close();
     }

     if (destination != null) {
         destination.close();
      }
   }
}
 
  /**
   * Dotted numeric version. Each dot-separated part must parse as an int, so a part such as
   * "0-beta" makes the constructor throw NumberFormatException. The original string is kept only
   * for toString.
   */
  private class Version{
    
    private List<Integer> components = new ArrayList<Integer>();
    
    private String version;
    
    public Version(String stringVersion){
      
      version = stringVersion;
      StringTokenizer st = new StringTokenizer(version, ".");
      
      while (st.hasMoreTokens()){
        Integer nr = Integer.parseInt(st.nextToken());
        components.add(nr);
      }      
    }
    
    /**
     * Returns <code>true</code> if this version greater than the other
     */
    public boolean isGreaterThan(Version other){
      
      // Walks up to the longer part count, padding the shorter version with zeros, and the first
      // differing part decides. For example, 1.10 vs 1.9 gives true because 10 > 9, and 1.2.1 vs
      // 1.2 gives true because 1 > 0. Equal versions fall through to false.
      int max = Math.max(other.components.size(), components.size());
      
      for(int i=0; i<max; i++){

        int component1 = (i < components.size() ? components.get(i) : 0);
        int component2 = (i < other.components.size() ? other.components.get(i) : 0);

        if (component2 > component1)
          return false;
        else if (component2 < component1)
          return true;
      }
      
      return false;      
    }
    
    public String toString() {
      return this.version;
    }
  }
  
  /**
   * Runs one update. Any failure is printed and not rethrown, so main returns normally.
   */
  public static void main(String[] args) throws Exception {

    Updater mu = new Updater();
    
    try {
      mu.run();
    } catch(Exception e) {
      
      e.printStackTrace();
    }
  }
}
