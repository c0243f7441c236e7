/*
 * Builds the administrator page for the SSO authentication settings of the servlet engine context
 * "sso2". constructPage finds that context's resource base through reflective calls on
 * ServletEngineUtil. With raw=true in the request, it copies the security context XML file byte
 * for byte into a buffer; otherwise it embeds the parsed file in the admin page document and
 * renders that document with the page stylesheet. getPage is meant to be called after
 * constructPage and returns the raw bytes when they were captured, otherwise the rendered page.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.ICEXmlUtil;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SSOAuth extends WebModuleAdministratorPage {

    /**
     * Stylesheet that turns the assembled admin document into the returned page; the raw path does
     * not use it.
     */
    private static String PAGE_STYLESHEET = "ProxyAdminSSOAuth.xsl";

    /**
     * Location of the security context file, resolved relative to the directory named by the
     * context's resource base.
     */
    private static final String SECURITY_CONTEXT = "WEB-INF/classes/securityContext.xml";
    /**
     * Identifier passed to getResourceBase to find the directory that holds the security context
     * file.
     */
    private static final String CONTEXT_ID = "sso2";

    /**
     * Kept only to set the Content-Type header when the raw XML is sent instead of the rendered
     * page.
     */
    private Reply reply = null;
    /**
     * Rendered page; it stays null when constructPage returns early on the raw path.
     */
    private String pageContent = null;
    // the output that will be written back to the client
    private ByteArrayOutputStream baos = null;

    public SSOAuth(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply) {
        super(webModuleAdministrator, handledRequest);
        this.reply = reply;
    }

    public void constructPage() {
        boolean raw = false;

        Element adminNode = adminPageDocument.getDocumentElement();

        // The tab marker is added first, so the normal rendering and the error rendering both
        // highlight the SSO tab.
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/SSOAuth"));

        // The option is parsed with Boolean.valueOf, so only a case-insensitive "true" enables
        // this section; otherwise the page is rendered with just the active tab.
        if(Boolean.valueOf(MuseProxy.getOptions().getString("SERVLET_ENGINE_ENABLED"))) {

            // indicates that the servlet engine is enabled
            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SERVLET_ENGINE_ENABLED", "true"));

            try {
                // ServletEngineUtil is reached through reflection, so any failure to load or
                // invoke it lands in the Throwable handler below and is shown on the page as an
                // error.
                String base = (String) Class.forName("com.soldetix.muse.proxy.core.ServletEngineUtil").
                    getMethod("getResourceBase", new Class[]{String.class}).invoke(null, new Object[]{ CONTEXT_ID });


                // Only the first raw value counts; an absent parameter or any value other than
                // "true" keeps the rendered mode.
                List<String> parameterValues = handledRequest.getParameter("raw", true);
                if(parameterValues != null && !parameterValues.isEmpty()){
                    raw = Boolean.valueOf(parameterValues.get(0));
                }

                // A null base adds nothing, so the page renders without a SECURITY_CONTEXT
                // element.
                if(base != null) {
                    if(raw) {

                        // Raw mode returns the file itself, so the header is switched to XML
                        // before the bytes are read.
                        reply.setHeaderField("Content-Type", "application/xml");

                        InputStream is = null;
                        try {
                            // get the SSOAuth security context file
                            File f = new File(URLDecoder.decode(new URL(base).getFile(), "UTF-8"), SECURITY_CONTEXT);
                            is = new FileInputStream(f);

                            // The buffer is created only after the file has opened, so an open
                            // failure leaves baos null, and getPage then returns null because
                            // pageContent is never set.
                            baos = new ByteArrayOutputStream();

                            byte[] buf = new byte[8192];
                            int n = -1;
                            while ((n = is.read(buf)) != -1) {
                              baos.write(buf, 0, n);
                            }
                        } catch (Exception ex) {
                            MuseProxy.log(ICELog.ERROR, SSOAuth.this,
                                    "Exception while accessing SSOAuth security context file: "+ MuseProxyServerUtils.getStackTrace(ex));
                            // Both exits from raw mode skip the stylesheet step at the end of the
                            // method.
                            return;
                        } finally {
                            if(is != null){
                                is.close();
                            }
                        }

                        return;
                    }

                    // The file part of the base URL is URL-decoded, which turns %20 into a space
                    // and also turns a plus sign into a space, and is then used as the parent
                    // directory, the same derivation as the raw branch.
                    Document d = ICEXmlUtil.createXmlDocument(new File(URLDecoder.decode(new URL(base).getFile(), "UTF-8"), SECURITY_CONTEXT), false);


                    Element root = d.getDocumentElement();

                    if (root != null) {
                        // The root is deep-copied into the admin document because a node owned by
                        // another document cannot be appended directly.
                        Node beans = adminPageDocument.importNode(root, true);

                        Element sec = adminPageDocument.createElement("SECURITY_CONTEXT");
                        sec.appendChild(beans);

                        adminNode.appendChild(sec);

                        // The token is added only when the file has a root element, and a null
                        // token is left out.
                        String rwpToken = (String) Class.forName("com.soldetix.muse.proxy.core.ServletEngineUtil").
                            getMethod("getAuthToken").invoke(null);
                        if (rwpToken != null) {
                            adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "RWP_TOKEN", rwpToken));
                        }
                    }
                }
            } catch (Throwable t) {
                MuseProxy.log(ICELog.ERROR, SSOAuth.this,
                        "Exception while accessing SSOAuth security context file: "+ MuseProxyServerUtils.getStackTrace(t));

                // On any failure the error text, including the stack trace, is embedded in the
                // page so the stylesheet can display it.
                Element sec = adminPageDocument.createElement("SECURITY_CONTEXT");
                sec.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ERROR", "Exception while accessing SSOAuth security context file: "
                        +MuseProxyServerUtils.getStackTrace(t)));

                adminNode.appendChild(sec);
            }
        }

        pageContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET,
                                                                              Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

    }


    /**
     * Raw bytes take priority over the rendered page, and the rendered string is encoded as UTF-8.
     */
    public byte[] getPage(){
        if(baos != null) {
            return baos.toByteArray();
        } else {
            if(pageContent == null){
                return null;
            } else{
                return pageContent.getBytes(Charset.forName("UTF-8"));
            }
        }
    }


    /**
     * Standalone check that prints the URL-decoded file part of a sample file URL, the same
     * conversion constructPage applies to the resource base.
     */
    public static void main(String[] args) {
        try {
            System.out.println(URLDecoder.decode(new URL("file:D:\\Program%20Files\\s.xml").getFile(),"UTF-8"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
}
