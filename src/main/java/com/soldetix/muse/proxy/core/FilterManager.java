package com.soldetix.muse.proxy.core;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.filter.FilterDefinition;
import com.soldetix.muse.proxy.filter.Filters;
import com.soldetix.muse.proxy.filter.prefs.FilterPrefs;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.catalina.LifecycleException;

/**
 * Manages the MuseProxy Filters and does the loading of the Filters classes.
 *
 * @see com.soldetix.muse.proxy.core.FilterFactory
 * @see com.soldetix.muse.proxy.core.Filter
 */
public class FilterManager
{
    private URL[] mnmClassPathURLs = new URL[0];

    ICEClassLoader mnmClassLoader = null;
    boolean configured = false;

    /**
     * Replaced as a whole array, never changed in place. Readers copy the reference once into a
     * local and iterate that snapshot, so they never see a half-built list.
     */
    private volatile FilterDefinition[] supportedFiltersDefinitions = new FilterDefinition[0];
    /**
     * Same rule as for the definitions: a new array is built and assigned in one step. Readers
     * take one snapshot and do not read the field again.
     */
    private volatile FilterFactory[] enabledFilters = new FilterFactory[0];
    private HashMap<String, FilterPrefs> filterPrefs = new HashMap<String, FilterPrefs>();

    private Filters filters = null;

    private Object lock = new Object(); //<-- used for synchronizing the access to the class loader and the filter state

    //////////////////////////////////////////////////////////////////////////////////

    /**
     *  Constructor.
     */
    public FilterManager()
    {
        try
        {
            // ${MUSE_HOME} is resolved when the manager is built. A later change to that variable
            // does not move the class path.
            mnmClassPathURLs = new URL[] {
                                             new URL(ICEConfiguration.resolveVariables( "file:${MUSE_HOME}/proxy/lib/museproxyfilters.jar")),
                                             new URL(ICEConfiguration.resolveVariables( "file:${MUSE_HOME}/proxy/lib/mnm.jar"))
                                         };
        }
        catch (MalformedURLException e)
        {
            // On a malformed URL the class path stays the empty array, so the ICE loader has no
            // jars and only Class.forName can find filters.
            MuseProxy.log(ICELog.WARNING, this, "Invalid URL: " + e.getMessage());
        }

        //if the Filters are declared in the MuseProxy options, read the filter definitions from there
        getSettingsFromRequestHandlersGeneralOptions();

        MuseProxy.log(ICELog.NOTICE, this, "Enabling the " + Constants.getProperty("PLATFORM_ID")  + " Navigation Manager filters.");

        // The loader must exist before createFilters, because the fallback load uses it without a
        // null check.
        setClassLoader();

        createFilters();

    }//end public FilterManager()

    //////////////////////////////////////////////////////////////////////////////

    /**
     *  This method enables the MuseProxy Filters. All the Filters
     *  marked as enabled are loaded and initialized.<br>
     *  The Filters must implement
     *  com.soldetix.muse.proxy.core.FilterFactory.
     */
    private  void enableMuseProxyFilters()
    {
        setClassLoader();

        List<FilterFactory> tmpEnabledFiltersList = new ArrayList<FilterFactory>();

        List<FilterDefinition> allSupportedFilterDefinitions = new ArrayList<FilterDefinition>();

        // Take one snapshot of the volatile field. Every later step works on this copy, so a
        // concurrent reassignment cannot mix two versions of the definitions.
        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON allSupportedFilterDefinitions LIST and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions )
        {
            allSupportedFilterDefinitions.add( currentSupportedFiltersDefinition );
        }

