/*
 * Creates key objects from a class name by reflection, using Class.forName or a supplied class
 * loader and the class's no-argument constructor. Each reflective failure it catches is rethrown
 * as ICEInvalidKeyException with the original message in square brackets, so callers handle one
 * exception type. A ClassCastException is among them, raised when the named class is not an
 * ICEKey.
 */
package com.soldetix.ice.util.data.key;

public class ICEKeyFactory
{
    public static ICEKey makeKey(String className) throws ICEInvalidKeyException
    {
        // A null name is rejected here rather than reaching Class.forName, which would throw
        // NullPointerException.
        if(className == null) throw new ICEInvalidKeyException("Null key names not allowed.");     
        
        try
        {                      
            // Class.forName resolves through this factory's own class loader and initializes the
            // class, so static initializers run at this point.
            Class classForName = Class.forName(className);
            Object newInstance = classForName.newInstance();
            return (ICEKey)newInstance;
        }
        
        catch(LinkageError e)
        {
            // LinkageError includes NoClassDefFoundError and failed static initialization; both
            // are reported with the same "Class not found" text.
            throw new ICEInvalidKeyException("Class not found: [" + e.getMessage() + "]");
        }
        
        catch(ClassNotFoundException e)
        {
            throw new ICEInvalidKeyException("Class not found: [" + e.getMessage() + "]");
        }
                
        catch(IllegalAccessException e)
        {
            throw new ICEInvalidKeyException("Illegal access: [" + e.getMessage() + "]");
        }
                
        catch(InstantiationException e)
        {
            throw new ICEInvalidKeyException("Instantiation exception: [" + e.getMessage() + "]");
        }
                
        catch(ClassCastException e)
        {
            throw new ICEInvalidKeyException("Class cast exception: [" + e.getMessage() + "]");
        }    
    }
    
    public static ICEKey makeKey(ClassLoader classLoader, String className) throws ICEInvalidKeyException
    {
        if(className == null) throw new ICEInvalidKeyException("Null key names not allowed.");     
        // A null loader falls back to the one-argument form, so makeKey(null, name) behaves like
        // makeKey(name).
        if (classLoader == null) return makeKey(className);
        
        try
        {                      
            // loadClass does not initialize the class; static initializers run at newInstance
            // below, and a failure there is still caught as LinkageError.
            Class loadedClass = classLoader.loadClass(className);
            Object newInstance = loadedClass.newInstance();
            return (ICEKey)newInstance;
        }
        
        catch(LinkageError e)
        {
            throw new ICEInvalidKeyException("Class not found: [" + e.getMessage() + "]");
        }
        
        catch(ClassNotFoundException e)
        {
            throw new ICEInvalidKeyException("Class not found: [" + e.getMessage() + "]");
        }
                
        catch(IllegalAccessException e)
        {
            throw new ICEInvalidKeyException("Illegal access: [" + e.getMessage() + "]");
        }
                
        catch(InstantiationException e)
        {
            throw new ICEInvalidKeyException("Instantiation exception: [" + e.getMessage() + "]");
        }
                
        catch(ClassCastException e)
        {
            throw new ICEInvalidKeyException("Class cast exception: [" + e.getMessage() + "]");
        }    
    }
    
}
