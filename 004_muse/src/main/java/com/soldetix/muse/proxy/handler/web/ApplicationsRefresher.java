package com.soldetix.muse.proxy.handler.web;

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

/**
 * Keeps the application web contexts in step with the applications index file, each application's
 * configuration file and its data modules handler file, reloading only what has changed.
 */
public class ApplicationsRefresher extends Refresher {
	private static ApplicationsRefresher instance = null;

	public static ApplicationsRefresher getInstance() {
		return instance;
	}

	/**
	 * The first call fixes the instance; later calls return it and ignore their argument.
	 */
	public static ApplicationsRefresher create(Applications applications) {
		if (instance == null) {
			instance = new ApplicationsRefresher(applications);
		}
		return getInstance();
	}

	private Applications applications = null;

	private ApplicationsRefresher(Applications applications) {
		this.applications = applications;
	}

	public void refresh() throws Exception {
		// Without the applications or their XML handler there is nothing to compare against, so
		// the refresh is skipped quietly.
		if (applications == null || applications.getApplicationsHandlerXml() == null) {
			return;
		}
		// Any failure is logged rather than thrown, and the current contexts stay in place because
		// they are only replaced at the end of a successful run.
		try {
			refreshApplications();
		} catch (Throwable t) {
			MuseProxy.log(1, this, "Applications refresh action has failed: " + MuseProxyServerUtils.getStackTrace(t));
			MuseProxy.log(1, this, "No Application updates has been done due to encountered errors.");
		}
	}

	public void refreshApplications() throws Exception {
		refreshApplications(false);
	}

