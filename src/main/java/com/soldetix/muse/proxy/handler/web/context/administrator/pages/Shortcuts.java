package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.handler.web.ApplicationsRefresher;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.handler.web.context.application.WebContextApplication;

import java.nio.charset.Charset;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Constructs administration panel page for MUSE Proxy shortcuts.
 */
public class Shortcuts extends WebModuleAdministratorPage
{
    /**
     * Resource file used for constructing the page.
     */
    private static String PAGE_STYLESHEET="ProxyAdminShortcuts.xsl";
    
    /**
     * Page content.
     */
    private String pageContent = null;
    
    /**
     * Constructor
     * @param webModuleAdministrator the parent web module administrator from where we get the necessary information for building up the page.
     */
    public Shortcuts( WebModuleAdministrator webModuleAdministrator )
    {
        // No request is passed, so this page cannot read request parameters.
        super( webModuleAdministrator, null );
    }

    /**
     * Constructs the page.
     */
    @Override
    public void constructPage()
    {
        // add the main administrator node that will contain all the administration elements.
        Element adminNode = adminPageDocument.getDocumentElement();

        // add to the administration XML the name of the tab, this is needed for highlighting the active tab button
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/Shortcuts"));

        // One APPLICATION_ID element is added per registered application context; their order
        // follows the map's key iteration order.
        ApplicationsRefresher appRef = ApplicationsRefresher.getInstance();

        //get the application contexts for all applications
        Map<String, WebContextApplication> wcaMap = appRef.getApplications().getApplicationContexts();

        //loop through all the application contexts and create the XML file that has application identifiers
        for (String applicationIdentifier :wcaMap.keySet()) {
            // With no applications the page is built with no APPLICATION_ID elements.
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "APPLICATION_ID", applicationIdentifier));
        }

        // now apply the XSL file
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPage()
    {
        if (pageContent == null)
        {
            // return null if the page content is not constructed
            return null;
        }
        else
        {
            return pageContent.getBytes(Charset.forName("UTF-8"));
        }

    }
}
