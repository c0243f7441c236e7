/*
 * Accepts client connections on a configured port and hands each accepted socket to a session
 * controller through a shared queue that also serves as the lock for handing sockets over and for
 * backpressure. Before accepting, run opens the server socket, creates the profile and
 * authorization managers and publishes them statically to ICESession. It then starts an inner
 * checker thread and only after that the controller, which is registered as that checker's
 * listener. The checker samples heap use against two thresholds and closes sessions that have
 * timed out or finished. stopThread clears the shared volatile run flag, then stops the helper
 * threads, the server socket, the log and the workroom cleaner; settings are read when run builds
 * the socket factory and the controller.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.util.data.workroom.ICEWorkroom;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.net.ICESocketFactory;
import com.soldetix.muse.xmldb.gams.GAMSManager;
import com.soldetix.muse.xmldb.gams.GAMSManagerFactory;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManager;
import com.soldetix.muse.xmldb.ppms.PersonalProfileManagerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs as its own thread: start() executes run, which is the accept loop, and stopThread ends it
 * from another thread.
 */
public class ICESessionsManager extends Thread
{
   //Property Managers
   private PersonalProfileManager ppms  = null;
   /**
    * Both manager fields are filled in run and copied into ICESession's static state; either stays
    * null when creation fails, and the accept loop retries creation on later connections.
    */
   private GAMSManager gams = null;
   
   //To check if xmldbLocation is properly set.
   private boolean xmldbURLValid = true;
   
   /**
    * Keyed by IDs from getSessionID and shared by reference with the controller; closeSession
    * removes entries, and run sets the field to null once shutdown has closed every session.
    */
   private Hashtable<String,ICESession> sessionsTable;      //[sessionID,ICESession Obj.]
   
   private ServerSocket serverSocket;
   private int port;
   /**
    * Volatile because stopThread writes it from another thread while the accept loop and the
    * InactivityChecker loop read it on each pass.
    */
   private volatile boolean runnable;
   
   private InactivityChecker inactivityChecker = null;
   private ICESessionsController sessionsController = null;
   
   private ICELog log;
   
   /**
    * Besides holding pending sockets, this Vector is the monitor: the accept loop notifies it
    * after adding a socket and waits on it while the queue is over its limit.
    */
   private Vector<Socket> socketQueue = null;   //Requests Queue
   
   private long sleepTime = 1000;
   /**
    * The accept gate tests size <= this value, so up to 21 sockets can be queued before the loop
    * waits; the value also sets the Vector's initial capacity.
    */
   private int socketQueueLength = 20; //Socket Queue Length
   /**
    * Passed to the controller only when startSessionsController runs, like sleepTime, so a change
    * made after run has started is not seen by the controller.
    */
   private int maxConcurrentSessions = 100;
   
   private boolean useSSL = false;
   private String keyStore = null;
   private String keyStorePassword = null;
   private String keyManagerFactory = null;
   
   //default memory thresholds 
   private double minMemoryUsageThreshold = 100;
   /**
    * Percentages of maximum heap. With both left at 100, a warning is raised only if usage goes
    * above 100 percent.
    */
   private double maxMemoryUsageThreshold = 100;
   
   /**
    * Static and shared by every instance, seeded with the current time, so each call to
    * getSessionID gets a new suffix: seeded with T, the first ID ends in T+1 and the next in T+2.
    */
   private static AtomicLong lastSessionNumber = new AtomicLong(System.currentTimeMillis());
   
   
   /**
    * Only prepares state; the server socket is opened and runnable set to true later, in run.
    */
   public ICESessionsManager(ICELog log, int port)
   {
      super("com.soldetix.ice.core.ICESessionsManager");
      this.setPriority(Thread.NORM_PRIORITY);

      this.log = log;
      this.port = port;
      this.runnable = false;
      this.sessionsTable = new Hashtable<>();
      this.serverSocket = null;
      this.socketQueue = new Vector<>(socketQueueLength,10);
      
      log(ICELog.NOTICE,"Starting ICE Sessions Manager...");
   }
   

