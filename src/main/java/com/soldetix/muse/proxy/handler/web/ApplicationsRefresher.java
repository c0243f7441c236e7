package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.authentication.groups.AuthenticationGroupsHandler;
import com.soldetix.muse.proxy.authentication.groups.model.AuthenticationGroupsData;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.refresh.Refresher;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModules;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleApplication;
import com.soldetix.muse.proxy.handler.web.context.application.conf.DataModulesHandler;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerElementHandlerXml;
import com.soldetix.muse.proxy.handler.web.context.application.conf.impl.DataModulesHandlerXml;
import com.soldetix.muse.proxy.jmx.application.AuthenticationGroups;
import com.soldetix.muse.proxy.jmx.application.Sources;
import com.soldetix.muse.proxy.jmx.application.SourcesGroups;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.serial.MuseProxySerialLimitReachedException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is the refresher for applications
 */
public class ApplicationsRefresher extends Refresher
{
    private static ApplicationsRefresher instance = null;

    private volatile long lastUpdate=0;

    public static ApplicationsRefresher getInstance()
    {
        return instance;
    }
    
    public static ApplicationsRefresher create(Applications applications)
    {
        if(instance==null)
        {
            instance = new ApplicationsRefresher(applications);
        }
        
        return getInstance();
    }
    
    
    private Applications applications = null;
    
    public Applications getApplications()
    {
        return applications;
    }

