package com.soldetix.ice.core;

import com.soldetix.ice.util.ICEConstants;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.ice.util.mbeans.ICEMBeanUtil;
import com.soldetix.ice.util.mbeans.ICESessionsControllerMBean;
import com.soldetix.ice.util.monitoring.ICEStatMonitor;
import com.soldetix.ice.util.resources.ICEResourceFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <code>ICESessionsController</code> class opens sessions for the queued client sockets,
 * refusing them when the system is overloaded or too many sessions are open.
 */

public class ICESessionsController extends Thread implements ICESessionsManager.Listener, ICESessionsControllerMBean
{

	/** the log used */
	private	ICELog 						log			= null;


	/** the vector which contains new client sockets */
	// Vector is already synchronized
	private Vector<Socket>  	 		socketQueue		= null;


	/** <code>Hashtable</code>, which contains all sessions */
	// Hashtable is already synchronized
	private Hashtable<String, ICESession> 		sessionsTable 		= null;

	/** a flag which tells the system must run or not */
	private boolean 					runnable		= true;

	/** the interval used in the connection listener */
	private long 						sleepTime 		= 1000;

	/** this is the maximum number of sessions on the system */
	private int maxConcurrentSessions = 100;

	/** Suport for system busy handler */
	private ICESystemBusyHandler systemBusyHandler = null;
	/**
	 * Entries go in pairs, the refused socket followed by its message text, so both adds must stay
	 * together and in this order.
	 */
	private LinkedBlockingQueue<Object> reportBusyQueue = null;

	/** system memory monitoring info */
	private AtomicBoolean memoryWarning = new AtomicBoolean(false);

	/**
	 * <code>ICESessionsController</code> constructor method.
	 * @param log	The log used
	 * @param socketQueue	The queue of new client sockets
	 * @param sessionsTable	The table of open sessions
	 * @param sleepTime	The interval between handled connections
	 * @param maxConcurrentSessions	The maximum number of sessions (0 means unlimited)
	 */

	public ICESessionsController(ICELog log, Vector<Socket> socketQueue, Hashtable<String, ICESession> sessionsTable, long sleepTime, int maxConcurrentSessions)
	{
		super("com.soldetix.ice.core.ICESessionsController");
		this.log		= log;
		this.socketQueue = socketQueue;
		this.sessionsTable = sessionsTable;
		this.sleepTime = sleepTime;
		this.maxConcurrentSessions = maxConcurrentSessions;
		reportBusyQueue = new LinkedBlockingQueue<Object>();
		// The busy handler runs from construction on, before this thread starts, so
		// stopSessionsController can always interrupt it.
		startSystemBusyHandler();
	}


	/**
	 * Create new session by <code>socket</code> connection, start it and add it to the session table.
	 * @param socket	The new connection
	 */
	private void openSession(Socket socket)
	{

		// getHostName may do a reverse name lookup, which can delay the handling of every queued
		// socket.
		InetAddress ia				= socket.getInetAddress();
		String ipadress				= ia.getHostAddress();
		String name					= ia.getHostName();
		int port					= socket.getPort();
		log(ICELog.NOTICE,"Connection request from: "+name+" ["+ipadress+"]:"+port);

          // Log the current state of the memory
        long memory  = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        // Used heap is total minus free: 256 MB total with 56 MB free logs 200 MB used.
        long usedMem = memory - freeMem;
        log(ICELog.STAT_SYSTEM, new String[] {"300", memory+"", freeMem+"", usedMem+""});


		String id 						= ICESessionsManager.getSessionID(socket);

		log(ICELog.DEBUG,"New connection established: " + id);
		log(ICELog.STAT_SESSIONS,new String[]{"100",id+"",name,ipadress,port+""});
		// The session is already running before it becomes visible in the sessions table.
		ICESession session	= new ICESession(socket, log, id);
		session.start();

		sessionsTable.put(id, session);
	}


	/**
	 * Method used by its thread to verify the socket list.
	 * It calls <code>openSession(Socket socket)</code> to initialize the new sockets.
	 */
	public void run()
	{

			if(ICECore.isJMXEnabled){
				try{
					ICEMBeanUtil.registerMBean(ICECore.getMBeanServer(), ICESessionsControllerMBean.class, this, "com.soldetix.ice.core:type=ICESessionsController");
					log(ICELog.NOTICE,"Started ICESessionsController monitoring");
				}
				catch(Exception e1){
					log(ICELog.ERROR,e1.getMessage());
				}
			}

            while (runnable)
            {

				try
				{
					synchronized (socketQueue)
					{
						// After a wakeup the queue can still be empty. remove(0) then throws
						// ArrayIndexOutOfBoundsException, which the loop ignores before checking
						// again.
						if (socketQueue.size() < 1)
							socketQueue.wait();
					}

					Socket s = socketQueue.remove(0);
					ResourceBundle rb = ICECore.getICEResourceBundle();

					// see if the system is over; if so then refuse the request
					if(memoryWarning.get())
					{
						reportBusyQueue.add(s);
						reportBusyQueue.add(ICEResourceFactory.getMessage(rb, log, "SYSTEM_OVERLOAD", (String[])null));
						s = null;
					}

					// see if there are not too many open sessions all ready
					// NOTE: maxConcurrentSessions == 0 ... means is not limited
					if(maxConcurrentSessions > 0 && s != null)
					{
						synchronized(ICESession.mutexSessionCounter)
						{
							// With a limit of 100 and 100 active sessions, 101 > 100 refuses the
							// socket. A limit of zero or below skips this check.
							if( (ICESession.activeSessions + 1) > maxConcurrentSessions )
							{
								reportBusyQueue.add(s);
								reportBusyQueue.add(ICEResourceFactory.getMessage(rb, log, "LIMIT_MAX_SESSION_SYSTEM", new String[] {Integer.toString(maxConcurrentSessions)}));
								s = null;

								// monitoring support: reporting refused session
								Hashtable<String, Object> reportData = new Hashtable<String, Object>();
								reportData.put("refusedSessions", 1L);
								ICEStatMonitor.report(reportData);
							}
						}
					}


					if(s != null)
						openSession(s);

					// wait the interval tmeout seconds again.
					Thread.sleep(sleepTime);

					synchronized (socketQueue)
					{
						socketQueue.notify();
					}
				}
				catch (InterruptedException e) {}
				catch (ArrayIndexOutOfBoundsException e) {}
            }
            log(ICELog.NOTICE, "ICE Sessions Controller Stopped.");

    }

