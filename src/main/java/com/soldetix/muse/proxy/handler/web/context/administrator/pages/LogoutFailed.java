/*
 * Builds the administration page that reports a failed logout. constructPage appends a warning
 * MESSAGE element to the root of the inherited page document, then applies this page's stylesheet
 * and keeps the resulting text. getPage returns that text as UTF-8 bytes, so constructPage must be
 * called first.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * The page of the administration panel served when a logout request finds no authentication to
 * remove.
 *
 * @see <code>WebModuleAdministratorPage</code>
 */

public class LogoutFailed extends WebModuleAdministratorPage
{
	private static String PAGE_STYLESHEET = "ProxyAdminLogoutFailed.xsl";

	private String pageContent = null;

	public LogoutFailed(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
	{
		super(webModuleAdministrator, handledRequest);
	}

	public void constructPage()
	{
		Element rootElement = adminPageDocument.getDocumentElement();

		Element messageElement = (Element) ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", "Logout failed: there is no authenticated session to log out of.");
		messageElement.setAttribute("type", "warning");
		rootElement.appendChild(messageElement);

		// The stylesheet result is kept as a string and is encoded only when getPage is called.
		pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}

	public byte[] getPage()
	{
		// pageContent stays null until constructPage assigns it, so calling getPage first yields
		// null rather than an empty page.
		if (pageContent == null)
		{
			return null;
		}

		// A new byte array is encoded from the stored string on each call.
		return pageContent.getBytes(Charset.forName("UTF-8"));
	}


}
