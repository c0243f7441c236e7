/*
 * Builds a self-test page for the rewriting proxy. constructPage calls the proxy's own non-secure
 * port with rewriting keywords that point at a fixed test host, following one redirect by hand
 * while carrying its cookie. It then cuts the section between the start and end markers out of the
 * fetched body and inserts it just after the first <head> of the stylesheet-rendered admin page.
 * If a marker is missing, a 404 error is written straight to the client through the supplied reply
 * and no page text is kept. An IOException instead renders a CONNECTION_FAILED node through the
 * stylesheet.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.HttpError;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.w3c.dom.Element;

public class RewritingProxyTests extends WebModuleAdministratorPage {
    private static String PAGE_STYLESHEET = "tests" + File.separator + "ProxyAdminRWPTests.xsl";
    /**
     * Reply supplied by the caller; it is filled in and written only on the 404 path.
     */
    private Reply reply = null;
    private String pageContent = null;

    public RewritingProxyTests(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply) {
        super(webModuleAdministrator, handledRequest);
        this.reply = reply;
    }

    @Override
    public void constructPage() {
        Element adminNode = adminPageDocument.getDocumentElement();
        String stringContent = "";
        HttpError error = null;
        String tmpTargetHost = "www.proxytest.example";
        // The Host header's port is replaced by the PORT option: "admin.local:8443" becomes
        // "admin.local:<PORT>". Without the header, "localhost" is used as the host.
        String currentServerDomainPort = handledRequest.getHeaderField("Host");
        String nonSecureServerDomainPort = currentServerDomainPort;
        if (currentServerDomainPort != null) {
            String currentServerDomain = currentServerDomainPort;
            int portIndex = currentServerDomainPort.indexOf(":");
            if (portIndex != -1) {
                currentServerDomain = currentServerDomainPort.substring(0, portIndex);
            }

            nonSecureServerDomainPort = currentServerDomain + ":" + MuseProxy.getOptions().getString("PORT");
        } else {
            nonSecureServerDomainPort = "localhost:" + MuseProxy.getOptions().getString("PORT");
        }

        // Fetch a page through this proxy's own rewriting and embed its marked section into the test page.
        String urlString = new StringBuilder().append("http://").append(nonSecureServerDomainPort).append("/?")
                .append(Constants.getProperty("MUSE_PROTOCOL_KEYWORD")).append("=").append("http").append("&")
                .append(Constants.getProperty("MUSE_HOST_KEYWORD")).append("=").append(tmpTargetHost).append("&")
                .append(Constants.getProperty("NAVIGATION_MANAGER_MODE")).append("=*&")
                .append(Constants.getProperty("MUSE_PATH_KEYWORD")).append("=%2F").toString();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Automatic redirects are off so the first response's Location and Set-Cookie headers
            // can be read before the second request, which does follow redirects.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT)");
            InputStream inputStream = connection.getInputStream();
            String redirectURL = connection.getHeaderField("Location");
            if (redirectURL != null && redirectURL.length() > 0) {
                // HttpURLConnection.getHeaderField returns only the last value of a repeated
                // header, so only one cookie is carried over.
                String mnmCookie = connection.getHeaderField("Set-Cookie");
                connection.disconnect();
                url = new URL(redirectURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT)");
                if (mnmCookie != null && mnmCookie.length() > 0) {
                    // Keeps only the name=value part before the first "; ", so "ID=x; Path=/" is
                    // sent as "ID=x".
                    int mnmCookieEnd = mnmCookie.indexOf("; ");
                    if (mnmCookieEnd > -1) {
                        mnmCookie = mnmCookie.substring(0, mnmCookieEnd);
                    }
                    connection.setRequestProperty("Cookie", mnmCookie);
                }
                inputStream = connection.getInputStream();
            }
            // The body is decoded with the default encoding whatever charset the response
            // declares, then read in 8192-char chunks.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,
                    MuseProxyUtils.DEFAULT_ENCODING));
            StringBuilder text = new StringBuilder();

            char[] tmp = new char[8192];
            int n = -1;
            while ((n = bufferedReader.read(tmp)) != -1) {
                text.append(tmp, 0, n);
            }
            bufferedReader.close();

            // Uses the first start marker and the last end marker. If either is missing, the
            // result is a 404 that names this request's path, not the fetched URL.
            int start = text.indexOf("<!-- Rewriting Proxy Start -->");
            if (start == -1) {
                error = new HttpError(webModuleAdministrator.getParentWebContext().getParentRequestHandler()
                        .getParentHandler().getId(), 404, "Resource not found: \"" + handledRequest.getPath()
                        + "\".", webModuleAdministrator.getErrorStylesheetLocation());
            } else {
                int end = text.lastIndexOf("<!-- Rewriting Proxy End -->");
                if (end == -1) {
                    error = new HttpError(webModuleAdministrator.getParentWebContext().getParentRequestHandler()
                            .getParentHandler().getId(), 404, "Resource not found: \"" + handledRequest.getPath()
                            + "\".", webModuleAdministrator.getErrorStylesheetLocation());
                } else {
                    // The end marker is kept. The tail is deleted before the head so that the
                    // start index is still valid for the second delete.
                    end += "<!-- Rewriting Proxy End -->".length();
                    text.delete(end, text.length());
                    text.delete(0, start);
                    // Version data and REWRITING_HOST are added only on this success path; the
                    // connection-failure page is rendered without them.
                    addVersionsToAdminNode(adminPageDocument, adminNode);
                    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "REWRITING_HOST",
                            nonSecureServerDomainPort));
                    String xslString = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument,
                            PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
                    // The fetched section goes right after the first "<head>". If there is no
                    // "<head>", it is put in front of the whole rendered page.
                    int index = MuseProxyServerUtils.indexOf(xslString, "<head>", 0, true);
                    if (index != -1) {
                        index += "<head>".length();
                        stringContent = xslString.substring(0, index) + text.toString() + xslString.substring(index);
                    } else {
                        stringContent = text.toString() + xslString;
                    }
                }
            }
        } catch (IOException ioe) {
            // Reached when the connection or the read throws IOException. The page then shows both
            // the proxy URL tried and the target it was meant to reach.
            Element errorNode = adminPageDocument.createElement("CONNECTION_FAILED");
            errorNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "URL", urlString));
            errorNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "TARGET", "http://" + tmpTargetHost + "/"));
            adminNode.appendChild(errorNode);
            stringContent = webModuleAdministrator.applyStylesheetWithContext(adminPageDocument, PAGE_STYLESHEET,
                    Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);
        }
        // The error reply is sent here, so pageContent is left null and getPage returns null for
        // this case.
        if (error != null) {
            error.initHttpErrorReply();
            stringContent = error.getContent();
            // getBytes() uses the platform default charset, unlike getPage. Content-length is
            // computed from these same bytes so the header matches the body.
            byte[] buf = stringContent.getBytes();
            int contentLength = buf.length;
            this.reply.setStatusLine(error.getReply().getStatusLine());
            this.reply.setHeaderField("Content-type", "text/html");
            this.reply.setHeaderField("Content-length", Integer.toString(contentLength));
            this.reply.setHeaderField("Proxy-Connection", "close");
            Boolean serverTokensEnabled = (Boolean) MuseProxy.getOptions().get("SERVER_TOKENS_ENABLED");
            String serverTokens = MuseProxy.getOptions().getString("SERVER_TOKENS");
            // The Server header is sent only when the option is enabled and a token string is
            // configured.
            if ((serverTokensEnabled != null) && (serverTokensEnabled.booleanValue()) && (serverTokens != null)) {
                reply.setHeaderField("Server", serverTokens);
            }
            this.reply.setContent(new ByteArrayInputStream(buf));
            // The id is used only as a log prefix and stays empty when there is no parent handler.
            // In that case the getClient call below throws, and the catch logs it.
            String parentHandlerId = "";
            if (this.webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler() != null) {
                parentHandlerId = this.webModuleAdministrator.getParentWebContext().getParentRequestHandler()
                        .getParentHandler().getId();
            }
            try {
                Client client = this.webModuleAdministrator.getParentWebContext().getParentRequestHandler()
                        .getParentHandler().getClient();
                // The reply is logged only when the logging level has the DEBUG bit set.
                if ((MuseProxy.getLog() != null) && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG)) {
                    MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandlerId + "] WROTE REPLY: " + this.reply.toString());
                }
                // Headers are written first, then exactly contentLength bytes of the body are
                // copied to the client's stream. Any failure is logged, not rethrown.
                client.write(this.reply);
                this.webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler()
                        .copy(this.reply.getContent(), client.getOutputStream(), contentLength, false);
            } catch (Exception ex) {
                MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(ex));
            }
            this.pageContent = null;
        } else {
            this.pageContent = stringContent;
        }
    }

    @Override
    public byte[] getPage() {
        if (this.pageContent == null) {
            return null;
        }
        return this.pageContent.getBytes(Charset.forName("UTF-8"));
    }
}
