package com.soldetix.ice.core;

import com.soldetix.ice.core.extensions.ICEIELOGOFF;
import com.soldetix.ice.core.extensions.ICEIESignoff;
import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.core.loader.ICEClassLoaderPool;
import com.soldetix.ice.core.loader.ICEClassRight;
import com.soldetix.ice.message.ICEInput;
import com.soldetix.ice.message.ICEInputFactory;
import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.message.ICEMessageException;
import com.soldetix.ice.message.ICEMessageFactory;
import com.soldetix.ice.message.ICEOutput;
import com.soldetix.ice.message.ICEOutputFactory;
import com.soldetix.ice.message.xml.ICEXmlInputFactory;
import com.soldetix.ice.message.xml.ICEXmlMessageFactory;
import com.soldetix.ice.message.xml.ICEXmlOutputFactory;
import com.soldetix.ice.security.ICESubject;
import com.soldetix.ice.util.ICEEncryptedInputStream;
import com.soldetix.ice.util.ICEProperties;
import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.data.workroom.ICEWorkroom;
import com.soldetix.ice.util.data.workroom.ICEWorkroomsManager;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICEConnect;
import com.soldetix.ice.util.resources.ICEResourceFactory;
import com.soldetix.muse.xmldb.gams.GAMSManager;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * The <code>ICESession</code> connects ICE core and external resources.
 */
public class ICESession extends Thread{
  
  /** The ICE scripts location inside the user environment HOME. */
  final static String SCRIPTS_LOCATION = "${USE_HOME}" + File.separator + "scripts";
  
  /** The ICE style sheet location relative to ICE_HOME. */
  final static String STYLE_SHEETS_LOCATION = "${ICE_HOME}" + File.separator + "stylesheets";
  
  /** The ICE profile location relative to ICE_HOME. */
  final static String PROFILES_LOCATION = "${ICE_HOME}" + File.separator + "profiles";
  
  /** The ICE workroom location relative to ICE_HOME. */
  final static String WORKROOM_LOCATION = "${ICE_HOME}" + File.separator + "workroom";
  
  /** The ICE modules location. */
  final static String MODULES_LOCATION = "file:${MODULES_HOME}/lib/modules.jar";
  
  /** The ICE packages location. */
  final static String PACKAGES_LOCATION = "file:${MODULES_HOME}/sources/lib";
  
  /** The ICE modules personalized settings. */
  final static String MODULES_ACL = "file:${MODULES_HOME}/modules.acl";
  
  /**
   * This constant describes the time ICE server will wait until session interpreter
   * reply. This way, if the session interpreter is going down, ICE server will not block until
   * it receive NOTIFY message from session interpreter.
   */
  public static final long WAIT_FOR_SESSION = 30 * 1000;
  
  /**
   * This constant defines the maximum time ICE server will wait until an ICE module
   * fall the instruction rest to the session. This way, ICE server will notify end user that
   * an error occurs. The message format will be non standard.
   */  
  public static final long WAIT_FOR_MODULE = 120 * 1000;
  
  /**
   * This contstant defines the maximum interval of milliseconds between two client instructions.
   * If this interval is reached, ICE server will close the connection from its side.
   * This constant is used to clear the sessions which were not closed correctly
   * by the clients - the problem of <code>SocketTimeOutException</code> 
   */
  public static final long MAX_INACTIVE_INTERVAL = 30 * 60 * 1000;
  
  /** The default XMLDB location. */
  final static String XMLDB_LOCATION = "http://localhost:8000/xmldb";
  
  /** The default RDBMS location. */
  final static String RDBMS_LOCATION = "jdbc:derby://localhost:1527/";
  
  /** The default JDBC Driver <code>org.apache.derby.jdbc.ClientDriver</code>. */
  final static String JDBC_DRIVER = "org.apache.derby.jdbc.ClientDriver";
  
  /** The ICE server name for sending emails. */
  final static String SERVER_NAME  = "ICE@127.0.0.1";
  
  /**
   * This field keeps the relative directory to user HOME where temporary allocation can be made. 
   */
  public static final String TEMPORARY_DIRECTORY = "tmp"; 
  
  static Document modulesACL = null;

  static int totalSessions = 0;
  static int activeSessions = 0;
  static int timeOutSessions = 0;
  static int finishedSessions = 0;
  
  // variable used for increment and decrement the number of session
  static Object mutexSessionCounter = new Object();
  
  /**
   *  This field stores the ICE Server name. It is used for emails sending
   *  by ICE and ICE Modules.
   */
  private static String serverName =  SERVER_NAME;
  /**
   * This field defines the maximum interval of seconds between two client instructions.
   * If this interval is reached, ICE server will attempt to close the connection from server side.
   * This field is used to clear the sessions which were not closed correctly
   * by the clients - the problem of <code>SocketTimeOutException</code>.
   * Interval is in milliseconds. Default is 30 * 60 * 1000 -> 30 min.
   */
  private static long maxInactiveInterval = MAX_INACTIVE_INTERVAL;
  
  /** This field stores the client socket, useful for instructions interchange. */
  private Socket clientSocket;
  
  /** This field stores the ICE Input Instructions Factory associated with this session. */
  private ICEInputFactory iceInputFactory;

  /** This field stores the ICE Message Factory associated with this session. */
  private ICEMessageFactory iceMessageFactory;

  /** This field stores the ICE Output Instructions Factory associated with this session. */
  private ICEOutputFactory iceOutputFactory; 

  /** This field stores last session instruction ID. */
  private long instructionsCounter;

  /** This field stores session operations. */
  private Hashtable<String, ICEInterpreterExtension> instructionsTable;

  /** This field hold the logging mechanism. */
  private ICELog log;

  /** This is a flag which store client identification status. */
  private boolean logged;

  /**
   * This flag keeps information concerning the signed or not status of the current
   * user. I know that there are similar information in iceSubject. But the methods which
   * handles iceSubject signing and this flag signign should be replaced by Subject methods
   * like Subject.doAs or Subject.doAsPrivileged ... So, later on iceSubject may change
   * into java.security.auth.subject.
   */
  private boolean signed = false;
  
  /** This components stores which received messages from client. */
  private ICEMailbox mailbox;

  private static String profilesLocation;

  /** This is a flag which shows the session status. */
  private volatile boolean runnable;

  private static String scriptsLocation;
  private static String styleSheetsLocation;

  /** This field hold session id. */
  private String sessionID;
 
  /** This class interpret messages from mailbox. */
  private ICESessionInterpreter sessionInterpreter;
  
  /** The workroom for the current session. */
  private static String workroomLocation;

  /** This location stores the ICE Modules. */
  private static String modulesLocation;

  /** This location stores the ICE Packages. */
  private static String packagesLocation;
  
  /** These fields hold the XMLDB/RDBMS location and the JDBC driver. */
  private static String xmldbLocation = XMLDB_LOCATION;
  private static String rdbmsLocation = RDBMS_LOCATION;
  private static String jdbcDriver = JDBC_DRIVER;

  /** This field hold a reference to the current session subject. */
  private ICESubject iceSubject;

  private static ClassLoader systemClassLoader;
  private static ICEClassLoaderPool classLoaderPool = null;

  private long lastActive = System.currentTimeMillis();

  /** This object is used to synchronize threads at message gathering from mailbox. */
  private Object mutex = new Object();
  public static Object mutexJaas = new Object();
  
  /** Personal Profile Manager Service. */
  private static PersonalProfileManager ppms = null;

  /** GAMS Classifications Service. */
  private static GAMSManager gams = null;
  
  private ICEWorkroom workroom = null;
  private ICEWorkroom baseWorkroom = null;
  
  /**
   * Workroom Manager is used for creating and removing workrooms. 
   * Workrooms are kept in a dynamic table which can be saved to disk or 
   * not and they can be recovered from a composed key.
   */
  public static ICEWorkroomsManager workroomsManager = null;
  
  /** Handle for accessing specific loading / unloading modules for users **/
  private LoginContext loginContext = null;

  private static int maxUserConcurrentSessions = 100;

  /** This atomic integer counts the emails sent from sessions. */
  private AtomicInteger emailsSent = new AtomicInteger(0);

  /** This hashtable keeps the correspondence between user identification and number of sessions activated. */
  public static Hashtable<String, Integer> userSessionsTable = new Hashtable<String, Integer>();

  /** This hashtable keeps considered limits. */
  public static Hashtable<String, Object> limits = new Hashtable<String, Object>();
  
  /**
   * This field stores the resource factory for the current user.
   * Resource factory handle modules resource bundle files.
   */
  private static ICEResourceFactory userResourceFactory = null;
  
  /** This field holds the state of the current session; 0 means no state has been set yet. */
  private int state = 0;
  
  /** These fields holds the stopping reason in human-readable format. */
  private String stoppingReason = null;
  
  /**
   * This field stores an unique identifier for each session.
   * UID is composed via java.util.UUID generator.
   */
  private String uid = null;
  
  /**
   * This field stores the ID address for the current user.
   */
  private String remoteUserAddress = null;
  
  /**
   * This is the ICESession constructor. 
   * @param clientSocket
   * @param log
   * @param sessionID
   */

