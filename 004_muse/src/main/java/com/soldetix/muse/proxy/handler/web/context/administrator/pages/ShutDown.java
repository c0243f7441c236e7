/*
 * Builds the administrator shutdown page, writes it straight to the requesting client instead of
 * returning it, and then stops all proxy servers from a background thread. The constructor keeps
 * the Reply to fill. constructPage adds the active tab and a SHUTDOWN message to the admin
 * document, renders it with the shutdown stylesheet, sets the status line and headers, and sends
 * the reply through the client of the parent handler.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.Client;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.ProxyUtil;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.administrator.WebModuleAdministrator;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Node;

public class ShutDown extends WebModuleAdministratorPage {

   private static String PAGE_STYLESHEET = "ProxyAdminShutdown.xsl";
   private Reply reply = null;
   
   public ShutDown(WebModuleAdministrator webModuleAdministrator, Reply reply) {
      super(webModuleAdministrator, null);
      this.reply = reply;
   }

   @Override
   public void constructPage() {
      Node adminNode = adminPageDocument.getDocumentElement();

      adminNode.appendChild(
            ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/shutdown"));

      Node shutdown = adminPageDocument.createElement("SHUTDOWN");
      adminNode.appendChild(shutdown);

      shutdown.appendChild(
            ProxyUtil.createXmlNode(adminPageDocument, "message", "Shutting down..."));

      String stringContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument,
            PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);      
      
      // Content-length is the byte count of this default-charset encoding, and the same buf backs
      // the reply stream, so the header and the body agree.
      byte[] buf = stringContent.getBytes();
      int contentLength = buf.length;

      reply.setStatusLine("HTTP/1.0 200 Ok");
      reply.setHeaderField("Content-type", "text/html");
      reply.setHeaderField("Content-length", Integer.toString(contentLength));

      reply.setContent(new ByteArrayInputStream(buf));
      
      // The handler is reached through the parent context, its request handler and that handler's
      // parent; if any link is null, parentHandler stays null and the logged connection id is an
      // empty string.
      Handler parentHandler = null;
      String parentHandlerId = "";
      if (webModuleAdministrator.getParentWebContext() != null &&
          webModuleAdministrator.getParentWebContext().getParentRequestHandler() != null && 
          (parentHandler = webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler()) != null) {
         parentHandlerId = parentHandler.getId();
      } 
      
      // Any exception while writing is logged at level 1 with its stack trace, and the shutdown
      // below still starts.
      try {
         Client client = parentHandler.getClient();

         // Level 8 is tested as a bit in the logging level mask, so the reply text is built only
         // when that bit is set.
         if (MuseProxy.getLog() != null
               && (MuseProxy.getLog().getLoggingLevel() & 8) == 8)
            MuseProxy.log(8, this, "[connection.id=" + parentHandlerId + "] "
                  + "WROTE REPLY: " + reply.toString());

         client.write(reply);

         // client.write sends the reply first; the body is then copied from the reply's content
         // stream, limited to contentLength bytes.
         webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler().copy(
               reply.getContent(), client.getOutputStream(), contentLength, false);

      } catch (Exception ex) {
         MuseProxy.log(1, this, "[connection.id=" + parentHandlerId + "] "
               + MuseProxyServerUtils.getStackTrace(ex));
      }

      // stops the servers shortly after the reply has been sent
      Thread shutdownThread = new Thread() {
         // The 100 ms wait runs on its own thread, so constructPage returns at once and the
         // servers stop only after the pause.
         public void run() {
            try {
               Thread.sleep(100L);
               MuseProxy.log(4, this, "Shutdown initiated.");
               MuseProxy.getServersManager().stopAllServers();
               
            } catch (Exception e) {
               MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(e));
            }
         }
      };

      shutdownThread.start();
   }

   /**
    * Returns null because the reply was already written to the client in constructPage.
    */
   @Override
   public byte[] getPage() {
      return null;
   }

}
