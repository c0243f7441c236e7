/*
 * Keeps the proxy's filter setup: the filter definitions taken from the NAVIGATION_MANAGER_FILTERS
 * option, the factories built for the enabled ones, and a class loader over two jars under
 * MUSE_HOME. The constructor reads the definitions, builds the loader and then the factories and
 * filters, in that order. enable, disable, disableAll and setEnabledFilters change the
 * definitions' flags, rebuild the factory array and clear configured. The next resetFilters then
 * builds new filters instead of resetting the old ones. The lock object guards the class loader
 * and the swap of the enabled factory array.
 */
package com.soldetix.muse.proxy.core;

import com.soldetix.ice.core.loader.ICEClassLoader;
import com.soldetix.ice.util.configuration.ICEConfiguration;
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
 * The filter manager for the current proxy server
 *
 */
public class FilterManager{
    /**
     * Holds the two jar URLs for the class loader; if either URL is malformed the constructor logs
     * it and this stays an empty array.
     */
    private URL[] mnmClassPathURLs = new URL[]{};
    ICEClassLoader mnmClassLoader = null;
    /**
     * True once createFilters has built filters for the current factory array; cleared whenever
     * the enabled set or the class loader changes.
     */
    boolean configured = false;

    private FilterDefinition[] supportedFiltersDefinitions = new FilterDefinition[]{};
    /**
     * Replaced as a whole array under lock and never changed in place, so readers copy the
     * reference to a local and loop over a stable snapshot.
     */
    private FilterFactory[] enabledFilters = new FilterFactory[]{};

    /**
     * Keyed by filter name, not class name, and kept across rebuilds, so a filter that is disabled
     * and enabled again gets back the same prefs object.
     */
    private HashMap<String,FilterPrefs> filterPrefs = new HashMap<String,FilterPrefs>();
    private Filters filters = null;

    /**
     * Lock object
     */
    private Object lock = new Object();

