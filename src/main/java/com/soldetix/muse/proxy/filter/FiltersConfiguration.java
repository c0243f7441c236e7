package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.MBeanServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  It contains the details of one filters configuration.
 */
public class FiltersConfiguration implements FiltersConfigurationMBean {

  private WebModule parentWebModule = null;

  private String configurationPathUnresolved = null;

  private Vector<FilterDefinition> filterDefinitions = null;

  private FiltersConfigurationLoaderXml filtersConfigurationLoaderXml = new FiltersConfigurationLoaderXml(this);
  private FiltersConfigurationSaverXml filtersConfigurationSaverXml = new FiltersConfigurationSaverXml(this);

  /**
   * The main constructor (for the object of one filters configuration)
   *
   * @param filters   the associated Filters object
   */
  public FiltersConfiguration(Filters filters) {
    // Only the parent web module is kept; the Filters object itself is not stored.
    this.parentWebModule = filters.getParentWebModule();

    filterDefinitions = new Vector<FilterDefinition>();
  }

  public Vector<FilterDefinition> getFilterDefinitions() {
    // The live vector is returned; the loader appends to it and the saver reads it.
    return filterDefinitions;
  }

  public void addFilterDefinition(FilterDefinition filterDefinition) {
    filterDefinitions.add(filterDefinition);
  }

  public WebModule getParentWebModule() {
    return parentWebModule;
  }

  public FiltersConfigurationLoaderXml getFiltersConfigurationLoaderXml() {
    return filtersConfigurationLoaderXml;
  }

  public FiltersConfigurationSaverXml getFiltersConfigurationSaverXml() {
    return filtersConfigurationSaverXml;
  }

  public void setConfigurationPath(String configurationPath) {
    this.configurationPathUnresolved = configurationPath;
  }

  public String getConfigurationPath() {
    return configurationPathUnresolved;
  }

  //----------------------------------------
  //---------- MODEL BEAN BEGINS ----------
  //----------------------------------------

  public void registerMBean(MBeanServer mbeanServer, String rootObjectName) throws Exception {
    // The object name is the root name with ", type=FiltersConfiguration" appended.
    ProxyMBeanUtil.registerModelMBean(mbeanServer, mBeanInfo, this, rootObjectName + ", type=FiltersConfiguration");

    // log this event
    MuseProxy.log(ICELog.NOTICE, this, "Registered JMX monitoring for the \"FiltersConfiguration\" MBean.");
  }

  /**
   * Writes definitions back into the existing file, replacing the text only of top-level elements
   * whose name matches an element in the freshly built FILTERS tree. Returns without doing
   * anything when no path is set, and throws RuntimeException when the file is missing.
   */
  public void saveToDisk() {
    String configurationFilePath = configurationPathUnresolved;
    if (configurationFilePath == null || configurationFilePath.length() == 0)
      return;

    // resolve the file system path for the configuration file
    configurationFilePath = parentWebModule.getParentWebContext().resolveVariables(configurationFilePath);

    // create the java file object of the configuration file
    File configurationFile = new File(configurationFilePath);
    // The target file must already exist, since it supplies the structure that is rewritten.
    if (!configurationFile.exists()) {
      throw new RuntimeException("Invalid TinyURLs Configuration File: '" + configurationFilePath + "'.");
    }

    // creates a new document having the FILTERS element child
    Document savedConfigurationDocument = ICEXmlUtil.createXmlDocument();
    FiltersConfigurationSaverXml cloneOfFiltersConfigurationSaverXml = null;
    try {
      // A fresh saver is used so that setDocument and the saved element do not touch the shared
      // instance.
      cloneOfFiltersConfigurationSaverXml = (FiltersConfigurationSaverXml) filtersConfigurationSaverXml.clone();
    } catch (CloneNotSupportedException cnse) {
      throw new RuntimeException("Cannot save Filters Configuration: " + " " + cnse.getMessage());
    }
    cloneOfFiltersConfigurationSaverXml.setDocument(savedConfigurationDocument);
    // Descriptions are written unresolved so variable references stay in the file.
    cloneOfFiltersConfigurationSaverXml.setResolveDescriptionVariables(false);
    try {
      cloneOfFiltersConfigurationSaverXml.save();
    } catch (Exception e) {
      throw new RuntimeException("Cannot save Filters Configuration: " + " " + e.getMessage());
    }
    Element filtersConfigurationElement = cloneOfFiltersConfigurationSaverXml.getSavedElement();
    savedConfigurationDocument.appendChild(filtersConfigurationElement);

    // from the existing configuration file make sure only the available sections are used while saving
    Document document = null;
    try {
      document = ICEXmlUtil.createXmlDocument(configurationFile, false);
    } catch (Exception e) {
      throw new RuntimeException("Invalid '" + configurationFilePath + "' Filters Configuration File: " + e.getMessage());
    }
    // Only direct children of ICE-CONFIG are considered; other file content is kept as it is.
    Element iceConfig = ICEXmlUtil.getElementByTagName(document, "ICE-CONFIG", 0);
    NodeList childs = iceConfig.getChildNodes();
    for (int i = 0; i < childs.getLength(); i++) {
      Node childNode = childs.item(i);
      if (childNode.getNodeType() == Node.ELEMENT_NODE) {
        String nodeName = childNode.getNodeName();

        // get value for the specified tag name
        Element newValueElement = ICEXmlUtil.getElementByTagName(savedConfigurationDocument, nodeName, 0);
        // An empty or missing new value leaves the element untouched.
        String newValue = ICEXmlUtil.getNodeValue(newValueElement);
        if (newValue != null && newValue.length() != 0) {
          // replace the text of this element with the new value
          NodeList values = childNode.getChildNodes();
          // the node list is live, so remove from the end
          for (int j = values.getLength() - 1; j >= 0; j--) {
            childNode.removeChild(values.item(j));
          }
          childNode.appendChild(document.createTextNode(newValue));
        }
      }
    }

    // saving to disk
    try {
      // An exception while saving is passed on to the caller.
      MuseProxyServerUtils.saveFileToDisk(configurationFile, document);
    } catch (Exception e) {
      throw new RuntimeException("Cannot save Filters Configuration: " + " " + e.getMessage());
    }

    // report this event
    MuseProxy.log(ICELog.NOTICE, this, "Filters configuration file " +
            configurationFile.getAbsolutePath() + " was successfully saved.");
  }