   /**
    * Sets the state and stopping reason before asking the session thread to stop, then waits at
    * most 30 s for it. The entry is removed even if the thread is still alive after that wait; an
    * unknown ID does nothing. Called from the shutdown path of run and from the InactivityChecker
    * thread.
    */
   private void closeSession(String sessionID, String message, int sessionState)
   {
      log(ICELog.DEBUG,sessionID+" Shutting down ICE Session... ");
      ICESession session = sessionsTable.get(sessionID);
      if (session != null)
      {
         session.setSessionState(sessionState);
         
         session.setStoppingReason(message);
         session.stopThread();
         
         // An interrupt during the wait is ignored, and removal from the table still happens.
         try { session.join(30*1000); } //30 sec max
         catch (InterruptedException ex) {}
         
         sessionsTable.remove(sessionID);
         log(ICELog.DEBUG,sessionID+" ICE Session is down.");
      }//end if
   }//end closeSession


   static String getSessionID(Socket clientSocket) 
   {
      StringBuffer sessionID = new StringBuffer();
      
      sessionID.append(clientSocket.getInetAddress().getHostAddress());
      sessionID.append('@');
      sessionID.append(String.valueOf(lastSessionNumber.incrementAndGet()));
      return sessionID.toString();
   }

   
   /**
    * Every log call is a no-op when no log was supplied.
    */
   private void log(int importance, String str)
   {
      if (log != null)
         log.log(importance,this,str);
   }//end log
   
   
   private void log(int importance, String... msg)
   {
      if (log != null)
         log.log(importance,this,msg);
   }//end log
   
   
   /**
    * Uses the log's line separator when a log exists, else the platform's.
    */
   private String newLine()
   {
      if (log != null)
         return log.newLine();
      else
         return System.getProperty("line.separator");
   }//end newLine
   
   
   public double getMaxMemoryUsageThreshold() {
      return maxMemoryUsageThreshold;
   }


   public void setMaxMemoryUsageThreshold(double maxMemoryUsageThreshold) {
      this.maxMemoryUsageThreshold = maxMemoryUsageThreshold;
   }


   public double getMinMemoryUsageThreshold() {
      return minMemoryUsageThreshold;
   }


   public void setMinMemoryUsageThreshold(double minMemoryUsageThreshold) {
      this.minMemoryUsageThreshold = minMemoryUsageThreshold;
   }


