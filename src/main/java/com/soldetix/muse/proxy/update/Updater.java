package com.soldetix.muse.proxy.update;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.management.MBeanParameterInfo;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One update package, read from an UPDATER element of the configuration file:
 * <pre>
 * &lt;UPDATER&gt;
 *   &lt;NAME&gt;mnm&lt;/NAME&gt;
 *   &lt;PACKAGE&gt;${MUSE_HOME}/proxy/lib/mnm.jar&lt;/PACKAGE&gt;
 *   &lt;BACKUP_DIRECTORY&gt;${MUSE_HOME}/proxy/backup&lt;/BACKUP_DIRECTORY&gt;
 *   &lt;MAX_BACKUP_INDEX&gt;5&lt;/MAX_BACKUP_INDEX&gt;
 *   &lt;MOMENT&gt;&lt;TYPE&gt;2&lt;/TYPE&gt;&lt;HOUR_OF_DAY&gt;3&lt;/HOUR_OF_DAY&gt;&lt;MINUTE&gt;0&lt;/MINUTE&gt;&lt;/MOMENT&gt;
 * &lt;/UPDATER&gt;
 * </pre>
 * MOMENT holds the Scheduler settings (TYPE 0 never, 1 once, 2 daily, 3 weekly, 4 monthly, then
 * YEAR, MONTH, DAY_OF_MONTH, DAY_OF_WEEK, HOUR_OF_DAY, MINUTE as the Scheduler reads them).
 * The package is a jar; a backup is a copy of it named "&lt;name&gt;.&lt;epoch millis&gt;.bak" whose
 * META-INF/manifest.xml holds the VERSION and COMMENT shown on the Backup/Restore page.
 * <p>
 * New packages come from the vendor's Global InfoBase, whose download service is not part of
 * this code: updatePackage and getGlobalPackageVersion report that and change nothing.
 */
public class Updater
{
  /**
   * The Java Model MBean Info, which represents the management interface of an Updater
   */
  public static final ModelMBeanInfo mBeanInfo = new ModelMBeanInfoSupport(
    "Updater",
    "It implements actions with regard to an update package",
    new ModelMBeanAttributeInfo[] {
      new ModelMBeanAttributeInfo("Name", "java.lang.String", "The name of the update package.", true, false, false,
        new DescriptorSupport("name=Name", "descriptorType=attribute", "getMethod=getName")),
      new ModelMBeanAttributeInfo("BackupDirectory", "java.lang.String", "The directory where the backups of the package are kept.", true, false, false,
        new DescriptorSupport("name=BackupDirectory", "descriptorType=attribute", "getMethod=getBackupDirectory")),
      new ModelMBeanAttributeInfo("MaxBackups", "int", "The maximum number of backups kept for the package (0 keeps all).", true, true, false,
        new DescriptorSupport("name=MaxBackups", "descriptorType=attribute", "getMethod=getMaxBackups", "setMethod=setMaxBackups"))
    },
    new ModelMBeanConstructorInfo[] {
    },
    new ModelMBeanOperationInfo[] {
      new ModelMBeanOperationInfo("getName", "Retrieves the name of the update package.", null, "java.lang.String", ModelMBeanOperationInfo.INFO),
      new ModelMBeanOperationInfo("getBackupDirectory", "Retrieves the directory where the backups of the package are kept.", null, "java.lang.String", ModelMBeanOperationInfo.INFO),
      new ModelMBeanOperationInfo("getMaxBackups", "Retrieves the maximum number of backups kept for the package.", null, "int", ModelMBeanOperationInfo.INFO),
      new ModelMBeanOperationInfo("setMaxBackups", "Specifies the maximum number of backups kept for the package.",
        new MBeanParameterInfo[] {
          new MBeanParameterInfo("maxBackups", "int", "The maximum number of backups (0 keeps all).")
        }, "void", ModelMBeanOperationInfo.ACTION),
      new ModelMBeanOperationInfo("updatePackage", "Updates the package from the Global InfoBase.",
        new MBeanParameterInfo[] {
          new MBeanParameterInfo("checkVersion", "boolean", "Whether the versions are compared before the update.")
        }, "java.lang.String", ModelMBeanOperationInfo.ACTION)
    },
    new ModelMBeanNotificationInfo[] {
    });

