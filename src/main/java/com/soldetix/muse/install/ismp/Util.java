package com.soldetix.muse.install.ismp;

import com.soldetix.muse.install.utils.Imports;
import com.installshield.archive.ArchiveBuilderSupport;
import com.installshield.product.LegacySoftwareObject;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductTree;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.legacyregistry.LegacyGenericRegistryService;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.util.FileAttributes;
import com.installshield.util.FileUtils;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardTree;
import com.installshield.wizard.service.Service;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;
import com.installshield.wizard.service.file.FileService;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * This class holds all wizard shared functions like: <br>
 * - showMessage - displays a popup message <br>
 * - logEvent - logs a message for an action or error <br>
 * - addRequired* - adds classes, package, archive, etc to the wizard's archive at build time <br>
 * - extractFullPathStoredArchive - extracts an archive to the OS temp dir at installation time <br>
 * - copyFile  - copies a file. The destination file must not exists or "overwrite" must be true<br>
 * - setFileExecutable - sets the executable status of a file <br>
 * - get/setFileAttributes - gets or sets a file attributes <br>
 * - getProductTree - retrieves the wizard's product tree.<br>
 * - resetProductTree - resets the product tree<br>
 * - getService - retrieves a wizard service.<br>
 * - getInstallLocation - gets the current Muse install location from (highest) in product tree or registry<br>
 */
public class Util {

	private static ClassLoader customClassLoader		= null;
	private static Hashtable extractedArchivesHashtable	= new Hashtable();

	/**
	 * OS specific line separator
	 */
	public static String LINE_SEPARATOR	= "\n";

	static {
		try {
			LINE_SEPARATOR = System.getProperty("line.separator");
		}
		catch (Exception e) {}
	}

	/**
	 * The cached product tree
	 */
	private static ProductTree				productTree	= null;

	/**
	 * The map with the resolved services by name
	 */
	public static HashMap			services	= new HashMap();
	/**
	 * The cached installLocation
	 */
	private static String installLocation = null;
	
	// for debuging functions
	static HashMap					stack				= new HashMap();
	static HashMap					startTimes			= new HashMap();
	static HashMap					lastTimes			= new HashMap();
	static boolean					displayParent		= true;

	public static HashMap wizardBeans = null;

	private static int buildTime = -1;

	/**
	 * Shows a message using wizard's getUserInput <br>
	 * This is used for displaying a simple modal popup<br>
	 * The call will display a popup with one button ("Ok" in this case)
	 *  
	 * @param services 
	 * @param title
	 * @param message
	 */
	public static void showMessage(WizardServices services, String title, String message){
		String[] options = {"Ok"};

		// If the popup cannot be shown, the message goes to standard output instead.
		try {
			services.getUserInput(title, message, options, options[0]);
		} catch (Exception e) {
			System.out.println(title + " : " + message);
		}
	}

	/**
	 * Logs an exception to default wizard logging mechanism an if error type then
	 * display a OK popup <br>
	 * The message will be tile+ the exception message if exists
	 * 
	 * @param services
	 * @param caller The class from wich the log is from
	 * @param errorLevel errorLevel < 'err', 'wrn', 'inf', or 'trc' >
	 * @param title - The  log/error title
	 * @param t - the exception
	 */
	public static void logEvent(WizardServices services, Object caller, String errorLevel, String title, Throwable t){
		// A null or empty exception message yields "title."; otherwise "title:" then a newline and
		// the message.
		String message = t.getMessage();
		if (message == null || message.length() == 0) {
			message = ".";
		}
		else {
			message = ":\n" + message;
		}

		message = title + message;

		// The errorLevel argument is not passed on: this overload always logs at "err" and so
		// always shows the popup.
		logEvent(services, caller, "err", message);
	}

	/**
	 * Logs the message and display it if error using <CODE>showMessage</CODE>
	 * mechanism. This is a wrapper over wizard default logging mechanism extended with
	 * messages for errors.
	 * 
	 * @param services
	 * @param caller The class from wich the log is from
	 * @param errorLevel errorLevel < 'err', 'wrn' (IS also accepted), 'inf', or 'trc' >
	 * @param message - the log/error message
	 */
	public static void logEvent(WizardServices services, Object caller, String errorLevel, String message){
		services.logEvent(caller, errorLevel, message);
		// Compares by reference, so only the "err" literal or an interned equal string triggers
		// the popup; a built-up "err" only gets logged.
		if (errorLevel == "err") {
			showMessage(services, "ERROR" , message);
		}
	}

	/**
	 * Logs the message and display it if error using <CODE>showMessage</CODE>.<br>
	 * WizardBean wrapper for logEvent(WizardServices services, Object caller, String errorLevel, String message)
	 * 
	 * @param bean 
	 * @param message - the log/error message
	 */
	public static void logWizardEvent(WizardBean bean, String message){
		logEvent(bean.getServices(), bean, "err", message);
	}

	/**
	 * Logs the message as a warning notice.<br>
	 * WizardBean wrapper for logEvent(WizardServices services, Object caller, String errorLevel, String message)
	 * 
	 * @param bean 
	 * @param message - the log/error message
	 */
	public static void logDebugWizardEvent(WizardBean bean, String message){
		String newLine = System.getProperty("line.separator");
		logEvent(bean.getServices(), bean, "wrn" , newLine + "NOTICE: " + message);
	}

	/**
	 * Logs the message as an error both on the product bean and on the product action support.
	 * 
	 * @param productBean
	 * @param productActionSupport
	 * @param message - the log/error message
	 */
	public static void logProductEvent(ProductBean productBean, ProductActionSupport productActionSupport, String message){
		// Logged twice, through the bean and through the action support, with the bean as caller
		// both times.
		productBean.logEvent(productBean, "err", message);
		productActionSupport.logEvent(productBean, "err", message);
	}

