/*
 * Keeps one process-wide registry of product configurators and routes configuration change notices
 * between them. Configurators are built on demand from their class and stored under both the class
 * and their product id. Each configurator registers, per generator id, the property names it
 * listens for; configurationChanged and getChangeObjections call every listener for that generator
 * and name and gather all failures into one ConfigurationException.
 * getConfigurationManager(String) must run first, since the no-argument form only returns what it
 * created.
 */
package com.soldetix.muse.install.configurations;

import com.soldetix.ice.util.serial.ICESerialNumber;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class handles the configuration of Muse products.
 * 
 */
public class ConfigurationManager
{

    private static ConfigurationManager configurationManager = null;
    /**
     * One table per generator id, mapping a property name to the list of configurators listening
     * for it; the array index is the generator id.
     */
    private Hashtable[] productsChanges = null;
    private Hashtable configurators = new Hashtable();

    public String muse_home = null;
    
    /**
     * A cached configurator is returned as is; otherwise the class needs a public constructor
     * taking the home path string.
     */
    public ProductConfigurator getProductConfigurator(Class configurator) throws ConfigurationException
    {
        ProductConfigurator productConfigurator = (ProductConfigurator)configurators.get(configurator);
        if (productConfigurator==null)
        try
        {
            Constructor constr = configurator.getConstructor(new Class[] {String.class});
            productConfigurator = (ProductConfigurator)constr.newInstance( new Object[]{muse_home} );
            configurators.put(configurator, productConfigurator);
            if(productConfigurator.getMuseProductToConfigure()==-1)
            {
            }                        
            // Storing it under its product id too is what lets getProductConfigurator(int) and
            // ChangeObjection.resolve find it.
            configurators.put( new Integer(productConfigurator.getMuseProductToConfigure()), productConfigurator );
        }
        catch (Exception e)
        {
            // A ConfigurationException is rethrown unchanged; any other failure is wrapped with
            // the class name.
            if(e instanceof ConfigurationException)
                throw (ConfigurationException)e;
            throw new ConfigurationException("Cannot instantiate Product Configurator: " + configurator.getName(), e);
        }
        return productConfigurator;
    }

    /**
     * Returns null until a configurator with that id has been created through the Class overload.
     */
    public ProductConfigurator getProductConfigurator(int configuratorID)
    {
        return (ProductConfigurator)configurators.get(new Integer(configuratorID));
    }
    
    public static ConfigurationManager getConfigurationManager()
    {
        return configurationManager;
    }
    
    /**
     * Only the first call creates the manager, so its home path is kept and paths passed later are
     * ignored.
     */
    public static ConfigurationManager getConfigurationManager(String muse_home)
    {
    	if(configurationManager==null)
    	{
    		configurationManager = new ConfigurationManager(muse_home);
    	}
    	return configurationManager;
    }

    private ConfigurationManager(String muse_home)
    {
        this.muse_home = muse_home;
        // Sized by the feature count, so every generator id passed to the methods below must be
        // from 0 to that count minus one, or array indexing fails.
        productsChanges = new Hashtable[ICESerialNumber.features.length];
        for( int i=0; i<ICESerialNumber.features.length; i++)
        {
            productsChanges[i] = new Hashtable();
        }
    }

    /**
     * A configurator registered twice for one name is listed twice and so notified twice;
     * registration order is notification order.
     */
    public void registerConfigurationChangeListener(ProductConfigurator configurator, int generator, String[] configurationItemChanged)
    {
        Hashtable changes = productsChanges[generator];
        for( int i=0; i<configurationItemChanged.length; i++)
        {
            ArrayList changeListeners = (ArrayList)changes.get( configurationItemChanged[i] );
            if( changeListeners==null )
            {
                changeListeners = new ArrayList();
                changes.put( configurationItemChanged[i], changeListeners );
            }
            changeListeners.add(configurator);
        }
    }


    public void configurationChanged(int generator, String propertyName) throws ConfigurationException
    {
        Hashtable changes = productsChanges[generator];
        ArrayList changeListeners = (ArrayList)changes.get(propertyName);
        if( changeListeners!=null )
        {
            int arrLen = changeListeners.size();
            ConfigurationException exp = null;
            // A failing listener does not stop the loop: the first failure becomes the cause of a
            // new exception and later ones are added to it, so failures in listeners 1 and 3 of 3
            // give one exception with two sources.
            for(int i=0; i<arrLen; i++ )
            {
                ProductConfigurator configurator = (ProductConfigurator)changeListeners.get(i);
                try
                {
                    configurator.configurationChanged(generator, propertyName);
                }
                catch(ConfigurationException e)
                {
                    if( exp==null )
                    exp = new ConfigurationException("Cannot propagate configuration changes", e);
                    else
                    {
                        exp.addSourceException(e);
                    }
                }
            }
            if( exp!=null )
            {
                throw exp;
            }
        }
    }

    public ChangeObjection[] getChangeObjections(int generator, String propertyName) throws ConfigurationException
    {
        ChangeObjection[] changeObj = null;
        ArrayList changeObjections = new ArrayList();

        Hashtable changes = productsChanges[generator];
        ArrayList changeListeners = (ArrayList)changes.get(propertyName);
        ConfigurationException exp = null;
        if( changeListeners!=null )
        {
            int arrLen = changeListeners.size();
            for(int i=0; i<arrLen; i++ )
            {
                ProductConfigurator configurator = (ProductConfigurator)changeListeners.get(i);
                ChangeObjection[] objections = null;
                try
                {
                    objections = configurator.getChangeObjections(generator, propertyName);
                }
                catch(ConfigurationException e)
                {
                    if( exp==null )
                    exp = new ConfigurationException("Cannot propagate configuration changes", e);
                    else
                    {
                        exp.addSourceException(e);
                    }
                }
                if(objections!=null)
                for(int j=0; j<objections.length; j++)
                {
                    changeObjections.add(objections[j]);
                }
            }
        }

        // If any listener threw, the objections gathered from the others are dropped and only the
        // combined exception reaches the caller.
        if( exp!=null )
        {
            throw exp;
        }

        // With no listeners or no objections this yields an empty array rather than null.
        changeObj = (ChangeObjection[])changeObjections.toArray( new ChangeObjection[changeObjections.size()] );
        return changeObj;
    }

}
