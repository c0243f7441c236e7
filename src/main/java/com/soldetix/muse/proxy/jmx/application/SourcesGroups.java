package com.soldetix.muse.proxy.jmx.application;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesGroupsHandler;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.configuration.impl.SourcesGroupsSaverXml;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupsData;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModulesData;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;

/**
 * Title:        SourcesGroups
 * Description:  Implementation for handling the Sources Groups Data actions for a Mu SE's Web Module.
 */

public class SourcesGroups implements SourcesGroupsMBean {

	/**
	 * The Data Modules Data object specific for this Web Module.
	 */
	private DataModulesData dataModulesData = null;


	/**
	 * Constructor.
	 */
	public SourcesGroups( DataModulesData dataModulesData) {
		this.dataModulesData = dataModulesData;
	}

	/**
	 * Retrieves the list of Sources Group Data objects, as a String, defined for a certain Web Module.
	 *
	 * @return           the String containing the list of Sources Group Data objects (displayed using a specific stylesheet)
	 * @throws Exception if an error occurs during the operation. Its message contains the cause.
	 */
	public String getSourcesGroups() throws Exception {
		// A null identifier makes the handler load every group instead of filtering, so this
		// returns the whole list.
		return getSourcesGroupsByIdentifier( null);
	}

	/**
	 * Retrieves a certain Sources Group Data object, as a String, specified by the given identifier, for a certain Web Module.
	 *
	 * @param groupIdentifier  the identifier of the Sources Group Data object to be retrieved
	 * @return           the String containing the Sources Group Data (displayed using a specific stylesheet)
	 * @throws Exception if an error occurs during the operation. Its message contains the cause.
	 */
	public String getSourcesGroupsByIdentifier( String groupIdentifier) throws Exception {

		// if an empty string was received as identifier, it is set to 'null'
		if( groupIdentifier != null && groupIdentifier.length() == 0) {
			// An empty identifier is treated like null, so it lists all groups rather than
			// filtering on "".
			groupIdentifier = null;
		}

		SourcesGroupsHandler sourcesGroupsHandler = getSourcesGroupsHandlerAndLoadSourcesGroups( groupIdentifier);

		SourcesGroupsData sourcesGroupsData = sourcesGroupsHandler.getSourcesGroupsData();

		// A missing or empty group list gives a fixed message instead of an empty stylesheet
		// result.
		if( sourcesGroupsData.getGroups() == null || sourcesGroupsData.getGroups().size() == 0) {
			return "No Sources Group Data has been found.";
		}
		SourcesGroupsSaverXml sourcesGroupsDataSaverXml = new SourcesGroupsSaverXml();
		// The saver writes into a fresh document on each call, so earlier results are not carried
		// into later ones.
		sourcesGroupsDataSaverXml.setConfigurationDocument( ICEXmlUtil.createXmlDocument());
		sourcesGroupsDataSaverXml.setSourcesGroupsData( sourcesGroupsData);
		sourcesGroupsDataSaverXml.save();
		Element sourcesGroupsElement = sourcesGroupsDataSaverXml.getSavedElement();

		String stylesheetLocation = dataModulesData.getDataModulesHandler().getParentWebContext().getJmxStylesheetLocation( "SourcesGroupsData.xsl");
		String result = ProxyUtil.applyXSLtoString( ICEXmlUtil.nodeToString( sourcesGroupsElement), stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
		// A null from the stylesheet step becomes a readable message, so callers always get a
		// String.
		if( result == null) {
			result = "Error applying stylesheet.";
		}

		return result;
	}


	/**
	 * Gets the Sources Groups Handler for this Application Web Module depending of its type and loads the Sources Groups Data
	 */
	private SourcesGroupsHandler getSourcesGroupsHandlerAndLoadSourcesGroups( String sourcesGroupIdentifier) throws Exception {
		return getSourcesGroupsHandlerAndLoadSourcesGroups( dataModulesData, sourcesGroupIdentifier);
	}

	/**
	 * Gets the Sources Groups Handler for a certain Application Web Module depending of its type and loads the Sources Groups Data.
	 *
	 * @param dataModulesData       the Data Modules Data object specific for a certain Application Web Module
	 * @param sourcesGroupIdentifier the identifier of the Sources Group data to be retrieved
	 * @return           the loaded Sources Groups Handler object
	 * @throws Exception if an error occurs during the operation. Its message contains the cause.
	 */
	public static SourcesGroupsHandler getSourcesGroupsHandlerAndLoadSourcesGroups( DataModulesData dataModulesData, String sourcesGroupIdentifier) throws Exception {
		DataModuleMap sourcesGroupsDataModuleMap = dataModulesData.getSelectedSourcesGroupsMap();

		String className = sourcesGroupsDataModuleMap.getClassName();

		Class<SourcesHandler> sourcesGroupHandlerClass = null;
		try {
			// The handler class comes from the selected groups map's configuration, so any class
			// on the classpath with the right constructor can be plugged in.
			sourcesGroupHandlerClass = (Class<SourcesHandler>)Class.forName( className);
		} catch( ClassNotFoundException e) {
			throw new Exception( "Authentication Groups Handler class \""+ className+ "\" cannot be loaded: "+ e.getMessage());
		}

		// Class.forName either returns a class or throws, so this check only guards against a null
		// result.
		if( sourcesGroupHandlerClass == null) {
			throw new Exception( "Authentication Groups Handler class \""+ className+ "\" cannot be loaded.");
		}

		SourcesGroupsData sourcesGroupsData = new SourcesGroupsData();
		SourcesGroupsHandler sourcesGroupsHandler = null;
		try {
			Class<?>[] intArgsClass = new Class[]{ SourcesGroupsData.class, DataModuleMap.class};
			// The handler gets a new, empty SourcesGroupsData and the selected sources map, not
			// the groups map. The argument order must match the (SourcesGroupsData, DataModuleMap)
			// constructor signature.
			Object[] initHandlerParameters = new Object[] { sourcesGroupsData, dataModulesData.getSelectedSourcesMap()};

			Constructor<?> intArgsConstructor = sourcesGroupHandlerClass.getConstructor( intArgsClass);
			sourcesGroupsHandler = (SourcesGroupsHandler)( intArgsConstructor.newInstance( initHandlerParameters));

		} catch( Exception e) {
			// Any constructor failure, including a missing public constructor or a class that is
			// not a SourcesGroupsHandler, is reported here with the class name.
			throw new Exception( "Authentication GroupsHandler class \""+ className+ "\" cannot be instantiated: "+ e.getMessage());
		}

		// The configuration parameters are set
		sourcesGroupsHandler.setConfigurationParameters( sourcesGroupsDataModuleMap.getConfigurationParameters());
		// Configuration and the parent web context are set before load or filter, because those
		// calls run afterwards.
		sourcesGroupsHandler.setParentWebContext( dataModulesData.getDataModulesHandler().getParentWebContext());

		if( sourcesGroupIdentifier == null) {
			sourcesGroupsHandler.load();
		} else {
			// The identifier travels to filter through the action parameters under the
			// SOURCES_GROUP_ID key, not as an argument.
			sourcesGroupsHandler.getActionParameters().put( "SOURCES_GROUP_ID", sourcesGroupIdentifier);
			sourcesGroupsHandler.filter();
		}

		return sourcesGroupsHandler;
	}
}
