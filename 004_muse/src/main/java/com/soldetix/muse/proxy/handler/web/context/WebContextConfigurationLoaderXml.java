/*
 * Reads the Web Context configuration from an XML file and fills the WebContextConfiguration given
 * to the constructor. Callers must call setConfigurationFileDirectory and setConfigurationFileName
 * before load(), which checks that the file exists, parses it and walks the root element's direct
 * children. Most sections are handed to a loader owned by the matching part of the configuration:
 * the section element is set on that loader, then its load() is called. Module mapping classes are
 * loaded by reflection. Failures reach the caller as HandledException, most carrying the file's
 * canonical path, and file metadata is recorded only after the whole parse succeeds.
 */
package com.soldetix.muse.proxy.handler.web.context;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.web.ConfigurationFileMetadata;
import com.soldetix.muse.proxy.handler.web.HandledException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebContextConfigurationLoaderXml
{

    /**
     * Target that every parse step writes into in place; it is never replaced, so values parsed
     * before a failure stay on it.
     */
    private WebContextConfiguration webContextConfiguration = null;
    private String configurationFileName = null;
    private File configurationFileDirectory = null;

    /**
     * @param webContextConfiguration
     */
    public WebContextConfigurationLoaderXml(WebContextConfiguration webContextConfiguration)
    {
        this.webContextConfiguration = webContextConfiguration;
    }

    /**
     * Loads the Web Context configuration from the ICE configuration file packed into this
     * WebContextConfigurationLoaderXml object.
     * 
     * @throws Exception
     */
    public void load() throws Exception
    {
        // A null or empty name fails before any file access; the message reports the directory's
        // canonical path.
        if (configurationFileName == null || configurationFileName.length() == 0) { throw new HandledException(
                "No configuration file specified for the Web Context from the "
                        + configurationFileDirectory.getCanonicalPath() + " directory."); }

        File configurationFile = new File(configurationFileDirectory, configurationFileName);
        // A name that does not resolve to an existing entry under the directory fails with the
        // same message as a missing name.
        if (configurationFile == null || (configurationFile.exists() == false)) { throw new HandledException(
                "No configuration file specified for the Web Context from the "
                        + configurationFileDirectory.getCanonicalPath() + " directory."); }

        Document configurationDocument = null;
        try
        {
            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        }
        catch (Exception e)
        {
            // Any parse error is rethrown as a HandledException carrying the canonical file path
            // and the parser's message.
            throw new HandledException("Invalid Web Context configuration XML file '"
                    + configurationFile.getCanonicalPath() + "': " + e.getMessage());
        }

        Element documentRootElement = configurationDocument.getDocumentElement();
        // HandledException from the section parsers is rethrown unchanged to keep its message.
        // Anything else, such as the IOException from the timeout or activation-rule parsing, is
        // wrapped with the file's canonical path.
        try
        {
            parseRootElement(documentRootElement);
        }
        catch (HandledException he)
        {
            throw he;
        }
        catch (Exception e)
        {
            throw new HandledException("Cannot load Web Context configuration XML file : \""
                    + configurationFile.getCanonicalPath() + "\" : " + e.getMessage());
        }

        // Metadata is recorded only after the whole file parsed without an exception, so a failed
        // load leaves the previous metadata in place.
        webContextConfiguration.setConfigurationFileMetadata(ConfigurationFileMetadata
                .getConfigurationFileMetadata(configurationFile));
    }

    /**
     * @param rootElement
     * @throws Exception
     */
    private void parseRootElement(Element rootElement) throws Exception
    {
        Node currentNode = null;
        // Only the root's direct children are visited, in document order. Text and comment nodes
        // are skipped, as are element names not listed below. A repeated NAME or DESCRIPTION
        // overwrites the earlier value. A repeated mapping or MIME section adds to what is already
        // there.
        for (currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode
                .getNextSibling())
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();
                if (currentNodeName.equals("NAME"))
                {
                    webContextConfiguration.setName(ICEXmlUtil.getNodeValue(currentNode));
                }
                else if (currentNodeName.equals("DESCRIPTION"))
                {
                    webContextConfiguration.setDescription(ICEXmlUtil.getNodeValue(currentNode));
                }
                else if (currentNodeName.equals("AUTHENTICATION_TIMEOUT"))
                {
                    parseAuthenticationTimeout((Element) currentNode);
                }
                else if (currentNodeName.equals("CONTEXT_ACTIVATION_RULES"))
                {
                    parseActivationRules((Element) currentNode);
                }
                else if (currentNodeName.equals("WEB_MODULE_MAPPINGS"))
                {
                    parseWebModuleMappings((Element) currentNode);
                }
                else if (currentNodeName.equals("WEB_MODULES"))
                {
                    // The nested loader is taken from the configuration's WebModules object, so
                    // the modules are loaded into that object and not into a new one.
                    WebModules webModules = webContextConfiguration.getWebModules();
                    WebModulesLoaderXml webModulesLoaderXml = webModules.getWebModulesLoaderXml();
                    webModulesLoaderXml.setConfigurationElement((Element) currentNode);
                    webModulesLoaderXml.load();
                }
                else if (currentNodeName.equals("WEB_MODULE_AUTHENTICATION_RELATIONS"))
                {
                    WebModuleAuthenticationRelations webModuleAuthenticationRelations = webContextConfiguration
                            .getWebModuleAuthenticationRelations();
                    WebModuleAuthenticationRelationsLoaderXml webModuleAuthenticationRelationsLoaderXml = webModuleAuthenticationRelations
                            .getWebModuleAuthenticationRelationsLoaderXml();
                    webModuleAuthenticationRelationsLoaderXml.setConfigurationElement((Element) currentNode);
                    webModuleAuthenticationRelationsLoaderXml.load();
                }
                else if (currentNodeName.equals("FILE_SETS"))
                {
                    WebContextFileSets webContextFileSets = webContextConfiguration.getFileSets();
                    WebContextFileSetsLoaderXml webContextFileSetsLoaderXml = webContextFileSets
                            .getWebContextFileSetsLoaderXml();
                    webContextFileSetsLoaderXml.setConfigurationElement((Element) currentNode);
                    webContextFileSetsLoaderXml.load();
                }
                else if (currentNodeName.equals("MIME_MAPPINGS"))
                {
                    // The map is taken from the configuration and filled in place.
                    Map<String, WebContextMIMEMapping> mimeMappings = webContextConfiguration.getMimeMappingsMap();
                    parseWebContextMIMEMappings(mimeMappings, (Element) currentNode);
                }
            }
        }
    }

    /**
     * @param activationRulesElement
     * @throws Exception
     */
    private void parseActivationRules(Element activationRulesElement) throws Exception
    {
        WebContextActivationRules webContextActivationRules = webContextConfiguration.getWebContextActivationRules();
        WebContextActivationRulesElementHandlerXml webContextActivationRulesElementHandlerXml = webContextActivationRules
                .getWebContextActivationRulesElementHandlerXml();
        webContextActivationRulesElementHandlerXml.setWebContextActivationRulesElement(activationRulesElement);

        // The path is rebuilt from the same two fields that load() used. It is passed to the
        // handler together with the element before the handler's load() is called.
        String configurationFilePath = new File(configurationFileDirectory, configurationFileName).getCanonicalPath();
        webContextActivationRulesElementHandlerXml.setConfigurationFilePath(configurationFilePath);

        try
        {
            webContextActivationRulesElementHandlerXml.load();
        }
        catch (Exception e)
        {
            // Any failure from the handler becomes an IOException. load() then wraps it in a
            // HandledException with the file path.
            throw new IOException("'ICE-CONFIG/CONTEXT_ACTIVATION_RULES' cannot be loaded: " + e.getMessage() + "'.");
        }
    }

    /**
     * @param authenticationTimeoutElement
     * @throws Exception
     */
    private void parseAuthenticationTimeout(Element authenticationTimeoutElement) throws Exception
    {
        String authenticationTimeoutString = ICEXmlUtil.getNodeValue(authenticationTimeoutElement);
        // A missing or empty value returns early and leaves the configuration's timeout unchanged.
        if (authenticationTimeoutString == null || authenticationTimeoutString.length() == 0) { return; }

        try
        {
            // The text must be a plain decimal long. For example "300" sets 300, while "300s" or "
            // 300" throws NumberFormatException, which is reported as an IOException.
            webContextConfiguration.setAuthenticationTimeout(Long.parseLong(authenticationTimeoutString));
        }
        catch (NumberFormatException e)
        {
            throw new IOException("'ICE-CONFIG/AUTHENTICATION_TIMEOUT' contains an invalid long value '"
                    + authenticationTimeoutString + "'.");
        }
    }

    /**
     * @param webModuleMappingsElement
     * @throws Exception
     */
    private void parseWebModuleMappings(Element webModuleMappingsElement) throws Exception
    {
        // Each WEB_MODULE_MAPPING child is parsed and appended in document order. Any other child
        // element is ignored.
        Node currentNode = null;
        for (currentNode = webModuleMappingsElement.getFirstChild(); currentNode != null; currentNode = currentNode
                .getNextSibling())
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();

                if (currentNodeName.equals("WEB_MODULE_MAPPING"))
                {
                    WebModuleMapping webModuleMapping = parseWebModuleMapping((Element) currentNode);
                    webContextConfiguration.getWebModuleMappingsList().add(webModuleMapping);
                }
            }
        }
    }

    /**
     * @param webModuleMappingElement
     * @throws Exception
     */
    private WebModuleMapping parseWebModuleMapping(Element webModuleMappingElement) throws Exception
    {
        // Only the first CLASS child is used, because the method returns from inside the loop. If
        // the element has no CLASS child, the method returns null.
        Node currentNode = null;
        for (currentNode = webModuleMappingElement.getFirstChild(); currentNode != null; currentNode = currentNode
                .getNextSibling())
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();

                if (currentNodeName.equals("CLASS"))
                {
                    WebModuleMapping requestMapping = null;

                    String webModuleMappingClassString = ICEXmlUtil.getNodeValue(currentNode);
                    Class<?> webModuleMappingClass = null;
                    try
                    {
                        // The element text must be a fully qualified class name that the current
                        // class loader can resolve.
                        webModuleMappingClass = Class.forName(webModuleMappingClassString);
                    }
                    catch (ClassNotFoundException e)
                    {
                        throw new HandledException("Web Module Mapping class " + webModuleMappingClassString
                                + " cannot be loaded: " + e.getMessage());
                    }

                    try
                    {
                        // The class needs a public constructor taking WebModules and must be a
                        // WebModuleMapping. It receives the configuration's WebModules instance.
                        Class<?>[] paramClasses = new Class[] { WebModules.class};
                        Constructor<?> constructor = webModuleMappingClass.getConstructor(paramClasses);
                        requestMapping = (WebModuleMapping) constructor
                                .newInstance(webContextConfiguration.getWebModules());

                        RequestMappingLoaderXml requestMappingLoaderXml = requestMapping.getRequestMappingLoaderXml();
                        // The whole WEB_MODULE_MAPPING element, not just its CLASS child, is given
                        // to the mapping's own loader, which reads the remaining children itself.
                        requestMappingLoaderXml.setConfigurationElement(webModuleMappingElement);
                        requestMapping.getRequestMappingLoaderXml().load();

                        return requestMapping;

                    }
                    catch (HandledException he)
                    {
                        // The HandledException message is kept as-is, without the class-name
                        // prefix used below.
                        throw new Exception(he.getMessage());
                    }
                    catch (Exception e)
                    {
                        // Covers reflection failures, such as a missing constructor or a
                        // constructor that throws, and a failed cast to WebModuleMapping. All are
                        // reported as "cannot be instantiated".
                        throw new Exception("Web Module Mapping class " + webModuleMappingClassString
                                + " cannot be instantiated: " + e.getMessage());
                    }
                }
            }
        }

        return null;
    }

    /**
     * @param mimeMappings
     * @param mimeMappingsElement
     * @throws Exception
     */
    private void parseWebContextMIMEMappings(Map<String, WebContextMIMEMapping> mimeMappings, Element mimeMappingsElement)
            throws Exception
    {
        Node currentNode = null;
        for (currentNode = mimeMappingsElement.getFirstChild(); currentNode != null; currentNode = currentNode
                .getNextSibling())
        {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE)
            {
                String currentNodeName = currentNode.getNodeName();

                if (currentNodeName.equals("MIME_MAPPING"))
                {
                    WebContextMIMEMapping parsedMIMEMapping = new WebContextMIMEMapping();
                    WebContextMIMEMappingLoaderXml webContextMIMEMappingLoaderXml = parsedMIMEMapping
                            .getWebContextMIMEMappingLoaderXml();
                    webContextMIMEMappingLoaderXml.setConfigurationElement((Element) currentNode);
                    webContextMIMEMappingLoaderXml.load();

                    // Entries are keyed by extension, so a later MIME_MAPPING with the same
                    // extension replaces an earlier one.
                    mimeMappings.put(parsedMIMEMapping.getExtension(), parsedMIMEMapping);
                }
            }
        }
    }

    /**
     * @param configurationFileName
     *            The configurationFileName to set.
     */
    public void setConfigurationFileName(String configurationFileName)
    {
        // Must be set before load(), which rejects a null or empty name.
        this.configurationFileName = configurationFileName;
    }

    /**
     * @param configurationFileDirectory
     *            The configurationFileDirectory to set.
     */
    public void setConfigurationFileDirectory(File configurationFileDirectory)
    {
        // Must be set before load(). It serves as both the parent for resolving the file name and
        // the directory named in error messages.
        this.configurationFileDirectory = configurationFileDirectory;
    }

}
