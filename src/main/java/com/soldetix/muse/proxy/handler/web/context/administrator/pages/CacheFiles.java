/*
 * Renders the admin cache files page, choosing between a list of one server's cached files and an
 * overview of all server caches. constructPage echoes the request parameters into the page
 * document and copies the shared cache-per-server map under the servers manager's cache lock. It
 * then picks one cache: the only one when exactly one exists, otherwise the one named by the
 * serverIP parameter. With a chosen cache it gathers filter, sort and paging parameters and asks
 * that cache for file statistics; without one it lists all caches. The document is transformed by
 * the matching stylesheet into pageContent, which getPage returns as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Cache;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CacheFiles extends  WebModuleAdministratorPage {

    // ---------Static variables

    /** The fileName of the XSL which is used to create the server Cache  Files page. */
    static private String PAGE_STYLESHEET_CACHE_FILES = "ProxyAdminCacheFiles.xsl";

    /** The fileName of the XSL which is used to create the all server Cache  Files page. */
    static private String PAGE_STYLESHEET_SERVERS_CACHE_FILES = "ProxyAdminServersCacheFiles.xsl";

    // ---------Current instance variables

    /**
     * The page which is returned by
     * WebModuleAdministrator.getPage(Request request).
     * <P>
     * By defaults the value is null.
     */
    private String pageContent = null;

    // ---------Construction

    public CacheFiles(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
	super(webModuleAdministrator, handledRequest);
    }

    // ---------Public methods

    /**
     * @see WebModuleAdministratorPage
     */
    @Override
    public void constructPage() {
	Element adminNode = adminPageDocument.getDocumentElement();

	// Each request parameter becomes a PARAMETER element carrying its first value and a name
	// attribute. Parameters with no values are skipped, and the PARAMETERS node is added only when
	// the request has a parameter map.
	Node parametersNode = adminPageDocument.createElement("PARAMETERS");
	Map<String, List<String>> parameters = handledRequest.getParameters(true);
	String serverIP = null;
	if(parameters != null)
	{
	    Set<String> keyParametersSet = parameters.keySet();
	    Iterator<String> iterator = keyParametersSet.iterator();
	    while(iterator.hasNext() == true)
	    {
		String key = iterator.next();
		List<String> values = parameters.get(key);
		if(values != null && values.isEmpty() == false)
		{
		    String value = values.get(0);
		    Element parameterNode = (Element)ProxyUtil.createXmlNode(adminPageDocument, "PARAMETER", value);
		    parameterNode.setAttribute("name", key);
		    parametersNode.appendChild(parameterNode);
		}
	    }
	    adminNode.appendChild(parametersNode);
	    List<String> serverIPs = parameters.get("serverIP");
	    if(serverIPs != null && serverIPs.isEmpty() == false)
	    {
		try
		{
		    serverIP = serverIPs.get(0);
		}
		catch(Exception ex)
		{

		}
	    }
	}
	// The copy lets the rest of the method run outside the lock. Entries whose cache is null are
	// left out, so numberOfCaches counts only real caches.
	Map<String, Cache> currentCachePerServerIPMap = new HashMap<String, Cache>();
	synchronized(MuseProxy.getServersManager().getCacheLock())
	{
	    Set<String> serverIPsSet = MuseProxy.getServersManager().getCachePerServerIPMap().keySet();
	    Iterator<String> serverIPIterator = serverIPsSet.iterator();
	    while(serverIPIterator.hasNext() == true) // iterate through servers
	    {
		String tmpServerIP = serverIPIterator.next();
		Cache tmpCache = MuseProxy.getServersManager().getCachePerServerIPMap().get(tmpServerIP);
		if(tmpCache != null)
		{
		    currentCachePerServerIPMap.put(tmpServerIP, tmpCache);
		}
	    }
	}
	Cache currentCache = null;
	int numberOfCaches = currentCachePerServerIPMap.size();
	if(numberOfCaches == 1) // just one server
	{
	    Set<String> serverIPsSet = currentCachePerServerIPMap.keySet();
	    Iterator<String> serverIPIterator = serverIPsSet.iterator();
	    if(serverIPIterator.hasNext() == true) // take the only server
	    {
		String tmpServerIP = serverIPIterator.next();
		serverIP = tmpServerIP;
		currentCache = currentCachePerServerIPMap.get(serverIP);
	    }
	}
	// A serverIP that is absent from the copied map leaves currentCache null, so the overview is
	// shown instead of a file list.
	if(serverIP != null)
	{
	    currentCache = currentCachePerServerIPMap.get(serverIP);
	}
	String stylesheet;

	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/cache/files"));

	// Reached when the map is empty, or when it holds two or more caches and no known serverIP was
	// given. CACHE_ENABLED mirrors the boolean proxy option of that name as "true" or "false".
	if(currentCache == null) // if numberOfCaches > 1 and serverIP == null
	{
	    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/cache/files"));
            if(MuseProxy.getOptions().getBoolean("CACHE_ENABLED") == true)
            {
	        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "CACHE_ENABLED", "true"));
            }
	    else
            {
	        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "CACHE_ENABLED", "false"));
            }
	    adminNode.appendChild(WebModuleAdministrator.caches(adminPageDocument));
	    stylesheet = PAGE_STYLESHEET_SERVERS_CACHE_FILES;
	} // end if
	else
	{
	    // Only non-empty values go into the filter, so an empty form field adds no criterion. The
	    // sort order and column are passed on as given and may be null.
	    Hashtable<String, String> filter = new Hashtable<String, String>();
		    List<String> parameterValues = null;
		    String token = null;
		    // extract parameters
		    parameterValues = handledRequest.getParameter("url", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			token = parameterValues.get(0);
			if(token != null && token.length() > 0)
			{
			    filter.put("url", token);
			}
		    }

		    parameterValues = handledRequest.getParameter("sizeMin", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			token = parameterValues.get(0);
			if(token != null && token.length() > 0)
			{
			    filter.put("sizeMin", token);
			}
		    }

		    parameterValues = handledRequest.getParameter("sizeMax", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			token = parameterValues.get(0);
			if(token != null && token.length() > 0)
			{
			    filter.put("sizeMax", token);
			}
		    }

		    parameterValues = handledRequest.getParameter("lastAccessedTimeFrom", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			token = parameterValues.get(0);
			if(token != null && token.length() > 0)
			{
			    filter.put("lastAccessedTimeFrom", token);
			}
		    }

		    parameterValues = handledRequest.getParameter("lastAccessedTimeUntil", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			token = parameterValues.get(0);
			if(token != null && token.length() > 0)
			{
			    filter.put("lastAccessedTimeUntil", token);
			}
		    }

		    String sortOrder = null;
		    parameterValues = handledRequest.getParameter("sortOrder", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			sortOrder = parameterValues.get(0);
		    }

		    String sortParameter = null;
		    parameterValues = handledRequest.getParameter("sortColumn", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			sortParameter = parameterValues.get(0);
		    }

		    // pages that will be displayed
		    int start = 1;

		    // number of elements contained by a page
		    int perPage = DEFAULT_PERPAGE;

		    String startStr = null;
		    parameterValues = handledRequest.getParameter("start", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			startStr = parameterValues.get(0);
		    }
		    String perPageStr = null;
		    parameterValues = handledRequest.getParameter("perPage", true);
		    if((parameterValues != null) && (! parameterValues.isEmpty()))
		    {
			perPageStr = parameterValues.get(0);
		    }
		    // Paging defaults to start 1 and DEFAULT_PERPAGE. A non-numeric start or perPage makes
		    // Integer.parseInt throw NumberFormatException, which this method does not catch.
		    if(startStr != null)
		    {
			start = Integer.parseInt(startStr);
		    }
		    if(perPageStr != null)
		    {
			perPage = Integer.parseInt(perPageStr);
		    }
	    // The cache builds the statistics node itself from the filter, paging and sort values.
	    // perPage is echoed separately so the stylesheet knows which page size was used.
	    adminNode.appendChild(currentCache.generateFilesStatistics(filter, start, perPage, adminPageDocument
		    , sortOrder, sortParameter));

	    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "perPage", "" + perPage));


	    // The CACHE element records which server's cache is listed, so the rendered page can name
	    // it.
	    Node cacheNode = adminPageDocument.createElement("CACHE");
	    adminPageDocument.getDocumentElement().appendChild(cacheNode);
	    cacheNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "IP", serverIP));
	    stylesheet = PAGE_STYLESHEET_CACHE_FILES;
	}


	// Added on both branches so either stylesheet can tell how many caches exist.
	adminPageDocument.getDocumentElement().appendChild(ProxyUtil.createXmlNode(adminPageDocument, "NUMBER_OF_CACHES", "" + numberOfCaches));

	// apply the stylesheet to the pageData
	// the pagecontent should be the result
	pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, stylesheet, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    @Override
    public byte[] getPage() {
	// Null until constructPage has run.
	if (pageContent == null) {
	    return null;
	}

	return pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