        //for each supported FilterDefinition of the supportedFiltersDefinitions array...
        for( FilterDefinition currentFilterDefinition : allSupportedFilterDefinitions )
        {
            if(currentFilterDefinition.isEnabled() == false)
            {
                continue;
            }

            String filterName = currentFilterDefinition.getName();
            String filterClassName = currentFilterDefinition.getClassName();
            String filterConfigurationFile = currentFilterDefinition.getConfigurationFileName();

            try
            {
                //create a new instance of the filter...
                Object supposedFilterFactory = null;

                // The filter class is looked up first through the normal class path. Only if that
                // throws anything does it fall back to the ICE class loader. So a class present in
                // both places always comes from the normal class path.
                try
                {
                    //try to load the supposed filter using the MuseProxy class loader
                    supposedFilterFactory = Class.forName(filterClassName).newInstance();
                }
                catch (Throwable th)
                {
                    //if this fails, we will load it using the ICEClassLoader
                    synchronized( lock )
                    {
                        // The loader is read and used under the lock because setClassLoader may
                        // stop and replace it at the same time.
                        supposedFilterFactory = mnmClassLoader.loadClass(filterClassName).newInstance();
                    }
                }

                //verify that the new instance is a legal Filter...
                if(supposedFilterFactory != null && supposedFilterFactory instanceof FilterFactory)
                {
                    FilterFactory filterFactory = (FilterFactory) supposedFilterFactory;

                    //set this FilterManager as the FilterManager of that FilterFactory
                    filterFactory.setManager(this);

                    //if we already have a Prefs for this filter, we will add it to the FilterFactory
                    FilterPrefs prefs = filterPrefs.get(filterName);

                    //if we don't have a Prefs for this Filter...
                    if(prefs == null)
                    {
                        //create one for it
                        prefs = FilterPrefs.createFilterPrefs(filterName);

                        // CONFIGURATION_FILE is set only when the Prefs are first created. A later
                        // change to the definition's file name does not reach Prefs that already
                        // exist.
                        if(filterConfigurationFile != null)
                        {
                            prefs.put( "CONFIGURATION_FILE", filterConfigurationFile );
                        }

                        //and put it in the filterPrefs map
                        filterPrefs.put(filterName, prefs);
                    }

                    filterFactory.setPrefs(prefs);

                    //if the initialized flag is not set to true...
                    if (!prefs.isInitialized())
                    {
                        prefs.setInitialized( true );
                    }

                    //if we have a valid Factory, add it to the enabled filters list
                    tmpEnabledFiltersList.add(filterFactory);
                }
                else
                {
                    MuseProxy.log(ICELog.WARNING, this, "WARNING: Can't load " + filterClassName + ": It does not implement the FilterFactory interface");
                }

            }//end try
            catch(Exception e)
            {
                //on exception, a FilterFactory will not be created for that FilterDefinition
                MuseProxy.log(ICELog.ERROR, this, "WARNING: Can't load "
                                                             + filterClassName + ": " + e + ". You may need to restart "
                                                             + Constants.getProperty("PRODUCT_ID")
                                                             + " with a different CLASSPATH.");
            }

        }//end for each filter definition