  /** entry of a backup that holds its version and comment */
  private static final String BACKUP_MANIFEST_PATH = MuseProxyServerUtils.MANIFEST_PATH;

  private static final String GLOBAL_INFOBASE_UNAVAILABLE = "The Global InfoBase update service is not part of this build";

  private String name = null;
  /** path of the installed package, may hold variables such as ${MUSE_HOME} */
  private String packagePath = null;
  /** path of the backup directory, may hold variables such as ${MUSE_HOME} */
  private String backupDirectory = null;
  private int maxBackups = 0;
  private Scheduler scheduler = null;

  /**
   * Reads the updater settings from the given UPDATER element. A missing MOMENT gives a NEVER
   * schedule.
   */
  public Updater(Element updaterElement)
  {
    name = getChildValue(updaterElement, "NAME");
    packagePath = getChildValue(updaterElement, "PACKAGE");
    backupDirectory = getChildValue(updaterElement, "BACKUP_DIRECTORY");
    String maxBackupsString = getChildValue(updaterElement, "MAX_BACKUP_INDEX");
    if (maxBackupsString != null)
    {
      try
      {
        maxBackups = Integer.parseInt(maxBackupsString);
      }
      catch (NumberFormatException e)
      {
        MuseProxy.log(ICELog.ERROR, this, "Updater " + name + ": MAX_BACKUP_INDEX is not a number: " + maxBackupsString);
      }
    }

    int type = Scheduler.NEVER;
    HashMap<Integer, Integer> moment = new HashMap<Integer, Integer>();
    Element momentElement = getChild(updaterElement, "MOMENT");
    if (momentElement != null)
    {
      Integer value = getChildInteger(momentElement, "TYPE");
      if (value != null) type = value;
      putMomentField(moment, Calendar.YEAR, getChildInteger(momentElement, "YEAR"));
      putMomentField(moment, Calendar.MONTH, getChildInteger(momentElement, "MONTH"));
      putMomentField(moment, Calendar.DAY_OF_MONTH, getChildInteger(momentElement, "DAY_OF_MONTH"));
      putMomentField(moment, Calendar.DAY_OF_WEEK, getChildInteger(momentElement, "DAY_OF_WEEK"));
      putMomentField(moment, Calendar.HOUR_OF_DAY, getChildInteger(momentElement, "HOUR_OF_DAY"));
      putMomentField(moment, Calendar.MINUTE, getChildInteger(momentElement, "MINUTE"));
    }
    scheduler = new Scheduler(type, moment);
  } //~constructor

  public String getName()
  {
    return name;
  }

  public Scheduler getScheduler()
  {
    return scheduler;
  }

  /**
   * Returns the path as configured, with its variables unresolved.
   */
  public String getBackupDirectory()
  {
    return backupDirectory;
  }

  public int getMaxBackups()
  {
    return maxBackups;
  }

  public void setMaxBackups(int maxBackups)
  {
    this.maxBackups = maxBackups;
  }

  /**
   * Accepts the backup files of this package: "&lt;name&gt;.&lt;timestamp&gt;.bak".
   */
  public FilenameFilter getFilenameFilter()
  {
    return new FilenameFilter()
    {
      public boolean accept(File dir, String fileName)
      {
        return fileName.startsWith(name + ".") && fileName.endsWith(".bak");
      }
    };
  } //~getFilenameFilter

  /**
   * Updates the package from the Global InfoBase. That service is not part of this build, so the
   * package is left as it is and an "ERR: " message is returned (and logged, for scheduled runs).
   */
  public String updatePackage(boolean checkVersion)
  {
    String message = "ERR: " + GLOBAL_INFOBASE_UNAVAILABLE + "; the \"" + name + "\" package was not updated.";
    MuseProxy.log(ICELog.ERROR, this, message);
    return message;
  } //~updatePackage

