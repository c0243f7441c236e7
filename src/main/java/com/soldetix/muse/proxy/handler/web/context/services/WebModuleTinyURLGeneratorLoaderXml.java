package com.soldetix.muse.proxy.handler.web.context.services;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class performs native operations of loading a Web Module TinyURL Generator XML definition. It uses the definition
 * from an XML file according with an XML Web Module Tiny URL Generator specific XML Schema to initialize its
 * parent web module (by setting its parameters).
 *
 */
public class WebModuleTinyURLGeneratorLoaderXml extends WebModuleServicesLoaderXml {

    private WebModuleTinyURLGenerator currentService = null;

    /**
     * Constructor
     *
     * @param webModule the object upon which the load operations specific for the TinyURL Generator
     *                  are performed. Used as the source of the parameters.
     */
    public WebModuleTinyURLGeneratorLoaderXml(WebModuleServices webModule) {
        super(webModule);
        // The cast means this loader can only be built for a WebModuleTinyURLGenerator. Any other
        // WebModuleServices fails here with ClassCastException.
        currentService = ((WebModuleTinyURLGenerator) webModule);
    }

    /**
     * Loads from xml the definition of the TinyURL Generator web module.
     *
     * @throws Exception if the definition cannot be loaded
     */
    public void load() throws Exception {

        // The common module settings are loaded first, and then the PARAMETERS elements are
        // scanned. More than one PARAMETERS element is processed in document order.
        super.load();

        Node currentNode = configurationElement.getFirstChild();
        while (currentNode != null) {

            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

                String currentNodeName = currentNode.getNodeName();

                if ("PARAMETERS".equals(currentNodeName)) {
                    loadTinyURLGeneratorConfigurationFile((Element) currentNode);
                }
            }
            currentNode = currentNode.getNextSibling();
        }
    }

    /**
     * Load from xml the definition of the TinyURL Configuration file.
     *
     * @param parametersElement the parent element (<PARAMETERS>) of the file name
     * @throws Exception if the process does not complete successfully.
     */
    private void loadTinyURLGeneratorConfigurationFile(Element parametersElement)
            throws Exception {

        Node currentNode = parametersElement.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

                String currentNodeName = currentNode.getNodeName();

                if ("TINY_URL_CONFIGURATION_FILE".equals(currentNodeName)) {

                    TinyURLConfiguration tinyURLConfiguration = new TinyURLConfiguration(currentService);

                    String configurationFileName = ICEXmlUtil.getNodeValue(currentNode);
                    // The raw, unresolved file name is stored as the configuration path, which is
                    // what the JMX attribute reports. Only the resolved copy is used to read the
                    // file.
                    tinyURLConfiguration.setConfigurationPath(configurationFileName);
                    // resolves the variables used in the configuration file name

                    configurationFileName = currentService.getParentWebContext().resolveVariables(configurationFileName);

                    TinyURLConfigurationLoaderXml tinyURLLoaderXml = tinyURLConfiguration.getTinyURLConfigurationLoaderXml();
                    tinyURLLoaderXml.setConfigurationFileName(configurationFileName);
                    try {
                        // A load failure is rethrown as an IOException that names the element path
                        // and the resolved file name, so a bad entry can be found in the XML.
                        tinyURLLoaderXml.load();
                    } catch (Exception e) {
                        StringBuilder elementPath = new StringBuilder();
                        getElementPath((Element) currentNode, elementPath);
                        throw new IOException("'" + elementPath + "' defines a TinyURL Configuration File '" + configurationFileName + "' that cannot be loaded: " + e.getMessage());
                    }

                    // The configuration is attached only after a successful load. With several
                    // TINY_URL_CONFIGURATION_FILE elements, the last one loaded wins.
                    currentService.setTinyURLConfiguration(tinyURLConfiguration);
                }
            }
            currentNode = currentNode.getNextSibling();
        }
    }

    /*
    * Builds the path of the given element, starting from the document root.
    *
    * @param currentElement the element (xml tag) for which to build the path.
    * @param currentPath the current path
    */
    private void getElementPath(Element currentElement, StringBuilder currentPath) {

        // Recursion stops at the child of the Document, so the path starts with the root element.
        // Example: "/ROOT/PARAMETERS/TINY_URL_CONFIGURATION_FILE".
        if (currentElement.getParentNode() == null
        || currentElement.getParentNode() instanceof Document) {
            currentPath.append("/");
            currentPath.append(currentElement.getNodeName());

        } else {
            getElementPath((Element) currentElement.getParentNode(), currentPath);
            currentPath.append("/");
            currentPath.append(currentElement.getNodeName());
        }
    }
}
