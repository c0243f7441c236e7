package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains the configuration settings for a {@link WebContext}.</br>
 * 
 * @see WebContext
 * 
 */
public class WebContextConfiguration {

	/** The {@link WebContext} associated with the current configuration. */
	private WebContext webContext = null;

	/** The name of the file containing the configuration file of the web context**/
	private String webContextConfigurationFileName = null;
	
	/** The configuration file metadata for the {@link WebContext} configuration. */
	private ConfigurationFileMetadata configurationFileMetadata = null;
	
	/** The unique Web Context name. */
	private String name = null;

	/** The description of the Web Context. */
	private String description = null;
	
	/** The {@link WebModule}s the present {@link WebContext} groups. */
	private WebModules webModules = null;
	
	/** The Web Module mappings of the present {@link WebContext} */	
	private List<WebModuleMapping> webModuleMappingsList = null;
	
	/** The Web Module authentication relations of the present {@link WebContext} */	
	private WebModuleAuthenticationRelations webModuleAuthenticationRelations = null;

	/** The activation rules for the present {@link WebContext}. */
	private WebContextActivationRules webContextActivationRules = null;
	
	/** The {@link WebContextFileSets} of the {@link WebContext}. */
	private WebContextFileSets fileSets = null;
	
	/** The MIME mappings for this configuration.
	 * The key is the MIME mapping extension and the value represents the MIME mapping itself */
	private Map<String, WebContextMIMEMapping> mimeMappingsMap = null;
	
	/** The xml loader for the {@link WebContextConfiguration} object. */
	private WebContextConfigurationLoaderXml webContextConfigurationLoaderXml = new WebContextConfigurationLoaderXml(this);
	
	// the custom HTTP headers for the current configuration
	
	/** The custom HTTP headers set within the global configuration */
	private List<Pair<String, String>> globalCustomHttpHeaders = null;
	
	/** The custom HTTP headers for the current configuration */
	private List<Pair<String, String>> customHttpHeaders = null;
	
	/** The authentication timeout; -1 means the global "WEB_AUTHENTICATION_TIMEOUT" option is used */
	private long authenticationTimeout = -1;
	
	/** Determines whether global custom HTTP headers are enabled */
	private boolean inheritGlobalHttpHeaders = true;
	
	
	/**
	 * Constructor of the {@link WebContextConfiguration} object.
	 * 
	 * @param webContext the {@link WebContext} associated with the current configuration
	 */
	public WebContextConfiguration(WebContext webContext) {

		// The context is assigned before the defaults are built, because WebModules is constructed
		// with it.
		this.webContext = webContext;
		
		// initialize default values
		initDefaultValues();
	}

	/**
	 * Initializes the default values for this {@link WebContextConfiguration}.
	 */
	private void initDefaultValues() {

		// The name and description default to empty strings, not null.
		this.name = "";
		this.description = "";
		
		// -1 is a marker, not a duration. It makes getAuthenticationTimeout fall back to the
		// global option when read.
		authenticationTimeout = -1;
		
		// These objects are always created here, so their getters do not return null. The global
		// and custom header lists stay null until they are set.
		this.webContextActivationRules = new WebContextActivationRules();
		
		this.webModules = new WebModules(webContext);

		this.webModuleMappingsList = new ArrayList<WebModuleMapping>();
		
		this.webModuleAuthenticationRelations = new WebModuleAuthenticationRelations();
		
		this.fileSets = new WebContextFileSets();
		this.mimeMappingsMap = new LinkedHashMap<String, WebContextMIMEMapping>();
	}
	
	/**
	 * Setter for the web context unique name
	 * 
	 * @param name the web context unique name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Getter for the web context unique name
	 * 
	 * @return the web context unique name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Setter for the description of the web context
	 * 
	 * @param description the description of the web context
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Getter for the description of the web context
	 * 
	 * @return the description of the web context
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Getter for the Web Context-level authentication time for each {@link WebContextAuthentication} object. 
	 * If no value was set, the global "WEB_AUTHENTICATION_TIMEOUT" option is returned. 
	 * 
	 * @return time after which the {@link WebContextAuthentication} expires
	 */
	public long getAuthenticationTimeout() {
		
		// Only exactly -1 falls back to the global option. Any other value, including 0 or other
		// negatives, is returned as is. With 0, an authentication stays valid only within the same
		// millisecond as its last access.
		if(authenticationTimeout == -1) {
			return MuseProxy.getOptions().getLong("WEB_AUTHENTICATION_TIMEOUT");
		} 
		else {
			return authenticationTimeout;
		}
	}
	
	/**
	 * Setter for the Web Context-level authentication time for each {@link WebContextAuthentication} object. 
	 * A value of -1 means the global "WEB_AUTHENTICATION_TIMEOUT" option is used. 
	 * 
	 * @param authenticationTimeout time after which the {@link WebContextAuthentication} expires
	 */
	public void setAuthenticationTimeout(long authenticationTimeout) {
		this.authenticationTimeout = authenticationTimeout;
	}

	/**
	 * Getter for the {@link WebModuleMapping}s set for the current {@link WebContext}.
	 *  
	 * @return the {@link WebModuleMapping}s set for the current {@link WebContext}
	 */
	public List<WebModuleMapping> getWebModuleMappingsList() {
		return webModuleMappingsList;
	}
	
	/**
	 * Getter for the {@link WebModuleAuthenticationRelations} set for the current {@link WebContext}.
	 *  
	 * @return the {@link WebModuleAuthenticationRelations} set for the current {@link WebContext}
	 */
	public WebModuleAuthenticationRelations getWebModuleAuthenticationRelations() {
		return webModuleAuthenticationRelations;
	}
		
