package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * The login page of the administration panel, served for the root path to a request that is not
 * authenticated and carries no credentials.
 *
 * @see <code>WebModuleAdministratorPage</code>
 */

public class Login extends WebModuleAdministratorPage
{
	/**
	 * The stylesheet file name is resolved by WebModuleAdministrator.applyAdminStylesheet, which
	 * also renders the other pages of the panel.
	 */
	private static String PAGE_STYLESHEET = "ProxyAdminLogin.xsl";

	/**
	 * Stays null until constructPage runs, which is how getPage tells a built page from an unbuilt
	 * one.
	 */
	private String pageContent = null;

	public Login(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
	{
		super(webModuleAdministrator, handledRequest);
	}

	/**
	 * Records the requested file, so the login form returns to it once the user is authenticated.
	 */
	public void constructPage()
	{
		Element rootElement = adminPageDocument.getDocumentElement();

		Element initialURLElement = adminPageDocument.createElement("ADMINISTRATOR_LOGIN_INITIAL_URL");
		// The requested file goes in as text, so the stylesheet gets it unparsed.
		initialURLElement.appendChild(adminPageDocument.createTextNode(handledRequest.getFile()));
		rootElement.appendChild(initialURLElement);

		// The user is not logged in yet, so the page goes without the panel header and footer.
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

		// The charset is named so the bytes do not depend on the platform default.
		return pageContent.getBytes(Charset.forName("UTF-8"));
	}


}
