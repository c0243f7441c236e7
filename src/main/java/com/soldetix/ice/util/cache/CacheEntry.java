package com.soldetix.ice.util.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal use
 * An entry contained into a cache
 * 
 *
 * @param <T>
 */
public class CacheEntry<T> 
{
	/**
	 * The cached object.
	 */
	private final T  object; 
	/**
	 * The number of current references to the entry
	 */
	private final AtomicLong references; 
	/**
	 * The date it was added
	 */
	private final long added;
	/**
	 * The last used date
	 */
	private volatile long lastAccessed; 
	
	/**
	 * The number of referencings of the object in the cache
	 */
	private final AtomicLong hits;
	
	CacheEntry(T object)
	{
		// Both counters start at zero, so a freshly added entry counts as unreferenced until the
		// first getObject call.
		this.references = new AtomicLong(0L);
		this.hits = new AtomicLong(0L);
		this.object = object;
		this.added = System.currentTimeMillis();
		// Age is measured from the time the entry was added until the first hit.
		this.lastAccessed = this.added;
	}
	/**
	 * Record the cache hit
	 */
	public void hit()
	{
		this.lastAccessed = System.currentTimeMillis();
	}
	
	/**
	 * Records a new reference to the object.
	 * Also increments the number of cache hits
	 */
	public void  incReferences()
	{
		this.references.incrementAndGet();
		this.hits.incrementAndGet();
	}
	/**
	 * Indicates the end of using
	 * the object in the cache
	 *  
	 * @return the remaining number of references
	 */
	public long decReferences()
	{
		// Nothing stops the count going below zero, and a negative count still reports
		// isReferenced() as true.
		return this.references.decrementAndGet();
	}
	/**
	 * 
	 * @return is the entry currently referenced
	 */
	public boolean isReferenced()
	{
		// The test is "not zero" rather than "greater than zero".
		return (this.references.get() != 0L);
	}
	/**
	 * Gets the cached object .
	 *  
	 * @return the cached object
	 */
	public T getObject()
	{
		return this.object;
	}
	
	/**
	 * 
	 * @return the last access to the object in the pool
	 */
	public long getLastAccessed()
	{
		return this.lastAccessed;
	}
	
}
