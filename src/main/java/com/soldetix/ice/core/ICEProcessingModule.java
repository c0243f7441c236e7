package com.soldetix.ice.core;

import com.soldetix.ice.message.ICEMessage;
import com.soldetix.ice.util.ICEStatus;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class represents an abstract implementation of a processing module.
 * It is recomended, if it is possible, to extend this class as a processing instruction.
 */
public abstract class ICEProcessingModule extends ICEInterpreterExtension
                                         implements Runnable {

  //
  // Status codes.
  //
  private static final int     BASE_STATUS_CODE_PM             = 0;
  /**
   * Codes 1 to 13 are general module errors; 100 and up are left for module-specific codes.
   */
  public  static final int     MPM_IO_ERROR                    = BASE_STATUS_CODE_PM + 1;
  public  static final int     MPM_NOT_ENOUGH_PARAMETERS       = BASE_STATUS_CODE_PM + 2;
  public  static final int     MPM_WRONG_PARAMETER             = BASE_STATUS_CODE_PM + 3;
  public  static final int     MPM_MISSING_PARAMETER_VALUE     = BASE_STATUS_CODE_PM + 4;
  public  static final int     MPM_WRONG_NUMBER_FORMAT         = BASE_STATUS_CODE_PM + 5;
  public  static final int     MPM_EMPTY_PARAMETER_VALUE       = BASE_STATUS_CODE_PM + 6;
  public  static final int     MPM_FILE_NOT_FOUND              = BASE_STATUS_CODE_PM + 7;
  public  static final int     MPM_BAD_FORMED                  = BASE_STATUS_CODE_PM + 8;
  public  static final int     MPM_WRONG_FORMAT                = BASE_STATUS_CODE_PM + 9;
  public  static final int     MPM_WRONG_QUERY_FORMAT          = BASE_STATUS_CODE_PM + 10;
  public  static final int     MPM_UNSUPPORTED_QUERY           = BASE_STATUS_CODE_PM + 11;
  public  static final int     MPM_CLASS_NOT_FOUND             = BASE_STATUS_CODE_PM + 12;
  public  static final int     MPM_INTERRUPTED                 = BASE_STATUS_CODE_PM + 13;

  /**
   * Module-specific user codes start here, so they stay clear of the general codes above.
   */
  public  static final int     MPM_USER                        = BASE_STATUS_CODE_PM + 100;

  /**
   * Internal codes start at 401, e.g. MPM_INTERNAL_MALFORMED_URL = 400 + 1 = 401.
   */
  private static final int     BASE_STATUS_CODE_PM_INTERNAL        = BASE_STATUS_CODE_PM + 400;
  public  static final int     MPM_INTERNAL_MALFORMED_URL          = BASE_STATUS_CODE_PM_INTERNAL + 1;
  public  static final int     MPM_INTERNAL_FILE_NOT_FOUND         = BASE_STATUS_CODE_PM_INTERNAL + 2;
  public  static final int     MPM_INTERNAL_IO_ERROR               = BASE_STATUS_CODE_PM_INTERNAL + 3;
  public  static final int     MPM_INTERNAL_UNSPECIFIED_ERROR      = BASE_STATUS_CODE_PM_INTERNAL + 4;
  public  static final int     MPM_INTERNAL_BAD_FORMED             = BASE_STATUS_CODE_PM_INTERNAL + 5;
  public  static final int     MPM_INTERNAL_WRONG_FORMAT           = BASE_STATUS_CODE_PM_INTERNAL + 6;
  public  static final int     MPM_INTERNAL_UNKNOWN_INSTRUCTION    = BASE_STATUS_CODE_PM_INTERNAL + 7;
  public  static final int     MPM_INTERNAL_WRONG_MESSAGE_FORMAT   = BASE_STATUS_CODE_PM_INTERNAL + 8;
  public  static final int     MPM_INTERNAL_UNEXPECTED_MESSAGE     = BASE_STATUS_CODE_PM_INTERNAL + 9;
  /**
   * Internal module-specific codes start at 450, above the nine fixed internal codes.
   */
  public  static final int     MPM_INTERNAL_USER                   = BASE_STATUS_CODE_PM_INTERNAL + 50;

  /**
   * Codes for child modules start at 2000, above every code defined here.
   */
  public static final int      BASE_STATUS_CODE_PM_CHILD       = 2000;

  public static final long TIME_TO_RUN = 0;

  private static class ICEStatusThread extends Thread {

    //
    // Private variables
    //

    // Modules list
    private static Vector<ICEProcessingModule> modules = new Vector<ICEProcessingModule>();

    //
    // Constructors
    //

    public ICEStatusThread() {
      super("com.soldetix.ice.core.ICEProcessingModule.ICEStatusThread");
      setPriority( MAX_PRIORITY);
    }

    //
    // Public methods
    //

    // Add new module
    public void addModule( ICEProcessingModule module) {
      // The lock is on the module, not the shared list, so that reportStatus(module) below cannot
      // run while the module is being added or removed.
      synchronized (module) {
        if( !modules.contains( module)) {
          modules.add( module);
          // Adding a module sends its current status at once, without waiting for the next
          // interval.
          reportStatus( module);
        }
      }
    }

    // Remove a module
    public void removeModule( ICEProcessingModule module) {
      synchronized (module) {
        // The last status is sent before removal, because reportStatus(module) only reports
        // modules that are still in the list.
        if( modules.contains( module)) {
          // Send a message with the status info
          reportStatus( module);
          // Remove the module
          modules.remove( module);
        }
      }
    }

    // Set interval in milliseconds
    private static long interval = 5000;
    public static void setInterval( long value) {
      interval = value;
    }
    public static long getInterval() {
      return interval;
    }

    // Set run status
    private static boolean runnableStatus = false;
    private AtomicBoolean started = new AtomicBoolean(false);
    public static void setRunnableStatus( boolean set) {
      runnableStatus = set;
    }
    public static boolean getRunnableStatus() {
      return runnableStatus;
    }

    //
    // Private methods
    //

    // Report the status of the managed modules
    private void reportStatus() {
      // The loop walks a copy, so modules can be added or removed while a pass is in progress.
      // Each one is checked again in reportStatus(module).
      Vector<ICEProcessingModule> snapshot = (Vector<ICEProcessingModule>) modules.clone();
      // The loop stops in the middle of a pass once stopThread() clears the flag.
      for( int i = 0; i < snapshot.size() && runnableStatus; i ++) {
        ICEProcessingModule module = snapshot.elementAt(i);
        reportStatus( module);
      }
    }
    // Report the status of a module
    private void reportStatus( ICEProcessingModule module) {
      synchronized (module) {
        // A module removed after the snapshot was taken is skipped here.
        if( modules.contains( module)) {
          // report() and reportI18N() lock the same status object, so a status that is half
          // updated is never sent.
          synchronized (module.status) {
            module.putMessage( module.status.toString(), 1);
          }
        }
      }
    }

    //
    // Overrides
    //

    // Run method
    public void run() {
      started.set(true);
      // runnableStatus is a static flag. Clearing it stops every status thread, because they all
      // share it.
      while( runnableStatus) {
        long startTime = new Date().getTime();
        reportStatus();
        long endTime = new Date().getTime();
        // The pass time is taken off the sleep to keep a steady rhythm. With a 5000 ms interval
        // and a pass that took 1200 ms, the thread sleeps 3800 ms. A pass longer than the interval
        // starts the next one at once.
        if( endTime - startTime < interval && runnableStatus) {
          try {
            // An interrupt only ends the sleep early. The loop then checks runnableStatus again.
            sleep( interval - endTime + startTime);
          } catch( InterruptedException e) {
          }
        }
      }
    }

    public void stopThread() {
      if( runnableStatus) {
        runnableStatus = false;
      }
    }

    public boolean isStarted() {
      return started.get();
    }
  }
  private static class ICETimeToRunChecker extends Thread{

    //
    // Private variables
    //

    // Modules list
    private static Vector<ICEProcessingModule> modules = new Vector<ICEProcessingModule>();

    //
    // Constructors
    //

    public ICETimeToRunChecker() {
      super("com.soldetix.ice.core.ICEProcessingModule.ICETimeToRunChecker");
      setPriority( MAX_PRIORITY);
    }

    //
    // Public methods
    //

    // Add new module
    public void addModule( ICEProcessingModule module) {
      synchronized (module) {
        if( !modules.contains( module)) {
          modules.add( module);
        }
      }
    }

    // Remove a module
    public void removeModule( ICEProcessingModule module) {
      synchronized (module) {
        if( modules.contains( module)) {
          modules.remove( module);
        }
      }
    }

    // Set interval in milliseconds
    private static long interval = 60000;
    public static void setInterval( long value) {
      interval = value;
    }
    public static long getInterval() {
      return interval;
    }

    // Set run status
    private AtomicBoolean runnableStatus = new AtomicBoolean(false);
    private AtomicBoolean started = new AtomicBoolean(false);
    public void setRunnableStatus( boolean set) {
      runnableStatus.set(set);
    }
    public boolean getRunnableStatus() {
      return runnableStatus.get();
    }

    /**
     * The logger is shared by all modules and is set once, when the checker thread is first
     * started. It stays null until then, so every use checks for null.
     */
    private static ICELog log = null;
    public static void setLogger(ICELog logger) {
      log = logger;
    }

    // Check the time to run of the managed modules
    //
    // Override from the Thread class
    //
    public void run() {
      started.set(true);
      while( runnableStatus.get()) {
        long startTime = System.currentTimeMillis();
        // The loop works on a copy, so the module can be removed from the live list while the loop
        // runs.
        Vector<ICEProcessingModule> snapshot = (Vector<ICEProcessingModule>) modules.clone();
        long elapsedTime = 0;
        for( int i = 0; i < snapshot.size() && runnableStatus.get(); i ++) {
          ICEProcessingModule module = snapshot.elementAt(i);
          // A time to run of 0 means no limit, so such modules are never stopped here.
          if ( module.getTimeToRun() != 0){
            elapsedTime = module.getElapsedTime();
            if ( elapsedTime > module.getTimeToRun()){
              if ( log != null)
                log.log(ICELog.WARNING, this, ("Trying to finish " + module + " after " + elapsedTime + " ms."));
              try{
                // A failure in a module's own stopThread() is logged and does not end the checker
                // loop.
                module.stopThread();
              }catch(Throwable t){
                if ( log != null)
                    log.log(ICELog.ERROR, this, ("Error while stopping the module: " + module + "[ " + t.getMessage() + "]."));
              }
              // The module is removed after the stop attempt, so each overrun module is stopped at
              // most once.
              modules.remove(module);
            }
          }
        }
        long endTime = System.currentTimeMillis();
        // This uses the same interval timing as the status thread. With a 60000 ms interval and a
        // 500 ms pass, the thread sleeps 59500 ms.
        if( endTime - startTime < interval && runnableStatus.get()) {
          try {
            sleep( interval - endTime + startTime);
          } catch( InterruptedException e) {
          }
        }
      }
    }

    public void stopThread() {
      // The flag is only cleared if it is set. A checker that was never started keeps it false.
      runnableStatus.compareAndSet(true, false);
    }

    public boolean isStarted() {
      return started.get();
    }
  }

  private boolean blocking;
  private String moduleName;
  private Vector<ICEMessage> processingModuleMessages;
  volatile private Thread processingModuleThread;
  protected volatile boolean runnable;
  protected long timeToRun = 0;

  // Total number of stalled helper threads
  private static int helperThreadsTotal = 0;

  // Variables for thread to report status
  private static ICEStatusThread statusThread = null;
  /**
   * This holds the connection helper threads that are still running. stopThread() and epilog()
   * interrupt whatever is left in it.
   */
  private Set<Thread> helperThreads = Collections.synchronizedSet(new HashSet<Thread>());
  // Thread to check the time to run of the modules
  private static ICETimeToRunChecker timeToRunChecker = null;

  // Can be used as a status holder
  protected ICEStatus status = null ;

  // Variables for open connection
  private InputStream inputStream    = null;
  private OutputStream outputStream  = null;
  private IOException ioException    = null;

  // The resource bundle to use for the message
  private ResourceBundle resource = null;

  static {
    // Create status report thread
    statusThread = new ICEStatusThread();
    // Create time to run checker
    timeToRunChecker = new ICETimeToRunChecker();

    // Set status report thread properties
    statusThread.setName( "StatusThread");
    // Daemon threads do not keep the JVM alive after the modules finish.
    statusThread.setDaemon( true);
    // Set time to run checker properties
    timeToRunChecker.setName( "TimeToRunChecker");
    timeToRunChecker.setDaemon( true);
  }

  //
  // CLASS CONSTRUCTOR
  //
  public ICEProcessingModule(){
    // Modules start out blocking: getMessage() waits until a message arrives, the module is
    // stopped, or blocking is turned off.
    blocking = true;
    processingModuleMessages = new Vector<ICEMessage>();
    processingModuleThread = null;
    moduleName = null;
    runnable = true;

    // Create status object
    status = new ICEStatus();
  }

  //
  // INTERNAL METHODS
  //
  synchronized void addMessage(ICEMessage iceMessage){
    processingModuleMessages.addElement(iceMessage);
    // This wakes any thread waiting in getMessage().
    notifyAll();
  }

  boolean getBlocking() {
    return blocking;
  }

  //
  // EXTERNAL METHODS
  //

  public synchronized ICEMessage getMessage() {
    ICEMessage iceMessage = null;
    // The wait ends when a message is queued, when setBlocking(false) is called, or when runnable
    // is cleared, as stopThread() does.
    while(processingModuleMessages.isEmpty()&&blocking&&runnable) {
      try {
        wait();
      } catch (InterruptedException ie) {
      }
    }

    // An empty queue after the wait means the module was stopped or is not blocking. The caller
    // gets null.
    try{
      iceMessage = processingModuleMessages.firstElement();
      log(ICELog.DEBUG, (getSessionID() + " Getting new message in processing module " + getInstructionID()));
      processingModuleMessages.remove(iceMessage);
      return iceMessage;
    }catch(NoSuchElementException nsee){
      return null;
    }
  }

  /**
   * This method is used to obtain the name of the current module.
   *
   * @return a String representing the name of the current module
   */
  protected String getModuleName(){
    return moduleName;
  }

  /**
   * Waits for this thread to die.
   * This method forces the processing thread to finish.
   *
   * @exception  InterruptedException  if another thread has interrupted
   *             the current thread.
   */
  public final void join() throws InterruptedException{
    if ( processingModuleThread != null){
      processingModuleThread.join();
    }
  }

  /**
   * Waits at most <code>millis</code> milliseconds for this thread to
   * die. A timeout of <code>0</code> means to wait forever.
   * This method forces the processing thread to finish.
   *
   * @param      millis   the time to wait in milliseconds.
   * @exception  InterruptedException  if another thread has interrupted
   *             the current thread.
   */
  public final void join(long millis) throws InterruptedException{
    if ( processingModuleThread != null){
      processingModuleThread.join(millis);
    }
  }

  synchronized boolean setBlocking(boolean blocking){
    this.blocking = blocking;
    // Threads waiting in getMessage() are woken so they see the new blocking value.
    notifyAll();
    return blocking;
  }

  protected String setModuleName(String moduleName){
    this.moduleName = moduleName;
    return moduleName;
  }

  void start(){

    // Only one processing thread is made for each module. Calling start() again does nothing.
    if(processingModuleThread == null) {
      processingModuleThread = new Thread(this, (this.getClass().getName() + ": " + getSessionID()));
      processingModuleThread.setPriority(Thread.NORM_PRIORITY);
      processingModuleThread.start();
    }
  }

  /**
   * The method is called when the module is to be stopped. The method can be overwritten
   * to clean up the resources before the process stops.
   */
  public void stopThread(){

    AccessController.doPrivileged( new PrivilegedAction() {
      public Object run() {
        // Turning off blocking first, and waking waiters, lets a processing thread stuck in
        // getMessage() return null instead of waiting forever.
        setBlocking( false);
        if( runnable) {
          runnable = false;
        }

        if(processingModuleThread != null) {
          log(ICELog.DEBUG, ("Interrupting " + getModuleName() + "..."));
          processingModuleThread.interrupt();
        }

        // Helper threads that are still opening connections are interrupted too. Each one removes
        // itself from the set only after its join returns.
        Iterator iterator = helperThreads.iterator();
        while( iterator.hasNext()) {
          Thread helperThread = (Thread) iterator.next();
          helperThread.interrupt();
        }
        return null;
      }
    });

  }

  /**
   *  Report the status of the current module.
   *  This method receives 3 arguments: message, status and description. The first
   *  one represents a message to be sent to the client, the second
   *  represents the status of the process and the third an optional description.
   *  An information item regarding the current module
   *  and instruction is added to the status object.
   *
   *  @param message (String)
   *  @param status  (int)
   *  @param description  (String)
   */
  public void report( String message, int status, String description) {
    String oldModuleName = null;
    String oldMessage = null;
    int    oldStatus = 0;
    String oldDescription = null;

    // synchronize to be thread safe
    synchronized( this.status) {
      // A null argument leaves the matching field of the status unchanged. The status value and
      // the timestamp are always updated.
      if ( getModuleName() != null) {
        oldModuleName = this.status.setModuleName( getModuleName());
      }

      if ( message != null) {
        oldMessage = this.status.setMessage( message);
      }

      if ( description != null) {
        oldDescription = (String) this.status.put( "description", description);
      }
      // The old values are kept only in local variables. Nothing returns them.
      oldStatus = this.status.setStatus( status);
      this.status.setTimestamp();
    }
  }
  public void report( String message, int status) {
    report( message, status, null);
  }

  public void reportI18N( String messageKey, int status) {
    reportI18N( messageKey, status, null);
  }
  public void reportI18N( String messageKey, int status, String descriptionKey, String ... descriptionParameters) {

    // Initialize resource bundle if is null
    if (resource == null) {
      resource = getLocaleResource();
      if ( resource == null) {
        log( ICELog.ERROR, "The resource bundle is null! Cannot retrieve any messages.");
        return;
      }
    }

    // A null key returns without changing the status.
    if ( messageKey == null) {
      log( ICELog.ERROR, "Message key is null! Cannont retrieve message from resource files.");
      return;
    }

    String message = "";
    String description = null;

    // Retrieve messages from resource file
    message = ICEResourceFactory.getMessage( resource, log, messageKey);
    if ( descriptionKey != null) {
      description = ICEResourceFactory.getMessage( resource, log, descriptionKey, descriptionParameters);
    }

    // Report message
    // synchronize to be thread safe
    synchronized( this.status) {
      if ( getModuleName() != null) {
        this.status.setModuleName( getModuleName());
      }

      if ( message != null) {
        this.status.setMessage( message);
      }

      // Put messageID in the status object
      this.status.put("messageID", messageKey);

      // Put the descriptionKey in the status object
      if ( descriptionKey != null) {
        this.status.put("descriptionID", descriptionKey);
      }

      if ( description != null) {
        this.status.put( "description", description);
      }
      this.status.setStatus( status);
      this.status.setTimestamp();
    }
  }

  public int getStatusValue(){
    int status;
    // The read locks the same status object as the writers, so it always sees a value that was
    // fully set.
    synchronized(this.status){
      status = this.status.getStatus();
    }
    return status;
  }


  // The method is called when thread starts
  public final void run() {
    String causeOfEnding = "Normal";
    try {
      // prolog() runs before runnable is set. It registers the module with the time-to-run
      // checker, which starts the elapsed-time clock.
      log( ICELog.STAT_INSTRUCTIONS, "100", getSessionID(), getInstructionID());
      prolog();
      runnable = true;
      process( getArguments());
    }
    catch( Exception e) {
      // stop status report
      stopStatusReporting();
      // stop the time to run checker
      stopTimeToRunChecker();
      // report error
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter( stringWriter);
      e.printStackTrace( printWriter);
      log( ICELog.ERROR, "Unexpected exception: " + stringWriter.toString());
      putError( "Unexpected exception: " + e.getMessage(), 2905);
      causeOfEnding = "Unexpected exception: " + e.getMessage();
    }
    catch( ClassFormatError e) {
        // stop status report
        stopStatusReporting();
        // stop the time to run checker
        stopTimeToRunChecker();
        // report error
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter( stringWriter);
        e.printStackTrace( printWriter);
        log( ICELog.WARNING, "An update may be in progress. The following exception was yiedled:" + stringWriter.toString());
        if (e.getMessage() != null) {
          putError( "An update may be in progress. Please wait for a few moments and try again."
                + "[" + e.getMessage() + "]", 1);
          causeOfEnding = "An update may be in progress [" + e.getMessage() + "]";
        } else {
        putError("An update may be in progress. Please wait for a few moments and try again.", 1);
        causeOfEnding = "An update may be in progress";
        }
    }
    catch( Error e) {
       // stop status report
      stopStatusReporting();
      // stop the time to run checker
      stopTimeToRunChecker();
       // report error
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter( stringWriter);
      e.printStackTrace( printWriter);
      log( ICELog.ERROR, "Unknown error: " + stringWriter.toString());
      putError( "Unknown error: " + stringWriter.toString(), 2906);
      causeOfEnding = "Unknown error: " + e.getMessage();
    }
    finally {
      // runnable is cleared before epilog() so that any later getMessage() call returns at once.
      runnable = false;
      epilog();
      // The CPU and user times belong to the current thread, which is this module's processing
      // thread.
      ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
      log( ICELog.STAT_SYSTEM, "510", getSessionID(), getInstructionID(), threadBean.getCurrentThreadCpuTime() + "",
           threadBean.getCurrentThreadUserTime() + "");
          log( ICELog.STAT_INSTRUCTIONS, "200", getSessionID(), getInstructionID(), getElapsedTime() + "", causeOfEnding);
      log(ICELog.DEBUG, Long.valueOf(getElapsedTime()).toString()+ " ms for running " + getInstructionID());
    }
  }

  public String toString(){

    // The field is volatile, so it is read once into a local to avoid a null check on a value that
    // could change.
    Thread localThread = processingModuleThread;
    if ( localThread != null){
      return localThread.toString();
    }

    if ( getSessionID() != null){
      return "[" + (this.getClass().getName()) + ": " + getSessionID() + "]";
    }

    return "[" + (this.getClass().getName()) + "]";
  }

  // Start status reporting for current processing module
  public void startStatusReporting(){
    // Set the information that identify the process module
    status.setInstructionID(getInstructionID());
    status.setModuleName(getModuleName());
    // Add this module to the status thread
    // but first check to see if the report thread is running
    statusThread.addModule( this);
    // Locking the thread object and checking both flags means only one caller can start it. A
    // Thread can only be started once.
    synchronized (statusThread) {
      if( !statusThread.isStarted() && !statusThread.isAlive()) {
        // The static flag is set before start() so the run loop does not exit at once.
        ICEStatusThread.setRunnableStatus( true);
        try {
          statusThread.start();
        } catch (Error e) {
           StringWriter stringWriter = new StringWriter();
           PrintWriter printWriter = new PrintWriter( stringWriter);
           e.printStackTrace( printWriter);
           log( ICELog.ERROR, "Unknown error: " + stringWriter.toString());
           putError( "Unknown error: " + stringWriter.toString(), 906);
           // If the start fails, the flag is cleared again. The module stays in the list but gets
           // no periodic reports.
           ICEStatusThread.setRunnableStatus( false);
        } catch (Exception e) {
          StringWriter stringWriter = new StringWriter();
          PrintWriter printWriter = new PrintWriter( stringWriter);
          e.printStackTrace( printWriter);
          log( ICELog.ERROR, "Unknown exception: " + stringWriter.toString());
          putError( "Unknown exception: " + stringWriter.toString(), 906);
          ICEStatusThread.setRunnableStatus( false);
        }
      }
    }
  }

  // Stop status reporting for current processing module
  public void stopStatusReporting(){
    statusThread.removeModule( this);
  }

  public void startTimeToRunChecker(){
    timeToRunChecker.addModule( this);
    // This first check is unlocked and quick. It is repeated under the lock before start().
    if( !timeToRunChecker.isStarted() && !timeToRunChecker.isAlive()) {
      // The flag is set before start() so that run() enters its loop.
      timeToRunChecker.setRunnableStatus( true);
      try {
        synchronized (timeToRunChecker) {
          // Start the thread only if it acctually are not started yet.
          if( !timeToRunChecker.isStarted() && !timeToRunChecker.isAlive()) {
            timeToRunChecker.start();
            //set the logger as static because is the same for all the modules
            ICETimeToRunChecker.setLogger(log);
          }
        }
      } catch (Error e) {
         StringWriter stringWriter = new StringWriter();
         PrintWriter printWriter = new PrintWriter( stringWriter);
         e.printStackTrace( printWriter);
         log( ICELog.ERROR, "Unknown error: " + stringWriter.toString());
         putError( "Unknown error: " + stringWriter.toString(), 906);
         timeToRunChecker.setRunnableStatus( false);
      }
    }
  }

  public void stopTimeToRunChecker(){
    timeToRunChecker.removeModule( this);
  }

  // Extend epilog method to remove thread from status reporting
  void epilog(){
    // The module is taken off both monitors before cleanup, so no status is sent for a finished
    // module and no stop is issued to it.
    stopStatusReporting();
    stopTimeToRunChecker();
    super.epilog();

    Iterator iterator = helperThreads.iterator();
    int stalledHelperThreads = 0;
    while( iterator.hasNext()) {
      Thread helperThread = (Thread) iterator.next();

      // Threads that have already ended are skipped. Only threads still blocked in a connection
      // call are counted as stalled.
      if( !helperThread.isAlive()) {
        continue;
      }
      helperThread.interrupt();
      stalledHelperThreads ++;
      // This static total counts across all modules and is never reset.
      helperThreadsTotal ++;
      log( ICELog.WARNING, "Helper thread URL: " + helperThread.toString());
    }

    if( stalledHelperThreads > 0) {
      log( ICELog.WARNING, "Have " + stalledHelperThreads + " helper threads stalled from a total of " + helperThreadsTotal);
    }

    // The name is cleared last, so the final status report and the log lines above still carry it.
    setModuleName(null);
  }

  void prolog(){
    // The instruction ID serves as the module name. It must be set before monitoring begins, so
    // the reports carry it.
    setModuleName( getInstructionID());
    super.prolog();
    startTimeToRunChecker();
  }

  //
  // Thread for the input and output streams
  //

  protected InputStream getInputStream(final URLConnection connection, long timeout)
                                                   throws IOException, InterruptedException {
    // The connection call runs on its own thread, so the caller can stop waiting after the
    // timeout. The result comes back through shared fields.
    Thread connectionThread = new Thread() {
      private URLConnection urlConnection = connection;
      public void run() {
        try{
          // The result is written to the module's fields. A helper left running from an earlier
          // timed-out call could still overwrite them.
          inputStream = connection.getInputStream();
        } catch( IOException e) {
          ioException = e;
        } catch( Exception exc) {
          // Nothing to do here.
        }
      }
      public String toString() {
        return urlConnection.getURL().toString();
      }
    };

    // The helper is registered before it starts, so stopThread() can interrupt it while the caller
    // waits.
    helperThreads.add(connectionThread);
    InputStream localInputStream = null;
    inputStream = null;
    ioException = null;

    connectionThread.setName( "InputStreamThread");
    connectionThread.setDaemon( true);

    // Start the thread
    connectionThread.start();

    try {
      // A timeout of 0 waits until the helper ends.
      connectionThread.join( timeout);
      // After a timeout the helper may still be running. It is dropped from the set here either
      // way, so epilog() only sees helpers left behind by an interrupted wait.
      helperThreads.remove( connectionThread);
    } catch( InterruptedException e) {
      log( ICELog.DEBUG, "Interrupted " + getModuleName());
      // Leave the exception to be caught by the interpreter.
      throw e;
    }

    if( ioException != null) {
      throw ioException;
    }

    // A null stream with no IOException means the helper has not finished, or it failed with some
    // other exception.
    if( inputStream == null) {
      throw new IOException( "Operation timed out: " + timeout);
    }

    localInputStream = inputStream;
    return localInputStream;
  }

  protected InputStream getInputStream(final URLConnection connection)
                                                   throws IOException, InterruptedException {
    return getInputStream( connection, 0);
  }

  protected OutputStream getOutputStream(final URLConnection connection, long timeout)
                                                   throws IOException, InterruptedException {
    // This works the same way as getInputStream(connection, timeout), but for the output stream of
    // the connection.
    Thread connectionThread = new Thread() {
      private URLConnection urlConnection = connection;
      public void run() {
        try{
          outputStream = connection.getOutputStream();
        } catch( IOException e) {
          ioException = e;
        } catch( Exception exc) {
          // Nothing to do here.
        }
      }
      public String toString() {
        return urlConnection.getURL().toString();
      }
    };

    helperThreads.add(connectionThread);
    outputStream = null;
    ioException = null;

    connectionThread.setName( "OutputStreamThread");
    connectionThread.setDaemon( true);

    // Start the thread
    connectionThread.start();

    try {
      // A timeout of 0 waits until the helper ends.
      connectionThread.join( timeout);
      helperThreads.remove( connectionThread);
    } catch( InterruptedException e) {
      // Leave the exception to be caught by the interpreter.
      throw e;
    }

    if( ioException != null) {
      throw ioException;
    }

    // A null stream with no IOException means a timeout, or a failure that was not an IOException.
    if( outputStream == null) {
      throw new IOException( "Operation timed out: " + timeout);
    }

    return outputStream;
  }

  protected OutputStream getOutputStream(final URLConnection connection)
                                                   throws IOException, InterruptedException {
    return getOutputStream( connection, 0);
  }

    /**
     * This method permit to have a time to run for a module and to stop it in case that is over.
     *
     * @return the maximum time in ms for a module to run.
     */
    public long getTimeToRun(){
      return timeToRun;
    }

    /**
     * Sets the maximum time in ms for how much a module will run.
     * The value is assured only after we perform the change and the default value is 0.
     * The value 0 means that we don't have a time to run and the behavior for a module
     * will be the default once.
     * !Note : If a module will have a value bigger than 0 please make sure that is a long enough
     *         to make the module finish his task as a successful operation.
     *
     * @param timeToRun the desire time to run.
     */
    public void setTimeToRun(long timeToRun){
      // The checker compares the time to run with getElapsedTime() at most once per check
      // interval, 60000 ms by default. A module may overrun by up to that much before it is
      // stopped.
      this.timeToRun = timeToRun;
    }
}
