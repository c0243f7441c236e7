/*
 * Runs when setup starts and also adds files when the installer is built. At run time it rewrites
 * the InstallShield registry files for a non-root user on a system other than Windows, moves
 * read-only log files into the home folder, and registers a String property editor. For install
 * runs it also creates empty shell login files and may record an options file, then executes
 * selected beans found directly under the wizard tree root. At build time it packages a run.inf
 * that names RunMuse as the start class, and copies a configured options file into the bootstrap
 * area.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.RunMuse;
import com.soldetix.muse.install.ismp.Util;
import com.installshield.archive.ArchiveWriter;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.wizard.StartupBean;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.commandline.GenerateOptionsRecord;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.PureJavaFileServiceImpl;

import java.beans.PropertyEditorManager;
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

/**
 * This class will be initialized when setup starts.
 */ 
public class StartupInitializerBean
	extends StartupBean {
    
    public void execute(Wizard wizard) {
	
	// Every later write to System.err goes into an in-memory buffer that is never read, so error
	// output stays hidden for the rest of the run.
	System.setErr(new PrintStream(new ByteArrayOutputStream()));

	String userHome = System.getProperty("user.home");

	try {
	    String owner;
	    // Only runs on a system other than Windows by a user other than root touch the two
	    // registry files under the home folder; any Throwable in this block is swallowed and setup
	    // goes on.
	    if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0) {
		owner = System.getProperty("user.name");
		if(!"root".equals(owner)) {
		    String vpdproperties  = userHome + File.separator + "InstallShield/Universal/common/Gen1/_vpddb/vpd.properties";
		    File vpdpropertiestmp = new File(vpdproperties+".tmp");

		    String vpdscript      = userHome + File.separator + "InstallShield/Universal/common/Gen1/_vpddb/vpd.script";
		    File vpdscripttmp     = new File(vpdscript+".tmp");

		    // Each file is copied to a .tmp sibling, the original is deleted, and the copy is
		    // written back under the original name, so both end up as files newly written by this
		    // process; if a source file is missing, copy throws here and nothing is deleted.
		    copy(vpdproperties,vpdpropertiestmp.getAbsolutePath());
		    copy(vpdscript,vpdscripttmp.getAbsolutePath());
		    		    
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
		    
		    copy(vpdpropertiestmp.getAbsolutePath(),vpdpropertiesFile_.getAbsolutePath());
		    copy(vpdscripttmp.getAbsolutePath(),vpdscriptFile_.getAbsolutePath());

		    vpdpropertiestmp.delete();
		    vpdscripttmp.delete();
		}
	    }
	} catch(Throwable t) {
	}        

	// if the product log or the wizard log file already exists and cannot be
	// overwritten by the current user, the file is moved to the user home folder
	
	boolean onExiting = false;

	try {

	    // A ServiceException leads to a retry after three seconds. For example, failures one and
	    // two bring tryCounter to 1 and 2, and the third failure brings it to 3, which is
	    // rethrown; that is three attempts in all before setup exits with status 1.
	    int tryCounter = 0;
	    while(true) {
		try {  
		    ProductService productService = null;
		    productService = (ProductService)wizard.getServices().getService("productService");

		    com.installshield.product.ProductTree productTree = Util.getProductTree(productService);

		    // A log file that exists but cannot be written by this user is pointed at a file of
		    // the same name in the home folder; a missing log file is left alone.
		    File log = new File(productTree.getLogFile());
		    if (log.exists() && !log.canWrite()) {
			System.out.println("Setting product log file to:"+userHome + File.separator+log.getName());
			productTree.setLogFile(userHome + File.separator+log.getName());            
		    }
		    
		    log = new File(wizard.getWizardLog().getLogOutput());
		    if (log.exists() && !log.canWrite()) {    
			System.out.println("Setting wizard log file to:"+userHome + File.separator+log.getName());
			wizard.getWizardLog().setLogOutput(userHome + File.separator+log.getName());
		    } 
		    
		    break;
		} catch(ServiceException e) {

		    tryCounter++;
		    
		    try {Thread.sleep(3000);} catch(InterruptedException ie) {}
		    
		    if(tryCounter > 2)
			throw new ServiceException(e);
		}
	    }
	
	} catch(ServiceException e) {

	    System.out.println("Setup has dicovered a missing or corrupted InstallShield properties file. This is an unrecoverable error and setup will now exit.");

	    // onExiting keeps the startup-script and options-record steps below from running after
	    // this failure.
	    onExiting = true;

	    wizard.exit(1);
	}

	try {
	    // Registers sun.beans.editors.StringEditor for String properties when the system class
	    // loader finds it; otherwise the exception is ignored and no editor is registered.
	    ClassLoader loader = ClassLoader.getSystemClassLoader();
	    Class editor = loader.loadClass("sun.beans.editors.StringEditor");
	    PropertyEditorManager.registerEditor(String.class, editor);
	} catch (Exception e) {}

	boolean uninstalling = false;
	if (wizard.getName().equals("Uninstall")) {
	    uninstalling = true;
	}

	// A wizard named Uninstall skips the login files and the options record.
	if (!uninstalling && !onExiting) {
	    
	    createStartupScripts(wizard,userHome);

	    String[] args = wizard.getCommandLineArgs();
	    boolean generateOptions = true;
	    boolean testConsole = false;

	    // Every argument is checked. Any -options-record turns off generation, and any -console or
	    // -silent sets testConsole.
	    for (int i = args.length - 1;  i >= 0; i--) {
		if (args[i].equalsIgnoreCase("-options-record")) {
		    generateOptions = false;
		}
		if ("-console".equalsIgnoreCase(args[i]) || 
		    "-silent".equalsIgnoreCase(args[i])) {
		    testConsole = true;
		}
	    }

	    // The record is written when a graphical mode is available, or without one only when
	    // -console or -silent was given, and never when -options-record was given; it goes to
	    // <home>/<productName>-options.txt.
	    boolean dumpOptions = Util.hasGraphicalMode();
	    if (!dumpOptions) {        
		dumpOptions = (!Util.hasGraphicalMode() && testConsole);
	    }
	    if (dumpOptions && generateOptions) {
		GenerateOptionsRecord gor = new GenerateOptionsRecord();
		gor.execute(wizard, new String[]{userHome+File.separator+RunMuse.productName+"-options.txt"});
	    }
	}

	// Holds the Class objects of the beans to run now; each add has its own catch, so a class that
	// fails to load only drops that bean.
	ArrayList wizardBeansToCall = new ArrayList();

	try {
	    wizardBeansToCall.add(TestJavaVersion.class);
	} catch(Throwable t) {
	}
	try {
	    wizardBeansToCall.add(GetVersionWizardBean.class);
	} catch(Throwable t) {
	}
	try {
	    wizardBeansToCall.add(FindJvmDllWizardBean.class);
	} catch(Throwable t) {
	}
	try {
	    wizardBeansToCall.add(InstallLocationFromVPDRegistry.class);
	} catch(Throwable t) {
	}
	try {
	    wizardBeansToCall.add(CalculateMuseInstallLocation.class);
	} catch(Throwable t) {
	}
	
	// Only direct children of the root are visited, in sibling order. A listed bean whose
	// conditions hold is executed with a null event, and a failure is logged as a warning without
	// stopping the walk. The first child is used before any null test, so the root must have a
	// child.
	WizardTree wt = wizard.getWizardTree();
	WizardBean wb = wt.getRoot();
	wb = wt.getFirstChild(wb);
	do {
	    if (wizardBeansToCall.contains(wb.getClass()) && wb.conditionsMet()) {
		try {
		    wb.execute(null);
		} catch(Throwable t) {
		    Util.processException(wizard.getServices(), this, t, "wrn");
		}
	    }
	    wb = wt.getNextSibling(wb);
	} while(wb != null);
	    
	Util.getWizardBeanInstance(wizard,StartupInitializerBean.class);
	try {
	    // Calls getInstalledICEVersion on the UpgradesPanel bean and discards the result; any
	    // Throwable from the lookup, cast or call is ignored.
	    WizardBean bean = Util.getWizardBeanInstance(wizard, UpgradesPanel.class);
	    UpgradesPanel up = (UpgradesPanel)bean;
	    up.getInstalledICEVersion();
	} catch(Throwable t) {
	}
    }
    
    /**
     * Makes RunMuse and FileUtils required classes of the installer and adds run.inf as a class
     * resource; a failure while writing run.inf is printed and the build goes on.
     */
    public void build(WizardBuilderSupport support) {

	Util.addRequiredClass(this, support, RunMuse.class.getName());
	Util.addRequiredClass(this, support, FileUtils.class.getName());
	
	try {
	    ArchiveWriter currentWriter = support.getWriter();
	    currentWriter.putClassResource(createRunInf(), "run.inf");
	} catch(Exception e) {
	    e.printStackTrace();
	}

	try {
	    String optionsFilePath =  support.getWizard().getServices().resolveString("$A(optionsFile)");

	    // The path counts as set only when it is non-null, non-empty, contains no ERROR and is not
	    // the unresolved placeholder itself.
	    if (optionsFilePath != null && optionsFilePath.indexOf("ERROR")<0 && optionsFilePath.length() > 0 &&
		!optionsFilePath.equals("$A(optionsFile)")) {

		PureJavaFileServiceImpl fs = new PureJavaFileServiceImpl();
		String ISMP_HOME = support.getWizard().getServices().resolveString("$A(ISMP_HOME)");
		
		// The copy keeps the short name from Util.getShortPath under
		// <ISMP_HOME>/distributables/bootstrap/options; an existing copy is deleted first, and a
		// failed delete or copy is ignored.
		String destForOptionFile = ISMP_HOME+
		    "/distributables"+
		    "/bootstrap"+ 
		    "/options"+ 
		    "/"+Util.getShortPath(optionsFilePath);

	    
		try {if (fs.fileExists(destForOptionFile)) fs.deleteFile(destForOptionFile);} catch(Exception ee) {}
		try {fs.copyFile(optionsFilePath, destForOptionFile, true);} catch(Exception ee) {}
	    }
	} catch(Exception eee) {
	}

    }

    /**
     * Attribute set shared by every script this bean creates; it is built on first use and then
     * reused.
     */
    FileAttributes startupScriptFileAttributes = null;
    
    public void createStartupScript(Wizard wizard, File scriptFile) {
	try {
	    // createNewFile returns true only when the file did not exist, so existing login files are
	    // never changed; new ones stay empty and get the cached attributes.
	    if (scriptFile.createNewFile()) {

		if (startupScriptFileAttributes==null) {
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
	} catch(IOException e) {
	    Util.processException(wizard.getServices(), this, e, "wrn");
	}
    }

    public void createStartupScripts(Wizard wizard, String user_home) {
	// .login is created whenever it is missing, whatever the state of the bash files.
	File cshellScriptFile = new File(user_home + File.separator+".login");
	createStartupScript(wizard,cshellScriptFile);

	File bashScriptFile1  = new File(user_home + File.separator+".bash_login");
	File bashScriptFile2  = new File(user_home + File.separator+".bash_profile");
	File bashScriptFile3  = new File(user_home + File.separator+".profile");
	
	// The bash files are created only when none of the three exists, and then all three are
	// created; for example, with only .profile present nothing is created.
	if (!bashScriptFile1.exists() && !bashScriptFile2.exists() && !bashScriptFile3.exists()) {
		createStartupScript(wizard,bashScriptFile1);
		createStartupScript(wizard,bashScriptFile2);
		createStartupScript(wizard,bashScriptFile3);
	} 
    }


    /**
     * Builds run.inf in memory as one START_CLASS line with the launcher class name, followed by a
     * blank line.
     */
    private InputStream createRunInf()
    {
	ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
	PrintWriter printwriter;
	(printwriter = new PrintWriter(bytearrayoutputstream)).println("START_CLASS: "+RunMuse.class.getName());
	printwriter.println();
	// The writer buffers its output, so without this flush the byte array could be empty.
	printwriter.flush();
	return new ByteArrayInputStream(bytearrayoutputstream.toByteArray());
    }

    /**
     * Copies byte by byte through buffered streams and replaces any existing destination; both
     * streams that were opened are closed in finally, and the IOException reaches the caller.
     */
    public static void copy(String from, String to) throws IOException
    {
  	InputStream in = null;
  	OutputStream out = null;
  	try {
  	    InputStream fis = new FileInputStream(from);
  	    in = new BufferedInputStream(fis);
  	    OutputStream fos = new FileOutputStream(to);
  	    out = new BufferedOutputStream(fos);
  	    while (true) {
  		int data = in.read();
  		if (data == -1)
  		    break;
  		out.write(data);
  	    }
  	} finally {
  	    if (in != null)
  		in.close();
  	    if (out != null)
  		out.close();
  	}
    }
    
}