   /**
    * Startup order matters. If the server socket cannot be opened, the method returns before any
    * helper thread starts. runnable is set before the checker starts, because the checker's loop
    * exits at once while it is false. The checker is created before the controller, because
    * startSessionsController registers the controller with it.
    */
   public void run() 
   {      

      Socket clientSocket;
      String thisIPAddress,thisHostName;
      
      try 
      {
         // Key store, password and key manager factory settings must be set before start, since
         // they are read only here.
         ICESocketFactory socketFactory = new ICESocketFactory(this.keyStore,this.keyStorePassword,this.keyManagerFactory);
         this.serverSocket = socketFactory.createServerSocket(this.port);
         // Fallback names in case the local host lookup below fails.
         thisIPAddress = "127.0.0.1"; 
         thisHostName = "localhost";
      }
      catch (IOException e) 
      {
         log(ICELog.ERROR,"Cannot listen on port "+this.port+". "+e.getMessage());
         return;
      }//end try/catch

      //get the local address
      try
      {
         thisIPAddress = InetAddress.getLocalHost().getHostAddress();
         thisHostName = InetAddress.getLocalHost().getHostName();
      }//end try
      catch (UnknownHostException ex)
      {
         /*make sure that the show is running even if one cannot find 
         its address*/
      	thisIPAddress = "127.0.0.1";
      }//end catch UnknownHostException

      this.runnable = true; xmldbURLValid = true;
      
      
      //instantiate the PersonalProfileManager object based on 
      //location specified in the config. file
      try{
     	 // A MalformedURLException here marks the xmldb location invalid. That also skips the GAMS
     	 // attempt and stops the retries in the accept loop. Any other Throwable leaves the flag
     	 // true, so creation is tried again as clients connect.
     	 this.ppms = PersonalProfileManagerFactory.createPersonalProfileManager(ICESession.getXMLDBLocation());         
         log(ICELog.NOTICE,"PersonalProfileManager has been instantiated.");
      }catch(MalformedURLException mue){

      	xmldbURLValid = false;
      	log(ICELog.NOTICE,"Could not instantiate the PersonalProfileManager. It will not be used. Probably xmldb location is not properly set.["+mue.getMessage()+"].");
      }catch(Throwable mue){

      	log(ICELog.NOTICE,"Could not instantiate the PersonalProfileManager. ["+mue.getMessage()+"].");
         this.ppms = null;
      }
      
      //instantiate the GlobalAutorizationManager object based on location specified in the config. file
      if(xmldbURLValid){
      	
	      try{
	          gams = GAMSManagerFactory.createGAMSManager(ICESession.getXMLDBLocation());             
	         log(ICELog.NOTICE,"Global Authorization Manager has been instantiated.");
	      }catch(MalformedURLException mue){
	      	
	      	xmldbURLValid = false;
	      	log(ICELog.NOTICE,"Could not instantiate the Global Authorization Manager. It will not be used. Probably xmldb location is not properly set.["+mue.getMessage()+"].");
	      }catch(Throwable mue){
	      	log(ICELog.NOTICE,"Could not instantiate the Global Authorization Manager. ["+mue.getMessage()+"].");
	         this.gams = null;
	      }//end catch   
      }//end if

      //update data for every session
      ICESession.setPPMS(this.ppms);
      // Publishes the managers, possibly null, to ICESession's static state, which the sessions
      // read.
      ICESession.setGAMS(this.gams);
      
      // Must run before startSessionsController, which calls addListener on inactivityChecker.
      startInactivityChecker();
        
      log(ICELog.NOTICE,"Started ICE Sessions Manager on host "+thisHostName+" ["+thisIPAddress+"] on port "+this.port+". ");
      log(ICELog.STAT_SYSTEM, "150", thisHostName, this.port+"");

      startSessionsController();
      log(ICELog.NOTICE,"Waiting for incoming clients...");
      while (this.runnable)
      {
         clientSocket = null;
      
         try 
         {
            // Backpressure gate: with 20 or fewer queued sockets the loop accepts. With 21 it goes
            // to the wait branch until the queue is drained.
            if (socketQueue.size()<=socketQueueLength) 
            {
               // Blocks until a client connects. When stopThread closes the socket, this throws a
               // SocketException, which is swallowed below.
               clientSocket = this.serverSocket.accept();
               // Both buffers are requested as 10*1024*4 = 40960 bytes.
               clientSocket.setReceiveBufferSize(10*1024*4);//TODO: hardcoded; move into a property
               clientSocket.setSendBufferSize(10*1024*4);
               
               // Adding and notifying under the queue's lock wakes a thread waiting on the queue.
               // The manager retries below also run while the lock is held.
               synchronized(socketQueue) 
               {
                  socketQueue.add(clientSocket);
                  socketQueue.notify();

                  // Lazy retry on each accepted connection while the location is still considered
                  // valid and a manager is missing; a failure leaves the field null for the next
                  // try.
                  if(xmldbURLValid){
               	  
	                  if(ppms == null){
	                  
	                     try{
	                    	 ppms = PersonalProfileManagerFactory.createPersonalProfileManager(ICESession.getXMLDBLocation());
	                      
	                    	 // The PersonalProfileManager is pushed to the sessions here. A
	                    	 // GAMS manager created later is pushed to ICESession in the
	                    	 // block below.
	                    	 ICESession.setPPMS(this.ppms);
	                    	 
	                        log(ICELog.NOTICE,"PersonalProfileManager has been instantiated.");
	                     }catch(Exception e){
	
	                        ppms = null;
	                     }//end catch
	                  }//end if
	                  
	                  if(gams == null){
	                  	 
		                     try{
		                        gams = GAMSManagerFactory.createGAMSManager(ICESession.getXMLDBLocation());		                                                         
		                        log(ICELog.NOTICE,"Global Authorization Manager has been instantiated.");
		                        ICESession.setGAMS(this.gams);
		                     }catch(MalformedURLException mue){
		
		                     	xmldbURLValid = false;
		                     }catch(Throwable mue){
		                     	
		                        gams = null;
		                     }//end catch
		                  }//end if
                  }//end if
                  
               }//end synchronized(socketQueue)
            }
            else        
            {
               //socketQueue.size() > socketQueueLength
               log(ICELog.DEBUG, "Maximum number of sessions reached: "+socketQueueLength);
               // The size is checked again under the lock, because the queue may have been drained
               // after the first check. The wait has no timeout and releases the lock until
               // someone notifies on socketQueue.
               synchronized (socketQueue)
               {
                  if (socketQueue.size() > socketQueueLength)
                     socketQueue.wait();
               }//end synchronized(socketQueue)
            }//end if
            
            // After a stop request the loop ends here; a SocketException from the closed socket is
            // caught below and the loop test then ends it.
            if (!this.runnable)
               break;
         }
         catch (SocketException ex) {}
         catch (IOException e)
         {
            //something has happened to the serverSocket
            log(ICELog.WARNING,"Accept failed on port "+this.port+". "+e.getMessage());
         }
         catch (ExceptionInInitializerError e)
         {
            // Unlike the other failures, an initializer error ends the accept loop and so starts
            // the shutdown path.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);

            log(ICELog.ERROR,"ExceptionInInitializerError while opening the session: " + stringWriter.toString());
            this.runnable = false;
         }                  
         catch (Exception e)
         {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);

            log(ICELog.ERROR,"Unknown exception: " + stringWriter.toString());
            // Any other Exception or Error is logged with its stack trace, and accepting
            // continues; after an Exception only unless a stop has been requested.
         }
         catch (Error e)
         {
            // An Error is logged with its stack trace and runnable is set to true, so the loop
            // keeps accepting.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);

            log(ICELog.ERROR,"Unknown error: " + stringWriter.toString());
            this.runnable = true;
         }
      }//end while

