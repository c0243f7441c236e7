/*
 * Builds the administrator page for password decryption. constructPage only marks the active tab
 * in the shared admin document, then renders that document through the page stylesheet into a
 * string. getPage returns that string as UTF-8 bytes, or null when constructPage has not run yet.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

public class DecryptPassword extends WebModuleAdministratorPage
{
    //========================================================================

    /**
	 * ProxyAdminDecryptPassword.xsl
	 */

    private static String PAGE_STYLESHEET = "ProxyAdminDecryptPassword.xsl";
    
    /**
     * Holds the stylesheet output; null until constructPage has run, which is what getPage checks.
     */
    private String pageContent = null;
    
    //========================================================================
    /**
     * Creates an instance of DecryptPassword for webModuleAdministrator.
     *
     * @param webModuleAdministrator the {@linkplain WebModuleAdministrator} which wants to be loaded
     */

    public DecryptPassword(WebModuleAdministrator webModuleAdministrator) 
    {
    	super(webModuleAdministrator,null);
    }
    
    //========================================================================
    /**
     * Builds the password decryption page.
     *
     */
    
    @Override
    public void constructPage() 
    {
    	Element adminNode = adminPageDocument.getDocumentElement();
    	
    	adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/DecryptPassword"));
    		
    	// ACTIVE_TAB is the only data added, so the page is produced from the stylesheet and the
    	// default stylesheet parameters alone.
    	pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    @Override
	public byte[] getPage() 
	{
    	if (pageContent == null) 
    	{
    		return null;
		}
    	// UTF-8 is named explicitly, so the bytes do not depend on the platform default charset.
    	return pageContent.getBytes(Charset.forName("UTF-8"));
	}
}
