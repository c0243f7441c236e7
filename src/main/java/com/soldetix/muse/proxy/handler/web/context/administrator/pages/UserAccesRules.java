/*
 * Shows and edits the XML file named by the HOSTS_FILE option on the administrator pages. When the
 * request carries action updateTextFile, the submitted textEdit is first parsed as XML and written
 * to the file only if parsing succeeds. An error from parsing or writing is shown beside the file.
 * The page document is then rendered through its stylesheet into pageContent, which getPage
 * returns as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Element;

/**
 * UserAccesRules page.
 */

public class UserAccesRules extends WebModuleAdministratorPage {

    private static String PAGE_STYLESHEET = "ProxyAdminShowUserAccessRulesFile.xsl";
    private String pageContent = null;

    public UserAccesRules(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    public void constructPage() {
        //----------------------------------------------------------------------
        // use the already created document in the initialize method
        //----------------------------------------------------------------------
        Element adminNode = adminPageDocument.getDocumentElement();

        String filename = MuseProxy.getOptions().getString("HOSTS_FILE");

        //----------------------------------------------------------------------
        // process the request's parameters (if exists)
        //----------------------------------------------------------------------
        String action           = null;
        String textEdit          = null;
        List<String> parameterValues = handledRequest.getParameter("action", true);
        if (parameterValues != null && parameterValues.isEmpty() == false) action = parameterValues.get(0);
        parameterValues = handledRequest.getParameter("textEdit", true);
        if (parameterValues != null && parameterValues.isEmpty() == false) textEdit = parameterValues.get(0);

        String textEditError = null;
        // The action is trimmed before comparison, so surrounding spaces still match; any other
        // action only displays the file.
        if(action != null && action.trim().equals("updateTextFile")){
            try{
                //create an ICEXmlDocument from input string and test the correctness of it
                ICEXmlUtil.createXmlDocument(textEdit,false);
                // Reached only when the parse above did not throw, so text that is not well-formed
                // XML never replaces the file.
                webModuleAdministrator.updateFile(filename, textEdit);
            }
            catch(Exception e){
                // The exception message becomes textEditError, which is handed to showFile below.
                textEditError = e.getMessage();
            }
        }


        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/HostsXml"));
        // textEditError is null when no update was tried or the update succeeded.
        adminNode.appendChild(WebModuleAdministrator.showFile(filename, textEditError, adminPageDocument));

        //----------------------------------------------------------------------
        // keep page content's string
        //----------------------------------------------------------------------
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * Returns null until constructPage has run.
     */
    public byte[] getPage() {
      if (pageContent == null) return null;
      return pageContent.getBytes(Charset.forName("UTF-8"));
   }

}