	/**
	 * Normalizes a path: consecutive '/' or '\' are replaced by one OS specific
	 * separator and a trailing separator is removed.
	 * 
	 * @param path
	 * @return the converted path, empty string for null or empty input
	 */
	public static String convertPath(String path){
		if (path == null) {
			return new String("");
		}
		if (path.equals("")) {
			return new String("");
		}
		String result = new String(path);
		// Trimming happens after the null and empty checks, so an all-blank input returns an empty
		// string from the later check.
		result = result.trim();
		String tempResult = "";
		for (int i = 0; i < result.length(); i++){
			char c = result.charAt(i);
			boolean separatorFound = false;
			try {
				// collapse consecutive separators into one
				for (; (c == '\\' || c == '/') && i < result.length(); i++, c = result.charAt(i)) {
					separatorFound = true;
				}
			} catch (Exception e) {
				// the path ends with separators
				tempResult = tempResult + File.separatorChar;
				break;
			}
			if (separatorFound) {
				tempResult = tempResult + File.separatorChar;
			}
			tempResult = tempResult + c;
		}
		result = tempResult;
		if (result.equals("")) {
			return result;
		}
		// The length check keeps a lone root separator: "/" stays "/" rather than becoming empty.
		if (result.length() > 1 && result.charAt(result.length() - 1) == File.separatorChar) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Counts the directories of a path (separators in the converted path plus one)
	 * 
	 * @param path
	 * @return the number of directories
	 */
	public static int countDirectories(String path){
		String convertedPath = convertPath(path);
		// Starts at 1 because n separators split n+1 names; an empty or null path still counts as
		// 1. Example: "a/b/c" gives 3.
		int numberDirectories = 1;
		for (int j = 0; j < convertedPath.length(); j++){
			if (convertedPath.charAt(j) == File.separatorChar) {
				numberDirectories++;
			}
		}
		return numberDirectories;
	}

	/**
	 * Gets the ascendent directory located the given number of levels up
	 * 
	 * @param path
	 * @param number how many levels to go up
	 * @return the ascendent directory or empty string if there are not enough levels
	 */
	public static String getAscendentDirectory(String path, int number){
		String ascendent = convertPath(path);
		for (; number > 0; number--){
			// Runs out of separators before all levels are climbed: the result is empty, not a
			// partial path. Example: ("a/b/c", 1) gives "a/b", ("a/b/c", 3) gives "".
			if (ascendent.lastIndexOf(File.separatorChar) == -1) {
				return new String("");
			}
			ascendent = ascendent.substring(0, ascendent.lastIndexOf(File.separatorChar));
		}
		return ascendent;
	}

	/**
	 * Adds a class to the archive( uses putClass of ArchiveBuilderSupport)<br>
	 * The method loggs errors.
	 * 
	 * @param caller The class from wich the log is from
	 * @param archiveBuilderSupport
	 * @param className
	 */
	public static synchronized boolean addRequiredClass(Object caller, ArchiveBuilderSupport archiveBuilderSupport, String className){
		try {
			archiveBuilderSupport.putClass(className);
		} catch (Exception e){
			archiveBuilderSupport.logEvent(caller, "err", "The class " + className + " cannot be found.");
			return false;
		}

		return true;
	}

	/**
	 * Adds a required package to the archive (using putPackage of ArchiveBuilderSupport) 
	 * @param caller The class from wich the log is from
	 * @param archiveBuilderSupport
	 * @param packageName
	 */
	public static synchronized boolean addRequiredPackage(Object caller, ArchiveBuilderSupport archiveBuilderSupport, String packageName){
		try {
			archiveBuilderSupport.putPackage(packageName);
		} catch (Exception e){
			archiveBuilderSupport.logEvent(caller, "err", "The package " + packageName + " cannot be found.");
			return false;
		}
		return true;
	}

	/**
	 * Adds a required package to the archive (using putPackage of ArchiveBuilderSupport) 
	 * @param caller The class from wich the log is from
	 * @param archiveBuilderSupport
	 * @param packageName
	 * @param recurse
	*/
	public static synchronized boolean addRequiredPackageRecurse(Object caller, ArchiveBuilderSupport archiveBuilderSupport,
			String packageName, boolean recurse){
		try {
			archiveBuilderSupport.putPackage(packageName, recurse);
		} catch (Exception e){
			archiveBuilderSupport.logEvent(caller, "err", "The package " + packageName + " cannot be found.");
			return false;
		}
		return true;
	}

	/**
	 * Adds a required archive to the archive (using putArchive of ArchiveBuilderSupport) 
	 * @param caller The class from wich the log is from
	 * @param archiveBuilderSupport
	 * @param archivePath
	*/
	public static synchronized boolean addRequiredArchive(Object caller, ArchiveBuilderSupport archiveBuilderSupport, String archivePath){
		try {
			// The filter class is added too so it is available wherever the archive filter is
			// used.
			addRequiredClass(caller, archiveBuilderSupport, CustomArchiveFilter.class.getName());
			archiveBuilderSupport.putArchive(archivePath, new CustomArchiveFilter());
		} catch (Exception e){
			archiveBuilderSupport.logEvent(caller, "err", "The archive " + archivePath + " cannot be found.");
			return false;
		}
		return true;
	}

	/**
	 * Adds a required archive to the archive (using putResource of ArchiveBuilderSupport)<br>
	 * The archive is added as an resource( not unarchived in the build folder) - see putResource
	 * @param caller The class from wich the log is from
	 * @param archiveBuilderSupport
	 * @param archivePath
	*/
	public static synchronized boolean addRequiredArchiveAsFile(Object caller, ArchiveBuilderSupport archiveBuilderSupport, String archivePath){
		try {
			// The archive is stored under its file name only, so two archives with the same name
			// in different folders collide.
			archiveBuilderSupport.putResource(archivePath, Util.getShortPath(archivePath));
		} catch (Exception e){
			archiveBuilderSupport.logEvent(caller, "err", "The archive " + archivePath + " cannot be found.");
			return false;
		}
		return true;
	}

	/**
	 * Extracts the "short" path( i.e. file name) from a full path<br>
	 * @param path
	 * @return the small path
	 */
	public static String getShortPath(String path){
		String shortPath = path;
		int last = path.lastIndexOf("/");

		if (last == -1){
			last = path.lastIndexOf("\\");
		}
		if (last != -1) {
			shortPath = path.substring(last + 1);
		}
		return shortPath;
	}

	/**
	 * Searches for the stored archive in hashtable and returns if found. If not extracts it in
	 * the temp directory created by FileUtils.createTempFile and "registers" it in hash
	 * 
	 * @param services 
	 * @param pathNameAtBuild - the full path ( relative to stored location) representing given archive
	 * @return the archive File if succesfull null if opperation failed
	 */
	public static File extractFullPathStoredArchive(WizardServices services, String pathNameAtBuild){
		// see if already extracted
		File file = (File)extractedArchivesHashtable.get(pathNameAtBuild);
		if (file != null){
			return file;
		} 

		try {
			String shortPath = getShortPath(pathNameAtBuild);
			file = new File(FileUtils.createTempFile(services.getResource(pathNameAtBuild), shortPath));
			extractedArchivesHashtable.put(pathNameAtBuild, file);
			return file;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Searches for the stored archive in hashtable and returns if found. If not extracts it in
	 * the temp directory created by FileUtils.createTempFile and "registers" it in hash<br>
	 * 
	 * @param services
	 * @param pathNameAtBuild - the partial path ( relative to stored location) representing given archive)
	 * @return the archive File if succesfull null if opperation failed
	 */
	public static File extractStoredArchive(WizardServices services, String pathNameAtBuild){
		// see if already extracted
		File file = (File)extractedArchivesHashtable.get(pathNameAtBuild);
		if (file != null){
			return file;
		} 

		try {
			String shortPath = getShortPath(pathNameAtBuild);

			// The resource is looked up by file name only, unlike extractFullPathStoredArchive,
			// but cached under the full path given.
			file = new File(FileUtils.createTempFile(services.getResource(shortPath), shortPath));
			extractedArchivesHashtable.put(pathNameAtBuild, file);
			return file;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * adds an URL to the custom class loader( this allows us to load not yet loaded
	 * classes added to  a required archive put with putResource<br>
	 * @param jarUrl
	 */
	public static void addURLToCustomClassLoader(URL jarUrl){
		// Archive-protocol URLs point inside the install archive and are first copied to a temp
		// file, since the class loader gets a plain file URL; on failure the original URL is still
		// added.
		if ("archive".equals(jarUrl.getProtocol())) {
			File archiveFile = null;
			try { 
				archiveFile = new File(FileUtils.createTempFile(jarUrl));
				jarUrl = new URL("file:" + archiveFile.getAbsolutePath());
			} catch (IOException ioe) {
				System.out.println("Cannot create temp file for jars:" + ioe.getMessage() + ".");
			}
		} 
		// The loader is created lazily with the first URL; later URLs are appended to it.
		if (customClassLoader == null){
			customClassLoader = new CustomURLClassLoader(new URL[] {
						jarUrl
					});
		} else {
			((CustomURLClassLoader)customClassLoader).addURL(jarUrl);
		}
	}

	/**
	 * Gets the custom class loader holding the URLs added with addURLToCustomClassLoader<br>
	 * @return customClassLoader
	 */
	public static ClassLoader getCustomClassLoader(){
		return customClassLoader;
	}

	/**
	 * Copies the source file oin the destination <br>
	 * Will copy attributes, path to destination if not exist...
	 * 
	 * @param services - the wizard services to log events
	 * @param caller - the logging caller
	 * @param sourceFile - the source file
	 * @param destinationFile - the destination file
	 * @param overwrite - if destination exits wiil overwrite
	 * @return true if copy succesfull, false if not
	 */
	public static boolean copyFile(WizardServices services, Object caller, File sourceFile, File destinationFile, boolean overwrite){
		try {
			// With overwrite false an existing destination is left alone and false is returned
			// without logging.
			if (destinationFile.exists() && overwrite == false){
				return false;
			}

			if (destinationFile.exists()){
				destinationFile.delete();
			}

			// see if we need to create the destination path
			destinationFile.getParentFile().mkdirs();
			destinationFile.createNewFile();

			FileInputStream fis = new FileInputStream(sourceFile);
			FileOutputStream fos = new FileOutputStream(destinationFile);

			int i = 0;
			int off = 0;

			byte[] buffer = new byte[4096];

			i = -1;
			// off stays 0, so each read is written from the start of the buffer.
			while ((i = fis.read(buffer)) != -1){
				fos.write(buffer, off, i);
			}

			fis.close();
			fos.flush();
			fos.close();

			// set the attributes
			FileAttributes attributes = getFileAttributes(services, caller, sourceFile);
			setFileAttributes(services, caller, destinationFile, attributes);

			return true;
		} catch (Exception e) {
			Util.processException(services, caller, e, "err");
		}
		return false;
	}

	/**
	 * Copies the source file on the destination <br>
	 * Will copy attributes, path to destination if not exist...
	 * 
	 * @param services - the wizard services to log events
	 * @param caller - the logging caller
	 * @param sourceFile - the source file
	 * @param destinationFile - the destination file
	 * @param overwrite - if destination exits wiil overwrite
	 * @return true if copy succesfull, false if not
	 */
	public static boolean copyTextFile(WizardServices services, Object caller, File sourceFile, File destinationFile, boolean overwrite){
		try {
			if (destinationFile.exists() && overwrite == false){
				return false;
			}

			if (destinationFile.exists()){
				destinationFile.delete();
			}

			// see if we need to create the destination path
			destinationFile.getParentFile().mkdirs();
			destinationFile.createNewFile();

			BufferedReader in  = new BufferedReader(new FileReader(sourceFile)); 
			BufferedWriter out = new BufferedWriter(new FileWriter(destinationFile)); 
			String line;
			boolean first = true;
			// Lines are rejoined with the platform separator and no separator after the last line,
			// so line endings are converted and a trailing newline is dropped.
			while ((line = in.readLine()) != null){
				if (!first) {
					out.write(LINE_SEPARATOR);
				}
				first = false;
				out.write(line);
			}
			in.close();
			out.flush();
			out.close();

			// set the attributes
			FileAttributes attributes = getFileAttributes(services, caller, sourceFile);
			setFileAttributes(services, caller, destinationFile, attributes);

			return true;

		} catch (Exception e){
			Util.processException(services, caller, e, "err");
		}

		return false;
	}

	/**
	 * Sets file as executable
	 * 
	 * @param services
	 * @param caller
	 * @param file
	 * @return true if successfull , false if warning hapened
	 */
	public static boolean setFileExecutable(WizardServices services, Object caller, File file){
		try {
			FileService fs = (FileService)services.getService("fileService");
			fs.setFileExecutable(file.getAbsolutePath());
		} catch (Exception e) {
			Util.processException(services, caller, e, "wrn");
			return false;
		}
		return true;
	}

	/**
	 * Sets the OS specific file attributes
	 * @param services
	 * @param caller
	 * @param file
	 * @return true if successfull , false if warning hapened
	 */
	public static boolean setFileAttributes(WizardServices services, Object caller, File file, FileAttributes attributes ){
		try {
			FileService fs = (FileService)services.getService("fileService");
			fs.setFileAttributes(file.getAbsolutePath(), attributes);
		} catch (Exception e) {
			Util.processException(services, caller, e, "wrn");
			return false;
		}
		return true;
	}

	/**
	 * Gets the OS specific file attributes
	 * @param services
	 * @param caller
	 * @param file
	 * @return the file attributes, or null if a warning hapened
	 */
	public static FileAttributes getFileAttributes( WizardServices services, Object caller, File file){
		FileAttributes attributes = null;

		try {
			FileService fs = (FileService)services.getService("fileService");
			attributes = fs.getFileAttributes(file.getAbsolutePath());
		} catch (Exception e) {
			Util.processException(services, caller, e, "wrn");
		}

		return attributes;
	}



	/**
	 * Logs/stack traces the exception;
	 *
	 *  @param services The Wizard service
	 *  @param caller  The calling custom WizardBean 
	 *  @param ex the exception to log
	 *  @param logLevel the default action log level
	 */
	public static void processException(WizardServices services , Object caller ,Throwable ex , String logLevel) {
		if (ex!= null)
		{
			// Without services the trace goes to a fixed log file, overwritten on each call, and
			// to standard error.
			if (services != null)
			{
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				services.logEvent(caller, logLevel, sw.toString());
			}
			else
			{
				try {
					// log to a known location
					ex.printStackTrace( new PrintStream(new FileOutputStream(new File("d:\\muse\\wizard.log"))));
					ex.printStackTrace();
				}catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		}
	}//processException

	/**
	 * Gets the ProductTree bindings
	 * 
	 * @param productService
	 * @return the product tree
	 * @throws ServiceException
	 */
	public static ProductTree getProductTree(ProductService productService) throws ServiceException{
		// Loaded once and reused until resetProductTree; the productService argument is ignored
		// while a tree is cached.
		if (productTree == null) {
			productTree = productService.getSoftwareObjectTree("/product.xml");
		}
		return productTree;
	}

	/**
	 * Resets the product tree<br>
	 * This will make getProductTree to reload the tree from the "/product.xml" descriptor.<br>
	 * i.e. getSoftwareObjectTree and build the bindings - doing it a lot may drop performance
	 */
	public static void resetProductTree(){
		productTree = null;
	}

	/**
	 * gets a service and cache it<br>
	 * The service bindings are saved in the map "services" for name hit.
	 * if the service was not found will save null to avoid unnecessary hits
	 * in service repository
	 * @param wizard
	 * @param name
	 * @return the service or null to avoid many seraches
	 */
	public static Service getService(WizardBean wizard, String name){
// The paired calls to time print how long the cache lookup and service resolution take.
Util.time();
		Service service = null;
		Object obj;

		// A failed lookup stores null, and a null entry reads the same as a missing one, so a
		// service that is not found is looked up again on every call.
		if ((obj = services.get(name)) != null) {
			service = (Service) obj;
		} else {
			try {
				service = (Service) wizard.getService(name);
			} catch (Exception e) {
			}
			// The cache is keyed by name only, so the first bean's result is returned for every
			// later bean asking for that name.
			services.put(name, service);
		}
Util.time();
		return service;
	}

	/**
	 * Sets the install location property of the product tree root bean
	 * 
	 * @param productService
	 * @param museInstallLocation
	 * @throws ServiceException
	 */
	public static void setMuseInstallLocation(ProductService productService, String museInstallLocation) throws ServiceException {
		ProductTree museProductTree = Util.getProductTree(productService);
		productService.setProductBeanProperty("/product.xml", museProductTree.getRoot().getBeanId(), "installLocation", museInstallLocation);
		
	}
	
	/**
	 * Gets the install location of the product tree root; the value is cached
	 * 
	 * @throws ServiceException
	 */
	public static String getInstallLocation(ProductService productService, RegistryService regService ) throws ServiceException{
		// we have already cached  the location
		if ((Util.installLocation != null) && !Util.installLocation.isEmpty()){
			return Util.installLocation; 
		}

		ProductTree museProductTree = Util.getProductTree(productService);
		String root = productService.getProductTreeRoot("/product.xml");
		ProductBean productBean = museProductTree.getBean(root);
		String uid = ((com.installshield.product.SoftwareObject)productBean).getKey().getUID();
		
		installLocation = getInstallLocation(regService ,uid);

		return installLocation;
	}
	
	/**
	 * Gets the install location of the last registered instance with the given UID; the value is cached
	 * 
	 * @param regService
	 * @param uid
	 * @return the install location, empty string if not found
	 * @throws ServiceException
	 */
	public static String getInstallLocation(RegistryService regService, String uid) throws  ServiceException{
		if ((Util.installLocation != null) && !Util.installLocation.isEmpty()){
			return Util.installLocation; 
		}

		SoftwareObject so = null;
		// Registry instances are numbered from 1 and probed upward until one is missing; the last
		// instance found wins.
		int instance = 1;
		SoftwareObjectKey key = new SoftwareObjectKey();
		key.setUID(uid);
		key.setInstance(instance);
		
		so = regService.getSoftwareObject(key);
		
		// Reset to empty before probing so a miss returns "" and is not cached as a found value.
		installLocation = "";
		
		while(so != null){ 
			installLocation = so.getInstallLocation();
			key.setInstance(++instance);
			so = regService.getSoftwareObject(key);
		};
		
		// When no numbered instance has a location, it falls back to the first software object
		// registered for the UID; a read failure there is printed and leaves "".
		if ("".equals(installLocation)){
			try {
				if (regService.getSoftwareObjects(uid).length > 0){
					so = regService.getSoftwareObjects(uid)[0];
					installLocation = so.getInstallLocation();
				}
			} catch (Exception e){
				System.out.println("Cannot read from vpd.properties file:" + e.getMessage() + ".");
			}
		}

		return installLocation;
	}
	
	/**
	 * Debug helper: prints the time elapsed since the previous and the first call
	 * made from the calling method, indented by the call level.
	 */
	public static void time(){
		try { 
			// The exception is thrown only to read the stack: element 0 is this method, 1 the
			// method being timed, 2 its caller.
			throw new Exception("");
		}
		catch (Exception e){
			StackTraceElement[] stes = e.getStackTrace(); // the stack trace 
			StackTraceElement curFunc = stes[1]; // the current function running
			String className = curFunc.getClassName();
			String curMethFullName = curFunc.getClassName() + ":" + curFunc.getMethodName();
			String parent = "";
			int cnIndex = className.lastIndexOf(".");
			
			if (cnIndex != -1) {
				className = className.substring(cnIndex + 1);
			}
			String curMethodName = className + ":" + curFunc.getMethodName();
			boolean first = false;

			// The first call from a method only registers it and starts its timer; later calls
			// print the time since the previous call and since the first.
			if (!stack.containsKey(curMethFullName)){
				stack.put(curMethFullName, null);
				first = true;
			}

			if (displayParent && (stes.length > 2) ){
				StackTraceElement parentFunc = stes[2]; // the parent function
				className = parentFunc.getClassName();
				cnIndex = className.lastIndexOf(".");
				if (cnIndex != -1) {
					className = className.substring(cnIndex + 1);
				} 
				parent = className + ":" + parentFunc.getMethodName() + ":" + parentFunc.getLineNumber();
			}

			// count the stak level
			int stLen = stes.length;

			int callLevel = 0;
			StringBuffer tabs = new StringBuffer();
			// Indentation counts the outer frames whose methods have also called time, so nested
			// timed methods print deeper.
			for (int i = 2; i < stLen; i++){ // we skip time call and current function calls
				StackTraceElement ste = stes[i];
				if (stack.containsKey(ste.getClassName() + ":" + ste.getMethodName())){
					callLevel++;
					tabs.append("\t");
				}
			}

			long now = System.currentTimeMillis();
			Long nowL = new Long(now);

			tabs.append(curMethodName);
			tabs.append(":");
			tabs.append(curFunc.getLineNumber() + "");
			
			if (first){
				tabs.append(" started timer "); 
				startTimes.put(curMethodName, nowL);
			}
			else {
				// Timers are keyed by the short class name while the registration set uses the
				// full name, so two classes with the same short name share timers.
				Long lastTime = (Long) lastTimes.get(curMethodName);
				Long startTime= (Long) startTimes.get(curMethodName);
				tabs.append(" in ");
				tabs.append("" + (now - lastTime.longValue()));
				tabs.append("|");
				tabs.append("" + (now - startTime.longValue()));
				tabs.append(" milisecs ");
			}
			if (displayParent){
				tabs.append(parent);
			}
			
			System.out.println(tabs.toString());
			lastTimes.put(curMethodName, nowL);
			return;
		}
	}
	
	/**
	 * replaces sub strings with a given one
	 * 
	 * @param source
	 * @param what
	 * @param with
	 * @return the resulting string
	 */
	public static String replace(String source, String what, String with){
		
		// A null source or pattern returns the source unchanged; a null replacement is appended as
		// the text "null".
		if (source == null || what == null)
			return source;

		StringBuffer resultBuffer = new StringBuffer();
		int start = 0;
		int end = source.indexOf(what);

		// Matches do not overlap and the search resumes after each replacement, so ("aaa", "aa",
		// "b") gives "ba".
		while (end != -1){
			resultBuffer.append(source.substring(start, end) + with);
			start = end + what.length();
			end = source.indexOf(what, start);
		}
		resultBuffer.append(source.substring(start));

		return resultBuffer.toString();
	}

	/**
	 * Gets the WizardBean instance for specified class
	 * 
	 * @param wizard
	 * @param wizardBeanClass
	 * @return the required WizardBean
	 */
	public static WizardBean getWizardBeanInstance(Wizard wizard, Class wizardBeanClass){
		WizardBean wb = null;
		
		// Built once from the root's direct children only; later calls reuse the cache even for
		// another wizard, and a second bean of the same class replaces the first.
		if (wizardBeans == null){
			WizardTree wt = wizard.getWizardTree();
			wb = wt.getRoot();
			wb = wt.getFirstChild(wb);
			wizardBeans = new HashMap();
			
			do {
				wizardBeans.put(wb.getClass(), wb);
				wb = wt.getNextSibling(wb);
			} while (wb != null);
		}

		wb = (WizardBean)wizardBeans.get(wizardBeanClass);
		
		return wb;
	}

	/**
	* Gets a array list with all beans classes except the "passed on" wizard object
	* 
	* @param wizard
	* @return the list of classes
	*/
	public static ArrayList getWizardBeanCLasses(Wizard wizard){
		// Called only to fill the wizardBeans cache; the returned bean is not used.
		getWizardBeanInstance(wizard, wizard.getClass());
		return new ArrayList(wizardBeans.keySet());
	}

	/**
	 * Imports the wizard bean locals and beans binded classes to the given -
	 * checks for super class WizardBean and if it has one gets his locals
	 * if they are instances of WizardBean.
	 * We don't want  gui - agnost classes
	 * 
	 * @param wb
	 * @param support
	 */
	public static void addBeanLocalImports(Object wb, ArchiveBuilderSupport support){
		// add the binded beans and locals
		ArrayList wizardBeansToSearch = new ArrayList();

		// Only the passed bean's own class is in the list when wbSize is taken, so the added name
		// strings are never examined by the loop.
		wizardBeansToSearch.add(wb.getClass());
		int wbSize = wizardBeansToSearch.size();
		for (int i = 0; i < wbSize; i++){
			Class c = (Class)wizardBeansToSearch.get(i);
			Class sc = c;

			boolean isWizardBeanSearch = false;
			while (sc != null){
				if (sc == WizardBean.class) {
					isWizardBeanSearch = true;
					break;
				} 
				sc = sc.getSuperclass();
			}
			// For a WizardBean subclass, the Swing, AWT, console and BeanInfo companion class
			// names are added so their imports are also resolved.
			if (isWizardBeanSearch){
				String className = c.getName();
				wizardBeansToSearch.add(className + "SwingImpl");
				wizardBeansToSearch.add(className + "AWTImpl");
				wizardBeansToSearch.add(className + "ConsoleImpl");
				wizardBeansToSearch.add(className + "BeanInfo");
			}
		}

		Imports imp = new Imports(wizardBeansToSearch, "com.soldetix.muse.install");
		ArrayList imports = imp.getImports();

		// Classes are added in reverse of the order Imports returns them; with no support they are
		// only printed.
		for (int i = imports.size() - 1; i >= 0 ; i--){
			if (support != null){
				addRequiredClass(wb, support, (String)imports.get(i));
			} else {
				System.out.println("Required class: " + imports.get(i));
			}
		}
	}

	/**
	 * Justify text for a string
	 * 
	 * @param str The string to use
	 * @param charsWidth  How many characters per justified line
	 * @return the HTML justified text
	 */
	public static String justify(String str, int charsWidth){
		StringBuffer sb = new StringBuffer("<HTML>");
		StringBuffer line = new StringBuffer(charsWidth);
		int pos = 0;
		int strLen = 0;


		if (str != null){
			strLen = str.length();
		}

		// The loop stops at strLen - 1, so a one-character string yields only "<HTML></HTML>" and
		// the last character of a longer string is printed only through the last-line branch.
		while (pos < strLen - 1){
			int copyWidth = charsWidth;

			// 6 is the length of "<HTML>", so a "<BR>" goes before every line except the first.
			if (sb.length() > 6){
				sb.append("<BR>");
			}

			if ((pos + copyWidth) < (strLen -1)){
				// // walk to the " " at left
				while (copyWidth >= 0 && str.charAt(pos + copyWidth) !=  ' '){
					copyWidth--;
				}
				// handle super long words: no space found, cut at the full width
				if (copyWidth < 0) {
					copyWidth = charsWidth;
				}
				line.delete(0, line.length());
				line.append(str.substring(pos, pos + copyWidth));

				sb.append(str.substring(pos, pos+ copyWidth));
				// When the break is at a space, the extra step skips that space so the next line
				// does not start with it; a forced full-width cut skips nothing.
				if (copyWidth != charsWidth) {
					pos++; // advance to next char not space
				}
			} else {
				// last line
				sb.append(str.substring(pos, strLen));
			}
			// After the last-line branch this moves pos past strLen - 1, which ends the loop.
			pos += copyWidth;
		}
		sb.append("</HTML>");

		return sb.toString();
	}

	/**
	 * Tells if we are running inside ISJE or not
	 * 
	 * @return true/false
	 */
	public static boolean isBuildTime()
	{
		try
		{
			Class.forName("com.installshield.isje.ISJE");
			buildTime = 1;
		}
		catch (ClassNotFoundException e)
		{
			buildTime = 0;
		}

		if (buildTime == -1)
		{
			System.out.println("ERROR: Cannot determine build time state");
		}

		return buildTime == 1;
	}

	/**
	 * Gets a map of local host names to their IP address (or list of IP addresses).
	 * @param returnLocalhost if true will also return the local host machine ip addresses(127.0.0.1 and 0:0:0:0:0:0:0:1)
	 * @throws SocketException
	 * @return local IP addresses
	 */
	public static HashMap getLocalIPAddresses(boolean returnLocalhost) throws SocketException {
		// The result is cached on the first call, so returnLocalhost takes effect only on that
		// call; later calls return the same map whatever is passed.
		if (localIPAddresses != null) {
			return localIPAddresses;
		}
		
		localIPAddresses = new HashMap();
		NetworkInterface iface = null;

		for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
			iface = (NetworkInterface) ifaces.nextElement();
			InetAddress ia = null;

			for (Enumeration ips = iface.getInetAddresses(); ips.hasMoreElements();) {
				ia = (InetAddress) ips.nextElement();
				// The map key is the lower-cased canonical host name; this does a reverse lookup
				// per address.
				String compName = ia.getCanonicalHostName().toLowerCase();
				String ip		= ia.getHostAddress();

				if (compName == null) {
					compName = "";
				}
				if (ip == null) {
					ip = "";
				}

				if (!returnLocalhost) {
					// Only the exact IPv4 loopback, a host named "localhost" and addresses
					// starting with the IPv6 loopback text are skipped; other 127.x addresses
					// stay.
					if (compName.equals("localhost") || ip.equals("127.0.0.1") || ip.startsWith("0:0:0:0:0:0:0:1")) {
						continue;
					}
				}

				// A name with one address maps to a String; a second address turns the value into
				// an ArrayList, so callers must handle both types.
				Object emptyAddrIPs = localIPAddresses.get(compName);
				if (emptyAddrIPs == null) {
					localIPAddresses.put(compName, ip);
				} else {
					if (emptyAddrIPs instanceof String) {
						ArrayList emptyAddr = new ArrayList();
						emptyAddr.add(emptyAddrIPs);
						emptyAddr.add(ip);
						localIPAddresses.put(compName, emptyAddr);
					} else {
						ArrayList emptyAddr = (ArrayList) emptyAddrIPs;
						emptyAddr.add(ip);
					}
				}
			}
		}

		return localIPAddresses;
	}

	public static HashMap localIPAddresses = null;
	
	/**
	 * The registered product UID in the tree.
	 * @param productService 
	 * @param regService
	 */
	public static String getUID(ProductService productService, RegistryService regService)
			throws ServiceException {
		ProductTree museProductTree = Util.getProductTree(productService);
		String root = productService.getProductTreeRoot("/product.xml");
		ProductBean productBean = museProductTree.getBean(root);

		SoftwareObjectKey softwareObjectKey = ((SoftwareObject) productBean).getKey();
		return softwareObjectKey.getUID();
	}
	
	/**
	 * Gets a list of local IP addresses.
	 * <BR>
	 * For IPv6 addresses with a scope, the address without the scope is also added.
	 *
	 * @param returnLocalhost if true will also return the loopback addresses
	 * @throws SocketException
	 * @return local IP addresses
	 */
	public static Vector<String> getLocalIPAddressesWithScopeProcessing(boolean returnLocalhost) throws SocketException {
		Vector<String> localIPAddresses = new Vector<String>();

		NetworkInterface networkInterface = null;

		for (Enumeration<NetworkInterface> networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
			networkInterface = networkInterfaces.nextElement();
			InetAddress inetAddress = null;

			for (Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements();) {
				inetAddress = inetAddresses.nextElement();

				// Unlike getLocalIPAddresses, this uses isLoopbackAddress, builds a fresh list on
				// each call, and skips duplicates.
				if (!returnLocalhost && inetAddress.isLoopbackAddress()){
					continue;
				}

				String ipAddress = inetAddress.getHostAddress();									// This may have the scope in format fe80:0:0:0:6202:b0ff:fe44:97da%eth0 for IPv6 Link Local address

				if (ipAddress != null) {
					if (!localIPAddresses.contains(ipAddress)) {
						localIPAddresses.add(ipAddress);
					}

					// If IPv6 with scope, add address without scope to list.

					int index = ipAddress.indexOf("%");
					if (index != -1) {
						String additionalIPAddress = ipAddress.substring(0, index);
						if (!localIPAddresses.contains(additionalIPAddress)) {
							localIPAddresses.add(additionalIPAddress);
						}
					}	
				}
			}
		}

		return localIPAddresses;
	}

  /**
   * Removes all HTML tags from the given text.
   *
   * @param target the text with HTML tags
   * @return the new text with all HTML tags removed
   */
  public static String clearTags(String target) {
	  boolean addSpace = false;
    if (target == null) {
      return target;
    }
    StringBuffer resultBuffer = new StringBuffer();
    boolean keepSearching = true;
    int start = 0;
    int end = 0;
    
    while (keepSearching) {
      // end is the index just past the last closed tag; text between tags is kept and each "<...>"
      // is dropped.
      start = target.indexOf("<", end);
      if (start == -1) {
        resultBuffer.append(target.substring(end));
        keepSearching = false;
      } else {
        resultBuffer.append(target.substring(end, start));
        end = target.indexOf(">", start);
        // An unmatched "<" ends the scan and keeps the rest of the text, tag start included.
        if (end == -1) {
          resultBuffer.append(target.substring(start));
          keepSearching = false;
        } else {
          end += ">".length();
          // addSpace is always false here, so no spaces are ever inserted between joined texts.
          if (addSpace){
	          if (start > 1){
				  if (!Character.isSpaceChar(target.charAt(start-1)) && end < target.length() - 1){
					  if (!Character.isSpaceChar(target.charAt(end + 1))){
						  resultBuffer.append(" ");
					  }
				  }
	          }
          }
        }
      }
    }
    return resultBuffer.toString();
  }

  public static boolean hasGraphicalMode() {
	  try {
		  // A failure creating a Swing frame falls back to an AWT frame; only when both fail is
		  // there no graphical mode.
		  new JFrame();
	  } catch (Throwable t) {
		  try  {
			  new Frame("AWT TESTER");
		  } catch (Throwable t2) {
			  return false;
		  }
	  }
	  return true;
  }
  
  public static void showConsoleDebugMessage(String msg) {
	  if (System.getProperty("is.debug")!=null) {
		  System.out.println(msg);
	  }
  }
  
  
	/**
	 * We check the bean instance in the wizard to find out if it is already installed
	 * 
	 * @param wizard
	 * @param searchedBeanId 
	 * @return  true/false
	 */
  public static boolean isAlreadyInstalled(Wizard wizard, String searchedBeanId) {
	  int instancecount = 0;	  
	  try {	
		WizardServices wizardsvcs = wizard.getServices();
		//this should give us something like com.soldetix.muse.install.museScriptProductBean.1
		String beanId = wizardsvcs.resolveString(searchedBeanId);
		
		//No point in going further if the folder doesn't exist...
		File f = new File(wizardsvcs.resolveString("$P(absoluteInstallLocation)"));
		if (!f.exists()) {
			return false;
		}
		
		//get bean uid from wizard
		RegistryService regService = ((RegistryService)wizardsvcs.getService("registryService"));
		String uid = wizardsvcs.resolveString("$P("+beanId+".key.UID)");
		
		//Retrieve registry entry
		SoftwareObject[] softObj = regService.getSoftwareObjects(uid);
		
		instancecount=softObj.length;	
		
		//If nothing found and autoupgrade in place we look in Legacy PRs
		if ((instancecount<=0)&&(isUpgradeBasedOnLegacy())) {
			LegacyGenericRegistryService lRegService = ((LegacyGenericRegistryService)wizardsvcs.getService("legacyregistryService"));
			LegacySoftwareObject[] lsoftObj = lRegService.getSoftwareObjects(uid);
			
			instancecount=lsoftObj.length;	
		}		

	} catch (Exception se) {
		return false;
	}
	
	return instancecount>0;
  }
	private static boolean UpgradeBasedOnLegacy = false;
	public static boolean isUpgradeBasedOnLegacy() {
		return Util.UpgradeBasedOnLegacy;
	}
	public static void setUpgradeBasedOnLegacy(boolean upgradeBasedOnLegacy) {
		Util.UpgradeBasedOnLegacy = upgradeBasedOnLegacy;
	}

  
	public static void copyFile(String from, String to) throws IOException{
		InputStream in = null;
		OutputStream out = null;
		try {
			// open the files for input and output
			in = new BufferedInputStream(new FileInputStream(from));
			out = new BufferedOutputStream(new FileOutputStream(to));
		
			// while bytes to read, read them and write them
			int data = 0;
			// Copies one byte at a time through buffered streams; the finally block closes both
			// streams even when a copy fails.
			while ((data = in.read()) != -1) {
			    out.write(data);
			}
		} finally {
			if (in != null){
				in.close();
			}
			if (out !=null){
				out.close();
			}
		}
	}
	
	private static int[] tokenizeMuseProxyVersion(String museProxyVersion) {
		if (museProxyVersion == null || museProxyVersion.length() == 0) {
			return null;
		}
		
		List<Integer> tokenizedProxyVersionList = new ArrayList<Integer>();
		int proxyVersionLength = museProxyVersion.length();
		int proxyVersionIndex = -1;
		StringBuilder tokenBuilder = new StringBuilder();
		char currentChar = 0;
		
		while (true) {
			boolean code;
			// Index starts at -1 and is pre-incremented; once past the end, code is false and
			// currentChar is 0, which acts as a final '.' so the last pending digit token is
			// flushed before the loop breaks.
			if (++proxyVersionIndex < proxyVersionLength) {
				currentChar = museProxyVersion.charAt(proxyVersionIndex);
				code = true;
			} else {
				currentChar = 0;
				code = false;
			}

			// A token is parsed only when it is non-empty, so consecutive dots or a leading dot
			// add nothing. Example: "5.2.0.1023" yields {5, 2, 0, 1023}.
			if ((!code || currentChar == '.') && (tokenBuilder.length() > 0)) {
				try {
					int parsedInteger = Integer.parseInt(tokenBuilder.toString());
					tokenizedProxyVersionList.add(parsedInteger);
				} catch (NumberFormatException e) {
				}
				tokenBuilder.setLength(0);
				continue;
			}
			
			if (code && Character.isDigit(currentChar)) {
				tokenBuilder.append(currentChar);
			} else {
				// Any non-digit other than '.' ends tokenizing, so only the leading numeric run
				// counts: "5.2.0.1023 beta" yields {5, 2, 0, 1023}, and "5.2a.1" yields {5}.
				break;
			}
		}
		
		int[] tokenizedProxyVersionArray = new int[tokenizedProxyVersionList.size()];
		
		for (int i = 0; i < tokenizedProxyVersionArray.length; i++) {
			tokenizedProxyVersionArray[i] = tokenizedProxyVersionList.get(i);
		}
		
		return tokenizedProxyVersionArray;
	}
	
	/**
	 * Given a Muse Proxy Version string in the format A.B.<something>XYZ, where "A.B." represent major.minor and XYZ represent MUSE build version,
	 * this method will return a formated version as a string "A.B Build XYZ", without taking into account <something>
	 * 
	 * @param unformattedMuseProxyVersion String A.B.<something>XYZ
	 * @return formattedMuseProxyVersion String A.B Build XYZ
	 */
	public static String getFormattedMuseProxyVersion(String unformattedMuseProxyVersion) {
		int[] tokenizedMuseProxyVersion = tokenizeMuseProxyVersion(unformattedMuseProxyVersion);
		
		// Fewer than four numeric tokens returns the input unchanged, including null and empty
		// input.
		if (tokenizedMuseProxyVersion != null && tokenizedMuseProxyVersion.length >= 4) {
			StringBuilder result = new StringBuilder();
			
			// Tokens 2 and 3 are concatenated as numbers without a separator, so {5, 2, 0, 1023}
			// gives "5.2 Build 01023"; leading zeros inside a token are lost by the integer parse,
			// "07" becomes "7".
			result.append(tokenizedMuseProxyVersion[0] + "." + tokenizedMuseProxyVersion[1] + " Build " +
                    tokenizedMuseProxyVersion[2] + tokenizedMuseProxyVersion[3]);
			
			return result.toString();
		} else {
			return unformattedMuseProxyVersion;
		}
	}
	
	/**
	 * Validates if file exits, and throws exception otherwise.
	 * @param filename
	 * @throws FileNotFoundException
	 */
	public static void checkFileExists(String filename) throws FileNotFoundException {
		if(!new File(filename).exists()){
			throw new FileNotFoundException("File "+filename+" can be found for build.");
		}
	}
}
