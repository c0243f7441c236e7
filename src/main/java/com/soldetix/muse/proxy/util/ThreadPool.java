package com.soldetix.muse.proxy.util;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A pool of reusable threads.
 */

public class ThreadPool implements Cleanable {
	
	/**
	 * Holds the threads that are currently executing a task.
	 */
	private Vector<ReusableThread> busyPool = new Vector<ReusableThread> ();
	
	/**
	 * Holds the threads that are waiting for a new request.
	 */
	private Vector<ReusableThread> idlePool = new Vector<ReusableThread> ();
	
	/**
	 * The group name comes from PRODUCT_NAME; every pooled thread is created inside it.
	 */
	private ThreadGroup serverGroup = new ThreadGroup (Constants.getProperty ("PRODUCT_NAME") + " Thread Pool");
	private Object mutex = new Object ();
	
	/**
	 * Constructor.
	 */
	public ThreadPool () {
		//create the initial reusable threads
		int startThreads = this.getStartThreads ();
		// Start threads go straight to idle; each one waits for work in its own run loop.
		for (int i = 0; i < startThreads; i++) {
			ReusableThread rt = new ReusableThread (this);
			rt.start ();
			idlePool.addElement (rt);
		}
		logThreads ();
		MuseProxy.getStatistics ().log (200, this, "610", "" + idlePool.size (), "" + busyPool.size ());
	}
	
	/**
	 * Return a new ReusableThread with no Runnable.
	 */
	public ReusableThread get () {
		return get (null);
	}
	
	/**
	 * Return a new Thread from the Thread Pool
	 */
	public ReusableThread get (Runnable runnable) {
		ReusableThread rt = null;
		boolean logThreadsStatus = false;
		boolean reachedMaximumThreadsNumber = false;
		synchronized (mutex) {
			if (idlePool.size () > 0) {
				// The oldest idle thread is reused first.
				rt = idlePool.remove (0);
				busyPool.add (rt);
				//status of threads changed => record them to LOG
				logThreadsStatus = true;
			} else {
				//there are no idle threads => try to create a new one
				if (this.getNumThreads () < this.getMaxThreads ()) {
					rt = new ReusableThread (this);
					rt.start ();
					busyPool.add (rt);
					//status of threads changed => record them to LOG
					logThreadsStatus = true;
				} else {
					//max threads number was reached => no more threads can be created
					reachedMaximumThreadsNumber = true;
				}
			}
		}
		
		//log the status, if needed
		if (logThreadsStatus) {
			logThreads ();
		}
		
		if (reachedMaximumThreadsNumber) {
			MuseProxy.log (ICELog.NOTICE, this, "Reached the maximum number of threads: " + this.getMaxThreads ());
		}
		
		//if a runnable was specified and a thread was extracted from the pool: store the given runnable in this thread.
		if (rt != null && runnable != null) {
			// Set outside the mutex; the thread stays in busyPool with no runnable until then.
			rt.setRunnable (runnable);
		}
		
		return rt;
	}
	
	/**
	 * Destroy the ReusableThread that is currently executing the runnable object.
	 * @param r - the Runnable implementation executed by the ReusableThread that will be destroyed.
	 */
	public void destroy (Runnable r) {
		ReusableThread reusableThreadToDestroy = null;
		synchronized (mutex) {
			for (Iterator<ReusableThread> busyPoolIterator = busyPool.iterator (); busyPoolIterator.hasNext ();) {
				ReusableThread rt = busyPoolIterator.next ();
				// Matches by identity; only the first busy thread running r is removed.
				if (rt.getRunnable () == r) {
					//the given runnable was found in a reusable thread
					busyPoolIterator.remove ();
					reusableThreadToDestroy = rt;
					break;
				} 
			}
		}
		if (reusableThreadToDestroy != null) {
			MuseProxy.log (ICELog.NOTICE, this, "Destroy the thread: " + reusableThreadToDestroy);
			// terminate stops the loop only after the current task ends, and run still calls put,
			// so the thread returns to idlePool after this.
			reusableThreadToDestroy.terminate ();
		}
	}
	
	/**
	 * Returns the total number of idle + busy threads 
	 */
	public int getNumThreads () {
		synchronized (mutex) {
			return (idlePool.size () + busyPool.size ());
		}
	}
	
