/*
 * Tests the rewriting proxy by asking this proxy, on its own non-secure port, for a fixed outside
 * host, then placing the marked block of the returned page into the admin stylesheet output.
 * constructPage works out a local host and port from the Host header and makes the request. It
 * handles the first redirect by hand, carrying the cookie's name=value pair, and then cuts the
 * text between the start and end markers. If a marker is missing it writes a 404 reply straight to
 * the client and leaves pageContent null. On an IOException it renders a CONNECTION_FAILED node
 * instead, and getPage must only be read after constructPage.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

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

/**
 * This page test the <i>Rewriting Proxy</i> component functionality.<br>
 */
public class RewritingProxyTests extends WebModuleAdministratorPage {
  /**
   * Built with the platform separator, and applied both when the test succeeds and when the
   * connection fails.
   */
  private static String PAGE_STYLESHEET = "tests"+File.separator+"ProxyAdminRWPTests.xsl";

  /**
   * Used only on the marker-missing path, where the 404 reply is filled in and written to the
   * client by this page itself.
   */
  private Reply reply = null;

  /**
   * Holds the styled HTML, or null after a 404 reply has been written, so getPage then returns
   * null.
   */
  private String pageContent = null;

  public RewritingProxyTests(WebModuleAdministrator webModuleAdministrator, Request handledRequest, Reply reply) {
    super(webModuleAdministrator, handledRequest);
    this.reply = reply;
  }//end constructor

  @Override
  public void constructPage() {
    // The admin document's root, which receives the version, REWRITING_HOST or CONNECTION_FAILED
    // nodes.
    Element adminNode = (Element)adminPageDocument.getDocumentElement();

    String stringContent = "";
    HttpError error = null;

    String tmpTargetHost = "www.google.com";
    //try to get the host name
    String currentServerDomainPort = handledRequest.getHeaderField("Host");
    String nonSecureServerDomainPort = currentServerDomainPort;

    if(currentServerDomainPort != null) {
      String currentServerDomain = currentServerDomainPort;
      // For example "localhost:8443" gives index 9 and domain "localhost"; the secure port is then
      // replaced by the PORT option, such as "localhost:9797".
      int portIndex = currentServerDomainPort.indexOf(":");

      if(portIndex != -1) {
        currentServerDomain = currentServerDomainPort.substring(0, portIndex);
      }//end if(portIndex != -1)

      //the host name must designate this machine, otherwise use localhost
      if(!isLocalHost(currentServerDomain)) {
        // Also reached when the name cannot be resolved, so the test request is always sent to
        // this machine.
        currentServerDomain = "localhost";
      }//end if(!isLocalHost(currentServerDomain))

      //use the non-secure port
      nonSecureServerDomainPort = currentServerDomain + ":" + MuseProxy.getOptions().getString("PORT");
    }
    else {
      nonSecureServerDomainPort = "localhost:" + MuseProxy.getOptions().getString("PORT");
    }//end if(currentServerDomainPort != null)

    // Asks the proxy for protocol http, the target host, navigation mode "*" and path "%2F", the
    // encoded "/".
    String urlString = "http://" + nonSecureServerDomainPort + "/?" +
      Constants.getProperty("MUSE_PROTOCOL_KEYWORD") + "=" + "http" + "&" +
      Constants.getProperty("MUSE_HOST_KEYWORD") + "=" + tmpTargetHost + "&" +
      Constants.getProperty("NAVIGATION_MANAGER_MODE") + "=*&" +
      Constants.getProperty("MUSE_PATH_KEYWORD") + "=%2F";

    try {
      URL url = new URL(urlString);

      java.net.HttpURLConnection connection = (java.net.HttpURLConnection)url.openConnection();
      // Automatic redirects are turned off so the first response's Location and Set-Cookie headers
      // can be read before following.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT)");

      // For an HTTP error status this throws an IOException, which ends in the CONNECTION_FAILED
      // branch.
      InputStream inputStream = connection.getInputStream();

      String redirectURL = connection.getHeaderField("Location");
      if(redirectURL != null && redirectURL.length() > 0) {
        String mnmCookie = connection.getHeaderField("Set-Cookie");

        connection.disconnect();
        url = new URL(redirectURL);
        connection = (HttpURLConnection)url.openConnection();
        // Only the first redirect is handled by hand; this second connection follows any further
        // ones itself.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT)");

        if(mnmCookie != null && mnmCookie.length() > 0) {
          //keep only the name=value pair of the cookie, without its attributes
          int mnmCookieEnd = mnmCookie.indexOf("; ");
          if(mnmCookieEnd > -1) {
            // For example "ID=abc; Path=/" becomes "ID=abc".
            mnmCookie = mnmCookie.substring(0, mnmCookieEnd);
          }//end if(mnmCookieEnd > -1)

          connection.setRequestProperty("Cookie", mnmCookie);
        }//end if(mnmCookie != null && mnmCookie.length() > 0)

        inputStream = connection.getInputStream();
      }//end if(redirectURL != null && redirectURL.length() > 0)

      //read the web page
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, MuseProxyUtils.DEFAULT_ENCODING));
      StringBuilder text = new StringBuilder();

      char[] tmp = new char[8192];
      int n = -1;
      while ((n = bufferedReader.read(tmp)) != -1) {
        text.append(tmp, 0, n);
      }//end while((n = bufferedReader.read(tmp)) != -1)
      bufferedReader.close();
      // end read the web page