	/**
	 * Getter for the {@link WebContextFileSets} of the current {@link WebContext}.
	 *  
	 * @return the {@link WebContextFileSets} of the current {@link WebContext}
	 */
	public WebContextFileSets getFileSets() {
		return fileSets;
	}
	
	/**
	 * Getter for the {@link Map} of the MIME mappings of this {@link WebContext}.
	 * The key is the MIME mapping extension and the value represents the MIME mapping itself.
	 * 
	 * @return the {@link Map} of the MIME mappings of this {@link WebContext}
	 */
	public Map<String, WebContextMIMEMapping> getMimeMappingsMap() {
		return mimeMappingsMap;
	}
		
	/**
	 * Getter for the {@link WebModules} of the current {@link WebContext}.
	 *  
	 * @return the {@link WebModules} of the current {@link WebContext}
	 */
	public WebModules getWebModules() {
		return webModules;
	}
	
	/**
	 * Getter for the {@link WebContextConfigurationLoaderXml} object associated with the current {@link WebContext}.
	 *  
	 * @return the {@link WebContextConfigurationLoaderXml} object associated with the current {@link WebContext}
	 */
	public WebContextConfigurationLoaderXml getWebContextConfigurationLoaderXml() {
		return webContextConfigurationLoaderXml;
	}
	
	/**
	 * Getter for the parent {@link WebContext} of the present {@link WebContextConfiguration} object.
	 * 
	 * @return the parent {@link WebContext}
	 */
	public WebContext getWebContext() {
		return webContext;
	}
	
	/**
	 * Getter for the name of the file containing the configuration file of the 
	 * current web context.
	 * 
	 * @return the name of the file containing the configuration file of the 
	 * current web context.
	 */
	public String getWebContextConfigurationFileName() {
		
		return webContextConfigurationFileName;
	}

	/**
	 * Setter for the name of the file containing the  configuration file of the 
	 * current web context.
	 * 
	 * @param webContextConfigurationFileName the web context configuration file name
	 */
	public void setWebContextConfigurationFile(String webContextConfigurationFileName) {
		
		this.webContextConfigurationFileName  = webContextConfigurationFileName;
	}

	/**
	 * Getter for the {@link WebContextActivationRules} object associated with the 
	 * current web context.
	 * 
	 * @return the {@link WebContextActivationRules} object associated with the 
	 * current web context.
	 */
	public WebContextActivationRules getWebContextActivationRules() {

		return webContextActivationRules;
	}
	
	/**
	 * Setter for the configuration file metadata.
	 * 
	 * @param configurationFileMetadata a {@link ConfigurationFileMetadata} object
	 */
	public void setConfigurationFileMetadata(ConfigurationFileMetadata configurationFileMetadata){
		this.configurationFileMetadata = configurationFileMetadata;			
	}
	
	/**
	 * Getter for the configuration file metadata.
	 * 
	 * @return a {@link ConfigurationFileMetadata} object
	 */
	public ConfigurationFileMetadata getConfigurationFileMetadata(){
		return configurationFileMetadata;			
	}
	
	/**
	 * Getter for the {@link List} of global custom HTTP headers.
	 * </br></br> It includes {@link Pair}s of name and value for each such header.
	 * 
	 * @return the {@link List} of global custom HTTP headers
	 */
	public List<Pair<String, String>> getGlobalCustomHttpHeaders() {
		return globalCustomHttpHeaders;
	}
	
	/**
	 * Setter for the {@link List} of global custom HTTP headers.
	 * </br></br> It includes {@link Pair}s of name and value for each such header.
	 * 
	 * @param globalCustomHttpHeaders the {@link List} of global custom HTTP headers
	 */
	public void setGlobalCustomHttpHeaders(List<Pair<String, String>> globalCustomHttpHeaders) {
		// The given list is stored by reference, so later changes to it are visible here.
		this.globalCustomHttpHeaders = globalCustomHttpHeaders;
	}
	
	/**
	 * Specifies whether the global custom HTTP headers are used for the present {@link WebContext}.
	 *
	 * @return the validation value regarding the use of global custom HTTP headers inside the present {@link WebContext}
	 */
	public boolean isInheritGlobalHttpHeaders() {
		return inheritGlobalHttpHeaders;
	}
	
	/**
	 * Setter for the validation value regarding the use of global custom HTTP headers inside the present {@link WebContext}.
	 *
	 * @param inheritGlobalHttpHeaders the validation value regarding the use of global custom HTTP headers inside the present {@link WebContext}
	 */
	public void setInheritGlobalHttpHeaders(boolean inheritGlobalHttpHeaders) {
		this.inheritGlobalHttpHeaders = inheritGlobalHttpHeaders;
	}
	
	/**
	 * Getter for the {@link List} of custom HTTP headers of the present configuration.
	 * </br></br> It includes {@link Pair}s of name and value for each such header.
	 * 
	 * @return the {@link List} of custom HTTP headers of the present configuration
	 */
	public List<Pair<String, String>> getCustomHttpHeaders() {
		return customHttpHeaders;
	}
	
	/**
	 * Setter for the {@link List} of custom HTTP headers of the present configuration.
	 * </br></br> It includes {@link Pair}s of name and value for each such header.
	 * 
	 * @param customHttpHeaders the {@link List} of custom HTTP headers of the present configuration
	 */
	public void setCustomHttpHeaders(List<Pair<String, String>> customHttpHeaders) {
		// The given list is stored by reference, so later changes to it are visible here.
		this.customHttpHeaders = customHttpHeaders;
	}
}
