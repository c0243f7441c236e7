/*
 * Renders the administrator tests index with one fixed entry, the rewriting proxy tests.
 * constructPage builds a TESTS element holding a TEST with title, link and description, then
 * transforms the document with the tests stylesheet. getPage returns the result as UTF-8 bytes, or
 * null if constructPage has not run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.io.File;
import java.nio.charset.Charset;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Tests extends WebModuleAdministratorPage {
   /**
    * Built with File.separator, so the stylesheet is looked up in a tests subdirectory using the
    * platform's separator.
    */
   private static String PAGE_STYLESHEET = "tests" + File.separator + "ProxyAdminTests.xsl";

   private String pageContent = null;

   public Tests(WebModuleAdministrator webModuleAdministrator) {
      super(webModuleAdministrator, null);
   }

   @Override
   public void constructPage() {
      Node adminNode = adminPageDocument.getDocumentElement();
      
      Element testsNode = adminPageDocument.createElement("TESTS");
      
      Element testNode = adminPageDocument.createElement("TEST");
      
      testNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "TITLE", "Rewriting Proxy Tests"));
      testNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "LINK", "/admin/tests/RewritingProxyTests"));
      testNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "DESCRIPTION", "This tests the JavaScript code inserted in the rewritten pages."));
      
      testsNode.appendChild(testNode);
      adminNode.appendChild(testsNode);
      
      pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, 
            Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
   }

   @Override
   public byte[] getPage() {
      if (pageContent == null) {
         return null;
      }
      return pageContent.getBytes(Charset.forName("UTF-8"));
   }

}