      int start = text.indexOf("<!-- Rewriting Proxy Start -->");
      // Without the start marker there is nothing to embed, so a 404 reply is prepared.
      if(start == -1) {
        error = new HttpError(//the default error that should be displayed
            webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler().getId(),
            404,
            "Resource not found: \""+handledRequest.getPath()+"\".",
            webModuleAdministrator.getErrorStylesheetLocation()
        );//end error
      }//end if(start == -1)
      else {
        // lastIndexOf makes the kept block run from the first start marker to the last end marker.
        int end = text.lastIndexOf("<!-- Rewriting Proxy End -->");

        if(end == -1) {
          error = new HttpError(//the default error that should be displayed
              webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler().getId(),
              404,
              "Resource not found: \""+handledRequest.getPath()+"\".",
              webModuleAdministrator.getErrorStylesheetLocation()
          );//end error
        }//end if(end == -1)
        else {
          // Moves past the 28-char marker so it stays in the block; a marker at 500 gives end 528.
          end += ("<!-- Rewriting Proxy End -->").length();

          //remove the end
          text.delete(end, text.length());

          //remove the start
          text.delete(0, start);

          addVersionsToAdminNode(adminPageDocument, adminNode);
          // Tells the stylesheet which host:port the test used.
          adminNode.appendChild(ProxyUtil.createXmlNode(
              adminPageDocument,
              "REWRITING_HOST",
              nonSecureServerDomainPort
          )); //end ProxyUtil.createXmlNode

          String xslString = webModuleAdministrator.applyStylesheetWithContext(
              adminPageDocument,
              PAGE_STYLESHEET,
              Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE
          );//end String xslString
          // The extracted block goes right after the first head tag; without one it is put in
          // front of the whole output.
          int index = MuseProxyServerUtils.indexOf(xslString, "<head>", 0 ,true);
          if(index != -1) {
              index += "<head>".length();
              stringContent = xslString.substring(0, index) + text.toString() + xslString.substring(index);
          }//end if
          else {
              stringContent = text.toString() + xslString;
          }//end else
        }//end else
      }//end else
    }//end try{ ... }
    catch(IOException ioe) {
      //build an error element
      Element errorNode = adminPageDocument.createElement("CONNECTION_FAILED");
      // URL and TARGET let the stylesheet show both the proxy request and the host it was meant to
      // reach.
      errorNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "URL", urlString));
      errorNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "TARGET", "http://" + tmpTargetHost + "/"));
      adminNode.appendChild(errorNode);

      //apply the stylesheet
      stringContent = webModuleAdministrator.applyStylesheetWithContext(
          adminPageDocument,
          PAGE_STYLESHEET,
          Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE
      )
      ;//end stringContent
    }//end catch(IOException ioe)

    // This page writes the error reply itself instead of handing content back through getPage.
    if(error != null) {
      error.initHttpErrorReply();

      stringContent = error.getContent();
      // The length header is taken from these same bytes, so it matches the body sent below.
      byte[] buf = stringContent.getBytes();
      int contentLength = buf.length;

      reply.setStatusLine(error.getReply().getStatusLine());

      reply.setHeaderField("Content-type", "text/html");
      reply.setHeaderField("Content-length", Integer.toString(contentLength));
      reply.setHeaderField("Proxy-Connection", "close");
      reply.setHeaderField("Server", Constants.getProperty("PRODUCT_ID")+"/"+MuseProxy.getVersion());
      reply.setContent(new ByteArrayInputStream(buf));

      String parentHandlerId = "";
      // The id is only used as a log prefix and stays empty when there is no parent handler.
      if(webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler() != null) {
         parentHandlerId = webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler().getId();
      }//end if(webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler() != null)
      try {
        Client client = webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler().getClient();

        // Bit 8 of the logging level switches on the logging of each written reply.
        if(MuseProxy.getLog() != null && (MuseProxy.getLog().getLoggingLevel() & 8) == 8) {
          MuseProxy.log(8, this, "[connection.id=" + parentHandlerId + "] " + "WROTE REPLY: " + reply.toString());
        }//end if(...)

        client.write(reply);

        // After the headers, copies exactly contentLength bytes of the reply content to the
        // client's output stream.
        webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler().copy(reply.getContent(), client. getOutputStream(), contentLength, false);
      }//end try { ... }
      catch (Exception ex) {
        // Failures while writing are only logged at level 1; constructPage still finishes
        // normally.
        MuseProxy.log(1, this, "[connection.id="+parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(ex));
      }//end catch (Exception ex)

      pageContent = null;
    }//end if(error != null)
    else {
      pageContent = stringContent;
    }//end else
  }//end constructPage

  @Override
  public byte[] getPage() {
    if(null == pageContent){
      return null;
    }//end if(null == pageContent)
    return pageContent.getBytes(Charset.forName("UTF-8"));
  }//end getPage

  /**
   * True for loopback or wildcard addresses, or for an address bound to one of this machine's
   * interfaces. A failed lookup or interface query is an IOException and gives false.
   */
  private static boolean isLocalHost(String host) {
    try {
      java.net.InetAddress address = java.net.InetAddress.getByName(host);
      return address.isLoopbackAddress() || address.isAnyLocalAddress() || java.net.NetworkInterface.getByInetAddress(address) != null;
    }//end try
    catch(IOException e) {
      return false;
    }//end catch(IOException e)
  }//end isLocalHost
}//end class RewritingProxyTests
