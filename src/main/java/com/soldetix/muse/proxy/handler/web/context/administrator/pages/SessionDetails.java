/*
 * Builds the administrator page that shows, for one client session, the authentication state held
 * for each web context and each web module. constructPage reads the request parameters and can
 * delete a whole web context entry or selected module authentications from the session's web
 * context metadata. It then lists the remaining entries that match the filter parameters, adding
 * each one as XML under WEB_CONTEXTS in the admin document. The document is rendered with the
 * client session details stylesheet into pageContent, which getPage returns as UTF-8 bytes.
 * Deletions run before the listing, so the rendered page already reflects them.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.authentication.AuthenticationResult;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentications;
import com.soldetix.muse.proxy.handler.web.context.WebContextConfiguration;
import com.soldetix.muse.proxy.handler.web.context.WebContextMetadata;
import com.soldetix.muse.proxy.handler.web.context.WebContextsMetadata;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.handler.web.context.WebModules;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.session.ClientSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * This class contains functions used to construct the details
 * of a client session administration xml.
 *
 * */
public class SessionDetails extends WebModuleAdministratorPage {

    /**
     * The stylesheet used to transform the client session details xml
     * */
    private static String PAGE_STYLESHEET_CLIENT_SESSION_DETAILS = "ProxyAdminClientSessionDetails.xsl";
    
    /**
     * The content of the page after the client session details xml has been
     * transformed
     * */
    private String pageContent = null;

