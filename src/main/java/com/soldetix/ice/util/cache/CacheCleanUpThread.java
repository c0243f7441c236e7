package com.soldetix.ice.util.cache;

import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/** 
 * The worker thread which automatically
 * removes the invalid cached objects from the caches, in order
 * to free up memory. The thread runs every 5 minutes and does something
 * only if there are caches loaded. 
 * 
 */
public class CacheCleanUpThread extends Thread
{
	/**
	 * The available caches.
	 */
	private static LinkedBlockingQueue<ObjectCache> caches;
	/**
	 * The thread is runnable
	 */
	private volatile boolean runnable;
	/**
	 * The interval at which the cache is checked for expired objects 
	 * (milliseconds).
	 */
	private static final int CHECK_INTERVAL = 5 * 60 * 1000;
	
	/**
	 * The (maximal) interval after which the caches that were not used are emptied 
	 * (milliseconds).
	 */
	public static final int CACHE_EXPIRATION = 6 * 60 * 60 * 1000; 
	
	/**
	 * The thread
	 */
	private static final CacheCleanUpThread theThread;
	
	/**
	 * Initialize structures and prepare to accept
	 * object caches.
	 *  
	 */
	private CacheCleanUpThread()
	{
		// The field is static, so this assignment fills the shared queue once; the class
		// initializer below runs this constructor exactly once.
		this.caches = new LinkedBlockingQueue<ObjectCache>();
		this.runnable = true;
		setPriority(MIN_PRIORITY);
		setName("CacheCleaner");
		setDaemon(true);
		// The thread starts from inside the constructor, before the static initializer has
		// assigned theThread. As a daemon it never keeps the JVM alive.
		start();
	}

	/**
	 * Get the single instance of the thread.
	 * 
	 * @return the instance
	 */
	public static CacheCleanUpThread getInstance()
	{
		return theThread;
	}
	/**
	 * Adds a new cache to the list of the caches
	 * that will be (eventually) cleaned up.
	 * 
	 * @param cache the cache to link to the thread
	 */
	public  void addCache(ObjectCache cache)
	{
		this.caches.add(cache);
	}
	
	/**
	 * The working thread.
	 */
	public void run()
	{
		while(this.runnable)
		{
			try
			{
				sleep(CHECK_INTERVAL);
			}
			catch(InterruptedException ie)
			{
				// An interrupt ends the loop, but one last cleanUp pass still runs before the
				// thread exits.
				runnable = false;
			}
			cleanUp();
		}
		
	}
	/**
	 * Stops the thread.
	 */
	public void  stopThread()
	{
		this.runnable = false;
		interrupt();
	}
	
	/**
	 * Checks each cache for expired objects
	 * which can be safely destroyed.
	 * 
	 */
	public void cleanUp()
	{
		
		if(this.caches == null)
		{
			this.caches  = new LinkedBlockingQueue<ObjectCache>();
			return;
		}
		if(caches.isEmpty())
		{
			return;
		}
		
		Iterator<ObjectCache> cacheIterator = this.caches.iterator();
		while(cacheIterator.hasNext())
		{
			ObjectCache currentCache = cacheIterator.next();
			// A whole cache idle for more than CACHE_EXPIRATION (6 h = 21,600,000 ms) is emptied
			// with no per-entry checks and no ObjectCleaner calls.
			long now =  System.currentTimeMillis(); 
			if((now - currentCache.getLastAccess()) > CACHE_EXPIRATION)
			{
				// the cache was not used for last CACHE_EXPIRATION time
				// so we can safely clean it up and free the memory.
				currentCache.cleanUp();
				continue;
			}
			//check each cached object
			// and free it if it was not accessed for a
			// period longer than cache's expiration interval.
			Hashtable<String, SoftReference<CacheEntry>> poolClone = currentCache.getCache(); 
			Enumeration<String> keys = poolClone.keys();
			now = System.currentTimeMillis();
			while(keys.hasMoreElements())
			{
				String key = keys.nextElement();
				SoftReference<CacheEntry> sr = poolClone.get(key);
				CacheEntry pe = sr.get();
				// An entry whose soft reference the GC has cleared is treated as expired and its
				// key is removed.
				if(pe != null)
				{
					// Example: with the default 3,600,000 ms interval, an entry last accessed
					// 3,600,001 ms ago is invalidated. Entries that are still referenced are
					// invalidated too.
					long unused = now - pe.getLastAccessed();	
					if(unused <= currentCache.getExpirationInterval())
					{
						// not expired
						continue;
					}
				}
				// object is not used for more than the expiration interval
				// which is allowed for this object
				currentCache.invalidateObject(key);
			}
		}
	}
	
	/**
	 * Returns the number of used caches.
	 * 
	 * @return the number of used caches
	 */
	public static int getUsedCaches()
	{
		// This can throw a NullPointerException if it is called before the class initializer has
		// created the queue.
		return caches.size();
	}
	static
	{
		theThread = new CacheCleanUpThread();
	}
}
