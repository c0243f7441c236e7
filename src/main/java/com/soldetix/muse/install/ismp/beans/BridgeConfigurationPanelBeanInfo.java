/*
 * Supplies JavaBeans introspection data for the bridge configuration wizard bean. The bean class
 * is found by dropping the "BeanInfo" suffix from this class's own name, and eight string
 * properties are described with explicitly named getters and setters. The property descriptor
 * array and the bean descriptor are each built on first request and cached in fields.
 * getBeanDescriptor depends on getPropertyDescriptors having resolved the bean class, and calls it
 * first when that has not happened yet.
 */
package com.soldetix.muse.install.ismp.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Extended information about the bridge configuration wizard bean.
 * @see BridgeConfigurationPanel
 */
public class BridgeConfigurationPanelBeanInfo extends SimpleBeanInfo {    
    
    /**
     * Cached bean descriptor, built once in getBeanDescriptor and returned unchanged on later
     * calls.
     */
    private BeanDescriptor bd = null;
    /**
     * Bean class derived from this class's name; it is assigned only in getPropertyDescriptors.
     */
    Class beanClass = null;
    /**
     * Cached descriptors; once this is non-null, getPropertyDescriptors returns this same array
     * without rebuilding it.
     */
    PropertyDescriptor[] pds = null;
    
    
    
    
    public BridgeConfigurationPanelBeanInfo() {
        super();
    }
    
    
    
    
    
    
    /**
     * Returns custom property descriptors.
     * @return     PropertyDescriptor array
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (pds != null)
            return pds;
        
        // Derives the bean class name by removing the suffix, e.g.
        // com.soldetix.muse.install.ismp.beans.BridgeConfigurationPanelBeanInfo becomes
        // com.soldetix.muse.install.ismp.beans.BridgeConfigurationPanel; a name without the suffix
        // leaves beanClass as it was.
        String beanClassStr = this.getClass().getName();
        if ( beanClassStr.endsWith("BeanInfo") )  {
            beanClassStr = beanClassStr.substring(0, beanClassStr.length()-"BeanInfo".length());
            try   {
                beanClass = Class.forName(beanClassStr);
            }  catch ( ClassNotFoundException e )    {
                // On this path beanClass keeps its previous value and the descriptors below are
                // still built with it.
                e.printStackTrace();
            }  // end catch
        }
        
        
        try
        {
            // Accessors are named explicitly, so each string must match a method on the panel; a
            // missing or mismatched method raises IntrospectionException and sends control to the
            // catch below.
            PropertyDescriptor _portDescr = new PropertyDescriptor("portDescr", beanClass,
            "getPortDescr", "setPortDescr");
            
            PropertyDescriptor _hostDescr = new PropertyDescriptor("hostDescr", beanClass,
            "getHostDescr", "setHostDescr");          
            
            
            
            PropertyDescriptor _ICEPortDescr = new PropertyDescriptor("ICEPortDescr", beanClass,
            "getICEPortDescr", "setICEPortDescr");        
            
            
            PropertyDescriptor _ICEHostDescr = new PropertyDescriptor("ICEHostDescr", beanClass,
            "getICEHostDescr", "setICEHostDescr"); 
            
            
            PropertyDescriptor _useSecureConnectionDescription = new PropertyDescriptor("useSecureConnectionDescription", beanClass,
            "getUseSecureConnectionDescription", "setUseSecureConnectionDescription"); 
            
            PropertyDescriptor _navigationManagerHostDescr = new PropertyDescriptor("navigationManagerHostDescr", beanClass,
                    "getNavigationManagerHostDescr", "setNavigationManagerHostDescr"); 
            
            PropertyDescriptor _navigationManagerPortDescr = new PropertyDescriptor("navigationManagerPortDescr", beanClass,
                    "getNavigationManagerPortDescr", "setNavigationManagerPortDescr"); 
            
            PropertyDescriptor _navigationManagerModeDescr = new PropertyDescriptor("navigationManagerModeDescr", beanClass,
                    "getNavigationManagerModeDescr", "setNavigationManagerModeDescr"); 
            
            
            
            
            // The array holds the same eight properties in the order they are created above.
            pds = new PropertyDescriptor[] {_portDescr, _hostDescr, _ICEPortDescr, _ICEHostDescr, _useSecureConnectionDescription, 
                    _navigationManagerHostDescr, _navigationManagerPortDescr, _navigationManagerModeDescr
                    
            };
            
            return pds;
        }
        catch (IntrospectionException ex)
        {
            ex.printStackTrace();
            // Nothing is cached on failure, so the next call tries again; a null result lets the
            // JavaBeans Introspector fall back to its own reflection-based analysis.
            return null;
        }   
        
    } // end getPropertyDescriptors()
    
    
    
    
    /**
     * A bean descriptor defines the general features of a bean, such as its class
     * type.<p>
     * @return    the bean descriptor for this class
     */
    public BeanDescriptor getBeanDescriptor()   {
        if (bd == null) {
            // SimpleBeanInfo's default implementation returns null, so the fallback below normally
            // builds the descriptor.
            bd = super.getBeanDescriptor();
            // if not set, create default bean descriptor
            if (bd == null) {
                // beanClass is filled only by getPropertyDescriptors, so that runs first if needed.
                if (beanClass == null)
                    getPropertyDescriptors();
                bd = new BeanDescriptor( beanClass );
            }
            // The details value is attached on first creation only, whichever way the descriptor
            // was obtained.
            bd.setValue("details", "This custom wizard bean edits configuration parameters.");
            
        }
        return bd;
    }  // end getBeanDescriptor
    
} // end BridgeConfigurationPanelBeanInfo
