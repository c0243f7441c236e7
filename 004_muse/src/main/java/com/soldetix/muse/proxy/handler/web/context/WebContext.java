package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.RequestHandler;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Web Context is a directory-backed set of Web Modules and configuration that serves requests
 * routed to it; clones share the configuration and parent Request Handler.
 */
public class WebContext implements Cloneable {
    public static final String RESOURCES_DIRECTORY_NAME = "www";
	
	public static final String DEFAULT_STYLESHEETS_DIRECTORY_NAME = "stylesheets";

	public static final String DEFAULT_JMX_STYLESHEETS_DIRECTORY_NAME = "jmx";


	private String identifier;

	private File directory;

	private File resourcesDirectory;

	protected File stylesheetsDirectory = null;

	protected File jmxStylesheetsDirectory = null;

	private RequestHandler parentRequestHandler;

	private WebContextConfiguration configuration = new WebContextConfiguration(this);

	private WebContextVariablesResolver variableResolver;


	/**
	 * Derives the fixed layout under the context directory: directory/www,
	 * directory/www/stylesheets and directory/www/stylesheets/jmx. Only paths are built; nothing
	 * is checked to exist.
	 */
	public WebContext(String identifier, File directory) throws Exception {
		this.identifier = identifier;
		this.directory = directory;
		this.resourcesDirectory = new File(directory, WebContext.RESOURCES_DIRECTORY_NAME);
		this.stylesheetsDirectory = new File(resourcesDirectory, WebContext.DEFAULT_STYLESHEETS_DIRECTORY_NAME);
		this.jmxStylesheetsDirectory = new File(stylesheetsDirectory, WebContext.DEFAULT_JMX_STYLESHEETS_DIRECTORY_NAME);
		variableResolver = new WebContextVariablesResolver(this);
	}


