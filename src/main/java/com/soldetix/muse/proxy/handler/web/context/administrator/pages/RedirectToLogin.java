/*
 * Renders the login redirect page and records the request that led to it. constructPage stores the
 * requested file and any request body in the admin document, then transforms that document with
 * the admin stylesheet. getPage returns the result as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * @see <code>WebModuleAdministratorPage</code> 
 *
 */

public class RedirectToLogin extends WebModuleAdministratorPage
{
	private static String PAGE_STYLESHEET = "ProxyAdminRedirectToLogin.xsl";

	private String pageContent = null;

	public RedirectToLogin(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
	{
		super(webModuleAdministrator, handledRequest);
	}

	public void constructPage()
	{
		Element rootElement = adminPageDocument.getDocumentElement();

		Element initialURLElement = adminPageDocument.createElement("ADMINISTRATOR_LOGIN_INITIAL_URL");
		// The requested file of the handled request is stored so the stylesheet can refer back to
		// it.
		String redirectURL = handledRequest.getFile();
		initialURLElement.appendChild(adminPageDocument.createTextNode(redirectURL));
		rootElement.appendChild(initialURLElement);

		// The POST data element is added only when the request carries data, so the stylesheet can
		// tell whether the request had a body.
		if (handledRequest.getData() != null)
		{
			Element initialPOSTElement = adminPageDocument.createElement("ADMINISTRATOR_LOGIN_INITIAL_POST_DATA");
			initialPOSTElement.appendChild(adminPageDocument.createTextNode(handledRequest.getData()));
			rootElement.appendChild(initialPOSTElement);
		}

		// This page uses applyAdminStylesheet rather than the applyStylesheetWithContext call used
		// by the other pages.
		pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
	}

	/**
	 * Returns the page as UTF-8 bytes, or null when constructPage has not run yet.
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
