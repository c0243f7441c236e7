package com.soldetix.ice.util.pool;

/**
 * Interface that is used in ObjectPool class for creating new Objects from the pool.
 * When an object is created is always leaved on the disposal of this factory (ObjectPool creates them only when is needed) 
 * <br><br>
 * Example: <br><br>
 * <code>
 * public  class XMLCreatorFactory implements ObjectFactory<XMLCreator>
 * {
 *     public XMLCreator newInstance()
 *     {
 *         return new XMLCreator();
 *     }
 * }
 * </code>
 * <br><br>
 * @param <T> the type of objects that needs to be created by this factory
 */
public interface ObjectFactory<T> 
{
	/**
	 * Method used to create a new instance of T type
	 * @return new T instance
	 */
    public T newInstance();
}