	/**
	 * Called by the Request Handler to process the Requests
	 * for this Context.
	 *
	 * @param request The Request object for the current Request.
	 *
	 * @throws Exception If no Web Module can handle the Request or
	 * 			the Web Module's processing failed.
	 */
	public void handleRequest(Request request) throws Exception {
		// An empty or missing file part is treated as the root path "/".
		String urlFile = request.getFile();
		if(urlFile == null || urlFile.length() == 0) {
			urlFile = "/";
		}		
		
		String parentHandlerId = "";
		// The connection id used in log lines stays empty when the Request Handler has no parent;
		// this pattern repeats wherever a log line needs the id. setParentRequestHandler must have
		// been called before this method, or the call fails with a NullPointerException.
		if(parentRequestHandler.getParentHandler() != null) {
			parentHandlerId = parentRequestHandler.getParentHandler().getId();
		}
		
		WebModule webModuleToUse = getWebModuleForRequest(request);
	
		if(webModuleToUse == null) {
			MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Cannot assign a Web Module to handle the request.");
			throw new Exception("Cannot assign a Web Module to handle the request.");
		}

		// The module here is a clone, so setting its parent context does not touch the module held
		// in the configuration.
		webModuleToUse.setParentContext(this);

		MuseProxy.getStatistics().log(200, this, "216", parentHandlerId, webModuleToUse.getIdentifier());

		MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] [WebModule.id=" + webModuleToUse.getIdentifier() + "] Assigned WebModule to handle the request.");
		
		
		webModuleToUse.handleRequest(request);
	}


	/**
	 * This is the implementation of the Web Module selection mechanism
	 * inside the Web Context. For each Request that comes to the Web
	 * Context a Web Module is searched inside the Web Context's Web Module
	 * mappings list to handle that Request.
	 * This is done by calling the getMappedObject() method on each Web Module
	 * mapping object in the list. The first Web Module mapping that returns
	 * a Web Module will be used to handle the request, so the order of the
	 * mappings in the list decides the order in which they are checked.
	 *
	 * @param request The Request object for the current Request.
	 * @return A clone of the Web Module chosen to handle the current Request,
	 * 			or null if none was found or it could not be cloned.
	 */
	public WebModule getWebModuleForRequest(Request request) throws CloneNotSupportedException  {
		WebModule webModuleToUse = null;
		
		List<WebModuleMapping> webModuleMappingsList = configuration.getWebModuleMappingsList();

		List<WebModuleMapping> currentWebModuleMappingsList = new ArrayList<WebModuleMapping>();
		// The mappings are copied under the list's lock so the loop below runs without holding it,
		// and concurrent edits to the configuration cannot break the iteration.
		synchronized(webModuleMappingsList) {
			currentWebModuleMappingsList.addAll(webModuleMappingsList);
		}
		
		for(WebModuleMapping webModuleMapping: currentWebModuleMappingsList) {
			try {
				// A mapping that returns null or throws is skipped; the first mapping that returns
				// a module ends the search, so list order sets priority.
				if((webModuleToUse = webModuleMapping.getMappedObject(request)) == null) {
					continue;
				}
			} catch(Exception e) {
				String parentHandlerId = "";
				if(parentRequestHandler.getParentHandler() != null) {
					parentHandlerId = parentRequestHandler.getParentHandler().getId();
				}
				MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] Cannot process request: "+ MuseProxyServerUtils.getStackTrace(e));				
				
				/* The message is logged and the next Web Module mapping is checked. */
				continue;
			}
			// Reached only when a mapping returned a non-null module.
			break;
		}

		if(webModuleToUse == null) {
			return null;
		}

		try {
			/* Work with a copy of the Web Module and not the one that
			 * resides inside the Web Context's configuration.
			 */
			return (WebModule)webModuleToUse.clone();
		} catch(Exception e) {
			String parentHandlerId = "";
			if(parentRequestHandler.getParentHandler() != null) {
				parentHandlerId = parentRequestHandler.getParentHandler().getId();
			}
			
			MuseProxy.log(4, this, "[connection.id=" + parentHandlerId + "] [WebModule.id=" + webModuleToUse.getIdentifier() + "] Cannot create a clone of the WebModule: "+MuseProxyServerUtils.getStackTrace(e));
		}

		// Reached only when cloning failed; callers treat this the same as finding no module.
		return null;
	}


	public void setParentRequestHandler(RequestHandler parentRequestHandler) {
		this.parentRequestHandler = parentRequestHandler;
	}


	public RequestHandler getParentRequestHandler() {
		return parentRequestHandler;
	}


	public File getDirectory() {
		return directory;
	}


	public File getResourcesDirectory() {
		return resourcesDirectory;
	}


	public WebContextConfiguration getConfiguration() {
		return this.configuration;
	}


	public void setConfiguration(WebContextConfiguration configuration) {
		this.configuration = configuration;
	}


	/**
	 * Convenience method that gets the map containing the MIME
	 * mappings specified in the configuration file.
	 *
	 * @return The map containing the MIME mappings.
	 */
	public Map<String, WebContextMIMEMapping> getMIMEMappingsMap() {
		return configuration.getMimeMappingsMap();
	}



	public WebContextFileSetType getFileSetTypeForResource(String resourcePath) {
		return configuration.getFileSets().getFileSetTypeForPath(resourcePath);
	}


	public WebContextActivationRules getWebContextActivationRules() {
		return configuration.getWebContextActivationRules();
	}
	
	
	public List<String> getUrlRules() {
		return getWebContextActivationRules().getUrlRules();
	}


	public List<IPRule> getServerIpRules() {
		return getWebContextActivationRules().getServerIpRules();
	}
	
	
	public String getExpiry() {
		return getWebContextActivationRules().getExpiry();
	}


	public boolean isPrivateResource(String resourcePath) {
		return configuration.getFileSets().isPrivateFile(resourcePath);
	}


	public String resolveVariables(String expression) {
		return variableResolver.resolveVariables(expression);
	}
	

	/**
	 * On failure the expression is returned unchanged rather than propagating the exception.
	 */
	public String revertVariables(String expression) {
		try {
			return variableResolver.revertVariables(expression);
		} catch(Exception e) {
			String parentHandlerId = "";
			if(parentRequestHandler.getParentHandler() != null) {
				parentHandlerId = parentRequestHandler.getParentHandler().getId();
			}
			MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(e));
		}
		return expression;
	}


	/**
	 * Returns a copy of the current WebContext object that shares
	 * the configuration and the parent Request Handler with it.
	 *
	 * @return A copy of the current WebContext object.
	 */
	public Object clone() throws CloneNotSupportedException {
		// The shallow copy from Object.clone already shares these references; the setters make the
		// sharing explicit.
		WebContext clone = (WebContext)super.clone();

		clone.setConfiguration(this.configuration);
		clone.setParentRequestHandler(this.parentRequestHandler);
		return clone;
	}


	public String getIdentifier() {
		return this.identifier;
	}


	public String getName() {
		if(configuration == null) {
			return null;
		}
		return this.configuration.getName();
	}


	public String getDescription() {
		if(configuration == null) {
			return null;
		}
		return this.configuration.getDescription();
	}


	public File getStylesheetsDirectory() {
		return stylesheetsDirectory;
	}


	public File getJmxStylesheetsDirectory() {
		return jmxStylesheetsDirectory;
	}


	/**
	 * Returns an empty string when no JMX stylesheet directory is set; otherwise the absolute path
	 * of the named file, whether or not it exists.
	 */
	public String getJmxStylesheetLocation(String stylesheetName) {
		String stylesheetLocation = "";
		if(jmxStylesheetsDirectory == null) {
			return stylesheetLocation;
		}

		File stylesheetFile = new File(jmxStylesheetsDirectory, stylesheetName);
		return stylesheetFile.getAbsolutePath();
	}


	public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
	}


	public void unregisterMBean(MBeanServer mbeanServer) throws Exception {
	}


	/**
	 * Renders the relations as XML transformed by WebModuleAuthenticationRelations.xsl. Returns an
	 * empty string if cloning or saving fails, and "Error applying stylesheet." if the transform
	 * yields null.
	 */
	public String getWebModuleAuthenticationRelations() {
		WebModuleAuthenticationRelations webModuleAuthenticationRelations = configuration.getWebModuleAuthenticationRelations();

		/* If there are no Web Module authentication relations specified,
		 * then we return an appropiate message to the administrator.
		 */
		if(webModuleAuthenticationRelations.size() == 0) {
			return "There are no Web Module authentication relations defined for this Web Context.";
		}

		Document document = ICEXmlUtil.createXmlDocument();

		WebModuleAuthenticationRelationsSaverXml webModuleAuthenticationRelationsSaverXml = webModuleAuthenticationRelations.getWebModuleAuthenticationRelationsSaverXml();

		WebModuleAuthenticationRelationsSaverXml cloneOfWebModuleAuthenticationRelationsSaverXml = null;
		try {
			// The saver is cloned so that binding it to a fresh document does not alter the saver
			// held by the relations object.
			cloneOfWebModuleAuthenticationRelationsSaverXml = (WebModuleAuthenticationRelationsSaverXml)webModuleAuthenticationRelationsSaverXml.clone();
		} catch(CloneNotSupportedException cnse) {
			String parentHandlerId = "";
			if(parentRequestHandler.getParentHandler() != null) {
				parentHandlerId = parentRequestHandler.getParentHandler().getId();
			}
			MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(cnse));
			return "";
		}

		cloneOfWebModuleAuthenticationRelationsSaverXml.setDocument(document);

		try {
			cloneOfWebModuleAuthenticationRelationsSaverXml.save();
		} catch (Exception e) {
			String parentHandlerId = "";
			if(parentRequestHandler.getParentHandler() != null) {
				parentHandlerId = parentRequestHandler.getParentHandler().getId();
			}
			MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(e));

			return "";
		}

		Element webModuleAuthenticationRelationsElement = cloneOfWebModuleAuthenticationRelationsSaverXml.getSavedElement();
		document.appendChild(webModuleAuthenticationRelationsElement);

		String stylesheetLocation = getJmxStylesheetLocation("WebModuleAuthenticationRelations.xsl");

		String documentAsString = ProxyUtil.writeXMLDocument(document);
		String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
		if(result == null) {
			result = "Error applying stylesheet.";
		}

		return result;
	}


	/**
	 * Unlike the other renderers, a clone failure here is thrown as a RuntimeException, while a
	 * save failure returns an empty string.
	 */
	public String getFileSets() {
		WebContextFileSets webContextFileSets = configuration.getFileSets();

		Document document = ICEXmlUtil.createXmlDocument();

		WebContextFileSetsSaverXml webContextFileSetsSaverXml = webContextFileSets.getWebContextFileSetsSaverXml();

		WebContextFileSetsSaverXml cloneOfWebContextFileSetsSaverXml = null;
		try {
			cloneOfWebContextFileSetsSaverXml = (WebContextFileSetsSaverXml)webContextFileSetsSaverXml.clone();
		} catch(CloneNotSupportedException cnse) {
			throw new RuntimeException("Cannot save Filters Configuration:  " + cnse.getMessage());
		}

		cloneOfWebContextFileSetsSaverXml.setDocument(document);
		try {
			cloneOfWebContextFileSetsSaverXml.save();
		} catch(Exception e) {
			return "";
		}

		Element webContextFileSetsElement = cloneOfWebContextFileSetsSaverXml.getSavedElement();

		document.appendChild(webContextFileSetsElement);

		String stylesheetLocation = getJmxStylesheetLocation("FileSets.xsl");

		String documentAsString = ProxyUtil.writeXMLDocument(document);
		String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
		if(result == null) {
			result = "Error applying stylesheet.";
		}

		return result;
	}


	/**
	 * Any failure in any mapping discards the whole output and returns an empty string. The order
	 * of the mappings follows the map's key iteration order.
	 */
	public String getMimeMappings() {
		Map<String, WebContextMIMEMapping> mappings = configuration.getMimeMappingsMap();

		Document document = ICEXmlUtil.createXmlDocument();

		Element root = document.createElement("MIME_MAPPINGS");
		document.appendChild(root);

		try {
			for(String mappingName: mappings.keySet()) {
				WebContextMIMEMapping mapping = mappings.get(mappingName);
				WebContextMIMEMappingSaverXml webContextMIMEMappingSaverXml = mapping.getWebContextMIMEMappingSaverXml();

				WebContextMIMEMappingSaverXml cloneOfWebContextMIMEMappingSaverXml = (WebContextMIMEMappingSaverXml)webContextMIMEMappingSaverXml.clone();

				cloneOfWebContextMIMEMappingSaverXml.setDocument(document);

				cloneOfWebContextMIMEMappingSaverXml.save();

				Element mappingElement = cloneOfWebContextMIMEMappingSaverXml.getSavedElement();

				root.appendChild(mappingElement);
			}
		} catch(Exception e) {
			return "";
		}

		String stylesheetLocation = getJmxStylesheetLocation("MIMEMappings.xsl");

		String documentAsString = ProxyUtil.writeXMLDocument(document);
		String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
		if(result == null) {
			result = "Error applying stylesheet.";
		}

		return result;
	}


	/**
	 * A save failure returns the stylesheet error text even though no stylesheet was applied.
	 */
	public String getContextActivationRules() {				
		Document tmpDocument = ICEXmlUtil.createXmlDocument();

		Element root = tmpDocument.createElement("ICE-CONFIG");
        tmpDocument.appendChild(root);

		WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = getWebContextActivationRules().getWebContextActivationRulesElementHandlerXml();
		
		WebContextActivationRulesElementSaverXml webContextActivationRulesElementSaverXml = new WebContextActivationRulesElementSaverXml(webContextActivationRulesElementHandlerXml);
		
		try {
			webContextActivationRulesElementSaverXml.save(root);
		} catch(Exception e) {
			return "Error applying stylesheet.";
		}		
		
		String stylesheetLocation = getJmxStylesheetLocation("ContextActivationRules.xsl");
		
		String documentAsString = ProxyUtil.writeXMLDocument(tmpDocument);
		String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
		
		if(result == null) {
			result = "Error applying stylesheet.";
		}

		return result;		
	}


	public long getAuthenticationTimeout() {
		return configuration.getAuthenticationTimeout();
	}
	
	
	/**
	 * Negative values are ignored silently. A value equal to the global WEB_AUTHENTICATION_TIMEOUT
	 * is stored as -1, so the context keeps following the global setting. For example, with a
	 * global value of 30, setting 30 stores -1.
	 */
	public void setAuthenticationTimeout(long authenticationTimeout) {
		/* Validat the value for the new Web Context's authentication
		 * timeout.
		 */
		if(authenticationTimeout < 0) {
			return;
		}
		
		long currentAuthenticationTimeout = configuration.getAuthenticationTimeout();
				
		/* We check if the value for the authentication timeout has
		 * been modified.
		 */
		if(currentAuthenticationTimeout == authenticationTimeout) {
			return;
		}
		
		/* We check if the new value for the authentication timeout
		 * is the same with the one specified by the RequestHandlerWeb.
		 * If so, we will specify -1 to the
		 * authenticationTimeout property in the Web Context's
		 * configuration, meaning that the value used to validate the
		 * timeout will be the one specified in the
		 * WEB_AUTHENTICATION_TIMEOUT property in the RequestHandlerWeb's
		 * configuration.
		 */
		if(authenticationTimeout == MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT")) {
			configuration.setAuthenticationTimeout(-1);
			MuseProxy.log(4, this, "The value for the " + getIdentifier() + " Web Context's AUTHENTICATION_TIMEOUT property was changed from \"" + currentAuthenticationTimeout + "\" to \"-1\" because the provided value is the same as the one specified by the RequestHandlerWeb.");
			return;
		}
		
		/* Now we are sure that the new value for AUTHENTICATION_TIMEOUT
		 * is different from the one specified by the RequestHandlerWeb
		 * and from the one specified by the Web Context.
		 */
		configuration.setAuthenticationTimeout(authenticationTimeout);
		MuseProxy.log(4, this, "The value for the " + getIdentifier() + " Web Context's AUTHENTICATION_TIMEOUT property was changed from \"" + currentAuthenticationTimeout + "\" to \"" + authenticationTimeout + "\".");
	}
	
	
	/**
     * Save Web Context Configuration changes to disk.
     */
	public void saveToDisk() {
		Document webContextConfigurationDocument = createWebContextConfigurationDocument();
		
		updateDocumentForSaveToDiskAction(webContextConfigurationDocument);
		
		saveUpdatedDocumentToDisk(webContextConfigurationDocument);		
	}
	
	
	/**
	 * Will create the document to be updated in order to have the
	 * modifications saved
	 * 
	 * @return The document read from the Web Context's configuration file.
	 */
	public Document createWebContextConfigurationDocument() {
		WebContextConfiguration webContextConfiguration = getConfiguration();
		File webContextConfigurationFile = new File(getDirectory(), webContextConfiguration.getWebContextConfigurationFileName());

		if(!webContextConfigurationFile.exists()) {
			throw new RuntimeException("Invalid Web Context File: '" + webContextConfigurationFile.getAbsolutePath() + "'.");
		}

		try {
			return ICEXmlUtil.createXmlDocument(webContextConfigurationFile, false);
		} catch(Exception e) {
			throw new RuntimeException("Invalid '" + webContextConfigurationFile.getAbsolutePath() + "' Web Context File: " + e.getMessage());
		}	
	}


	/**
	 * Replaces all children of the first AUTHENTICATION_TIMEOUT element with a single text node.
	 * An empty text is written when the timeout equals the global value, so the file keeps
	 * deferring to it. Nothing is done if the element is absent.
	 */
	protected void updateDocumentForSaveToDiskAction(Document configurationDocument) {		
		Element webContextAuthenticationElement = ICEXmlUtil.getElementByTagName(configurationDocument, "AUTHENTICATION_TIMEOUT", 0);
		
		if(webContextAuthenticationElement != null) {
			NodeList values = webContextAuthenticationElement.getChildNodes();
			/* The NodeList is live, so the children are removed from the last one. */
			for(int j = values.getLength() - 1; j >= 0; j--) {
				webContextAuthenticationElement.removeChild(values.item(j));
			}
			
			String currentWebContextAuthenticationTimeoutString = "";
			long currentWebContextAuthenticationTimeout = getAuthenticationTimeout();
			if(currentWebContextAuthenticationTimeout != MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT")) {
				currentWebContextAuthenticationTimeoutString = "" + currentWebContextAuthenticationTimeout;
			}
			
			webContextAuthenticationElement.appendChild(configurationDocument.createTextNode(currentWebContextAuthenticationTimeoutString));
		}
	}

	
	/**
	 * A failed write is logged and rethrown as a RuntimeException; success is noted in the log.
	 */
	public void saveUpdatedDocumentToDisk(Document webContextConfigurationDocument) {
		WebContextConfiguration webContextConfiguration = getConfiguration();
		File webContextConfigurationFile = new File(getDirectory(), webContextConfiguration.getWebContextConfigurationFileName());		
				
		boolean successfullySaved = false;
		
		/* Save the updated configuration document to disk. */
		try {
			successfullySaved = MuseProxyServerUtils.saveFileToDisk(webContextConfigurationFile, webContextConfigurationDocument);
		} catch (Exception e) {
			/* A failed write is logged and reported to the caller. */
			MuseProxy.log(1, this, getIdentifier() + " Web Context configuration file \"" + webContextConfigurationFile.getAbsolutePath() + "\" could not be saved: " + MuseProxyServerUtils.getStackTrace(e));
			throw new RuntimeException("Cannot save '" + webContextConfigurationFile.getAbsolutePath() + "' Web Context File: " + e.getMessage());
		}
		
		if(successfullySaved) {
			MuseProxy.log(4, this, getIdentifier() + " Web Context configuration file \"" + webContextConfigurationFile.getAbsolutePath() + "\" was successfully saved.");
		}
	}	

}
