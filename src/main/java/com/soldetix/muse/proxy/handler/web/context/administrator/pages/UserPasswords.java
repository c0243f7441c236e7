/*
 * Displays the XML file named by the PASSWORDS_FILE option on the administrator pages.
 * constructPage parses the file with a standard DOM parser and copies its root element into the
 * page document. If parsing fails, an ERROR element with the exception message is added instead.
 * The page is rendered through its stylesheet into pageContent, which getPage returns as UTF-8
 * bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * UserPasswords page.
 */

public class UserPasswords extends WebModuleAdministratorPage {

    private static String PAGE_STYLESHEET = "ProxyAdminShowUserPasswordsFile.xsl";
    private String pageContent = null;

    public UserPasswords(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    public void constructPage() {

        //----------------------------------------------------------------------
        // use the already created document in the initialize method
        //----------------------------------------------------------------------
        Element adminNode = adminPageDocument.getDocumentElement();

        String filename = MuseProxy.getOptions().getString("PASSWORDS_FILE");

        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/PasswordsXml"));

        String errorMessage = null;
        Node importedPasswordsXMLRootNode = null;
        try
        {
            // create the XML document object for the passwords file
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            // parse(String) treats its argument as a URI, so the option value must be a path or
            // URI the parser can resolve.
            Document passwordsXMLDocument = docBuilder.parse(filename);
            Node passwordsXMLRootNode = passwordsXMLDocument.getDocumentElement();
            // importNode with deep true copies the whole tree into adminPageDocument, since a node
            // owned by another document cannot be appended directly.
            importedPasswordsXMLRootNode = adminPageDocument.importNode(passwordsXMLRootNode,true);
        }
        catch (Exception e)
        {
            // in case an error occurs while loading the users passwords
            errorMessage = e.getMessage();
        }

        // At most one of the two elements is added: the import is the last step of the try block,
        // so an exception leaves the imported node null. If the exception carries no message,
        // neither element is added.
        if(errorMessage != null) {
            Node errorElement = ProxyUtil.createXmlNode(adminPageDocument, "ERROR", errorMessage);
            adminNode.appendChild(errorElement);
        }
        if(importedPasswordsXMLRootNode != null) {
            adminNode.appendChild(importedPasswordsXMLRootNode);
        }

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
