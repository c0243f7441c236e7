package com.soldetix.muse.proxy.handler;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.management.MBeanServer;

/**
 *
 * The RequestHandlersManager loads and keeps the configuration of all the request handlers.
 * The default configuration file is ${MUSE_HOME}/proxy/MuseProxyRequestHandlers.xml
 * Here a definition of a request handler can be seen:
 * <pre>
 * {@code
 * <REQUEST_HANDLER>
  <IDENTIFIER>RequestHandlerProxy</IDENTIFIER>
  <DESCRIPTION>...</DESCRIPTION>
  <CONFIGURATION_FILE>...</CONFIGURATION_FILE>
  <CLASS>com.soldetix.muse.proxy.handler.RequestHandlerProxy</CLASS>
</REQUEST_HANDLER>
 * }
 * </pre>
 */
public class RequestHandlersManager {

    

    /**
     * The default configuration file for a RequestHandlersManager 
     */
    public static final String DEFAULT_CONFIGURATION_FILE = ICEConfiguration.resolveVariables("${MUSE_HOME}/proxy/MuseProxyRequestHandlers.xml");

    
    private RequestHandlersManagerConfiguration configuration;    
    
    /**
     * @see #RequestHandlersManager(String)
     */
    private String configurationFilePath = null;
    
   /**
    * @see #getAvailableRequestHandlers()
    */
   private Map<RequestHandlerType, RequestHandler> availableRequestHandlers;
   
	
    /**
	 * builds a request handler manger from the XML file exhibited by configFile the keeps info about the available request handlers;
	 * 
	 * @param configurationFilePath the XML file path that holds information about the configured request handlers
	 */
    public RequestHandlersManager(String configurationFilePath) {

		this.configurationFilePath = configurationFilePath;

		if (configurationFilePath == null || configurationFilePath.length() == 0) {
    		// The constant is already resolved, so resolving it a second time has no further
    		// effect on an already expanded path.
    		this.configurationFilePath = ICEConfiguration.resolveVariables(DEFAULT_CONFIGURATION_FILE);
			
    		MuseProxy.log(ICELog.WARNING, this,
    				"No configuration file was provided. The default '" + this.configurationFilePath + "' will be used."); 
		}
    }
	

    /**
     * the method that execute the parsing of the XML configuration file and creates the configuration available as instance of {@link RequestHandlersManagerConfiguration}
     * 
     * {@link #availableRequestHandlers} will be initialized here.
     * 
     * @throws Exception in case the initialization cannot be completed
     */
	public void load() throws Exception {
        try {
    		configuration = new RequestHandlersManagerConfigurationLoaderXml(configurationFilePath).load();
        } catch(Exception e) {
			// The original exception is replaced by an IOException that keeps only its message.
			throw new IOException("Cannot load Request Handlers Manager configuration file '" + configurationFilePath + "': " + e.getMessage());
        }
        // A failing load() in any handler aborts the whole step, and availableRequestHandlers
        // keeps its previous value.
        availableRequestHandlers = enableAvailableRequestHandlers(configuration.getRequestHandlers());
    }
	
	
    /**
     * Will iterate each RequestHandler from the 'requestHandlersDefinitions' map and attempt 
	 * to initialize (load parameters) each request handler.
     * The request handlers will be stored in a map using their type as key.
     * 
     * @param requestHandlersDefinitions the set of definitions of request handlers that has to be considered when loading the configuration
	 * @return the map of available request handlers
     * @throws Exception in case for one of the request handlers the initialization cannot be completed
     */
    public Map<RequestHandlerType, RequestHandler> enableAvailableRequestHandlers(Map<RequestHandlerType, RequestHandler> requestHandlersDefinitions) throws Exception {
		Map<RequestHandlerType, RequestHandler> availableRequestHandlers = new LinkedHashMap<RequestHandlerType, RequestHandler>();
		
		Map<RequestHandlerType, RequestHandler> collectedRequestHandlers = new LinkedHashMap<RequestHandlerType, RequestHandler>();
		
		if(requestHandlersDefinitions == null) {
			return availableRequestHandlers;
		}
		// The entries are copied under the lock so that the slow load() calls below run without
		// holding it.
		synchronized (requestHandlersDefinitions) {
			for (RequestHandlerType type : requestHandlersDefinitions.keySet()) {
				RequestHandler requestHandler = requestHandlersDefinitions.get(type);
				collectedRequestHandlers.put(type, requestHandler);
			}
			// the lock on requestHandlersDefinitions will be released when we exit this block.
		}
		RequestHandler requestHandler = null;
		for (RequestHandlerType type : collectedRequestHandlers.keySet()) {
			requestHandler = collectedRequestHandlers.get(type);
			// Loads in configuration order because the map is a LinkedHashMap.
			requestHandler.load();
			availableRequestHandlers.put(type, requestHandler);
		}
		collectedRequestHandlers.clear();
		collectedRequestHandlers = null;
		return availableRequestHandlers;
	}

    /**
     * returns all the running request handlers for this Handler. Note that all the request handlers are just cloned, not the same instance as in the RequestHandlersManager
     * Request handlers in this RequestHandlersManager are just a copy (clones) of what is in the {@link #availableRequestHandlers}
     * containing the configuration.
     * 
	 * @return request handlers (just a copy) that are handling all protocols supported by this Muse Proxy Server.
     */
    public Vector<RequestHandler> getAvailableRequestHandlers() {
		Vector<RequestHandler> availableRequestHandlersVector = new Vector<RequestHandler>();
		
		Map<RequestHandlerType, RequestHandler> collectedAvailableRequestHandlers = new LinkedHashMap<RequestHandlerType, RequestHandler>();
		
		// Throws a NullPointerException if called before load() has succeeded.
		synchronized (availableRequestHandlers) {
			for (RequestHandlerType type : availableRequestHandlers.keySet()) {
				RequestHandler requestHandler = availableRequestHandlers.get(type);
				collectedAvailableRequestHandlers.put(type, requestHandler);
			}
			// the lock on availableRequestHandlers will be released when we exit this block.
		}
		RequestHandler requestHandlerToAdd = null;
		for (RequestHandlerType type : collectedAvailableRequestHandlers.keySet()) {
			try {
				requestHandlerToAdd = collectedAvailableRequestHandlers.get(type);
				if (requestHandlerToAdd == null) {
					continue;
				}
				// Each caller gets its own copy of every handler, so per-connection state set on a
				// copy never touches the configured instances.
				requestHandlerToAdd = (RequestHandler)requestHandlerToAdd.clone();
			} catch (CloneNotSupportedException e) {
				MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
				continue;
			}
			availableRequestHandlersVector.add(requestHandlerToAdd);
		}
		collectedAvailableRequestHandlers.clear();
		collectedAvailableRequestHandlers = null;
		return availableRequestHandlersVector;
	}
    
    /**
     * Will register all available request handlers in the MBeanServer.
     * 
     * @param mbeanServer the MBeanServer that will hold request handlers' MBeans and will enable for registered MBeans
     *  to be managed via MBeanServer operations/attributes.
     * @throws Exception in case RequestHandler.registerMBean() fails
     */
	public void registerMBean(MBeanServer mbeanServer) throws Exception {
		// Registers the configured instances, not clones. All of them are passed the same
		// identifier string.
		for (RequestHandlerType type : availableRequestHandlers.keySet()) {
			availableRequestHandlers.get(type).registerMBean(mbeanServer, "com.soldetix.muse.proxy.handler:type=RequestHandlers");
        }
	}
	




}
