/*
 * Manages a product's entries in a Unix-style init services script, along with the system files
 * that start that script at boot. Enabling a service rewrites every line containing its key to
 * "key=1", and disabling rewrites it to "key=0". Install and uninstall also add or remove the
 * script's base name on the TARGETS lines of the init.d depend files, and install points start and
 * stop symlinks in each run-level directory at the script. Every file path and link name is a
 * static field shared by all instances, so the paths and setRcFiles must be set before any
 * install, uninstall or cleanup runs. Before the first install, prepareServiceInstall builds the
 * script from a bundled template, and upgradeRcMuseFile rebuilds it from that template while
 * keeping each service's previous status.
 */
package com.soldetix.muse.install.ismp;

import com.soldetix.muse.install.ismp.beans.InstallServicesPanel;
import com.soldetix.muse.install.ismp.beans.ProductInstalledCondition;
import com.soldetix.muse.install.ismp.beans.UninstallServicesPanel;
import com.installshield.util.FileUtils;
import com.installshield.wizard.WizardBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * @exclude
 */
public class MuseServiceNonWindows extends MuseService
{
  /**
   * Key that marks this service inside the services script; a line containing this key followed by
   * "=1" counts as enabled.
   */
  public String nonWindowsIdentifier = "";

  /**
   * Path of the older services script; the prepare and cleanup steps delete it, and
   * detectServerStatus reads it only when the newer script is absent.
   */
  public static String 	nonWindowsServicesFileName 					= "";
  /**
   * Path of the services script that is read, rewritten and linked from the rc directories;
   * install compares canonical link targets against this exact string.
   */
  public static String  nonWindowsServicesFileNameNew 				= "";
  /**
   * Path written as the target of each new run-level symlink, separate from the path used for
   * canonical-path matching.
   */
  public static String  nonWindowsServicesFileNameNewLink 			= "";
  public static String  nonWindowsServicesLauncherFileName 			= "";
  public static String  nonWindowsServicesStopperFileName  			= "";
  /**
   * Resource path of the bundled template, passed through Util.getShortPath and loaded via the
   * wizard services.
   */
  public static String  nonWindowsServicesLocalFileName 			= "";
  public static String  nonWindowsServicesLauncherAtBuildFileName 	= "";
  public static String  nonWindowsServicesStopperAtBuildFileName 	= "";

  public static String  inittabFileLocation = "/etc/inittab";
  /**
   * Dependency files whose "TARGETS = " lines list the script's base name; both are skipped when
   * they do not exist.
   */
  public static String  dependStartFileName = "/etc/init.d/.depend.start";
  public static String  dependStopFileName  = "/etc/init.d/.depend.stop";

  /**
   * Six link names assigned only by setRcFiles; they stay null until it runs, so install and
   * cleanup need it called first.
   */
  private static String rcMuseStartLinkName;
  private static String rcNewMuseStartLinkName;
  private static String museStartLinkName;
  private static String rcMuseStopLinkName;
  private static String rcNewMuseStopLinkName;
  private static String museStopLinkName;
  
  /**
   * Chooses which of the two sets of link names setRcFiles assigns.
   */
  public static enum ProductService
  { 
    muse, proxy
  }


  public MuseServiceNonWindows (WizardBean serviceBean,
                                String serviceName,
                                String serviceUID,
                                int defaultStatus,
                                String identifier)
  {
    super(serviceBean, serviceName, serviceUID, defaultStatus);

    nonWindowsIdentifier = identifier;
  }