	/**
	 * Refreshes handled applications.
	 * @param ignoreApplicationsIndexFileChanges this parameter can be used to force a reload of applications, if set
	 * to true, there is no need to check if the applications index file has been modified
	 * (adding/removing of applications), it will be reloaded
	 */
	public void refreshApplications(boolean ignoreApplicationsIndexFileChanges) throws Exception {



		// Starts as true so that a forced refresh takes the same path as a changed index file.
		boolean applicationsIndexFileChanged = true;
		if (!ignoreApplicationsIndexFileChanges) {
			applicationsIndexFileChanged = applicationsIndexFileHasChanged(applications);
		}

		List<ApplicationDefinition> applicationDefinitionsList = null;

		if (applicationsIndexFileChanged) {
			MuseProxy.log(4, this,
					"\"" + applications.getApplicationsHandlerXml().getConfigurationFilePath() +
							"\" Applications Index File has changed and will be reloaded.");

			// The new definitions list is stored at once; when the run fails later, the index file
			// metadata has not been saved, so the next refresh reloads the file again.
			applicationDefinitionsList = applications.getApplicationsHandlerXml().loadApplicationDefinitionsList();

			applications.getApplicationsHandlerXml().setApplicationDefinitionsList(applicationDefinitionsList);
		}
		else {
			applicationDefinitionsList = applications.getApplicationsHandlerXml().getApplicationDefinitionsList();
		}

		Map<String/*applicationIdentifier*/, WebContextApplication> existingApplications =
			applications.getApplicationContexts();

		Map<String/*applicationIdentifier*/, WebContextApplication> newApplications =
			new LinkedHashMap<String/*applicationIdentifier*/, WebContextApplication>(applicationDefinitionsList.size());

		/**
		 * This list keeps track of modifications that can be done to application contexts.
		 * Based on the if the list has any application contexts inside can be determined if the applications
		 * mbean server must be reloaded
		 */
		List<WebContextApplication> reloadedApplications = new ArrayList<WebContextApplication>();
		boolean anyLoadDone = false;

		// A value of -1 means no limit. For example, with a limit of 3, the fourth counted
		// definition stops the loop and all later definitions are dropped.
		int maxApplicationsNumber = MuseProxy.getMuseProxySerial().getMaxProxyApplications();
		int currentApplicationsNumber = 0;

		for (ApplicationDefinition applicationDefinition : applicationDefinitionsList) {

			boolean applicationMustBeReloaded = false;

			String newApplicationIdentifier = applicationDefinition.getIdentifier();

			// Only applications that were kept or loaded are counted; definitions skipped through
			// a limit exception do not use up a slot.
			if (maxApplicationsNumber != -1 && currentApplicationsNumber >= maxApplicationsNumber) {
				MuseProxy.log(1, this,
					MuseProxySerialLimitReachedException.createMessageForType(
					0,
					newApplicationIdentifier, "" + maxApplicationsNumber));
					break;
			}

			WebContextApplication existingApplication = existingApplications.get(newApplicationIdentifier);

			if (existingApplication == null) {
				applicationMustBeReloaded = true;
			}

			// The null check here cannot succeed, because a missing application has already been
			// marked for reload.
			if (!applicationMustBeReloaded && applicationsIndexFileChanged) {
				if (existingApplication == null) {
					applicationMustBeReloaded = true;
				}
				else if (
					compareNewApplicationDefinitionWithExistingApplication(
						applicationDefinition, existingApplication) == false) {
						applicationMustBeReloaded = true;
				}
			}

			// Reaching this point means existingApplication is not null, so the checks that follow
			// may dereference it.
			if (!applicationMustBeReloaded && applicationConfigurationFileContentHasChanged(existingApplication)) {
				MuseProxy.log(4, this,
						applicationDefinition.getIdentifier() + " Application configuration file has been modified. Application will be reloaded.");
				applicationMustBeReloaded = true;
			}

			if (!applicationMustBeReloaded) {

				boolean applicationDataModulesHandlerFileHasChanged = false;

				try {
					// A data modules file that exceeds the serial limits drops the application
					// from the new map, and the removal loop then unregisters it.
					applicationDataModulesHandlerFileHasChanged = applicationDataModulesHandlerFileHasChanged(existingApplication);
				} catch (MuseProxySerialLimitReachedException le) {
					MuseProxy.log(1, this, le.getMessage());
					continue;
				}
				if (applicationDataModulesHandlerFileHasChanged) {
					MuseProxy.log(4, this,
							applicationDefinition.getIdentifier() + " Application Data Handler configuration file has been modified. Application will be reloaded.");
					applicationMustBeReloaded = true;
				}
			}

			if (applicationMustBeReloaded == false) {
				// An application that has not changed is reused as it is, so its MBean stays
				// registered.
				newApplications.put(existingApplication.getIdentifier(), existingApplication);
			}
			else {
				WebContextApplication loadedApplication = null;
				try {
					loadedApplication = applications.getApplicationsHandlerXml().loadApplicationByDefinition(
							applicationDefinition);
				} catch (MuseProxySerialLimitReachedException le) {
					MuseProxy.log(1, this, le.getMessage());
					continue;
				} catch (Exception e) {
					// Any other load failure aborts the whole refresh, leaving both the contexts
					// and the index metadata unchanged.
					throw e;
				}
				newApplications.put(applicationDefinition.getIdentifier(), loadedApplication);
				reloadedApplications.add(loadedApplication);
				anyLoadDone = true;
			}

			currentApplicationsNumber++;
		}


		/**
		 * Handles application contexts that have been removed since last refresh.
		 */
		for (String applicationIdentifier : existingApplications.keySet()) {
			WebContextApplication webContextApplication = newApplications.get(applicationIdentifier);

			if (webContextApplication == null) {
				anyLoadDone = true;
				MuseProxy.log(4, this, applicationIdentifier + " Application Web Context has been removed.");
				existingApplications.get(applicationIdentifier).unregisterMBean(MuseProxy.getMBeanServer());
			}
		}

		/**
		 * This section is executed only if there has been application changes (loads). It must
		 * unregister the old version of the application mbean and register the new version
		 */
		if (anyLoadDone) {
			// The old MBean is unregistered before the new one is registered, so that both never
			// hold the same name.
			for (WebContextApplication webContextApplication : reloadedApplications) {
				if (webContextApplication == null) {
					continue;
				}
				WebContextApplication existingApplication = null;
				if ((existingApplication = existingApplications.get(webContextApplication.getIdentifier())) != null) {
					existingApplication.unregisterMBean(MuseProxy.getMBeanServer());
					webContextApplication.registerMBean(MuseProxy.getMBeanServer(),
						"com.soldetix.muse.proxy.handler.web.context:");
					MuseProxy.log(4, this,
						webContextApplication.getIdentifier() + " Application Web Context has been reloaded.");
				}
				else {
					webContextApplication.registerMBean(MuseProxy.getMBeanServer(),
							"com.soldetix.muse.proxy.handler.web.context:");
					MuseProxy.log(4,
							this, webContextApplication.getIdentifier() + " Application Web Context has been loaded.");
				}
			}
		}

		/**
		 * This section is executed only if there has been applications added or removed, it
		 * will save the new loaded/removed applications
		 */
		if (anyLoadDone) {
			// The context map and the definitions list are swapped together while holding the
			// applications lock, so readers synchronized on it see a matching pair.
			synchronized (applications) {
				applications.setApplicationContexts(newApplications);
				applications.getApplicationsHandlerXml().setApplicationDefinitionsList(applicationDefinitionsList);
			}
		}

		/**
		 * This section must be executed at the end of the method, and only if the applications index file has changed
		 * it will update the metadata related to last processed modified date and file size
		 */
		if (applicationsIndexFileChanged) {
			// Saved last, so that a failure earlier in the run makes the next refresh detect the
			// index change again.
			applications.getApplicationsHandlerXml().saveConfigurationFileMetadata();
		}
	}

