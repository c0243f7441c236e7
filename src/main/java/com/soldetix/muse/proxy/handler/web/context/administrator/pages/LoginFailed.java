package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * The page of the administration panel served when the credentials sent by the login form are
 * refused. It shows the login form again with a warning.
 *
 * @see <code>WebModuleAdministratorPage</code>
 */

public class LoginFailed extends WebModuleAdministratorPage
{
	private static String PAGE_STYLESHEET = "ProxyAdminLoginFailed.xsl";

	private String pageContent = null;

	/**
	 * The reply sent to the client
	 */
	private Reply reply = null;

	public LoginFailed(WebModuleAdministrator webModuleAdministrator, Reply reply)
	{
		// No request is kept, since constructPage only needs the reply whose status it changes.
		super(webModuleAdministrator, null);
		// Must be non-null before constructPage runs, because constructPage sets the status line
		// on it.
		this.reply = reply;
	}

	/**
	 * Adds the warning and marks the reply as refused, the same status a request for a protected
	 * page gets before login.
	 */
	public void constructPage()
	{
		Element rootElement = adminPageDocument.getDocumentElement();

		// The "warning" type attribute below lets the stylesheet style this message apart from
		// plain messages.
		Element messageElement = (Element) ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", "Login failed: the user name or the password is not valid.");
		messageElement.setAttribute("type", "warning");
		rootElement.appendChild(messageElement);

		// Only the status line changes here; the headers and body are left to whoever sends this
		// reply.
		reply.setStatusLine("HTTP/1.0 403 Forbidden");

		// The user is not logged in, so the page goes without the panel header and footer.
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
