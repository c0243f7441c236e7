package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfigurationLoaderXml;

import java.io.File;
import java.lang.reflect.Constructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class process web contexts file loading.
 */
public class WebContextsLoaderXml
{
	// ---- Fields -------------------------------------------------------------
	private WebContexts          webContexts                   = null;
	private String configurationFilePath = null;

	// -------------------------------------------------------------------------

	public WebContextsLoaderXml(WebContexts webContexts)
	{
		this.webContexts = webContexts;
	}

	// -------------------------------------------------------------------------
	public void setConfigurationFilePath(String configurationFilePath)
	{
		this.configurationFilePath = configurationFilePath;
	}

    // -------------------------------------------------------------------------

	/**
	 * It loads the specified XML file.
	 * 
	 * @throws Exception if a problem is encountered
	 */
	public void load() throws Exception
	{
		if (configurationFilePath == null)
		{
			throw new HandledException("Invalid Web Contexts file name: 'null'.");
		}

        File configurationFile = new File(configurationFilePath);

		// The null check can never be true after a constructor call; only the existence test
		// rejects a path, and a directory that exists also passes here.
		if ((configurationFile == null) || (!configurationFile.exists()))
		{
			throw new HandledException("Invalid Web Contexts file: '" + configurationFilePath + "'.");
		}//end if

		Document configurationDocument = null;
		try
		{
			// Any parse failure is rewrapped as a HandledException so the caller sees the file
			// path alongside the parser message.
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile,false);
		}
		catch (Exception e)
		{
			throw new HandledException("Invalid '" + configurationFilePath + "' XML Web Contexts file: " + e.getMessage());
		}

		// Process the root element.
		Element    documentRootElement = configurationDocument.getDocumentElement();

		try
		{
			parseRootElement(documentRootElement);
		}
		catch (HandledException he)
		{
			// HandledException is rethrown unchanged so its message is not wrapped a second time
			// by the generic handler below.
			throw he;
		}
		catch (Exception e)
		{
			throw new HandledException("Invalid Web Contexts file: " + e.getMessage());
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * It parses all the child nodes of the "/ICE-CONFIG" root node.
	 * 
	 * @param rootElement the "/ICE-CONFIG" node element
	 * @throws Exception if a problem is encountered
	 */
	private void parseRootElement(Element rootElement) throws Exception
	{
		String applicationsContextsConfigurationFile = null;
		// Children are handled in document order, so WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE must
		// appear before WEB_CONTEXTS for contexts lacking their own file to receive the default;
		// contexts parsed earlier get whatever default was set before.
		for (Node currentNode = rootElement.getFirstChild();currentNode != null;currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() == Node.ELEMENT_NODE)
			{
				String currentNodeName = currentNode.getNodeName();

				if ("WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE".equals(currentNodeName))
				{
					// process the configuration file name
					String defaultContextConfigurationFileString = ICEXmlUtil.getNodeValue(currentNode);

					// The value is not trimmed here, so a whitespace-only path passes this check.
					if (defaultContextConfigurationFileString.length() == 0)
					{
						throw new Exception("The '/ICE-CONFIG/WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE' node contains an invalid configuration file path '" + defaultContextConfigurationFileString + "'.");
					}
					else
					{
						webContexts.setDefaultContextConfigurationFile(ICEConfiguration.resolveVariables(defaultContextConfigurationFileString));
					}
				}
				else if ("WEB_CONTEXTS".equals(currentNodeName))
				{
					parseWebContexts((Element)currentNode);
				}
				else if ("APPLICATIONS_CONFIGURATION_FILE".equals(currentNodeName))
				{
					// process applications contexts
					applicationsContextsConfigurationFile = ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode));

					// Unlike the default configuration file, an empty applications file is only
					// logged and skipped, not treated as an error.
					if(applicationsContextsConfigurationFile.length() == 0)
					{
						MuseProxy.log(2,this,"The Applications Configuration File node is empty.");
					}
					else
					{
						try
						{
							// Each APPLICATIONS_CONFIGURATION_FILE node installs a new handler on
							// the shared Applications object, so a later node replaces the handler
							// of an earlier one.
							parseApplications(applicationsContextsConfigurationFile);
						}
						catch (HandledException he)
						{
							throw he;
						}
						catch (Exception e)
						{
							throw new HandledException("Unexpected Exception while parsing \"" + applicationsContextsConfigurationFile +
									"\" Applications configuration file: " + e.getMessage());
						}//end try/catch
					}//end if/else
				}//end if/else
			}
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * It parses the application contexts file and adds the applications that it defines to the web contexts.
	 * 
	 * @param applicationsConfigurationFile the applications configuration file (containing detailed applications configuration info)
	 * @throws Exception if a problem is encountered
	 */
	private void parseApplications(String applicationsConfigurationFile) throws Exception
	{
		if (applicationsConfigurationFile == null)
		{
			return;
		}

		Applications applications = webContexts.getApplications();

		// The handler is attached to the Applications before loading, so it is registered even if
		// load() then throws.
		ApplicationsHandlerXml applicationsHandler = new ApplicationsHandlerXml(applications);
		applications.setApplicationsHandlerXml(applicationsHandler);

		applicationsHandler.setConfigurationFilePath(applicationsConfigurationFile);
		applicationsHandler.load();
	}

	// -------------------------------------------------------------------------

