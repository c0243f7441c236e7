/*
 * Holds the infobase's settings as public static fields, each starting at its default constant.
 * load fills them from two sources: the caller's configuration and a system configuration read
 * from the MuseInfoBaseSettings.xml resource. Only the search map, connectors map, modules util
 * library and global app name come from the system file; every other key comes from the caller's
 * configuration. The groups file and each directory up to the export directory must exist, or load
 * stops. Code that reads these fields before load, or after it fails, sees defaults or partly
 * updated values.
 */
package com.soldetix.muse.factory.infobase;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.configuration.ICEXmlConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.factory.infobase.util.FileUtil;

import javax.servlet.UnavailableException;

/**
 * This class describes conf file elements and their default values.
 */

public class MuseInfoBaseConfiguration
{


	/** System configuration file name */
	public static final String SYS_CONFIGURATION_FILE_NAME =  "MuseInfoBaseSettings.xml";

	public final static String XMLDB = "xmldb:exist:http://admin:@localhost:8000/exist/xmlrpc";
	public final static String SEARCH_MAP = "SEARCH.xml";
	public final static String CONNECTORS_MAP = "Connectors.xml";
	public final static String MODULES_UTIL_LIB = "modulesutil.jar";
	public static String GLOBAL_APP_NAME = "global";
	final static String INFOBASE_DIRECTORY = "${MUSE_HOME}/use/modules/infobase";
	final static String PACKAGES_DIRECTORY = "${MUSE_HOME}/factory/global/sources/lib";
	public final static String GROUPS_CONFIG_FILE = "${MUSE_HOME}/factory/profiles/groups.xml";
	final static String TEMP_DIRECTORY = "${MUSE_HOME}/factory/tmp";
	final static String PACKAGES_TEMP_DIRECTORY = "${MUSE_HOME}/factory/global/sources/temp";
	final static String DOWNLOAD_DIRECTORY = "${MUSE_HOME}/factory/global/download";
	final static String DOWNLOAD_TEMP_DIRECTORY = "${MUSE_HOME}/factory/global/download/temp";
	final static String DOWNLOAD_CONFLICTS_DIRECTORY = "${MUSE_HOME}/factory/global/download/conflicts";
	final static String LOCAL_DOWNLOAD_DIRECTORY = "${MUSE_HOME}/factory/download";
	final static String MAPPINGS_INDEX_FILE = "MappingsIndex.xml";
	final static String MAPPINGS_INDEX_DIRECTORY = "${MODULES_HOME}/profiles";
	final static String SOURCE_FACTORIES_CONFIGURATION = "${MUSE_HOME}/factory/SourceFactoriesConfiguration.xml";
	final static String EXPORT_DIRECTORY = "${MUSE_HOME}/factory/tmp/exports";
	final static String MUSE_MANUALS_DIRECTORY = "${MUSE_HOME}/factory/global/manuals";
	/**
	 * Defaults with ${...} placeholders are stored as they are; resolving them is left to whoever
	 * reads them.
	 */
	public static String xmldbURL = XMLDB;
	public static String searchMap = SEARCH_MAP;
	public static String connectorsMap = CONNECTORS_MAP;
	public static String modulesUtilLib = MODULES_UTIL_LIB;
	public static String globalAppName = GLOBAL_APP_NAME;
	public static String infoBaseDirectory =  INFOBASE_DIRECTORY;
	public static String groupsConfigurationFile = GROUPS_CONFIG_FILE;
	/**
	 * load does not set this field, so it keeps whatever value another class gives it.
	 */
	public static ICELog log = null;
	public static String tempDirectory = TEMP_DIRECTORY;
	public static String packagesDirectory = PACKAGES_DIRECTORY;
	public static String packagesTempDirectory = PACKAGES_TEMP_DIRECTORY;
	public static String downloadDirectory = DOWNLOAD_DIRECTORY;
	public static String downloadTempDirectory = DOWNLOAD_TEMP_DIRECTORY;
	public static String downloadConflictsDirectory = DOWNLOAD_CONFLICTS_DIRECTORY;
	public static String localDownloadDirectory = LOCAL_DOWNLOAD_DIRECTORY;
	public static String exportDirectory = EXPORT_DIRECTORY;
	public static String museManualsDirectory = MUSE_MANUALS_DIRECTORY;
	public static String sourceFactoriesConfiguration = SOURCE_FACTORIES_CONFIGURATION;


