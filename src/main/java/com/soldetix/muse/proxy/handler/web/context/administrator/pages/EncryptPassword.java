/*
 * Renders the administrator password-encryption page by marking /admin/EncryptPassword as the
 * active tab and applying its XSL stylesheet. No request reaches the superclass, so the page reads
 * no parameters. getPage returns the UTF-8 bytes of the result, or null before constructPage runs.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

public class EncryptPassword extends WebModuleAdministratorPage
{
  private static String PAGE_STYLESHEET = "ProxyAdminEncryptPassword.xsl";

  /**
   * Null until constructPage stores the stylesheet output.
   */
  private String pageContent = null;

  public EncryptPassword(WebModuleAdministrator webModuleAdministrator)
  {
    super(webModuleAdministrator, null);
  }

  public void constructPage()
  {
    Element adminNode = adminPageDocument.getDocumentElement();

    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/EncryptPassword"));

    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  public byte[] getPage()
  {
    return (pageContent == null) ? null : pageContent.getBytes(Charset.forName("UTF-8"));
  }
}
