package com.soldetix.muse.proxy.handler.web.context.administrator.pages;

import com.soldetix.ice.util.log.ICELog;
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

/**
 * Shutdown functionality offered by the administration panel of the MUSE Proxy.
 */
public class ShutDown extends WebModuleAdministratorPage
{
    /** resource file used for constructing the page - shutdown page */
    private static String PAGE_STYLESHEET="ProxyAdminShutdown.xsl";
    
    /**
     * Context reply
     */
    private Reply reply = null;
    
    /**
     * Constructor
     * @param webModuleAdministrator the parent web module administrator from where we get the necessary information for building up the page.
     * @param reply the reply sent to the client
     */
    public ShutDown( WebModuleAdministrator webModuleAdministrator, Reply reply )
    {
        // No request is passed; the session to destroy is read through webModuleAdministrator
        // instead.
        super( webModuleAdministrator, null );
        this.reply=reply;
    }

    /**
     * Constructs the page.
     */
    @Override
    public void constructPage()
    {
        // The reply is written here directly, so getPage returns null for this page.
        Node adminNode = adminPageDocument.getDocumentElement();
        // add to the administration XML the name of the tab, this is needed for highlighting the active tab button
        adminNode.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "ACTIVE_TAB", "/admin/shutdown"));

        // in fact we're done, the rest are details. however we add some information to the administration
        // XML in order to show this to the user before proceeding with the actual shutdown
        Node shutdown=adminPageDocument.createElement( "SHUTDOWN" );
        adminNode.appendChild(shutdown);

        // add a message
        shutdown.appendChild(ProxyUtil.createXmlNode(adminPageDocument, "message", "Shutting down..."));

        // now apply the XSL file
        String stringContent = webModuleAdministrator.applyAdminStylesheet(adminPageDocument, PAGE_STYLESHEET, Constants.DEFAULT_STYLESHEETS_PARAMETERS_HASHTABLE);

        // create the page content from the produced dom XML
        byte[] buf = stringContent.getBytes();
        // The Content-length must match the bytes sent, so it is taken from the encoded buffer,
        // not from the string length.
        int contentLength = buf.length;

        // send the page to the client
        reply.setStatusLine("HTTP/1.0 200 Ok");
        reply.setHeaderField("Content-type","text/html");
        reply.setHeaderField("Content-length",Integer.toString(contentLength));
        reply.setContent(new ByteArrayInputStream(buf));
        // parentHandler stays null if any link in the chain is missing; getClient then throws
        // inside the try and the error is only logged.
        Handler parentHandler = null;
        String parentHandlerId = "";
        if (webModuleAdministrator.getParentWebContext() != null && webModuleAdministrator.getParentWebContext().getParentRequestHandler() != null)
        {
            parentHandler = webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler();
            if (parentHandler != null)
            {
                parentHandlerId = parentHandler.getId();
            }
        }
        try
        {
            Client client = parentHandler.getClient();
            // The DEBUG bit of the logging level gates the verbose reply dump.
            if (MuseProxy.getLog() != null && ((MuseProxy.getLog().getLoggingLevel() & ICELog.DEBUG) == ICELog.DEBUG))
            {
                MuseProxy.log(ICELog.DEBUG, this, "[connection.id=" + parentHandlerId + "] WROTE REPLY: " + reply.toString());
            }
            // Headers go out first, then copy streams exactly contentLength bytes of the body.
            client.write(reply);

            webModuleAdministrator.getParentWebContext().getParentRequestHandler().getParentHandler().copy(reply.getContent(), client.getOutputStream(), contentLength, false);
        }
        catch (Exception ex)
        {
            MuseProxy.log(ICELog.ERROR, this, "[connection.id=" + parentHandlerId + "] " + MuseProxyServerUtils.getStackTrace(ex));
        }

        //now, actually shutdown the proxy...
        // define a separate thread for shutting down the proxy
        Thread shutdownThread=new Thread()
        {
            // The sleep gives the reply time to reach the client before the servers stop.
            @Override
            public void run()
            {
                try
                {
                    //wait a bit
                    Thread.sleep(100);
                    // Inside the anonymous thread "this" is the Thread, not the page.
                    MuseProxy.log(ICELog.NOTICE,this,"Shutdown initiated.");
                    MuseProxy.getServersManager().stopAllServers();
                }
                catch (Exception e)
                {
                    MuseProxy.log( ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(e));
                }
            }
        };

        // Failing to destroy the session is logged and does not prevent the shutdown.
        try
        {
            // destroy the current client session
            MuseProxy.getSessionManager().destroyClientSession(webModuleAdministrator.getHandledRequest().getSession().getSessionID());
        }
        catch (Throwable t)
        {
            MuseProxy.log(ICELog.ERROR, this, MuseProxyServerUtils.getStackTrace(t));
        }

        // start the thread
        shutdownThread.start();

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPage()
    {
        // The page was already sent in constructPage, so there is no content to return.
        return null;
    }
}