  /**
   * Sets serverStatus true only when one script contains key=1 and ProductInstalledCondition
   * reports the UID as installed; when the key is enabled but the product is not installed, it
   * sets a warning instead and leaves the status false.
   */
  public void detectServerStatus ()
  {
    serverStatus = false;
    ProductInstalledCondition pc = new ProductInstalledCondition();
    pc.setWizardBean(wizardBean);
    boolean isInstalledAsProduct = pc.isInstalled(UID);
    try
    {
      File nonWindowsServicesFile = null;
      File nonWindowsServicesFileNonWeb = new File(wizardBean.getServices().resolveString(nonWindowsServicesFileName));
      if (nonWindowsServicesFileNonWeb.exists()) nonWindowsServicesFile = nonWindowsServicesFileNonWeb;
      File nonWindowsServicesFileWeb = new File(wizardBean.getServices().resolveString(nonWindowsServicesFileNameNew));
      // Checked after the older script, so the newer script wins when both files exist; when
      // neither exists the method returns with the status still false.
      if (nonWindowsServicesFileWeb.exists()) nonWindowsServicesFile = nonWindowsServicesFileWeb;
      if (nonWindowsServicesFile == null) return;
      RandomAccessFile raf = new RandomAccessFile(nonWindowsServicesFile,"r");
      String line = null;
      // For identifier "X" the search string is "X=1", matched anywhere in a line; the first
      // matching line ends the scan.
      String srv = nonWindowsIdentifier + "=1";
      while ((line = raf.readLine()) != null)
      {
        if (line.indexOf(srv) == -1) continue;

        if (isInstalledAsProduct) 
          serverStatus = true;
        else
          warning = name + " is installed as a service, but not as a product.";

        break;
      }
      raf.close();
    }
    catch (Exception e)
    {
      // Any read failure is reported as a warning, and serverStatus keeps the false value set at
      // the start.
      Util.processException(wizardBean.getServices(),wizardBean,e,"wrn");
    }
  }

