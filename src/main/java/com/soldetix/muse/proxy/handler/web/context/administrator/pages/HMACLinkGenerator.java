/*
 * Builds the administrator page for generating HMAC-signed links. It fills the shared admin
 * document with the known application identifiers, the MAC algorithm names offered by the
 * installed security providers, and the caller's Referer, User-Agent and client address, then
 * renders the document through the page stylesheet. The algorithm names are collected from
 * provider keys, filtered and sorted before they are appended. getPage returns the rendered text
 * as UTF-8 bytes, and null until constructPage has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;

import java.nio.charset.Charset;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class HMACLinkGenerator extends WebModuleAdministratorPage
{
    //========================================================================

    /**
	 * ProxyAdminHMACLinkGenerator.xsl
	 */

    private static String PAGE_STYLESHEET = "ProxyAdminHMACLinkGenerator.xsl";
    
    private String pageContent = null;
    
    //========================================================================
    /**
     * Creates an instance of HMACLinkGenerator for webModuleAdministrator.
     *
     * @param webModuleAdministrator the {@linkplain WebModuleAdministrator} which wants to be loaded
     */

    public HMACLinkGenerator(WebModuleAdministrator webModuleAdministrator) 
    {
    	super(webModuleAdministrator,null);
    }
    
    //========================================================================
    /**
     * Builds the HMAC link generator page with the application identifiers,
     * the available MAC algorithms and the client request details.
     *
     */
    
    @Override
    public void constructPage() 
    {
    	Element adminNode = adminPageDocument.getDocumentElement();
    	
    	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/HMACLinkGenerator"));
    	
    	ApplicationsRefresher appRef = ApplicationsRefresher.getInstance();
    	Map<String, WebContextApplication> wcaMap = appRef.getApplications().getApplicationContexts();
        // One APPLICATION_ID node is added per registered application context key, in the map's
        // own iteration order.
        for (String applicationIdentifier : wcaMap.keySet()) 
        {
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "APPLICATION_ID", applicationIdentifier));
        }

        List<String> availableMacAlgorithms = getAvailbleMacAlgorithms();
        // A subList spanning the whole list is a view backed by it, so this sorts the full list in
        // place. Sorting is needed because the names come out of a HashSet in no fixed order.
        Collections.sort(availableMacAlgorithms.subList(0, availableMacAlgorithms.size()));
         
        for(String name: availableMacAlgorithms)
        {
        	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "HMAC_ALGORITHM_NAME", name));
        }        
        
        String referer      = webModuleAdministrator.getHandledRequest().getHeaderField("Referer");
        String userAgent    = webModuleAdministrator.getHandledRequest().getHeaderField("User-Agent");
        // InetAddress.toString() gives "hostname/address", with nothing before the slash when no
        // hostname is known.
        String clientIpAdress = webModuleAdministrator.getHandledRequest().getClient().getInetAddress().toString();
    	
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REFERER", referer));
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "USER_AGENT", userAgent));
        // strip the leading '/' from the address string
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "CLIENT_IP_ADRESS", clientIpAdress.substring(1)));
        
    	pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    @Override
	public byte[] getPage() 
	{
    	if (pageContent == null) 
    	{
    		return null;
		}
    	return pageContent.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Scans every installed provider for keys of the form "Mac.<name>"; for example,
	 * "Mac.HmacSHA256" yields "HmacSHA256". The set merges names offered by more than one
	 * provider, and alias keys start with "Alg.Alias." so they are not picked up.
	 */
	private List<String> getAvailbleMacAlgorithms()
    {
        Provider[] providers = Security.getProviders();
        Set<String> macs = new HashSet<String>();
        List<String> algorithmNames = new ArrayList<String>();

        for (int i = 0; i != providers.length; i++)
        {
           Iterator<?> it = providers[i].keySet().iterator();

           while (it.hasNext())
           {
               // The cast assumes every key in the provider's property map is a String.
               String entry = (String)it.next();

               if (entry.startsWith("Mac."))
               {
                   macs.add(entry.substring("Mac.".length()));
               }
           }
        }
        
        for(String name: macs)
        {
        	// Drops attribute keys such as "HmacSHA1 SupportedKeyFormats", names starting with
        	// "Ssl", and any name containing "PBE"; the rest are kept in HashSet order.
        	if(!name.startsWith("Ssl") && !name.contains("SupportedKeyFormat") && !name.contains("PBE"))
    		{
        		algorithmNames.add(name);
    		}
        }
              
        return algorithmNames;
    }
}
