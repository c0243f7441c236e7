package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

/**
 * Admin page showing the proxy configuration file as read-only text.
 */
public class Configuration extends WebModuleAdministratorPage {

  // ---------Static variables

  /** The name of the XSL which is used to create the showProxyConfiguration page. */
  static private String PAGE_STYLESHEET = "ProxyAdminShowProxyConfigurationFile.xsl";


  // ---------Current instance variables

  /**
   * The showProxyConfiguration page whichis returned by
   * WebModuleAdministrator.getPage(Request request).
   * <P>
   * By defauls the value is null.
   */
  private String pageContent = null;

  public Configuration(WebModuleAdministrator webModuleAdministrator) {
    // invoking the constructor of the superclass
    super(webModuleAdministrator, null);
  }

  // ---------Public methods

  /**
   * @see WebModuleAdministratorPage
   */
  @Override
  public void constructPage() {
    Element adminNode = adminPageDocument.getDocumentElement();
    String filename =  MuseProxy.getConfigurationFileName();
    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/Configuration"));

    // The file is read again from disk on each build, so the page shows its current contents
    // rather than the loaded settings.
    adminNode.appendChild(WebModuleAdministrator.showFile(filename, "", adminPageDocument));
    // READONLY tells the stylesheet not to offer editing of the shown file.
    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "READONLY", "yes"));

    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  /**
   * @see WebModuleAdministratorPage
   */
  @Override
  public byte[] getPage() {
    if (pageContent == null) {
      return null;
    }

    return pageContent.getBytes(Charset.forName("UTF-8"));
  }
}