  public ICESession(Socket clientSocket, ICELog log, String sessionID){
    super("com.soldetix.ice.core.ICESession: " + sessionID);
    
    // The class loader pool and workrooms manager are static and created lazily by the first
    // session, then shared by all later ones.
    if (classLoaderPool == null)
      classLoaderPool = new ICEClassLoaderPool(log);
    
    setPriority(Thread.NORM_PRIORITY);

    this.clientSocket = clientSocket;
    this.remoteUserAddress = clientSocket.getInetAddress().getHostAddress();

    instructionsCounter = 0;
    instructionsTable = new Hashtable<String, ICEInterpreterExtension>();
    this.log = log;
    logged = false;
    
    mailbox = new ICEMailbox(log, sessionID);

    runnable = false;
    this.sessionID = sessionID;
    sessionInterpreter = null;

    // Each location is resolved once, on first construction, and only if it was not configured
    // earlier through a setter.
    if (profilesLocation == null)
      profilesLocation = ICEConfiguration.resolveVariables(PROFILES_LOCATION);
    if (scriptsLocation == null)
      scriptsLocation = ICEConfiguration.resolveVariables(SCRIPTS_LOCATION);
    if (styleSheetsLocation == null)
      styleSheetsLocation = ICEConfiguration.resolveVariables(STYLE_SHEETS_LOCATION);
    if (workroomLocation == null)
      workroomLocation = ICEConfiguration.resolveVariables(WORKROOM_LOCATION);
    if (modulesLocation == null)
      modulesLocation = ICEConfiguration.resolveVariables(MODULES_LOCATION);
    if (packagesLocation == null)
      packagesLocation = ICEConfiguration.resolveVariables(PACKAGES_LOCATION);

    iceSubject = new ICESubject();
    iceSubject.setLocale(ICECore.locale);
    
    iceSubject.setUserProfilesLocation(profilesLocation);
    iceSubject.setUserStyleSheetsLocation(styleSheetsLocation);
    iceSubject.setUserScriptsLocation(scriptsLocation);
    iceSubject.setUserWorkroomLocation(workroomLocation);
    iceSubject.setUserModulesLocation(modulesLocation);
    iceSubject.setUserPackagesLocation(packagesLocation);

    iceInputFactory = new ICEXmlInputFactory(styleSheetsLocation);
    iceMessageFactory = new ICEXmlMessageFactory(styleSheetsLocation);
    iceOutputFactory = new ICEXmlOutputFactory(styleSheetsLocation);
    
    if (workroomsManager == null) 
      workroomsManager = new ICEWorkroomsManager(log);
    // This needs the workrooms manager and the subject locations set above, so it must stay after
    // them.
    createDefaultWorkroom();
    
    //create an unique identifier
    uid = UUID.randomUUID().toString();
    
    log(ICELog.NOTICE, "Starting ICE Session...");
  }

  static synchronized Object loadObject(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
    Object obj;
    try{
      // The system loader is built once from the ";"-separated modules location. For example,
      // "file:a.jar;file:b.jar" gives a loader over two URLs.
      if (systemClassLoader == null){
        StringTokenizer ST = new StringTokenizer(getModulesLocation(), ";");
        URL[] URLArray = new URL[ST.countTokens()];
        int i = 0;

        while (ST.hasMoreTokens()){
          URLArray[i++] = new URL(ST.nextToken());
        }
        systemClassLoader = new URLClassLoader(URLArray);
      }

      // After the block above, the loader is always non-null unless URL parsing failed. In
      // practice, the Class.forName path below is reached only through the MalformedURLException
      // handler.
      if (systemClassLoader != null){
        obj = systemClassLoader.loadClass(className).newInstance();

        return obj;
      }

      try{
        Class<?> myClass = Class.forName(className);
        return myClass.newInstance();
      } catch (LinkageError _e){
        throw new ClassNotFoundException(className);
      }
    } catch (ClassFormatError f) {
      // ClassFormatError is a subclass of LinkageError, so it must be caught first to keep its
      // "update in progress" message.
      throw new ClassNotFoundException(className + ": An update may be in progress [" + f.getMessage() + "].");
    } catch (LinkageError _e){
      throw new ClassNotFoundException(className);
    } catch (MalformedURLException e){
      try{
        Class<?> myClass = Class.forName(className);
        return myClass.newInstance();
      } catch (LinkageError _e){
        throw new ClassNotFoundException(className);
      }
    }
  }
  
  Object loadUserObject(String className) throws ClassNotFoundException{
    String userID = "";
    if (iceSubject != null)
      userID = iceSubject.getUserName();
    ICEClassLoader theClassLoader = null;
    try{
      Object object = null;
      
      // A colon separates a package name from a class name. For example, "reports:Summary" loads
      // Summary through the per-package loader for "reports", while a plain name uses the user's
      // base loader.
      int start = className.indexOf(":");
      if (start == -1) {
          // This locks on the pool mutex for this user, so concurrent sessions of the same user do
          // not rebuild or replace the shared loader while a class is being loaded.
          synchronized (classLoaderPool.getMutex(userID)) {
              int maxTrys = 3;
              ClassFormatError ex = null;
              // A ClassFormatError is treated as a jar being replaced while it is read. Loading is
              // tried up to 3 times with a 1-second pause, so the caller waits about 2 seconds at
              // most before the error propagates.
              for (int i = 0; i < maxTrys && object == null; i++) {
                  try {
                      theClassLoader = getClassLoader();
                      object = theClassLoader.loadClass(className).newInstance();
                  } catch (ClassFormatError f) {
                      if (i == maxTrys - 1) {
                          log(ICELog.WARNING, className + ": An update may be in progress [" + f.getMessage() + "].");
                          ex = f;
                          throw ex;
                      }
                      log(ICELog.WARNING, className + ": An update may be in progress [" + f.getMessage() + "] waiting 1 second. ");
                      //wait a bit
                      try {
                          Thread.sleep(1000);
                      } catch (InterruptedException _f) {
                      }

                  }
              }
          }
      }
      else{
        try{
          String packageName = className.substring(0, start);
          String onlyClassName = className.substring(start + 1);
          int maxTrys = 3;
          ClassFormatError ex = null;
          // The lock key "user:package" matches the key used in getClassLoader(String). Loading
          // and rebuilding a package loader therefore never overlap.
          synchronized (classLoaderPool.getMutex(userID + ":" + packageName)) {
              for (int i = 0; i < maxTrys && object == null; i++){
                  try {
                      theClassLoader = getClassLoader(packageName);
                      object = theClassLoader.loadClass(onlyClassName).newInstance();
                  } catch (ClassFormatError f) {
                      if (i == maxTrys - 1) {
                          log(ICELog.WARNING, className + ": An update may be in progress [" + f.getMessage() + "].");
                          ex = f;
                          throw ex;
                      }
                      log(ICELog.WARNING, className + ": An update may be in progress [" + f.getMessage() + "] waiting 1 second. ");
                      //wait a bit
                      try {
                          Thread.sleep(1000);
                      } catch (InterruptedException _f) {
                      }
                  }
              }
          }
        } catch (StringIndexOutOfBoundsException ex){
          
        }
      }
      return object;
    } catch (ClassFormatError ex) {
      // The loader that produced the bad class is marked dirty so later lookups can decide to
      // rebuild it.
      if (theClassLoader != null)
          theClassLoader.setDirty(true);
      log(ICELog.ERROR, className + ": An update may be in progress [" + ex.getMessage() + "].");
      throw new ClassNotFoundException(className + ": An update may be in progress [" + ex.getMessage() + "].");
    } catch (LinkageError _e){
      log(ICELog.DEBUG, "Linkage error."
          + " message:" + _e.getMessage() + "class=" + _e.getClass().getName());
      throw new ClassNotFoundException(className);
    } catch (NullPointerException _o){
        StringWriter out = new StringWriter();
        _o.printStackTrace(new PrintWriter(out));
          log(ICELog.ERROR, "Null pointer exception ..." + out.toString());
          // A NullPointerException here is reported as a missing class loader rather than a
          // missing class.
          throw new IllegalStateException("Field sessionClassLoader not set. Use com.soldetix.ice.core.ICESession.setClassLoader method.");
    } catch (AccessControlException e) {
        // AccessControlException is rethrown unchanged before the general Exception clause would
        // hide it as ClassNotFoundException.
        throw e;
    } catch (Exception e){
        throw new ClassNotFoundException(className);
    }
  }

  /**
   * This method clears client operation or an extra operation (an extra operation
   *     is an operation produces by ICE module).
   *     @param instructionID      - operation ID;
   * @throws ICEException
   */
  public void clearInstructionEx(String instructionID)
      throws ICEException{
    clearInstructionEx(instructionID, 0);
  }

  /**
   * This method clears client operation or an extra operation (an extra operation
   *     is an operation produces by ICE module).
   * @param instructionID      - operation ID;
   * @param level              - instruction level;
   * @throws ICEException
   */
  private void clearInstructionEx(String instructionID, int level)
      throws ICEException{
    ICEInterpreterExtension instruction;
    Enumeration<String> enumeration;

    instruction = getInstruction(instructionID);

    if (instruction == null) {
      // Only the top-level call throws for an unknown ID. Nested calls send an error message and
      // continue.
      if (level == 0){
        throw new ICEException("No such operation in progress.");
      }
      else{
        putError(instructionID + " not in progress.");
        log(ICELog.DEBUG, instructionID + " not in progress.");

        return;
      }
    }

    // Child instructions are cleared depth first before their parent. Deeper levels report
    // failures as error messages instead of throwing.
    enumeration = instruction.instructionsTable.keys();
    try{
      while (enumeration.hasMoreElements())
        clearInstructionEx(enumeration.nextElement(), level + 1);
    } catch (ConcurrentModificationException e){
      return;
    }

    try{
      clearInstruction(instructionID);
    } catch (ICEException e){
      if (level == 0) throw e;

      putError(instructionID + " " + e.getMessage());
    }
  }

