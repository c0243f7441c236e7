/*
 * Renders the administrator start page. constructPage marks the active tab and, when the login
 * POST carries initialURL, copies initialURL and initialPOSTData into the document. It then
 * renders the document with the default stylesheet, or with a template named by the pageTemplate
 * parameter if that name passes the path check. getPage returns the rendered text as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class StartPage extends WebModuleAdministratorPage {
   private static String PAGE_STYLESHEET = "ProxyAdmin.xsl";
   
   /**
    * Null until constructPage has run; getPage returns null in that case.
    */
   private String pageContent = null;
   
   public StartPage(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
      super(webModuleAdministrator, handledRequest);
   }

   @Override
   public void constructPage() {
      adminPageDocument.getDocumentElement().appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin"));

      // passes the initial URL and POST data of the administrator login
      // on to the page
      Map<String, List<String>> postParameters = handledRequest.getPOSTParameters(false);
      // Only a posted initialURL opens this block; once inside, both elements are always added,
      // each holding the first value or an empty string when that parameter is missing or has no
      // values.
      if (postParameters != null && postParameters.get("initialURL") != null) {
         Element initialURLElement = adminPageDocument.createElement("ADMINISTRATOR_LOGIN_INITIAL_URL");
         String initialURL = null;
         List<String> parameterValues = postParameters.get("initialURL");
         if (parameterValues != null && !parameterValues.isEmpty()) {
            initialURL = parameterValues.get(0);
         }
         if (initialURL == null) {
            initialURL = "";
         }
         initialURLElement.appendChild(adminPageDocument.createTextNode(decode(initialURL, new StringBuilder(), "")));
         adminPageDocument.getDocumentElement().appendChild(initialURLElement);
         Element initialPOSTElement = adminPageDocument.createElement("ADMINISTRATOR_LOGIN_INITIAL_POST_DATA");
         parameterValues = postParameters.get("initialPOSTData");
         String initialPOSTData = null;
         if (parameterValues != null && !parameterValues.isEmpty()) {
            initialPOSTData = parameterValues.get(0);
         }
         if (initialPOSTData == null) {
            initialPOSTData = "";
         }
         initialPOSTElement.appendChild(adminPageDocument.createTextNode(decode(initialPOSTData, new StringBuilder(), "")));
         adminPageDocument.getDocumentElement().appendChild(initialPOSTElement);
      }
      
      String pageTemplate = null;
      // The template name is kept only if it is non-blank and a relative path that stays below its
      // base; otherwise ProxyAdmin.xsl is used. Example: "custom/page.xsl" is kept, while
      // "../page.xsl" or "/page.xsl" falls back to the default.
      List<String> pageTemplateParam = handledRequest.getParameter("pageTemplate", true);
      if (pageTemplateParam != null && pageTemplateParam.size() > 0) {
         String tmpPageTemplate = pageTemplateParam.get(0);
         if (tmpPageTemplate != null && tmpPageTemplate.trim().length() > 0 && isRelativeSubPath(tmpPageTemplate)) {
            pageTemplate = tmpPageTemplate;
         }
      }
      
      if (pageTemplate == null) {
         pageContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, PAGE_STYLESHEET, 
                                                              Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
      } else {
         pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, pageTemplate,
               Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
      }
   }

   @Override
   public byte[] getPage() {
      if (pageContent == null) {
         return null;
      }
      return pageContent.getBytes(Charset.forName("UTF-8"));
   }

   /**
    * Normalizing first resolves inner ".." segments, so "a/../../b" becomes "../b" and is
    * rejected. The root check also rejects paths that have a root without being absolute, such as
    * drive-relative Windows paths. A string the platform cannot parse as a path gives false.
    */
   private static boolean isRelativeSubPath(String path) {
      try {
         Path normalized = Paths.get(path).normalize();
         return !normalized.isAbsolute() && normalized.getRoot() == null
               && !normalized.startsWith("..");
      } catch (InvalidPathException e) {
         return false;
      }
   }
}