    /**
     * Class constructor
     *
     * @param webModuleAdministrator the object that instantiated this
     * @param handledRequest the request that is processed
     * 
     * */
    public SessionDetails(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    /**
     * This function constructs the page document
     * */
    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();

        // WEB_CONTEXTS is appended before anything is known about the session, so every rendering
        // contains it, possibly empty.
        Node webContextsNode = adminPageDocument.createElement("WEB_CONTEXTS");
        adminNode.appendChild(webContextsNode);

        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/sessions"));

        String clientSessionId = null;
        String deleteWebContextId = null;
        List<String> authenticationPropertiesToDelete = null;
        String webContextId = null;
        Document filtersXmlDocument = null;
        
        Map<String, List<String>> requestParameters = handledRequest.getParameters(true);

        if (requestParameters != null) {
        	Set<String> keyParametersSet = requestParameters.keySet();
        	Iterator<String> iterator = keyParametersSet.iterator();

            while (iterator.hasNext()) {
                String parameterName = iterator.next();

                if (parameterName == null) continue;

                List<String> values = requestParameters.get(parameterName);
                String currentValue = null;
                // Only the first value of each parameter is read, and parameters with no values
                // are skipped entirely.
                if(values != null && !values.isEmpty()){
                	currentValue = values.get(0);
                } else {
                	continue;
                }

                if (parameterName.equals("clientSessionID")){
                	clientSessionId = values.get(0);
                }
                else if (parameterName.equals("deleteWebContextID")){
                	deleteWebContextId = values.get(0);
                }
                else if (parameterName.equals("deleteAuthenticationProperties")){
                	String deleteAuthenticationProperties = values.get(0);
                	// Turns the semicolon-separated list of module ids into a list, so "m1;m2"
                	// becomes [m1, m2]; these ids are used only when webContextID is also given.
                	authenticationPropertiesToDelete = getAuthenticationPropertiesToDeleteList(deleteAuthenticationProperties);
                }
                else if (parameterName.equals("webContextID")){
                	webContextId = values.get(0);
                }
                else if (parameterName.equals("filtersXml")){

                    if (currentValue != null) {

                        try {
                            // If the filters XML does not parse, break leaves the parameter loop,
                            // so parameters not yet visited are ignored; the map's iteration order
                            // decides which ones those are.
                            filtersXmlDocument = ICEXmlUtil.createXmlDocument(currentValue,false);
                        } catch (Exception e) { break; }

                        Element dataFiltersElement = filtersXmlDocument.getDocumentElement();

                        // The filter element is copied into the admin document so the stylesheet
                        // can show the active filters.
                        Node newDataFiltersElement = adminPageDocument.importNode(dataFiltersElement, true);

                        if (dataFiltersElement != null) {
                            // add it to the xml tree, in the filters node
                            adminNode.appendChild(newDataFiltersElement);
                        }
                    }
                }
            }
        }
        
        /*get the filter parameters from the dataFiltersDocument*/
        Map<String, String> filterParameters = WebModuleAdministrator.getFilterParameters(filtersXmlDocument);
        /*add the clientSessionID filter parameter*/
        filterParameters.put("clientSessionID", clientSessionId);
        
        // The session id node is added before the lookup, so the page shows the requested id even
        // when no session matches; the id was also put into the filters above, even when it is
        // null.
        Element clientSessionIdNode = (Element) ProxyUtil.createXmlNode(adminPageDocument, "CLIENT_SESSION_ID", clientSessionId);
        adminNode.appendChild(clientSessionIdNode);

        ClientSession currentClientSession = null;

        /*the sessions map should be accessed by only one thread at a time*/
        synchronized(MuseProxy.getSessionManager().getSessionsLock()) {

            // The scan runs under the session manager's lock, and the session it finds is used
            // after the lock is released.
            Hashtable<String, ClientSession> currentSessions = MuseProxy.getSessionManager().getSessions();

            for (String id : currentSessions.keySet()) {

                // An exact string match is required, so a null clientSessionId matches nothing.
                if (id.equals(clientSessionId)) {
                    currentClientSession = currentSessions.get(id);
                }
            }
        }

        // For an unknown session, the page is rendered with only the id, the filters and an empty
        // WEB_CONTEXTS.
        if (currentClientSession == null) {

            pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument,
                    PAGE_STYLESHEET_CLIENT_SESSION_DETAILS, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

            return;
        }

        // Number of navigation sessions, written as a plain decimal string.
        int navigationSessionNumber = currentClientSession.getNSSize();

        Element navigationSessionNumberNode = (Element) ProxyUtil.createXmlNode(adminPageDocument, 
        		"NAVIGATION_SESSIONS_NUMBER", navigationSessionNumber + "");

        adminNode.appendChild(navigationSessionNumberNode);

        WebContextsMetadata webContextsMetadata = currentClientSession.getWebContextsMetadata();
        
        Map<String, WebContextMetadata> webContextsMetadataMap = webContextsMetadata.getWebContextsMetadataMap();
        
        // Deleting a web context removes its metadata entry, and with it all of its module
        // authentications, before the listing below runs.
        synchronized(webContextsMetadataMap){
        	if(deleteWebContextId != null && webContextsMetadataMap != null){
        		webContextsMetadataMap.remove(deleteWebContextId);
        	}
        }

        synchronized(webContextsMetadataMap){
        	// Module authentications are removed only when both the id list and the target web
        	// context id were supplied, and only within that one context.
        	if(authenticationPropertiesToDelete != null && webContextsMetadataMap != null && webContextId != null){
        		WebContextMetadata currentWebContextMetadata = webContextsMetadataMap.get(webContextId);

        		if(currentWebContextMetadata != null){
        			WebContextAuthentications webContextAuthentications = currentWebContextMetadata.getWebContextAuthentications();

        			deleteAuthenticationsForWebModules(webContextAuthentications, authenticationPropertiesToDelete);
        		}
        	}
        }

        // The whole walk over the map holds the map's monitor, the same monitor the two deletion
        // blocks use.
        synchronized(webContextsMetadataMap){

        	/*flag to determine if the webContextsNode has a child to be added*/
        	boolean webContextsNodeHasChild = false;

        	Set<String> keyParametersSet = webContextsMetadataMap.keySet();
        	Iterator<String> iterator = keyParametersSet.iterator();

        	while (iterator.hasNext()) {

        		String currentWebContextID = iterator.next();
        		String currentWebContextName = null;

        		WebContextMetadata currentWebContextMetadata = webContextsMetadataMap.get(currentWebContextID);

        		/*check the filter*/
        		if(!currentWebContextMetadata.match(filterParameters)){
        			continue;
        		}

        		// The flag is set as soon as a context passes the filter, even if none of its
        		// modules ends up with authentication data.
        		webContextsNodeHasChild = true;

        		Node webContextNode = ProxyUtil.createXmlNode(adminPageDocument, "WEB_CONTEXT", null);

        		webContextsNode.appendChild(webContextNode);

        		Node idNode = ProxyUtil.createXmlNode(adminPageDocument, "ID", currentWebContextID);
        		webContextNode.appendChild(idNode);
        		
        		WebContextAuthentications webContextAuthentications = currentWebContextMetadata.getWebContextAuthentications();
        		WebContextConfiguration currentWebContextConfiguration = currentWebContextMetadata.getWebContextConfiguration();

        		// A context with no configuration ends the method: the page is rendered as built
        		// so far, this context's WEB_CONTEXT holds only its ID, and later contexts and the
        		// empty-list message are not added.
        		if (currentWebContextConfiguration == null) {
        			pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument,
        					PAGE_STYLESHEET_CLIENT_SESSION_DETAILS, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

        			return;
        		} 
        		
        		currentWebContextName = currentWebContextConfiguration.getName();

        		Node nameNode = ProxyUtil.createXmlNode(adminPageDocument, "NAME", currentWebContextName);
        		webContextNode.appendChild(nameNode);

        		WebModules webModules = currentWebContextConfiguration.getWebModules();

        		// Without modules, the context still appears with its ID and NAME.
        		if (webModules == null) continue;

        		Map<String, WebModule> webModulesMap = webModules.getWebModulesMap();

        		Set<String> keySet = webModulesMap.keySet();
        		Iterator<String> webModuleIterator = keySet.iterator();

        		while (webModuleIterator.hasNext()) {

        			// Each module gets a fresh parameters node that is attached to the context
        			// only at the end of the iteration, so a module skipped by either continue
        			// leaves nothing on the page.
        			Node webContextAuthenticationParametersNode =
        				ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_PARAMETERS", null);

        			String currentWebModuleId = webModuleIterator.next();
        			
        			WebContextAuthentication currentWebContextAuthentication = 
            			webContextAuthentications.getAuthenticationForWebModule(currentWebModuleId);
        			
        			/*continue if there is no authentication for the current WebModule*/
        			if(currentWebContextAuthentication == null) 
        				continue;
        			
        			WebContextAuthentication.AuthenticationCreationType currentAuthenticationCreationType = 
        					currentWebContextAuthentication.getAuthenticationCreationType();
        			
        			Node authenticationCreationTypeNode = ProxyUtil.createXmlNode(adminPageDocument, "AUTHENTICATION_TYPE", 
        					currentAuthenticationCreationType.toString());
        			
        			// For authentications created through a relation, the modules that provided
        			// them are listed, so a set {a, b} gives "a, b"; an empty set adds no
        			// AUTHENTICATED_BY node.
        			if(currentAuthenticationCreationType == WebContextAuthentication.AuthenticationCreationType.RELATION){
        				WebContextAuthentication.AuthenticationRelations authenticationRelations = 
        						currentWebContextAuthentication.getAuthenticationRelations();

        				String authenticatedByWebModules = getAuthenticatedByWebModulesString(authenticationRelations);

        				if(authenticatedByWebModules.length() > 0){
        					Node authenticatedByWebModulesNode = ProxyUtil.createXmlNode(adminPageDocument, 
        							"AUTHENTICATED_BY", authenticatedByWebModules);
        					webContextAuthenticationParametersNode.appendChild(authenticatedByWebModulesNode);
        				}
        			}
        			
        			webContextAuthenticationParametersNode.appendChild(authenticationCreationTypeNode);

        			Node webModuleIdentifierNode = ProxyUtil.createXmlNode(adminPageDocument, 
        					"WEB_MODULE_IDENTIFIER", currentWebModuleId);
        			webContextAuthenticationParametersNode.appendChild(webModuleIdentifierNode);

        			AuthenticationResult authenticationResult = currentWebContextAuthentication.getAuthenticationResult();
        			
        			// Without a result, the type and identifier already collected are dropped
        			// along with the node.
        			if(authenticationResult == null){
        				continue;
        			}

        			// Values are read from the result's properties by fixed keys and cast to
        			// String.
        			String jaasContextIdentifier = (String)authenticationResult.
                			getAuthenticationProperty("jaasContextIdentifier");
        			String jaasUserGroup = (String)authenticationResult.
                			getAuthenticationProperty("jaasUserGroup");
        			String userID = (String)authenticationResult.
                			getAuthenticationProperty("userID");

        			// Remaining time comes from the context's timeout and the module's last access
        			// time; the last access time itself is shown in ISO 8601 form.
        			String expires = getExpires(currentWebContextConfiguration.getAuthenticationTimeout(),
        					currentWebContextAuthentication.getLastAccessedTime());
        			String lastAccessedTime = MuseProxyServerUtils.formatDateToISO8601(new Date(currentWebContextAuthentication.getLastAccessedTime()));

        			Node jaasContextIdentifierNode = ProxyUtil.createXmlNode(adminPageDocument, 
        					"JAAS_CONTEXT_IDENTIFIER", jaasContextIdentifier);
        			webContextAuthenticationParametersNode.appendChild(jaasContextIdentifierNode);

        			Node jaasUserGroupNode = ProxyUtil.createXmlNode(adminPageDocument, "JAAS_USER_GROUP", jaasUserGroup);
        			webContextAuthenticationParametersNode.appendChild(jaasUserGroupNode);

        			Node userIDNode = ProxyUtil.createXmlNode(adminPageDocument, "USER_ID", userID);
        			webContextAuthenticationParametersNode.appendChild(userIDNode);

        			Node expiresNode = ProxyUtil.createXmlNode(adminPageDocument, "EXPIRES", expires);
        			webContextAuthenticationParametersNode.appendChild(expiresNode);

        			Node lastAccessTimeNode = ProxyUtil.createXmlNode(adminPageDocument, "LAST_ACCESSED_TIME", lastAccessedTime);
        			webContextAuthenticationParametersNode.appendChild(lastAccessTimeNode);

        			webContextNode.appendChild(webContextAuthenticationParametersNode);
        		}
        	}

        	// The message is added only when no web context passed the filter.
        	if(!webContextsNodeHasChild){

        		webContextsNode.
        		appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR_MESSAGE", 
        				"No authentication properties available for this Client Session."));
        	}
        }
        
        // On the normal exit, the fully built document is rendered.
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument,
                PAGE_STYLESHEET_CLIENT_SESSION_DETAILS, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * This function returns the page document
     * */
    public byte[] getPage(){

        // pageContent is null until constructPage has rendered the page.
        if(pageContent == null){
            return null;
        }

        return pageContent.getBytes(Charset.forName("UTF-8"));
    }
    
    /**
     * This function returns a comma separated string representation
     * of the web module identifiers
     * @param authenticationRelations the authentication relations object
     * @return the comma separated string representation 
     * */
    private String getAuthenticatedByWebModulesString(WebContextAuthentication.AuthenticationRelations authenticationRelations){
    	
    	// Joins the set in its iteration order, with ", " between items.
    	Set<String> authenticatedBy = authenticationRelations.getAuthenticatedByWebModules();
		
		Iterator<String> authenticatedByIterator = authenticatedBy.iterator();
		String authenticatedByWebModules = "";
		
		while(authenticatedByIterator.hasNext()){
			if(authenticatedByWebModules.length() == 0){
				authenticatedByWebModules += authenticatedByIterator.next();
			} else {
				authenticatedByWebModules += ", " + authenticatedByIterator.next();
			}
		}
		
		return authenticatedByWebModules;
    }
    
    /**
     * This function transforms a string that contains as parameters 
     * words separated by the character ";" in a list of words
     * @param authenticationPropertiesString the string to be split
     * @return the list of strings after splitting
     * */
    private List<String> getAuthenticationPropertiesToDeleteList(String authenticationPropertiesString){
    	
    	if(authenticationPropertiesString == null){
    		return null;
    	}
    	
    	List<String> returned = new ArrayList<String>();
    	String currentToken = null;
    	
    	try{
    		// The value may arrive URL-encoded; if decoding fails, the string is kept as received.
    		authenticationPropertiesString = URLDecoder.decode(authenticationPropertiesString, "UTF-8");
    	} catch (Exception ex){
    		
    	}
    	
    	// StringTokenizer drops empty tokens, so "m1;;m2" and ";m1;m2;" both give [m1, m2], and an
    	// empty string gives an empty list.
    	StringTokenizer tok = new StringTokenizer(authenticationPropertiesString, ";");
    	
    	while (tok.hasMoreTokens()) {
            currentToken = tok.nextToken();
            returned.add(currentToken);
        }
    	
    	return returned;
    	
    }
    
    /**
     * This function deletes the authentication properties from a 
     * web module authentication
     * @param webContextAuthentications the web context 
     * authentications object
     * @param authenticationPropertiesToDelete the list with web module id's
     * for which the authentications should be deleted
     * */
    private void deleteAuthenticationsForWebModules(WebContextAuthentications webContextAuthentications, 
    		List<String> authenticationPropertiesToDelete){
    	
    	// Nothing is removed when either argument is null.
    	if(authenticationPropertiesToDelete == null || webContextAuthentications == null){
    		return;
    	}
    	
    	for(int i = 0; i < authenticationPropertiesToDelete.size(); i++){
    		String currentWebModuleId = authenticationPropertiesToDelete.get(i);
    		// Each id is removed in list order, with ON_DEMAND as the reason.
    		webContextAuthentications.removeAuthenticationForWebModule(currentWebModuleId, WebContextAuthentication.AuthenticationRemovalReason.ON_DEMAND);
    	}
    }
    
    /**
     * Returns the time remaining until the authentication expires
     * @param webContextAuthenticationTimeout is the web context authentication timeout
     * @param lastAccessTime is the time the authentication was last accessed
     * @return a string representation in the form hh:mm:ss, or "expired"
     * */
    private String getExpires(long webContextAuthenticationTimeout, long lastAccessTime){
    	
    	String expires = "expired";
    	
    	// A negative timeout, such as -1, yields "expired" at once; a zero timeout also ends as
    	// "expired" because its remaining time is never positive.
    	if(webContextAuthenticationTimeout > -1){
    		
    		// Remaining milliseconds are truncated to whole seconds; for example, a 7,200,000 ms
    		// timeout with the last access 1,000,000 ms ago gives 6,200 s.
    		long exp = (webContextAuthenticationTimeout - (System.currentTimeMillis() - lastAccessTime)) / 1000;
    		
    		// Zero or negative remaining seconds keep "expired", and this includes the case where
    		// less than one second is left, which truncates to zero.
    		if(exp > 0){
    			
        		// 6,200 s splits into 1 h with 2,600 s left, then 43 min and 20 s, giving
        		// "01:43:20"; each field is zero-padded to two digits, but hours are not capped at
        		// two.
        		long hh = exp / 3600;
        		exp = exp % 3600;
        		long mm = exp / 60;
        		long ss = exp % 60;
        		
        		expires = (hh < 10 ? "0"+hh : ""+hh)+":"+
        					(mm < 10 ? "0"+mm : ""+mm)+":"+(ss < 10 ? "0"+ss : ""+ss);
    		}
    	}
    	
    	return expires;
    }
}
