/*
 * Holds one object reference, which may be null, and returns it unchanged through a final getter.
 */
package com.soldetix.ice.util.data.resolver;

public class ICEResolverObjectWrapper
{
	
	private Object object = null;
	
	public ICEResolverObjectWrapper(Object objectToWrap)
	{
		object = objectToWrap;
	}
	
	
	public final Object getObject()
	{
		return object;
	}
}
