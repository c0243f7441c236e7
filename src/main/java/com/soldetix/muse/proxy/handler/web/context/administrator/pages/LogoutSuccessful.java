package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * The page of the administration panel served once the user has been logged out.
 *
 * @see <code>WebModuleAdministratorPage</code>
 */

public class LogoutSuccessful extends WebModuleAdministratorPage
{
	private static String PAGE_STYLESHEET = "ProxyAdminLogoutSuccessful.xsl";

	private String pageContent = null;

	/**
	 * The name of the user that was logged out (empty when it is not known)
	 */
	private String userName = null;

	/**
	 * The user name is kept as given and is only read when constructPage runs.
	 */
	public LogoutSuccessful(WebModuleAdministrator webModuleAdministrator, Request handledRequest, String userName)
	{
		super(webModuleAdministrator, handledRequest);
		this.userName = userName;
	}

	public void constructPage()
	{
		Element rootElement = adminPageDocument.getDocumentElement();

		// USER_NAME is added before MESSAGE, so the stylesheet sees the elements in that order.
		rootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "USER_NAME", userName));
		rootElement.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", "You have been logged out."));

		// The user is logged out now, so the page goes without the panel header and footer.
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
