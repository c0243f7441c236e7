package com.soldetix.ice.interpreter;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Context Stack.
 */



public class ICEContextsStack 
{
   /**
    * Each entry maps a variable id to its index in variables; the innermost scope is on top and a
    * scope's number is its 1-based depth.
    */
   private Stack   contexts;         // declared script variables contexts
   /**
    * Values of every scope share one flat stack, so a slot index stays valid until its scope is
    * popped.
    */
   private Stack   variables;        // declared script variables
   /**
    * Parallel to variables: entry i holds the depth of the scope that declared slot i, which tells
    * popContext how many slots to drop.
    */
   private Stack   numbers;          // script variables contexts numbers
   private ClassLoader classLoader = null;   
   
   
   /**
    * Default constructor.
    */
   public ICEContextsStack()
   {
     contexts  = new Stack();
     variables = new Stack();
     numbers   = new Stack();
   }
   
   /**
    * Creates a new object from a class with no arguments of the constructor.
    *
    * @param className the name of the class.
    * @return the new object.
    * @exception ICEScriptException if cannot create the new object.
    */
   public Object createObject(String className) throws ICEScriptException
   {
     Object       object=null;
     try
     {
       Class classDefinition = null;
       if (classLoader == null)
          classDefinition = Class.forName(className);
       else
          classDefinition = classLoader.loadClass(className);
          
       // Needs a public no-argument constructor; the class is loaded through classLoader when one
       // is set, otherwise through Class.forName.
       object = classDefinition.newInstance();
       return object;
     }
     catch (InstantiationException e)
     {
        throw new ICEScriptException(e.getMessage(), e);
     }
     catch (IllegalAccessException e)
     {
        throw new ICEScriptException(e.getMessage(), e);
     }
     catch (ClassNotFoundException e)
     {
        throw new ICEScriptException(e.getMessage(), e);
     } catch (java.lang.Error e)
     {
        throw new ICEScriptException(e.getMessage(), e);
     }
   }
   
   
        public void setClassLoader(ClassLoader classLoader)
        {
           this.classLoader = classLoader;
        }
        
   
   /**    
    * Creates a new object from a class with specified arguments of the constructor.
    *
    * @param className the name of the class.
    * @param args      the arguments of the constructor.
    * @return the new object.
    * @exception ICEScriptException if cannot create the new object.
    */
   public Object createObject(String className, Object args[]) throws ICEScriptException
   {
     try
     {
       Class classDefinition = null;
       if (classLoader == null)
          classDefinition = Class.forName(className);
       else
          classDefinition = classLoader.loadClass(className);
          
       
       // Only public constructors are tried, in the order reflection returns them; the first one
       // whose parameter count matches and that accepts the arguments wins.
       Constructor theConstructors[] = classDefinition.getConstructors(); 
       for (int i=0; i<theConstructors.length; i++)
       {
         Class parameterTypes[] = theConstructors[i].getParameterTypes();
         // A null args throws NullPointerException here, and nothing catches it.
         if (parameterTypes.length == args.length)
         {
           try
           {
             // A constructor that rejects the argument types or throws is skipped silently, so the
             // real cause is lost and only the "No such constructor" message is thrown.
             return theConstructors[i].newInstance(args);
           } 
           catch (Exception e){}
         }
       } // for
     } 
     catch (ClassNotFoundException e)
     {
        throw new ICEScriptException(e.getMessage(), e);
     } catch (java.lang.Error e)
     {
        throw new ICEScriptException(e.getMessage(), e);
     }
     throw new ICEScriptException("Cannot create object. No such constructor.", null);
   }
   
   
   /**
    * Create a script object.
    *
    * @param type the object's type.
    * @return the new object.
    * @exception ICEScriptException if cannot create the new object.
    */      
   public Object createScriptObject(String type) throws ICEScriptException
   {
     // The built-in script types start as zero, empty string, false and an empty Vector; any other
     // name is taken as a Java class name.
     if (type.equals("INTEGER"))
        return new Integer(0);

     if (type.equals("STRING"))
        return new String();

     if (type.equals("BOOLEAN"))
        return new Boolean(false);

     if (type.equals("COLLECTION"))
        return new Vector();
        
     return createObject(type);
   }
   