    /**
     * @param applications the Applications instance
     */
    private ApplicationsRefresher(Applications applications)
    {
        this.applications = applications;
        
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * It will reload Freemarker template cache
     */
    public void refreshFreemarker()
    {
        Map<String, WebContextApplication> existingApplications = applications.getApplicationContexts();
        Set<Map.Entry<String, WebContextApplication>> entries = existingApplications.entrySet();
        
        for (Map.Entry<String, WebContextApplication> entry : entries)
        {
            entry.getValue().getFMConfiguration().clearTemplateCache();
        }
    }
    
    /**
     * This method refreshes the Applications 
     */
    @Override
    public void refresh() throws Exception
    {
        // A null Applications or a missing index handler means nothing was loaded yet, so the
        // refresh is a no-op.
        if(applications==null || (applications!=null && applications.getApplicationsHandlerXml()==null))
        {
            return;
        }
        
        // Any failure is logged and swallowed, so the periodic refresher keeps running; the shared
        // context map is only swapped after the whole loop succeeds, so a failure leaves the
        // previous applications in place.
        try
        {
            refreshApplications();
            
            refreshShortcutMappings(null, false);
        }
        catch (Throwable t)
        {
            /* will send a message to be visible to user */
            MuseProxy.log(ICELog.ERROR, this, "Applications refresh action has failed: " 
                    + MuseProxyServerUtils.getStackTrace(t));
            MuseProxy.log(ICELog.ERROR, this, "No Application update has been done due to encountered errors.");
        }
    }

    public void refreshApplications() throws Exception
    {
        refreshApplications(false);
    }
    
    /**
     * Method refreshes the Applications
     * 
     * @param ignoreApplicationsIndexFileChanges if <code>ignoreApplicationsIndexFileChanges</code> will be set to true then it will not check at all for applicationsIndexFile changes
     * 
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public void refreshApplications(boolean ignoreApplicationsIndexFileChanges) throws Exception
    {
        // Defaults to true so that when the index check is skipped, the index is reloaded and
        // every definition is compared again.
        boolean applicationsIndexFileChanged = true;
        
        if(!ignoreApplicationsIndexFileChanges)
        {
            applicationsIndexFileChanged = applicationsIndexFileHasChanged(applications);
        }
        
        List<ApplicationDefinition> applicationDefinitionsList = null;
        
        if(applicationsIndexFileChanged)
        {
            MuseProxy.log(ICELog.NOTICE, this, "\"" + applications.getApplicationsHandlerXml().getConfigurationFilePath() + "\" Applications Index File has changed and will be reloaded.");
            applicationDefinitionsList =  applications.getApplicationsHandlerXml().loadApplicationDefinitionsList();
            applications.getApplicationsHandlerXml().setApplicationDefinitionsList(applicationDefinitionsList);
        }
        else
        {
            applicationDefinitionsList =  applications.getApplicationsHandlerXml().getApplicationDefinitionsList();
        }
        
        Map<String, WebContextApplication> existingApplications = applications.getApplicationContexts();

        /* the map containing the updated values */
        Map<String, WebContextApplication> newApplications = new LinkedHashMap<String,WebContextApplication>(
                applicationDefinitionsList.size());
        
        /* the list containing all the loaded web context applications */
        List<WebContextApplication> reloadedApplications = new ArrayList<WebContextApplication>();
        
        /* the flag will signal if any load was done */
        boolean anyLoadDone = false;
        
        // A value of -1 means no limit on the number of applications.
        int maxApplicationsNumber = MuseProxy.getMuseProxySerial().getMaxProxyApplications();
        int currentApplicationsNumber = 0;
        
        // Definitions are handled in index-file order, so once the limit is hit, the applications
        // listed later are dropped from the new map and treated as removed.
        for (ApplicationDefinition applicationDefinition : applicationDefinitionsList)
        {
            boolean applicationMustBeReloaded = false;
            String newApplicationIdentifier = applicationDefinition.getIdentifier();

            // The count includes both kept and reloaded applications, but not skipped ones,
            // because a skipped entry continues before the increment.
            if (maxApplicationsNumber != -1 && currentApplicationsNumber >= maxApplicationsNumber)
            {
				MuseProxy.log(
						1,
						this,
						MuseProxySerialLimitReachedException.createMessageForType(
								0,
								newApplicationIdentifier, "" + maxApplicationsNumber));
                
                /* stops applications loading */
                break;
            }
            
            WebContextApplication existingApplication = existingApplications.get(newApplicationIdentifier);
            
            if(existingApplication==null)
            {
                applicationMustBeReloaded = true;
            }
            
            // Definition differences are only looked for when the index file changed; otherwise
            // the cached definition list is assumed to match the running applications.
            if(!applicationMustBeReloaded && applicationsIndexFileChanged)
            {
                if(existingApplication==null)
                {
                    applicationMustBeReloaded = true;
                }
                else if(!compareNewApplicationDefinitionWithExistingApplication(applicationDefinition, existingApplication))
                {
                    applicationMustBeReloaded = true;
                }
            }
            
            // Each check below runs only while no earlier check has asked for a reload, so the
            // costlier data-handler check is skipped when a reload is already known.
            if(!applicationMustBeReloaded)
            {
                if (applicationConfigurationFileContentHasChanged(existingApplication))
                {
                    MuseProxy.log(ICELog.NOTICE, this, applicationDefinition.getIdentifier()
                            + " Application configuration file has been modified. Application will be reloaded.");
                    applicationMustBeReloaded = true;
                }
            }
            
            if(!applicationMustBeReloaded)
            {
                boolean applicationDataModulesHandlerFileHasChanged = false;
                
                // This check also loads sources, sources groups and authentication groups. An
                // application over one of those limits is left out of the new map, so it is
                // unloaded like a removed one.
                try
                {
                    applicationDataModulesHandlerFileHasChanged = applicationDataModulesHandlerFileHasChanged(
                        existingApplication);
                }
                catch (MuseProxySerialLimitReachedException omdde)
                {
                    MuseProxy.log(1, this, omdde.getMessage());
                    /* important to continue */
                    continue;
                }
                
                if (applicationDataModulesHandlerFileHasChanged)
                {
                    MuseProxy.log(ICELog.NOTICE, this, applicationDefinition.getIdentifier()
                            + " Application Data Handler configuration file has been modified. Application will be reloaded.");
                    applicationMustBeReloaded = true;
                }
            }
            
            // An unchanged application keeps the same instance, so its MBean registration stays as
            // it is.
            if(!applicationMustBeReloaded)
            {
                /* the application will not be reloaded */
                
                newApplications.put(existingApplication.getIdentifier(), existingApplication);
            }
            else
            {
                WebContextApplication loadedApplication = null;

                // A limit breach skips only this application. Any other load failure aborts the
                // whole refresh before the context map is replaced.
                try
                {
                    loadedApplication = applications.getApplicationsHandlerXml().loadApplicationByDefinition(applicationDefinition);
                }
                catch (MuseProxySerialLimitReachedException le)
                {
                    MuseProxy.log(1, this, le.getMessage());
                    continue;
                }
                catch(Exception e)
                {
                    throw e;
                }
                
                /* the actual load was executed */
                
                newApplications.put(applicationDefinition.getIdentifier(), loadedApplication);
                // Only freshly loaded instances go here, so that MBean registration below touches
                // only them.
                reloadedApplications.add(loadedApplication);
                
                anyLoadDone = true;
            }
            
            currentApplicationsNumber ++;
        }
        
        /* now must check for removed web contexts */
        for (String applicationIdentifier : existingApplications.keySet())
        {
            WebContextApplication webContextApplication = newApplications.get(applicationIdentifier);
            
            if(webContextApplication==null)
            {
                /* it means that a web context was removed */
                
                anyLoadDone = true;
                
                MuseProxy.log(ICELog.NOTICE, this, applicationIdentifier+" Application Web Context has been removed.");

                /* unregister MBean */
                existingApplications.get(applicationIdentifier).unregisterMBean(MuseProxy.getMBeanServer());
            }
        }
        
        /* now we found out that anything was done (load-unload), then it is time to destroy existing applications contexts */
        if(anyLoadDone)
        {
            // The old MBean is unregistered before the new one registers, because both use the
            // same identifier under the same root name.
            for (WebContextApplication webContextApplication : reloadedApplications)
            {
                if(webContextApplication==null)
                {
                    continue;
                }
                
                WebContextApplication existingApplication = null;
                
                if((existingApplication=existingApplications.get(webContextApplication.getIdentifier()))!=null)
                {
                    /* here I will unregister the old Web Context Application now that is replaced */
                    
                    existingApplication.unregisterMBean(MuseProxy.getMBeanServer());
                    
                    /* then I will register loaded one */
                    
                    webContextApplication.registerMBean(MuseProxy.getMBeanServer(), 
                            WebContexts.WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);
                    
                    MuseProxy.log(ICELog.NOTICE, this, webContextApplication.getIdentifier()+" Application Web Context has been reloaded.");
                }
                else
                {
                    /* it means that this is a new web context application loaded */
                    
                    webContextApplication.registerMBean(MuseProxy.getMBeanServer(), 
                            WebContexts.WEB_CONTEXT_MBEAN_ROOT_OBJECT_REGISTRATION_NAME);
                    
                    MuseProxy.log(ICELog.NOTICE, this, webContextApplication.getIdentifier()+" Application Web Context has been loaded.");
                }
            }
        }
        
        if(anyLoadDone)
        {
            // Locks on the Applications object while the context map and the definition list are
            // replaced together.
            synchronized (applications)
            {
                applications.setApplicationContexts(newApplications);
                applications.getApplicationsHandlerXml().setApplicationDefinitionsList(applicationDefinitionsList);
            }
        }
        
        // The metadata snapshot is saved even if no application changed, so the same index edit is
        // not seen as a change on the next pass.
        if(applicationsIndexFileChanged)
        {
            applications.getApplicationsHandlerXml().saveConfigurationFileMetadata();
        }
        
        // Only real loads, removals or index changes advance lastUpdate.
        if(anyLoadDone || applicationsIndexFileChanged)
        {
            lastUpdate = System.currentTimeMillis();
        }
    }
    
