package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.core.MuseProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads only the sources whose identifiers are listed in the SOURCES_IDENTIFIERS_LIST action
 * parameter, in the order of that list.
 */
public class SourcesFilterXml {

    public static final String SOURCES_IDENTIFIERS_LIST_ACTION_PARAMETER = "SOURCES_IDENTIFIERS_LIST"; 

    private SourcesHandlerXml parent = null;

    private List<String> sourcesIdentifiersList = null;

    public SourcesFilterXml(SourcesHandlerXml parent) {
        this.parent = parent;
    }

    public void filter(String configurationFilePath) throws Exception {
        if (parent.getActionParameters() != null) {
            // The list is taken by reference and emptied as sources are matched, so the caller's
            // list is consumed by filtering.
            sourcesIdentifiersList =  (List<String>)parent
                                                      .getActionParameters()
                                                      .get(SOURCES_IDENTIFIERS_LIST_ACTION_PARAMETER);
        }

        if (configurationFilePath == null) {
            throw new IOException("Invalid Sources configuration file: \"null\".");
        }

        // Variables in the path are resolved before the file is opened; errors report the resolved
        // path.
        String configurationFileFullPath = parent.getParentWebContext().resolveVariables(configurationFilePath);

        // attempt to create an XML document representation of the sources configuration file
        File configurationFile = new File(configurationFileFullPath);
        if (configurationFile != null && configurationFile.exists()) {
            Document configurationDocument = null;

            // verify the XML format of the sources configuration file
            try {
                configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
            } catch (Exception e) {
                 throw new IOException("Invalid \"" + configurationFileFullPath + "\" XML Sources configuration file: " + e.getMessage());
            }

            Element documentRootElement = configurationDocument.getDocumentElement();
            this.parseRootElement(documentRootElement, configurationFilePath);

        } else {
            throw new IOException("The Sources configuration file: \"" + configurationFileFullPath + "\" cannot be found.");
        }
    }

    /**
     * Only SOURCES children of the root are parsed; other elements are ignored. Several SOURCES
     * elements are each parsed in turn.
     */
    private void parseRootElement(Element rootElement, String configurationFilePath)
                                              throws Exception {

        Node currentNode = rootElement.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                // if there is a sources node => parse it
                if ("SOURCES".equals(currentNodeName)) {
                    this.parseSources((Element)currentNode, configurationFilePath);
                }
            }

