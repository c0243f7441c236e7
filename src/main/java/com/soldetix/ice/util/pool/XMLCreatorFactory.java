package com.soldetix.ice.util.pool;

/**
 * Factory for creating XMLCreator objects (objects of the simple wrapper class over the Java XML utilities)
 */
public class XMLCreatorFactory implements ObjectFactory<XMLCreator>
{
	/**
	 * Each call builds a non-validating XMLCreator with its own factory and builder.
	 */
	public XMLCreator newInstance()
	{
		return new XMLCreator();
	}
}
