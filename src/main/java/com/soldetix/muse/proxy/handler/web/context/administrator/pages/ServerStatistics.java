/*
 * Builds the administrator page that lists the server IP statistics mappings and applies the
 * delete and move actions to them. constructPage first reads the request parameters: message,
 * action and the two mapping indices are kept in locals, and every other parameter is echoed into
 * a PARAMETERS element. When statistics are available, the requested action changes the in-memory
 * mappings and the change is written to disk, which happens before the mappings are listed. The
 * paged ICE-CONFIG section is then added, the stylesheet is applied, and the result is stored in
 * pageContent for getPage. The static disk-save helper is also used by ServerStatisticsEdit.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.statistics.server.ServerIPsCustomStatistics;
import com.soldetix.muse.proxy.statistics.server.ServerIPsCustomStatisticsMapping;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ServerStatistics generates the page which represents the Server Statistics
 */

public class ServerStatistics extends WebModuleAdministratorPage
{


  /* PRIVATE FIELDS */
  private static String PAGE_STYLESHEET = "ProxyAdminServerStatistics.xsl";

  /* PRIVATE OBJECTS */
  private String pageContent = null;

  /* CONSTRUCTOR */
  public ServerStatistics(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
  {
    super(webModuleAdministrator, handledRequest);
  }

  /* PUBLIC METHODS */
  @Override
  public void constructPage()
  {
    // Every section of the page is appended under this root element, and the stylesheet later
    // renders the root as a whole.
    Element adminNode = adminPageDocument.getDocumentElement();
    // This flag decides whether the final message is emitted as a MESSAGE element or as an ERROR
    // element.
    boolean successfullyCompleted = false; // the default status of success/failure
    String message = null;
    String action = null;
    // The value -1 means no index was sent; the delete branch tests for this value and removes
    // nothing when it is present.
    int currentServerStatisticsMappingIndex = -1;
    int newServerStatisticsMappingIndex = -1;

    // Collects every parameter that is not handled by name below, so the stylesheet can see values
    // such as start and perPage.
    Node parametersNode = adminPageDocument.createElement("PARAMETERS");

    Map<String, List<String>> parameters = handledRequest.getParameters(true);

    if (parameters != null)
    {
      Set<String> keyParametersSet = parameters.keySet();
      Iterator<String> iterator = keyParametersSet.iterator();
      while (iterator.hasNext())
      {
        Object obtainedObject = iterator.next();

        if (obtainedObject instanceof String)
        {
          String name = (String) obtainedObject;

          // checks if the message parameter exists
          if (MuseProxyServerUtils.equals("message", name, true))
          {
            // A message that arrives as a parameter is treated as a success notice, so it renders
            // as MESSAGE unless a delete or move later replaces both the text and the flag.
            message = WebModuleAdministrator.getRequestStringParameter(handledRequest, "message", true);
            successfullyCompleted = true;
            continue;
          }

          // Each `continue` keeps the parameters handled by name out of the PARAMETERS echo.
          if (MuseProxyServerUtils.equals("action", name, true))
          {
            action = WebModuleAdministrator.getRequestStringParameter(handledRequest, "action", true);
            continue;
          }

          if (MuseProxyServerUtils.equals("currentServerStatisticsMappingIndex", name, true))
          {
            currentServerStatisticsMappingIndex = WebModuleAdministrator.getRequestIntegerParameter(handledRequest, "currentServerStatisticsMappingIndex", true);
            continue;
          }

          if (MuseProxyServerUtils.equals("newServerStatisticsMappingIndex", name, true))
          {
            newServerStatisticsMappingIndex = WebModuleAdministrator.getRequestIntegerParameter(handledRequest, "newServerStatisticsMappingIndex", true);
            continue;
          }

          String value = null;

          // Only the first value of a parameter is echoed, and a parameter with an empty value
          // list is dropped entirely.
          List<String> parameterValues = parameters.get(name);

          if ((parameterValues != null) && (parameterValues.isEmpty() == false))
          {
            value = parameterValues.get(0);

            Element parameterNode = (Element) ProxyUtil.createXmlNode(adminPageDocument, "PARAMETER", value);
            parameterNode.setAttribute("name", name);
            parametersNode.appendChild(parameterNode);
          }
        }
      }

      // PARAMETERS is appended only when the request has a parameter map, and this happens before
      // the paging step looks for a start PARAMETER to rewrite.
      adminNode.appendChild(parametersNode);

    }

    ServerIPsCustomStatistics serverIPsStatistics = null;

    // Without statistics, the page carries only the PARAMETERS and ACTIVE_TAB sections.
    if (MuseProxy.getStatistics() != null)
    {
      serverIPsStatistics = (ServerIPsCustomStatistics) MuseProxy.getStatistics().getServerIPsStatistics();
    }

    if (serverIPsStatistics != null)
    {


      // The action is applied before the mappings are listed, so the list and the paged section
      // already reflect the delete or move.
      if ((action != null) && (action.length() > 0))
      {
        // Delete needs a current index of 0 or more; with the default of -1, nothing is removed
        // and no message is set.
        if (MuseProxyServerUtils.equals("delete", action, true))
        {
          // remove the selected Server Statistics Mapping
          if (currentServerStatisticsMappingIndex > -1)
          {
            boolean deleteActionResult = false;
            try
            {
              // A false return and a thrown exception are both reported as "Cannot remove the
              // Mapping.".
              deleteActionResult = serverIPsStatistics.removeServerIPsCustomStatisticsMapping(currentServerStatisticsMappingIndex);
            } catch (Exception e)
            {
              MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
            }
            successfullyCompleted = deleteActionResult;

            if (successfullyCompleted)
            {
              // The disk write is attempted only after the in-memory removal succeeded, and the
              // removal is kept even when the write fails.
              if (saveServerIPsCustomStatisticsConfigurationToDisk(serverIPsStatistics))
              {
                message = "The Mapping was deleted successfully.";
              } else
              {
                // Message for successful remove operation unsuccessful save
                message = "Cannot save to disk the Mappings configuration file.";
              }
            } else
            {
              message = "Cannot remove the Mapping.";
            }
          }
        } else if (MuseProxyServerUtils.equals("move", action, true))
        {
          boolean moveResult = false;
          try
          {
            // The indices are not checked here; success is assumed only if the move returns
            // without throwing, and any exception is logged and reported as a failed move.
            serverIPsStatistics.moveServerIPsCustomStatisticsMapping(currentServerStatisticsMappingIndex, newServerStatisticsMappingIndex);
            moveResult = true;
          } catch (Exception e)
          {
            MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
          }
          successfullyCompleted = moveResult;
          if (successfullyCompleted)
          {
            if (saveServerIPsCustomStatisticsConfigurationToDisk(serverIPsStatistics))
            {
              message = "The Mapping was moved successfully.";
            } else
            {
              // Message for successful move operation unsuccessful save
              message = "Cannot save to disk the Mappings configuration file.";
            }
          } else
          {
            message = "Cannot move the Mapping.";
          }
        }
      }

      // This section lists every mapping with its IP patterns and is not paged, unlike the
      // ICE-CONFIG section built further down.
      Element availableStatisticsMappingsElement = adminPageDocument.createElement("AVAILABLE_STATISTICS_MAPPINGS_META_INFO");
      adminNode.appendChild(availableStatisticsMappingsElement);

      List<ServerIPsCustomStatisticsMapping> serverIPsCustomStatisticsMappingsList = serverIPsStatistics.getServerIPsCustomStatisticsMappingsList();
      for (ServerIPsCustomStatisticsMapping currentMapping : serverIPsCustomStatisticsMappingsList) {
        Element serverIPsStatisticsMappingElement = adminPageDocument.createElement("STATISTICS_MAPPING");
        availableStatisticsMappingsElement.appendChild(serverIPsStatisticsMappingElement);

        Element serverIPsPatternsElement = adminPageDocument.createElement("SERVER_IPS_PATTERNS");
        serverIPsStatisticsMappingElement.appendChild(serverIPsPatternsElement);

        List<String> serverIPsPatternsList = currentMapping.getServerIPsPatternsList();
        for (String serverIPsPattern : serverIPsPatternsList) {
          Element serverIPsPatternElement = adminPageDocument.createElement("SERVER_IPS_PATTERN");
          serverIPsPatternsElement.appendChild(serverIPsPatternElement);

          serverIPsPatternElement.appendChild(adminPageDocument.createTextNode(serverIPsPattern));
        }
      }

      // When no message parameter was sent and no action produced a message, neither MESSAGE nor
      // ERROR is added.
      if (message != null)
      {
        Element messageElement = null;

        if (successfullyCompleted)
        {
          messageElement = adminPageDocument.createElement("MESSAGE");
        } else
        {
          messageElement = adminPageDocument.createElement("ERROR");
        }
        adminNode.appendChild(messageElement);

        messageElement.appendChild(adminPageDocument.createTextNode(message));
      }

      // The parameters are read again so the paging step can pick up start and perPage.
      Map<String, List<String>> requestParameters = handledRequest.getParameters(true);
      Node containerNode = getMatchedServerIPsCustomStatisticsMapping(requestParameters, serverIPsStatistics.getServerIPsCustomStatisticsMappingsList(), adminPageDocument, serverIPsStatistics);

      if (containerNode != null)
      {
        adminNode.appendChild(containerNode);
      }

    }

    // append node with the Id of Active Tab
    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/statistics/server"));

    // apply XSL and return result
    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument,
                                                                    PAGE_STYLESHEET,
                                                                    Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  /**
   * Returns null until constructPage has stored a result; otherwise returns the rendered page
   * encoded as UTF-8.
   */
  @Override
  public byte[] getPage()
  {
    if (pageContent == null)
      return null;

    return pageContent.getBytes(Charset.forName("UTF-8"));
  }

  /* STATIC METHODS */
  /**
   * Saves the given configuration to disk.
   *
   * @param serverIPsStatistics object representing the configuration
   * @return <b>true</b> if the save was succesful,
   * <b>false</b> otherwise
   */
  public static boolean saveServerIPsCustomStatisticsConfigurationToDisk(ServerIPsCustomStatistics serverIPsStatistics)
  {
    boolean configurationSaveSuccess = false;

    try
    {
      // Any exception during the save is logged and turned into a false return, so callers only
      // need to check the boolean.
      configurationSaveSuccess = serverIPsStatistics.getServerIPsCustomStatisticsConfiguration().saveToDisk();
    } catch (Exception e)
    {
      MuseProxy.log(ICELog.ERROR, "WebModuleAdministratorPage", MuseProxyServerUtils.getStackTrace(e));
    }

    return configurationSaveSuccess;
  }

  /**
   * Retrieve from the <i>requestParameters</i>:
   * <ul>
   * <li>
   * <b>start</b> to display the page in witch first element
   * <ul>
   * <li>null or non-positive will be displayed from the first element (default: 1)</li>
   * </ul>
   * </li>
   *
   * <li>
   * <b>perPage</b> the number of elements displayed in the page
   * <ul>
   * <li>null or non-positive will be displayed 10 elements (default: 10)</li>
   * </ul>
   * </li>
   * </ul>
   *
   * @param requestParameters the request parameters
   * @param mappings wich we will parse
   * @param doc used for the returned element
   * @param serverIPsStatistics used to convert the mappings to xml
   * @return <b>the node representing in xml</b> the mappings
   */
  private Node getMatchedServerIPsCustomStatisticsMapping(Map<String, List<String>> requestParameters, List<ServerIPsCustomStatisticsMapping> mappings,
    Document doc, ServerIPsCustomStatistics serverIPsStatistics)
  {
    // Only the first value of start and of perPage is used.
    String fromParam = null;
    String numParam = null;

    if (requestParameters != null)
    {
      List<String> parameterValues = requestParameters.get("start");
      if ((parameterValues != null) && (parameterValues.isEmpty() == false))
      {
        fromParam = parameterValues.get(0);
      }

      parameterValues = requestParameters.get("perPage");
      if ((parameterValues != null) && (parameterValues.isEmpty() == false))
      {
        numParam = parameterValues.get(0);
      }
    }

    // A start of zero or below falls back to 1, which is the first mapping.
    int start = 1;
    if (fromParam != null)
    {
      start = Integer.parseInt(fromParam);
      if (start <= 0)
      {
        start = 1;
      }
    }

    int perPage = DEFAULT_PERPAGE;
    if (numParam != null)
    {
      perPage = Integer.parseInt(numParam);
      if (perPage <= 0)
      {
        perPage = DEFAULT_PERPAGE;
      }
    }

    //here we ensure that start is in the limits (if start = 199, perPage is 100 and there are 150 mappings, then start is 101)
    int tmpNumber = mappings.size();
    int tmpPerPage = perPage;
    int tmpStart = start;
    // The adjustment runs only when there is at least one mapping and start is at or beyond the
    // count. A start that is still inside the list is left as it is, even if it does not fall on a
    // page boundary.
    if (tmpNumber > 0)
      if (tmpStart >= tmpNumber)
      {
        // With 150 mappings, 10 per page and start 150, the count divides evenly, so start becomes
        // 141, the first item of the last page. With 25 mappings, 10 per page and start 25, start
        // becomes 2*10+1 = 21.
        if ((tmpNumber % tmpPerPage) == 0)
        {
          tmpStart = tmpNumber - tmpPerPage + 1;
        } else
        {
          tmpStart = (tmpNumber / tmpPerPage) * tmpPerPage + 1;
        }

        //set the parameter back if changed
        Element rootElement = adminPageDocument.getDocumentElement();
        // The echoed start PARAMETER is rewritten so that the stylesheet builds its paging links
        // from the adjusted value. Only the first PARAMETER named start whose parent is PARAMETERS
        // is changed.
        NodeList parameterNodeList = rootElement.getElementsByTagName("PARAMETER");
        int length = parameterNodeList.getLength();
        if (length > 0)
        {
          for (int i = 0; i < length; i++)
          {
            Node currentNode = parameterNodeList.item(i);
            if (currentNode instanceof Element)
            {
              Element currentElement = (Element) currentNode;
              String nameAttribute = currentElement.getAttribute("name");
              if ((nameAttribute != null) && ("start".equals(nameAttribute)))
              {
                Element parentElement = (Element) currentElement.getParentNode();
                if ((parentElement != null) && ("PARAMETERS".equals(parentElement.getNodeName())))
                {
                  ICEXmlUtil.setNodeValue(currentElement, tmpStart + "");
                  break;
                }
              }
            }
          }
        }
      }
    start = tmpStart;
    // The number of leading mappings to skip is derived from the 1-based start.
    int toSkip = start - 1;

    List<ServerIPsCustomStatisticsMapping> mappingsToSend = new ArrayList<>();
    int mappingsToSendSize = 0;
    // The loop skips start-1 mappings and then keeps at most perPage of them. For example, with 25
    // mappings, start 21 and 10 per page, it keeps indices 20 to 24, which is five mappings.
    for (int i = 0; i < mappings.size(); i++)
    {
      if (toSkip > 0)
      {
        toSkip -= 1;
      }
      else
      {
        if (mappingsToSendSize < perPage)
        {
          mappingsToSendSize += 1;
          mappingsToSend.add(mappings.get(i));
        }
      }
    }

    // TOTAL_NUMBER carries the full mapping count rather than the page size, so the stylesheet can
    // compute the number of pages.
    Element containerNode = doc.createElement("ICE-CONFIG");

    Element totalNumberElement = doc.createElement("TOTAL_NUMBER");
    containerNode.appendChild(totalNumberElement);
    totalNumberElement.appendChild(doc.createTextNode("" + mappings.size()));

    // The configuration object converts only the current page slice to XML; a null result leaves
    // the container holding just TOTAL_NUMBER.
    List<Node> mappingsNodes = serverIPsStatistics.getServerIPsCustomStatisticsConfiguration().
      serverIPsCustomStatisticsMappingsListToXml(doc, mappingsToSend);

    if (mappingsNodes != null)
    {
      for (int i = 0; i < mappingsNodes.size(); i++)
      {
        containerNode.appendChild(mappingsNodes.get(i));
      }
    }

    return containerNode;
  }


}
