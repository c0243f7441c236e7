package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.ICEXmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class helps in loading the Filters File.
 */
public class FiltersConfigurationLoaderXml {

  private String configurationFilePath = null;

  private FiltersConfiguration filtersConfiguration = null;

  /**
   * Creates a new Filters File loader associated with the specified filtersConfiguration object.
   *
   * @param filtersConfiguration  the filtersConfiguration object
   */
  public FiltersConfigurationLoaderXml(FiltersConfiguration filtersConfiguration) {
    this.filtersConfiguration = filtersConfiguration;
  }

  /**
   * It loads the Filters File.
   *
   * @throws Exception if anything wrong happens
   */
  public void load() throws Exception {
    // The path must be set with setConfigurationFilePath before loading.
    if (configurationFilePath == null) throw new IOException("Invalid Filters File name: 'null'.");

    File configurationFile = new File(configurationFilePath);
    if (configurationFile == null || !configurationFile.exists()) {
      throw new IOException("Invalid Filters File: '" + configurationFilePath + "'.");
    }

    // creates the Filters File definition
    Document configurationDocument = null;
    try {
      configurationDocument = ICEXmlUtil.createXmlDocument(configurationFile, false);
    } catch (Exception e) {
      throw new IOException("Invalid '" + configurationFilePath + "' XML Filters File: " + e.getMessage());
    }

    // This local vector is passed to the parser but never filled; definitions are added directly
    // to the FiltersConfiguration.
    Vector<FilterDefinition> filterDefinitions = new Vector<FilterDefinition>();

    // parsing the XML configuration file
    Element documentRootElement = configurationDocument.getDocumentElement();
    parseConfigurationElement(filterDefinitions, documentRootElement);
  }

  /**
   * It parses the Filters File Elements.
   *
   * @param filters  the filters
   * @param filtersConfigurationElement  the root element of the filters configuration document
   *
   * @throws Exception if anything wrong happens
   */
  private void parseConfigurationElement(Vector<FilterDefinition> filters, Element filtersConfigurationElement)
          throws Exception {
    // getting the first child node of the root element
    Node currentNode = filtersConfigurationElement.getFirstChild();
    while (currentNode != null) {
      // getting this document element children
      if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentFilterNodeName = currentNode.getNodeName();
        // here you can add parsing for other nodes as well
        if ("FILTERS".equals(currentFilterNodeName)) parseFiltersElement((Element) currentNode);
      }
      currentNode = currentNode.getNextSibling();
    }
  }

  /**
   * It parses the FILTERS Element of the Filters File.
   *
   * @param filtersConfigurationElement the DOM Element representing the FILTERS element
   *
   * @throws Exception if anything wrong happens
   */
  private void parseFiltersElement(Element filtersConfigurationElement) throws Exception {
    Node currentFilterNode = filtersConfigurationElement.getFirstChild();
    while (currentFilterNode != null) {
      if (currentFilterNode.getNodeType() == Node.ELEMENT_NODE) {
        String currentFilterNodeName = currentFilterNode.getNodeName();
        // here you can add parsing for other nodes as well
        if ("FILTER".equals(currentFilterNodeName)) {
          Element currentFilterElement = (Element) currentFilterNode;

          // getting the "enabled" attribute of the current filter element
          String enabledString = currentFilterElement.getAttribute("enabled");
          // Anything other than "true", ignoring case, including a missing attribute, means
          // disabled.
          boolean enabled = Boolean.parseBoolean(enabledString);

          String description = ICEXmlUtil.getChildValue(currentFilterElement, "DESCRIPTION");
          String className = ICEXmlUtil.getChildValue(currentFilterElement, "CLASS");
          // A missing or whitespace-only CLASS aborts the load with an IOException; filters
          // already parsed stay added.
          if (className == null) {
            throw new IOException("Invalid Filters File: '/ICE-CONFIG/FILTERS/FILTER/CLASS' must contain a valid fully qualified class name.");
          } else {
            className = className.trim();
            if (className.length() == 0)
              throw new IOException("Invalid Filters File: '/ICE-CONFIG/FILTERS/FILTER/CLASS' must contain a valid fully qualified class name.");
          }

          String configurationFileName = ICEXmlUtil.getChildValue(currentFilterElement, "CONFIGURATION_FILE");
          // Variables in the path are resolved at load time, so the resolved path is what gets
          // saved back.
          configurationFileName = filtersConfiguration.getParentWebModule().getParentWebContext().resolveVariables(configurationFileName);

          // creates a new filter definition
          filtersConfiguration.addFilterDefinition(new FilterDefinition(className, description, configurationFileName, enabled));
        }
      }
      currentFilterNode = currentFilterNode.getNextSibling();
    }
  }

  public void setConfigurationFilePath(String configurationFilePath) {
    this.configurationFilePath = configurationFilePath;
  }
}
