/*
 * Serves the form for adding or editing a single server IP statistics mapping, and also accepts
 * that form's submission. With no action or with "show", it copies the mapping at the requested
 * index into the page and switches the mode to EDIT. With "save", it parses the submitted mapping
 * XML, validates it, then replaces or inserts it in memory and writes the configuration to disk. A
 * save with a parsed mapping answers with plain text instead of a stylesheet page. Every other
 * path renders the form together with the lists of available attributes, connection types and byte
 * types.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.statistics.server.ServerIPsCustomStatistics;
import com.soldetix.muse.proxy.statistics.server.ServerIPsCustomStatisticsMapping;
import com.soldetix.muse.proxy.util.BytesType;
import com.soldetix.muse.proxy.util.ConnectionType;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ServerStatisticsEdit generates the page which represents the
 * information in a single Server Statistics Mapping Object in order to be edited
 * or it displays an empty editable page with no existing Server Statistics Mapping object.
 */

public class ServerStatisticsEdit extends WebModuleAdministratorPage
{


  /* PRIVATE FIELDS */
  private static String PAGE_STYLESHEET = "ProxyAdminServerStatisticsEdit.xsl";

  /* PRIVATE OBJECTS */
  private String pageContent = null;

  /* CONSTRUCTOR */
  public ServerStatisticsEdit(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
  {
    super(webModuleAdministrator, handledRequest);
  }

  /* PUBLIC METHODS */
  @Override
  public void constructPage()
  {
    // All form sections are appended under this root element before the stylesheet is applied.
    Element adminNode = adminPageDocument.getDocumentElement();

    // the identifier for the Server Statistics Mapping Object which will be edited
    int currentServerStatisticsMappingIndex = WebModuleAdministrator.getRequestIntegerParameter(handledRequest,
      "currentServerStatisticsMappingIndex",
      true);
    ServerIPsCustomStatistics serverIPsStatistics = null;

    if (MuseProxy.getStatistics() != null)
    {
      // When statistics are absent, only the attribute lists and ACTIVE_TAB are added to the page.
      serverIPsStatistics = (ServerIPsCustomStatistics) MuseProxy.getStatistics().getServerIPsStatistics();
    }

    if (serverIPsStatistics != null)
    {
      String action = WebModuleAdministrator.getRequestStringParameter(handledRequest, "action", true);
      // The mode stays ADD unless a mapping exists at the requested index.
      ServerStatisticsSaveMode mode = ServerStatisticsSaveMode.ADD; // add mode by default


      // No action, or "show", renders the form. If there is no mapping at the index, the form
      // stays in ADD mode and no mapping XML is included.
      if ((action == null) || (action.length() == 0) || (MuseProxyServerUtils.equals("show", action, true)))
      // Edit mode of an existing Server Statistics Mapping Object
      {
        // The XML is built from a copy of the stored mapping. The call returns null when the index
        // holds no mapping or when cloning is unsupported, and both cases leave ADD mode.
        ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping =  getAndCloneServerIPsCustomStatisticsMapping(serverIPsStatistics, currentServerStatisticsMappingIndex);

        if (serverIPsCustomStatisticsMapping != null)
        {
          mode = ServerStatisticsSaveMode.EDIT;

          // original server statistics mapping object xml information node
          Node serverStatisticsMappingXml = serverIPsStatistics.getServerIPsCustomStatisticsConfiguration()
                                              .serverIPsCustomStatisticsMappingToXml(adminPageDocument, serverIPsCustomStatisticsMapping);
          adminNode.appendChild(serverStatisticsMappingXml);

          // identifier of the edited Server Statistics Mapping Object
          Element identifierElement = adminPageDocument.createElement("STATISTICS_MAPPING_ID");
          adminNode.appendChild(identifierElement);
          // The index is echoed into the page so a later save can target the same mapping.
          identifierElement.appendChild(adminPageDocument.createTextNode("" + currentServerStatisticsMappingIndex));
        }
      }
      else if (MuseProxyServerUtils.equals("save", action, true))
      {
        // Collects the failures from validation, replacement and the disk write, and they are all
        // reported together in one reply.
        List<String> errorMessages = new ArrayList<>();

        // original (existing) mapping object
        ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping =  serverIPsStatistics.getServerIPsCustomStatisticsMapping(currentServerStatisticsMappingIndex);

        if (serverIPsCustomStatisticsMapping != null)
        {
          mode = ServerStatisticsSaveMode.EDIT;
        }

        // New Server Statistics Mapping Object transformed from a predefined information XML structure (received from client)
        ServerIPsCustomStatisticsMapping newMapping = null;

        // representing information about the Server Statistics Mapping Object sent as REQUEST parameter
        Document newMappingXMLDocument = WebModuleAdministrator.getRequestXMLDocumentParameter(handledRequest,
                                                                                               "mapping",
                                                                                               true);
        // If the mapping parameter is missing or cannot be parsed, newMapping stays null and the
        // save path falls through to render the normal form page.
        if (newMappingXMLDocument != null)
        {
          Element root = newMappingXMLDocument.getDocumentElement();
          newMapping = serverIPsStatistics.getServerIPsCustomStatisticsConfiguration()
                         .parseStatisticsMapping(root);
        }

        if (newMapping != null)
        {
          /* Validate the Server Statistics Mapping Object */
          boolean validMapping = false;
          try
          {
            // checkValidity signals an invalid mapping by throwing, and the exception message
            // becomes one of the reported errors.
            serverIPsStatistics.checkValidity(newMapping);
            validMapping = true;
          } catch (Exception e)
          {
            errorMessages.add(e.getMessage());

            MuseProxy.log(ICELog.ERROR, this, "Invalid Server IPs Statistics Mapping: " + MuseProxyServerUtils.getStackTrace(e));
          }

          if (validMapping)
          {
            // The target position is read only after validation has passed; in EDIT mode it is
            // passed together with the current index.
            int newServerStatisticsMappingIndex = WebModuleAdministrator.getRequestIntegerParameter(handledRequest,
              "newServerStatisticsMappingIndex",
              true);

            // valid mapping, saving to memory
            if (ServerStatisticsSaveMode.EDIT.equals(mode))
            {
              try
              {
                serverIPsStatistics.replaceServerIPsCustomStatisticsMapping(newMapping,
                                                                      currentServerStatisticsMappingIndex,
                                                                      newServerStatisticsMappingIndex);

              } catch (Exception e)
              {
                errorMessages.add(e.getMessage());

                MuseProxy.log(ICELog.ERROR, this, "Cannot save Server IPs Statistics Mapping: " + MuseProxyServerUtils.getStackTrace(e));
              }
            } else
            {
              // In ADD mode, the new mapping is inserted at the target position.
              serverIPsStatistics.insertServerIPsCustomStatisticsMapping(newServerStatisticsMappingIndex, newMapping);
            }

            // the save was done to memory
            // try to flush on disk
            boolean configurationSaveSuccess = ServerStatistics.saveServerIPsCustomStatisticsConfigurationToDisk(serverIPsStatistics);

            // The disk write runs after either branch, even when the replacement added an error,
            // and a failed write adds its own error.
            if (!configurationSaveSuccess)
            {
              errorMessages.add("Cannot save to disk the Mappings configuration file.");
            }
          }

          // build the response message from the collected errors
          StringBuilder message = new StringBuilder();
          // Each error becomes "ERR: text|". For example, the errors "a" and "b" give "ERR: a|ERR:
          // b|". An exception with a null message appends "ERR: null|".
          if (errorMessages.size() > 0)
          {

            for (String errorMessage : errorMessages) {
              message.append("ERR: ").append(errorMessage).append("|");
            }
          } else
          {
            message.append("The Mapping was successfully saved.");
          }

          // The reply is this plain text with no stylesheet applied; the return skips all the form
          // sections below.
          pageContent = new String(message);
          return;
        }
      }

      // the edit mode is: add/edit (by default is 'add')
      Element modeElement = adminPageDocument.createElement("EDIT_MODE");
      // The stylesheet receives "ADD" or "EDIT" from the enum label.
      adminNode.appendChild(modeElement);
      modeElement.appendChild(adminPageDocument.createTextNode(mode.getLabel()));

      // all exisiting Server Statistics Mapping In-Memory created objects
      Element availableStatisticsMappingsElement = adminPageDocument.createElement("AVAILABLE_STATISTICS_MAPPINGS_META_INFO");
      // Lists the IP patterns of every mapping currently held in memory, in list order.
      adminNode.appendChild(availableStatisticsMappingsElement);

      List<ServerIPsCustomStatisticsMapping> serverIPsCustomStatisticsMappingsList = serverIPsStatistics.getServerIPsCustomStatisticsMappingsList();
      for (int i = 0; i < serverIPsCustomStatisticsMappingsList.size(); i++) {
        Element serverIPsStatisticsMappingElement = adminPageDocument.createElement("STATISTICS_MAPPING");
        availableStatisticsMappingsElement.appendChild(serverIPsStatisticsMappingElement);

        Element serverIPsPatternsElement = adminPageDocument.createElement("SERVER_IPS_PATTERNS");
        serverIPsStatisticsMappingElement.appendChild(serverIPsPatternsElement);

        ServerIPsCustomStatisticsMapping currentMapping = serverIPsCustomStatisticsMappingsList.get(i);
        List<String> serverIPsPatternsList = currentMapping.getServerIPsPatternsList();
        for (int j = 0; j < serverIPsPatternsList.size(); j++) {
          Element serverIPsPatternElement = adminPageDocument.createElement("SERVER_IPS_PATTERN");
          serverIPsPatternsElement.appendChild(serverIPsPatternElement);

          serverIPsPatternElement.appendChild(adminPageDocument.createTextNode(serverIPsPatternsList.get(j)));
        }
      }
    }

    // Attributes
    Element attributeValuesElement = adminPageDocument.createElement("AVAILABLE_ATTRIBUTES_VALUES");
    // The attribute, connection type and byte type lists are added even when no statistics are
    // available.
    adminNode.appendChild(attributeValuesElement);

    for (int i = 0; i < ServerIPsCustomStatisticsMapping.DEFAULT_NON_TRAFFIC_ENABLED_ATTRIBUTES.length; i++)
    {
      Element attributeElement = adminPageDocument.createElement("ATTRIBUTE");
      attributeValuesElement.appendChild(attributeElement);

      attributeElement.appendChild(adminPageDocument.createTextNode(ServerIPsCustomStatisticsMapping.DEFAULT_NON_TRAFFIC_ENABLED_ATTRIBUTES[i]));
    }

    // Server Statistics Mapping Traffic enabled types
    Element connectionTypeElement = adminPageDocument.createElement("TRAFFIC_MAPPINGS_AVAILABLE_CONNECTION_TYPES");
    adminNode.appendChild(connectionTypeElement);

    // One CONNECTION_TYPE element is added for each enum constant, in declaration order, using its
    // identifier.
    ConnectionType[] availableConnectionTypes = ConnectionType.values();
    for (int i = 0; i < availableConnectionTypes.length; i++)
    {
      Element attributeElement = adminPageDocument.createElement("CONNECTION_TYPE");
      connectionTypeElement.appendChild(attributeElement);

      attributeElement.appendChild(adminPageDocument.createTextNode(availableConnectionTypes[i].getIdentifier()));
    }

    // Server Statistics Mapping Traffic enabled attributes values list
    Element trafficMappingsAttributesElement = adminPageDocument.createElement("TRAFFIC_MAPPINGS_AVAILABLE_ATTRIBUTES_VALUES");
    adminNode.appendChild(trafficMappingsAttributesElement);

    // One ATTRIBUTE element is added for each BytesType constant, under the traffic attributes
    // section.
    BytesType[] bytesTypes = BytesType.values();
    for (int i = 0; i < bytesTypes.length; i++)
    {
      Element attributeElement = adminPageDocument.createElement("ATTRIBUTE");
      trafficMappingsAttributesElement.appendChild(attributeElement);

      attributeElement.appendChild(adminPageDocument.createTextNode(bytesTypes[i].getIdentifier()));
    }

    // append node with the Id of Active Tab
    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/statistics/server"));

    // apply XSL and return result
    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument,
                                                                    PAGE_STYLESHEET,
                                                                    Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  /**
   * Returns null until constructPage has stored a result; otherwise returns either the rendered
   * form or the plain-text save reply, encoded as UTF-8.
   */
  @Override
  public byte[] getPage()
  {
    if (pageContent == null)
      return null;

    return pageContent.getBytes(Charset.forName("UTF-8"));
  }

  /**
   * Get and clone the Server statistics mapping from the specified index
   *
   * @param serverIPsStatistics which will retrieve tmapping from
   * @param serverIPsCustomStatisticsMappingIndex where mapping is stored
   * @return the cloned mapping or null if there is no mapping stored at the specified index or
   * can't be cloned
   */
  private ServerIPsCustomStatisticsMapping getAndCloneServerIPsCustomStatisticsMapping(ServerIPsCustomStatistics serverIPsStatistics, int serverIPsCustomStatisticsMappingIndex)
  {
    // A null result from the statistics lookup is returned unchanged as null.
    ServerIPsCustomStatisticsMapping serverIPsCustomStatisticsMapping = serverIPsStatistics.getServerIPsCustomStatisticsMapping(serverIPsCustomStatisticsMappingIndex);

    if (serverIPsCustomStatisticsMapping != null)
    {
      try
      {
        serverIPsCustomStatisticsMapping = (ServerIPsCustomStatisticsMapping) serverIPsCustomStatisticsMapping.clone();
      } catch (CloneNotSupportedException e)
      {
        return null;
      }
    }
    return serverIPsCustomStatisticsMapping;
  }


  /**
   * Each label matches its constant name and is the text written into EDIT_MODE.
   */
  private enum ServerStatisticsSaveMode
  {
    EDIT("EDIT"), ADD("ADD");

    private String label = null;

    private ServerStatisticsSaveMode(String label)
    {
      this.label = label;
    }

    public String getLabel()
    {
      return label;
    }
  }
}
