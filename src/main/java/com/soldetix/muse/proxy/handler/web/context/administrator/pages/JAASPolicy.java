/*
 * Shows and edits the JAAS policy file under ${MUSE_HOME}/proxy. When the trimmed action parameter
 * is updateTextFile, the first textEdit value goes straight to updateFile without a parsing step,
 * and the message of any exception is kept as textEditError. The page then always shows the file
 * through WebModuleAdministrator.showFile with that error, and getPage returns the stylesheet
 * output as UTF-8 bytes, or null before constructPage.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Element;

public class JAASPolicy extends WebModuleAdministratorPage
{
  private static String PAGE_STYLESHEET        = "ProxyAdminShowJaasPolicyFile.xsl";
  /**
   * The ${MUSE_HOME} placeholder is passed unchanged to both updateFile and showFile.
   */
  private static String JAAS_POLICY_FILE_NAME  = "${MUSE_HOME}/proxy/jaas.policy";

  private String pageContent = null;

  public JAASPolicy(WebModuleAdministrator webModuleAdministrator, Request handledRequest)
  {
    super(webModuleAdministrator, handledRequest);
  }

  public void constructPage()
  {
    Element adminNode = adminPageDocument.getDocumentElement();

    String action   = null;

    List parameterValues = handledRequest.getParameter("action", true);
    if ((parameterValues != null) && (!parameterValues.isEmpty()))
    {
      action = (String) parameterValues.get(0);
    }

    String textEditError = null;
    // Any other action, or none, only displays the file.
    if (action != null && action.trim().equals("updateTextFile"))
    {
      String textEdit = null;

      parameterValues = handledRequest.getParameter("textEdit", true);
      if ((parameterValues != null) && (!parameterValues.isEmpty()))
      {
        textEdit = (String) parameterValues.get(0);
      }

      try
      {
        webModuleAdministrator.updateFile(JAAS_POLICY_FILE_NAME, textEdit);

      }
      catch (Exception e)
      {
        // getMessage can be null, which showFile then receives just as when no update was
        // attempted.
        textEditError = e.getMessage();
      }
    }

    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/JaasPolicy"));
    // Called after the update attempt, with textEditError null when no update was requested or it
    // succeeded.
    adminNode.appendChild(WebModuleAdministrator.showFile(JAAS_POLICY_FILE_NAME, textEditError, adminPageDocument));

    pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
  }

  public byte[] getPage()
  {
    return (pageContent == null) ? null : pageContent.getBytes(Charset.forName("UTF-8"));
  }
}
