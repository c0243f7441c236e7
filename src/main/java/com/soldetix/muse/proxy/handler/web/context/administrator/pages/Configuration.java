/*
 * Builds the read-only administrator page that shows the proxy's configuration file. constructPage
 * appends an active-tab marker, the file content and a READONLY flag to the shared admin document,
 * then renders it through the page stylesheet into a string held by the instance. getPage returns
 * that string as UTF-8 bytes, so it has to be called after constructPage or it returns null.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

public class Configuration extends WebModuleAdministratorPage
{
    //========================================================================
    
    /**
     * ProxyAdminShowProxyConfigurationFile.xsl
     */

    private static String PAGE_STYLESHEET = "ProxyAdminShowProxyConfigurationFile.xsl";
    
    /**
     * Rendered output of the last constructPage call; stays null until that method has run.
     */
    private String pageContent = null;

    //========================================================================
    /**
     * Creates an instance of Configuration for webModuleAdministrator.
     *
     * @param webModuleAdministrator the {@linkplain WebModuleAdministrator} which wants to be loaded
     */

    public Configuration(WebModuleAdministrator webModuleAdministrator) 
    {
    	super(webModuleAdministrator,null);
    }

    //========================================================================
    /**
     * Builds the page showing the proxy configuration file in read-only mode.
     *
     */
    
    @Override
    public void constructPage() 
    {
    	Element adminNode = adminPageDocument.getDocumentElement();
    	
    	// The file shown is whatever MuseProxy reports as its configuration file; nothing from the
    	// request chooses the path.
    	String filename = MuseProxy.getConfigurationFileName();
        
    	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/Configuration"));
    	adminNode.appendChild(WebModuleAdministrator.showFile(filename, "", adminPageDocument, false, true, false));
    	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "READONLY", "yes"));
        
    	pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }
    
    @Override
	public byte[] getPage() 
	{
    	if (pageContent == null) 
    	{
    	    return null;
        }
    	// Encoded as UTF-8 explicitly, whatever the platform default charset is.
    	return pageContent.getBytes(Charset.forName("UTF-8"));
	}
}