	/**
	 * Loads and sets configuration for MuseInfoBase servlet.
	 * Checks for mandatory elements.
	 *
	 * @param configuration - ICEConfiguration object that loaded XML configuration file
	 * @throws MuseInfoBaseException wrapper for UnavailableException, Exception
	 */
	public static void load(ICEConfiguration configuration) throws MuseInfoBaseException
	{
		try
		{
			// The system configuration is built before any field is assigned, so if building it
			// throws, every field keeps its earlier value.
			ICEConfiguration systemConfiguration = new ICEXmlConfiguration(FileUtil.getResource(SYS_CONFIGURATION_FILE_NAME));
			xmldbURL = configuration.getValue("XMLDB", MuseInfoBaseConfiguration.XMLDB);
			downloadDirectory = configuration.getValue("DOWNLOAD_DIRECTORY", DOWNLOAD_DIRECTORY);
			// These four keys are read from the system file, not from the configuration passed in,
			// so the caller cannot override them.
			searchMap = systemConfiguration.getValue("SEARCH_MAP", MuseInfoBaseConfiguration.SEARCH_MAP);
			connectorsMap = systemConfiguration.getValue("CONNECTORS_MAP", MuseInfoBaseConfiguration.CONNECTORS_MAP);
			modulesUtilLib = systemConfiguration.getValue("MODULES_UTIL_LIB", MuseInfoBaseConfiguration.MODULES_UTIL_LIB);
			globalAppName = systemConfiguration.getValue("GLOBAL_APP_NAME", MuseInfoBaseConfiguration.GLOBAL_APP_NAME);
			groupsConfigurationFile = configuration.getValue("GROUPS_CONFIG_FILE", MuseInfoBaseConfiguration.GROUPS_CONFIG_FILE);
			// Each check comes after its field is assigned, so a failure leaves a partial update.
			// For example, if the temp directory is missing, the XMLDB URL, the maps and the
			// groups file already hold new values and tempDirectory holds the bad path, while
			// packagesDirectory and everything after it keep their previous values.
			if (!FileUtil.fileExists(groupsConfigurationFile))
			{
				// This UnavailableException never leaves the method; the catch at the end turns it
				// into a MuseInfoBaseException that carries only its message.
				throw new UnavailableException("Groups configuration file not found. Incorrect path [" + groupsConfigurationFile + "].");
			}
			tempDirectory = configuration.getValue("TEMP_DIRECTORY", MuseInfoBaseConfiguration.TEMP_DIRECTORY);
			if (!FileUtil.dirExists(tempDirectory))
			{
				throw new UnavailableException("Temporary directory does not exist[" + tempDirectory + "].");
			}
			packagesDirectory = configuration.getValue("PACKAGES_DIRECTORY", MuseInfoBaseConfiguration.PACKAGES_DIRECTORY);
			if (!FileUtil.dirExists(packagesDirectory))
			{
				throw new UnavailableException("Source Packages download directory does not exist [" + packagesDirectory + "].");
			}
			packagesTempDirectory = configuration.getValue("PACKAGES_TEMP_DIRECTORY", MuseInfoBaseConfiguration.PACKAGES_TEMP_DIRECTORY);
			if (!FileUtil.dirExists(packagesTempDirectory))
			{
				throw new UnavailableException("Temporary Source Packages download directory  does not exist [" + packagesTempDirectory + "].");
			}
			downloadDirectory = configuration.getValue("DOWNLOAD_DIRECTORY", MuseInfoBaseConfiguration.DOWNLOAD_DIRECTORY);
			if (!FileUtil.dirExists(downloadDirectory))
			{
				throw new UnavailableException("Repacked Source Packages directory does not exist [" + downloadDirectory + "].");
			}
			downloadTempDirectory = configuration.getValue("DOWNLOAD_TEMP_DIRECTORY", MuseInfoBaseConfiguration.DOWNLOAD_TEMP_DIRECTORY);
			if (!FileUtil.dirExists(downloadTempDirectory))
			{
				throw new UnavailableException("Temporary repacked Source Packages directory does not exist [" + downloadTempDirectory + "].");
			}
			downloadConflictsDirectory = configuration.getValue("DOWNLOAD_CONFLICTS_DIRECTORY", MuseInfoBaseConfiguration.DOWNLOAD_CONFLICTS_DIRECTORY);
			if (!FileUtil.dirExists(downloadConflictsDirectory))
			{
				throw new UnavailableException("Temporary conflictual Source Packages directory does not exist [" + downloadConflictsDirectory + "].");
			}
			localDownloadDirectory = configuration.getValue("LOCAL_DOWNLOAD_DIRECTORY", MuseInfoBaseConfiguration.LOCAL_DOWNLOAD_DIRECTORY);
			if (!FileUtil.dirExists(localDownloadDirectory))
			{
				throw new UnavailableException("Local Source Packages download directory does not exist[" + localDownloadDirectory + "].");
			}
			exportDirectory = configuration.getValue("EXPORT_DIRECTORY", MuseInfoBaseConfiguration.EXPORT_DIRECTORY);
			if (!FileUtil.dirExists(exportDirectory))
			{
				throw new UnavailableException("Export directory does not exist[" + exportDirectory + "].");
			}
			// The manuals directory and the source factories configuration are assigned without
			// any existence check, unlike the directories above.
			museManualsDirectory = configuration.getValue("MUSE_MANUALS_DIRECTORY", MuseInfoBaseConfiguration.MUSE_MANUALS_DIRECTORY);
			// As with the other keys, the SOURCE_FACTORIES_CONFIGURATION default
			// field is used as a fallback.
			sourceFactoriesConfiguration = configuration.getValue("SOURCE_FACTORIES_CONFIGURATION", MuseInfoBaseConfiguration.SOURCE_FACTORIES_CONFIGURATION);
		}
		catch (Exception e)
		{
			// Only the message survives the wrapping, so the original exception type and stack
			// trace are lost; an exception with no message gives a MuseInfoBaseException whose
			// message is null.
			throw new MuseInfoBaseException(e.getMessage());
		}
	}
}
