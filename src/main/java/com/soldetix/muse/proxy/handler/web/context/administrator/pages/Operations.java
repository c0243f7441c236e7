/*
 * Renders the advanced operations administrator page. constructPage marks the page's tab in the
 * inherited admin document and transforms that document with the page stylesheet. getPage then
 * returns the result as UTF-8 bytes, or null if constructPage has not run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * @see <code>WebModuleAdministratorPage</code>
 *
 */

public class Operations extends WebModuleAdministratorPage
{
	private static String PAGE_STYLESHEET = "ProxyAdminOperations.xsl";

	private String pageContent = null;

	public Operations(WebModuleAdministrator webModuleAdministrator)
	{
		// No request is passed to the base class, because this page reads no request data.
		super(webModuleAdministrator, null);
	}


	public void constructPage()
	{
		Element adminNode = adminPageDocument.getDocumentElement();
		// The ACTIVE_TAB entry is the only data this page adds before the transform.
		adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/advanced/operations"));

		pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}

	public byte[] getPage()
	{
		if (pageContent == null)
		{
			return null;
		}

		return pageContent.getBytes(Charset.forName("UTF-8"));
	}


}
