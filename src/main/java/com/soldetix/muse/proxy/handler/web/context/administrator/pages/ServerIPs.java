/*
 * Shows the bind address IP patterns and applies an add, update, delete or reload action, read
 * from the "do" parameter, through the servers manager. Before any action, the current patterns
 * are joined with ";" while holding the list's lock, so that "reload" can set them again. The
 * manager's reply message becomes ERROR nodes split on "|" when it starts with "ERR: ", or else a
 * single MESSAGE node. getServersNode lists each pattern with its IPs, and SERVER_IP is resolved
 * from the Host header when the handler is bound to 0.0.0.0. The styled result is kept in
 * pageContent, which getPage returns as UTF-8 bytes.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.BindAddressPattern;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.nio.charset.Charset;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Administrator page listing and editing the bind address IP patterns.
 */
public class ServerIPs extends WebModuleAdministratorPage {
  private static String PAGE_STYLESHEET = "ProxyAdminServersDetails.xsl";

  /**
   * Null until constructPage has run.
   */
  private String pageContent = null;

    public ServerIPs(WebModuleAdministrator webModuleAdministrator, Request handledRequest) {
        super(webModuleAdministrator, handledRequest);
    }//end ServerIPs

  @Override
  public void constructPage() {
    String action = null;
    // Only the first "do" value is used; with no value, no action is taken.
    List<String> parameterValues = handledRequest.getParameter("do", true);
    if(parameterValues != null && ! parameterValues.isEmpty()) {
      action = parameterValues.get(0);
    }//end if(parameterValues != null)

    String message = null;
    String pattern = null;

    StringBuilder bindAddressesPatternsBuilder = new StringBuilder();
    Vector<BindAddressPattern> bindAddressesPatternsList = MuseProxy.getServersManager().getBindAddressesPatternsList();
    if(bindAddressesPatternsList != null) {
      // Locks the shared vector so the snapshot is not changed by the manager while it is being
      // joined.
      synchronized(bindAddressesPatternsList) {
        for(int i = 0; i < bindAddressesPatternsList.size(); i++) {
          BindAddressPattern currentBindAddressPattern = bindAddressesPatternsList.get(i);

          // Separator between patterns; patterns "A" and "B" give "A;B", and an empty list gives
          // "".
          if(i > 0) {
            bindAddressesPatternsBuilder.append(";");
          }//end if(i > 0)

          bindAddressesPatternsBuilder.append(currentBindAddressPattern.getPattern());
        }//end for(...)
      }//end synchronized(bindAddressesPatternsList)
    }//end if(bindAddressesPatternsList != null)

    String bindAddressesPatterns = bindAddressesPatternsBuilder.toString();

    // An unknown action leaves both message and pattern null, so the page only lists the patterns.
    if(action != null) {
      if(action.equals("add")) {
        parameterValues = handledRequest.getParameter("toAdd", true);
        if(parameterValues != null && ! parameterValues.isEmpty()) {
          pattern = parameterValues.get(0);
        }//end if(parameterValues != null)

        // pattern stays null when "toAdd" is missing and is passed to the manager as is.
        message = MuseProxy.getServersManager().addIPsPattern(pattern);
      }//end if(action.equals("add"))
      else {
        if(action.equals("update")) {
          String oldPattern = null;
          parameterValues = handledRequest.getParameter("toReplace", true);
          if(parameterValues != null && !parameterValues.isEmpty()) {
            oldPattern = parameterValues.get(0);
          }//end if(parameterValues != null)

          String newPattern = null;
          parameterValues = handledRequest.getParameter("replaceWith", true);
          if(parameterValues != null && !parameterValues.isEmpty()) {
            newPattern = parameterValues.get(0);
          }//end if(parameterValues != null)

          message = MuseProxy.getServersManager().updateIPsPattern(oldPattern, newPattern);
          // Stores the new pattern so getServersNode treats the updated entry as the one acted on.
          pattern = newPattern;
        }//end if(action.equals("update"))
        else {
          if(action.equals("delete")) {
            parameterValues = handledRequest.getParameter("toDelete", true);
            if(parameterValues != null && !parameterValues.isEmpty()) {
              pattern = parameterValues.get(0);
            }//end if(parameterValues != null)

            message = MuseProxy.getServersManager().removeIPsPattern(pattern);
          }//end if(action.equals("delete"))
          else {
            if(action.equals("reload")) {
              message = MuseProxy.getServersManager().setBindAddressesPatterns(bindAddressesPatterns);
              // Sets the snapshot taken above again; the joined string also serves as pattern, so
              // it contains every listed pattern.
              pattern = bindAddressesPatterns;
            }//end if(action.equals("reload"))
          }//end else
        }//end else
      }//end else
    }//end if (action != null)

    Element adminNode = adminPageDocument.getDocumentElement();
    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/servers"));

    adminNode.appendChild(getServersNode(adminPageDocument, message, pattern));
    if(message != null) {
        if(message.startsWith("ERR: ")) {
            // For example "ERR: x|ERR: y" gives two ERROR nodes, "x" and "y", each tagged with the
            // action.
            StringTokenizer messageTok = new StringTokenizer(message, "|");
            while(messageTok.hasMoreTokens()) {
              String newMessage = messageTok.nextToken();

              Node errorNode = ProxyUtil.createXmlNode(adminPageDocument, "ERROR", newMessage.substring("ERR: ".length()));
              ((Element)errorNode).setAttribute("action", action);
              adminNode.appendChild(errorNode);
            }//end while(messageTok.hasMoreTokens())
        }//end if(message.startsWith("ERR: "))
        else {
          Node messageNode = ProxyUtil.createXmlNode(adminPageDocument, "MESSAGE", message);
          ((Element)messageNode).setAttribute("action", action);
          adminNode.appendChild(messageNode);
        }//end else
    }//end if(message != null)


    WebContext parentWebContext = webModuleAdministrator.getParentWebContext();
    String serverIP = parentWebContext.getParentRequestHandler().getParentHandler().getServerIP();

    // With a wildcard bind, the address shown is resolved from the host the browser used.
    if("0.0.0.0".equals(serverIP)) {
        String host = handledRequest.getHeaderField("Host");

        // lastIndexOf strips the port from "host:port"; a colon at index 0 is not treated as a
        // port separator.
        int portLimiterIndex = host.lastIndexOf(":");
        if(portLimiterIndex > 0) {
            host = host.substring(0, portLimiterIndex);
        }//end if(portLimiterIndex > 0)

        try {
            serverIP = java.net.InetAddress.getByName(host).getHostAddress();
        }//end try
        catch(java.net.UnknownHostException uhe) {
            //keep the server IP as it is
        }//end catch
    }//end if("0.0.0.0".equals(serverIP))

    adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "SERVER_IP", serverIP));

    pageContent = webModuleAdministrator.applyStylesheetWithContext(
        adminPageDocument,
        PAGE_STYLESHEET,
        Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE
    );//end pageContent
  }//end constructPage

  @Override
  public byte[] getPage() {
    if(null == pageContent){
      return null;
    }//end if(null == pageContent)
    return pageContent.getBytes(Charset.forName("UTF-8"));
  }//end getPage

  /**
   * Builds a SERVERS element with one BIND_ADDRESS per pattern. When no patterns are set, it adds
   * a notice and the local IPs instead, and any Throwable returns the nodes built so far.
   */
  private org.w3c.dom.Node getServersNode(Document doc, String message, String pattern) {
    org.w3c.dom.Node servers = doc.createElement("SERVERS");

    try {

      Vector<BindAddressPattern> bindAddressesPatternsList = MuseProxy.getServersManager().getBindAddressesPatternsList();

      if(bindAddressesPatternsList == null || bindAddressesPatternsList.size() == 0) {
        servers.appendChild(ProxyUtil.createXmlNode(doc, "MESSAGE", "No IP(s) patterns were set. " + Constants.getProperty("PRODUCT_NAME") + " is listening on all IP(s)."));

        // With no patterns the proxy listens on all IPs, so all local addresses go into one
        // BIND_ADDRESS node.
        Vector<String> tempBindAddresses = MuseProxyServerUtils.getLocalIPAddresses(true);

        org.w3c.dom.Node patternNode = doc.createElement("BIND_ADDRESS");

        for(int j = 0; j < tempBindAddresses.size(); j++) {
           patternNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", tempBindAddresses.get(j)));

        }//end for(int j = 0; j < tempBindAddresses.size(); j++)

        servers.appendChild(patternNode);
      }//end (bindAddressesPatternsList == null || bindAddressesPatternsList.size() == 0)

      for(int i = 0; i < bindAddressesPatternsList.size(); i++) {
          BindAddressPattern currentPattern = bindAddressesPatternsList.get(i);
          org.w3c.dom.Node patternNode= doc.createElement("BIND_ADDRESS");
          Vector<String> IPs = currentPattern. getIPs();

          patternNode.appendChild(ProxyUtil.createXmlNode(doc, "PATTERN", currentPattern. getPattern()));

          // A substring test, so one pattern matches when it appears anywhere in the joined reload
          // string or equals the pattern just acted on.
          if(pattern != null && pattern.indexOf(currentPattern. getPattern()) != -1) {
            for(int j = 0; j < IPs. size(); j++) {
              String ip = IPs.get(j);
              // For a matching pattern, IPs that appear in the manager's message text are left out
              // of the list.
              if(message == null || (message != null && message.indexOf(ip) == -1)) {
                patternNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", IPs. get(j)));
              }//end if(...)
            }//end for(int j = 0; j < IPs. size(); j++)
          }//end if(pattern != null && pattern.indexOf(currentPattern. getPattern()) != -1)
          else {
            // Patterns the action did not touch list all of their IPs.
            for(int j = 0; j < IPs. size(); j++) {
              patternNode.appendChild(ProxyUtil.createXmlNode(doc, "IP", IPs. get(j)));
            }//end for(int j = 0; j < IPs. size(); j++)
          }//end else

          servers.appendChild(patternNode);
      }//end for(...)
    }//end try
    catch(Throwable t) {
       //ignore errors and return the nodes built so far
    }//end catch(Throwable t)

    return servers;
  }//end getServersNode
}//end class ServerIPs
