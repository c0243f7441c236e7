/*
 * Reads the Web Contexts XML file named by setConfigurationFilePath and fills the WebContexts
 * object given to the constructor. load parses the file into a DOM and walks the root's child
 * elements in document order: a default context configuration file, WEB_CONTEXT entries that are
 * created by reflection and each loaded from its own configuration file, an applications file
 * handed to ApplicationsHandlerXml, and global custom HTTP headers. Because entries are read in
 * order, the default file and headers reach only WEB_CONTEXT entries that come after them. Parse
 * errors reach callers as HandledException, while custom header errors are only logged.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfigurationLoaderXml;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the Web Contexts defined in a XML Web Contexts Configuration File and 
 * creates the corresponding WebContext and WebContextConfiguration objects. 
 * Each Web Context is further configured from its 
 * CONTEXT_CONFIGURATION_FILE specific configuration file. 
 * 
 */
public class WebContextsLoaderXml
{

	/** The targeted WebContexts object. */
	private WebContexts webContexts = null;

	/** The file path to the XML Web Contexts configuration file. */
	private String configurationFilePath = null;

	/**
	 * Creates a WebContextsLoaderXml object.
	 * 
	 * @param webContexts is the target WebContexts object
	 */
	public WebContextsLoaderXml(WebContexts webContexts)
	{
		this.webContexts = webContexts;
	}

	/**
	 * Sets the file path of the Web Contexts configuration file that is loaded 
	 * to configure the specified WebContexts object. 
	 * 
	 * @param configurationFilePath is the file path to the Web Contexts 
	 * 	configuration file
	 */
	public void setConfigurationFilePath(String configurationFilePath)
	{
		this.configurationFilePath = configurationFilePath;
	}

	/**
	 * Load the XML configuration file to configure the specified WebContexts 
	 * object.
	 * 
	 * @exception HandledException - thrown when a handled error occurs or 
	 * 	the XML Web Contexts configuration file is missing or invalid.
	 */
	public void load() throws Exception
	{
		// setConfigurationFilePath must be called before load, or loading stops here.
		if (this.configurationFilePath == null)
		{
			throw new HandledException("Invalid Web Contexts file name: 'null'.");
		}

		File configurationFile = new File(this.configurationFilePath); 
		// A missing file is rejected before parsing, so the message names the path rather than a
		// parser error.
		if ((configurationFile == null) || (configurationFile.exists() == false))
		{
			throw new HandledException("Invalid Web Contexts file: '" + this.configurationFilePath + "'.");
		}
		
		Document configurationDocument = null;
		try
		{
			// Parser failures are rewrapped so callers get one exception type that names the file.
			configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
		}
		catch(Exception e)
		{
			throw new HandledException("Invalid '" + this.configurationFilePath + "' XML Web Contexts file: " + e.getMessage());
		}

		Element documentRootElement = configurationDocument.getDocumentElement();

		try
		{
			// A HandledException is rethrown unchanged so its message is kept; any other exception
			// is wrapped with a generic prefix.
			this.parseRootElement(documentRootElement);
		}
		catch(HandledException he)
		{
			throw he;
		}
		catch(Exception e)
		{
			throw new HandledException("Invalid Web Contexts file: " + e.getMessage());
		}
		
		return;
	}

	/**
	 * Parses the root document element of the XML Web Contexts configuration 
	 * file.
	 * 
	 * @param rootElement is the root document element
	 * @exception Exception - thrown when the XML document is invalid or an 
	 * 	unexpected error occured while parsing the XML document.
	 */
	private void parseRootElement(Element rootElement) throws Exception
	{
		String applicationsContextsConfigurationFile = null;
		for (Node currentNode=rootElement.getFirstChild(); (currentNode != null); currentNode = currentNode.getNextSibling())
		{
			// Whitespace text, comments and other non-element nodes between tags are skipped;
			// element names not matched below are ignored without a warning.
			if (currentNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}

			String currentNodeName = currentNode.getNodeName();
			if("WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE".equals(currentNodeName))
			{
				String defaultContextConfigurationFileString = ICEXmlUtil.getNodeValue(currentNode);
				// The emptiness check runs before variable resolution. An empty value is fatal
				// here, while an empty APPLICATIONS_CONFIGURATION_FILE only logs a warning.
				if (defaultContextConfigurationFileString.length() == 0)
				{
					throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE' node contains an invalid configuration file path '" + defaultContextConfigurationFileString + "'."));
				}
				// parseWebContext reads this value when an entry has no file of its own, so it
				// only affects WEB_CONTEXT entries parsed after this element.
				this.webContexts.setDefaultContextConfigurationFile(ICEConfiguration.resolveVariables(defaultContextConfigurationFileString));
			}
			else if("WEB_CONTEXTS".equals(currentNodeName))
			{
				this.parseWebContexts((Element)currentNode);
			}
			else if("APPLICATIONS_CONFIGURATION_FILE".equals(currentNodeName))
			{
				// Variables are resolved before the emptiness check, so a value that resolves to
				// nothing also only warns.
				applicationsContextsConfigurationFile = ICEConfiguration.resolveVariables(ICEXmlUtil.getNodeValue(currentNode));
				if(applicationsContextsConfigurationFile.length() == 0)
				{
					MuseProxy.log(ICELog.WARNING, this, "The Applications Configuration File node is empty.");
				}
				else
				{
					try
					{
						this.parseApplications(applicationsContextsConfigurationFile);
					}
					catch(HandledException he)
					{
						throw he;
					}
					catch(Exception e)
					{
						throw new HandledException("Unexpected Exception while parsing \"" + applicationsContextsConfigurationFile + "\" Applications configuration file: " + e.getMessage());
					}
				}
			}
			else if("CUSTOM_HTTP_HEADERS".equals(currentNodeName))
			{
				try
				{
					// A header block that throws is logged and skipped, so loading goes on without
					// those headers.
					webContexts.setCustomHttpHeaders(parseCustomHttpHeaders((Element)currentNode));
				}
				catch(Exception e)
				{
					MuseProxy.log(ICELog.ERROR,this, "CUSTOM_HTTP_HEADERS could not be parsed : "+MuseProxyUtils.getStackTrace(e));
				}
			}
		}
	}
	
