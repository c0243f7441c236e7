package com.soldetix.muse.proxy.handler.web.context.publiccontext;

import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.handler.web.context.WebContext;
import com.soldetix.muse.proxy.handler.web.context.WebContextAuthentication;
import com.soldetix.muse.proxy.handler.web.context.WebModule;
import com.soldetix.muse.proxy.jmx.ProxyMBeanUtil;

import java.io.File;

import javax.management.MBeanServer;

/**
 * Implements a Web Module of type that allows public access
 * to the static public resources located into context
 * public directory.
 */
public class WebModulePublic extends WebModule implements WebModulePublicMBean {

  /**
   * File name of the stylesheet file used for DOCUMENT_NOT_FOUND type of errors in construction of custom error pages.
   * Defaults to the ProxyErrorNoResources.xsl .
   */
  public static final String DEFAULT_ERROR_NO_RESOURCES_STYLESHEET_NAME = "ProxyErrorNoResources.xsl";
  
  
  /**
   * Creates the Web Module with a given parent context.
   *
   * @param parentContext the Context in which this Web Module is registered.
   */
  public WebModulePublic (WebContext parentContext) {
    super(parentContext);

    setWebModuleLoaderXml(new WebModulePublicLoaderXml(this));
  }


  /**
   * Processes the Request by serving the requested public resource.
   *
   * @throws Exception if problems occur when processing the message.
   */
  protected void process ()
  throws Exception {
    // here we may decode the relative path the request extract query string and parameters

    decodeRelativePath();    

    // The reply is stored on the parent handler first and then read back, so the reply field and
    // the handler always hold the same object.
    getParentHandler().setReply(constructReply());

    reply = getParentHandler().getReply();
    markReplyForSending(reply);
  }

  /**
   * Initiates the authentication of the Request. Returns null.
   *
   * @return null.
   */
  protected WebContextAuthentication authenticateRequest () {
    // A null result means no authentication step runs for public resources.
    return null;
  }

  /**
   * Registers the Web Module to the MBeanServer.
   *
   * @param mbeanServer       the MBeanServer used for registration.
   * @param rootObjectName    the root object name for the Web Context.
   *
   * @throws Exception if any problems occurs when registering the monitoring objects.
   */
  public void registerMBean (MBeanServer mbeanServer, String rootObjectName)
    throws Exception {
    ProxyMBeanUtil.registerModelMBean(mbeanServer, WebModulePublicMBean.mBeanInfo, this, rootObjectName + ",name=" + getIdentifier());
  }




  /**
   * Construct a reply using the handled Request.
   * Can be a not found reply for private resources, or a file reply.
   * @return the constructed Reply object.
   */
  private Reply constructReply () {

    // Private resources get a 404 rather than a forbidden reply, so a client cannot tell a private
    // file from a missing one.
    Reply reply = null;

    // check if the requested resource is private
    // regardless the request is encoded or not
    if (parentWebContext.isPrivateResource(requestRelativePath)) {
      
      String parentHandlerId = "";
      // The connection id in the log is empty when there is no enclosing handler.
      if (parentRequestHandler.getParentHandler() != null) {
        parentHandlerId = parentRequestHandler.getParentHandler().getId();
      }
      
      MuseProxy.log(ICELog.NOTICE, this, "[connection.id=" + parentHandlerId + "] "
             + "Cannot serve resource " + requestRelativePath + " because the resource is private.");

      return constructNotFoundErrorReply(handledRequest.getURL());
    }    
    
    // Non-private paths are resolved to a file and answered by constructResourceReply.
    File resourceFile = getResourceFile(requestRelativePath);
    
    reply = constructResourceReply(resourceFile);
    
    return reply;

  }

  
   /**
    * No license verification is performed for public resources.
    * @return always true.
    * @throws Exception declared by the overridden method.
    */
   protected boolean verifyMuseProxySerial() throws Exception {
     // No license check is done, so public resources are served whatever the serial state.
     return(true);
   }  
  
}