  /**
   * This method clears an instruction from the queue.
   * @param instructionID
   * @throws ICEException
   */
  public void clearInstruction(String instructionID)
      throws ICEException{
    ICEInterpreterExtension instruction;

    // This checks the table directly, so a missing ID is reported even though getInstruction would
    // return null for it.
    if (!instructionsTable.containsKey(instructionID))
      throw new ICEException("No such operation in progress.");

    log(ICELog.DEBUG, "Removing " + instructionID + " from the instructions table...");

    instruction = getInstruction(instructionID);

    if (instruction == null){
      return;
    }
    
    if (instruction instanceof ICEProcessingModule){
      final ICEProcessingModule finalInstruction = (ICEProcessingModule)instruction;
      // The module is stopped under the session subject's identity. Without a subject, the module
      // is removed from the table without being stopped.
      if (iceSubject!=null && iceSubject.getSubject() != null)
      Subject.doAs(iceSubject.getSubject(), new PrivilegedAction<Object>() {
          public Object run() {
              try {
                finalInstruction.stopThread();
            } catch (IllegalStateException e) {
                log(ICELog.ERROR, e.getMessage());
            }
              return null;
          }
      });
    }

    if (removeInstruction(instructionID) == null){
      log(ICELog.DEBUG, "Instruction " + instructionID + " already removed from the instructions table.");
    } else{
      log(ICELog.DEBUG, "Removed " + instructionID + " from the instructions table.");
    }
  }

  /**
   * This method clear instructions from working queue.
   */
  public void clearInstructions(){
    Enumeration<String> enumeration;

    ICEInterpreterExtension instruction;
    String instructionID;

    enumeration = instructionsTable.keys();
    while (enumeration.hasMoreElements()){
      instructionID = enumeration.nextElement();
      log(ICELog.DEBUG, "Removing " + instructionID + " from the instructions table...");

      instruction = getInstruction(instructionID);

      if (instruction == null){
        continue;
      }

      if (instruction instanceof ICEProcessingModule){
        ((ICEProcessingModule)instruction).stopThread();
        try{
          ((ICEProcessingModule)instruction).join(WAIT_FOR_MODULE);
        } catch (InterruptedException e) {
        }
      }

      if (removeInstruction(instructionID) == null){
        log(ICELog.DEBUG, "Instruction " + instructionID + " already removed from the instructions table.");
      } else{
        log(ICELog.DEBUG, "Removed " + instructionID + " from the instructions table.");
      }
    }
  }

  /**
   * This method close the session. It will send messages to the session interpreter
   *    thread until it will return what stop has been done.
   */
  private void closeSessionInterpreter() {
    log(ICELog.DEBUG, "Shutting down ICE Session Interpreter...");

    mailbox.setBlocking(false);
    // The mailbox stops blocking before the interpreter is asked to stop. An interpreter waiting
    // on an empty mailbox then gets null instead of blocking forever, and join() can return.
    sessionInterpreter.stopThread();

    
    try{
    	// This join has no timeout. The session thread waits until the interpreter has fully
    	// exited.
    	sessionInterpreter.join();
    } catch (InterruptedException e) {
    }

    log(ICELog.DEBUG, "ICE Session Interpreter is down.");
  }

  /**
   * (Thread method) This method gets an instruction in order
   * to pass the packets to it.
   * @param instructionID id of the instruction that the method should get.
   */
  public ICEInterpreterExtension getInstruction(String instructionID){
    if (instructionID == null)
      return null;
    else
      return instructionsTable.get(instructionID);

  }


  /**
   * This method return the new instruction ID.
   */
  synchronized String getInstructionID(String instructionName){
    StringBuffer instructionID = new StringBuffer();

    // The counter wraps from Long.MAX_VALUE back to 1, so IDs stay positive. For example,
    // "search@1", "search@2", and so on.
    if (instructionsCounter == Long.MAX_VALUE)
      instructionsCounter = 0;

    instructionsCounter++;
    instructionID.append(instructionName);
    instructionID.append('@');
    instructionID.append(new Long(instructionsCounter).toString());

    return instructionID.toString();
  }

  /**
   * This method return information concerning user login (identification)
   * process. During this process, the user must authenticate before send
   * any instruction.
   * @return true if method has been successfully processed. In this case,
   *         every session to session messages will be received by this one.
   */
  public synchronized boolean getLogged() {
    return logged;
  }

  public synchronized boolean getSigned() {
    return signed;
  }

  /**
   * This method return a message from mailbox. If mailbox is
   * blocking, it waits until message is put into mailbox. If mailbox
   * is not blocking, and no message is to be retrieved, it return null.
   * It return null and log event if the session has been closed.
   *
   * @return
   *         null in case of error or session close; and next message
   *         if exists (thread safe ...).
   */
  ICEMessage getMessage()
      throws IOException{
    ICEMessage iceMessage;

    // After the session stops this returns null without touching the mailbox.
    if (!runnable) return null;

    iceMessage = mailbox.getMessage();
    if (iceMessage == null) return null;

    log(ICELog.DEBUG, "Have got ICE-MESSAGE from mailbox: ");
    log(ICELog.DEBUG, iceMessage);

    return iceMessage;
  }

  /**
   * This method return the session ID.
   * @return String object containing the session ID.
   */
  String getSessionID() {
    return sessionID;
  }

  /** This method returns the location of the ICE profiles. */
  public static String getProfilesLocation(){
    if (profilesLocation == null)
      return "." + File.separator;
    return profilesLocation;
  }

  /** This method returns the location of the ICE modules. */
  public static String getModulesLocation(){
    if (modulesLocation == null)
      return "." + File.separator;
    return modulesLocation;
  }

  /** This method returns the location of the ICE packages. */
  public static String getPackagesLocation(){
    if (packagesLocation == null)
      return "." + File.separator;
    return packagesLocation;
  }

  /** This method returns the location of the user ICE profiles. */
  public String getUserProfilesLocation(){
    return iceSubject.getUserProfilesLocation();
  }

  /** This method returns the location of the ICE scripts. */
  public static String getScriptsLocation(){
    if (scriptsLocation == null)
      return "." + File.separator;
    return scriptsLocation;
  }

  /** This method returns the location of the user ICE scripts. */
  public String getUserScriptsLocation(){
    return iceSubject.getUserScriptsLocation();
  }

  /** This method returns the location of the ICE stylesheets. */
  public static String getStyleSheetsLocation(){
    if (styleSheetsLocation == null)
      return "." + File.separator;
    return styleSheetsLocation;
  }

  /** This method returns the location of the user ICE workroom. */
  public static String getWorkroomLocation(){
    if (workroomLocation == null)
      return "." + File.separator;
    return workroomLocation;
  }
  
  /** This method returns the XMLDB Location. */
  public static String getXMLDBLocation(){
    if (xmldbLocation == null)
      return XMLDB_LOCATION;
    return xmldbLocation;
  }
  
  /** This method returns the RDBMS Location. */
  public static String getRDBMSLocation(){
    if (rdbmsLocation == null)
      return RDBMS_LOCATION;
    return rdbmsLocation;
  }
  
  /** This method returns the JDBC Driver location. */
  public static String getJDBCDriver(){
    if (jdbcDriver == null)
      return JDBC_DRIVER;
    return jdbcDriver;
  }
  
  /** This method returns the reference to current session subject. */
  public ICESubject getSubject(){
    return iceSubject;
  }

  /** This method returns the location of the current workroom. */
  public String getUserWorkroomLocation(){
    return iceSubject.getUserWorkroomLocation();
  }

  /** This method returns the location of the user modules. */
  String getUserModulesLocation(){
    return iceSubject.getUserModulesLocation();
  }

  /** This method returns the location of the user packages. */
  String getUserPackagesLocation(){
    return iceSubject.getUserPackagesLocation();
  }

