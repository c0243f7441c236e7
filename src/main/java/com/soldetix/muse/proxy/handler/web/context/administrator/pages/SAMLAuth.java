/*
 * Renders the SAML authentication admin tab through its stylesheet. The XML document gets the
 * active tab and, when the servlet engine option reads as true, a SERVLET_ENGINE_ENABLED flag.
 * getPage returns the rendered text as UTF-8 bytes, or null before constructPage has run.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;

import org.w3c.dom.Element;

public class SAMLAuth extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "ProxyAdminSAMLAuth.xsl";
    private String pageContent = null;

    /**
     * Passes a null request; this page reads nothing from one.
     */
    public SAMLAuth(WebModuleAdministrator webModuleAdministrator) {
        super(webModuleAdministrator, null);
    }

    @Override
    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/SAMLAuth"));
        // Boolean.valueOf is true only for "true" in any letter case, and a null option gives
        // false. When false, the element is left out entirely rather than set to "false".
        if (Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED")))
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SERVLET_ENGINE_ENABLED", "true"));
        this.pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET,
                Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    @Override
    public byte[] getPage() {
        if (this.pageContent == null) {
            return null;
        }
        return this.pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
