package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.session.ClientSession;

import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Constructs the administration panel page for the proxy client sessions.
 */
public class Sessions extends WebModuleAdministratorPage
{
    
    /** resource file used for constructing the page - client sessions */
    private static String PAGE_STYLESHEET_CLIENT_SESSIONS = "ProxyAdminClientSessions.xsl";
    
    /**
     * Page content.
     */
    private String pageContent = null;
    
    /**
     * Constructor
     * @param webModuleAdministrator the parent web module administrator from where we get the necessary information for building up the page.
     * @param handledRequest the request of the client
     */
    public Sessions( WebModuleAdministrator webModuleAdministrator, Request handledRequest )
    {
        // The base constructor builds adminPageDocument, so constructPage can rely on it being
        // non-null.
        super( webModuleAdministrator, handledRequest);
    }
    
    /**
     * Constructs the page.
     */
    @Override
    public void constructPage()
    {
        // add the main administrator node that will contain all the administration elements.
        Element adminNode = adminPageDocument.getDocumentElement();

        // add to the administration XML the name of the tab, this is needed for highlighting the active tab button
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/sessions"));

        // get the DOM XML document for the incoming content
        Document filtersXmlDocument = null;
        // Stays null when no filter XML was sent or it failed to parse; then nothing is appended
        // for the filters.
        Element newDataFiltersElement = null;

        // Only the first value of the parameter is used; any further values are ignored.
        List<String> parameterValues = handledRequest.getParameter("filtersXml", true);
        if( parameterValues != null && !parameterValues.isEmpty() )
        {
            String filterXmlString = parameterValues.get(0);
            // parse the received XML content
            try
            {
                // A parse failure is swallowed and leaves filtersXmlDocument null, which
                // getFilterParameters then receives.
                filtersXmlDocument = ICEXmlUtil.createXmlDocument(filterXmlString, false);
            }
            catch( Exception e )
            {
            }
            // The parsed root must be imported before it can be appended to adminPageDocument,
            // because DOM nodes belong to one document.
            if (filtersXmlDocument != null) {
                Element dataFiltersElement = filtersXmlDocument.getDocumentElement();
                //add the filters XML content.
                newDataFiltersElement = (Element) adminPageDocument.importNode(dataFiltersElement, true);
            }
        }

        // Extract filter parameters and values from the filtersXmlDocument
        Map<String, String> parameters = WebModuleAdministrator.getFilterParameters(filtersXmlDocument);

        // ...and loop through all sessions in order to find client sessions that match the filter
        Hashtable<String, ClientSession> clientSessionsHash = new Hashtable<String, ClientSession>();

        // Block sessions to get them in a Hashtable
        synchronized (MuseProxy.getSessionManager().getSessionsLock())
        {
            // get the sessions
            Hashtable<String, ClientSession> currentSessions = MuseProxy.getSessionManager().getSessions();

            // copy all the sessions into the local hashtable
            Iterator<String> iterator = currentSessions.keySet().iterator();
            // The copy is made under the session manager's lock so later filtering and deletion
            // work on a stable snapshot without holding the lock.
            while (iterator.hasNext())
            {
                String id = iterator.next();
                clientSessionsHash.put(id, currentSessions.get(id));
            }

            // finished getting the sessions, end synchronizing the sessions
        }

        // check if we received the request for deleting a client session
        String deleteClientSession = null;
        // The parameter list is reused here; earlier values have already been consumed.
        parameterValues = handledRequest.getParameter("deleteClientSession", true);
        if( parameterValues != null && !parameterValues.isEmpty() )
        {
            deleteClientSession = parameterValues.get(0);
        }

        // An empty id is treated the same as no id, so nothing is destroyed.
        if (deleteClientSession != null && deleteClientSession.length() > 0)
        {
            // this will delete the client session
            MuseProxy.getSessionManager().destroyClientSession(deleteClientSession);

            // also delete the client session from the local hashtable in order to not add it to the displayed sessions
            clientSessionsHash.remove(deleteClientSession);
        }

        // force the client session start update on empty result
        parameters.put("updateClientSessionStartOnEmptyResult", "true");

        // add the available client sessions to the administration XML
        // this will also set the "clientSessionStart" parameter value
        adminNode.appendChild(WebModuleAdministrator.getMatchedSessions(parameters, clientSessionsHash, adminPageDocument, true));

        //finally add the filter XML content to the admin node
        if (newDataFiltersElement != null)
        {
            //First find the data filter for clientSession
            NodeList clientSessionStartNodeList = newDataFiltersElement.getElementsByTagName("PARAMETER");

            // Rewrites the "start" PARAMETER of the "clientSession" DATA_FILTER with the value
            // getMatchedSessions left in parameters, so the page shows the adjusted start rather
            // than the one sent.
            int length = clientSessionStartNodeList.getLength();
            if (length > 0)
            {
                for (int i = 0; i < length; i++)
                {
                    Node currentNode = clientSessionStartNodeList.item(i);
                    if (currentNode instanceof Element)
                    {
                        Element currentElement = (Element) currentNode;
                        String nameAttribute = currentElement.getAttribute("name");
                        // getAttribute returns an empty string for a missing attribute, so the
                        // equals test alone decides the match.
                        if (nameAttribute != null && "start".equals(nameAttribute))
                        {
                            Element parentElement = (Element) currentElement.getParentNode();
                            // A "start" parameter under any other filter is left unchanged.
                            if (parentElement != null && "DATA_FILTER".equals(parentElement.getNodeName()))
                            {
                                String parentNameAttribute = parentElement.getAttribute("name");
                                if (parentNameAttribute != null && "clientSession".equals(parentNameAttribute))
                                {
                                    // we found the values that were added to the admin page and we need to overwrite them
                                    // with the new values from the parameters Hash
                                    ICEXmlUtil.setNodeValue(currentElement, parameters.get("clientSessionStart"));
                                    // Only the first matching element is updated.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // add the filters XML
            adminNode.appendChild(newDataFiltersElement);
        }

        // apply the XSL file
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET_CLIENT_SESSIONS, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPage()
    {
        // Null until constructPage has run.
        if (pageContent == null)
        {
            // return null if the page content is not constructed
            return null;
        }
        else
        {
            // Encoded as UTF-8 regardless of the platform default charset.
            return pageContent.getBytes(Charset.forName("UTF-8"));
        }
    }
}