	/**
	 * Adds a ReusableThread to the pool.
	 * @param rt a poolable thread that executed a task and now puts back to the pool.
	 */
	public void put (ReusableThread rt) {
		synchronized (mutex) {
			rt.setName ("ReusableThread: idle");
			// Idle threads run at minimum priority; run restores 5 when a task starts.
			rt.setPriority (Thread.MIN_PRIORITY);
			// Clearing the runnable makes the thread wait again instead of rerunning the last
			// task.
			rt.setRunnable (null);
			idlePool.addElement (rt);
			// Added to idle before removal from busy, inside one lock, so the count stays the
			// same.
			busyPool.removeElement (rt);
		}
		logThreads ();
	}
	
	/**
	 * Implementation of Cleanable interface.
	 */
	public void clean () {
		//output variable for storing threads that will be killed
		List<ReusableThread> threadsToKillList = null;
		
		//variables needed for logging problems with setting min or max threads number
		int threadsToSpawn = -1;
		int requiredThreadsToSpawn = -1;
		
		//get the numbers needed for the cleaning style
		int minIdleThreads = this.getMinIdleThreads ();
		int maxIdleThreads = this.getMaxIdleThreads ();
		int maxThreads = this.getMaxThreads ();
		
		//set the boolean which keeps the problem flag found when creating threads
		boolean createThreadsNumberSmallerThanThreadsToSpawn = false;
		
		//synchronize on the data structures which will be updated
		synchronized (mutex) {
			//get the current number of idle threads
			int idleThreads = this.getIdleThreads ();
			int busyThreads = this.getBusyThreads ();
			
			//create new threads if the current number of idle threads is smaller than required min number of idle threads
			if (idleThreads < minIdleThreads) {
				//the min number of threads needed to be added
				threadsToSpawn = minIdleThreads - idleThreads;
				requiredThreadsToSpawn = threadsToSpawn;
				//the additional threads should not exceed max number of threads
				int maxThreadsToSpawn = maxThreads - idleThreads - busyThreads;
				if (maxThreadsToSpawn <= 0) {
					maxThreadsToSpawn = 0;
				}
				//choose the lower value
				if (threadsToSpawn > maxThreadsToSpawn) {
					threadsToSpawn = maxThreadsToSpawn;
					//record that was not allowed to create the min number of required threads
					createThreadsNumberSmallerThanThreadsToSpawn = true;
				}
				
				for (int i = 0; i < threadsToSpawn; i++) {
					ReusableThread rt = new ReusableThread (this);
					rt.start ();
					idlePool.addElement (rt);
				}
			} else {
				// Spawning and trimming never happen in one cycle.
				if (idleThreads > maxIdleThreads) {
					int threadsToKill = idleThreads - maxIdleThreads;
					threadsToKillList = new ArrayList<ReusableThread> ();
					for (int i = 0; i < threadsToKill; i++) {
						// The oldest idle threads are removed first.
						ReusableThread rt = idlePool.remove (0);
						threadsToKillList.add (rt);
					}
				}
			}
		}
		
		//check if there were required more threads than there were allowed according with the imposed maximum number of threads
		if (threadsToSpawn > 0 && createThreadsNumberSmallerThanThreadsToSpawn && MuseProxy.getLog () != null && (MuseProxy.getLog ().getLoggingLevel () & ICELog.DEBUG) == ICELog.DEBUG) {
			MuseProxy.log (ICELog.DEBUG, this, "There were required " + requiredThreadsToSpawn + " threads to obtain " + minIdleThreads + " idle threads, " + 
					"but there were created only " + threadsToSpawn + " threads in order to not exceed " + maxThreads + " maximum threads.");
		}
		
		//clean the threads that needs to be killed
		if (threadsToKillList != null && threadsToKillList.size () > 0) {
			Iterator<ReusableThread> iterator = threadsToKillList.iterator ();
			//a counter which holds the number of killed threads
			int cleanedItems = 0;
			//kill each reusable thread from this list
			while (iterator.hasNext ()) {
				ReusableThread rt = iterator.next ();
				// Terminated outside the mutex; these threads already left idlePool so get cannot
				// hand them out.
				rt.terminate ();
				//increase the cleanedItems value
				cleanedItems++;
			}
			
			//make sure there were killed reusable threads
			if (cleanedItems > 0) {
				//write in the log information about the number of cleaned / remained objects + the Muse status
				StringBuilder message = new StringBuilder ();
				message.append ("Cleaned ");
				if (cleanedItems == 1) {
					message.append ("1 idle thread.");
				} else {
					message.append (cleanedItems);
					message.append (" idle threads.");
				}
				
				message.append (" Remained ");
				// Counts are read without the mutex, so the log may show a later state.
				long remainedIdleObjects = this.getIdleThreads ();
				if (remainedIdleObjects == 1) {
					message.append ("1 idle thread and ");
				} else {
					message.append (remainedIdleObjects);
					message.append (" idle threads and ");
				}
				long remainedBusyObjects = this.getBusyThreads ();
				if (remainedBusyObjects == 1) {
					message.append ("1 busy thread.");
				} else {
					message.append (remainedBusyObjects);
					message.append (" busy threads.");
				}
				
				MuseProxy.log (ICELog.NOTICE, this, message.toString ());
				MuseProxy.getStatistics ().log (200, this, "691", "" + cleanedItems, "" + idlePool.size (), "" + busyPool.size ());
			}
		}
		
		//log the threads status if something changed in this cycle
		if (threadsToSpawn > 0 || (threadsToKillList != null && threadsToKillList.size () > 0)) {
			logThreads ();
		}
		
		//free the memory of the units that are unused
		if (threadsToKillList != null) {
			threadsToKillList.clear ();
			threadsToKillList = null;
		}
	}
	
