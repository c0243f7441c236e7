package com.soldetix.ice.util.configuration;

/** 
 * Factory that produces ICEConfiguration instances.
 * It creates a class instance of the current implemented configuration
 * based on the proper iml subclass of the ICEConfiguration class.
 * @see com.soldetix.ice.util.configuration.ICEConfiguration
 */

public class ICEConfigurationFactory {
    
    /**
     * This method creates an <CODE>ICEConfiguration</CODE> instance of a generic Java class corresponding to the 
     * generic xml configration file (<CODE>ICEXmlConfiguration</CODE>).
     * 
     * @return ICEConfiguration instance
     */
    public static ICEConfiguration makeConfiguration()
      throws ClassNotFoundException, IllegalAccessException, 
                   InstantiationException, ClassCastException {

        // The default implementation is loaded by name, so this factory has no compile-time
        // dependency on the XML class.
        String className = "com.soldetix.ice.util.configuration.ICEXmlConfiguration";
        Class cl;
        Object obj;
        try {
            cl = Class.forName(className);
            // newInstance needs a public no-argument constructor; a failure to load or link the
            // class is reported as ClassNotFoundException.
            obj = cl.newInstance();

        } catch(java.lang.LinkageError e) {
            throw new ClassNotFoundException(className);
        }
        // A loaded class that is not an ICEConfiguration fails here with ClassCastException, after
        // an instance has already been created.
        return (ICEConfiguration)obj;
    }


    /**
     * This method creates an <CODE>ICEConfiguration</CODE> instance of a class given by the <CODE>className</CODE> argument
     * 
     * @param className the pathname of the ICEConfiguration instance
     * @return ICEConfiguration instance
     */
    public static ICEConfiguration makeConfiguration(String className)
      throws ClassNotFoundException, IllegalAccessException, 
                   InstantiationException, ClassCastException {

        Class cl;
        Object obj;
        try {
            // className must be a fully qualified name that the loader of this class can see.
            cl = Class.forName(className);
            obj = cl.newInstance();

        } catch(java.lang.LinkageError e) {
            throw new ClassNotFoundException(className);
        }
        return (ICEConfiguration)obj;
    }
}
