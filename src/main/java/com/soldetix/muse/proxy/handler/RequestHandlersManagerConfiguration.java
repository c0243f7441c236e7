/*
 * Holds the handler definitions parsed from XML, keyed by type; the loader fills the map returned
 * by getRequestHandlers.
 */
package com.soldetix.muse.proxy.handler;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration of the RequestHandlersManager.
 * {@link RequestHandlersManager}
 */
public class RequestHandlersManagerConfiguration {

    private File configurationFile;

    /**
     * the request handlers definitions.
     * @see RequestHandler 
     */
    private Map<RequestHandlerType, RequestHandler> requestHandlers;

    public RequestHandlersManagerConfiguration() {
    	initDefaultValues();
    }
    
	private void initDefaultValues() {
		// LinkedHashMap keeps insertion order, so handlers are later loaded in file order.
		requestHandlers = new LinkedHashMap<RequestHandlerType, RequestHandler>();
	}

	public File getConfigurationFile() {
		return configurationFile;
	}

	/**
	 * @return the {@link RequestHandlersManagerConfiguration#requestHandlers}
	 */
	public Map<RequestHandlerType, RequestHandler> getRequestHandlers() {
		// Returns the live map, not a copy; the loader adds to it directly.
		return requestHandlers;
	}
	
}