  private void log(final int level, final String message){
    // Logging runs inside doPrivileged so that module code with restricted permissions can trigger
    // session logging.
    if (log != null){
      final ICELog finalLog = log;
      final String thisString = this.toString();
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
          public Object run() {
              finalLog.log(level, thisString, message);
              return null;
          }
      });
    }
  }

  private void log(final int level, final Object messageCarrier){
    if (log != null){
      final ICELog finalLog = log;
      final String thisString = this.toString();
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
          public Object run() {
              finalLog.log(level, (Object) thisString, messageCarrier);
              return null;
          }
      });
    }
  }

  private void log(final int level, final String... tokens){
    if (log != null){
      final ICELog finalLog = log;
      final String thisString = this.toString();
      AccessController.doPrivileged(new PrivilegedAction<Object>() {
          public Object run() {
              finalLog.log(level, thisString, tokens);
              return null;
          }
      });
    }
  }

  public ICEClassLoader getClassLoader(){
    String userID = null;
    if (iceSubject != null)
      userID = iceSubject.getUserName();
    
    // A null user name is passed to the pool here, while setClassLoader passes "" for the same
    // case.
    synchronized(classLoaderPool.getMutex(userID)){
      if (classLoaderPool.getClassLoader(userID) != null){
        // The shared user loader is rebuilt when its jars changed, or when the configured URL list
        // no longer matches the URLs it was built from.
        if (classLoaderPool.getClassLoader(userID).modified() || sessionsUserModulesURLsListHasChanged(classLoaderPool.getClassLoader(userID))){
          setClassLoader();                  
        }
      } else{
        setClassLoader();          
      }
      return classLoaderPool.getClassLoader(userID);
    }
  }

  public ICEClassLoader getClassLoader(String packageName) {
    
    String userID = null;
    if (iceSubject != null) {
        userID = iceSubject.getUserName();
    }
    
    // If there is no package or no user name, the base user loader is returned instead of a
    // package loader.
    if (packageName == null || userID == null)
      return getClassLoader();

    synchronized(classLoaderPool.getMutex(userID + ":" + packageName)){
        try {
            ClassLoader parentClassLoader = getClassLoader();
            ICEClassLoader classLoader = classLoaderPool.getClassLoader(userID, packageName);
            
            // if the parent class loader has been modified -> reload this class loader too
            if (classLoader != null && (classLoader.modified()
                    || classLoader.getParent() != null && !classLoader.getParent().equals(parentClassLoader))) {
                classLoader = null;
                classLoaderPool.removeClassLoader(userID, packageName, getSessionID(), false);
            }

            if (classLoader == null) {
                URL packageURL = new URL(getUserPackagesLocation() + "/" + packageName);
                URL systemPackageURL = new URL(getPackagesLocation() + "/" + packageName);
    
                Vector<URL> urlsVector = new Vector<URL>();
                // User package URLs come first, so a user's copy of a package shadows the system
                // copy.
                urlsVector.insertElementAt(packageURL, 0);
                urlsVector.add(systemPackageURL);
    
                URL URLs[] = urlsVector.toArray(new URL[0]);
    
                String tmpDir = ICEConfiguration.resolveVariables(iceSubject.getUserTemporaryDirectory());
                File tempFile = null;
                if (tmpDir != null && tmpDir.length() > 0) {
                    tempFile = new File(tmpDir);
                } else {
                    tempFile = new File(iceSubject.getUserHome(), TEMPORARY_DIRECTORY);
                }
    
                // The temporary directory is passed only when the path is absolute. Otherwise the
                // loader is built without one.
                if (tempFile != null && tempFile.isAbsolute()) {
                    classLoader = new ICEClassLoader(URLs, getUserRights(), parentClassLoader, tempFile);
                } else {
                    classLoader = new ICEClassLoader(URLs, getUserRights(), parentClassLoader);
                }
                classLoaderPool.addClassLoader(userID, packageName, getSessionID(), classLoader);
            }
            // The binding is refreshed every time, whether the loader was new or reused, so the
            // pool always knows this session uses the loader.
            classLoaderPool.bind(userID, packageName, getSessionID());
            return classLoader;
            
        } catch (Exception e) {
            // Any failure while building a package loader falls back silently to the base user
            // loader.
            return getClassLoader();
        }
    }
  }

  private void openSessionInterpreter(){
    sessionInterpreter = new ICESessionInterpreter(log, this);
    sessionInterpreter.start();
  }

  ICEMessage putError(ICEMessage _iceMessage, String errorMessage, int status){
    try{
      ICEMessage iceMessage;

      Hashtable<String, String> convertionParameters = new Hashtable<String, String>();

      if (sessionID != null)
        convertionParameters.put("sessionID", sessionID);
      if (errorMessage != null)
        convertionParameters.put("data", errorMessage);
      convertionParameters.put("error", "true");
      convertionParameters.put("status", Integer.toString(status));
      
      iceMessage = iceMessageFactory.makeICEMessage(_iceMessage,
                                                    convertionParameters);
      log(ICELog.DEBUG, "Created ICE-MESSAGE from template: ");
      log(ICELog.DEBUG, iceMessage);

      String sendTo = iceMessage.getMessageDestination();
      // A message with no destination goes straight to the client socket. Otherwise it goes
      // through the mailbox for routing.
      if (sendTo == null){
        return sendMessage(iceMessage);
      }
      return putMessage(iceMessage);
    } catch (NullPointerException e){
      log(ICELog.ERROR, "Internal ICE Core error: " + e.getMessage());
    } catch (IOException e){
      log(ICELog.ERROR, "Internal ICE Core error: " + e.getMessage());
    } catch (ICEMessageException e){
      log(ICELog.ERROR, "Internal ICE Core error: " + e.getMessage());
    }

    return null;
  }

  ICEMessage putError(ICEMessage _iceMessage, String errorMessage){
    return putError(_iceMessage, errorMessage, 0);
  }

  ICEMessage putError(String errorMessage){
    try{
      ICEMessage iceMessage;
      Hashtable<String, String> convertionParameters = new Hashtable<String, String>();

      if (sessionID != null)
        convertionParameters.put("sessionID", sessionID);
      if (errorMessage != null)
        convertionParameters.put("data", errorMessage);
      convertionParameters.put("error", "true");
      convertionParameters.put("status", "0");

      iceMessage = iceMessageFactory.makeICEMessage((ICEMessage)null,
                                                    convertionParameters);
      log(ICELog.DEBUG, "Created ICE_MESSAGE message from template: ");
      log(ICELog.DEBUG, iceMessage);
      return putMessage(iceMessage);
    } catch (NullPointerException e){
      log(ICELog.ERROR, "Internal ICE Core error: " + e.getMessage());
    } catch (IOException e){
      log(ICELog.ERROR, "Internal ICE Core error: " + e.getMessage());
    } catch (ICEMessageException e){
      log(ICELog.ERROR, "Internal ICE Core error: " + e.getMessage());
    }

    return null;
  }

  ICEInterpreterExtension putInstruction(String instructionID,
                                         ICEInterpreterExtension instruction){
    // Instructions are accepted only while the session runs. Afterwards this throws
    // IllegalStateException instead of adding to a table that is being cleared.
    if (runnable){
      synchronized(mutex){
        return instructionsTable.put(instructionID,
            instruction);
      }
    }
    else{
      throw new IllegalStateException("Session is not running.");
    }
  }

  ICEMessage putMessage(ICEMessage _iceMessage, String sendTo, String recvFrom,
                        String data, String error, String status,
                        String metadata, String script, String label){
    return putMessage(_iceMessage, sendTo, recvFrom, data, error, status, null, null,
                      metadata, script, label);
  }

  ICEMessage putMessage(ICEMessage _iceMessage, String sendTo, String recvFrom,
                        String data, String error, String status,
                        String errorKey, String errorSource,
                        String metadata, String script, String label){

    try{
      ICEMessage iceMessage;
      Hashtable<String, String> conversionParameters = new Hashtable<String, String>();

      if (sessionID != null) conversionParameters.put("sessionID", sessionID);
      if (sendTo != null) conversionParameters.put("sendTo", sendTo);
      if (recvFrom != null) conversionParameters.put("recvFrom", recvFrom);
      if (data != null) conversionParameters.put("data", data);
      if (error != null) conversionParameters.put("error", error);
      if (status != null) conversionParameters.put("status", status);
      if (metadata != null) conversionParameters.put("metadata", metadata);
      if (script != null) conversionParameters.put("script", script);
      if (label != null) conversionParameters.put("label", label);
      if (errorKey != null) conversionParameters.put("errorKey", errorKey);
      if (errorSource != null) conversionParameters.put("errorSource", errorSource);

      iceMessage = iceMessageFactory.makeICEMessage(_iceMessage,
                                                    conversionParameters);
      log(ICELog.DEBUG, "Created ICE-MESSAGE message from template: ");
      log(ICELog.DEBUG, iceMessage);

      sendTo = iceMessage.getMessageDestination();
      // A message with a script is always routed through the mailbox, even without a destination.
      if (sendTo == null && script == null){
        return sendMessage(iceMessage);
      }
      return putMessage(iceMessage);
    } catch (ICEMessageException e){
      log(ICELog.ERROR, e.getMessage());
    } catch (NullPointerException e){
      log(ICELog.ERROR, e.getMessage());
    } catch (IOException e){
      log(ICELog.ERROR, e.getMessage());
    }

    return null;
  }

  ICEMessage putMessage(ICEMessage _iceMessage, String sendTo, String recvFrom,
                        String data, String error, String status,
                        String metadata, String script){
    return putMessage(_iceMessage, sendTo, recvFrom, data, error, status, null, null, metadata, script, null);
  }

  ICEMessage putMessage(ICEMessage iceMessage)
      throws IOException{
    boolean priority = false;

    if (!runnable) return null;

    priority = iceMessage.getPriority();

    log(ICELog.DEBUG, "Putting ICE-MESSAGE message into mailbox: ");
    log(ICELog.DEBUG, iceMessage);

    // The message is returned only when the mailbox accepted it. Otherwise the caller gets null.
    if (mailbox.putMessage(iceMessage, priority)!= null){
      return iceMessage;
    } else {
      return null;
    }
  }

  ICEMessage receiveMessage() throws SocketException,
      ICEMessageException, IOException{
    ICEMessage iceMessage;
    ICEInput iceInput;
    Hashtable<String, String> conversionParameters;

    if (!runnable) return null;

    iceInput = iceInputFactory.makeICEInput(ICEConnect.receiveMessage(clientSocket));
    log(ICELog.DEBUG, "Received ICE-INPUT message: ");
    log(ICELog.DEBUG, iceInput);

    conversionParameters = new Hashtable<String, String>();
    conversionParameters.put("sessionID", sessionID);

    iceMessage = iceMessageFactory.makeICEMessage(iceInput,
                                                  conversionParameters);
    log(ICELog.DEBUG, "Created ICE-MESSAGE message: ");
    log(ICELog.DEBUG, iceMessage);
    log(ICELog.DEBUG, "Received ICE-INPUT message type: " + iceInput.getType());

    return iceMessage;
  }

  ICEInterpreterExtension removeInstruction(String instructionID){
    return instructionsTable.remove(instructionID);
  }

  /**
   * (Thread method) This method insert into the thread queue the incoming
   * operation packets from the client. If a client receive an operation
   * notify packet, this method will return that.
   */
  public void run(){
    // This flag is set before anything else because putInstruction, putMessage, sendMessage and
    // receiveMessage all return early or throw while it is false.
    runnable = true;
    
    synchronized(mutexSessionCounter){
        totalSessions ++;
        activeSessions ++;
        log(ICELog.STAT_SYSTEM, "400", totalSessions+"", activeSessions+"", finishedSessions+"", timeOutSessions+"");
    }
    
    // The mailbox is attached before the interpreter starts, so the interpreter's first read finds
    // an attached mailbox.
    mailbox.attach();
    log(ICELog.NOTICE, "Started ICE Session.");

    // The class loader is built before the interpreter starts, so modules loaded by the first
    // instructions find a loader bound to this session.
    setClassLoader();
    try{
      openSessionInterpreter();
    } catch (java.lang.Error e){
    	StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        
      e.printStackTrace(printWriter);
      log(ICELog.ERROR, "Unknown error: " + stringWriter.toString());
      sendError("Unknown error: " + stringWriter.toString(), ICESessionInterpreter.MSI_CRITICAL_ERROR);
      // If the interpreter thread cannot be created, the session never enters the receive loop. It
      // goes straight to the stop sequence.
      runnable = false;
    }

    while (runnable){
      try{

        ICEMessage iceMessage;

        log(ICELog.DEBUG, "Waiting for incoming messages from client...");
        iceMessage = receiveMessage();
        // The activity time is refreshed only after a complete message has been received. A client
        // that connects but sends nothing keeps its original timestamp.
        this.lastActive = System.currentTimeMillis();
        putMessage(iceMessage);
      } catch (SocketException e){

        log(ICELog.DEBUG, e.getMessage());

        // A client disconnect only records state 20 when nothing has set a state yet. A stop
        // already requested elsewhere keeps its own state and reason.
        if (this.getSessionState() == 0) {
              this.setSessionState(20);
              this.setStoppingReason("Client closed connection");
        }

        runnable = false;
      } catch (SSLHandshakeException e){
        log(ICELog.ERROR, "Client connection error: " + e.getMessage());
        runnable = false;
      } catch (SSLException e){
        log(ICELog.ERROR, "Client connection error: " + e.getMessage());
        runnable = false;
      } catch (IOException e){
        log(ICELog.ERROR, e.getMessage());
        sendError("Cannot perform this instruction. Internal ICE Core error.", ICESessionInterpreter.MSI_INTERNAL_IO_ERROR);
      } catch (ICEMessageException e){
        log(ICELog.ERROR, e.getMessage());
        sendError("Cannot perform this instruction. Wrong instruction message format: " + e.getMessage(), ICESessionInterpreter.MSI_WRONG_FORMAT);
      } catch (Exception e){
        log(ICELog.ERROR, "Unknown error: " + e.getMessage());
        this.setStoppingReason("Unknown error: " + e.getMessage());
        // State 90 marks an abnormal stop. Because setSessionState keeps the first value, it only
        // takes effect if no earlier state was set.
        this.setSessionState(90); //this is a exception and the session has to be stopped immediatly
        sendError("Cannot perform this instruction: " + e.getMessage(), ICESessionInterpreter.MSI_UNKNOWN_ERROR);
        runnable = false;
      } catch (java.lang.Error e){
      	 StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter(stringWriter);
         e.printStackTrace(printWriter);
        log(ICELog.ERROR, "Unknown error: " + stringWriter.toString());
        this.setStoppingReason("Unknown error: " + e.getMessage());
        this.setSessionState(90); //this is a exception and the session has to be stopped immediatly
        sendError("Unknown error: " + stringWriter.toString(), ICESessionInterpreter.MSI_CRITICAL_ERROR);
        runnable = false;
      }
    }

    log(ICELog.NOTICE, "Stopping ICE Session...");
    
    // Signoff runs before logoff so that the signed layer is torn down while the logged-in
    // identity still exists. Both run on this thread after the receive loop has ended.
    if (getSigned()){
      log(ICELog.NOTICE, "Signoff triggered by ICE Session stopping.");
      ICEInterpreterExtension signOff = (ICEInterpreterExtension)new ICEIESignoff();
      signOff.setLog(this.log);
      signOff.setSession(this);
      signOff.process(new String[0]);
    }
    if (getLogged()){
      log(ICELog.NOTICE, "Logoff triggered by ICE Session stopping.");
      ICEInterpreterExtension logOff = (ICEInterpreterExtension)new ICEIELOGOFF();
      logOff.setLog(this.log);
      logOff.setSession(this);
      logOff.process(new String[0]);
    }
    
    // The instructions table is cleared while holding the same mutex that putInstruction uses.
    // This stops a new instruction from being inserted while modules are being stopped and joined.
    synchronized(mutex){
      clearInstructions();
    }
    
    // The interpreter is shut down only after all instructions are cleared. At that point no
    // module can still post messages that it would need to consume.
    closeSessionInterpreter();

    // The class loader bindings for this session are released only after modules and the
    // interpreter have stopped. Otherwise a still-running module could lose its loader.
    classLoaderPool.clearSession(getSessionID());
        
    try{
      clientSocket.close();
      clientSocket = null;
    } catch (IOException e){
        log(ICELog.ERROR, "Cannot close client socket. " + e.getMessage());
    } catch (NullPointerException e){
    }

    // The mailbox is detached only after the interpreter has been joined, so the interpreter never
    // reads from a detached mailbox.
    mailbox.detach();
    if (workroom != null){
      workroom.deleteSessionTemporaryItems();
    }
    // Passing true also removes the base workroom behind the current one, unless the current
    // workroom is its own base.
    removeWorkroom(getWorkroom(), true);
    
    log(ICELog.STAT_SESSIONS, "200", getSessionID()+"", getStoppingReason(), getSessionState() + "");
    
    // Counter changes share mutexSessionCounter with the increments at the start of run(). This
    // keeps activeSessions consistent across concurrent sessions.
    synchronized(mutexSessionCounter){
        activeSessions--;
        finishedSessions++;
        log(ICELog.STAT_SYSTEM, "400", totalSessions+"", activeSessions+"", finishedSessions+"", timeOutSessions+"");
    }
    
    log(ICELog.NOTICE, "ICE Session stopped.");
  }

  ICEMessage sendError(String errorMessage, int status){
    try{
      ICEMessage iceMessage;
      Hashtable<String, String> convertionParameters = new Hashtable<String, String>();

      convertionParameters.put("sessionID", sessionID);
      convertionParameters.put("data", errorMessage);
      convertionParameters.put("error", "true");
      convertionParameters.put("status", Integer.toString(status));

      iceMessage = iceMessageFactory.makeICEMessage((ICEMessage)null,
                                                    convertionParameters);
      log(ICELog.DEBUG, "Created ICE-MESSAGE message from template: ");
      log(ICELog.DEBUG, iceMessage);

      return sendMessage(iceMessage);
    } catch (NullPointerException e){
      log(ICELog.ERROR, e.getMessage());
    } catch (ICEMessageException e){
      log(ICELog.ERROR, e.getMessage());
    }

    return null;
  }

  ICEMessage sendError(String errorMessage){
    return sendError(errorMessage, 0);
  }

  ICEMessage sendMessage(ICEMessage iceMessage){
    String iceOutputString;
    ICEOutput iceOutput;

    // Nothing is written once the session has stopped. The caller gets null.
    if (!runnable) return null;

    try{
      iceOutput = iceOutputFactory.makeICEOutput(iceMessage,
                                                 null);
      iceOutputString = iceOutput.toString();
      log(ICELog.DEBUG, "Created ICE-OUTPUT message: ");
      log(ICELog.DEBUG, iceOutputString);

      ICEConnect.sendMessage(clientSocket, iceOutputString);
      log(ICELog.DEBUG, "Sent ICE-OUTPUT message type: " + iceOutput.getType());

      return iceMessage;
    } catch (ICEMessageException e){
      log(ICELog.ERROR, e.getMessage());
    } catch (IOException e){
      log(ICELog.ERROR, e.getMessage());
    }

    return null;
  }

  /**
   * This method set state of this session. User will operate a different
   * **behaviour** with different state.
   * @param logged - logged status.
   *                 Session can be logged or not. User can act (send
   *                 instructions) if session is logged.
   */
  public synchronized boolean setLogged(boolean logged){
    this.logged = logged;
    return logged;
  }

  public synchronized boolean setSigned(boolean signed){
    this.signed = signed;
    return signed;
  }

  /**
   * This method set local session ID.
   * @param sessionID is local session identifier.
   */
  String setSessionID(String sessionID){
    this.sessionID = sessionID;
    return sessionID;
  }

  /** This method set profiles location. */
  static String setProfilesLocation(String profilesLocation){
    ICESession.profilesLocation = profilesLocation;
    return profilesLocation;
  }

  /** This method set modules location. */
  static String setModulesLocation(String modulesLocation){
    ICESession.modulesLocation = modulesLocation;
    return modulesLocation;
  }

  /** This method set packages location. */
  static String setPackagesLocation(String packagesLocation){
    ICESession.packagesLocation = packagesLocation;
    return packagesLocation;
  }

  /** This method set user profile location. */
  String setUserProfilesLocation(String userProfilesLocation){
    return iceSubject.setUserProfilesLocation(userProfilesLocation);
  }

  /** This method set script location. */
  static String setScriptsLocation(String scriptsLocation){
    ICESession.scriptsLocation = scriptsLocation;
    return scriptsLocation;
  }

  /** This method set user script location. */
  String setUserScriptsLocation(String userScriptsLocation){
    return iceSubject.setUserScriptsLocation(userScriptsLocation);
  }

  /** This method set stylesheets location. */
  static String setStyleSheetsLocation(String styleSheetsLocation){
    ICESession.styleSheetsLocation = styleSheetsLocation;
    return styleSheetsLocation;
  }

  /** This method set workroom location. */
  static String setWorkroomLocation(String workroomLocation){
    ICESession.workroomLocation = workroomLocation;
    return workroomLocation;
  }

  /** This method set user workroom location */
  String setUserWorkroomLocation(String userWorkroomLocation){
    return iceSubject.setUserWorkroomLocation(userWorkroomLocation);
  }

  /** This method set user modules location. */
  String setUserModulesLocation(String userModulesLocation){
    return iceSubject.setUserModulesLocation(userModulesLocation);
  }

  /** This method set user packages location. */
  String setUserPackagesLocation(String userPackagesLocation){
    return iceSubject.setUserPackagesLocation(userPackagesLocation);
  }

  /** This method set XMLDB location. */
  static String setXMLDBLocation(String xmldbLocation){
    ICESession.xmldbLocation = xmldbLocation;
    return xmldbLocation;
  }

  /** This method set RDBMS location. */
  static String setRDBMSLocation(String rdbmsLocation){
    ICESession.rdbmsLocation = rdbmsLocation;
    return rdbmsLocation;
  }

  /**
   * This method set JDBC driver.
   * @param jdbcDriver
   * @return
   */
  static String setJDBCDriver(String jdbcDriver) {
    ICESession.jdbcDriver = jdbcDriver;
    return jdbcDriver;
  }

  /**
   * (Thread method) This method unblock the queue and the session
   * leaves the client operation cycle.
   * Instead of stop method, stopThread have the purpose of avoid 
   * system deadlocks in any circumstances.
   */
  public void stopThread(){
    // Only the first call acts. Clearing runnable first makes the receive loop exit once the
    // blocked read fails on the closed socket.
    if (runnable){
      runnable = false;
      
      try{
        // Half-closing is skipped for SSL sockets because SSLSocket does not support shutdownInput
        // or shutdownOutput and throws UnsupportedOperationException. Those sockets are closed
        // directly instead.
        if (!(clientSocket instanceof SSLSocket)) {
          clientSocket.shutdownInput();
          clientSocket.shutdownOutput();
        }
        clientSocket.close();
        // The socket is set to null so a second close attempt in run() becomes a
        // NullPointerException, and that exception is deliberately ignored there.
        clientSocket = null;
      } catch (IOException e){
    	log(ICELog.ERROR, "Cannot close client socket: " + e.getMessage());
      } catch (NullPointerException e){
      }
    }
  }

  public void setClassLoader(){
    String userID = "";
    if (iceSubject != null)
      userID = iceSubject.getUserName();
    synchronized(classLoaderPool.getMutex(userID)){
      ICEClassLoader classLoader = classLoaderPool.getClassLoader(userID);
      // An unchanged loader is only bound to this session. A changed or missing loader is rebuilt
      // from the user module URLs followed by the system modules URLs.
      if (classLoader != null && !classLoader.modified() && !sessionsUserModulesURLsListHasChanged(classLoader)){
        classLoaderPool.bind(userID, null, sessionID);
      } else {

        Vector<URL> urlsVector = getUserModulesURLs();	 
        
        StringTokenizer st = new StringTokenizer(getModulesLocation(), ";");
        while(st.hasMoreTokens()){

            try{
                URL jarURL = new URL(st.nextToken());
                urlsVector.add(jarURL);
            } catch (MalformedURLException e){
                log(ICELog.WARNING, "Invalid class URL: " + e.getMessage());
            }
        }	  
        URL URLArray[] = urlsVector.toArray(new URL[0]);

        if (classLoader != null)
          classLoaderPool.removeClassLoader(userID, null, getSessionID(), false);

        String tmpDir = ICEConfiguration.resolveVariables(iceSubject.getUserTemporaryDirectory());    
        File tempFile = null;
        if (tmpDir != null && tmpDir.length() > 0){
            tempFile = new File(tmpDir);
        }else{
            tempFile = new File(iceSubject.getUserHome(), TEMPORARY_DIRECTORY);
        }
        
        if (tempFile != null && tempFile.isAbsolute()) {
            // The rebuilt user loader has the system loader as its parent. That field stays null
            // until loadObject has run once.
            classLoaderPool.addClassLoader(userID, getSessionID(), new ICEClassLoader(URLArray, getUserRights(), systemClassLoader, tempFile));
        } else {
            classLoaderPool.addClassLoader(userID, getSessionID(), new ICEClassLoader(URLArray, getUserRights(), systemClassLoader));
        }
        urlsVector.clear();
        urlsVector = null;
        URLArray = null;
      }
    }

    // Runs on every call. It creates the resource factory only once the session is logged in.
    setUserResourceFactory();
  }
  
  /** Method that verifies if current user modules list has been modified. */
  protected boolean sessionsUserModulesURLsListHasChanged(ICEClassLoader poolSessionClassLoader){
	boolean changed = false;
	if (poolSessionClassLoader != null){
	    URL[] newURLs;

	    // The URL list is built the same way setClassLoader builds it, so comparing it with the
	    // loader's URLs is meaningful.
	    Vector<URL> urlsVector = getUserModulesURLs();	 
        
        StringTokenizer st = new StringTokenizer(getModulesLocation(), ";");
        while(st.hasMoreTokens()){
            try{
                URL jarURL = new URL(st.nextToken());
                urlsVector.add(jarURL);
            } catch (MalformedURLException e){
                log(ICELog.WARNING, "Invalid class URL: " + e.getMessage());
            }
        }	  
        newURLs = urlsVector.toArray(new URL[0]);
    
		URL[] oldURLs = poolSessionClassLoader.getURLs();	
		if (oldURLs != null){
//		  old classLoader had URLs - New one might have or not. If not that means class loader has been changed
          if (newURLs == null) {
            changed = true;
          } else {
  		    // URLs are compared in order. The same jars listed in a different order count as a
  		    // change and force a rebuild.
  		    if (oldURLs.length == newURLs.length){
  		      for (int i = 0; i < newURLs.length && !changed; i++){
    		    if (!newURLs[i].equals(oldURLs[i])){
    		      changed = true;
    		    }
  		      }
  		    } else {
  		      changed = true;
  		    }
          }
		} else if (newURLs == null) {
		    changed = true;
		}
	} 

	return changed;
  }
  
  private Vector<URL> getUserModulesURLs(){
      String userModulesLocation = getUserModulesLocation();
      Vector<URL> urlsVector = new Vector<URL>();
      StringTokenizer strTok = new StringTokenizer(userModulesLocation, ";");
      URL tmpURL = null;

      while(strTok.hasMoreTokens()){
        String token = strTok.nextToken();
        // Empty or blank entries, such as the one between ";;", are skipped instead of being
        // treated as invalid URLs.
        if (token.trim().length() == 0) {
          continue;
        }

        try {
            tmpURL = new URL(token);
        } catch (MalformedURLException e){
            log(ICELog.WARNING, "Invalid class URL: " + e.getMessage());
            continue;
        }
        urlsVector.add(tmpURL);
      }	  
      return urlsVector;
  }
  
    ICEClassRight[] getUserRights() {
        // If no ACL was loaded, no rules apply, so the user gets an empty rights array.
        if (modulesACL == null) {
            return new ICEClassRight[0];
        }
        
        Vector<ICEClassRight> vector = new Vector<ICEClassRight>();

        Element root = modulesACL.getDocumentElement();

        NodeList userRules = root.getElementsByTagName("USER_RULE");

        for (int j = 0; j < userRules.getLength(); j++) {
            Node node = userRules.item(j);

            // Only rules whose ID equals the session user name are collected. A user with no
            // matching rule gets an empty array.
            String currentUserID = ICEXmlUtil.searchNodeValue(node, "ID");

            try {
                if (currentUserID != null
                    && currentUserID.equals(iceSubject.getUserName())) {
                    NodeList listchild = node.getChildNodes();

                    for (int i = 0; i < listchild.getLength(); i++) {
                        Node n = listchild.item(i);

                        // only element nodes carry rules
                        if (n.getNodeType() != Node.ELEMENT_NODE)
                            continue;

                        String classTemplate = null;

                        // An empty ALLOW or DENY element produces a right with a null class
                        // template.
                        if (n.getFirstChild() != null) {
                            classTemplate = n.getFirstChild().getNodeValue();
                        }

                        if (n.getNodeName().equals("ALLOW")) {
                            // ALLOW children become rights of kind 1 and DENY children become kind
                            // 2, in document order. Other element names are ignored.
                            vector.add(new ICEClassRight(1,
                                    classTemplate));
                        } else if (n.getNodeName().equals("DENY")) {

                            vector.add(new ICEClassRight(2,
                                    classTemplate));
                        }
                    }
                }
            } catch (NullPointerException e) {
                log(
                        ICELog.WARNING,
                        "Exception while reading access list for user:"
                                + iceSubject.getUserName() + "["
                                + e.getMessage() + "]");
            }
        }

        ICEClassRight rights[] = vector.toArray(
                new ICEClassRight[vector.size()]);

        return rights;
    }

  static void loadModulesACL(String aclLocation) throws IOException{
    URL acl;
    InputStream is = null;
    try{
      acl = new URL(aclLocation);
      is = acl.openConnection().getInputStream();
      // The ACL stream is decrypted before XML parsing. A parse error is turned into IOException
      // so callers handle a single exception type.
      modulesACL = ICEXmlUtil.createXmlDocument(new ICEEncryptedInputStream(is), false); 
    } catch (SAXException e){
      throw new IOException(e.getMessage());
    } finally {
      if (is != null){
        is.close();
      }
    }
  }

  /**
   * This is the interface that ICE modules use for accessing session specific local properties.
   * Every session will manage its own properties, every module can use them.
   * Every locally defined property is stored into iceSubject structure.
   * Local properties are kept while the session is in progress.
   * They has a higher priority than session properties in resolving expressions.
   */
  @SuppressWarnings("unchecked")
  public Object getLocalProperty(String propertyName) {
    log(ICELog.DEBUG, "Geting Local Property:" + propertyName);
    Object value = null;
    if(iceSubject!=null && propertyName!=null){
      if(signed){
        // While signed, properties are read first from a Map stored under the subject class name
        // plus "Sign". Only if the property is missing there is it read from the subject's own
        // properties.
        value = iceSubject.getLocalProperty(iceSubject.getClass().getName() + "Sign");
        if(value != null && value instanceof Map){
          Object propertyValue = ((Map)value).get(propertyName);
          if(propertyValue != null){
            return propertyValue;
          }
        }
      }
      return iceSubject.getLocalProperty(propertyName);
    }
    return null;
  }
  
  /**
   * This is the interface that ICE modules use for accessing session specific local properties.
   * Every session will manage its own properties, every module can use them.
   * Every locally defined property is stored into iceSubject structure.
   * Local properties are kept while the session is in progress.
   * They has a higher priority than session properties in resolving expressions.
   */
  @SuppressWarnings("unchecked")
  void setLocalProperty(String propertyName, Object value) {
    log(ICELog.DEBUG, "Seting Local Property:" + propertyName);
    if(iceSubject!=null && propertyName!=null){
      // While signed, writes go into the signed Map when it exists, so the values set during
      // signing live in that Map and not in the base properties.
      if(signed){
        Object map = iceSubject.getLocalProperty(iceSubject.getClass().getName() + "Sign");
        if(map != null && map instanceof Map){
          ((Map)map).put(propertyName, value);
          return;
        }
      }
      iceSubject.setLocalProperty(propertyName, value);
    }
  }
  
  /**
   * This method returns a copy of local properties defined for the current session subject.
   */
  @SuppressWarnings("unchecked")
  private Hashtable<String, Object> getLocalProperties(){
	
	if(iceSubject == null)
		return null;
	
    log(ICELog.DEBUG, "Geting all local properties for subject " + iceSubject.getUserName());
    Object value = null;
    // This works on a copy, so removing or merging the signed entry does not change the subject's
    // own table.
    Hashtable<String, Object> properties = new Hashtable<String, Object>(iceSubject.getLocalProperties());
    if(signed) {
	  value = properties.get(iceSubject.getClass().getName() + "Sign");
      // The signed Map is merged only if it is a Hashtable. Its entries override base entries with
      // the same key.
      if(value != null && value instanceof Hashtable){
       properties.remove(iceSubject.getClass().getName() + "Sign");
       properties.putAll((Map)value);
      }
    }
    return properties;
  }  

  String resolveLocalProperties(String expression) {	
	ICEProperties iceProperties = new ICEProperties(this.getLocalProperties());
    return ICEConfiguration.resolveVariables(expression, iceProperties, false);
  }

  /**
   * This method gets the personal properties from the Personal Profile Manager.
   */