    public FilterManager(){
        try{
            // Each ${MUSE_HOME} is resolved before the URL is built, so the jar paths follow that
            // setting at construction time.
            mnmClassPathURLs = new URL[]{new URL(ICEConfiguration.resolveVariables("file:${MUSE_HOME}/proxy/lib/museproxyfilters.jar")),
                                         new URL(ICEConfiguration.resolveVariables("file:${MUSE_HOME}/proxy/lib/mnm.jar"))};

        }catch(MalformedURLException ue){
            MuseProxy.log(2, this, "Invalid URL: " + ue.getMessage());
        }

        // Must run before createFilters: the definitions start as an empty array, so with no
        // loaded definitions no factory would be built.
        getSettingsFromRequestHandlersGeneralOptions();
        MuseProxy.log(4, this, "Enabling the "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager filters.");
        setClassLoader();

        createFilters();
    }

    /**
     * Method for creating the internal representation of the filters, after the list of navigation manager classes is
     * provided.
     */
    private void enableMuseProxyFilters(){
        // Refreshes the class loader first, so factories that need the fallback loader come from
        // the current jars.
        setClassLoader();
        List<FilterFactory> tmpEnabledFiltersList = new ArrayList<FilterFactory>();
        List<FilterDefinition> allSupportedFilterDefinitions = new ArrayList<FilterDefinition>();

        // Copies the current definitions array into a list, so a concurrent swap of
        // supportedFiltersDefinitions cannot change what this pass walks.
        FilterDefinition [] lastSupportedFiltersDefinitions = (FilterDefinition[]) supportedFiltersDefinitions;
        for (FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
           allSupportedFilterDefinitions.add(currentSupportedFiltersDefinition);
        }

        for (FilterDefinition currentFilterDefinition : allSupportedFilterDefinitions)
        {
            // Only definitions flagged enabled get a factory; the others are skipped without a log
            // entry.
            if (!currentFilterDefinition.isEnabled()) continue;

            String filterName = currentFilterDefinition.getName();
            String filterClassName = currentFilterDefinition.getClassName();
            String filterConfigurationFile = currentFilterDefinition.getConfigurationFileName();
            try{
                Object supposedFilterFactory = null;
                try{
                    // Tries the proxy's own class path first; any Throwable, such as a missing
                    // class, falls through to the jar class loader below.
                    supposedFilterFactory = Class.forName(filterClassName).newInstance();
                }catch(Throwable e){
                    //proxy does not have access to the filterClassName class
                    synchronized (lock){
                        // If this second load also fails, the outer catch logs the class and the
                        // filter is left out of the new array.
                        supposedFilterFactory = mnmClassLoader.loadClass(filterClassName).newInstance();
                    }
                }

                // A class that loads but is not a FilterFactory is logged and skipped rather than
                // failing the whole rebuild.
                if (supposedFilterFactory != null && supposedFilterFactory instanceof FilterFactory)
                {
                    FilterFactory filterFactory = (FilterFactory)supposedFilterFactory;
                    filterFactory.setManager(this);

                    // The configuration file from the definition is stored only when the prefs are
                    // first created; later rebuilds keep whatever the prefs already hold.
                    FilterPrefs prefs = filterPrefs.get(filterName);
                    if (prefs == null)
                    {
                        prefs = FilterPrefs.createFilterPrefs(filterName);
                        if (filterConfigurationFile != null) prefs.put("CONFIGURATION_FILE", filterConfigurationFile);
                        filterPrefs.put(filterName, prefs);
                    }
                    filterFactory.setPrefs(prefs);
                    if (!prefs.isInitialized()) prefs.setInitialized(true);

                    tmpEnabledFiltersList.add(filterFactory);
                }else{
                    MuseProxy.log(2, this, "WARNING: Can't load "+filterClassName+": It does not implement the FilterFactory interface");
                }

            }catch(Exception e){
                MuseProxy.log(1, this, "WARNING: Can't load "+filterClassName+": "+e+". You may need to restart "+Constants.getProperty("PRODUCT_ID")+" with a different CLASSPATH.");
            }
        }

        synchronized (lock) {
            // The new array replaces the old one in one step, so callers see either the full old
            // set or the full new set.
            enabledFilters = (FilterFactory[])tmpEnabledFiltersList.toArray(new FilterFactory[tmpEnabledFiltersList.size()]);
        }
    }

    /**
     * Builds the jar class loader when there is none, or rebuilds it when the current one reports
     * modified jars.
     */
    private void setClassLoader(){
        synchronized (lock){
            if (mnmClassLoader == null || mnmClassLoader.modified()){
                try{
                    if (mnmClassLoader != null)
                    {
                        MuseProxy.log(4, this, "Stopping the class loader for "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager.");
                        // The old loader is stopped before a new one is made; a LifecycleException
                        // from stop is ignored and the rebuild goes on.
                        mnmClassLoader.stop();
                        mnmClassLoader = null;
                    }
                }catch(LifecycleException le){}

                // Clearing configured forces the next resetFilters to create filters from classes
                // in the new loader instead of resetting old ones.
                configured = false;
                System.gc();
                MuseProxy.log(4, this, "Creating the class loader for "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager.");
                String tmpDir = (String)MuseProxy.getOptions().getString("TEMPORARY_DIRECTORY");
                File tempFile = null;
                if (tmpDir != null && tmpDir.length() > 0) tempFile = new File(tmpDir);

                // The temporary directory is passed to the loader only when it is set and is an
                // absolute path; a relative or empty value uses the two-argument constructor.
                if (tempFile != null && tempFile.isAbsolute()){
                    mnmClassLoader = new ICEClassLoader(mnmClassPathURLs, null, getClass().getClassLoader(), tempFile);
                }else{
                    mnmClassLoader = new ICEClassLoader(mnmClassPathURLs, getClass().getClassLoader());
                }

                try{
                    // Reading the version only serves the log line; an IOException here is ignored
                    // and the loader is kept.
                    String version = MuseProxyServerUtils.getMNMVersion(mnmClassLoader);
                    if(version != null && version.length()>0)MuseProxy.log(4, this, "Loaded the version "+version+" of "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager component.");
                }catch(IOException io){
                }

            }
        }
    }
    /**
     * Refreshes the loader only when one already exists, so it never creates a first loader and
     * returns null if none was built.
     */
    public ICEClassLoader getClassLoader(){
        synchronized (lock){
            if (mnmClassLoader != null) setClassLoader();
            return mnmClassLoader;
        }
    }

    /**
     * Returns true if the filter is loaded. Based on the class name of the filter.
     *
     * @return true if the filter is loaded. Based on the class name of the filter.
     */
    public boolean isEnabled(String filterName){

        boolean result = false;

        FilterFactory [] lastEnabledFilters = (FilterFactory[])enabledFilters;
        for (FilterFactory currentEnabledFilterFactory : lastEnabledFilters)
        {
            if (currentEnabledFilterFactory.getClass().getName().compareTo(filterName) == 0)
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the description for the current filter, based on the CLASS NAME of the filter.
     *
     * @param filterClassName the name of the filter CLASS.
     * @return the description for the current filter.
     */
    public String getDescription(String filterClassName){
        String filterDescription = null;

        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;
        for (FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
            if (currentSupportedFiltersDefinition.getClassName().equals(filterClassName))
            {
                filterDescription = ICEConfiguration.resolveVariables(currentSupportedFiltersDefinition.getDescription(),
                                                                    Constants.getPropertiesAsICEProperties());
                break;
            }
        }

        if (filterDescription != null) return filterDescription;

        FilterFactory [] lastEnabledFilters = enabledFilters;

        for (FilterFactory currentEnabledFilterFactory : lastEnabledFilters)
        {
            if (currentEnabledFilterFactory.getClass().getName().equals(filterClassName))
            {
                filterDescription = currentEnabledFilterFactory.getDescription();
                break;
            }
        }

        if (filterDescription != null) return filterDescription;

        return null;
    }
    /**
     * Gets the class names of the supported filters.
     *
     * @return a list of supported filters.
     */
    public List<String> getSupportedFiltersAsStrings()
    {
        List<String> resultList = new ArrayList<String>(32);
        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;
        for (FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
            String filterClassName = currentSupportedFiltersDefinition.getClassName();
            resultList.add(filterClassName);
        }

        return resultList;
    }

    /**
     * Gets the list of supported filters in the format of FilterDefinition.
     *
     * @return the list of supported filters in the format of FilterDefinition.
     */
    public List<FilterDefinition> getSupportedFiltersDefinitions()
    {
        List<FilterDefinition> resultList = new ArrayList<FilterDefinition>();
        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;
        for (FilterDefinition currentSupportedFiltersDefinition : lastSupportedFiltersDefinitions)
        {
             resultList.add(currentSupportedFiltersDefinition);
        }

        return resultList;
    }
    /**
     * Gets the list of currently enabled filters
     *
     * @return the list of currently enabled filters
     */
    public List<FilterFactory> getEnabledFilters()
    {
        List<FilterFactory> resultList = new ArrayList<FilterFactory>();
        FilterFactory [] lastEnabledFilters = enabledFilters;
        for (FilterFactory currentEnabledFilter : lastEnabledFilters)
        {
             resultList.add(currentEnabledFilter);
        }

        return resultList;
    }

    /**
     * Rebuilds the factories and then asks each for a new filter. A filter that throws is logged
     * and left out, so the result can be shorter than the factory array. configured is set even
     * then.
     */
    private Filter [] createFilters()
    {
        enableMuseProxyFilters();
        FilterFactory[] lastEnabledFilters = enabledFilters;
        List<Filter> currentEnabledFiltersList = new ArrayList<Filter>();

        for (int i=0; i<lastEnabledFilters.length; i++)
        {
            FilterFactory currentEnabledFilterFactory = lastEnabledFilters[i];
            try{
                Filter currentFilter = currentEnabledFilterFactory.createFilter();
                currentEnabledFiltersList.add(currentFilter);
            }catch(Throwable e){
               MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
            }
        }
        configured = true;

        Filter [] enabledFiltersArray = (Filter[])currentEnabledFiltersList.toArray(new Filter[currentEnabledFiltersList.size()]);
        return enabledFiltersArray;
    }

    /**
     * This function will be called when the filters get reset. <br>
     * It creates the filters if they are not configured yet, otherwise it resets them through their factories.
     */
    public Filter [] resetFilters()
    {
        setClassLoader();

        Filter [] filtersArray = null;

        synchronized (lock) {
            if (!configured){
                filtersArray = createFilters();
                MuseProxy.log(8, this, "Creating "+Constants.getProperty("PLATFORM_ID")+" Navigation Manager filters.");
            }
        }

        if (filtersArray == null){
            FilterFactory[] lastEnabledFilters = (FilterFactory[])enabledFilters;
            List<Filter> currentFiltersList = new ArrayList<Filter>();
            for (int i=0; i<lastEnabledFilters.length; i++)
            {
                FilterFactory currentFilterFactory = lastEnabledFilters[i];
                try{
                    Filter currentFilter = currentFilterFactory.resetFilter();
                    currentFiltersList.add(currentFilter);
                }catch(Throwable e){
                    MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
                }
            }

            filtersArray = (Filter[])currentFiltersList.toArray(new Filter[currentFiltersList.size()]);
        }

         return filtersArray;
    }

    /**
     * Sets the enabled filters.
     *
     * @param filterClassesNamesAsString the list of classes names of the filters to be loaded separated by comma.
     * @return true if all the filters are supported, false if at least one is not in the list of supported filters.
     */
    public boolean setEnabledFilters(String filterClassesNamesAsString)
    {
        // Splits on commas and trims each token. StringTokenizer drops empty pieces, so "a,,b"
        // gives two names. " , x" gives an empty name, which is not supported, so the call returns
        // false.
        StringTokenizer sp = new StringTokenizer(filterClassesNamesAsString, ",");
        String [] filterClassNamesArray = new String[sp.countTokens()];
        int i=0;
        while (sp.hasMoreTokens())
        {
            String filterClassName = sp.nextToken().trim();
            filterClassNamesArray[i] = filterClassName;
            i++;
        }
        return setEnabledFilters(filterClassNamesArray);
    }

    /**
     * Sets the enabled filters.
     *
     * @param filterClassesNames the list of classes names of the filters to be loaded.
     * @return true if all the filters are supported, false if at least one is not in the list of supported filters.
     */
    public boolean setEnabledFilters(String [] filterClassesNames)
    {
        Set<String> enabledFiltersClassesSet = new HashSet<String>();
        for (String enabledFilterClassName : filterClassesNames)
        {
            enabledFiltersClassesSet.add(enabledFilterClassName);
        }

        /*
         * check to see if requested filters are among the supported ones
         */
        Set<String> supportedFiltersClassesSet = new HashSet<String>();
        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;
        for (FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            String filterClassName = currentFilterDefinition.getClassName();
            supportedFiltersClassesSet.add(filterClassName);
        }
        for (String currentEnabledFilterClassName : enabledFiltersClassesSet)
        {
            if (!supportedFiltersClassesSet.contains(currentEnabledFilterClassName))
            {
                MuseProxy.log(2, this, "WARNING: Can't load "+currentEnabledFilterClassName+": It was not found in the list of supported filters.");
                return false;
            }
        }

        // Each supported definition is set to exactly its membership in the request, so filters
        // that are not named are disabled.
        for (FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            String currentFilterClassName = currentFilterDefinition.getClassName();
            if (enabledFiltersClassesSet.contains(currentFilterClassName))
                currentFilterDefinition.setEnabled(true);
            else
                currentFilterDefinition.setEnabled(false);
        }

        // Clearing configured makes the next resetFilters create filters for the new set rather
        // than reset the old ones.
        configured = false;
        enableMuseProxyFilters();

        return true;
    }

    /**
     * Enables the specified filter in the list of currently enabled filters.
     * @param filterClassName the full qualified name of the filter
     * @return true if the filter can be enabled, false if it is already enabled or the filter is not supported.
     */
    public boolean enable(String filterClassName){

        if (filterClassName == null) return false;
        FilterDefinition chosenFilterDefinition = null;

        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;
        for (FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            if (filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
                break;
            }
        }

        if (chosenFilterDefinition == null){
            MuseProxy.log(2, this, "WARNING: Can't load "+filterClassName+": It was not found in the list of supported filters.");
            return false;
        }

        // Nothing is rebuilt when the filter is already enabled, so repeated calls are cheap and
        // return false.
        if (chosenFilterDefinition.isEnabled()) return false;

        MuseProxy.log(4, this, "Enabling "+filterClassName);
        chosenFilterDefinition.setEnabled(true);

        configured = false;
        enableMuseProxyFilters();
        return true;
    }

    /**
     * <pre>
     * Removes the specified filter from the list of currently enabled filters.
     * Filter is removed only if it is supported and it is currently enabled.
     * </pre>
     * @param filterClassName the full qualified name of the filter
     * @return true if the filter can be disabled, false if it is not enabled or not supported
     */
    public boolean disable(String filterClassName){

        if (filterClassName == null) return false;
        FilterDefinition chosenFilterDefinition = null;

        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;
        for (FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            if (filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
                break;
            }
        }

        if (chosenFilterDefinition == null){
            MuseProxy.log(2, this, "WARNING: Can't load "+filterClassName+": It was not found in the list of supported filters.");
            return false;
        }
        // As in enable, an already disabled filter returns false and causes no rebuild.
        if (!chosenFilterDefinition.isEnabled()) return false;

        MuseProxy.log(4, this, "Disabling "+filterClassName);
        chosenFilterDefinition.setEnabled(false);

        configured = false;
        enableMuseProxyFilters();
        return true;
    }

    /**
     * Removes all the filters from the list of currently enabled filters.
     *
     */
    public void disableAll(){
        // Also marks the proxy options as not initialized, before the flags are cleared.
        MuseProxy.getOptions().setInitialized(false);
        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;

        for (FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            if (currentFilterDefinition.isEnabled())
            {
                MuseProxy.log(4, this, "Disabling " + currentFilterDefinition.getClassName());
                currentFilterDefinition.setEnabled(false);
            }
        }

        configured = false;
        enableMuseProxyFilters();
    }

    /**
     * @return the name of the configuration file.
     *@param filterName The name of the filter
    */
    public String getConfigFile(String filterName){

        // Matches on the filter name, not the class name. The loop does not break, so when several
        // definitions share a name the last one's file is returned.
        if(filterName == null || filterName.length() ==0) return null;

        FilterDefinition chosenFilterDefinition = null;
        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;

        for (FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            if (filterName.equals(currentFilterDefinition.getName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
            }
        }

        if(chosenFilterDefinition != null) return chosenFilterDefinition.getConfigurationFileName();

        return null;
    }

    public Prefs getFilterPrefs(String filterName)
    {
        if (filterName != null && filterName.length()>0)
            return (Prefs)filterPrefs.get(filterName);
        else
            return null;
    }
    public Prefs getFilterPrefs(Class filterClass)
    {
        // Prefs are keyed by filter name, so the class's simple name is used. For example,
        // a.b.MyFilter is looked up as MyFilter.
        String filterName = filterClass.getName();
        if (filterName.indexOf(".") != -1)
        {
           filterName = filterName.substring(filterName.lastIndexOf(".")+1);
        }

        return getFilterPrefs(filterName);
    }
    public FilterDefinition getFilterDefinitionForFilterClassName(String filterClassName)
    {
        if(filterClassName == null || filterClassName.length() ==0) return null;


        FilterDefinition chosenFilterDefinition = null;
        FilterDefinition [] lastSupportedFiltersDefinitions = supportedFiltersDefinitions;

        for (FilterDefinition currentFilterDefinition : lastSupportedFiltersDefinitions)
        {
            // There is no break here either, so the last definition with that class name is
            // returned.
            if (filterClassName.equals(currentFilterDefinition.getClassName()))
            {
                chosenFilterDefinition = currentFilterDefinition;
            }
        }

        return chosenFilterDefinition;
    }

    private void getSettingsFromRequestHandlersGeneralOptions(){
        Object tmpFiltersObject = MuseProxy.getOptions().get("NAVIGATION_MANAGER_FILTERS");
        // A missing option, or one of another type, leaves the definitions as the empty array, so
        // no filter can be enabled or supported.
        if (tmpFiltersObject == null || !(tmpFiltersObject instanceof Filters))
        {
            return;
        }

        filters = (Filters)tmpFiltersObject;
        // The definitions are the shared objects from the options' Filters, so changing their
        // enabled flags here also changes them there.
        supportedFiltersDefinitions = (FilterDefinition[])filters.getFilterDefinitions().toArray(new FilterDefinition[0]);
    }
}
