/*
 * Builds the administrator navigation-sessions page from request parameters. It reads an optional
 * filter XML document, a navigation session id to delete and a client session id. It copies the
 * session table under the session manager's lock and removes the named navigation session from
 * each client session that holds it. WebModuleAdministrator then selects the sessions matching the
 * filter parameters. The submitted filter XML is copied into the page with its navigationSession
 * start value refreshed, the page is rendered through the stylesheet, and getPage returns it as
 * UTF-8 bytes once constructPage has run.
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

public class NavigationSessions extends WebModuleAdministratorPage{

	/** Stylesheet to be applied */
	private static String PAGE_STYLESHEET_NAVIGATION_SESSIONS = "ProxyAdminNavigationSessions.xsl";

	/** Represents the content of the reply */
	private String pageContent = null;
    
	/**
     *
     * The constructor of the class
     *
     */
    public NavigationSessions(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {

        super(webModuleAdministrator, handledRequest);
    }

	public void constructPage() {

		Element adminNode = adminPageDocument.getDocumentElement();

		// put: active tab
		adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/sessions"));

		Element newDataFiltersElement = null;
		String deleteNavigationSession = null;
		// Only the first value of each recognised parameter is used, and null names or empty value
		// lists are skipped.
		Map<String, List<String>> requestParameters = handledRequest.getParameters(true);
		Document filtersXmlDocument = null;
		String clientSessionId = null;
		
		if (requestParameters != null) {
			Set<String> keyParametersSet = requestParameters.keySet();
			Iterator<String> iterator = keyParametersSet.iterator();
			while(iterator.hasNext()) {
				String parameterName = iterator.next();
				if (parameterName == null) {
					continue;
				}
				
				List<String> parameterValues = requestParameters.get(parameterName);
				if ((parameterValues != null) && (! parameterValues.isEmpty())) {
					if (parameterName.equals("filtersXml")) { 
						String currentValue = parameterValues.get(0);
						Element dataFiltersElement = null;
						if(currentValue != null) {
							try {
								filtersXmlDocument = ICEXmlUtil.createXmlDocument(currentValue, false);
							}
							catch(Exception e) {
								// An unparsable filter is ignored: filtersXmlDocument and
								// newDataFiltersElement stay unset, so getFilterParameters
								// receives null and no filter XML is echoed.
								continue;
							}
							dataFiltersElement = filtersXmlDocument.getDocumentElement();
							// A deep import is needed because DOM refuses to append a node owned
							// by another document to adminPageDocument.
							newDataFiltersElement = (Element)adminPageDocument.importNode(dataFiltersElement, true);
							
						}
					}
					else if (parameterName.equals("deleteNavigationSession")) {
						deleteNavigationSession = parameterValues.get(0);
					}
					else if (parameterName.equals("clientSessionID")) {
						clientSessionId = parameterValues.get(0);
					}
				}
			}
		}

		Map<String, String> filterParameters = WebModuleAdministrator.getFilterParameters(filtersXmlDocument);
		// Stored even when absent, in which case the value is null.
		filterParameters.put("clientSessionID", clientSessionId);
		
		Hashtable<String, ClientSession> clientSessionsHash = new Hashtable<String, ClientSession>();
		
		// Copying the entries while holding the lock lets the rest of the method iterate without
		// it; the ClientSession objects themselves are shared, so the deletions below act on the
		// live sessions.
		synchronized(MuseProxy.getSessionManager().getSessionsLock() ) {
			Hashtable<String, ClientSession> currentSessions = MuseProxy.getSessionManager().getSessions();
			for (String id:currentSessions.keySet()) {
				clientSessionsHash.put(id, currentSessions.get(id));
			}
		}
		
		if (deleteNavigationSession != null && deleteNavigationSession.length() > 0) {
			Enumeration<ClientSession> sessionEnumeration = clientSessionsHash.elements();
			while(sessionEnumeration.hasMoreElements()){
				ClientSession clientSession = sessionEnumeration.nextElement();
				// Every client session is checked, so a navigation session id held by several
				// clients is removed from all of them.
				if (clientSession.getNavigationSession(deleteNavigationSession) != null) {
					clientSession.removeNavigationSession(deleteNavigationSession);
				}	
			}
		}
		filterParameters.put("updateNavigationSessionStartOnEmptyResult", "true");
		adminNode.appendChild(WebModuleAdministrator.getMatchedSessions(filterParameters, clientSessionsHash, adminPageDocument, false));
		if (newDataFiltersElement != null) {
			// Finds, in document order, the first PARAMETER named "start" whose parent is a
			// DATA_FILTER named "navigationSession". Its value is replaced with the
			// navigationSessionStart entry left in filterParameters after getMatchedSessions has
			// run, so the page shows that start value.
			NodeList clientSessionStartNodeList = newDataFiltersElement.getElementsByTagName("PARAMETER");
			int length = clientSessionStartNodeList.getLength();
			
			if(length > 0) {
				for(int i = 0; i < length; i++) {
					Node currentNode = clientSessionStartNodeList.item(i);
					if (currentNode instanceof Element) {
						Element currentElement = (Element) currentNode;
						String nameAttribute = currentElement.getAttribute("name");
						if (nameAttribute != null && "start".equals(nameAttribute)) {
							Element parentElement = (Element) currentElement.getParentNode();
							if (parentElement != null && "DATA_FILTER".equals(parentElement.getNodeName())) {
								String parentNameAttribute = parentElement.getAttribute("name");
								if (parentNameAttribute != null && "navigationSession".equals(parentNameAttribute)) {
									ICEXmlUtil.setNodeValue(currentElement, filterParameters.get("navigationSessionStart"));
									break;
								}
							}	
						}
					}
				 }
			}
			adminNode.appendChild(newDataFiltersElement);
		}
		
		pageContent =  webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET_NAVIGATION_SESSIONS, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}

	/* (non-Javadoc)
	 * @see com.soldetix.muse.proxy.handler.web.context.administrator.pages.WebModuleAdministratorPage#getPage()
	 */
	public byte[] getPage() {
		if(pageContent == null) {
			return null;
		}
		else {
			// UTF-8 is named explicitly, so the bytes do not depend on the platform default
			// charset.
			return pageContent.getBytes(Charset.forName("UTF-8"));
		}
	}

}