   /**
    * Create a script object.
    *
    * @param type the object's type.
    * @param args the arguments of the object's constructor.
    * @return the new object.
    * @exception ICEScriptException if cannot create the new object.
    */ 
   public Object createScriptObject(String type, Object args[]) throws ICEScriptException
   {
     // Built-in names are mapped to their Java classes so that the argument constructor search
     // applies to them too.
     if (type.equals("INTEGER"))
      type = "java.lang.Integer";
     else
      if (type.equals("STRING"))
       type = "java.lang.String";
     else
      if (type.equals("BOOLEAN"))
       type = "java.lang.Boolean";
     else
      if (type.equals("COLLECTION"))
       type = "java.util.Vector";
      
     return createObject(type, args);
   }
   
   /**
    * Create an execution context.
    */
   public void pushNewContext()
   {
     contexts.push(new Hashtable());
   }
   
   /**
    * End an execution context.
    */
   public void popContext()
   {
     // The size before popping equals the depth of the scope being closed, which is the number
     // stored in numbers for its variables.
     int      currentContextNumber = contexts.size();

     if (currentContextNumber<1) 
      return;
     
     contexts.pop();
     if (numbers.size() > 0)
     {
       Integer  number = (Integer)numbers.peek();

       // Variables are pushed in scope order, so the ones owned by the closing scope are the top
       // entries that carry its depth. For example, with numbers [1,1,2,2] and depth 2 the last
       // two slots are removed.
       while (currentContextNumber == number.intValue())
       {
         numbers.pop();
         variables.pop();
         if (numbers.size()<1)
          return;
         number = (Integer)numbers.peek();
       }
     }
   }
   
   
   /**
    * Add a new script variable.
    *
    * @param id        the ID of the new variable.
    * @param type      the type of the new variable.
    * @exception ICEScriptException if the variable already exists or it cannot be declared.
    */
   public void addScriptVariable(String id, String type) throws ICEScriptException
   {
     Integer  contextNumber;
   
     
     // Declaring with no open scope creates the outermost scope implicitly.
     if (contexts.size() == 0)
      pushNewContext();

     Hashtable   context  = (Hashtable)contexts.peek();
     // Only the innermost scope is checked, so an inner declaration may shadow an outer one with
     // the same id.
     if (context.containsKey(id))
      throw new ICEScriptException("Variable "+id+" already declared.", null);
      
     contextNumber = new Integer(contexts.size());
     // The object is created before anything is pushed, so a failed creation leaves all three
     // stacks unchanged.
     variables.push( createScriptObject(type) );
     numbers.push( contextNumber );
     // Records the slot index; it stays valid because slots below it are removed only when this
     // scope or an outer one is closed.
     context.put(id, new Integer(variables.size()-1) );
   }
   
   
   /**
    * Add a new reference.
    *
    * @param id        the ID of the new variable.
    * @param type      the type of the new variable.
    * @param value     the value of the new variable.
    * @exception ICEScriptException if the variable already exists or it cannot be declared.
    */
   public void addReference(String id, String type, Object value) throws ICEScriptException
   {
     Integer  contextNumber;
   
     
     if (contexts.size() == 0)
      pushNewContext();

     Hashtable   context  = (Hashtable)contexts.peek();
     if (context.containsKey(id))
      throw new ICEScriptException("Variable "+id+" already declared.", null);
      
     contextNumber = new Integer(contexts.size());
     // The given object is stored as is, with no copy and no check against type.
     variables.push(value);
     numbers.push( contextNumber );
     context.put(id, new Integer(variables.size()-1) );
   }
   
