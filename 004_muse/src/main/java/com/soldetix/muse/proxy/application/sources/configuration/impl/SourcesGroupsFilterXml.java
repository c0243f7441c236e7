package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.application.sources.configuration.SourcesHandler;
import com.soldetix.muse.proxy.application.sources.model.SourcesData;
import com.soldetix.muse.proxy.application.sources.model.SourcesGroupData;
import com.soldetix.muse.proxy.handler.web.context.application.conf.model.DataModuleMap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>This class allows the handling of the functionality
 * to load Sources Groups from a particular XML file.</p>
 */
public class SourcesGroupsFilterXml {

    /**
     * <p>Sources Groups Filter Parameters key constants.</p>
     */
    public static final String SOURCES_GROUP_ID_ACTION_PARAMETER = "SOURCES_GROUP_ID";

    /**
     * <p>Related SourcesGroupsHandler instance.</p>
     */
    private SourcesGroupsHandlerXml parent = null;

    /**
     * <p>Sources Groups Identifier.</p>
     */
    private String sourcesGroupIdentifier = null;

    /**
     * <p>Create an Sources Groups Filter to coordinate the loading of the Sources Groups from file.</p>
     */
    public SourcesGroupsFilterXml(SourcesGroupsHandlerXml parent) {
        this.parent = parent;
    }

    /**
     * <p>Get the groups from the specified file.</p>
     */
    public void filter(String configurationFilePath) throws Exception {
        if (parent.getActionParameters() != null) {
             // A missing or blank group identifier makes filter load nothing, though the file must
             // still exist and parse as XML.
             sourcesGroupIdentifier =  (String)parent.getActionParameters()
                                                    .get(SOURCES_GROUP_ID_ACTION_PARAMETER);
        }

        if (configurationFilePath == null) {
            throw new IOException("Invalid Sources configuration file: \"null\".");
        }

        String configurationFileFullPath = parent.getParentWebContext().resolveVariables(configurationFilePath);

        // attempt to create an XML document representation of the sources groups configuration file
        File configurationFile = new File(configurationFileFullPath);
        if (configurationFile != null && configurationFile.exists()) {
            Document configurationDocument = null;

            // verify the XML format of the sources groups configuration file
            try {
                configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
            } catch (Exception e) {
                 throw new IOException("Invalid \"" + configurationFileFullPath + "\" XML Sources configuration file: " + e.getMessage());
            }

            if (sourcesGroupIdentifier != null && sourcesGroupIdentifier.trim().length() != 0) {
                // initialize the document element attribute
                Element documentRootElement = configurationDocument.getDocumentElement();

                // The resolved path is passed here, so messages from group parsing name the full
                // file path.
                this.parseRootElement(documentRootElement, configurationFileFullPath);
            }

        } else {
            throw new IOException("The Sources Groups configuration file: \"" + configurationFileFullPath + "\" cannot be found.");
        }
    }

    /**
     * <p>Parse the root element of an XML document.</p>
     *
     * @param rootElement The root element of the XML document
     * @param configurationFilePath The absolute path to the configuration file
     *
     * @throws Exception If a problem occurred while processing the XML document
     */
    private void parseRootElement(Element rootElement, String configurationFilePath)
                                              throws Exception {

        Node currentNode = rootElement.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                // if there is a sources groups node => parse it
                if ("SOURCES_GROUPS".equals(currentNodeName)) {
                    this.parseGroups((Element)currentNode, configurationFilePath);
                }
            }

