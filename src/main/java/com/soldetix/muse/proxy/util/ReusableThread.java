package com.soldetix.muse.proxy.util;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;

/**
 * A poolable object that runs main Server Thread.
 */

public class ReusableThread extends Thread {
	
	/**
	 * Holds a reference to the ThreadPool that created this poolable thread instance.
	 */
	private ThreadPool pool = null;
	
	/**
	 * Null means idle; the run loop waits until setRunnable gives a task.
	 */
	private Runnable runnable = null;
	private boolean alive = true;
	private int used = 0;
	private long runningFrom = 0;
	
	/**
	 * Constructor.
	 * @param pool reference to the ThreadPool that created this poolable thread instance.
	 */
	public ReusableThread (ThreadPool pool) {
		super (pool.getThreadGroup (), "Reusable Thread");
		this.pool = pool;
	}
	
	/**
	 * Stores the given runnable object in the current thread's internal memory and wakes all threads that are waiting on this object's monitor.
	 * @param runnable the Runnable implementation to be run. 
	 */
	public void setRunnable (Runnable runnable) {
		synchronized (this) {
			this.runnable = runnable;
			// Marks when the current task was assigned; it is also reset when the pool hands the
			// thread back with null.
			runningFrom = System.currentTimeMillis ();
			notifyAll ();  // wake up threads that are locked
		}
	}
	
	/**
	 * Returns the Runnable implementation needed to run when the thread is scheduled to run
	 */
	public Runnable getRunnable () {
		return runnable;
	}
	
	/**
	 * Terminates the current thread execution.
	 */
	public synchronized void terminate () {
		alive = false;
		interrupt (); // wake up threads that are locked
		notifyAll ();
	}
	
	/**
	 * Returns the number of times this thread has been used.
	 */
	public int useCount () {
		return used;
	}
	
	/**
	 * Thread execution routine. 
	 */
	public void run () {
		while (alive) {
			// Waking on a timeout rechecks the state, so a missed notify delays work by at most
			// one cycle.
			while (runnable == null && alive) {
				synchronized (this) {
					//check again the conditions because locks are freed but 
					//they can be acquired by other threads before current one
					//so it is possible to have runnable = null or alive = false
					if (runnable == null && alive) {
						try {
							//wait to be notified by setRunnable or terminate (terminate() interrupt this thread)
							wait (getTimeoutCheck ());
						} catch (InterruptedException ie) {
							//if terminate() interrupts the waiting of the thread, InterruptedException is generated
						}
					}
				}
			}
			
			//run the task unless the thread was terminated
			if (alive) {
				Thread.currentThread ().setName ("ReusableThread: busy");
				// Restores normal priority, because the pool lowers it to MIN_PRIORITY while idle.
				Thread.currentThread ().setPriority (5);
				
				used++;
				try {
					// A throwing task is logged and the thread is still returned to the pool.
					runnable.run ();
				} catch (Throwable th) {
					MuseProxy.log (ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace (th));
				}
				// The thread returns itself to the pool, which clears its runnable, so the outer
				// loop waits again.
				pool.put (this);
				
			}
		}
	}
	
	/**
	 * Get the timeout cycle used to check if this reusable thread should be stopped.
	 * @return the timeout cycle fetched from options.
	 */
	public long getTimeoutCheck () {
		// The wait timeout in milliseconds; 0 would make wait block until notified.
		return MuseProxy.getOptions ().getLong ("REUSABLE_THREADS_CYCLE_TIMEOUT");
	}
	
	public long getRunningFrom () {
		return runningFrom;
	}
	
}