	/**
	 * Compares two application definitions.
	 * Those represents entries inside the applications index file representing the same application.
	 *
	 * Tested properties : <br/>
	 * 			- application class <br/>
	 * 			- application directory <br/>
	 * 			- application configuration file <br/>
	 * 			- application code <br/>
	 *
	 * Not tested properties : <br/>
	 * 			- inner application definitions
	 *
	 * @param newApplicationDefinition
	 * @param existingApplication
	 * @return returns true if the two compared properties are equal, otherwise returns false
	 */
	public boolean compareNewApplicationDefinitionWithExistingApplication(
			ApplicationDefinition newApplicationDefinition, WebContextApplication existingApplication) {

		String newApplicationClassName = newApplicationDefinition.getClassName();
		String existingApplicationClassName = existingApplication.getClass().getName();

		// The running context's runtime class must match the class named in the definition.
		if (!existingApplicationClassName.equals(newApplicationClassName)) {
			return false;
		}

		File newApplicationDirectory = new File(newApplicationDefinition.getDirectory());
		File existingApplicationDirectory = new File(existingApplication.getDirectory().getAbsolutePath());

		if (!newApplicationDirectory.equals(existingApplicationDirectory)) {
			return false;
		}

		File newApplicationConfigurationFile = new File(
			newApplicationDirectory, newApplicationDefinition.getConfigurationFile());

		// Both paths are resolved against the new directory; at this point the two directories are
		// already known to be equal.
		File existingApplicationConfigurationFile = new File(
			newApplicationDirectory, existingApplication.getConfiguration().getWebContextConfigurationFileName());

		if (!existingApplicationConfigurationFile.equals(newApplicationConfigurationFile)) {
			return false;
		}

		// The codes are compared as values; the != comparison assumes primitive codes.
		if (newApplicationDefinition.getCode() != existingApplication.getCode()) {
			return false;
		}

		return true;
	}

	/**
	 * Detects if the application index file has been modified, based on his metadata
	 *
	 * @param applications
	 * @return returns true if the applications index file has been modified from last known
	 * processed version, returns false if the application index file has not been modified
	 */
	public boolean applicationsIndexFileHasChanged(Applications applications) {

		/**
		 * Get the previously processed application index file metadata
		 */
		ConfigurationFileMetadata existingApplicationsIndexFileMetadata =
				applications.getApplicationsHandlerXml().getConfigurationFileMetadata();

		/**
		 * Load the current application index file metadata
		 */
		File currentApplicationsIndexFile =
				new File(applications.getApplicationsHandlerXml().getConfigurationFilePath());

		ConfigurationFileMetadata currentApplicationsIndexFileMetadata =
			ConfigurationFileMetadata.getConfigurationFileMetadata(currentApplicationsIndexFile);

		/**
		 * If the current load of the applications index fails, returns false so that the previously
		 * valid configuration can continue with the last stored applications configurations
		 */
		if (currentApplicationsIndexFileMetadata == null) {
			return false;
		}

		return !currentApplicationsIndexFileMetadata.equals(existingApplicationsIndexFileMetadata);
	}

