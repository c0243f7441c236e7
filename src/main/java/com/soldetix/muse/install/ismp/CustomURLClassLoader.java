package com.soldetix.muse.install.ismp;

import java.net.URL;
import java.net.URLClassLoader;

public class CustomURLClassLoader extends URLClassLoader
{
   /**
    * Caches the parent loader so loadClassTopDown can tell whether delegation upward is possible.
    */
   public CustomURLClassLoader(URL[] url)
   {
      super(url);
      parent = getParent();
   }

   /**
    * Appends a URL only if it is not already on the search path, so repeated calls with the same
    * URL leave the path unchanged. URL.equals may resolve host names, so comparison can block on
    * network lookups.
    */
   public void addURL(URL url)
   {
      URL urls[] = super.getURLs();
      boolean found = false;
      int i = 0;
      while( i < urls.length && !found)
      {
         if( urls[i].equals(url))
         {
           found = true;
         }
         i++;
      }
      if( found) return;
      super.addURL(url);
   }

   private ClassLoader parent = null;

   /** Loads the class with the specified binary name using the child class
    *  loader and then parent class loaders (top-down hierarchy method).
    *  @param name the binary name of the class
    *  @return the resulting <tt>Class</tt> object
    *  @exception ClassNotFoundException if the class was not found
    */
   public synchronized Class loadClassTopDown(String name) throws ClassNotFoundException
   {
      Class c = findLoadedClass(name);
      if (c == null)
      {
         // If still not found, then invoke findClass(in this class)
         // in order to find the class.
         try
         {
            c = findClass(name);
         }
         catch (ClassNotFoundException e)
         {
            // fail to load the class from this classloader
         }

         if (c == null)
         {
            // Call super classLoader
            if( parent != null )
            {
              // This delegates through the standard loadClass, which asks the parent first and
              // then this loader again, so a class missing everywhere raises
              // ClassNotFoundException here.
              c = super.loadClass(name);
            }
         }
      }
      return c;
   }
}
