/*
 * Reads a Sources XML configuration file into the parent handler's sources data. load first
 * resolves variables in the path through the parent's web context and checks that the file exists.
 * It then parses the file and rethrows any read or parse failure as an IOException that names the
 * path. Under the root, each SOURCES child is walked so that every SOURCE becomes a SourceData
 * with an optional module. A REDIRECTS child is read into IP-rule groups only when the parent's
 * REDIRECTS action parameter reads as true. Missing or empty fields are logged as errors instead
 * of thrown, so loading continues past incomplete entries.
 */
package com.soldetix.muse.proxy.application.sources.configuration.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.application.sources.model.SourceData;
import com.soldetix.muse.proxy.application.sources.model.SourceModuleData;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.handler.web.Pair;
import com.soldetix.muse.proxy.handler.web.context.IPRule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SourcesLoaderXml {

    /**
     * The same string serves as the key looked up in the parent's action parameters and as the
     * name of the redirects element, so one constant both gates and names that block.
     */
    public static final String SOURCES_REDIRECTS_ACTION_PARAMETER        = "REDIRECTS";


    /**
     * Owner handler that supplies the web context used to resolve variables, the action
     * parameters, and the SourcesData that receives every parsed entry.
     */
    private SourcesHandlerXml parent = null;

    //#########################################################################


    public SourcesLoaderXml(SourcesHandlerXml parent) {
        this.parent = parent;
    }

    //#########################################################################

    public void load(String configurationFilePath) throws Exception {

        if (configurationFilePath == null) {
            throw new IOException("Invalid Sources configuration file: \"null\".");
        }

        // Variables are resolved before the existence check, so the not-found message shows the
        // resolved path rather than the raw one.
        configurationFilePath = parent.getParentWebContext().resolveVariables(configurationFilePath);

        File configurationFile = new File(configurationFilePath);
        if ((configurationFile != null) && configurationFile.exists()) {
            //ok
        } else {
            throw new IOException("The Sources configuration file: \""+configurationFilePath+"\" cannot be found.");
        }

        Document configurationDocument = null;
        try {
            configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
        } catch (Exception e) {
            throw new IOException("Invalid \""+configurationFilePath+"\" XML Sources configuration file: "+e.getMessage());
        }

        Element documentRootElement = configurationDocument.getDocumentElement();

        // Failures from any nested parse step, including module and IP-rule parsing, surface here
        // as an IOException that carries only the original message.
        try {
            parseRootElement(documentRootElement);
        } catch (Exception e) {
            throw new IOException("Cannot load Sources configuration file: \""+configurationFilePath+"\": "+e.getMessage());
        }
    }

    //#########################################################################

    private void parseRootElement(Element rootElement) throws Exception {

        // Only element children count, so text and comment nodes between elements are skipped.
        // Unknown element names are ignored silently.
        for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if ("SOURCES".equals(currentNodeName)) {
                    parseGroups((Element)currentNode);
                } else if (SOURCES_REDIRECTS_ACTION_PARAMETER.equals(currentNodeName) && Boolean.valueOf((String)parent.getActionParameters().get(SOURCES_REDIRECTS_ACTION_PARAMETER))) {
                    parseIPRules((Element)currentNode);
                }
            }
        }
    }

    //#########################################################################

    private void parseGroups(Element sourcesElement) throws Exception {

        // pos counts SOURCE elements only, from 0 in document order, and becomes a source's code
        // when its IDENTIFIER has no usable code attribute; the third SOURCE gets 2.
        int pos = 0;

        for (Node currentNode = sourcesElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if ("SOURCE".equals(currentNodeName)) {
                    parseGroup((Element)currentNode, pos++);
                }
            }
        }
    }

    //#########################################################################

    private void parseGroup(Element sourceElement, int pos) throws Exception {

        SourceData currentSource = new SourceData();

        for (Node currentNode = sourceElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

                String currentNodeName = currentNode.getNodeName();

                if ("IDENTIFIER".equals(currentNodeName)) {
                    String identifier = ICEXmlUtil.getNodeValue(currentNode).trim();

                    int code = pos;
                    // DOM getAttribute returns an empty string, not null, for an absent attribute,
                    // so Integer.valueOf("") throws and falls back to pos. For example, code="7"
                    // gives 7, while a missing or non-numeric code on the second SOURCE gives 1.
                    String codeStr = ((Element) currentNode).getAttribute("code");
                    if (codeStr != null) {
                        try {
                            code = Integer.valueOf(codeStr);
                        } catch (NumberFormatException e) {
                            code = pos;
                        }
                    }

                    // An empty identifier is only logged; it is still stored, and being non-null
                    // it still lets the source be added below.
                    if (identifier.length() == 0) {
                        MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field value is empty.");
                    }
                    currentSource.setIdentifier(identifier);
                    currentSource.setCode(code);
                } else if ("NAME".equals(currentNodeName)) {
                    String name = ICEXmlUtil.getNodeValue(currentNode).trim();
                    if (name.length() == 0) {
                        MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/NAME\" field value is empty.");
                    }
                    currentSource.setName(name);
                } else if ("DESCRIPTION".equals(currentNodeName)) {
                    String description = ICEXmlUtil.getNodeValue(currentNode).trim();
                    currentSource.setDescription(description);
                } else if ("MODULE".equals(currentNodeName)) {
                    SourceModuleData sourceModule = new SourceModuleData();
                    parseModule(sourceModule, (Element)currentNode);
                    currentSource.setModule(sourceModule);
                } else if ("IMAGE".equals(currentNodeName)) {
                    String image = ICEXmlUtil.getNodeValue(currentNode).trim();
                    currentSource.setImage(image);
                } else if ("HIDE".equals(currentNodeName)) {
                    // Only "true" in any case hides the source; any other text, such as "yes",
                    // leaves it visible.
                    currentSource.setHide(Boolean.valueOf(ICEXmlUtil.getNodeValue(currentNode).trim()));
                }
            }
        }

        // A SOURCE with no IDENTIFIER element is never added, but the checks below still run and
        // log its other missing fields.
        if (currentSource.getIdentifier() != null) {
            parent.getSourcesData().addSource(currentSource);
        }

        // A missing NAME is replaced with an empty string so the stored name is never null.
        if (currentSource.getName() == null) {
            currentSource.setName("");
            MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/NAME\" field is missing from the configuration file.");
        }
        if (currentSource.getIdentifier() == null) {
            MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/IDENTIFIER\" field is missing from the configuration file.");
        }
        if (currentSource.getModule() == null) {
            MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE\" field is missing from the configuration file.");
        }
    }

    /**
     * Fills the given module from its CLASS and CONFIGURATION_FILE children; a repeated element
     * overwrites the earlier value. Absent fields stay null and are only logged.
     */
    private void parseModule(SourceModuleData sourceModule, Element moduleNode) throws Exception {

        for (Node currentNode = moduleNode.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                if ("CLASS".equals(currentNodeName)) {
                    String className = ICEXmlUtil.getNodeValue(currentNode).trim();
                    
                    if (className.length() == 0) {
                        MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field value is empty in the configuration file.");
                    }
                    sourceModule.setModuleClassName(className);
                } else if ("CONFIGURATION_FILE".equals(currentNodeName)) {
                    String moduleConfigurationFilePath = ICEXmlUtil.getNodeValue(currentNode).trim();
                    if (moduleConfigurationFilePath.length() == 0) {
                        MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field value is empty in the configuration file.");
                    }
                    // The path is stored with its variables resolved; the saver turns it back into
                    // variable form with revertVariables when writing.
                    moduleConfigurationFilePath = parent.getParentWebContext().resolveVariables(moduleConfigurationFilePath);
                    sourceModule.setConfigurationFilePath(moduleConfigurationFilePath);
                }
            }
        }
        if (sourceModule.getModuleClassName() == null) {
            MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CLASS\" field is missing from the configuration file.");
        }
        if (sourceModule.getConfigurationFilePath() == null) {
            MuseProxy.getLog().log(ICELog.ERROR, this, "The \"/ICE-CONFIG/SOURCES/SOURCE/MODULE/CONFIGURATION_FILE\" field is missing from the configuration file.");
        }
    }

    //#########################################################################

    private void parseIPRules(Element sourcesElement) throws Exception {

        // Each IP_RULES child becomes one pair whose key defaults to "*" unless an APPLY child
        // sets it, and whose value holds the ALLOW and DENY rules in document order, with the
        // element name as the rule type. For example, APPLY x, DENY a, ALLOW b gives key x with
        // rules DENY a and ALLOW b.
        List<Pair<String, List<IPRule>>> redirects = new ArrayList<Pair<String, List<IPRule>>>();

        for (Node currentNode = sourcesElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

                String currentNodeName = currentNode.getNodeName();

                if ("IP_RULES".equals(currentNodeName)) {
                    Pair<String, List<IPRule>> ipRules = new Pair<String, List<IPRule>>();
                    ipRules.key = "*";
                    ipRules.value = new ArrayList<IPRule>();

                    for (Node ruleNode = ((Element)currentNode).getFirstChild(); ruleNode != null; ruleNode = ruleNode.getNextSibling()) {

                        if (ruleNode.getNodeType() == Node.ELEMENT_NODE) {
                            String ruleNodeName = ruleNode.getNodeName();
                            if ("APPLY".equals(ruleNodeName)) {
                                // With several APPLY elements, the last one wins.
                                ipRules.key = ICEXmlUtil.getNodeValue(ruleNode).trim();
                            } else if ("ALLOW".equals(ruleNodeName) || "DENY".equals(ruleNodeName)) {
                                ipRules.value.add(new IPRule(ruleNodeName, ICEXmlUtil.getNodeValue(ruleNode).trim()));
                            }
                        }
                    }
                    redirects.add(ipRules);
                }
            }
        }

        // The list is handed over even when it is empty, for example when REDIRECTS has no
        // IP_RULES children.
        parent.getSourcesData().setIpRedirects(redirects);
    }
}