	/**
	 * It parses the "/WEB_CONTEXTS " node from a XML configuration file.
	 * 
	 * @param webContextsElement the root "/WEB_CONTEXTS " node
	 * @throws Exception if a problem is encountered
	 */
	private void parseWebContexts(Element webContextsElement) throws Exception
	{
		// Process "WEB_CONTEXT" nodes
		for (Node currentNode = webContextsElement.getFirstChild();currentNode != null;currentNode = currentNode.getNextSibling())
		{
			// process only nodes
			if (currentNode.getNodeType() == Node.ELEMENT_NODE)
			{
				String currentNodeName = currentNode.getNodeName();

				if ("WEB_CONTEXT".equals(currentNodeName))
				{
					parseWebContext((Element)currentNode);
				}
			}
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * It parses the "/WEB_CONTEXT" configuration node and create a web context.
	 * 
	 * @param webContextElement the root "/WEB_CONTEXT" node element
	 * @throws Exception if a problem is encountered
	 */
	private void parseWebContext(Element webContextElement) throws Exception
	{
		String webContextIdentifier = null;
		String webContextClassName = null;
		String webContextDirectoryName = null;
		String webContextContextConfigurationFile = null;

		// If a child element repeats, the last occurrence wins, since each match overwrites the
		// variable.
		for (Node currentNode = webContextElement.getFirstChild();currentNode != null;currentNode = currentNode.getNextSibling())
		{
			// process only nodes
			if (currentNode.getNodeType() == Node.ELEMENT_NODE)
			{
				String currentNodeName = currentNode.getNodeName();

				if ("IDENTIFIER".equals(currentNodeName))
				{
					webContextIdentifier = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("CLASS".equals(currentNodeName))
				{
					webContextClassName = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("DIRECTORY".equals(currentNodeName))
				{
					webContextDirectoryName = ICEXmlUtil.getNodeValue(currentNode);
				}
				else if ("CONTEXT_CONFIGURATION_FILE".equals(currentNodeName))
				{
					webContextContextConfigurationFile = ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode));
				}
			}
		}//end for

		// check that all required informations are supplied and are valid
		if (webContextIdentifier == null)
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/IDENTIFIER' node is missing from the Web Contexts XML configuration file.");
		}
		else if (webContextIdentifier.length() == 0)
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/IDENTIFIER' node contains an empty value.");
		}

		if (webContextClassName == null)
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node is missing from the Web Contexts XML configuration file.");
		}
		else if (webContextClassName.length() == 0)
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' does not contain a class name for the Web Context.");
		}

		if (webContextDirectoryName == null)
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/DIRECTORY' node is missing from the Web Contexts XML configuration file.");
		}
		else
		{
			// Only the directory is trimmed; the identifier and class name are checked for
			// emptiness as read, so surrounding whitespace stays part of them.
			webContextDirectoryName = webContextDirectoryName.trim();
			if (webContextDirectoryName.length() == 0)
			{
				throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/DIRECTORY' node contains an empty value.");
			}
		}

		// resolve the configuration variables in the context directory
		webContextDirectoryName = ICEConfiguration.resolveVariables(webContextDirectoryName);

		if ((webContextContextConfigurationFile == null) || (webContextContextConfigurationFile.length() == 0))
		{
			// This may still be null if no default was configured before this context was parsed.
			webContextContextConfigurationFile = webContexts.getDefaultContextConfigurationFile();
		}
		
		File webContextDirectory = new File(webContextDirectoryName);

		// try to create a new class that instantiate the WebContext class.
		Class<?> webContextClass = null;

		try
		{
			webContextClass = Class.forName(webContextClassName);

		}
		catch (ClassNotFoundException e)
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" +
					webContextClassName + "' class that cannot be loaded:" + e.getMessage());
		}

		// check that the <WEB_CONTEXT> "CLASS" node defines a valid web context class
		if ((webContextClass == WebContext.class) || (!WebContext.class.isAssignableFrom(webContextClass)))
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" +
					webContextClass + "' class that cannot be loaded: Class does not extends the " + WebContext.class.getName() + " class.");
		}

		// try to instantiate the WebContext.
		WebContext context = null;
		try
		{
			// Subclasses must expose a public constructor taking (String identifier, File
			// directory); getConstructor finds public constructors only.
			Constructor<?> constructor = webContextClass.getConstructor(new Class[]{String.class,File.class});
			context = (WebContext) constructor.newInstance(new Object[]{webContextIdentifier,webContextDirectory});

		}
		catch (Exception e)
		{
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" +
					webContextClass + "' class that cannot be loaded:" + e.getMessage());
		}

		if (context == null)
		{
			// newInstance does not return null on success, so this branch acts only as a guard.
			throw new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClass + "' class that cannot be loaded.");
		}

		WebContextConfiguration configuration = context.getConfiguration();
		// The same resolved file name is stored on the configuration and passed to its loader,
		// which resolves it against the context directory.
		configuration.setWebContextConfigurationFile(webContextContextConfigurationFile);

		// process the web context configuration file
		WebContextConfigurationLoaderXml webContextConfigurationLoaderXml = configuration.getWebContextConfigurationLoaderXml();
		webContextConfigurationLoaderXml.setConfigurationFileName(webContextContextConfigurationFile);
		webContextConfigurationLoaderXml.setConfigurationFileDirectory(webContextDirectory);
		try
		{
			webContextConfigurationLoaderXml.load();
		}
		catch (HandledException he)
		{
			throw he;
		}
		catch (Exception e)
		{
			throw new HandledException("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CONTEXT_CONFIGURATION_FILE' node contains an invalid Web Context configuration file '" +
					webContextContextConfigurationFile + "', that cannot be loaded: " + e.getMessage());
		}

		// add the web context
		webContexts.addWebContext(webContextIdentifier,context);
	}


}

// -----------------------------------------------------------------------------