  /**
   * Rewrites the script to enable this key, then registers the script in both depend files and
   * repairs the start and stop links in every run level; a failure at any step skips the steps
   * after it.
   */
  protected void installService ()
  {
    String identifier = nonWindowsIdentifier + "=";
    String idNotSet   = nonWindowsIdentifier + "=1";
    String comment    = "echo Done.";

    try
    {
      File fileRcMuse = new File(nonWindowsServicesFileNameNew);
      File tempFile   = new File(FileUtils.createTempFile());
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));

      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileRcMuse)));
      String line = null;
      boolean newLineNotFirst = false;
      boolean actionLastTime  = false;

      //we read line by line the services file and we write in the output stream
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileRcMuse)));
    
      while ((line = reader.readLine()) != null) 
      {
        // Blank lines and "echo Done." lines are only recorded here, so a run of blanks becomes
        // one empty line and the end marker can be written once at the end.
        if ((line.trim().equals("")) || (line.equals(comment))) 
        {
          actionLastTime = true;
          continue;
        }
                
        // Trace for "A", "", "", "B": A is written with no prefix, the two blanks set the flag,
        // and B gets one separator from the flag and one as a normal separator, giving A, an empty
        // line, then B.
        if (actionLastTime) 
        {
          actionLastTime = false;

          //keep one empty line in place of the skipped ones
          writer.write(Util.LINE_SEPARATOR);
        }

        // A separator goes before every line except the first, so the output has no trailing
        // separator until the end marker is added.
        if (!newLineNotFirst) newLineNotFirst = true; 
        else
        {
          //write new line regardless of the recorded service
          writer.write(Util.LINE_SEPARATOR);
        }
        
        // Any line containing "key=" is replaced whole, so text after the value on that line is
        // dropped.
        int pos = line.indexOf(identifier);   
        if (pos != -1) 
        {
          //is installed = 1
          writer.write(idNotSet);
        }
        else 
        {
          //other services untouched 
          writer.write(line.toCharArray());
        }
      }


      //write reserved line
      writer.write(Util.LINE_SEPARATOR);
      // The end marker always becomes the last line, preceded by one separator.
      writer.write(comment);

      reader.close();

      writer.flush();
      writer.close();

      Util.copyFile(wizardBean.getServices(),wizardBean,tempFile,fileRcMuse,true);
      Util.setFileExecutable(wizardBean.getServices(),wizardBean,fileRcMuse);

      addServiceToDependFile(dependStartFileName);
      addServiceToDependFile(dependStopFileName);

      // For each start level, removes the old-style link, the new-style link, and any other entry
      // that resolves to the script under a name other than the default one. If a default-named
      // entry resolving to the script starts with "S", it is kept and no link is created.
      for (int i = 0; i < startRunLevels.length; i++)
      {
        String linkDirPathS = getRcMuseLinkPath(startRunLevels[i]);
        if (linkDirPathS == null) continue;
        File linkDir = new File(linkDirPathS);
        File[] links = linkDir.listFiles();
        boolean linkStartExists = false;                
        if (links != null)
        {
          for (int j = links.length - 1; j >= 0 ; j--)
          {
            File testLink = links[j];
            boolean isLinkToMuseProxy = false;
            // getCanonicalPath follows symlinks, so only an entry that ends at the script path
            // compares equal here.
            isLinkToMuseProxy = testLink.getCanonicalPath().equals(nonWindowsServicesFileNameNew);
            String linkName = testLink.getName();
            //delete old file name setting
            if (linkName.equals(rcMuseStartLinkName))
              testLink.delete();
            else
              //delete another link already existing for the services file
              if (linkName.equals(rcNewMuseStartLinkName))
                testLink.delete();
              else
                //delete another link already existing for the services file (existing link is not the default name) 
                if (isLinkToMuseProxy && !linkName.equals(museStartLinkName))
                  testLink.delete();
                else
                  if (isLinkToMuseProxy && linkName.startsWith("S"))
                  {
                    //start default exists 
                    linkStartExists = true;
                  }
          }
        }      
        if (!linkStartExists)
        {
          // A link is created only if nothing already exists under the default name in that
          // directory, even when that entry points elsewhere.
          File rcMuseProxyLink = new File(linkDirPathS + File.separator + museStartLinkName);
          if (!rcMuseProxyLink.exists())
            try
            {
              // The symlink is made by running "ln -s" through /bin/sh, with the link-target path
              // and the full link path joined into one command string.
              Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","/bin/ln -s " + nonWindowsServicesFileNameNewLink + " " + linkDirPathS + File.separator + museStartLinkName});
            }
            catch (Exception e)
            {
              Util.processException(wizardBean.getServices(),wizardBean,e,"err");
            }
        }
      }

      // Same scan as the start loop, but for stop levels, using the stop names and the "K" prefix.
      for (int i = 0; i < stopRunLevels.length; i++)
      {
        String linkDirPathS = getRcMuseLinkPath(stopRunLevels[i]);
        if (linkDirPathS == null) continue;
        File linkDir = new File(linkDirPathS);
        File[] links = linkDir.listFiles();
        boolean linkStopExists = false;                
        if (links != null)
        {
          for (int j = links.length - 1; j >= 0 ; j--)
          {
            File testLink = links[j];
            boolean isLinkToMuseProxy = false;
            isLinkToMuseProxy = testLink.getCanonicalPath().equals(nonWindowsServicesFileNameNew);          
            String linkName = testLink.getName();
            //delete old file name setting
            if (linkName.equals(rcMuseStopLinkName))
              testLink.delete();
            else
              //delete another link already existing for the services file
              if (linkName.equals(rcNewMuseStopLinkName))
                testLink.delete();
              else
                //delete another link already existing for the services file (existing link is not the default name) 
                if (isLinkToMuseProxy && !linkName.equals(museStopLinkName))
                  testLink.delete();
                else
                  if (isLinkToMuseProxy && linkName.startsWith("K"))
                  {
                    //stop default exists 
                    linkStopExists = true;
                  }
          }
        }      
        if (!linkStopExists)
        {
          File rcMuseProxyLink = new File(linkDirPathS + File.separator + museStopLinkName);
          if (!rcMuseProxyLink.exists())
            try
            {
              Runtime.getRuntime().exec(new String[]{"/bin/sh","-c","/bin/ln -s " + nonWindowsServicesFileNameNewLink + " " + linkDirPathS + File.separator + museStopLinkName});
            }
            catch (Exception e)
            {
              Util.processException(wizardBean.getServices(),wizardBean,e,"err");
            }
        }
      }


    } catch (Exception e)
    {
      Util.processException(wizardBean.getServices(),wizardBean,e,"err");
      // The exception is logged with the service name so the failed install appears in the wizard
      // log.
      Util.logEvent(wizardBean.getServices(),wizardBean,"err","\"" + name + "\" service was not successfully installed",e);
    }
  }

  /**
   * Rewrites every line containing "key=" to "key=0" and removes the script from both depend
   * files. Unlike install, it keeps blank lines and the end marker as they are, and it leaves the
   * run-level links alone.
   */
  protected void uninstallService ()
  {
    String identifier = nonWindowsIdentifier + "=";
    String idSet   = nonWindowsIdentifier + "=0";

    try
    {
      //read lines from the services file
      File fileRcMuse = new File(nonWindowsServicesFileNameNew);
      File tempFile   = new File(FileUtils.createTempFile());
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));

      BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileRcMuse)));
      String line = null;
      boolean newLineNotFirst = false;
      while ((line = reader.readLine()) != null) 
      {
        // Separators go between lines only, so the line count and order match the input file.
        if (!newLineNotFirst) newLineNotFirst = true;
        else
        {
          //write new line regardless of the recorded service
          writer.write(Util.LINE_SEPARATOR);
        }
        int pos = line.indexOf(identifier);   
        if (pos != -1) 
        {
          //is installed = 0
          writer.write(idSet);
        }
        else 
        {
          //other services untouched 
          writer.write(line.toCharArray());
        }
      }

      reader.close();
      writer.flush();
      writer.close();

      Util.copyFile(wizardBean.getServices(),wizardBean,tempFile,fileRcMuse,true);
      Util.setFileExecutable(wizardBean.getServices(),wizardBean,fileRcMuse);

      // The start file is edited before the stop file; if the start edit throws, the stop file is
      // not changed.
      removeServiceFromDependFile(dependStartFileName);
      removeServiceFromDependFile(dependStopFileName);
    } catch (Exception e)
    {
      Util.processException(wizardBean.getServices(),wizardBean,e,"err");
      Util.logEvent(wizardBean.getServices(),wizardBean,"err","\"" + name + "\" service was not successfully uninstalled",e);
    }
  }

  /**
   * Deletes the launcher, the stopper and the older script, then copies the bundled template to
   * the newer script path. It then rewrites that copy so the PATH setup, MUSE_HOME and OWNER_USER
   * lines match this machine and install location.
   */
  public static void prepareServiceInstall (WizardBean wizardBean)
  {
    try
    {
      BufferedReader reader = null;
      BufferedWriter writer = null;
      String line = null;
      File tempFile = null;

      File nonWindowsServicesFileNew = new File(nonWindowsServicesFileNameNew);
      File nonWindowsServicesFile = new File(nonWindowsServicesFileName);

      File nonWindowsServicesLauncherFile = new File(nonWindowsServicesLauncherFileName);
      File nonWindowsServicesStopperFile = new File(nonWindowsServicesStopperFileName);

      //delete the old service files if they exist

      if (nonWindowsServicesLauncherFile.exists()) nonWindowsServicesLauncherFile.delete();
      if (nonWindowsServicesStopperFile.exists()) nonWindowsServicesStopperFile.delete();
      if (nonWindowsServicesFile.exists()) nonWindowsServicesFile.delete();  
      
      //create local temp file from the bundled services template
      
      tempFile = new File(FileUtils.createTempFile(wizardBean.getServices().getResource(Util.getShortPath(nonWindowsServicesLocalFileName))));
      
      //copy the template to the services file
      nonWindowsServicesFileNew.getParentFile().mkdirs();
      // The parent directories are created first so the copy can land on a fresh install path.
      Util.copyFile(wizardBean.getServices(),wizardBean,tempFile,nonWindowsServicesFileNew,true);
      Util.setFileExecutable(wizardBean.getServices(),wizardBean,nonWindowsServicesFileNew);

      //modify lines
      tempFile = new File(FileUtils.createTempFile());

      //read from the services file
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(nonWindowsServicesFileNew)));

      //write in a temp file
      writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));

      //identifier for PATH line
      String identifierPath         = "export PATH";
      String identifierOriginalPath = "PATH=";
      String originalPathSeparator  = System.getProperty("path.separator");
      String originalJavaHome       = System.getProperty("java.home"); 
      String originalJavaPath       = originalJavaHome + "/bin";
      originalJavaPath              = Util.convertPath(originalJavaPath);
      // With java.home "/opt/jre" and separator ":", this becomes "PATH=", then the convertPath
      // form of "/opt/jre/bin", then ":$PATH".
      String exportPathLine         = identifierOriginalPath + originalJavaPath + originalPathSeparator + "$PATH";

      //identifier for MUSE_HOME line
      String identifierMuse       = "MUSE_HOME=";
      // The install directory comes from the wizard property absoluteInstallLocation, resolved
      // through the wizard services.
      String museHome             = wizardBean.getServices().resolveString("$P(absoluteInstallLocation)");
      String exportMuseHomeLine   = identifierMuse + museHome; 

      //identifier for owner user 
      String identifierOwner = "OWNER_USER=";

      //search for owner
      String ownerUser = "";
      // The owner of the install directory is taken from the "ls -ld" listing, where it is the
      // third field.
      String[] getUserCommand = new String[]{"/bin/ls","-ld",museHome};
      java.lang.Process process = Runtime.getRuntime().exec(getUserCommand);
      BufferedReader procReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String procInput = procReader.readLine();
      int enterPos = -1;
      boolean isLetter = false;
      boolean isLetterFollowedBySpace = false;
      if (procInput != null)
        enterPos = procInput.indexOf(' ');
      // Trace for "drwxr-xr-x 2 root root ...": the first space is after the mode, the loop stops
      // at the space after the link count, and the substring up to the next space is "root". If
      // the command gives no output or no space, ownerUser stays empty.
      if (enterPos > 0)
      {
        int len = procInput.length();
        for (;enterPos < len;)
        {
          enterPos++;
          char ch = procInput.charAt(enterPos);
          if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || 
              (ch >= '0' && ch <= '9'))
          {
            isLetter = true;
          }
          if (ch == ' ' && isLetter)
          {
            isLetterFollowedBySpace = true;
          }
          if (isLetterFollowedBySpace) break;
        }
          
        int separatorAfterOwner = procInput.indexOf(' ', enterPos + 1);
        ownerUser = procInput.substring(enterPos + 1, separatorAfterOwner);
      } 

      //start write process
      boolean writeNewLine = false;
      while ((line = reader.readLine()) != null)
      {
        String trimmedLine = line.trim();
        // Existing PATH and "export PATH" lines are dropped because fresh ones are written in
        // place of the MUSE_HOME line.
        if (trimmedLine.startsWith(identifierOriginalPath) || trimmedLine.startsWith(identifierPath))
        {
          continue;
        } 

        // The MUSE_HOME line is replaced by three lines, each with a leading separator, and the
        // flag is set so that the following lines are also separated.
        if (trimmedLine.startsWith(identifierMuse))
        {
          writeNewLine = true;
          writer.write(Util.LINE_SEPARATOR + exportPathLine);
          writer.write(Util.LINE_SEPARATOR + identifierPath);
          writer.write(Util.LINE_SEPARATOR + exportMuseHomeLine);
          continue;
        }
        // OWNER_USER keeps its position but gets the parsed owner; if parsing found nothing it
        // becomes a bare "OWNER_USER=".
        if (trimmedLine.startsWith(identifierOwner))
        {
          //set owner user
          writer.write(Util.LINE_SEPARATOR + identifierOwner + ownerUser);
          continue;
        }
        
        if (!writeNewLine) writeNewLine = true;
        else
        {
          //write new line regardless of the recorded service
          writer.write(Util.LINE_SEPARATOR);
        }

        writer.write(line);  
      }

      reader.close();
      writer.flush();
      writer.close();
  
      // Copies the rewritten temp file back over the script and marks the script executable.
      Util.copyFile(wizardBean.getServices(),wizardBean,tempFile,nonWindowsServicesFileNew,true);
      Util.setFileExecutable(wizardBean.getServices(),wizardBean,nonWindowsServicesFileNew);

    } catch (Exception e)
    {
      Util.processException(wizardBean.getServices(),wizardBean,e,"err");
    }
  }

  /**
   * Takes the text after the last "/" in the script path, so "/etc/init.d/svc" gives "svc". That
   * name is appended after a space to each "TARGETS = " line that does not already contain it, and
   * the whole file is rebuilt in memory and written back. When the file does not exist, nothing
   * happens.
   */
  public static void addServiceToDependFile(String filename) throws IOException
  {
    BufferedReader in = null;

    File dependFile = new File(filename);

    String addService = "";

    //trim service
    if (nonWindowsServicesFileNameNew != null && nonWindowsServicesFileNameNew.length() != 0)
    {
      addService = nonWindowsServicesFileNameNew.substring(nonWindowsServicesFileNameNew.lastIndexOf("/") + 1);
    }

    if (dependFile.exists())
    {
      in = new BufferedReader(new FileReader(filename));

      String inputLine = "";
      String inputText = "";

      while ((inputLine = in.readLine()) != null)
      {
        // The containment test keeps repeated installs from adding the name twice.
        if (inputLine.trim().startsWith("TARGETS = ") && inputLine.indexOf(addService) == -1)
        {
          inputText += inputLine + " " + addService + System.getProperty("line.separator");
        }
        else
        {
          inputText += inputLine + System.getProperty("line.separator");
        }
      }

      in.close();

      PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));

      out.write(inputText);
      out.close();

    }

  }

  /**
   * Removes the first occurrence of the script's base name from each "TARGETS = " line that
   * contains it and rewrites the file. The spaces around the name stay, so "TARGETS = a svc b"
   * becomes "TARGETS = a  b"; when the file does not exist, nothing happens.
   */
  public static void removeServiceFromDependFile(String filename) throws IOException
  {
    BufferedReader in = null;

    File dependFile = new File(filename);

    String removeService = "";

    //trim service
    if (nonWindowsServicesFileNameNew != null && nonWindowsServicesFileNameNew.length() != 0)
    {
      removeService = nonWindowsServicesFileNameNew.substring(nonWindowsServicesFileNameNew.lastIndexOf("/") + 1);
    }

    if (dependFile.exists())
    {
      in = new BufferedReader(new FileReader(filename));

      String inputLine = "";
      String inputText = "";

      while ((inputLine = in.readLine()) != null)
      {
        //delete service
        if (inputLine.trim().startsWith("TARGETS = ") && inputLine.indexOf(removeService) != -1)
        {
          inputText += inputLine.substring(0, inputLine.indexOf(removeService)) + inputLine.substring(inputLine.indexOf(removeService) + removeService.length()) + System.getProperty("line.separator");
        }
        else
        {
          inputText += inputLine + System.getProperty("line.separator");
        }
      }

      in.close();

      PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));

      out.write(inputText);
      out.close();

    }

  }
  

  /**
   * Scans the installed script for each known service key, recording its first matching line. It
   * then rebuilds the script from the bundled template, carrying each recorded status into the
   * template and appending the recorded lines of services the template does not list. A
   * "DO_START=0" line anywhere makes the method return without writing.
   */
  public static void upgradeRcMuseFile (WizardBean wizardBean) throws IOException
  {
    BufferedReader reader = null;
    BufferedWriter writer = null;
    String line = null;

    File tempFile = null;

    File rcMuseFile = new File(nonWindowsServicesFileNameNew);

    String endString = "echo Done.";
    
    //open the installed services file
    reader = new BufferedReader(new InputStreamReader(new FileInputStream(rcMuseFile)));
    
    tempFile = new File(FileUtils.createTempFile());

    //write in a temp file
    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));
    
    //we will check these services if they are installed, from the original services file
    ArrayList services = new ArrayList();
    try
    {
      // Keys taken from the install panel get "=" appended, while keys from the uninstall panel
      // are used as returned; in both panels the last key is registered as not present in the
      // template.
      if (wizardBean instanceof InstallServicesPanel)
      {
        InstallServicesPanel sp = (InstallServicesPanel)wizardBean;
        services.add(new MuseServiceData(sp.getICEServiceNonWindowsIdentifier() + "=",true));
        services.add(new MuseServiceData(sp.getHTTPServiceNonWindowsIdentifier() + "=",true));
        services.add(new MuseServiceData(sp.getApacheTomcatServiceNonWindowsIdentifier() + "=",true));
        services.add(new MuseServiceData(sp.getZ3950BridgeNonWindowsIdentifier() + "=",true));
        services.add(new MuseServiceData(sp.getMandarinBridgeNonWindowsIdentifier() + "=",false));
      }
    } catch (NoClassDefFoundError e)
    {
      //the class may be missing from this installer
    }
    try
    {
      if (wizardBean instanceof UninstallServicesPanel)
      {
        UninstallServicesPanel usp = (UninstallServicesPanel)wizardBean;
        services.add(new MuseServiceData(usp.getICEServiceNonWindowsIdentifier(),true));
        services.add(new MuseServiceData(usp.getHTTPServiceNonWindowsIdentifier(),true));
        services.add(new MuseServiceData(usp.getApacheTomcatServiceNonWindowsIdentifier(),true));
        services.add(new MuseServiceData(usp.getZ3950BridgeNonWindowsIdentifier(),true));
        services.add(new MuseServiceData(usp.getMandarinBridgeNonWindowsIdentifier(),false));
      }
    } catch (NoClassDefFoundError e)
    {
      //the class may be missing from this installer
    }
    int servicesNumber = services.size();
    int servicesEncountered = 0;
    
    //check services and their status in the services file
    while ((line = reader.readLine()) != null)
    {
      //nothing to upgrade when DO_START=0 is set
      if (line.indexOf("DO_START=0") != -1) return;
      
      //check all services
      for (int idx = 0; idx < servicesNumber;idx++)
      {
        MuseServiceData element = (MuseServiceData) services.get(idx);
        // Matching is by substring, and only the first line that contains a key is kept for that
        // key.
        if (line.indexOf(element.nonWindowsIdentifier) != -1)
        {
          //if a service is installed, set status as installed
          if (!element.isInstalled)
          {
            element.isInstalled = true;
            element.nonWindowsIdentifierLine = line;
            servicesEncountered++; 
          }
        }
      }
    }
    
    tempFile = new File(FileUtils.createTempFile(wizardBean.getServices().getResource(Util.getShortPath(nonWindowsServicesLocalFileName))));

    reader = new BufferedReader(new FileReader(tempFile));
    StringBuffer rcMuseText = new StringBuffer();
    
    while ((line = reader.readLine()) != null)
    { 
      //create a string buffer from template file
      rcMuseText.append(line);
      rcMuseText.append(Util.LINE_SEPARATOR);
    }
    
    //remove original end string 
    int lineSepLength = Util.LINE_SEPARATOR.length();
    int rcMuseTextLength = rcMuseText.length();
    if (rcMuseTextLength > lineSepLength)
    {
      rcMuseText.delete(rcMuseTextLength - lineSepLength, rcMuseTextLength - 1);
    }
    int posEndString = rcMuseText.lastIndexOf(endString);
    if (posEndString > 0)
    {
      rcMuseText.delete(posEndString, rcMuseText.length() - 1);
    }
    
    //put the status from services detected in the services file
    for (int idx = 0; idx < servicesNumber; idx++)
    {
      MuseServiceData element = (MuseServiceData) services.get(idx);
      // A found service that is not in the template gets its old line appended verbatim after the
      // template text.
      if (element.isInstalled && !element.isInRcMuseDefault)
      {
        //OK, the service was installed, but is not default in the services file (not in the template also), we add at the end
        rcMuseText.append(Util.LINE_SEPARATOR);
        rcMuseText.append(element.nonWindowsIdentifierLine);
      }
      else
      {
        int posIdentifier = rcMuseText.indexOf(element.nonWindowsIdentifier);
        if (posIdentifier != -1 && posIdentifier < rcMuseText.length() && element.nonWindowsIdentifierLine != null)
        {
          //default service (from template), will set if installed or not
          rcMuseText.setCharAt(posIdentifier + element.nonWindowsIdentifier.length(),
                               element.nonWindowsIdentifierLine.charAt(element.nonWindowsIdentifierLine.length() - 1));
        }
      } 
    }

    // The end marker is written back as the final line.
    rcMuseText.append(Util.LINE_SEPARATOR);
    rcMuseText.append(endString);

    //rewrite the services file based on the template file data and values detected in the previous file (user services)
    writer = new BufferedWriter(new FileWriter(rcMuseFile));
    writer.write(rcMuseText.toString());
    writer.close();
  }

  /**
   * Holds per-service upgrade data: the search key, the first script line found containing it,
   * whether it was found, and whether the template lists it.
   */
  static public class MuseServiceData
  {
    public String nonWindowsIdentifier;
    public String nonWindowsIdentifierLine;

    //is installed
    public boolean isInstalled = false;
    //the default state of this service in the installed services file
    public boolean isInRcMuseDefault = false;
    public MuseServiceData(String nonWindowsIdentifier,boolean isInRcMuseDefault)
    {
      this.nonWindowsIdentifier = nonWindowsIdentifier;
      this.isInRcMuseDefault = isInRcMuseDefault;
    }
  }
  
  /**
   * Deletes the older script, the launcher and the stopper, then removes the new-style start and
   * stop links in every listed run level. Default-named links are not removed here, and each
   * directory lookup may create the directory.
   */
  public static void cleanUpAfterServiceUninstall(WizardBean wizardBean)
  {
    try
    {
      File nonWindowsServicesFile = new File (nonWindowsServicesFileName);
      File nonWindowsServicesLauncherFile = new File(nonWindowsServicesLauncherFileName);
      File nonWindowsServicesStopperFile = new File(nonWindowsServicesStopperFileName);
      
      //removing old services file
      if (nonWindowsServicesFile.exists()) nonWindowsServicesFile.delete();
      //removing launcher and stopper files if they exist
      if (nonWindowsServicesLauncherFile.exists()) nonWindowsServicesLauncherFile.delete();
      if (nonWindowsServicesStopperFile.exists()) nonWindowsServicesStopperFile.delete();
      
      //remove the run level links
      for (int i = 0; i < startRunLevels.length; i++)
      {
        File rcStartLocalLink = new File(getRcMuseLinkPath(startRunLevels[i]) + File.separator + rcNewMuseStartLinkName);
        rcStartLocalLink.delete();
      }
      for (int i = 0; i < stopRunLevels.length; i++)
      {
        File rcStopLocalLink = new File(getRcMuseLinkPath(stopRunLevels[i]) + File.separator + rcNewMuseStopLinkName);
        rcStopLocalLink.delete();
      }
    } catch (Exception e)
    {
      Util.processException(wizardBean.getServices(),wizardBean,e,"err");
    }
  }
  
  /**
   * Holds the path from the most recent getRcMuseLinkPath call and is overwritten on every call.
   */
  public static String rcMuseLinkPath = null;
  /**
   * Start links ("S" names) go into levels 2 to 5, and stop links ("K" names) into levels 0, 1 and
   * 6.
   */
  static int[] startRunLevels = new int[] {2,3,4,5};
  static int[] stopRunLevels  = new int[] {0,1,6};
  static int parsedRunLevel = -1;
  
  /**
   * Computed on the first call, then reused for every later run level.
   */
  static String defaultPathToRcRunLevelDir = null;
  /**
   * On the first call, probes /etc/rcN.d for the run level given and switches to /etc/rc.d/rcN.d
   * if it is missing. For example, a first call with 2 and no /etc/rc2.d makes a later call with 3
   * return /etc/rc.d/rc3.d.
   */
  public static String getRcMuseLinkPath(int runLevel)
  {
    if (defaultPathToRcRunLevelDir == null) 
    {
      defaultPathToRcRunLevelDir = "/etc/rc";
      File rc2Path = new File(defaultPathToRcRunLevelDir + runLevel + ".d");
      if (!rc2Path.exists())
      {
        defaultPathToRcRunLevelDir = "/etc/rc.d/rc";
      }
    }
    rcMuseLinkPath = defaultPathToRcRunLevelDir + runLevel + ".d";
      
    File alocateRc = new File(rcMuseLinkPath);
    if (!alocateRc.exists())
    {
      // A missing directory is created, so the returned path is never null.
      alocateRc.mkdirs();
    }
    return rcMuseLinkPath;
  }

  /**
   * For each service, the "99" names are the old-style and new-style links that install deletes,
   * and the "S98" and "K02" names are the default links that install keeps or creates.
   */
  public static void setRcFiles(ProductService serviceName)
  {
    if (serviceName.equals(ProductService.muse))
    {
      rcMuseStartLinkName = "S99muse";
      rcNewMuseStartLinkName = "S99startMuseServices";
      museStartLinkName = "S98muse";

      rcMuseStopLinkName = "K99muse";
      rcNewMuseStopLinkName = "K99stopMuseServices";
      museStopLinkName = "K02muse";
    }
    else
      if (serviceName.equals(ProductService.proxy))
      {
        rcMuseStartLinkName = "S99museproxy";
        rcNewMuseStartLinkName = "S99startMuseProxyServices";
        museStartLinkName = "S98museproxy";

        rcMuseStopLinkName = "K99museproxy";
        rcNewMuseStopLinkName = "K99stopMuseProxyServices";
        museStopLinkName = "K02museproxy";
      }
  }
}