	/**
	 * Checks if the application web context configuration file has been modified.
	 *
	 * @param webContextApplication
	 * @return returns true if the application web context configeration file has been modified,
	 * which implies that the handling application web context must be reloaded.
	 */
	public boolean applicationConfigurationFileContentHasChanged(WebContextApplication webContextApplication) {

		WebContextConfiguration existingWebContextConfiguration = webContextApplication.getConfiguration();

		ConfigurationFileMetadata existingConfigurationFileMetadata =
			existingWebContextConfiguration.getConfigurationFileMetadata();

		ConfigurationFileMetadata currentConfigurationFileMetadata =
			ConfigurationFileMetadata.getConfigurationFileMetadata(
					new File(webContextApplication.getDirectory(),
							existingWebContextConfiguration.getWebContextConfigurationFileName()));

		// When the metadata on either side is missing, the file is treated as changed, which
		// forces a reload.
		if (existingConfigurationFileMetadata == null || currentConfigurationFileMetadata == null) {
			return true;
		}

		return !existingConfigurationFileMetadata.equals(currentConfigurationFileMetadata);
	}

	/**
	 * Compares the data loaded inside the existing web context application data modules handler configuration file
	 * and the existing data loaded inside the current application contexts
	 *
	 * @param webContextApplication
	 * @return returns false if the existing data loaded inside the web context application data modules handler
	 * configuration file has not been modified, returns true if the existing data loaded inside the web context
	 * application data modules handler configuration file has been modified
	 */
	public boolean applicationDataModulesHandlerFileHasChanged(
			WebContextApplication webContextApplication) throws MuseProxySerialLimitReachedException {

		return checkApplicationDataModulesHandlerFile(webContextApplication, null);
	}