      log(ICELog.NOTICE,"Stopping ICE Sessions Manager...");
      String sessionID;
      // Each remaining session is closed with state 30 and a forced reason, and each close waits
      // up to 30 s.
      for (Enumeration<String> keys = sessionsTable.keys() ; keys.hasMoreElements() ;)
      {
         sessionID = keys.nextElement();
         closeSession(sessionID,"Forced (ICESessionManager stopping)", 30);
      }//end for
      sessionsTable = null;
      
      try
      {
         // A NullPointerException is expected when stopThread has already cleared the field.
         this.serverSocket.close();
         this.serverSocket = null;
      }
      catch (IOException e)
      {
         log(ICELog.ERROR,"Cannot close server socket. "+e.getMessage());
      }
      catch (NullPointerException ex) {}//end catch NullPointerException
      log(ICELog.NOTICE,"ICE Sessions Manager stopped.");
   }//end run
   
   
   /**
    * Only the first call while running acts, because of the runnable guard. The order is: clear
    * the flag, interrupt the checker's sleep, stop the controller, close the server socket,
    * connect once to it, stop logging, then stop the workroom cleaner and wait up to 30 s for it.
    */
   void stopThread()
   {
      if (this.runnable)
      {
         this.runnable = false;

         if (this.inactivityChecker != null)
            this.inactivityChecker.interrupt();
         
         if (this.sessionsController != null)
            this.sessionsController.stopSessionsController();

         try
         {
            try
            {
               this.serverSocket.close();
            }
            catch (IOException e)
            {
               log(ICELog.ERROR,"Cannot close server socket. "+e.getMessage());
            }//end catch IOException
            
            /*This should waken accept() method and enable it to check runnable
            field and end.*/
            new Socket(this.serverSocket.getInetAddress().getHostAddress(),this.port);
            
            // An IOException from the connect attempt also clears the field. A
            // NullPointerException, when the socket was never opened or is already cleared, is
            // ignored.
            this.serverSocket = null;
         }//end try
         catch (IOException ex) {this.serverSocket = null;}
         catch (NullPointerException ex) {}//end catch NullPointerException
         
         if (log != null)
            log.stopLogging();
         
         //stop the workroom cleaner thread
         ICEWorkroom.cleaner.stopThread();
         
         // An interrupt during this wait is ignored.
         try { ICEWorkroom.cleaner.join(30*1000); } //30 sec max
         catch (InterruptedException ex) {}
      }//end if
   }//end stopThread


   /**
    * Creates a new checker on each call and requests maximum thread priority for it.
    */
   private void startInactivityChecker()
   {
      this.inactivityChecker = new InactivityChecker();
      this.inactivityChecker.setPriority(Thread.MAX_PRIORITY);
	  this.inactivityChecker.start();

   }//end startInactivityChecker


   /**
    * Null until run has created the manager, and whenever creation has failed.
    */
   public PersonalProfileManager getPPMS()
   {
      return this.ppms;
   }//end getPPMS
   
   
   /**
    * Null until run has created the manager, and whenever creation has failed.
    */
   public GAMSManager getGAMS()
   {
      return this.gams;
   }//end getGAMS


   /**
    * Builds the controller only once, handing it the shared queue, the session table, and the
    * current sleepTime and maxConcurrentSessions. It is registered for memory events before it
    * starts.
    */
   private void startSessionsController()
   {
      if (sessionsController == null)
      {
         sessionsController = new ICESessionsController(log,
                                                       socketQueue,
                                                       sessionsTable,
                                                       sleepTime,
                                                       maxConcurrentSessions);
         inactivityChecker.addListener(sessionsController);
                                                      
         sessionsController.start();
      }//end if
   }//end startSessionsController
   
   
   public void setDefaultSleepTime(long defaultSleepTime)
   {
      this.sleepTime = defaultSleepTime;
   }//end setDefaultSleepTime
   
   
   /**
    * Negative values are clamped, for example -5 becomes 0.
    */
   public void setMaxConcurrentSessions(int maxConcurrentSessions)
   {
      this.maxConcurrentSessions = maxConcurrentSessions;
      if (this.maxConcurrentSessions < 0)
         this.maxConcurrentSessions = 0;
   }//end setMaxConcurrentSessions
   
   
   /**
    * use for SSL connection
    * @param <code>boolean</code>value which specifies if connection is using SSL
    */
   public void setUseSSL(boolean value)
   {
      this.useSSL = value;
   }//end setUseSSL()
   
   
   
   /**
    * @param <code>String</code>location of file which contains the key store
    */
   public void setKeyStore(String value)
   {
      this.keyStore = value;
   }//end setKeyStore()
   
   
   /**
    * @param <code>String<code>password for key store structure
    */
   public void setKeyStorePassword(String value)
   {
      this.keyStorePassword = value;
   }//end setKeyStorePassword()
   
   /**
    * @param <code>String</code> keyManagerFactory
    */
	public void setKeyManagerFactory(String keyManagerFactory) {
		this.keyManagerFactory = keyManagerFactory;
	}
   
   //Warning System
   
	public interface Listener {
		
      /**
       * Receives the memory events of the checker, with code 100 when the maximum threshold is
       * crossed and code 101 when usage falls back under the minimum.
       */
      void consumeEvent(ICEWarningSystemEvent e);      
  } 
	
	/**
	 * Inner thread that reads the outer run flag, session table and GAMS manager and calls the
	 * outer closeSession. It therefore has to run while the outer table exists.
	 */
	class InactivityChecker extends Thread
	{
		/**
		 * Gives hysteresis. With max 90 and min 70, usage of 92 percent sets it and sends code
		 * 100, usage of 80 changes nothing, and usage of 65 clears it and sends code 101.
		 */
		private AtomicBoolean memoryWarning = new AtomicBoolean(false);

		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		
		/**
		 * Listeners are notified in the order they were added, each with its own parameter map.
		 */
		private final Collection<Listener> listeners = new ArrayList<Listener>();

		public void run()
		{
			while (runnable)
			{
				// Sleeps a tenth of the maximum inactive interval on each pass, for example 60 s
				// for an interval of 600000 ms. The interrupt sent by stopThread makes the thread
				// return.
				try
				{
					//TODO: MOVE A PROPERTY
					sleep(ICESession.getMaxInactiveInterval()/10);
				}
				catch (InterruptedException ex)
				{
					return;
				}
				
				MemoryUsage heapMemory = memoryBean.getHeapMemoryUsage();				

				long maxMemory = heapMemory.getMax();
				long usedMemory = heapMemory.getUsed();				
				// Percentage of maximum heap, for example 450 MB used of 600 MB gives 75.0.
				double percentageUsed = usedMemory * 100.0 / maxMemory;
				
            // Check if memory warning flag is true and the percentage used
            // is under the minimum memory usage threshold
				if (memoryWarning.get() && percentageUsed < getMinMemoryUsageThreshold()){
	            log(ICELog.WARNING,"Memory is under threshold.");
	            memoryWarning.set(false);
	            
	            //Send warning if its the case
	            for (Listener l: listeners)
	            {
	               HashMap<String,Long> parameters = new HashMap<String,Long>();
	               parameters.put("usedMemory", new Long(usedMemory));
	               parameters.put("maxMemory",  new Long(maxMemory));
	               
	               l.consumeEvent(new ICEWarningSystemEvent(this, 101,parameters));
               }                
            }
            
            // Check if memory warning flag is not set to true and the percentage used
            // is over the maximum memory usage threshold
            if(!memoryWarning.get() && percentageUsed > getMaxMemoryUsageThreshold()){
               
               memoryWarning.set(true);
               log(ICELog.WARNING,"Memory usage maximum threshold exceeded.");
               
               //Send warning if its the case
               for (Listener l: listeners)
               {
                  HashMap<String,Long> parameters = new HashMap<String,Long>();
                  parameters.put("usedMemory", new Long(usedMemory));
                  parameters.put("maxMemory",  new Long(maxMemory));
                  
                  l.consumeEvent(new ICEWarningSystemEvent(this, 100,parameters));
               }
				}
				
				// Update memory information				
				if(percentageUsed > minMemoryUsageThreshold){
					
					maxMemory = heapMemory.getMax();
		         usedMemory = heapMemory.getUsed();
		         percentageUsed = (double)usedMemory*100.0 / (double)maxMemory;
				}
				
				log(ICELog.STAT_SYSTEM, "310", heapMemory.getMax()+"", heapMemory.getCommitted()+"", heapMemory.getUsed()+"");
				
				MemoryUsage nonHeapMemory = memoryBean.getNonHeapMemoryUsage();
				log(ICELog.STAT_SYSTEM, "320", nonHeapMemory.getMax()+"", nonHeapMemory.getCommitted()+"", nonHeapMemory.getUsed()+"");
				
				log(ICELog.STAT_SYSTEM, "500", threadBean.getTotalStartedThreadCount()+"", threadBean.getPeakThreadCount()+"", 
						         threadBean.getThreadCount()+"", threadBean.getDaemonThreadCount()+"");
				long currentTime = System.currentTimeMillis();
				
				// Works on a shallow copy, so that closeSession removing entries from the live
				// table does not disturb this enumeration.
				Hashtable<String,ICESession> sessionsTableClone = (Hashtable<String,ICESession>)sessionsTable.clone();

				for (Enumeration<String> e=sessionsTableClone.keys() ; e.hasMoreElements() ;)
				{
					ICESession session = sessionsTableClone.get(e.nextElement());
					if (session != null)
					{
						// A session that is idle past the interval and whose thread is still alive
						// counts as a timeout. The shared counter goes up under its mutex and the
						// session is closed with state 10.
						if (currentTime-session.getLastActive() > ICESession.getMaxInactiveInterval() && session.isAlive())
						{
							synchronized (ICESession.mutexSessionCounter)
							{
								ICESession.timeOutSessions++;
							}//end synchronized
								
							log(ICELog.NOTICE,"ICE Session "+session.getSessionID()+" times out after "+((currentTime-session.getLastActive())/1000)+" seconds of inactivity.");
           					closeSession(session.getSessionID(),"Normal (timeout)", 10);
						}
						else
                     {
                        // Sessions in state 1, 11 or 12 are closed even while their thread runs,
                        // and they keep that state. Any other state is closed as "Cleanup" only
                        // after its thread has ended.
                        switch (session.getSessionState())
                        {
                           case 1: //end of the ice session
                           case 11: //end of updating property
                           case 12: //end of export
                           	closeSession(session.getSessionID(),"Normal (timeout)", session.getSessionState());
                            break;
                           default:
                              //to cleanup the session if it is closed
                              if (!session.isAlive())
                                 closeSession(session.getSessionID(),"Cleanup", session.getSessionState());
						         
                        }//end switch
                     }//end if else
					}
				}//end for				
				
				// Check with GAMS if sessions are alive
				sessionsTableClone = (Hashtable<String,ICESession>)sessionsTable.clone();			
				// A fresh copy is taken after the closures above, so only the remaining session
				// IDs go to GAMS, together with the server name.
				if(gams != null)
					gams.validityCheckerBySessionID(ICESession.getServerName(), sessionsTableClone.keySet());
				
				//info about JVM's memory usage
				long totalMemory = Runtime.getRuntime().totalMemory();//current available memory
				long freeMemory = Runtime.getRuntime().freeMemory();//amount of available memory contained by the current Java pool
				// Derived from Runtime rather than the MXBean: used = total - free. For example,
				// 512 MB total and 112 MB free give 400 MB used.
				usedMemory = totalMemory-freeMemory;

				log(ICELog.STAT_SYSTEM, "300", totalMemory + "", freeMemory + "", usedMemory + "");
			}//end while
		}//end run()

		/**
		 * Returns the Collection result of adding the listener; the same listener can be added
		 * twice.
		 */
		public boolean addListener(Listener l)
      {
         return listeners.add(l);
      }//end addListener()

      
		/**
		 * Removes one occurrence of the listener, if present.
		 */
		public boolean removeListener(Listener l)
      {
         return listeners.remove(l);
      }//end removeListener()

	}//end class InactivityChecker

   public String getKeyStore() {
      return keyStore;
   }


   public String getKeyStorePassword() {
      return keyStorePassword;
   }


   public boolean isUseSSL() {
      return useSSL;
   }


   public String getKeyManagerFactory() {
      return keyManagerFactory;
   }
}//end class ICESessionsManager