   /**
    * Add a new script variable.
    *
    * @param id        the ID of the new variable.
    * @param type      the type of the new variable.
    * @param args	 the arguments of the constructor
    * @exception ICEScriptException if the variable already exists or it cannot be initialized.
    */
   public void addScriptVariable(String id, String type, Object args[]) throws ICEScriptException
   {
     Integer    contextNumber;
     
     // With no arguments the no-argument constructor or built-in default is used.
     if ((args == null) || (args.length == 0))
       addScriptVariable(id,type);
     else
     {
       if (contexts.size() == 0)
        pushNewContext();

       Hashtable   context  = (Hashtable)contexts.peek();

       if (context.containsKey(id))
	throw new ICEScriptException("Variable "+id+" already declared.", null);

       contextNumber = new Integer(contexts.size());
       variables.push( createScriptObject(type, args)) ;
       numbers.push( contextNumber );
       context.put(id, new Integer(variables.size()-1) );		
     }
   }
   
   
   /**
    * Check if script variable exists.
    *
    * @param id        the ID of the variable.
    * @return true if variable exists or false otherwise.
    */
   public boolean containsScriptVariable(String id)
   {
     for (Enumeration e = contexts.elements() ; e.hasMoreElements() ;) 
     {
       Hashtable   context = (Hashtable)e.nextElement();
       if (context.containsKey(id))
        return true;
     }
     return false;
   }
   
   /**
    * Return a script variable.
    *
    * @param id        the ID of the variable.
    * @return the value of the variable.
    * @exception ICEScriptException if the variable is not declared.
    */
   public Object getScriptVariable(String id) throws ICEScriptException
   {
     int      k = contexts.size();
     
     // Scans from the innermost scope outward, so the nearest declaration wins over shadowed ones.
     while (k-- > 0)
     {
       Hashtable   context = (Hashtable)contexts.elementAt(k);
       if (context.containsKey(id))
        return variables.elementAt((Integer)context.get(id));
     }
     throw new ICEScriptException("Variable "+id+" not declared.", null);
   }
   
   /**
    * Update the value of a script variable.
    *
    * @param id        the ID of the variable.
    * @param variable  the new value.
    * @exception ICEScriptException if the variable is not declared.
    */
   public void updateScriptVariable(String id, Object variable) throws ICEScriptException
   {
     int      k = contexts.size();
     
     while (k-- > 0)
     {
       Hashtable   context = (Hashtable)contexts.elementAt(k);
       if (context.containsKey(id))
       {
         // Replaces the stored object in its slot, so every alias that points at that slot sees
         // the new value.
         variables.setElementAt(variable,(Integer)context.get(id));
         return;
       }
     }
     throw new ICEScriptException("Variable "+id+" not declared.", null);
   }
   
   /**
    *
    * Add a reference to an existing script variable.
    *
    * @param id        the new ID of the script variable.
    * @param variableID the old ID of the variable.
    * @exception ICEScriptException if <tt>variableID</tt> is not declared or 
    * <tt>id</tt> is already declared.
    */
   
   public void addScriptVariableReference(String id, String variableID) throws ICEScriptException
   {
     if (contexts.size() == 0)
      throw new ICEScriptException("No context declared.", null);
      
     Hashtable   context  = (Hashtable)contexts.peek();
     if (context.containsKey(id))
      throw new ICEScriptException("Variable "+id+" already declared.", null);
      
     int      k = contexts.size();
     
     while (k-- > 0)
     {
       Hashtable   kContext = (Hashtable)contexts.elementAt(k);
       if (kContext.containsKey(variableID))
       {
         // The alias shares the original slot and pushes nothing onto variables, so popping its
         // scope removes only the name, not the value.
         context.put(id,kContext.get(variableID));
         return;
       }
     }
     throw new ICEScriptException("Variable "+variableID+" not declared.", null);
   }
   
   /**
    *
    * Return the current context number.
    *
    * @return the current context number.
    */
   
   public int getCurrentContextNumber()
   {
     return contexts.size();
   }
   
   /**
    * 
    * Release the contexts above the <tt>contextNumber</tt> context.
    *
    * @param contextNumber the context number.
    */
   public void releaseUpperContexts(int contextNumber)
   { 
     // Pops until only contextNumber scopes remain; if contextNumber is at least the current
     // depth, nothing is popped.
     int k = contexts.size() - contextNumber;
     while (k-- > 0)
      popContext();
   }
}
