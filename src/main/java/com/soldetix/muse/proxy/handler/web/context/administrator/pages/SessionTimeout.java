package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

/**
 * The authentication timeout alert window of the administration panel (path /timeout). The
 * timeout and alert window settings are already in the page document, added by
 * initializeAdminPageDocument.
 *
 * @see <code>WebModuleAdministratorPage</code>
 */

public class SessionTimeout extends WebModuleAdministratorPage
{
	private static String PAGE_STYLESHEET = "ProxyAdminSessionTimeout.xsl";

	private String pageContent = null;

	public SessionTimeout(WebModuleAdministrator webModuleAdministrator)
	{
		// No request is passed, so the page uses only what the administrator has already put into
		// adminPageDocument.
		super(webModuleAdministrator, null);
	}

	/**
	 * The alert window is a pop-up, so it goes without the panel header and footer.
	 */
	public void constructPage()
	{
		pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}

	/**
	 * Returns null before constructPage has run, otherwise the page as UTF-8 bytes.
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
