/*
 * Builds the administrator page that lists client navigation sessions, and can first delete one of
 * them. constructPage reads the request parameters and parses any filtersXml value into a filter
 * document. It copies the proxy's client sessions while holding the session manager's lock, then
 * removes the named navigation session from every copied session that holds it. It appends the
 * matched sessions and the submitted data filters to the inherited admin document, then transforms
 * that document with the page stylesheet. getPage returns the stored text as UTF-8 bytes, so
 * constructPage must run before it; until then getPage returns null.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.session.ClientSession;

import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @see <code>WebModuleAdministratorPage</code>
 *
 */

public class NavigationSessions extends WebModuleAdministratorPage
{
	/**
	 * Stylesheet name passed to applyStylesheetWithContext to turn the admin XML document into the
	 * page.
	 */
	private static String PAGE_STYLESHEET_NAVIGATION_SESSIONS = "ProxyAdminNavigationSessions.xsl";

	/**
	 * Holds the transformed page text set by constructPage; getPage turns a null here into a null
	 * result.
	 */
	private String pageContent = null;

	public NavigationSessions(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
	{
		super(webModuleAdministrator, handledRequest);
	}


	public void constructPage()
	{
		Element adminNode = adminPageDocument.getDocumentElement();
		adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/sessions"));

		Element newDataFiltersElement = null;
		String deleteNavigationSession = null;

		// Each parameter name maps to a list of values; for the three names handled below only the
		// first value is used, and any other name is ignored.
		Map<String, List<String>> requestParameters = handledRequest.getParameters(true);
		Document filtersXmlDocument = null;

		String clientSessionId = null;

		if (requestParameters != null)
		{
		    Set<String> keyParametersSet = requestParameters.keySet();

		    Iterator<String> iterator = keyParametersSet.iterator();
		    while (iterator.hasNext())
		    {
		        String parameterName = iterator.next();

		        if (parameterName == null)
		        {
		            continue;
		        }

		        List<String> parameterValues = requestParameters.get(parameterName);
		        if (parameterValues == null || (parameterValues.isEmpty() == true))
		        {
		            continue;
		        }

		        if (parameterName.equals("filtersXml") == true)
		        {
		            String currentValue = parameterValues.get(0);

		            if (currentValue != null)
		            {
		                // A filtersXml value that fails to parse is skipped, so filtersXmlDocument
		                // and newDataFiltersElement stay null and the page is built without
		                // submitted filters.
		                try
		                {
		                    filtersXmlDocument = ICEXmlUtil.createXmlDocument(currentValue, false);
		                }
		                catch (Exception e)
		                {
		                    continue;
		                }

		                Element dataFiltersElement = filtersXmlDocument.getDocumentElement();
		                // importNode with deep set to true copies the whole parsed filter tree
		                // into adminPageDocument, which a node must belong to before it can be
		                // appended there.
		                newDataFiltersElement = (Element)adminPageDocument.importNode(dataFiltersElement, true);
		            }
		        }
		        else if (parameterName.equals("deleteNavigationSession"))
		        {
		            deleteNavigationSession = parameterValues.get(0);
		        }
		        else if (parameterName.equals("clientSessionID"))
		        {
		            clientSessionId = parameterValues.get(0);
		        }
		    }
		}

		// When no valid filtersXml was sent, getFilterParameters receives null; the map it returns
		// then also gets clientSessionID, which may be null.
		Map<String, String> filterParameters = WebModuleAdministrator.getFilterParameters(filtersXmlDocument);

		filterParameters.put("clientSessionID", clientSessionId);

		// The session table is copied while the manager's lock is held, so later steps can walk
		// the copy without the lock; the ClientSession objects themselves are shared references,
		// not copies.
		Hashtable<String, ClientSession> clientSessionsHash = new Hashtable<String, ClientSession>();

		synchronized(MuseProxy.getSessionManager().getSessionsLock())
		{
			Hashtable<String, ClientSession> currentSessions = MuseProxy.getSessionManager().getSessions();
			for(String id : currentSessions.keySet())
			{
				clientSessionsHash.put(id, currentSessions.get(id));
			}
		}


		// An empty deleteNavigationSession value counts as absent. Every client session in the
		// copy is checked, so the id is removed from each session holding it, not just the first.
		if ((deleteNavigationSession != null) && (deleteNavigationSession.length() > 0))
		{
            Enumeration<ClientSession> sessionEnumeration = clientSessionsHash.elements();
            while (sessionEnumeration.hasMoreElements())
            {
                ClientSession clientSession = (ClientSession)sessionEnumeration.nextElement();

                if (clientSession.getNavigationSession(deleteNavigationSession) != null)
                {
                    clientSession.removeNavigationSession(deleteNavigationSession);
                }
            }
		}

		// update the navigation session start when the matched result is empty
		filterParameters.put("updateNavigationSessionStartOnEmptyResult", "true");

		// This runs after the deletion, so a navigation session removed above is no longer listed.
		adminNode.appendChild(WebModuleAdministrator.getMatchedSessions(filterParameters, clientSessionsHash, adminPageDocument));

		if (newDataFiltersElement != null)
		{
	        // set navigationStart data filter parameter in dom tree
	        NodeList clientSessionStartNodeList = newDataFiltersElement.getElementsByTagName("PARAMETER");
	        int length = clientSessionStartNodeList.getLength();

	        if (length > 0)
	        {
	            // Only a PARAMETER element named start whose direct parent is a DATA_FILTER named
	            // navigationSession gets a new value, and the loop stops at the first such match.
	            for (int i = 0; i < length; i++)
	            {
	                Node currentNode = clientSessionStartNodeList.item(i);

	                if (currentNode instanceof Element)
	                {
	                    Element currentElement = (Element)currentNode;
	                    String nameAttribute = currentElement.getAttribute("name");
	                    if ((nameAttribute != null) && ("start".equals(nameAttribute)))
	                    {
	                        Element parentElement = (Element)currentElement.getParentNode();
	                        if ((parentElement != null) && ("DATA_FILTER".equals(parentElement.getNodeName())))
	                        {
	                            String parentNameAttribute = parentElement.getAttribute("name");
	                            if ((parentNameAttribute != null) && ("navigationSession".equals(parentNameAttribute)))
	                            {
	                                // The value written is whatever filterParameters holds for
	                                // navigationSessionStart after the matching call above.
	                                ICEXmlUtil.setNodeValue(currentElement, filterParameters.get("navigationSessionStart"));
	                                break;
	                            }
	                        }
	                    }
	                }
	            }
	        }

			// The filters element is appended even when no start parameter matched, so the
			// stylesheet still receives the submitted filters.
			adminNode.appendChild(newDataFiltersElement);
		}

		pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET_NAVIGATION_SESSIONS, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}

	/**
	 * Returns the page as UTF-8 bytes, or null when constructPage has not run yet.
	 */
	public byte[] getPage()
	{
		if (pageContent == null)
		{
			return null;
		}

		return pageContent.getBytes(Charset.forName("UTF-8"));
	}

}