	private void parseApplications(String applicationsConfigurationFile) throws Exception
	{
		if (applicationsConfigurationFile == null)
		{
			return;
		}
		
		// The handler is attached to the Applications object before load runs, so it stays
		// attached even when load throws.
		Applications applications = this.webContexts.getApplications();
		ApplicationsHandlerXml applicationsHandler = new ApplicationsHandlerXml(applications,this.webContexts);
		applications.setApplicationsHandlerXml(applicationsHandler);
		applicationsHandler.setConfigurationFilePath(applicationsConfigurationFile);
		applicationsHandler.load();
	}

	/**
	 * Parses the <WEB_CONTEXTS> node.
	 * 
	 * @param webContextsElement is the <WEB_CONTEXTS> DOM node
	 * @exception Exception - throws when the <WEB_CONTEXTS> node or its 
	 * 	sub-nodes are incorrectly configured.
	 */
	private void parseWebContexts(Element webContextsElement) throws Exception
	{
		// Each WEB_CONTEXT is fully built and registered before the next one starts, so a failure
		// stops the loop and leaves earlier contexts registered.
		for (Node currentNode=webContextsElement.getFirstChild(); (currentNode != null); currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}

			String currentNodeName = currentNode.getNodeName();
			if ("WEB_CONTEXT".equals(currentNodeName))
			{
				this.parseWebContext((Element)currentNode);
			}
		}
	}
	
	/**
	 * Collects one pair per CUSTOM_HTTP_HEADER child, in document order. If a NAME or VALUE child
	 * repeats, the last one wins. A header whose NAME or VALUE stays null is dropped. Duplicate
	 * header names are all kept. When nothing qualifies, the result is an empty list.
	 */
	public static List<Pair<String,String>> parseCustomHttpHeaders(Element customHeadersElement)
	{
		List<Pair<String,String>> tmpList = new ArrayList<Pair<String,String>>();
		for (Node currentNode=customHeadersElement.getFirstChild(); (currentNode != null); currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}

			String currentNodeName = currentNode.getNodeName();
			if ("CUSTOM_HTTP_HEADER".equals(currentNodeName))
			{
				Pair<String,String> p = new Pair<String,String>();
				
				for (Node cNode=((Element)currentNode).getFirstChild(); (cNode != null); cNode = cNode.getNextSibling())
				{
					if (cNode.getNodeType() != Node.ELEMENT_NODE)
					{
						continue;
					}

					String cNodeName = cNode.getNodeName();
					if ("NAME".equals(cNodeName))
					{
						p.key = ICEXmlUtil.getNodeValue(cNode);
					}
					else if ("VALUE".equals(cNodeName))
					{
						p.value = ICEXmlUtil.getNodeValue(cNode);
					}
				}
				if ((p.key != null) && (p.value != null))
				{
					tmpList.add(p);
				}
			}
		}
	
		return tmpList;
	}
	
	/**
	 * Parses the <WEB_CONTEXT> node.
	 * 
	 * @param webContextElement is the <WEB_CONTEXT> DOM node
	 * @exception Exception - throws when the <WEB_CONTEXT> node or its sub-
	 * 	nodes are incorrectly configured.
	 */
	private void parseWebContext(Element webContextElement) throws Exception
	{
		String webContextIdentifier = null;
		String webContextClassName = null;
		String webContextDirectoryName = null;
		String webContextContextConfigurationFile = null;
		// If a child element repeats, the last value wins. Only CONTEXT_CONFIGURATION_FILE is
		// resolved as it is read. IDENTIFIER and CLASS are used untrimmed and unresolved.
		for (Node currentNode=webContextElement.getFirstChild(); (currentNode != null); currentNode = currentNode.getNextSibling())
		{
			if (currentNode.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}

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
		
		// Checks run in the order identifier, class, directory; the first problem throws a plain
		// Exception, which load wraps into a HandledException.
		if (webContextIdentifier == null)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/IDENTIFIER' node is missing from the Web Contexts XML configuration file."));
		}

		if (webContextIdentifier.length() == 0)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/IDENTIFIER' node contains an empty value."));
		}

		if (webContextClassName == null)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node is missing from the Web Contexts XML configuration file."));
		}

		if (webContextClassName.length() == 0)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' does not contain a class name for the Web Context."));
		}

		if (webContextDirectoryName == null)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/DIRECTORY' node is missing from the Web Contexts XML configuration file."));
		}

		// Only the directory is trimmed before its emptiness check, so a whitespace-only DIRECTORY
		// is rejected here.
		webContextDirectoryName = webContextDirectoryName.trim();
		if (webContextDirectoryName.length() == 0)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/DIRECTORY' node contains an empty value."));
		}
		
		// Resolution happens after the emptiness check, so a value that resolves to an empty
		// string is not caught here.
		webContextDirectoryName = ICEConfiguration.resolveVariables(webContextDirectoryName);

		// fall back to the default context configuration file when none is given
		if ((webContextContextConfigurationFile == null) || (webContextContextConfigurationFile.length() == 0))
		{
			// The default is read at this moment, so a WEB_CONTEXT_DEFAULT_CONFIGURATION_FILE
			// element placed after this entry does not apply to it.
			webContextContextConfigurationFile = this.webContexts.getDefaultContextConfigurationFile();
		}
		
		// The directory is not checked for existence here; it is passed on to the constructor and
		// to the configuration loader.
		File webContextDirectory = new File(webContextDirectoryName);
		
		Class<?> webContextClass = null;
		try
		{
			webContextClass = Class.forName(webContextClassName);
		}
		catch(ClassNotFoundException e)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClassName + "' class that cannot be loaded:" + e.getMessage()));
		}

		// WebContext itself is refused as well as any class outside its hierarchy. For example,
		// CLASS set to java.lang.String fails the assignability test.
		if ((webContextClass == WebContext.class) || (WebContext.class.isAssignableFrom(webContextClass) == false))
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClass + "' class that cannot be loaded: Class does not extends the " + WebContext.class.getName() + " class."));
		}
		
		WebContext context = null;
		try
		{
			// getConstructor finds only public constructors, so a subclass needs a public (String,
			// File) constructor. Any reflection failure, including an exception thrown inside that
			// constructor, lands in the catch below.
			Constructor<?> constructor = webContextClass.getConstructor(new Class[] {String.class, File.class});
			context = (WebContext)constructor.newInstance(new Object[] {webContextIdentifier, webContextDirectory});
		}
		catch(Exception e)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClass + "' class that cannot be loaded:" + e.getMessage()));
		}

		if (context == null)
		{
			throw (new Exception("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CLASS' node defines an invalid '" + webContextClass + "' class that cannot be loaded."));
		}

		WebContextConfiguration configuration = context.getConfiguration();
		configuration.setWebContextConfigurationFile(webContextContextConfigurationFile);
		// Passes whatever header list WebContexts holds when this entry is parsed, before the
		// per-context file is loaded.
		configuration.setGlobalCustomHttpHeaders(this.webContexts.getCustomHttpHeaders());

		WebContextConfigurationLoaderXml webContextConfigurationLoaderXml = configuration.getWebContextConfigurationLoaderXml();
		webContextConfigurationLoaderXml.setConfigurationFileName(webContextContextConfigurationFile);
		webContextConfigurationLoaderXml.setConfigurationFileDirectory(webContextDirectory);
		try
		{
			// Same rethrow-or-wrap pattern as load, with the message naming the context
			// configuration file.
			webContextConfigurationLoaderXml.load();
		}
		catch(HandledException he)
		{
			throw he;
		}
		catch(Exception e)
		{
			throw (new HandledException("The '/ICE-CONFIG/WEB_CONTEXTS/WEB_CONTEXT/CONTEXT_CONFIGURATION_FILE' node contains an invalid Web Context configuration file '" + webContextContextConfigurationFile + "', that cannot be loaded: " + e.getMessage()));
		}
		
		// Runs after the context's configuration file has loaded and before the context is
		// registered.
		context.specificSettings();

		// Registration is the last step, so a context that fails any earlier step is never added.
		this.webContexts.addWebContext(webContextIdentifier, context);
	}

}
