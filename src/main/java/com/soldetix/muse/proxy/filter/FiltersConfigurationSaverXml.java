package com.soldetix.muse.proxy.filter;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.muse.proxy.Constants;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class saves the Filters File.
 */
public class FiltersConfigurationSaverXml implements Cloneable {

  private FiltersConfiguration filtersConfiguration = null;

  private Document document = null;

  /**
   * When true, variable references in descriptions are expanded before writing.
   */
  private boolean resolveDescriptionVariables = false;

  private Element savedElement = null;

  /**
   * Creates a new Filters File saver having as related filters configuration the specified
   * FiltersConfiguration.
   *
   * @param filtersConfiguration  the filters configuration to be saved
   */
  public FiltersConfigurationSaverXml(FiltersConfiguration filtersConfiguration) {
    this.filtersConfiguration = filtersConfiguration;
  }

  public void setDocument(Document document) {
    this.document = document;
  }

  public void setResolveDescriptionVariables(boolean resolveDescriptionVariables) {
    this.resolveDescriptionVariables = resolveDescriptionVariables;
  }

  public Element getSavedElement() {
    return savedElement;
  }

  /**
   * This method saves the filters configuration into its related document.
   *
   * @throws Exception if anything wrong happens
   */
  public void save() throws Exception {
    // save the Filters File
    savedElement = document.createElement("FILTERS");

    // get the defined filter definitions
    Vector<FilterDefinition> filterDefinitions = filtersConfiguration.getFilterDefinitions();

    for (FilterDefinition filterDefinition : filterDefinitions) {
      // create new element for a single filter
      Element filterElement = document.createElement("FILTER");
      savedElement.appendChild(filterElement);

      // setting the "enabled" attribute
      String enabledAttributeValue = "" + filterDefinition.isEnabled();
      filterElement.setAttribute("enabled", enabledAttributeValue);

      // saves the filter's description
      Element filterDescriptionElement = document.createElement("DESCRIPTION");
      filterElement.appendChild(filterDescriptionElement);
      String filterDescription = filterDefinition.getDescription();
      if (resolveDescriptionVariables) {
        filterDescription = ICEConfiguration.resolveVariables(filterDescription, Constants.getPropertiesAsICEProperties());
      }
      filterDescriptionElement.appendChild(document.createTextNode(filterDescription));

      // saves the filter's class
      Element filterClassElement = document.createElement("CLASS");
      filterElement.appendChild(filterClassElement);
      filterClassElement.appendChild(document.createTextNode(filterDefinition.getClassName()));

      // saves filter's configuration_file
      Element filterConfigurationFileElement = document.createElement("CONFIGURATION_FILE");
      filterElement.appendChild(filterConfigurationFileElement);
      // A null configuration file name leaves CONFIGURATION_FILE as an empty element.
      if(filterDefinition.getConfigurationFileName() != null) {
        filterConfigurationFileElement.appendChild(document.createTextNode(filterDefinition.getConfigurationFileName()));
      }
    }
  }

  /**
   * Overwritten from the Object class. It clones the Filters Configuration saver.
   *
   * @return the cloned Filters Configuration saver
   */
  protected Object clone() throws CloneNotSupportedException {
    // Only the configuration link is copied, so the clone starts with no document, no saved
    // element and variable resolution off.
    return new FiltersConfigurationSaverXml(filtersConfiguration);
  }

  public void reset() {
    savedElement = null;
  }
}