	/**
	 * The method records the status of the thread pool.
	 */
	private void logThreads () {
		// The DEBUG bit of the logging level enables pool status messages.
		if (MuseProxy.getLog () != null && (MuseProxy.getLog ().getLoggingLevel () & ICELog.DEBUG) == ICELog.DEBUG) {
			MuseProxy.log (ICELog.DEBUG, this, "Total Threads: " + (busyPool.size () + idlePool.size ()) + "; " +
					"Busy Threads: " + busyPool.size () + "; Idle Threads: " + idlePool.size () + ".");
		}
	}
	
	/**
	 * Returns the Vector containing the busy threads.
	 * @return A Vector with busy threads.
	 */
	public Vector<ReusableThread> getBusyPool () {
		// Returns the live vector; changing it bypasses the mutex.
		return busyPool;
	}
	
	/**
	 * Returns the vector containing the idle threads.
	 * @return A vector with idle threads.
	 */
	public Vector<ReusableThread> getIdlePool () {
		return idlePool;
	}

	/**
	 * Get the number of threads that should exist after each RESTART operation.
	 * The property is read from Options.
	 * @return number of threads that should exist after each RESTART operation.
	 */
	public int getStartThreads () {
		return MuseProxy.getOptions ().getInteger ("START_THREADS");
	}
	
	/**
	 * Get the minimum number of idle threads that should be kept in memory.
	 * The property is read from Options.
	 * @return the minimum number of idle threads that should be kept in memory.
	 */
	public int getMinIdleThreads () {
		return MuseProxy.getOptions ().getInteger ("MIN_IDLE_THREADS");
	}
	
	/**
	 * Get the maximum number of idle threads that should be kept in memory.
	 * The property is read from Options.
	 * @return the maximum number of idle threads that should be kept in memory.
	 */
	public int getMaxIdleThreads () {
		return MuseProxy.getOptions ().getInteger ("MAX_IDLE_THREADS");
	}
	
	/**
	 * Get the maximum number of threads that should be kept in memory.
	 * The property is read from Options.
	 * @return the maximum number of threads that should be kept in memory.
	 */
	public int getMaxThreads () {
		return MuseProxy.getOptions ().getInteger ("MAX_THREADS");
	}
	
	/**
	 * Returns the current number of idle threads.
	 * @return the current number of idle threads.
	 */
	public int getIdleThreads () {
		// Reads the size without the mutex; callers needing consistency with busyPool must hold
		// the mutex.
		return idlePool.size ();
	}
	
	/**
	 * Returns the current number of busy threads.
	 * @return the current number of busy threads.
	 */
	public int getBusyThreads () {
		return busyPool.size ();
	}
	
	/**
	 * Get the ThreadGroup containing pool threads.
	 * @return the ThreadGroup containing pool threads.
	 */
	public ThreadGroup getThreadGroup () {
		return serverGroup;
	}
	
}