        //replace the current enabledFilters array with a new array created from the enabledFilters list
        synchronized( lock )
        {
            // Publish the new list in one assignment. A definition whose class failed to load, or
            // that is not a FilterFactory, is simply absent rather than stopping the others.
            enabledFilters = tmpEnabledFiltersList.toArray(new FilterFactory[tmpEnabledFiltersList.size()]);
        }

    }//end private  void enableMuseProxyFilters()

    //////////////////////////////////////////////////////////////////////////////

    private void setClassLoader()
    {
        //create the class loader if it is necessary
        // and stop the old loader if it was modified
        synchronized( lock )
        {
            // The loader is rebuilt on first use, and again whenever its jars report a change.
            // Clearing configured below makes the next resetFilters call run createFilters again
            // against the new loader.
            if( mnmClassLoader == null || mnmClassLoader.modified() )
            {
                try
                {
                    //try to stop the mnmClassLoader
                    if (mnmClassLoader != null)
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "Stopping the class loader for " + Constants.getProperty("PLATFORM_ID")  + " Navigation Manager.");
                        // The old loader is stopped before the new one is built. A
                        // LifecycleException here is ignored so that a new loader is still
                        // created.
                        mnmClassLoader.stop();
                        mnmClassLoader = null;
                    }
                }
                catch( LifecycleException e ){ }

                //reset the configured flag
                configured = false;
                System.gc();

                MuseProxy.log(ICELog.NOTICE, this, "Creating the class loader for " + Constants.getProperty("PLATFORM_ID")  + " Navigation Manager.");
                String tmpDir = MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
                File tempFile = null;

                // A missing or empty TEMPORARY_DIRECTORY option leaves tempFile null.
                if(tmpDir != null && tmpDir.length() > 0 )
                {
                    tempFile = new File( tmpDir );
                }

                // Only an absolute directory is passed to the loader. A relative path falls
                // through to the constructor without a temp directory.
                if(tempFile != null && tempFile.isAbsolute())
                {
                    mnmClassLoader = new ICEClassLoader( mnmClassPathURLs, null, this.getClass().getClassLoader(), tempFile);
                }
                else
                {
                    // Both constructors use this class's loader as the parent, so classes visible
                    // to the proxy stay visible to the filters.
                    mnmClassLoader = new ICEClassLoader( mnmClassPathURLs,  this.getClass().getClassLoader());
                }

                //get the version of MNM
                try
                {
                    // The version is only logged. An IOException or an empty version does not stop
                    // the loader from being used.
                    String version = MuseProxyServerUtils.getMNMVersion(mnmClassLoader);
                    if(version != null && version.length() > 0)
                    {
                        MuseProxy.log(ICELog.NOTICE, this, "Loaded the version " + version + " of " + Constants.getProperty("PLATFORM_ID") + " Navigation Manager component.");
                    }
                }
                catch( IOException e ){ }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the ICEClassLoader for this FilterManager
     * @return the ICEClassLoader for this FilterManager
     */
    public ICEClassLoader getClassLoader()
    {
        synchronized( lock )
        {
            // A reload check is done only when a loader already exists. Before the first creation this
            // returns null.
            if( mnmClassLoader != null )
            {
                setClassLoader();
            }

            return mnmClassLoader;
        }
    }//end public ICEClassLoader getClassLoader()

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Checks if the specified Filter is enabled
     *
     * @param filterName the FilterName
     * @return true if the specified Filter is enabled
     */
    public boolean isEnabled(String filterName)
    {
        boolean result = false;

        FilterFactory[] lastEnabledFilters = enabledFilters;// NO MORE ADDITIONS ON lastEnabledFilters ARRAY and don't access the enabledFilters after this point

        for( FilterFactory currentEnabledFilterFactory : lastEnabledFilters )
        {
            // Matching is by the factory's fully qualified class name, not by the filter name from
            // the definition.
            if(currentEnabledFilterFactory.getClass().getName().compareTo(filterName) == 0)
            {
                result = true;
                break;
            }
        }//end for each enabled Filter

        return result;

    }//end public boolean isEnabled(String filterName)

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the description for a filter by filter class name or null value if the specified filter does not exist.
     *
     * @return a String that describes the specified Filter or null value if the specified filter does not exist
     */
    public  String getDescription(String filterClassName)
    {
        String filterDescription = null;

        // The definition's description wins; its ${...} variables are resolved against the proxy
        // properties. The factory's own getDescription is asked only when no definition matches
        // the class name, or when that lookup yields null.
        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
            if(currentSupportedFiltersDefinition.getClassName().equals(filterClassName))
            {
                //resolve the description value using the property values of the MuseProxy
                filterDescription = ICEConfiguration.resolveVariables( currentSupportedFiltersDefinition.getDescription(),
                                    Constants.getPropertiesAsICEProperties());
                break;
            }
        }//end for each currentSupportedFiltersDefinition object of the lastSupportedFiltersDefinitions array

        if(filterDescription != null)
        {
            return filterDescription;
        }

        FilterFactory[] lastEnabledFilters = enabledFilters;// NO MORE ADDITIONS ON lastEnabledFilters ARRAY and don't access the enabledFilters after this point

        for( FilterFactory currentEnabledFilterFactory : lastEnabledFilters )
        {
            if(currentEnabledFilterFactory.getClass().getName().equals(filterClassName))
            {
                filterDescription = currentEnabledFilterFactory.getDescription();
                break;
            }
        }

        if(filterDescription != null)
        {
            return filterDescription;
        }

        return null;

    }//end public  String getDescription(String filterClassName)

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a list of the supported Filters class names.
     * @return a list of the supported Filters class names
     */
    public List<String> getSupportedFiltersAsStrings()
    {
        // 32 is only an initial capacity; the list grows as needed.
        List<String> resultList = new ArrayList<String>(32);

        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions )
        {
            String filterClassName = currentSupportedFiltersDefinition.getClassName();

            resultList.add(filterClassName);
        }

        return resultList;
    }//end public List<String> getSupportedFiltersAsStrings()

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a list of objects of type FilterDefinition
     * representing  the Filters offered by this FilterManager
     * @return a list of FilterDefinition objects which represents the Filters offered by this FilterManager
     */
    public List<FilterDefinition> getSupportedFiltersDefinitions()
    {
        // A new list is returned each time, so callers can change it without touching the
        // manager's array. The FilterDefinition objects in it are shared, not copied.
        List<FilterDefinition> resultList = new ArrayList<FilterDefinition>();

        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions )
        {
            resultList.add(currentSupportedFiltersDefinition);
        }

        return resultList;

    }//end public List<FilterDefinition> getSupportedFiltersDefinitions()

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a list of FilterFactory objects which represents the enabled filters of this MuseProxy
     * @return a list of FilterFactory objects which represents the enabled filters of this MuseProxy
     */
    public List<FilterFactory> getEnabledFilters()
    {
        List<FilterFactory> resultList = new ArrayList<FilterFactory>();

        // combine enabledFilters array
        FilterFactory[] lastEnabledFilters = enabledFilters;//NO MORE ADDITIONS ON enabledFilters ARRAY and don't access the enabledFilters after this point

        for( FilterFactory currentEnabledFilter : lastEnabledFilters )
        {
            resultList.add(currentEnabledFilter);
        }

        return resultList;

    }//end public List<FilterFactory> getEnabledFilters()

    //////////////////////////////////////////////////////////////////////////////

    /**
     * This method creates the Filters for each enabled FilterFactory.
     *
     * @return a Filter[] array with the Filter objects created by the enabled FilterFactory objects
     */
    private Filter[] createFilters()
    {
        // This rebuilds the enabled factory list before creating filters from it.
        enableMuseProxyFilters();

        //create new Filter objects for each FilterFactory
        FilterFactory[] lastEnabledFilters = enabledFilters; //NO MORE ADDITIONS ON enabledFilters ARRAY and don't access the enabledFilters after this point
        List<Filter> currentEnabledFiltersList = new ArrayList<Filter>();
        // A factory whose createFilter throws is logged and skipped, so the returned array can be
        // shorter than the enabled list.
        for(int i = 0; i < lastEnabledFilters.length; i++)
        {
            FilterFactory currentEnabledFilterFactory = lastEnabledFilters[i];
            try
            {
                Filter currentFilter = currentEnabledFilterFactory.createFilter();

                currentEnabledFiltersList.add(currentFilter);
            }
            catch(Throwable th)
            {
                //if we fail to create a Filter, log the stack trace
                String errorMessage = MuseProxyServerUtils.getStackTrace(th);
                MuseProxy.log(ICELog.ERROR, this, errorMessage);
            }
        }

        // Marks the current class loader as having filters built from it, so resetFilters does not
        // rebuild them again.
        this.configured = true;

        return currentEnabledFiltersList.toArray(new Filter[currentEnabledFiltersList.size()]);

    }//end private Filter[] createFilters()

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Restarts the Navigation Manager
     *
     * @return an array with the new Filter objects created by the FilterFactory objects.
     */
    public Filter[] resetFilters()
    {
        // This may replace the class loader and clear configured, which forces the rebuild below.
        setClassLoader();

        Filter[] filtersArray = null;

        synchronized( lock )
        {
            // The flag is checked and the filters created under the lock, so two concurrent resets
            // do not both rebuild.
            if( !configured )
            {
                filtersArray = createFilters();
                MuseProxy.log(ICELog.NOTICE, this, "Recreated " + Constants.getProperty("PLATFORM_ID")+ " Navigation Manager filters.");
            }
        }

        // Only when no filters were created above are the existing ones reset through their
        // factories.
        if(filtersArray == null)
        {
            FilterFactory[] lastEnabledFilters = enabledFilters; //NO MORE ADDITIONS ON enabledFilters ARRAY and don't access the enabledFilters after this point
            List<Filter> currentFiltersList = new ArrayList<Filter>();

            //reset the Filter objects for each FilterFactory
            for(int i = 0; i < lastEnabledFilters.length; i++)
            {
                FilterFactory currentFilterFactory = lastEnabledFilters[i];
                try
                {
                    // A factory whose resetFilter throws is logged and left out of the returned
                    // array.
                    Filter currentFilter = currentFilterFactory.resetFilter();

                    currentFiltersList.add(currentFilter);
                }
                catch(Throwable th)
                {
                    //if we fail to reset a Filter, log the stack trace
                    String errorMessage = MuseProxyServerUtils.getStackTrace(th);
                    MuseProxy.log(ICELog.ERROR, this, errorMessage);
                }
            }

            filtersArray = currentFiltersList.toArray(new Filter[currentFiltersList.size()]);
        }

        return filtersArray;

    }//end public Filter[] resetFilters()

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Change the enabled filter classes.<br>
     * @param filterClassesNamesAsString a String containing a comma-separated list of class names of the enabled filters.
     */
    public boolean setEnabledFilters( String filterClassesNamesAsString )
    {
        // StringTokenizer skips empty tokens, so "A,,B" gives two names. An empty string gives
        // none, and then every supported filter is disabled.
        StringTokenizer stringTokenizer = new StringTokenizer(filterClassesNamesAsString, ",");
        String[] filterClassNamesArray = new String[stringTokenizer.countTokens()];
        int i = 0;
        while (stringTokenizer.hasMoreTokens())
        {
            // Spaces around each name are trimmed, so "A, B" and "A,B" are equivalent.
            String filterClassName = stringTokenizer.nextToken().trim();
            filterClassNamesArray[i] = filterClassName;
            i++;
        }

        return setEnabledFilters(filterClassNamesArray);

    }//end public boolean setEnabledFilters(String filterClassesNamesAsString)

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Change the enabled filter classes for the MuseProxy.
     *
     * @return true if this operation was successful or false if one or many specified filters does not exist in the list of supported filters
     */
    public boolean setEnabledFilters( String[] filterClassesNames )
    {
        //add the filterClassesNames argument items into a Set
        Set<String> enabledFiltersClassesSet = new HashSet<String>();
        // Duplicate names collapse in the set.
        for(String enabledFilterClassName : filterClassesNames)
        {
            enabledFiltersClassesSet.add(enabledFilterClassName);
        }

        //add the currently supported filters class names into a Set
        Set<String> supportedFiltersClassesSet = new HashSet<String>();
        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions )
        {
            String filterClassName = currentFilterDefinition.getClassName();
            supportedFiltersClassesSet.add(filterClassName);
        }

        //for each enabled filter ...
        for(String currentEnabledFilterClassName : enabledFiltersClassesSet)
        {
            //... check if we have that filter in the list of supported filters
            if(!supportedFiltersClassesSet.contains(currentEnabledFilterClassName))
            {
                //if we don't have the current filter in the list of the supported filters list, nothing will happen and return false
                MuseProxy.log(ICELog.WARNING, this, "WARNING: Can't load " + currentEnabledFilterClassName
                                                            + ": It was not found in the list of supported filters.");
                // Every name is checked before any definition is changed. On false, the enabled
                // state is left exactly as it was.
                return false;
            }
        }

        // now we know that the enabledFiltersClassesSet contains only currently supported Filter classes

        //enable/disable the Filters according to their names...
        for( FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions )
        {
            // Supported filters not named in the argument are disabled, so the argument is the
            // complete new list, not an addition.
            String currentFilterClassName = currentFilterDefinition.getClassName();

            //if the current supported filter class name is in the enabled filter classes Set, enable it, otherwise disable it
            if(enabledFiltersClassesSet.contains(currentFilterClassName))
            {
                currentFilterDefinition.setEnabled(true);
            }
            else
            {
                currentFilterDefinition.setEnabled(false);
            }
        }

        // reset the configured flag
        this.configured = false;
        // and recreate the enabledFilters array
        enableMuseProxyFilters();

        return true;

    }//end public boolean setEnabledFilters(String[] filterClassesNames)

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Adds a new Filter to the enabled filters.
     *
     * @param filterClassName The Filter class Name
     * @return true if the current filter was enabled by this procedure
     */
    public  boolean enable(String filterClassName)
    {
        if(filterClassName == null)
        {
            return false;
        }

        FilterDefinition chosenFilterDefinition = null;

        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions )
        {
            if(filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
                break;
            }
        }

        if(chosenFilterDefinition == null)
        {
            //if we don't have the current filter in the list of the supported filters list, nothing will happen and return false
            MuseProxy.log(ICELog.WARNING, this, "WARNING: Can't load " + filterClassName + ": It was not found in the list of supported filters.");
            return false;
        }

        // Already enabled counts as no change: false is returned and no reload happens.
        if(chosenFilterDefinition.isEnabled())
        {
            // the chosenFilter is already enabled
            return false;
        }

        MuseProxy.log(ICELog.NOTICE, this, "Enabling " + filterClassName );

        chosenFilterDefinition.setEnabled(true);

        // reset the configured flag
        this.configured = false;
        // and recreate the enabledFilters array
        enableMuseProxyFilters();

        return true;

    }//end public  boolean enable(String filterClassName)

     //////////////////////////////////////////////////////////////////////////////

    /**
     * Removes a Filter from the enabled filters.
     *
     * @param filterClassName The Filter class name
     * @return true if the current filter was disabled by this procedure
     */
     public boolean disable(String filterClassName)
     {
        if(filterClassName == null)
        {
            return false;
        }

        FilterDefinition chosenFilterDefinition = null;

        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions )
        {
            if(filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
                break;
            }
        }

        if(chosenFilterDefinition == null)
        {
            //if we don't have the current filter in the list of the supported filters list, nothing will happen and return false
            MuseProxy.log(ICELog.WARNING, this, "WARNING: Can't load " + filterClassName + ": It was not found in the list of supported filters.");
            return false;
        }

        // Already disabled counts as no change: false is returned and no reload happens.
        if(chosenFilterDefinition.isEnabled() == false)
        {
            // the chosenFilter is already disabled
            return false;
        }

        MuseProxy.log(ICELog.NOTICE, this, "Disabling " + filterClassName );

        chosenFilterDefinition.setEnabled(false);

        // reset the configured flag
        this.configured = false;
        // and recreate the enabledFilters array
        enableMuseProxyFilters();

        return true;

    }//end public boolean disable(String filterClassName)

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Removes all Filters from the enabled filters.
     */
    public void disableAll()
    {
        // The proxy options are marked as not initialized before all filters are turned off.
        MuseProxy.getOptions().setInitialized(false);

        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions )
        {
            if(currentFilterDefinition.isEnabled())
            {
                MuseProxy.log(ICELog.NOTICE, this, "Disabling " + currentFilterDefinition.getClassName() );
                currentFilterDefinition.setEnabled(false);
            }
        }

        // reset the configured flag
        this.configured = false;
        // and recreate the enabledFilters array
        enableMuseProxyFilters();

    }

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the default configuration file of the specified Filter
     * @param filterName the name of the Filter
     * @return the default configuration file of the specified Filter or null value if the specified filter does not have a default configuration file or there is no such filter or the filterName argument is null value
     */
    public String getConfigFile(String filterName)
    {
        if(filterName == null || filterName.length() == 0)
        {
            return null;
        }

        FilterDefinition chosenFilterDefinition = null;

        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;// NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions )
        {
            // There is no break, so if several definitions share the name, the last one wins.
            if(filterName.equals(currentFilterDefinition.getName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
            }
        }

        if(chosenFilterDefinition != null)
        {
            return chosenFilterDefinition.getConfigurationFileName();
        }

        return null;

    }//end public String getConfigFile(String filterName)

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the Prefs of the Filter with the specified name.
     *
     * @param filterName the name of the Filter
     * @return the Prefs associated with the specified name or null value if there is
     *            no Prefs associated with that name
     */
    public Prefs getFilterPrefs( String filterName )
    {
        if (filterName != null && filterName.length() > 0)
        {
            return filterPrefs.get(filterName);
        }
        else
        {
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a Prefs object which corresponds to the specified class
     * @param filterClass the Filter class; its simple name is used as the Filter name
     * @return a Prefs object or null value if there are no Prefs for that class
     */
    public Prefs getFilterPrefs(Class filterClass)
    {
        // Only the simple class name is used as the filter name: "com.x.MyFilter" becomes
        // "MyFilter". filterClass must not be null.
        String filterName = filterClass.getName();

        if(filterName.indexOf(".") != -1)
        {
            filterName = filterName.substring(filterName.lastIndexOf(".") + 1);
        }

        return getFilterPrefs(filterName);

    }//end public Prefs getFilterPrefs(Class filterClass)

    //////////////////////////////////////////////////////////////////////////////

    /**
     *  Returns a FilterDefinition object for the specified className
     *
     * @param filterClassName a String object which containing a filter class name
     * @return  a FilterDefinition object for the specified className or null value if such FilterDefinition does not exist
     */
    public FilterDefinition getFilterDefinitionForFilterClassName(String filterClassName)
    {
        if(filterClassName == null || filterClassName.length() == 0)
        {
            return null;
        }

        FilterDefinition chosenFilterDefinition = null;

        FilterDefinition[] lastSupportedFiltersDefinitions = supportedFiltersDefinitions; // NO MORE ADDITIONS ON lastSupportedFiltersDefinitions ARRAY and don't access the supportedFiltersDefinitions after this point

        for( FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions )
        {
            // There is no break, so with duplicate class names the last matching definition is
            // returned.
            if(filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
            }
        }

        return chosenFilterDefinition;

    }//end public FilterDefinition getFilterDefinitionForFilterClassName(String filterClassName)

    //////////////////////////////////////////////////////////////////////////////

    /** 
     * This method gets the Filters configuration from the MuseProxy Options.
     */
    private void getSettingsFromRequestHandlersGeneralOptions()
    {
        // If the option is missing or not a Filters object, the supported definitions stay as they
        // were. At construction that means an empty array, and no filter gets enabled.
        Object tmpFiltersObject = MuseProxy.getOptions().get("NAVIGATION_MANAGER_FILTERS");
        if( tmpFiltersObject != null && tmpFiltersObject instanceof Filters )
        {
            filters = (Filters)tmpFiltersObject;

            // Copy the list into an array so readers can take a snapshot through the volatile
            // field.
            supportedFiltersDefinitions = this.filters.getFilterDefinitions().toArray(new FilterDefinition[0]);
        }

    }//end private void getSettingsFromRequestHandlersGeneralOptions()

    //////////////////////////////////////////////////////////////////////////////

}//end public class FilterManager