	/**
	 * Compares the data loaded inside the existing web context application data modules handler configuration file
	 * and the existing data loaded inside the current application contexts.
	 * If(returnSourcesData==null) this function is used to check if the existing data loaded inside the web context
	 * application data modules handler configuration file has been modified
	 * Otherwise, this function is used to return the loaded sources for an application
	 *
	 * @param webContextApplication
	 * @return returns false if the existing data loaded inside the web context application data modules handler
	 * configuration file has not been modified, returns true if the existing data loaded inside the web context
	 * application data modules handler configuration file has been modified
	 */
	public static boolean checkApplicationDataModulesHandlerFile(
					WebContextApplication webContextApplication, SourcesData[] returnSourcesData) throws MuseProxySerialLimitReachedException {

		/**
		 * Get the data modules handler used inside current application
		 */
		WebModules webModules = webContextApplication.getConfiguration().getWebModules();
		Map<String/*webModuleIdentifier*/, WebModule> webModulesMap = webModules.getWebModulesMap();
		for (String webModuleIdentifier : webModulesMap.keySet()) {
			WebModule webModule = webModulesMap.get(webModuleIdentifier);
			if (!(webModule instanceof WebModuleApplication)) {
				continue;
			}
			WebModuleApplication webModuleApplication = (WebModuleApplication) webModule;
			DataModulesHandlerElementHandlerXml dataModulesHandlerElementHandlerXml =
				webModuleApplication.getDataModulesHandlerElementData().getDataModulesHandlerElementHandler();
			DataModulesHandler dataModulesHandler = dataModulesHandlerElementHandlerXml.getDataModulesHandlerElementData().getDataModulesData().getDataModulesHandler();
			if (!(dataModulesHandler instanceof DataModulesHandlerXml)) {
				continue;
			}
			DataModulesHandlerXml dataModulesHandlerXml = (DataModulesHandlerXml) dataModulesHandler;
			/**
			 * Get the last known metadata about the file used by current application data modules handler
			 */
			ConfigurationFileMetadata existingConfigurationFileMetadata = dataModulesHandlerXml.getConfigurationFileMetadata();
			/**
			 * Get the current metadata about the file used by current application data modules handler
			 */
			String dataHandlerConfigurationFile = webModuleApplication.getDataModulesHandlerClassConfigurationFile();
			// A module with no handler configuration file is skipped and does not count as the
			// first match.
			if (dataHandlerConfigurationFile == null) {
				continue;
			}
			dataHandlerConfigurationFile = webContextApplication.resolveVariables(dataHandlerConfigurationFile);
			File currentDataModulesHandlerXmlFile = new File(dataHandlerConfigurationFile);
			ConfigurationFileMetadata currentConfigurationFileMetadata =
				ConfigurationFileMetadata.getConfigurationFileMetadata(currentDataModulesHandlerXmlFile);

			/**
			 * Load the sources, sources groups and authentication groups and check them against the serial limits
			 */
			try {
				SourcesHandler sourceHandler = Sources.getSourceHandlerAndLoadSources(dataModulesHandlerXml.getDataModulesData(),null);
				SourcesData sourcesData = sourceHandler.getSourcesData();

				/**
				 * If we need only to return the Sources, not to check if the application configuration file has been modified
				 */
				if (returnSourcesData != null && returnSourcesData.length > 0) {
					returnSourcesData[0] = sourcesData;
					return false;
				}

				int maxSourcesNumber = MuseProxy.getMuseProxySerial().getMaxSources();
				int loadedSourcesNumber = sourcesData.getSourcesList().size();
				// A limit of -1 means no limit. The check uses a strict greater-than, so a count
				// exactly at the limit is allowed.
				if (maxSourcesNumber != -1 && loadedSourcesNumber > maxSourcesNumber) {
					throw new MuseProxySerialLimitReachedException(1,
							webContextApplication.getIdentifier(), "" + maxSourcesNumber, "" + loadedSourcesNumber);
				}

				SourcesGroupsHandler sourcesGroupsHandler = SourcesGroups.getSourcesGroupsHandlerAndLoadSourcesGroups(dataModulesHandlerXml.getDataModulesData(), null);
				SourcesGroupsData sourceGroups = sourcesGroupsHandler.getSourcesGroupsData();
				int maxSourcesGroupsNumber = MuseProxy.getMuseProxySerial().getMaxSourcesGroups();
				int loadedSourcesGroupsNumber = sourceGroups.getGroups().size();
				if (maxSourcesGroupsNumber != -1 && loadedSourcesGroupsNumber > maxSourcesGroupsNumber) {
					throw new MuseProxySerialLimitReachedException(2,
							webContextApplication.getIdentifier(), "" + maxSourcesGroupsNumber, "" + loadedSourcesGroupsNumber);
				}

				AuthenticationGroupsHandler authGroupsHandler = AuthenticationGroups.getAuthenticationGroupsHandlerAndLoadAuthenticationGroups(dataModulesHandlerXml.getDataModulesData(), null);
				AuthenticationGroupsData authGroupsData = authGroupsHandler.getAuthenticationGroupsData();
				int maxAuthGroupsNumber = MuseProxy.getMuseProxySerial().getMaxAuthGroups();
				int loadedAuthGroupsNumber = authGroupsData.getAuthenticationGroupDataList().size();
				if (maxAuthGroupsNumber != -1 && loadedAuthGroupsNumber > maxAuthGroupsNumber) {
					throw new MuseProxySerialLimitReachedException(3,
							webContextApplication.getIdentifier(), "" + maxAuthGroupsNumber, "" + loadedAuthGroupsNumber);
				}
			}
			catch (MuseProxySerialLimitReachedException le) {
				throw le;
			}
			catch (Exception e) {
			}

			// A missing current file yields null metadata here, which counts as a change.
			return !existingConfigurationFileMetadata.equals(currentConfigurationFileMetadata);
		}
		return false;
	}

	public WebContextApplication getContextApplicationByCode (int code) {
		return this.applications.getApplicationContextByCode(code);
	}

	/**
	 * Returns the source from this web context application's datamodules handler file with a specific code
	 *
	 * @param wca
	 * @param code
	 * @return the matching source, or null if none is found or the sources cannot be loaded
	 */
	public static SourceData getSourceInAppByCode(com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication wca, int code)
	{
		SourcesData[] srcsData = new SourcesData[1];
		try
		{
			ApplicationsRefresher.checkApplicationDataModulesHandlerFile(wca, srcsData);
			// When no module filled the slot, srcsData[0] stays null; the resulting failure is
			// caught below and null is returned.
			for (SourceData source : srcsData[0].getSourcesList())
			{
				if (source.getCode() == code) return source;
			}
			
			return null;
		}
		catch(MuseProxySerialLimitReachedException le)
		{
			return null;
		}
		catch(Throwable t)
		{
			return null;
		}
	}
}