    /**
     * Stops the <code>ICESessionsController</code> and the system busy handler.
     * Also all queued socket connections are closed.
     */
    public synchronized void stopSessionsController()
    {
		// The flag is cleared before the interrupt so that the woken loop exits instead of waiting
		// again.
		runnable = false;

		// cancel the system busy handler
		log(ICELog.NOTICE, "Stopping ICE System Busy Handler ...");
		systemBusyHandler.interrupt();

		log(ICELog.NOTICE, "Stopping ICE Sessions Controller...");

		// interrupt the this thread
		interrupt();

		Socket s;
		// close all socket connection
        while (socketQueue.size() > 0)
        {
			try
			{
				// Sockets still queued are closed without a session; close failures are ignored so
				// the draining goes on.
				s = socketQueue.remove(0);
				s.close();
			}
			catch (IOException e) {}
		}
	}

	private void startSystemBusyHandler()
	{
		if(systemBusyHandler == null)
		{
			systemBusyHandler = new ICESystemBusyHandler(log, reportBusyQueue);
			systemBusyHandler.start();
		}
	}

	/**
	* Displays messages on the screen depending on the logLevel.
	* @param _logLevel The log level used (see ICELog table)
	* @param _log The message to display
	*/
	private void log(int _logLevel, String _log){
    	if (log != null) log.log(_logLevel,this,_log);
    }



	private void log(int _logLevel, String[] params){
    	if (log != null) log.log(_logLevel,this, params);
    }

	// ----> Implementation of ICESessionsManager.Listener interface

	public void consumeEvent(ICEWarningSystemEvent event)
	{
		switch(event.getEventID())
		{
			// Event 100 sets the overload flag and 101 clears it; other event IDs leave it
			// unchanged.
			case 100:

				memoryWarning.set(true);
				break;
			case 101:

				memoryWarning.set(false);
				break;
		}
	}

	// ----> ICESessionsControllerMBean interface implementation
	public int getMaxConcurrentSessions(){
		return maxConcurrentSessions;
	}

	public long getSleepTime(){
		return sleepTime;
	}

	public void setMaxConcurrentSessions(int newValue){
		// Takes effect at the next queued socket; zero or below disables the limit.
		maxConcurrentSessions = newValue;
	}

	public void setSleepTime(long newValue){
		sleepTime = newValue;
	}

	public int getActiveSessions() {
		return ICESession.getActiveSessions();
	}

	public int getFinishedSessions(){
		return ICESession.getFinishedSessions();
	}

	public String getLocation(String type) {
		return ICESession.getLocation(type);
	}

	public int getMaxUserConcurrentSessions(){
		return ICESession.getMaxSessionsPerUser();
	}

	public long getMaximInactiveInterval(){
		return ICESession.getMaxInactiveInterval();

	}

	public int getTimeOutSessions(){
		return ICESession.getTimeOutSessions();
	}

	public int getTotalSessions(){
		return ICESession.getTotalSessions();
	}

	public void setLocation(String type, String newLocation){
		ICESession.setLocation(type, newLocation);
	}

	public void setMaxUserConcurrentSessions(int newNumber){
		ICESession.setMaxSessionsPerUser(newNumber);
	}

	public void setMaximInactiveInterval(long newValue){
		ICESession.setMaxInactiveInterval(newValue);
	}

	@SuppressWarnings("unchecked")
	public String[] listSessions(){
		// The snapshot keeps iteration apart from sessions added or removed at the same time. On
		// any failure the entries gathered so far are still returned.
		Hashtable<String, ICESession> sessionsTableClone = (Hashtable<String, ICESession>) sessionsTable.clone();
		Vector<String> sessions = new Vector<String>();
		try{
			Enumeration<String> rtKeys = sessionsTableClone.keys();
			for(;rtKeys.hasMoreElements();){
				String sessionID = rtKeys.nextElement();
				String sessionState = ICEConstants.sessionStateToString( sessionsTableClone.get(sessionID).getSessionState());
				if(sessionState == null || sessionState.trim().length() == 0)
					sessionState = "N/A";
				// Each entry reads "<id> | <state>", with N/A when the state has no text.
				sessions.add(sessionID+" | "+sessionState);
			}
		}catch(Throwable t){
			log(ICELog.ERROR,t.getMessage());
		}
		return sessions.toArray(new String[sessions.size()]);
	}

	public void stopSession(String sessionID){
		// A null ID is ignored, and an unknown ID throws.
		if (sessionID != null)
		{
			ICESession session = sessionsTable.get(sessionID);
			if(session == null)
				throw new  RuntimeException("Session "+sessionID+" not found!");

			// make the session look inactive long enough to time out
			session.setLastActive(session.getLastActive()-(ICESession.getMaxInactiveInterval() + 1L));
			session.setSessionState(30);
			session.setStoppingReason("Forced (Stopped by JMX)");
		}
	}
}