  /**
   * Returns the version of the package on the Global InfoBase, or null with the reason appended to
   * errorBuilder. That service is not part of this build, so it always gives null.
   */
  public String getGlobalPackageVersion(StringBuilder errorBuilder)
  {
    errorBuilder.append(GLOBAL_INFOBASE_UNAVAILABLE + "; the version of the \"" + name + "\" package cannot be read.");
    return null;
  } //~getGlobalPackageVersion

  /**
   * Copies the given package (null: the installed package) into a new backup file that also holds
   * the package version and the comment. Then the oldest backups above the maximum are deleted
   * (a maximum of 0 or less keeps all). Returns the messages joined with '|'; failures start
   * with "ERR: ".
   */
  public String backupPackage(File packageFile, String comment)
  {
    if (packageFile == null)
    {
      packageFile = new File(ICEConfiguration.resolveVariables(packagePath));
    }
    if (!packageFile.isFile())
    {
      return "ERR: The package " + packageFile.getPath() + " does not exist, no backup was created.";
    }
    File backupDir = new File(ICEConfiguration.resolveVariables(backupDirectory));
    if (!backupDir.isDirectory() && !backupDir.mkdirs())
    {
      return "ERR: The backup directory " + backupDir.getPath() + " cannot be created.";
    }

    File backupFile = new File(backupDir, name + "." + System.currentTimeMillis() + ".bak");
    try
    {
      String version = getPackageVersion(packageFile);
      JarFile packageJar = new JarFile(packageFile);
      JarOutputStream out = new JarOutputStream(Files.newOutputStream(backupFile.toPath()));
      try
      {
        // every entry but the old backup manifest is copied as it is
        Enumeration<JarEntry> entries = packageJar.entries();
        while (entries.hasMoreElements())
        {
          JarEntry entry = entries.nextElement();
          if (BACKUP_MANIFEST_PATH.equals(entry.getName())) continue;
          out.putNextEntry(new JarEntry(entry.getName()));
          InputStream in = packageJar.getInputStream(entry);
          try
          {
            copy(in, out);
          }
          finally
          {
            in.close();
          }
          out.closeEntry();
        }
        out.putNextEntry(new JarEntry(BACKUP_MANIFEST_PATH));
        out.write(backupManifest(version, comment).getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
      finally
      {
        out.close();
        packageJar.close();
      }
    }
    catch (IOException e)
    {
      backupFile.delete();
      MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
      return "ERR: The backup of " + packageFile.getPath() + " failed: " + e.getMessage();
    }

    StringBuilder message = new StringBuilder(backupFile.getName() + " was successfully created.");
    if (maxBackups > 0)
    {
      String[] backups = backupDir.list(getFilenameFilter());
      // the timestamps have the same length, so the names sort oldest first
      Arrays.sort(backups);
      for (int i = 0; i < backups.length - maxBackups; i++)
      {
        if (new File(backupDir, backups[i]).delete())
        {
          message.append("|" + backups[i] + " was deleted.");
        }
        else
        {
          message.append("|ERR: " + backups[i] + " cannot be deleted.");
        }
      }
    }
    return message.toString();
  } //~backupPackage

  /**
   * Puts the given backup file (a name in the backup directory) in place of the installed
   * package. The new package is used after a restart of the proxy.
   */
  public void restore(String fileName) throws IOException
  {
    File backupFile = new File(ICEConfiguration.resolveVariables(backupDirectory), fileName);
    if (!backupFile.isFile())
    {
      throw new IOException("The backup file " + backupFile.getPath() + " does not exist.");
    }
    Files.copy(backupFile.toPath(), new File(ICEConfiguration.resolveVariables(packagePath)).toPath(), StandardCopyOption.REPLACE_EXISTING);
    MuseProxy.log(ICELog.NOTICE, this, "Updater " + name + ": " + fileName + " was restored.");
  } //~restore

  /**
   * Writes the settings that can change at run time (the backups maximum and the schedule) into
   * the UPDATER element of the document that has this updater's name.
   */
  public void save(Document document)
  {
    NodeList updaterElements = document.getElementsByTagName("UPDATER");
    for (int i = 0; i < updaterElements.getLength(); i++)
    {
      Element updaterElement = (Element) updaterElements.item(i);
      if (!name.equals(getChildValue(updaterElement, "NAME"))) continue;

      setChildValue(updaterElement, "MAX_BACKUP_INDEX", "" + maxBackups);
      Element momentElement = getChild(updaterElement, "MOMENT");
      if (momentElement == null)
      {
        momentElement = document.createElement("MOMENT");
        updaterElement.appendChild(momentElement);
      }
      setChildValue(momentElement, "TYPE", "" + scheduler.getType());
      setChildValue(momentElement, "YEAR", "" + scheduler.getYear());
      setChildValue(momentElement, "MONTH", "" + scheduler.getMonth());
      setChildValue(momentElement, "DAY_OF_MONTH", "" + scheduler.getDayOfMonth());
      setChildValue(momentElement, "DAY_OF_WEEK", "" + scheduler.getDayOfWeek());
      setChildValue(momentElement, "HOUR_OF_DAY", "" + scheduler.getHour());
      setChildValue(momentElement, "MINUTE", "" + scheduler.getMinute());
      return;
    }
  } //~save

  public String toString()
  {
    return "Updater[name=" + name + ", package=" + packagePath + ", backupDirectory=" + backupDirectory +
           ", maxBackups=" + maxBackups + ", scheduleType=" + scheduler.getType() + "]";
  }

  //
  // private methods
  //

  /**
   * The version of a package, read from its own META-INF/journal.txt (empty when it has none).
   */
  private String getPackageVersion(File packageFile) throws IOException
  {
    // no parent loader, so only the package's own journal is found
    URLClassLoader classLoader = new URLClassLoader(new URL[] { packageFile.toURI().toURL() }, null);
    try
    {
      return MuseProxyServerUtils.getJarVersion(classLoader, packageFile.getPath());
    }
    finally
    {
      classLoader.close();
    }
  }

  private static String backupManifest(String version, String comment)
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MANIFEST>\n  <VERSION>" + escapeXml(version) +
           "</VERSION>\n  <COMMENT>" + escapeXml(comment == null ? "" : comment) + "</COMMENT>\n</MANIFEST>\n";
  }

  private static String escapeXml(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, read);
    }
  }

  private static Element getChild(Element parent, String childName)
  {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node.getNodeType() == Node.ELEMENT_NODE && childName.equals(node.getNodeName()))
      {
        return (Element) node;
      }
    }
    return null;
  }

  /**
   * The trimmed text of the named child element, or null when there is no such child.
   */
  private static String getChildValue(Element parent, String childName)
  {
    Element child = getChild(parent, childName);
    return (child == null) ? null : child.getTextContent().trim();
  }

  private Integer getChildInteger(Element parent, String childName)
  {
    String value = getChildValue(parent, childName);
    if (value == null || value.length() == 0) return null;
    try
    {
      return Integer.valueOf(value);
    }
    catch (NumberFormatException e)
    {
      MuseProxy.log(ICELog.ERROR, this, "Updater " + name + ": MOMENT/" + childName + " is not a number: " + value);
      return null;
    }
  }

  private static void putMomentField(HashMap<Integer, Integer> moment, int field, Integer value)
  {
    if (value != null) moment.put(field, value);
  }

  private static void setChildValue(Element parent, String childName, String value)
  {
    Element child = getChild(parent, childName);
    if (child == null)
    {
      child = parent.getOwnerDocument().createElement(childName);
      parent.appendChild(child);
    }
    child.setTextContent(value);
  }
} //~Updater