  /**
   * Joins the filter manager's supported filter names with ", "; returns "" when the list is null.
   */
  public String getSupportedFilters() {
    // get the list of the supported filters
    List<String> supportedFiltersList = MuseProxy.getFilterManager().getSupportedFiltersAsStrings();
    if (supportedFiltersList == null) return "";

    StringBuilder supportedFiltersStringList = new StringBuilder();
    boolean firstFilter = true;
    for (String filterClass : supportedFiltersList) {
      if (firstFilter) firstFilter = false;
      else supportedFiltersStringList.append(", ");
      supportedFiltersStringList.append(filterClass);
    }

    return supportedFiltersStringList.toString();
  }

  /**
   * Lists class names of enabled filters among the manager's supported definitions, not this
   * configuration's own list.
   */
  public String getEnabledFilters() {
    // get the list of all the defined filters
    List<FilterDefinition> supportedFiltersDefinitions = MuseProxy.getFilterManager().getSupportedFiltersDefinitions();
    if (supportedFiltersDefinitions == null) return "";

    StringBuilder enabledFiltersStringList = new StringBuilder();
    boolean firstFilter = true;

    // for each filter defined get only the enabled ones
    for (FilterDefinition filterDefinition : supportedFiltersDefinitions) {
      if (!filterDefinition.isEnabled()) continue;
      if (firstFilter) firstFilter = false;
      else enabledFiltersStringList.append(", ");
      enabledFiltersStringList.append(filterDefinition.getClassName());
    }

    return enabledFiltersStringList.toString();
  }

  public void setEnabledFilters(String enabledFilters) throws Exception {
    // Only checks that at least one comma-separated token exists; the filter manager validates the
    // names themselves.
    StringTokenizer st = new StringTokenizer(enabledFilters, ",");
    // A null argument makes the tokenizer throw NullPointerException before this check, while ""
    // or "," give zero tokens.
    if (st.countTokens() == 0) {
      throw new Exception("Cannot load filters: The provided list does not contain a valid filters list" +
                  " separated by the \",\" character (without quotes).");
    }

    // attempt to set the list of the enabled filters
    boolean result = MuseProxy.getFilterManager().setEnabledFilters(enabledFilters);
    if (result) {
      MuseProxy.log(ICELog.NOTICE, this, "The value for the ENABLED_FILTERS property was set to \"" + enabledFilters + "\".");
    } else {
      throw new Exception("Cannot load \"" + enabledFilters + "\" filters list." +
                       " The input parameter might not be a valid filter list or the list values are not supported filters.");
    }
  }

  public String getFiltersDefinitions() {
    // format the data to XHTML
    return formatFiltersToString("Filters.xsl", null);
  }

  /**
   * Formats the filters in an XSL specified format.
   *
   * @param stylesheetName  the XSL stylesheet file name (in the JMX stylesheets directory)
   * @param constants  the stylesheet parameters, or null for the default ones
   *
   * @return an XHTML formatted representation of the Filters.
   */
  private String formatFiltersToString(String stylesheetName, Hashtable<Object, Object> constants) {
    // creates a new document
    Document document = ICEXmlUtil.createXmlDocument();
    FiltersConfigurationSaverXml cloneOfFiltersConfigurationSaverXml = null;
    try {
      cloneOfFiltersConfigurationSaverXml = (FiltersConfigurationSaverXml) filtersConfigurationSaverXml.clone();
    } catch (CloneNotSupportedException cnse) {
      // this should never happen
    }
    // Returns "" if cloning failed.
    if (cloneOfFiltersConfigurationSaverXml == null) return "";
    cloneOfFiltersConfigurationSaverXml.setDocument(document);
    // Descriptions are resolved here because this output is for display, unlike saveToDisk.
    cloneOfFiltersConfigurationSaverXml.setResolveDescriptionVariables(true);
    try {
      cloneOfFiltersConfigurationSaverXml.save();
      Element filtersConfigurationElement = cloneOfFiltersConfigurationSaverXml.getSavedElement();
      document.appendChild(filtersConfigurationElement);
    } catch (Exception e) {
      // do nothing.. it should never happen
      return "";
    }

    // format the document using the above specified stylesheet
    String stylesheetLocation = parentWebModule.getParentWebContext().getJmxStylesheetLocation(stylesheetName);
    String documentAsString = ProxyUtil.writeXMLDocument(document);
    if (constants == null)
      constants = Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE;
    String result = ProxyUtil.applyXSLtoString(documentAsString, stylesheetLocation, constants);
    // A null transform result becomes a fixed error text.
    if (result == null) result = "Error applying stylesheet.";

    return result;
  }
}
