/*
 * Reads the proxy request handler's XML file and applies it to the configuration given at
 * construction. load checks the path set by setConfigurationFilePath and parses the file into a
 * DOM, then walks the root element. AUTHENTICATION_TIMEOUT is parsed and pushed into the
 * configuration. Each REQUEST_MAPPING under REQUEST_MAPPINGS becomes an instance of the class
 * named by its CLASS element, which then loads its own fields from that same element. Values are
 * applied as they are met, so a failure partway through leaves earlier values in place.
 */
package com.soldetix.muse.proxy.handler.proxy;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.mapping.RequestMappingLoaderXml;
import com.soldetix.muse.proxy.handler.proxy.mapping.RequestMappingProxy;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestHandlerProxyConfigurationLoaderXml {

    private RequestHandlerProxyConfiguration configuration = null;
    private String configurationFilePath                   = null;

    /**
     * @param configuration the configuration to load into
     */
    public RequestHandlerProxyConfigurationLoaderXml(RequestHandlerProxyConfiguration configuration) {

        this.configuration = configuration;
    }

    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    /**
     * setConfigurationFilePath must be called first; a null path or a file that does not exist is
     * rejected with an IOException before any parsing.
     */
    public void load() throws Exception {

        if (configurationFilePath==null) {
            throw new IOException("Invalid Proxy Request Handler configuration file name: '" + configurationFilePath + "'.");
        }

        File configurationFile = new File(configurationFilePath);

        if (configurationFile==null || configurationFile.exists()==false) {
            throw new IOException("Invalid Proxy Request Handler configuration file: '" + configurationFilePath + "'.");
        }

        Document configurationDocument = null;

        try {

            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile,false);
        } catch (Exception exc) {
            // Parser failures are rethrown as an IOException that carries only the cause's
            // message, not the cause itself.
            throw new IOException("Invalid '" + configurationFilePath + "' XML Proxy Request Handler configuration file: " + exc.getMessage());
        }

        // The root element's name is not checked, so any root tag works as long as its children
        // follow the expected layout.
        Element documentRootElement = configurationDocument.getDocumentElement();

        try {

            // Every parse error is rewrapped as a plain Exception with a prefixed message, so the
            // original exception type is lost to callers.
            this.parseRootElement(this.configuration, documentRootElement);
        } catch (Exception ex) {
            throw new Exception("Invalid Proxy Request Handler configuration file: " + ex.getMessage());
        }
    }

    // -- parse 'ICE-CONFIG' element --
    private void parseRootElement(RequestHandlerProxyConfiguration configuration, Element rootElement) throws Exception {

        // -- process <ICE-CONFIG> childnodes
        String currentNodeName=null;

        // process elements of this node
        for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

            // Skips text, whitespace and comment nodes; element names matching neither branch are
            // ignored.
            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            currentNodeName = currentNode.getNodeName();

            if ("AUTHENTICATION_TIMEOUT".equals(currentNodeName)) {

                // the value is given in milliseconds
                String authenticationTimeoutString = null;

                try {

                    authenticationTimeoutString = ICEXmlUtil.getNodeValue(currentNode);

                    // A missing value reaches parseLong as null and fails the same way a
                    // non-numeric one does; for example, "1800000" passes and "30m" throws.
                    long authenticationTimeout = Long.parseLong(authenticationTimeoutString);

                    // This writes the global option at once, so the timeout takes effect even if a
                    // later mapping fails to load.
                    configuration.setAuthenticationTimeout(authenticationTimeout);

                } catch (NumberFormatException nfEx) {
                    throw new Exception("'/ICE-CONFIG/AUTHENTICATION_TIMEOUT' contains an invalid long value '" + authenticationTimeoutString + "'.");
                }

            } else if ("REQUEST_MAPPINGS".equals(currentNodeName)) {
                 // Mappings are appended to the configuration's existing list, so calling load
                 // twice on the same configuration doubles the entries.
                 List<RequestMappingProxy> requestMappings = configuration.getRequestMappings();
                 this.parseRequestMappings(requestMappings,(Element)currentNode);
            }
        }
    }

    // -- parse 'REQUEST_MAPPINGS' element --
    private void parseRequestMappings(List<RequestMappingProxy> requestMappings, Element requestMappingsElement) throws Exception {

        String currentNodeName=null;

        // -- process <REQUEST_MAPPINGS> childnodes
        // process elements of this node
        for (Node currentNode = requestMappingsElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            currentNodeName = currentNode.getNodeName();
          
            // each <REQUEST_MAPPING> element contains a valid request mapping
            if ("REQUEST_MAPPING".equals(currentNodeName)) {

                // parse the <REQUEST_MAPPING> request mapping and add it to the list
                RequestMappingProxy requestMapping = this.parseRequestMapping((Element)currentNode);
                // A REQUEST_MAPPING without a CLASS child makes parseRequestMapping return null,
                // and that null is added to the list as well.
                requestMappings.add(requestMapping);
            }
        }
    }

    // -- parse 'REQUEST_MAPPING' element --
    private RequestMappingProxy parseRequestMapping(Element requestMappingElement) throws Exception {

        String currentNodeName                    = null;
        String requestMappingClassString          = null;
        RequestMappingProxy requestMapping        = null;
        Class<?> requestMappingClass              = null;
        RequestMappingLoaderXml requestMappingLoaderXml = null;

        // -- process <REQUEST_MAPPING> childnodes

        // iterate over all the children elements
        for (Node currentNode = requestMappingElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {

            if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            currentNodeName = currentNode.getNodeName();

            // Only the first CLASS child counts, because the method returns from inside this
            // branch; elements after it are not examined by this loop.
            if ("CLASS".equals(currentNodeName)) {

                requestMappingClassString = ICEXmlUtil.getNodeValue(currentNode);

                try {
                    requestMappingClass = Class.forName(requestMappingClassString);
                } catch (ClassNotFoundException e) {
                    throw new Exception("'/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be loaded:" + e.getMessage());
                }

                // finally if that CLASS is assignable to "RequestMappingProxy" class, instantiate that class
                if (requestMappingClass != RequestMappingProxy.class && RequestMappingProxy.class.isAssignableFrom(requestMappingClass)) {

                    try {

                        // getConstructor finds only a public no-argument constructor, so a class
                        // without one fails here with NoSuchMethodException.
                        Constructor<?> constructor = requestMappingClass.getConstructor();
                        requestMapping         = (RequestMappingProxy) constructor.newInstance();

                        requestMappingLoaderXml = requestMapping.getRequestMappingLoaderXml();
                        // The mapping's loader gets the whole REQUEST_MAPPING element, so it reads
                        // IDENTIFIER and DESCRIPTION wherever they sit, before or after CLASS.
                        requestMappingLoaderXml.setConfigurationElement(requestMappingElement);

                        requestMapping.getRequestMappingLoaderXml().load();
                    } catch (Exception ex) {
                        // This also catches load failures such as a blank IDENTIFIER and reports
                        // them under the same cannot-be-instantiated wording.
                        throw new Exception("Invalid Proxy Request Handler configuration file. '/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be instantiated: " + ex.getMessage());
                    }

                } else {
                    throw new Exception("'/ICE-CONFIG/REQUEST_MAPPINGS/REQUEST_MAPPING/CLASS' defines an invalid '" + requestMappingClassString + "' class that cannot be loaded: Class does not extends the " + RequestMappingProxy.class.getName() + " class.");
                }

                return requestMapping;
            }
        }

        return null;
    }

}