    /**
     * This method will compare if the passed new application definition has changed from the existing application definition
     * 
     * @param newApplicationDefinition the new application definition
     * @param existingApplication the existing web context application
     * 
     * @return true if application definition is unchanged, false if it has changed
     */
    public boolean compareNewApplicationDefinitionWithExistingApplication(ApplicationDefinition newApplicationDefinition, 
            WebContextApplication existingApplication)
    {
        /* the class name is different, then the definition has changed */
        String newApplicationClassName = newApplicationDefinition.getClassName();
        String existingApplicationClassName = existingApplication.getClass().getName();
        
        if(!existingApplicationClassName.equals(newApplicationClassName))
        {
            return false;
        }

        // The directories are compared as File objects, so the strings are not compared directly;
        // a relative definition path will not equal the absolute existing one.
        File newApplicationDirectory = new File(newApplicationDefinition.getDirectory());
        File existingApplicationDirectory = new File(existingApplication.getDirectory().getAbsolutePath());
        
        if(!newApplicationDirectory.equals(existingApplicationDirectory))
        {
            return false;
        }

        File newApplicationConfigurationFile = new File(newApplicationDirectory, newApplicationDefinition.getConfigurationFile());
        // Both paths are resolved against the new directory, so only a change in the configuration
        // file name is detected here.
        File existingApplicationConfigurationFile = new File(newApplicationDirectory, 
                existingApplication.getConfiguration().getWebContextConfigurationFileName());

        /* if the configuration file path has changed */
        if(!existingApplicationConfigurationFile.equals(newApplicationConfigurationFile))
        {
            return false;
        }
        
        // The codes are compared with !=, which checks values for primitive codes.
        if(newApplicationDefinition.getCode()!=existingApplication.getCode())
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * This method will compare if the passed Applications Configuration File has changed from the actual Applications Configuration File
     */
    public boolean applicationsIndexFileHasChanged(Applications applications)
    {
        ConfigurationFileMetadata existingApplicationsIndexFileMetadata = 
            applications.getApplicationsHandlerXml().getConfigurationFileMetadata();

        File currentApplicationsIndexFile = new File(applications.getApplicationsHandlerXml().getConfigurationFilePath());
        ConfigurationFileMetadata currentApplicationsIndexFileMetadata = 
         
            /* we reload the ConfigurationFileMetadata as it was possible that the file 
			 * was modified on hard disk, but the handler was not called in the mean time */ 
            ConfigurationFileMetadata.getConfigurationFileMetadata(currentApplicationsIndexFile);

        // When current metadata can't be built, no change is reported, so a missing file does not
        // reload the applications.
        if (currentApplicationsIndexFileMetadata == null)
        {
            return false;
        }

        return !currentApplicationsIndexFileMetadata.equals(existingApplicationsIndexFileMetadata);
    }
    
    /**
     * This method will build ConfigurationFileMetadata from the web module configuration file and will compare it with the ConfigurationFileMetadata already loaded from the disk
     * 
     * @param webContextApplication the web context application
     * 
     * @return true if configuration file has changed, false otherwise
     */
    public boolean applicationConfigurationFileContentHasChanged(WebContextApplication webContextApplication)
    {
        boolean noChange = true;
        
        WebContextConfiguration existingWebContextConfiguration = webContextApplication.getConfiguration();
        ConfigurationFileMetadata existingConfigurationFileMetadata = existingWebContextConfiguration.getConfigurationFileMetadata();
        
        ConfigurationFileMetadata currentConfigurationFileMetadata = ConfigurationFileMetadata.getConfigurationFileMetadata(
                new File (webContextApplication.getDirectory(), 
                    existingWebContextConfiguration.getWebContextConfigurationFileName()));
        
        if(existingConfigurationFileMetadata==null || currentConfigurationFileMetadata==null)
        {
            noChange = true;
            
            return noChange;
        }
        
        noChange = !existingConfigurationFileMetadata.equals(currentConfigurationFileMetadata);
        
        return noChange;
    }
    
    /**
     * This method will check if the application's DataModulesHandler Configuration file has changed
     * 
     * @param webContextApplication the web context
     * 
     * @return true if DataModulesHandler configuration file has changed, false otherwise
     * @throws MuseProxySerialLimitReachedException 
     */
    public boolean applicationDataModulesHandlerFileHasChanged(WebContextApplication webContextApplication) throws MuseProxySerialLimitReachedException
    {
        return checkApplicationDataModulesHandlerFile(webContextApplication, null);
    }

    /**
     * This will check if the application's DataModulesHandler Configuration file has changed
     * 
     * @param webContextApplication the web context
     * @param returnSourcesData if passed a not null SourcesData object then it will add to its first position the actual loaded SourcesData
     * 
     * @return true if DataModulesHandler configuration file has changed, false otherwise
     * @throws MuseProxySerialLimitReachedException 
     */
    @SuppressWarnings("unchecked")
	public static boolean checkApplicationDataModulesHandlerFile(WebContextApplication webContextApplication, 
            SourcesData returnSourcesData[]) throws MuseProxySerialLimitReachedException
    {
        /* must compare the metadata */
        
        /* get the application module loader data */
        WebModules webModules = webContextApplication.getConfiguration().getWebModules();
        
        Map<String, WebModule> webModulesMap = webModules.getWebModulesMap();
        
        for (String webModuleIdentifier : webModulesMap.keySet())
        {
            WebModule webModule = webModulesMap.get(webModuleIdentifier);
        
            if(!(webModule instanceof WebModuleApplication))
            {
                continue;
            }
        
            WebModuleApplication webModuleApplication = (WebModuleApplication)webModule; 
            
            /* get the DataModulesHandlerElementData */
            DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandlerXml = 
               webModuleApplication.getDataModulesHandlerElementData().getDataModulesHandlerElementHandler();
            
            DataModulesHandler dataModulesHandler = dataModulesHandlerElementHandlerXml.getDataModulesHandlerElementData().getDataModulesData().getDataModulesHandler();

            if(!(dataModulesHandler instanceof DataModulesHandlerXml))
            {
                continue;
            }

            DataModulesHandlerXml dataModulesHandlerXml = (DataModulesHandlerXml)dataModulesHandler;
            ConfigurationFileMetadata existingConfigurationFileMetadata = dataModulesHandlerXml.getConfigurationFileMetadata();
            
            String dataHandlerConfigurationFile = webModuleApplication.getDataModulesHandlerClassConfigurationFile();
            
            if(dataHandlerConfigurationFile==null)
            {
                continue;
            }
            
            dataHandlerConfigurationFile = webContextApplication.resolveVariables(dataHandlerConfigurationFile);
            
            File currentDataModulesHandlerXmlFile = new File(dataHandlerConfigurationFile);
            ConfigurationFileMetadata currentConfigurationFileMetadata = ConfigurationFileMetadata.getConfigurationFileMetadata(currentDataModulesHandlerXmlFile);
            
            /* then must check if for SOURCES, SOURCES GROUPS, AUTH GROUPS the limit was reached */ 
            try
            {
                // Each of the three limits must also be within its bound, or a limit exception is
                // thrown. Errors other than limit breaches are ignored, and the comparison of file
                // metadata still runs.
                SourcesHandler sourceHandler = Sources.getSourceHandlerAndLoadSources(dataModulesHandlerXml.getDataModulesData(), null);
                SourcesData sourcesData = sourceHandler.getSourcesData();

                // In lookup mode, the caller gets the loaded sources back through the array, and
                // the limit and metadata checks are skipped.
                if(returnSourcesData!=null && returnSourcesData.length>0)
                {
                    /* it will add the actually loaded SourcesData on the first position */
                    returnSourcesData[0] = sourcesData;
                    
                    /* it will stop */
                    return false;
                }

                int maxSourcesNumber = MuseProxy.getMuseProxySerial().getMaxSources();
                int loadedSourcesNumber = sourcesData.getSourcesList().size();
                // A value of -1 means no limit. Being exactly at the limit is allowed, and only a
                // count above it fails.
                if(maxSourcesNumber!=-1 && loadedSourcesNumber>maxSourcesNumber)
                {
                    throw new MuseProxySerialLimitReachedException(1, 
                        webContextApplication.getIdentifier(), ""+maxSourcesNumber, ""+loadedSourcesNumber);
                }
                
                SourcesGroupsHandler sourcesGroupsHandler = SourcesGroups.getSourcesGroupsHandlerAndLoadSourcesGroups(dataModulesHandlerXml.getDataModulesData(), null);
                SourcesGroupsData sourceGroups = sourcesGroupsHandler.getSourcesGroupsData();

                int maxSourcesGroupsNumber = MuseProxy.getMuseProxySerial().getMaxSourcesGroups();
                int loadedSourcesGroupsNumber = sourceGroups.getGroups().size();
                if(maxSourcesGroupsNumber!=-1 && loadedSourcesGroupsNumber>maxSourcesGroupsNumber)
                {
                    throw new MuseProxySerialLimitReachedException(2, 
                        webContextApplication.getIdentifier(), ""+maxSourcesGroupsNumber, ""+loadedSourcesGroupsNumber);
                }
                
                AuthenticationGroupsHandler authGroupsHandler = AuthenticationGroups.getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(
                    dataModulesHandlerXml.getDataModulesData(), null);
                AuthenticationGroupsData authGroupsData = authGroupsHandler.getAuthenticationGroupsData();

                int maxAuthGroupsNumber = MuseProxy.getMuseProxySerial().getMaxAuthGroups();
                int loadedAuthGroupsNumber = authGroupsData.getAuthenticationGroupDataList().size();
                if(maxAuthGroupsNumber!=-1 && loadedAuthGroupsNumber>maxAuthGroupsNumber)
                {
                    throw new MuseProxySerialLimitReachedException(3, 
                        webContextApplication.getIdentifier(), ""+maxAuthGroupsNumber, ""+loadedAuthGroupsNumber);
                }
            }
            catch (MuseProxySerialLimitReachedException le)
            {
                /* will propagate */
                throw le;
            }
            catch (Exception e)
            {
                /* other exceptions will be ignored here */
            }

            return !existingConfigurationFileMetadata.equals(currentConfigurationFileMetadata);
        }

        /* no XML data modules handler file was found, there is nothing to compare, it is reported as unchanged */
        return false;
    }
    
    /**
     * Returns a WebContextApplication from the existing application contexts based on the application's code
     * 
     * @param code the application code
     * 
     * @return the WebContextApplication corresponding the given code
     */
    public WebContextApplication getContextApplicationByCode(int code)
    {
        return applications.getApplicationContextByCode(code);
    }
    
	/**
     * This method returns the WebContextApplication source with the code received for parameter
     * 
     * @param wca the WebContextApplication
     * @param code the application code
     * 
     * @return the WebContextApplication source corresponding to the given code
	 */
	public static SourceData getSourceInAppByCode(WebContextApplication wca, int code)
	{
	    SourcesData[] srcsData = new SourcesData[1];
		try
		{
			checkApplicationDataModulesHandlerFile(wca, srcsData);

			for (SourceData sourceData : srcsData[0].getSourcesList())
            {
                if (sourceData.getCode() == code)
                {
                    return sourceData;
                }
            }
		}
		catch (MuseProxySerialLimitReachedException le) { /* will stop here */ }
		catch(Throwable t) { /* will stop here */ }
		
		return null;
	}
    
    /**
     * This will reload all the shortcut mappings
     * 
     * @param appID the application id. If sent to null it will reload shortcut mappings for all the existing applications
     */
    public void refreshShortcutMappings(String appID, boolean force) throws Exception
    {
        Map<String, WebContextApplication> appCtx = applications.getApplicationContexts();

        List<WebContextApplication> wcas = new ArrayList<WebContextApplication>();

        // Applications are copied into a list while the map is locked, so the slower shortcut work
        // runs without holding that lock.
        if(appID!=null)
        {
            synchronized (appCtx)
            {
                WebContextApplication wca = appCtx.get(appID);

                if (wca == null)
                {
                    // An unknown identifier is an error here, not a silent skip.
                    throw new Exception("Application " + appID + " was not found.");
                }

                wcas.add(wca);
            }
        }
        else
        {
            synchronized (appCtx)
            {
                for (String id : appCtx.keySet())
                {
                    wcas.add(appCtx.get(id));
                }
            }
        }

        WebContextApplication wca;

        for (int i = 0; i < wcas.size(); i++)
        {
            wca = wcas.get(i);

            if (wca == null)
            {
                continue;
            }

            WebModules webModules = wca.getConfiguration().getWebModules();

            Map<String, WebModule> webModulesMap = webModules.getWebModulesMap();

            for (String webModuleIdentifier : webModulesMap.keySet())
            {
                WebModule webModule = webModulesMap.get(webModuleIdentifier);

                if (!(webModule instanceof WebModuleApplication))
                {
                    continue;
                }

                if(force)
                {
                    ((WebModuleApplication)webModule).updateShortcutSources();

                    lastUpdate = System.currentTimeMillis();

                    continue;
                }

                if (((WebModuleApplication) webModule).refreshShortcutSources())
                {
                    lastUpdate = System.currentTimeMillis();
                }
            }
        }
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }
}
