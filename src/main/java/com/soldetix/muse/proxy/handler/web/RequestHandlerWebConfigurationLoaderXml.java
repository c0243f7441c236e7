package com.soldetix.muse.proxy.handler.web;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.web.mapping.RequestMappingWeb;

import java.io.File;
import java.lang.reflect.Constructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used by the {@link com.soldetix.muse.proxy.handler.web.RequestHandlerWebConfiguration} class for
 * creating (<i>loading</i> it from disk) an instance of itself out of an XML file.
 */

public class RequestHandlerWebConfigurationLoaderXml {

    /**
     * This configuration object that will be filled with all the required data from the file of the specified <code>configurationFilePath</code>.
     */
    private RequestHandlerWebConfiguration configuration = null;

    /**
     * The name of the configuration file, with the full path.
     * The reading of data for filling the mapping variables is done from this file.
     */
    private String configurationFilePath = null;

    /**
     * Basic constructor.
     *
     * @param configuration a valid Request Handler Web configuration object
     */
    public RequestHandlerWebConfigurationLoaderXml(RequestHandlerWebConfiguration configuration) {

        this.configuration = configuration;

    } // end of constructor

    /**
     * Specifies the name of the configuration file, with the full path.
     * The reading of data for filling the mapping variables is done from this file.
     *
     * @param configurationFilePath the name of the configuration file, with the full path
     */
    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    } // end of setConfigurationFilePath(String)

    /**
     * The actual reading of the configuration file, from the physical location of the file given by <code>this.configurationFilePath</code>.
     * It fills the in-memory data structure to be used afterwards during the run-time execution by means of <code>this.configuration</code>.
     *
     * @throws Exception if some error occurs during file parsing
     * @see #parseRootElement(Element)
     */
    public void load() throws Exception {

        // A path must be set before loading; without it the file check below would fail on a null
        // path.
        if (this.configurationFilePath == null) {
            throw new HandledException("Invalid Web Request Handler configuration file name: 'null'.");
        } // end if

        File configurationFile = new File(this.configurationFilePath);
        if (configurationFile == null || !configurationFile.exists()) {
            throw new HandledException("Invalid Web Request Handler configuration file: '" + this.configurationFilePath + "'.");
        } // end if

        Document configurationDocument = null;
        try {

            // A file that exists but cannot be parsed as XML is reported as a HandledException
            // that includes the parser's message.
            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);

        } catch (Exception e) {

            throw new HandledException("Invalid '" + this.configurationFilePath + "' XML Web Request Handler configuration file: " + e.getMessage());

        } // end try-catch

        Element documentRootElement = configurationDocument.getDocumentElement();
        try {

            // Any HandledException raised while parsing is passed on unchanged, so its message is
            // not wrapped a second time by the generic handler below.
            this.parseRootElement(documentRootElement);

        } catch (HandledException he) {

            throw he;

        } catch (Exception e) {

            // Errors raised while parsing children, such as a bad timeout value or mapping class,
            // reach the caller as a HandledException carrying the original message.
            throw new HandledException("Invalid Web Request Handler configuration file. " + e.getMessage());

        } // end try-catch

    } // end load()

    /**
     * Parses the root element of the configuration XML file.
     * All children elements will be parsed as well.
     *
     * @param rootElement the root element (tag) of the configuration XML file
     * @throws Exception if the XML configuration file contains any syntactical errors
     */
    private void parseRootElement(Element rootElement) throws Exception {

        // Only element children are read; text, whitespace and comment nodes between tags are
        // skipped. Unknown element names are ignored, and a repeated element is applied again, so
        // the last occurrence wins.
        for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } // end if

            String currentNodeName = currentNode.getNodeName();
            if ("CLIENT_SESSION_TIMEOUT".equals(currentNodeName)) {

                String valueAsString = null;
                try {

                    valueAsString = ICEXmlUtil.getNodeValue(currentNode);

                    // The value must be a plain decimal long, for example "1800000"; a blank or
                    // non-numeric value raises an error naming the element and the rejected text.
                    long valueAsLong = Long.parseLong(valueAsString);
                    this.configuration.setClientSessionTimeout(valueAsLong);

                } catch (NumberFormatException nfe) {

                    throw new Exception("'/ICE-CONFIG/CLIENT_SESSION_TIMEOUT' contains an invalid long value '" + valueAsString + "'.");

                } // end try-catch

            } else if ("AUTHENTICATION_TIMEOUT".equals(currentNodeName)) {

                String valueAsString = null;
                try {

                    valueAsString = ICEXmlUtil.getNodeValue(currentNode);

                    long valueAsLong = Long.parseLong(valueAsString);
                    this.configuration.setAuthenticationTimeout(valueAsLong);

                } catch (NumberFormatException nfe) {

                    throw new Exception("'/ICE-CONFIG/AUTHENTICATION_TIMEOUT' contains an invalid long value '" + valueAsString + "'.");

                } // end try-catch

            } else if ("WEB_CONTEXTS_CONFIGURATION_FILE".equals(currentNodeName)) {

                String webContextsFile = ICEXmlUtil.getNodeValue(currentNode);

                // try to resolve any variable from the context configuration name
                webContextsFile = ICEConfiguration.resolveVariables(webContextsFile);

                WebContexts webContexts = this.configuration.getWebContexts();

                WebContextsLoaderXml webContextsLoaderXml = webContexts.getWebContextLoaderXml();
                webContextsLoaderXml.setConfigurationFilePath(webContextsFile);

                // The web contexts file is loaded at the point this element appears, so the
                // contexts are filled before any REQUEST_MAPPINGS element that follows it in the
                // document.
                webContextsLoaderXml.load();

            } else if ("REQUEST_MAPPINGS".equals(currentNodeName)) {

                // Mappings are appended in document order to the configuration's existing list,
                // which is not cleared first, so loading twice adds the same mappings twice.
                this.parseRequestMappings((Element) currentNode);

            } // end if

        } // end for

    } // end of parseRootElement(Element)

    /**
     * Parses the Request Mappings list under the <code>&lt;REQUEST_MAPPINGS /&gt;</code>XML tag in the Request Handler Web configuration file.
     *
     * @param requestMappingsElement the element that represents the XML node in the Request Handler Web configuration file for the Request Mappings list
     * @throws Exception if the XML configuration file contains any syntactical errors
     */
    private void parseRequestMappings(Element requestMappingsElement) throws Exception {

        for (Node currentNode = requestMappingsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

            // Element children other than REQUEST_MAPPING are ignored here.
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

                String currentNodeName = currentNode.getNodeName();
                if ("REQUEST_MAPPING".equals(currentNodeName)) {

                    RequestMappingWeb requestMapping = this.parseRequestMapping((Element) currentNode);
                    this.configuration.getRequestMappingsList().add(requestMapping);

                } // end if

            } // end if

        } // end for

    } // end of parseRequestMappings(Element)

    /**
     * Parses a Request Mapping node found under the <code>&lt;REQUEST_MAPPINGS /&gt;</code> XML tag in the Request Handler Web configuration file.
     *
     * @param requestMappingElement the element that represents the XML node in the Request Handler Web configuration file for a Request Mapping instance
     * @return a RequestMappingWeb instance, fully configured from the XML configuration node
     * @throws Exception if the XML configuration file contains any syntactical errors
     */
    private RequestMappingWeb parseRequestMapping(Element requestMappingElement) throws Exception {

        String requestMappingClassString = null;

        for (Node currentNode = requestMappingElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } // end if

            String currentNodeName = currentNode.getNodeName();
            // The first CLASS child decides the result: this branch either returns a mapping or
            // throws, so any later CLASS element is never read.
            if ("CLASS".equals(currentNodeName)) {

                RequestMappingWeb requestMapping = null;
                requestMappingClassString = ICEXmlUtil.getNodeValue(currentNode);

                Class<?> requestMappingClass = null;
                try {

                    requestMappingClass = Class.forName(requestMappingClassString);

                } catch (ClassNotFoundException cnfe) {

                    throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be loaded: " + cnfe.getMessage());

                } // end try-catch

                // The class must be a strict subclass; naming RequestMappingWeb itself is rejected
                // even though it is assignable to itself.
                if (!requestMappingClass.getName().equals(RequestMappingWeb.class.getName()) && RequestMappingWeb.class.isAssignableFrom(requestMappingClass)) {

                    try {

                        Class<?>[] parameterTypes = {WebContexts.class};
                        // The subclass must declare a public constructor taking a single
                        // WebContexts argument; getConstructor finds only public constructors.
                        Constructor<?> constructor = requestMappingClass.getConstructor(parameterTypes);

                        Object[] initargs = {this.configuration.getWebContexts()};
                        requestMapping = (RequestMappingWeb) constructor.newInstance(initargs);

                        RequestMappingLoaderXml requestMappingLoaderXml = requestMapping.getRequestMappingLoaderXml();
                        // The whole REQUEST_MAPPING element, not only the CLASS node, is handed to
                        // the mapping's own loader so that it can read its remaining settings.
                        requestMappingLoaderXml.setConfigurationElement(requestMappingElement);

                        requestMapping.getRequestMappingLoaderXml().load();

                        return requestMapping;

                    } catch (Exception e) {

                        // A missing constructor, a failing constructor or a failing mapping load
                        // all end here with the same message, followed by the cause's message.
                        throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be instantiated: " + e.getMessage());

                    } // end try-catch

                } else {

                    throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be loaded: Class does not extends the " + RequestMappingWeb.class.getName() + " class.");

                } // end if

            } // end if

        } // end for

        // Reached only when no CLASS child exists, since a CLASS child always returns or throws
        // above.
        if (requestMappingClassString == null) {
            throw new Exception("The '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' node is missing.");
        } // end if

        // Returning null here is not expected to happen in practice, because a missing CLASS child
        // already throws just above.
        return null;

    } // end of parseRequestMapping(Element)

} // end of class RequestHandlerWebConfigurationLoaderXml
