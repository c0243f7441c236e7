/*
 * Reads an HTTP source's configuration file into the HttpModuleConfigurationData given to the
 * constructor. setParentWebContext and setConfigurationFilePath have to be called before load,
 * which walks the root's direct child elements and passes each value through resolve. When no
 * context is set, resolve leaves values as they are. Elements with other names are skipped, and a
 * repeated URL, REWRITING_PATTERNS or LINK_OUT keeps its last value.
 */
package com.soldetix.muse.proxy.application.sources.modules.impl;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.handler.web.context.WebContext;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the configuration file of an HTTP source into a HttpModuleConfigurationData:
 * <pre>
 * &lt;ICE-CONFIG&gt;
 *   &lt;URL&gt;http://catalogue.example/&lt;/URL&gt;
 *   &lt;REWRITING_PATTERNS&gt;...&lt;/REWRITING_PATTERNS&gt;          (optional)
 *   &lt;LINK_OUT&gt;false&lt;/LINK_OUT&gt;                               (optional)
 *   &lt;HOST_MAPPING find="..." replace="..."/&gt;                 (optional, repeatable)
 * &lt;/ICE-CONFIG&gt;
 * </pre>
 * Values may hold the variables of the parent web context.
 */
public class HttpModuleConfigurationHandlerXml {

    private HttpModuleConfigurationData httpModuleConfigurationData = null;

    private WebContext parentWebContext = null;

    private String configurationFilePath = null;

    public HttpModuleConfigurationHandlerXml(HttpModuleConfigurationData httpModuleConfigurationData) {
        this.httpModuleConfigurationData = httpModuleConfigurationData;
    }

    public void setParentWebContext(WebContext parentWebContext) {
        this.parentWebContext = parentWebContext;
    }

    public void setConfigurationFilePath(String configurationFilePath) {
        this.configurationFilePath = configurationFilePath;
    }

    /**
     * Loads the configuration file into the data object.
     *
     * @throws Exception if the file is missing or invalid, or names no URL.
     */
    public void load() throws Exception {
        // A null path fails here rather than in the File constructor, and a missing file is
        // reported by its path.
        if (configurationFilePath == null || !new File(configurationFilePath).exists()) {
            throw new IOException("Invalid HTTP source configuration file: \"" + configurationFilePath + "\".");
        }
        Element rootElement = ICEXmlUtil.createXmlDocument(new File(configurationFilePath), false).getDocumentElement();

        for (Node currentNode = rootElement.getFirstChild(); currentNode != null; currentNode = currentNode.getNextSibling()) {
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                String currentNodeName = currentNode.getNodeName();
                // Every element's text is trimmed and resolved, including HOST_MAPPING, whose data
                // comes from its attributes instead.
                String value = resolve(ICEXmlUtil.getNodeValue(currentNode).trim());
                if ("URL".equals(currentNodeName)) {
                    // A value that is not a valid URL makes the URL constructor throw, which ends
                    // load.
                    httpModuleConfigurationData.setUrl(new URL(value));
                } else if ("REWRITING_PATTERNS".equals(currentNodeName)) {
                    httpModuleConfigurationData.setRewritingPatterns(value);
                } else if ("LINK_OUT".equals(currentNodeName)) {
                    // Boolean.valueOf gives true only for "true" in any letter case, so any other
                    // value means false.
                    httpModuleConfigurationData.setLinkOut(Boolean.valueOf(value));
                } else if ("HOST_MAPPING".equals(currentNodeName)) {
                    // The host mappings map both ways. Putting a replace value that is already
                    // mapped drops the earlier find key, so each replace keeps only one find.
                    httpModuleConfigurationData.getHostMappings().put(resolve(((Element) currentNode).getAttribute("find")), resolve(((Element) currentNode).getAttribute("replace")));
                }
            }
        }
        // The URL check runs after the whole file has been read, so URL may appear anywhere among
        // the elements.
        if (httpModuleConfigurationData.getUrl() == null) {
            throw new IOException("The \"/ICE-CONFIG/URL\" field is missing from the \"" + configurationFilePath + "\" configuration file.");
        }
    }

    private String resolve(String value) {
        return parentWebContext == null ? value : parentWebContext.resolveVariables(value);
    }
}
