/*
 * Prepares the environment before the wizard's panels run. On non-Windows systems, for a user
 * other than root, it copies the two registry files under the user's InstallShield data directory
 * to temporary files, deletes the originals and copies the temporaries back. It then moves
 * unwritable product and wizard log files into the user's home, trying the product service up to
 * three times and exiting with code 1 if every attempt fails. For installs it creates shell
 * startup files and an options record, then runs selected top-level wizard beans ahead of time. At
 * build time it writes a run.inf naming RunMuse as the start class and copies an options file into
 * the bootstrap distributables.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.RunMuse;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.archive.ArchiveWriter;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.FileAttributes;
import com.installshield.wizard.StartupBean;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.commandline.GenerateOptionsRecord;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class StartupInitializerBean extends StartupBean {

  public void execute(Wizard wizard)
  {
    // Standard error is redirected into an in-memory buffer that nothing reads, so output written
    // to it afterwards does not reach the console.
    System.setErr(new PrintStream(new ByteArrayOutputStream()));

    //Create copy of vpd.properties and vpd.script 
    String userHome = System.getProperty("user.home");
    try
    { 
      // Runs only on non-Windows systems for a user other than root; any Throwable in this block
      // is swallowed.
      if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0)
      { 
        String owner = System.getProperty("user.name");
        if(!"root".equals(owner))
        { 

          String vpdproperties = userHome + File.separator + 
                  "InstallShield/Universal/common/Gen1/_vpddb/vpd.properties";
          File vpdpropertiestmp = new File(vpdproperties + ".tmp");

          String vpdscript = userHome + File.separator + 
                  "InstallShield/Universal/common/Gen1/_vpddb/vpd.script";
          File  vpdscripttmp = new File(vpdscript + ".tmp");

          // Copying to .tmp, deleting the original and copying back replaces each file with a
          // newly created one holding the same bytes.
          copy(vpdproperties, vpdpropertiestmp.getAbsolutePath());
          copy(vpdscript, vpdscripttmp.getAbsolutePath());

          // A garbage collection and a two-second pause separate the copy, delete and copy-back
          // steps.
          System.gc();
          Thread.sleep(2000);

          File vpdpropertiesFile = new File(vpdproperties);
          vpdpropertiesFile.delete();
          File vpdscriptFile = new File(vpdscript);
          vpdscriptFile.delete();

          System.gc();
          Thread.sleep(2000);

          File vpdpropertiesFile_ = new File(vpdproperties);
          File vpdscriptFile_ = new File(vpdscript);

          copy(vpdpropertiestmp.getAbsolutePath(), vpdpropertiesFile_.getAbsolutePath());
          copy(vpdscripttmp.getAbsolutePath(), vpdscriptFile_.getAbsolutePath());

          vpdpropertiestmp.delete();
          vpdscripttmp.delete();
        }
      }
    }
    catch (Throwable e) {}

    boolean onExiting = false;
    try
    {
      // Up to three attempts, each followed on failure by a three-second wait; the third
      // ServiceException is rethrown wrapped and ends the setup.
      int tryCounter = 0;
      while(true)
      {
        try
        {
          ProductService productService = (ProductService) wizard.getServices().getService("productService");
          ProductTree productTree = Util.getProductTree(productService);

          File log = new File(productTree.getLogFile());
          // An existing log that cannot be written is redirected to the same file name in the
          // user's home; for example, a read-only install.log becomes install.log under user.home.
          if (log.exists() && !log.canWrite())
          {
            System.out.println("Setting product log file to:" + userHome + File.separator + log.getName());
            productTree.setLogFile(userHome + File.separator + log.getName());
          }

          log = new File(wizard.getWizardLog().getLogOutput());
          if (log.exists() && !log.canWrite())
          {
            System.out.println("Setting wizard log file to:" + userHome + File.separator + log.getName());
            wizard.getWizardLog().setLogOutput(userHome + File.separator + log.getName());
          }

          break;
        }
        catch (ServiceException e)
        {
          tryCounter++;
          try
          {
            Thread.sleep(3000);  //wait 3 seconds before trying again
          }
          catch (InterruptedException ex1)
          {
          }
          if(tryCounter > 2)
          {
            throw new ServiceException(e);
          }
        }
      }
    }
    catch (ServiceException e)
    {
      System.out.println("Setup has dicovered a missing or corrupted InstallShield properties file. This is an unrecoverable error and setup will now exit.");
      // Keeps the startup scripts and options record from being created if exit returns.
      onExiting = true;
      wizard.exit(1);
    }

    try
    {
      // register the string property editor
      ClassLoader loader = ClassLoader.getSystemClassLoader();
      // Loaded by name from the system loader; any failure, such as the class being absent, is
      // ignored and the editor is not registered.
      Class editor = loader.loadClass("sun.beans.editors.StringEditor");
      java.beans.PropertyEditorManager.registerEditor(String.class, editor);
    }
    catch(Exception ex)
    {
    }

    boolean uninstalling = false;
    if(wizard.getName().equals("Uninstall"))
      uninstalling = true;
    
    // The Uninstall wizard and a run that is exiting skip both the startup scripts and the options
    // record.
    if(!uninstalling && !onExiting) 
    {
      createStartupScripts(wizard, userHome);
    
      // generate the options record file for the install
      String[] args = wizard.getCommandLineArgs ();
      boolean generateOptions = true;
      boolean testConsole = false;
      // Every argument is checked, ignoring case: -options-record turns generation off, and
      // -console or -silent marks a non-graphical run.
      for(int i=args.length-1; i>=0; i--)
      {
        if(args[i].equalsIgnoreCase("-options-record"))
          generateOptions = false;
        if("-console".equalsIgnoreCase(args[i]) || "-silent".equalsIgnoreCase(args[i]))
          testConsole = true;
      }
      
      // True when a graphical mode exists or a console or silent flag was given. The record is
      // written to the home directory under RunMuse.productName followed by -options.txt.
      if(Util.hasGraphicalMode() || (!Util.hasGraphicalMode() && testConsole))
      {
        if(generateOptions)
        {
          GenerateOptionsRecord gor = new GenerateOptionsRecord();
          gor.execute(wizard, new String[]{userHome + File.separator + RunMuse.productName + "-options.txt"});
      
        }
      }
    }
    
    // call these synchronization wizard beans
    ArrayList wizardBeansToCall = new ArrayList();
    // Each class is added in its own try, so a Throwable from one, such as a class that cannot be
    // loaded, still leaves the others in the list.
    try
    {
      wizardBeansToCall.add(com.soldetix.muse.install.ismp.beans.TestJavaVersion.class);
    }
    catch (Throwable e)
    {
    }
    
    try
    {
      wizardBeansToCall.add(com.soldetix.muse.install.ismp.beans.GetVersionWizardBean.class);
    }
    catch (Throwable e)
    {
    }
    
    try
    {
      wizardBeansToCall.add(com.soldetix.muse.install.ismp.beans.FindJvmDllWizardBean.class);
    }
    catch (Throwable e)
    {
    }
    
    try
    {
      wizardBeansToCall.add(com.soldetix.muse.install.ismp.beans.InstallLocationFromVPDRegistry.class);
    }
    catch (Throwable e)
    {
    }
    
    try
    {
      wizardBeansToCall.add(com.soldetix.muse.install.ismp.beans.CalculateMuseInstallLocation.class);
    }
    catch (Throwable e)
    {
    }
    
    // Walks only the direct children of the tree root, in sibling order. A listed bean runs with a
    // null event only when its conditions are met, and any Throwable it raises is logged as a
    // warning.
    WizardTree wt = wizard.getWizardTree();
//Get the root of the tree
    WizardBean wb = wt.getRoot();
//Get the first of the children of the root node
    wb = wt.getFirstChild(wb);
    do
    {
      if(wizardBeansToCall.contains(wb.getClass()) && wb.conditionsMet())
      {
        try
        {
          wb.execute(null);
        }
        catch (Throwable e)
        {
          Util.processException(wizard.getServices(), this, e, "wrn");
        }
      }
      wb = wt.getNextSibling(wb);
    }
    while (wb != null);

    Util.getWizardBeanInstance(wizard, StartupInitializerBean.class);

    try
    {
      // Asks the UpgradesPanel instance for the installed version during startup; any failure is
      // ignored.
      WizardBean bean = Util.getWizardBeanInstance(wizard, UpgradesPanel.class);
      UpgradesPanel up = (UpgradesPanel)bean;
      up.getInstalledICEVersion();
    }
    catch(Throwable ex)
    {
    }
  }

  public void build(WizardBuilderSupport support)
  {
    // Packs RunMuse and FileUtils, then a generated run.inf, into the installer archive; a failure
    // writing run.inf is only printed.
    Util.addRequiredClass(this, support, RunMuse.class.getName());
    Util.addRequiredClass(this, support, com.installshield.util.FileUtils.class.getName());
    // create a run.inf file to specify the main class to run
    try
    {
      ArchiveWriter currentWriter = support.getWriter();
      currentWriter.putClassResource(createRunInf(), "run.inf");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      // put the options file in the right place
      String optionsFilePath = support.getWizard().getServices().resolveString("$A(optionsFile)");
      // The options file is copied only when the variable resolves to a non-empty path that
      // contains no ERROR text and differs from the unresolved placeholder.
      if(optionsFilePath != null && optionsFilePath.indexOf("ERROR") < 0 && optionsFilePath.length()> 0 && !optionsFilePath.equals("$A(optionsFile)"))
      {
        PureJavaFileServiceImpl fs = new PureJavaFileServiceImpl();
        String ISMP_HOME = support.getWizard().getServices().resolveString("$A(ISMP_HOME)");
        // The copy keeps the source's short path under the bootstrap options folder of ISMP_HOME;
        // an existing file at that target is deleted first, and failures in either step are
        // ignored.
        String destForOptionFile = ISMP_HOME + "/distributables/bootstrap/options/" + Util.getShortPath(optionsFilePath);
        try
        {
          if(fs.fileExists(destForOptionFile))
          {
            fs.deleteFile(destForOptionFile);
          }
        }
        catch(Exception ex_throwable)
        {
        }
        try
        {
          fs.copyFile(optionsFilePath, destForOptionFile, true);
        }
        catch(Exception ex_throwable)
        {
        }
      }
    }
    catch(Exception ex_throwable)
    {
    }
  }

  /**
   * Built when the first script is created and reused for every later one.
   */
  FileAttributes startupScriptFileAttributes = null;
  
  public void createStartupScript(Wizard wizard, File scriptFile)
  {
    try
    {
      // Attributes are set only when the file did not exist and was just created empty; existing
      // files are left untouched.
      if (scriptFile.createNewFile())
      {
        if(startupScriptFileAttributes == null)
        {
          startupScriptFileAttributes = new FileAttributes();
          startupScriptFileAttributes.setAttributeState(4, true);
          startupScriptFileAttributes.setAttributeState(1, true);
          startupScriptFileAttributes.setAttributeState(2, true);
          startupScriptFileAttributes.setAttributeState(8, false);
          startupScriptFileAttributes.setAttributeState(16, false);
          startupScriptFileAttributes.setAttributeState(32, false);
          startupScriptFileAttributes.setAttributeState(64, false);
          startupScriptFileAttributes.setAttributeState(128, false);
          startupScriptFileAttributes.setAttributeState(256, false);
        }
        Util.setFileAttributes(wizard.getServices(), this, scriptFile, startupScriptFileAttributes);
      }
    }
    catch(IOException e)
    {
      Util.processException(wizard.getServices(), this, e, "wrn");
    }
  }

  public void createStartupScripts(Wizard wizard, String user_home)
  {
    // The .login file is created when absent, whatever the state of the Bash files.
    File cshellScriptFile = new File(user_home + File.separator + ".login");
    createStartupScript(wizard, cshellScriptFile);
    
    File bashScriptFile1 = new File(user_home + File.separator + ".bash_login");
    File bashScriptFile2 = new File(user_home + File.separator + ".bash_profile");
    File bashScriptFile3 = new File(user_home + File.separator + ".profile");
    
    //add only if there is no other Bash script file
    if(!bashScriptFile1.exists() && !bashScriptFile2.exists() && !bashScriptFile3.exists())
    {
      createStartupScript(wizard, bashScriptFile1);
      createStartupScript(wizard, bashScriptFile2);
      createStartupScript(wizard, bashScriptFile3);
    }
  }

  // Creates the run.inf file for us
  private InputStream createRunInf() {
    // The stream holds a single START_CLASS line naming RunMuse, followed by a blank line, and is
    // returned in memory for the archive writer.
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
    PrintWriter printwriter = new PrintWriter(bytearrayoutputstream);
    printwriter.println("START_CLASS: " + RunMuse.class.getName());
    printwriter.println();
    printwriter.flush();
    return new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
  }
  
  /**
   * Copies byte by byte through buffered streams, creating or truncating the target; both streams
   * are closed in finally, even when reading fails.
   */
  public static void copy(String from, String to) throws IOException
  {
    InputStream in = null;
    OutputStream out = null;
    
    try
    {
      InputStream inFile = new FileInputStream(from);
      in = new BufferedInputStream(inFile);

      OutputStream outFile = new FileOutputStream(to);
      out = new BufferedOutputStream(outFile);

      while (true)
      {
        int data = in.read();
        if (data == -1) break;
        out.write(data);
      }
    }
    finally
    {
      if (in!=null)
      {
        in.close();
      }
      if (out!=null)
      {
        out.close();
      }
    }
  }
  
}