@SuppressWarnings("unchecked")
public Document getPPMSPersonalProperties() {
    // Without a configured Personal Profile Manager, this returns null. Database, I/O and parse
    // errors are logged and also return null.
    if (ppms == null) {
        return null;
    }
    Hashtable<String, Object> parameters = getLocalProperties();
    // "userName" is added to the copy only, so it never becomes a stored local property.
    parameters.put("userName", iceSubject.getUserName());
    try {
        return ppms.loadPersonalProperties(PersonalProfileManager.computePersonalID(parameters));
    } catch (XMLDBException e) {
      log(ICELog.WARNING, "Could not get Personal Properties from the Personal Profile Manager [" + e.getMessage() + "].");
      return null;
    } catch (IOException e) {
      log(ICELog.WARNING, "Could not get Personal Properties from the Personal Profile Manager [" + e.getMessage() + "].");
      return null;
    } catch (SAXException e) {
      log(ICELog.WARNING, "Could not get Personal Properties from the Personal Profile Manager [" + e.getMessage() + "].");
      return null;
    }
}

  
  /**
   * This method returns the last time when current session has been active.
   * The time will be used by the checker thread in removing inactive session.
   */
    public long getLastActive() {
    return lastActive;
  }

  public void setLastActive(long lastActive) {
    this.lastActive = lastActive;
  }

  static void setPPMS(PersonalProfileManager ppms) {
    ICESession.ppms = ppms;
  }

  public static PersonalProfileManager getPPMS() {
    return ppms;
  }

    static void setGAMS(GAMSManager gams) {
      ICESession.gams = gams;
    }

    public static GAMSManager getGAMS() {
      return gams;
    }

  /**
   * This method changes the current workroom.
   * @param createBaseWorkroom
   * @param doSign
   * @param alreadySigned
   */
  public void changeWorkroom(boolean createBaseWorkroom, boolean doSign, boolean alreadySigned) {
    String temporaryLocation = getUserWorkroomLocation();
    if (temporaryLocation == null)
      temporaryLocation = getWorkroomLocation();
    String workroomLevels = iceSubject.getWorkroomLevels();
    if (workroomLevels == null)
      workroomLevels = ICECore.WORKROOM_LEVELS;
    
    Hashtable<String, String> properties = new Hashtable<String, String>();
    String personalID = "";
    String basePersonalID = "";

    if (iceSubject.getUserName() != null) {
      Hashtable<String, Object> parameters = getLocalProperties();
      parameters.put("userName", iceSubject.getUserName());
      
      properties.put("userName", iceSubject.getUserName());
      
      personalID          = PersonalProfileManager.computePersonalID(parameters);
      basePersonalID      = PersonalProfileManager.computeBasePersonalID(parameters);
      
      if (personalID == null) personalID = "";
      if (basePersonalID == null) basePersonalID = "";
    } else {
      personalID = "";
      basePersonalID = "";
    }
    
    properties.put("personal.location", getXMLDBLocation());
    properties.put("temporary.location", temporaryLocation);
    properties.put("temporary.workroomLevels", workroomLevels);
    properties.put("personalID", personalID);
    
    if (createBaseWorkroom) {
      // The base workroom is removed separately only when it differs from the current one, so the
      // same workroom is never removed twice.
      if (workroom != baseWorkroom) {
        removeWorkroom(baseWorkroom, false);
      }
      removeWorkroom(workroom, false);
      
      baseWorkroom = workroomsManager.getWorkroom(properties, basePersonalID, null, this);      
      // When the personal ID equals the base ID, or is empty, the session works directly in the
      // base workroom instead of stacking a second workroom on it.
      if (personalID.equals(basePersonalID) || "".equals(personalID)) {
        workroom     = baseWorkroom;
      } else{
        workroom     = workroomsManager.getWorkroom(properties, personalID, baseWorkroom, this);
      }
    } else if (doSign) {
      // During signing, the current workroom is dropped only if it is not the base workroom, or if
      // a signed workroom already exists. The base workroom always survives.
      if (alreadySigned || workroom != baseWorkroom) {
        removeWorkroom(workroom, false);
      }
      
      workroom = workroomsManager.getWorkroom(properties, personalID, baseWorkroom, this);
    } else if (alreadySigned || workroom != baseWorkroom) {
      removeWorkroom(workroom, false);
      
      workroom = baseWorkroom;
    }
  }
  
  /**
   * This method creates the default workroom (for this session). The default
   * workroom is the same as the base workroom, but is not saved. It is 
   * useful because every module should be able to communicate via a common
   * workroom without having to log in or sign off. 
   */
  private void createDefaultWorkroom() {
    String temporaryLocation = getUserWorkroomLocation();
    if (temporaryLocation == null)
      temporaryLocation = getWorkroomLocation();
    
    // Properties for asking for a workroom
    Hashtable<String, Object> properties = new Hashtable<String, Object>();
    properties.put("temporary.location", temporaryLocation);
    
    // Get the personal ID for this workroom
    Hashtable<String, Object> parameters = getLocalProperties();
    // The default workroom is computed with an empty user name, so sessions that have not logged
    // in all share the anonymous personal ID.
    parameters.put("userName", "");
    properties.put("userName", "");
    String personalID = PersonalProfileManager.computePersonalID(parameters);
	  
    if (personalID == null)
      personalID = "";
    
    // Set them as the same workroom
    baseWorkroom = workroomsManager.getWorkroom(properties, personalID, null, this);
    workroom = baseWorkroom;
  }
  
    /**
     * This method removes a certain workroom from the session. It can also remove
     * the base workroom if the workroom has one and remove results in removing
     * a deltaWorkroom
     */
    private void removeWorkroom(ICEWorkroom workroom, boolean followBase) {
      // Try to remove the workroom
      if(workroom != null) {
	
      workroomsManager.removeWorkroom(workroom);
	
	    // Try to remove the base workroom (if has)
	    if(followBase) {
	      ICEWorkroom baseWorkroom = workroom.getBase();
	      // The base is removed only when it differs from the workroom itself, avoiding a double
	      // removal of a self-based workroom.
	      if(baseWorkroom != null && baseWorkroom != workroom) {
	        workroomsManager.removeWorkroom(baseWorkroom);
	      }
	    }
      }
    }

  /** This method returns the currently active workroom. */
  public ICEWorkroom getWorkroom(){
    return workroom;
  }

  public void setLoginContext(LoginContext loginContext) {
    this.loginContext = loginContext;
  }

  public LoginContext getLoginContext() {
    return loginContext;
  }

  /** Return the number of sent emails atomic integer. */
  public AtomicInteger getSentEmails() {
    return emailsSent;
  }

  /**
   * This method sets the server name for further sending emails by ICE and its modules.
   * @param serverName - the server name used for sending emails.
   */
  static void setServerName(String serverName){
    ICESession.serverName = serverName;
  }
  
  /**
   * This method return the server name. It is used by ICE and ICE Modules for 
   * email sending.
   * @return the server name used for setting a valid from name for an email.
   */
  public static String getServerName(){
    return serverName;
  }
  
  public static long getMaxInactiveInterval(){
    return maxInactiveInterval;
  }
  
  static void setMaxInactiveInterval(long maxInactiveInterval){
    ICESession.maxInactiveInterval = maxInactiveInterval;
  }

  /** This method set the maximum number of session which active for the same user */
  static void setMaxSessionsPerUser(int maxSessions) {
    ICESession.maxUserConcurrentSessions = maxSessions;
  }

  /** This method return the maximum number of concurrent sessions for the same user */
  public static int getMaxSessionsPerUser() {
    return ICESession.maxUserConcurrentSessions;
  }
  
  /**
   * Return the number of maximum emails that can be sent from current user. If the user subject is null, then return 0
   */
  public int getMaximumEmailsPerUser() {
    // Without a subject, the email limit is 0.
    if (iceSubject != null)
      return iceSubject.getMaxUserEmails();
    else
      return 0;
  }
  
  /**
   * This method is used fot setting limits in the entire structure which can be read by the sessions. 
   */
  public static void setLimit(String limitName, Object limitValue) {
    // Null names or values are ignored. Each limit is stored both here and in the ICESubject
    // static table.
    if (limitName != null && limitValue != null) {
      //set it in the static table
      limits.put(limitName, limitValue);
      //set it in the ICESubject static field which is accessible for other classes
      ICESubject.setLimit(limitName, limitValue);
    }
  }
  
  /**
   * This method return the limit value for the requested name from the limits table.
   */
  public static Object getLimit(String limitName) {
    return limits.get(limitName);
  }
  
  /**
   * This method return if the limit is set
   */
  public static boolean isLimitSet(String limitName) {
    return limits.containsKey(limitName);
  }

  
  /**
   * This method sets user resource factory for handling resource bundle files.
   * User resource factory is only created if user has already made login.
   */
  private void setUserResourceFactory() {
    // The factory is static, so the last logged-in session to set a class loader replaces it for
    // every session.
    if(getLogged()) {
      userResourceFactory = new ICEResourceFactory("modules", log);
    }
  }
  
  /**
   * This method returns resource bundle for current modules locale. If an error occurs (i.e. no such 
   * resource bundle exists) then the default ICECore resource bundle is returned.
   */
  public ResourceBundle getUserResourceBundle() {
    if(getLogged() && userResourceFactory != null) {        
      // Loading uses the user's module class loader, so bundles shipped inside module jars can be
      // found.
      ResourceBundle resource = userResourceFactory.getBundle(iceSubject.getLocale(), getClassLoader());      
      if(resource != null) {
        // A successful load clears the locale-changed flag.
        if(iceSubject.isChangedLocale()) {
          iceSubject.setChangedLocale(false);
        }
        return resource;
      }
      log.log(ICELog.NOTICE, this, "Unable to load ResourceBundle for " + iceSubject.getLocale() + " locale. Using ICECore ResourceBundle!");
    }
    return ICECore.getICEResourceBundle();
  }

  /**
   * This method returns the state of the current session.
   * @return an integer reflecting the current session state
   */
  public int getSessionState() {
    return state;
  }

  /**
   * This method sets the state of the current session. Unknown states are stored as 80;
   * the state is only changed while no state has been set yet.
   * @param state the session state
   */
  public void setSessionState(int state) {
    if (state != 0 &&
        state != 1 &&
        state != 90 &&
        state != 20 &&
        state != 30 &&
        state != 11 &&
        state != 12 &&
        state != 10) {
          // Any value outside the accepted set (0, 1, 10, 11, 12, 20, 30, 90) is stored as 80. For
          // example, passing 45 records 80, and only if no state was set before.
          state = 80;
    }

    // The first non-zero state wins and is never overwritten, so the earliest recorded cause of
    // stopping is the one logged at the end of run(). A later failure inside the stop sequence
    // cannot replace it.
    if (this.state == 0)
        this.state = state;
  }

  /**
   *  Setter method that will help the session to remember the stopping reason
   */
  public void setStoppingReason(String stoppingReason) {
      // This follows the same first-writer-wins rule as the session state. Once a reason is
      // recorded, later calls leave it unchanged, even after an unknown error.
      if (this.stoppingReason == null)
          this.stoppingReason = stoppingReason;
  }


  /**
   *  Getter method that will return the stopping reason.
   */
  public String getStoppingReason()  {
      return this.stoppingReason ;
  }

  /** This method returns the unique identifier */
  public String getUID() {
    return uid;
  }

  /** This method returns the ID address for the current user */
  public String getRemoteUserAddress() {
    return remoteUserAddress;
  }

  /** This method is used for checking if a product module is enabled, based on the serialNumber object inside ICECore */
  public boolean isProductAvailable(int productID) {
    // Without a serial number, no product is reported as available.
    if (ICECore.serialNumber != null){
        return ICECore.serialNumber.isProductAvailable(productID);
    } else{
        return false;
    }
  }

  /** This method removes the class loader from the session */
  public void removeClassLoader() {
    classLoaderPool.clearSession(getSessionID());
  }

  /**
   * getters for the static tables
   */
  public static int getTotalSessions() {
      return totalSessions;
  }

  public static int getActiveSessions() {
      return activeSessions;
  }

  public static int getFinishedSessions() {
      return finishedSessions;
  }

  public static int getTimeOutSessions() {
      return timeOutSessions;
  }
  
  public static String getLocation(String type){
      if(type.equalsIgnoreCase("stylesheets"))
          return styleSheetsLocation;
      if(type.equals("scripts"))
          return scriptsLocation;
      if(type.equalsIgnoreCase("profiles"))
          return profilesLocation;
      if(type.equalsIgnoreCase("modules"))
          return modulesLocation;
      if(type.equalsIgnoreCase("packages"))
          return packagesLocation;
      if(type.equalsIgnoreCase("workroom"))
          return workroomLocation;
      if(type.equalsIgnoreCase("xmldb"))
          return xmldbLocation;
      if(type.equalsIgnoreCase("rdbms"))
          return rdbmsLocation;

      return null;
  }
  public static void setLocation(String type, String newLocation){
      if(type.equalsIgnoreCase("stylesheets"))
          setStyleSheetsLocation(newLocation);
      else if(type.equals("scripts"))
          setScriptsLocation(newLocation);
      else if(type.equalsIgnoreCase("profiles"))
          setProfilesLocation(newLocation);
      else if(type.equalsIgnoreCase("modules"))
          setModulesLocation(newLocation);
      else if(type.equalsIgnoreCase("packages"))
          setPackagesLocation(newLocation);
      else if(type.equalsIgnoreCase("workroom"))
          setWorkroomLocation(newLocation);
      else if(type.equalsIgnoreCase("xmldb"))
          setXMLDBLocation(newLocation);
      
  }

}
