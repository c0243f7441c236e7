/*
 * Builds a RequestHandlersManagerConfiguration from an XML file: the root's REQUEST_HANDLERS
 * children are scanned, and each REQUEST_HANDLER element becomes a handler instance created by
 * reflection through its three-argument constructor. Results are stored in the configuration's map
 * keyed by handler type. Each load() call parses the file again and returns a new configuration;
 * any bad path, XML, identifier or class ends the load with an exception whose message names the
 * file or class.
 */
package com.soldetix.muse.proxy.handler;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * the Loader for the {@link RequestHandlersManagerConfiguration}, that must be defined in an
 * XML file.
 */
public class RequestHandlersManagerConfigurationLoaderXml {

	/**
	 * the XML configuration file that needs to be parsed.
	 */
	private String configurationFilePath = null;
	
	/**
	 * Constructor for the configuration loader. It will load the configuration
	 * from the indicated XML file provided by 'configurationFilePath'
	 * 
	 * @param configurationFilePath the XML file path that holds the configuration for the request handlers
	 */
	public RequestHandlersManagerConfigurationLoaderXml(String configurationFilePath) {
		this.configurationFilePath = configurationFilePath;
	}

	public RequestHandlersManagerConfiguration load() throws Exception {
		return loadConfigurationFile();
	}
	
	private RequestHandlersManagerConfiguration loadConfigurationFile() throws Exception {
		// A null path is rejected here because new File(null) would throw a NullPointerException.
		if(configurationFilePath == null) {
			throw new IOException("Invalid file name '" + configurationFilePath + "'.");
		}
		File configurationFile = new File(configurationFilePath);
		// exists() also accepts a directory, which then fails at parsing.
		if(configurationFile == null || !configurationFile.exists()){
			throw new IOException("Invalid file name '" + configurationFilePath + "'.");
		}
		
		Document configurationDocument = null;
		try {
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		} catch (Exception e) {
			// Parser failures are rewrapped as IOException with the file path in the message.
			throw new IOException("Invalid XML file '" + configurationFilePath + "': " + e.getMessage());
		}
		RequestHandlersManagerConfiguration configuration = new RequestHandlersManagerConfiguration();
		
		Element documentRootElement = configurationDocument.getDocumentElement();
		parseRootElement(configuration, documentRootElement);
		return configuration;
	}
	
	private void parseRootElement(
			RequestHandlersManagerConfiguration configuration, 
			Element rootElement) throws Exception {
		
		String currentNodeName = null;
		
		Node currentNode = rootElement.getFirstChild();
		// Only direct children of the root are walked; text and comment nodes are skipped by the
		// node-type check.
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				currentNodeName = currentNode.getNodeName();
				if("REQUEST_HANDLERS".equals(currentNodeName)) {
					// Several REQUEST_HANDLERS elements all add to the same map.
					Map<RequestHandlerType, RequestHandler> requestHandlers = configuration.getRequestHandlers();
					parseRequestHandlers(requestHandlers, (Element)currentNode);
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

	private void parseRequestHandlers(
			Map<RequestHandlerType, RequestHandler> requestHandlers, 
			Element requestHandlersElement) throws Exception {
		
		String currentNodeName = null;
		
		Node currentNode = requestHandlersElement.getFirstChild();
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				currentNodeName = currentNode.getNodeName();
				if("REQUEST_HANDLER".equals(currentNodeName)) {
					RequestHandler requestHandler = parseRequestHandler((Element)currentNode);
					if(requestHandler != null) {
						// A repeated type replaces the earlier handler but keeps the position of
						// the first insertion in the LinkedHashMap.
						requestHandlers.put(requestHandler.getType(), requestHandler);
					}
				}
			}
			currentNode = currentNode.getNextSibling();
		}
	}

	private RequestHandler parseRequestHandler(Element requestHandlerElement) throws Exception {
		RequestHandlerType identifier = null;

		String description = null;
		
		String configurationFilePath = null;
		
		Class<RequestHandler> requestHandlerClass = null;
		
		String currentNodeName = null;
		
		Node currentNode = requestHandlerElement.getFirstChild();
		while(currentNode != null) {
			if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
				currentNodeName = currentNode.getNodeName();
				if("IDENTIFIER".equals(currentNodeName)) {
					String identifierString = ICEXmlUtil.getNodeValue(currentNode);
					if(identifierString == null) {
						throw new Exception("Request Handler definition node must contain an identifier.");
					}
					// An unknown identifier stops the load; the message lists the valid ones, e.g.
					// "Expected one of: RequestHandlerProxy, RequestHandlerWeb."
					identifier = RequestHandlerType.getByIdentifier(identifierString);
					if(identifier == null) {
						throw new Exception("Request Handler identifier '" + identifierString + "' is not valid. Expected one of: " + RequestHandlerType.getValuesAsString() + ".");
					}
				} else if("DESCRIPTION".equals(currentNodeName)) {
					description = ICEXmlUtil.getNodeValue(currentNode);
				} else if("CONFIGURATION_FILE".equals(currentNodeName)) {
					// Variables such as ${MUSE_HOME} are resolved in the path before it is stored.
					configurationFilePath = ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode));
				} else if("CLASS".equals(currentNodeName)) {
					String classString = ICEXmlUtil.getNodeValue(currentNode);
					try {
						// The cast is unchecked; the real type check follows.
						requestHandlerClass = (Class<RequestHandler>)Class.forName(classString);
					} catch (ClassNotFoundException e) {
						throw new Exception("Request Handler class " + classString + " cannot be loaded: " + e.getMessage());
					}
					// The base class itself is rejected, as is any class that does not extend it.
					if(requestHandlerClass.getName().equals(RequestHandler.class.getName()) || !RequestHandler.class.isAssignableFrom(requestHandlerClass)) {
						throw new Exception("Request Handler class " + classString + " is not valid. Request Handler class must extend the " + RequestHandler.class.getName() + " class.");
					}
				}
			}
			currentNode = currentNode.getNextSibling();
		}
		
		// Create the request handler instance.
		try {
			// The handler class must declare a public constructor taking (RequestHandlerType,
			// String, String); getConstructor finds only public ones.
			Class<?>[] intArgsClass = new Class<?>[] {RequestHandlerType.class, String.class, String.class};
		
			// Missing DESCRIPTION or CONFIGURATION_FILE elements are passed as null.
			Object[] initHandlerParameters = new Object[]{identifier, description, configurationFilePath};
			Constructor<?> intArgsConstructor = requestHandlerClass.getConstructor(intArgsClass);
			return (RequestHandler) intArgsConstructor.newInstance(initHandlerParameters);
		} catch (Exception e) {
			// Without a CLASS element the class is null, so the failure surfaces here as an
			// instantiation error.
			throw new Exception("Request Handler class " + identifier + " cannot be instantiated: " + e.getMessage());
		}
	}
}