            currentNode = currentNode.getNextSibling();
        }
    }

    /**
     * Parse the Sources configuration file
     */
    private void parseSources(Element sourcesElement, String configurationFilePath)
                                             throws Exception {

        // Copy taken before parsing, because parseSource removes matched identifiers from the
        // working list and the copy keeps the requested order. A null list fails here with
        // NullPointerException.
        List<String> sourcesIdentifiersBackupList = new ArrayList<String>(sourcesIdentifiersList);
        List<SourceData> sourceDataList = new ArrayList<SourceData>();
        int pos = 0;

        // retrieve all the sources nodes
        Node currentNode = sourcesElement.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if ("SOURCE".equals(currentNodeName)) {
                    // Stops scanning once every requested identifier has been found; an empty
                    // request reads no sources.
                    if (sourcesIdentifiersList != null && sourcesIdentifiersList.size() != 0) {
                        // parse a source
                        this.parseSource((Element)currentNode, configurationFilePath, sourceDataList, pos);
                        // pos counts parsed sources and is the default code, so skipped elements
                        // after the list is exhausted never advance it.
                        pos++;
                    }else {
                        break;
                    }
                }
            }
            currentNode = currentNode.getNextSibling();
        }

        // because in sourceDataList, sources are in file order, we need to put them in list order
        for (int i = 0; i < sourcesIdentifiersBackupList.size(); i++) {
            for (int j = 0; j < sourceDataList.size(); j++) {
                if (sourcesIdentifiersBackupList.get(i).equals(sourceDataList.get(j).getIdentifier())) {
                    parent.getSourcesData().addSource(sourceDataList.get(j));
                }
            }
        }
    }


    /**
     * Parse a source 
     */
    private void parseSource(Element sourceElement, String configurationFilePath, List<SourceData> sourceDataList,  int pos)
                                             throws Exception {

        // create an empty source data model
        SourceData currentSource = new SourceData();

        // get the source child nodes
        Node currentNode = sourceElement.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                // if there is an identifier node => modify the source IDENTIFIER and code fields
                if ("IDENTIFIER".equals(currentNodeName)) {

                    String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
                    // Falls back to pos when the code attribute is absent or not an integer;
                    // getAttribute returns "" when missing, which fails to parse and ends up as
                    // pos.
                    int code = pos;
                    String codeStr = ((Element)currentNode).getAttribute("code");
                    if (codeStr != null) {
                        try {
                            code = Integer.valueOf(codeStr);
                        }catch (NumberFormatException e) {
                            code = pos;
                        }
                    }
                    // check the source identifier
                    if (identifier.length() == 0) {
                        MuseProxy.getLog().log(1, this,
                                "The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field value is empty in the \"" +
                                configurationFilePath + "\" configuration file.");
                    }

                    // An unrequested identifier abandons this SOURCE at once, so elements after
                    // IDENTIFIER are skipped and nothing is added or logged; IDENTIFIER must
                    // therefore come before NAME, DESCRIPTION and MODULE to avoid wasted parsing,
                    // though the order does not change the result.
                    if (!sourcesIdentifiersList.contains(identifier)) {
                        // current identifier is not in requested sources so we stop the parsing, there is no reason to do
                        // more parsing
                        return;
                    }
                    // Removing the match both prevents duplicates and lets parseSources stop when
                    // the list becomes empty.
                    sourcesIdentifiersList.remove(identifier);
                    currentSource.setIdentifier(identifier);
                    currentSource.setCode(code);
                }else if ("NAME".equals(currentNodeName)) {
                    String name = ICEXmlUtil.getNodeValue(currentNode).trim();

                    // set the source name
                    currentSource.setName(name);
                } else if ("DESCRIPTION".equals(currentNodeName)) {
                    String description = ICEXmlUtil.getNodeValue(currentNode).trim();

                    // set the source DESCRIPTION field
                    currentSource.setDescription(description);
                }
                // if there is a module node => modify the source MODULE parameters
                else if ("MODULE".equals(currentNodeName)) {
                    SourceModuleData sourceModule = new SourceModuleData();
                    this.parseModule(sourceModule, (Element)currentNode, configurationFilePath);
                    currentSource.setModule(sourceModule);
                }
            }

            currentNode = currentNode.getNextSibling();
        }

        // add the source in the source list
        if (currentSource.getIdentifier() != null) {
           // Only sources with a matched identifier are kept; missing NAME or MODULE is logged but
           // the source is still kept, with name set to "".
           sourceDataList.add(currentSource);
        }

        if (currentSource.getName() == null) {
            // the NAME element is missing from the configuration file (but is mandatory).
            currentSource.setName("");
            MuseProxy.getLog().log(1, this,
                    "The \"/ICE-CONFIG/SOURCES/SOURCE/NAME\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
        }

        if (currentSource.getIdentifier() == null) {
            // the IDENTIFIER element is missing from the configuration file (but is mandatory).
            MuseProxy.getLog().log(1, this,
                    "The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
        }

        if (currentSource.getModule() == null) {
            // the module element is missing from the configuration file (but is mandatory).
            MuseProxy.getLog().log(1, this,
                    "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
        }
    }


    /**
     * Parse a module element
     */
    private void parseModule(SourceModuleData sourceModule, Element moduleNode, String configurationFilePath)
                                        throws Exception {

        // get the module child nodes
        Node currentNode = moduleNode.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                // if the module class is included
                if ("CLASS".equals(currentNodeName)) {
                    // set the class name of the module
                    String className = ICEXmlUtil.getNodeValue(currentNode).trim();

                    // check the module class name
                    if (className.length() == 0) {
                        MuseProxy.getLog().log(1, this,
                                "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field value is empty in the \"" +
                                configurationFilePath + "\" configuration file.");
                    }

                    sourceModule.setModuleClassName(className);
                } else if ("CONFIGURATION_FILE".equals(currentNodeName)) {
                    // set the configuration file path of the module
                    String moduleConfigurationFilePath = ICEXmlUtil.getNodeValue(currentNode).trim();

                    // check the module configuration file path
                    if (moduleConfigurationFilePath.length() == 0) {
                        MuseProxy.getLog().log(1, this,
                                "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field value is empty in the \"" +
                                configurationFilePath + "\" configuration file.");
                    }

                    // resolve any file system path variables present in the module configuration file
                    moduleConfigurationFilePath = parent.getParentWebContext().resolveVariables(moduleConfigurationFilePath);

                    // set the module configuration file
                    sourceModule.setConfigurationFilePath(moduleConfigurationFilePath);
                }
            }

            currentNode = currentNode.getNextSibling();
        }

        // Missing CLASS or CONFIGURATION_FILE is only logged; the module is still attached to the
        // source.
        if (sourceModule.getModuleClassName() == null) {
            // the CLASS element is missing from the configuration file (but is mandatory).
            MuseProxy.getLog().log(1, this,
                    "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
        }

        if (sourceModule.getConfigurationFilePath() == null) {
            // the CONFIGURATION_FILE element is missing from the configuration file (but is mandatory).
            MuseProxy.getLog().log(1, this,
                    "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
        }
    }
}
