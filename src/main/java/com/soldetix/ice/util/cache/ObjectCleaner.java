package com.soldetix.ice.util.cache;

/**
 * An interface which different cache 
 * clients can use to specify a specific
 * operation which has to be performed
 * on the object before it is destroyed
 * in a cache.
 * 
 *
 */
public interface ObjectCleaner
{
	/**
	 * A specific clean up operation
	 *  
	 * @param object the object to clean up
	 */
	public void cleanUpObject(Object object);
}
