/*
 * Shows Java runtime information on the administrator's advanced pages and can request a garbage
 * collection. constructPage runs the optional gc action first. It then adds a VM element with
 * memory figures and system properties, and renders the document through its stylesheet into
 * pageContent for getPage.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;

import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * VirtualMachine page.
 */

public class VirtualMachine extends WebModuleAdministratorPage {

    private static String PAGE_STYLESHEET = "ProxyAdminVM.xsl";
    private String pageContent = null;

    public VirtualMachine(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }

    public void constructPage() {
        //----------------------------------------------------------------------
        // use the already created document in the initialize method
        //----------------------------------------------------------------------
        Element adminNode = adminPageDocument.getDocumentElement();

        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/advanced/VM"));

        //----------------------------------------------------------------------
        // process the request's parameters (if exists)
        //----------------------------------------------------------------------
        String action = null;
        List<String> actionValues = handledRequest.getParameter("action", true);
        if (actionValues != null && actionValues.isEmpty() == false) action = actionValues.get(0);

        // System.gc only requests a collection; OPERATION_SUCCESS true is added whenever the
        // action is gc, whatever was freed. Running it before vm means the memory figures are read
        // afterwards.
        if(action != null && action.equals("gc")) {
            System.gc();
            Element operationSuccess = adminPageDocument.createElement("OPERATION_SUCCESS");
            operationSuccess.appendChild(adminPageDocument.createTextNode("true"));
            adminNode.appendChild(operationSuccess);
        }

        adminNode.appendChild(vm(adminPageDocument));

        //----------------------------------------------------------------------
        // keep page content's string
        //----------------------------------------------------------------------
        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
    }

    public byte[] getPage() {
        if (pageContent == null) return null;
        return pageContent.getBytes(Charset.forName("UTF-8"));
    }

    private Node vm(Document doc) {
        Element property;
        Node vmNode = doc.createElement("VM");

        Node runtimeNode = doc.createElement("RUNTIME");

        Runtime rt = Runtime.getRuntime();
        runtimeNode.appendChild(ProxyUtil.createXmlNode(doc, "freeMemory", String.valueOf(rt.freeMemory())));
        runtimeNode.appendChild(ProxyUtil.createXmlNode(doc, "totalMemory", String.valueOf(rt.totalMemory())));
        // Used memory is total minus free, in bytes: for example, 256 MB total with 100 MB free
        // reports 156 MB.
        runtimeNode.appendChild(ProxyUtil.createXmlNode(doc, "usedMemory", String.valueOf(rt.totalMemory() - rt.freeMemory())));
        vmNode.appendChild(runtimeNode);

        // MUSE_HOME is always emitted first as its own PROPERTY and then skipped in the loop, so
        // it does not appear twice.
        property = (Element) ProxyUtil.createXmlNode(doc, "PROPERTY", System.getProperty("MUSE_HOME"));
        property.setAttribute("id", "MUSE_HOME");
        vmNode.appendChild(property);

        Properties properties = System.getProperties();
        // Keys come in the enumeration order of the underlying Hashtable, not sorted.
        for(Enumeration e = properties.keys(); e.hasMoreElements();) {
            // A key or value that is not a String fails its cast, and the empty catch drops just
            // that entry.
            try {
                String key = (String)e.nextElement();
                // USE_HOME, ICE_HOME and MODULES_HOME are skipped as well and so never appear on
                // the page.
                if(key.equals("MUSE_HOME") || key.equals("USE_HOME") || key.equals("ICE_HOME") || key.equals("MODULES_HOME")) continue;
                String value = (String)properties.get(key);
                property = (Element) ProxyUtil.createXmlNode(doc, "PROPERTY", value);
                property.setAttribute("id", key);
                vmNode.appendChild(property);
            } catch (Exception e1) {}
        }

        return vmNode;
    }

}
