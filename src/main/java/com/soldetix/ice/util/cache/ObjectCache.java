package com.soldetix.ice.util.cache;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class ObjectCache<T> 
{
	/**
	 * The intervals after which the object in the cache is considered invalid
	 * and it can be discarded
	 */
	public static final long EXPIRATION_INTERVAL = 60 * 60 * 1000;//one hour

	/**
	 * The cache
	 */
	private volatile Hashtable<String, SoftReference<CacheEntry<T>>> cache;
	
	/**
	 * The thread which clears the cache automatically
	 */
	private static final CacheCleanUpThread thread;

	/**
	 * The maximum time interval a cached item is kept into the cache 
	 */
	private long expirationInterval;
	/**
	 * The last access to the cache (when some operation was performed
	 * over the cache).
	 */
	private long lastAccess;

	/**
	 * The operation performed on an object when it is invalidated
	 * (may be {@code null})
	 */
	private ObjectCleaner cleaner = null;

	/**
	 * creates a cache with default expiration period
	 * and without participating to a clean-up thread
	 * (the cache has to be explicitly cleaned-up)
	 */
	public ObjectCache()
	{
		// The default interval is 60*60*1000 = 3,600,000 ms.
		this(EXPIRATION_INTERVAL, false);
	}
	/**
	 * Creates a new cache
	 * with the default interval.
	 * 
	 * @param autoClean {@code false} to reset the cache only explicitly (via cleanUp() method)
	 *     or {@code true} to let it be automatically cleaned-up by {@link CacheCleanUpThread} 
	 */
	public ObjectCache(boolean autoClean)
	{
		this(EXPIRATION_INTERVAL, autoClean);
	}
	/**
	 * Creates a new cache.
	 * 
	 * @param expirationInterval the maxim time the object can remain 
	 *       in the cache (without being referenced)
	 * @param autoClean {@code false} to reset the cache only explicitly (via cleanUp() method)
	 *     or {@code true} to let it be automatically cleaned-up by {@link CacheCleanUpThread } 
	 */
	public ObjectCache(long expirationInterval, boolean autoClean)
	{
		this.expirationInterval = expirationInterval;
		this.cache = new Hashtable<String, SoftReference<CacheEntry<T>>>();
		lastAccess = System.currentTimeMillis();
		if(autoClean)
		{
			// Registration hands over a reference that is never removed, so an auto-cleaned cache
			// stays reachable for the life of the thread.
			thread.addCache(this);
		}
		
	}

	/**
	 * Creates a new cache.
	 * 
	 * @param expirationInterval the maxim time the object can remain 
	 *       in the cache (without being referenced)
	 * @param autoClean {@code false} to reset the cache only explicitly (via cleanUp() method)
	 *     or {@code true} to let it be automatically cleaned-up by {@link CacheCleanUpThread } 
	 * @param cleaner the operation performed on the invalidated objects
	 */
	public ObjectCache(long expirationInterval, boolean autoClean, ObjectCleaner cleaner)
	{
		this.expirationInterval = expirationInterval;
		this.cache = new Hashtable<String, SoftReference<CacheEntry<T>>>();
		lastAccess = System.currentTimeMillis();
		if(autoClean)
		{
			thread.addCache(this);
		}
		this.cleaner = cleaner;
	}

	/**
	 * Adds a new object to the cache.
	 * 
	 * @param key the cache key
	 * @param target the object to store
	 */
	public void addObject(String key, T target)
	{ 
		if(key == null || target == null)
		{
			return;
		}
		// The first value stored under a key wins. A later add with the same key is ignored, and
		// lastAccess is not updated.
		if(cache.containsKey(key))
		{
			return;
		}
		
		CacheEntry<T> pe =  new CacheEntry<T>(target);
		// The entry is held softly, so the GC may reclaim it under memory pressure. Every reader
		// must therefore handle sr.get() returning null.
		cache.put(key, new SoftReference<CacheEntry<T>>(pe));
		lastAccess = System.currentTimeMillis();
	}
	/**
	 * free the object previously got (the reference)
	 * 
	 * @param key the cache key
	 */
	public void freeObject(String key)
	{
		if(key == null)
		{
			return;
		}
		
		SoftReference<CacheEntry<T>> softReference = cache.get(key);
		if(softReference == null)
		{
			// no such value is in the cache
			//silently ignore the value
			return;
		}
		CacheEntry<T> ce = softReference.get();
		if(ce == null)
		{
			// no such value is in the cache
			//silently ignore the value
			return;
		}
		// Each freeObject call should pair with one successful getObject. When the count reaches
		// zero, the entry is removed and the cleaner runs.
		synchronized(ce)
		{
			ce.decReferences();
			// the cache was referenced once. 
			//So, if the resource is not more needed, destroy it
			if(!ce.isReferenced())
			{
				invalidateObject(key);
			}
		}
	}
	/**
	 * Gets an object from the cache, if it exist
	 * in the pool. The client will have to release
	 * it as well using @see freeObject(String)
	 * to remove it from the cache in order to 
	 * allow GC the cached object
	 *  
	 * @param key the cache key
	 * @return a cached object or {@code null} if it does not exist
	 * in the cache
	 */
	public T getObject(String key)
	{
		lastAccess = System.currentTimeMillis();
		
		// The containsKey and get calls are separate steps, so another thread may remove the key
		// between them; the null check below covers that case.
		if(key != null && cache.containsKey(key))
		{
			SoftReference<CacheEntry<T>> sr = cache.get(key);
			if(sr == null)
			{
				return null;
			}
			CacheEntry<T> pe = sr.get();
			if(pe == null)
			{
				// currently not available in the cache
				cache.remove(key);
				return null;
			}
			//record the hit
			//and return the object to the client
			//together with the reference counter update
			synchronized(pe)
			{
				if(cache.get(key) != sr)
				{
					// the entry was freed and removed meanwhile
					return null;
				}
				pe.hit();
				pe.incReferences();
			}
			return pe.getObject();
		}
		return null;
	}

	/**
	 * Checks whether the cache contains an entry 
	 * with the specified key 
	 * 
	 * @param key the cache key
	 * @return <code>true</code> if the key is in the cache,
	 *   <code>false</code> otherwise
	 */
	public boolean contains(String key)
	{
		if(key == null )
		{
			return false;
		}
		SoftReference<CacheEntry<T>> sr = cache.get(key);
		// Any key whose entry has been collected already returns false at this point, so the
		// removal branch below is never reached.
		if(sr == null || sr.get() == null)
		{
			return false;
		}
		
		if(sr != null && sr.get() == null)
		{
			// currently not available in the cache
			cache.remove(key);
			return false;
		}
		
		return true;
	}
	/**
	 * Invalidates the object which is
	 * linked to a concrete key.
	 * 
	 * @param key the cache key
	 * @return the removed object or {@code null} if it was not available
	 */
	public  T invalidateObject(String key)
	{
		if(key != null && cache.containsKey(key))
		{
			// remove is the atomic step. If two threads race after containsKey, only one gets the
			// entry and only one runs the cleaner.
			SoftReference<CacheEntry<T>> sr = cache.remove(key);
			if(sr == null)
			{
				return null;
			}
			CacheEntry<T> pe = sr.get();
			if(pe == null)
			{
				return null;
			}
			T object = pe.getObject();
			if(cleaner != null && object != null)
			{
				cleaner.cleanUpObject(object);
			}
			return object;
		}
		return null;
	}
	/**
	 * Immediately cleans up the contained objects.
	 *  
	 */
	public void cleanUp()
	{
		// Clearing the table does not invoke the cleaner or reset lastAccess.
		this.cache.clear();
	}
	/**
	 * Returns the size of the cache.
	 * 
	 * @return the size (number of elements)
	 */
	public int size()
	{
		return size(false);
	}
	/**
	 * Returns the number of elements in the cache.
	 * 
	 * @param deep whether to count only the entries whose objects
	 *   have not been reclaimed yet
	 * @return the size of the cache
	 */
	public int size(boolean deep)
	{
		if(!deep)
		{
			return cache.size();
		}
		int size = 0; 
		SoftReference<CacheEntry<T>> value;
		// Iterating Hashtable views requires holding the table's own lock.
		synchronized (cache)
		{
			Collection<SoftReference<CacheEntry<T>>> values = cache.values();
			Iterator<SoftReference<CacheEntry<T>>> it = values.iterator();
			while(it.hasNext())
			{
				value = it.next();
				if(value.get() != null)
				{
					size++;
				}
			}
		}
		return size;
	}
	
	/**
	 * A clone of the cache
	 * for the clean-up thread
	 * 
	 * @return a shallow copy of the cache
	 */
	@SuppressWarnings("unchecked")
	Hashtable<String,SoftReference<CacheEntry>> getCache()
	{
		// This is a shallow copy: the keys and SoftReferences are shared, and the raw type is for
		// use by the cleanup thread.
		return (Hashtable<String,SoftReference<CacheEntry>>)
		                                  cache.clone();
	}
	
	/**
	 * Gets the maximal object 
	 * usage interval (in milliseconds).
	 *
	 * @return the expiration interval
	 */
	public long getExpirationInterval()
	{
		return this.expirationInterval;
	}
	/**
	 * The last access to the cache
	 * 
	 * @return the last access date
	 */
	public long getLastAccess()
	{
		return this.lastAccess;
	}
	
	static
	{
		thread = CacheCleanUpThread.getInstance();
	}
}
