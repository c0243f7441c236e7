/*
 * Builds the administrator connections page. It reads paging, sorting, filtering and delete
 * parameters from the request, may destroy one monitored connection, then asks
 * WebModuleAdministrator.connections for the matching listing and renders the XML document through
 * an XSL stylesheet. The request values travel in a Hashtable of strings, and the start entry of
 * that same table is read back when the request parameters are echoed into a PARAMETERS element
 * for the stylesheet. constructPage must run before getPage, which returns the rendered text as
 * UTF-8 bytes, or null if nothing was rendered.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Connections extends WebModuleAdministratorPage
{
  /**
   * XSL stylesheet applied to the assembled admin document to produce the page text.
   */
  private static String PAGE_STYLESHEET = "ProxyAdminConnections.xsl";
  /**
   * Rows per page when the request carries no perPage parameter.
   */
  private static final int DEFAULT_PERPAGE = 10;

  /**
   * Rendered page text set by constructPage; it stays null until then, so getPage returns null.
   */
  private String pageContent = null;

  public Connections(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
  {
    super(webModuleAdministrator, handledRequest);
  }

  public void constructPage()
  {
    Element adminNode = adminPageDocument.getDocumentElement();

    int start  = 1;
    int perPage = DEFAULT_PERPAGE;

    // Each parameter below is read the same way: only the first value counts, and an absent or
    // empty value list leaves the local null.
    String startStr = null;

    List parameterValues = handledRequest.getParameter("start", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      startStr = (String) parameterValues.get(0);
    }

    String perPageStr = null;

    parameterValues    = handledRequest.getParameter("perPage", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      perPageStr = (String) parameterValues.get(0);
    }

    String sortOrder = null;

    parameterValues   = handledRequest.getParameter("sortOrder", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      sortOrder = (String) parameterValues.get(0);
    }

    String sortColumn = null;

    parameterValues   = handledRequest.getParameter("sortColumn", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      sortColumn = (String) parameterValues.get(0);
    }

    String deleteConnection = null;

    parameterValues   = handledRequest.getParameter("deleteConnection", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      deleteConnection = (String) parameterValues.get(0);
    }


    // Sort settings go into the XML only when non-empty, but the filter below receives them
    // whenever they are non-null, even when empty.
    if ((sortOrder != null) && (sortOrder.length() > 0))
    {
      adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SORT_ORDER", sortOrder));
    }
    if ((sortColumn != null) && (sortColumn.length() > 0))
    {
      adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SORT_COLUMN", sortColumn));
    }

    // A non-numeric start or perPage makes Integer.parseInt throw NumberFormatException, which is
    // not caught here; with neither parameter the listing starts at row 1 with 10 rows.
    if (startStr != null)
    {
      start = Integer.parseInt(startStr);
    }

    if (perPageStr != null)
    {
      perPage = Integer.parseInt(perPageStr);
    }

    Hashtable<String, String> filter = new Hashtable<String, String>();

    // The destroy call returns before the listing is requested below.
    if ((deleteConnection != null) && (deleteConnection.length() > 0))
    {
      MuseProxy.getMonitor().destroyConnection(deleteConnection);
    }

    String token = null;
    // Numbers are stored as strings, so start=21 with perPage=10 becomes "21" and "10".
    filter.put("start", "" +  start);
    filter.put("perPage", "" +  perPage);

    if (sortOrder != null)
    {
      filter.put("sortOrder", sortOrder);
    }

    if (sortColumn != null)
    {
      filter.put("sortColumn", sortColumn);
    }

    // Each optional filter (id, requestURL, sourceIP, lastAccessedTimeFrom, lastAccessedTimeUntil)
    // is added only when its first value is non-empty; token is reset to null before each one so a
    // previous value cannot carry over to the next key.
    parameterValues   = handledRequest.getParameter("id", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      token  = (String) parameterValues.get(0);
    }
    if ((token != null) && (token.length() > 0))
    {
      filter.put("id", token);
    }

    token = null;
    parameterValues   = handledRequest.getParameter("requestURL", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      token  = (String) parameterValues.get(0);
    }
    if ( (token != null) && (token.length() > 0) )
    {
      filter.put("requestURL", token);
    }

    token = null;
    parameterValues   = handledRequest.getParameter("sourceIP", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      token  = (String) parameterValues.get(0);
    }
    if ( (token != null) && (token.length() > 0) )
    {
      filter.put("sourceIP", token);
    }

    token = null;
    parameterValues   = handledRequest.getParameter("lastAccessedTimeFrom", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      token  = (String) parameterValues.get(0);
    }
    if ( (token != null) && (token.length() > 0) )
    {
      filter.put("lastAccessedTimeFrom", token);
    }

    token = null;
    parameterValues   = handledRequest.getParameter("lastAccessedTimeUntil", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      token  = (String) parameterValues.get(0);
    }
    if ( (token != null) && (token.length() > 0) )
    {
      filter.put("lastAccessedTimeUntil", token);
    }

    // This entry goes in on every request, through the same table whose start entry is echoed back
    // below.
    filter.put("updateStartOnEmptyResult", "true");

    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/connections"));
    adminNode.appendChild(WebModuleAdministrator.connections(adminPageDocument, filter));

    Element parameterNode;
    Node parametersNode = adminPageDocument.createElement("PARAMETERS");
    // Each parameter with a first value becomes a PARAMETER element holding that value, with the
    // key in its name attribute; parameters without values are skipped, and PARAMETERS is attached
    // only when the request returns a parameter map.
    Map<String, List<String>> parameters = handledRequest.getParameters(true);
    if (parameters != null)
    {
      Set<String> keyParametersSet = parameters.keySet();
      Iterator<String> iterator = keyParametersSet.iterator();
      String currentValue;
      while (iterator.hasNext())
      {
        String key = iterator.next();
        currentValue = null;
        // the start value may have been adjusted, so report the one from the filter
        if ("start".equals(key))
        {
          currentValue = filter.get("start");
        }

        if (currentValue == null)
        {
          List<String> values = parameters.get(key);

          if ((values != null) && (!values.isEmpty()))
          {
            currentValue = values.get(0);
          }
        }

        if (currentValue != null)
        {
          parameterNode = (Element)ProxyUtil.createXmlNode(adminPageDocument, "PARAMETER", currentValue);
          parameterNode.setAttribute("name", key);
          parametersNode.appendChild(parameterNode);
        }
      }

      adminPageDocument.getDocumentElement().appendChild(parametersNode);
    }

    // Output is kept as a String and is only encoded to bytes in getPage.
    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  public byte[] getPage()
  {
    return (pageContent == null) ? null : pageContent.getBytes(Charset.forName("UTF-8"));
  }
}