            currentNode = currentNode.getNextSibling();
        }
    }

    /**
     * <p>Parse a groups node in the groups configuration file.</p>
     *
     * @param sourcesGroupsElement The groups XML node to parse
     * @param configurationFilePath The absolute path to the configuration file
     *
     * @throws Exception If a problem occurred while processing the Groups configuration file
     */
    private void parseGroups(Element sourcesGroupsElement, String configurationFilePath)
                                             throws Exception {

        // retrieve all the group nodes
        Node currentNode = sourcesGroupsElement.getFirstChild();
        // Stops at the first group with the requested identifier; later groups with the same
        // identifier are ignored.
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if ("SOURCES_GROUP".equals(currentNodeName)) {
                    // parse a group
                    boolean foundGroup = this.parseGroup((Element)currentNode, configurationFilePath);

                    if (foundGroup) {
                        break;
                    }
                }
            }

            currentNode = currentNode.getNextSibling();
        }
    }

    /**
     * <p>Parse a Group into the handler data model.</p>
     *
     * @param sourcesGroupElement The group node in the Groups configuration file
     * @param configurationFilePath The absolute path to the configuration file
     *
     * @throws Exception If a problem occurred while processing the Groups configuration file
     */
    private boolean parseGroup(Element sourcesGroupElement, String configurationFilePath) throws Exception {
        boolean foundSourcesGroup = false;

        // create an empty group data model
        SourcesGroupData sourcesGroupData = new SourcesGroupData();

        // get the group child nodes
        Node currentNode = sourcesGroupElement.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                // if there is an identifier node => modify the group IDENTIFIER field
                if ("IDENTIFIER".equals(currentNodeName)) {
                    // get the group identifier
                    String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();

                    // check the group identifier
                    if (identifier.length() == 0) {
                        throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/IDENTIFIER\" field value is empty in the \"" +
                                configurationFilePath + "\" configuration file.");
                    }

                    // Returning here skips the missing-field checks, so non-matching groups need
                    // not carry a NAME.
                    if (!this.sourcesGroupIdentifier.equals(identifier)) {
                        // current identifier is not in requested group so we stop the parsing, there is no reason to do
                        // more parsing
                        return false;
                    } else {
                        sourcesGroupData.setIdentifier(identifier);
                        foundSourcesGroup = true;
                    }
                } else if ("NAME".equals(currentNodeName)) {
                    // set the group name
                    String name = ICEXmlUtil.getNodeValue(currentNode).trim();

                    // check the group name
                    if (name.length() == 0) {
                        throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/NAME\" field value is empty in the \"" +
                                configurationFilePath + "\" configuration file.");
                    }

                    sourcesGroupData.setName(name);
                } else if ("SOURCES".equals(currentNodeName)) {
                    // group sources
                    this.parseSources((Element)currentNode, configurationFilePath, sourcesGroupData);
                }
            }

            currentNode = currentNode.getNextSibling();
        }

        // The group is added before the NAME check, so a matching group without NAME is in the
        // data model even though an exception follows.
        if (foundSourcesGroup) {
            // add the group in the groups container
            this.parent.getSourcesGroupsData().addGroup(sourcesGroupData);
        }

        // the IDENTIFIER element is missing from the configuration file (but is mandatory).
        if (sourcesGroupData.getIdentifier() == null) {
            throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/IDENTIFIER\" field is missing from the \"" +
                    configurationFilePath + "\" configuration file.");
        }

        // the NAME element is missing from the configuration file (but is mandatory).
        if (sourcesGroupData.getName() == null) {
            throw new IOException("The \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/NAME\" field is missing from the \"" +
                    configurationFilePath + "\" configuration file.");
        }

        return foundSourcesGroup;
    }

    /**
     * <p>Parse a group sources list from the configuration file.</p>
     *
     * @param sourcesNode The parsed sources XML node
     * @param configurationFilePath The absolute path to the configuration file
     * @param sourcesGroupData The groups data object receiving the source data
     *
     * @throws Exception If a problem occurred while processing the groups file
     */
    private void parseSources(Element sourcesNode, String configurationFilePath,
            SourcesGroupData sourcesGroupData) throws Exception {

        // Identifiers keep file order; this order becomes the order of the group's sources.
        List<String> sourcesIdentifiers = new ArrayList<String>();

        // retrieve all the source identifier nodes
        Node currentNode = sourcesNode.getFirstChild();
        while (currentNode != null) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                // if there is a source identifier node => collect it
                if ("IDENTIFIER".equals(currentNodeName)) {
                    String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();
                    if (identifier.length() == 0) {
                        throw new IOException("Invalid \"/ICE-CONFIG/SOURCES_GROUPS/SOURCES_GROUP/SOURCES/IDENTIFIER\" field value is empty in the \"" +
                                configurationFilePath + "\" configuration file.");
                    }
                    sourcesIdentifiers.add(identifier);
                 }
            }

            currentNode = currentNode.getNextSibling();
        }

        // Empty lists, a missing sources handler module or a blank class name leave the group
        // without sources rather than failing.
        if (sourcesIdentifiers.size() == 0) {
            // no sources set for current group, go out with no action
            return;
        }

        // retrieve the sources handler module
        DataModuleMap selectedSourcesHandler = parent.getSourcesHandler();
        if (selectedSourcesHandler == null) {
            return;
        }

        // retrieve the sources handler class
        String className = selectedSourcesHandler.getClassName();
        if (className == null || className.trim().length() == 0) {
            return;
        }

        SourcesData sources = new SourcesData();
        SourcesHandler sourcesHandler = null;
        Class<SourcesHandler> sourcesHandlerClass = null;
        try {
            // The class must be a SourcesHandler with a public constructor taking SourcesData; the
            // cast is unchecked, so a wrong type fails at the later cast and is reported as not
            // instantiable.
            sourcesHandlerClass = (Class<SourcesHandler>)Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new Exception("Sources Handler class " + className + " cannot be loaded: " + e.getMessage());
        }

        try {
            Class<?>[] intArgsClass = new Class<?>[] {SourcesData.class};
            Object[] initHandlerParameters = new Object[] {sources};
            Constructor<?> intArgsConstructor = sourcesHandlerClass.getConstructor(intArgsClass);
            sourcesHandler = (SourcesHandler)intArgsConstructor.newInstance(initHandlerParameters);
        } catch (Exception e) {
            throw new Exception("Sources Handler class " + className + " cannot be instantiated: " + e.getMessage());
        }

        // set the sources handler data
        sourcesHandler.setConfigurationParameters(selectedSourcesHandler.getConfigurationParameters());

        // set the web context
        sourcesHandler.setParentWebContext(parent.getParentWebContext());

        // add the handler parameters SOURCES_IDENTIFIERS_LIST
        sourcesHandler.getActionParameters().put(SourcesFilterXml.SOURCES_IDENTIFIERS_LIST_ACTION_PARAMETER, sourcesIdentifiers);

        sourcesHandler.filter();

        // Sources are attached only when at least one requested identifier was found.
        if (sources == null || sources.getSourcesList().size() == 0) {
            // there aren't any sources that match the group
            return;
        }

        sourcesGroupData.setSources(sources);
    }
}
